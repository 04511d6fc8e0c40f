// Stand-in servers for the player's tests and starts, all over TLS on 127.0.0.1 with the key and
// certificate in the folder given as argument: DynamoDB (npm dynalite), S3 (npm s3rver, bucket
// showe.system) and a plain Cognito Identity stand-in that answers GetId and
// GetCredentialsForIdentity with s3rver's account. Creates the player's tables and writes puertos.json,
// loads the sample panel data, then writes regiones.xml (the AWS SDK's region override naming the
// three ports), which tells servidores.sh that all is ready.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const dynalite = require('dynalite');
const S3rver = require('s3rver');
const { pedirDynamo, cargarMuestra } = require('./panel');

const dir = process.argv[2];
const key = fs.readFileSync(path.join(dir, 'servidor.key'));
const cert = fs.readFileSync(path.join(dir, 'servidor.pem'));

const TABLAS = {
  codigosPantallas: [['codigo', 'S']],
  datosPlantillas: [['id', 'S']],
  datosActualizacion: [['hashUsuario', 'S']],
  datosGaleria: [['idGaleria', 'S'], ['id', 'S']],
  datosContenido: [['hashUsuario', 'S'], ['id', 'S']],
  Ads: [['idPlanificacion', 'S'], ['orden', 'N']],
  infoDispositivos: [['id', 'S']],
  infoTelemetria: [['fecha', 'N']],
};

function escuchar(servidor) {
  return new Promise(resolve => servidor.listen(0, '127.0.0.1', () => resolve(servidor.address().port)));
}

function cognito(peticion, respuesta) {
  let cuerpo = '';
  peticion.on('data', trozo => { cuerpo += trozo; });
  peticion.on('end', () => {
    const destino = peticion.headers['x-amz-target'] || '';
    const id = 'eu-west-1:local';
    let datos;
    if (destino.endsWith('.GetId')) {
      datos = { IdentityId: id };
    } else if (destino.endsWith('.GetCredentialsForIdentity')) {
      datos = {
        IdentityId: id,
        Credentials: {
          AccessKeyId: 'S3RVER',
          SecretKey: 'S3RVER',
          SessionToken: 'local',
          Expiration: Math.floor(Date.now() / 1000) + 3600,
        },
      };
    } else {
      respuesta.writeHead(400, { 'Content-Type': 'application/x-amz-json-1.1' });
      respuesta.end(JSON.stringify({ __type: 'InvalidParameterException', message: destino }));
      return;
    }
    respuesta.writeHead(200, { 'Content-Type': 'application/x-amz-json-1.1' });
    respuesta.end(JSON.stringify(datos));
  });
}

async function main() {
  const puertos = {};
  puertos.dynamodb = await escuchar(dynalite({ ssl: true, key, cert, createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 }));
  const s3 = new S3rver({
    address: '127.0.0.1', port: 0, key, cert, silent: true, vhostBuckets: false,
    directory: path.join(dir, 's3'), configureBuckets: [{ name: 'showe.system', configs: [] }],
  });
  puertos.s3 = (await s3.run()).port;
  puertos['cognito-identity'] = await escuchar(https.createServer({ key, cert }, cognito));

  for (const [tabla, claves] of Object.entries(TABLAS)) {
    await pedirDynamo(puertos.dynamodb, 'CreateTable', {
      TableName: tabla,
      AttributeDefinitions: claves.map(([nombre, tipo]) => ({ AttributeName: nombre, AttributeType: tipo })),
      KeySchema: claves.map(([nombre], i) => ({ AttributeName: nombre, KeyType: i === 0 ? 'HASH' : 'RANGE' })),
      ProvisionedThroughput: { ReadCapacityUnits: 100, WriteCapacityUnits: 100 },
    }, dir);
  }

  const servicios = Object.entries(puertos).map(([servicio, puerto]) =>
    `<Endpoint><ServiceName>${servicio}</ServiceName><Http>false</Http><Https>true</Https>` +
    `<Hostname>127.0.0.1:${puerto}</Hostname></Endpoint>`).join('');
  fs.writeFileSync(path.join(dir, 'puertos.json'), JSON.stringify(puertos));
  await cargarMuestra(dir);
  fs.writeFileSync(path.join(dir, 'regiones.xml'),
    `<XmlResponse><Regions><Region><Name>eu-west-1</Name><Domain>amazonaws.com</Domain>${servicios}` +
    '</Region></Regions></XmlResponse>\n');
  console.log('Servidores listos', JSON.stringify(puertos));
}

main().catch(error => { console.error(error); process.exit(1); });
