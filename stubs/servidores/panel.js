// Plays the online panel against the stand-in servers (see servidores.js), with the folder that
// servidores.sh made (stubs/servidores/run):
//   node panel.js muestra            loads the sample panel data of stubs/muestra
//   node panel.js emparejar CODIGO   answers the pairing code shown on screen with the sample screen
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');

const RUN = path.join(__dirname, 'run');
const MUESTRA = path.join(__dirname, '..', 'muestra');

function pedir(dir, opciones, cuerpo) {
  return new Promise((resolve, reject) => {
    const peticion = https.request({ host: '127.0.0.1', ca: fs.readFileSync(path.join(dir, 'ca.pem')), ...opciones }, respuesta => {
      let datos = '';
      respuesta.on('data', trozo => { datos += trozo; });
      respuesta.on('end', () => (respuesta.statusCode < 300 ? resolve(datos) : reject(new Error(`${respuesta.statusCode} ${datos}`))));
    });
    peticion.on('error', reject);
    peticion.end(cuerpo);
  });
}

// dynalite checks that a SigV4 Authorization header is there, not its signature.
async function pedirDynamo(puerto, operacion, cuerpo, dir = RUN) {
  const respuesta = await pedir(dir, {
    port: puerto, method: 'POST', path: '/',
    headers: {
      'Content-Type': 'application/x-amz-json-1.0',
      'X-Amz-Target': `DynamoDB_20120810.${operacion}`,
      'X-Amz-Date': '20260101T000000Z',
      Authorization: 'AWS4-HMAC-SHA256 Credential=S3RVER/20260101/eu-west-1/dynamodb/aws4_request, SignedHeaders=host, Signature=0',
    },
  }, JSON.stringify(cuerpo));
  return JSON.parse(respuesta);
}

// s3rver takes unsigned requests.
function subirS3(puerto, clave, contenido, dir = RUN) {
  return pedir(dir, { port: puerto, method: 'PUT', path: `/showe.system/${clave}` }, contenido);
}

function archivos(base, relativa = '') {
  return fs.readdirSync(path.join(base, relativa), { withFileTypes: true }).flatMap(entrada => {
    const ruta = path.posix.join(relativa, entrada.name);
    return entrada.isDirectory() ? archivos(base, ruta) : [ruta];
  });
}

async function cargarMuestra(dir = RUN) {
  const puertos = JSON.parse(fs.readFileSync(path.join(dir, 'puertos.json')));
  const s3 = path.join(MUESTRA, 's3');
  for (const clave of archivos(s3)) {
    await subirS3(puertos.s3, clave, fs.readFileSync(path.join(s3, clave)), dir);
  }
  const items = JSON.parse(fs.readFileSync(path.join(MUESTRA, 'items.json')));
  for (const [tabla, lista] of Object.entries(items)) {
    for (const item of lista) {
      await pedirDynamo(puertos.dynamodb, 'PutItem', { TableName: tabla, Item: item }, dir);
    }
  }
}

async function emparejar(codigo, dir = RUN) {
  const puertos = JSON.parse(fs.readFileSync(path.join(dir, 'puertos.json')));
  const pantalla = JSON.parse(fs.readFileSync(path.join(MUESTRA, 'pantalla.json')));
  await pedirDynamo(puertos.dynamodb, 'UpdateItem', {
    TableName: 'codigosPantallas',
    Key: { codigo: { S: codigo } },
    ConditionExpression: 'attribute_exists(codigo)',
    UpdateExpression: 'SET grupo = :g, correcion = :c, idpantalla = :i, hashUsuario = :h',
    ExpressionAttributeValues: {
      ':g': { S: pantalla.grupo }, ':c': { S: pantalla.correcion },
      ':i': { S: pantalla.idpantalla }, ':h': { S: pantalla.hashUsuario },
    },
  }, dir);
}

module.exports = { pedirDynamo, cargarMuestra };

if (require.main === module) {
  const [orden, codigo] = process.argv.slice(2);
  const tarea = orden === 'muestra' ? cargarMuestra() : orden === 'emparejar' && codigo ? emparejar(codigo) : null;
  if (!tarea) {
    console.error('uso: node panel.js muestra | emparejar CODIGO');
    process.exit(2);
  }
  tarea.then(() => console.log('hecho'), error => { console.error(error.message); process.exit(1); });
}
