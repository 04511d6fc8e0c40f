/*
 * Reads and writes the player's DynamoDB tables through the AWS mobile SDK, authenticated by a
 * Cognito identity pool in EU_WEST_1. Every data method first picks its table with
 * selecionarTabla, then runs a get, query, put or delete on the shared dbTable field, so the table
 * in use is state carried between calls. Read failures are logged and become an empty JSONObject,
 * null, an empty string or a default flag instead of exceptions.
 */
package es.ralvetec.showeplayer;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.document.GetItemOperationConfig;
import com.amazonaws.mobileconnectors.dynamodbv2.document.Table;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Wrapper over one DynamoDB client. Each method selects its table first, so dbTable always refers
 * to the last table chosen, or is null when it failed to load. conectar must run before any other
 * call.
 */
public class dynamo {
    private CognitoCachingCredentialsProvider credentialsProvider;
    private AmazonDynamoDBClient dbClient;
    private Table dbTable;
    /**
     * Converts through the Document's JSON text; any failure yields an empty object, so callers
     * cannot tell a conversion error from an item with no attributes.
     */
    public static JSONObject parseToJSON(Document d){
        try{
            return new JSONObject(Document.toJson(d));
        }catch (Exception e){
            return new JSONObject();
        }
    }
    /**
     * If loading fails, dbTable is left null, so the call that follows fails instead of reaching
     * the previously selected table.
     */
    public void  selecionarTabla(String nombreTabla){
        try{
            dbTable = Table.loadTable(dbClient, nombreTabla);
        }catch (Exception e){
            dbTable = null;
        }
    }
    public dynamo() {
    }
    /**
     * Every later call reaches DynamoDB through dbClient; when this returns false the client was
     * not built, and each data method then fails into its own catch block.
     */
    public boolean conectar(Context contextoApp){
        try{
            this.credentialsProvider = new CognitoCachingCredentialsProvider(contextoApp,"YOUR_COGNITO_IDENTITY_POOL_ID",Regions.EU_WEST_1);
            this.dbClient = new AmazonDynamoDBClient(credentialsProvider);
            this.dbClient.setRegion(Region.getRegion(Regions.EU_WEST_1));
            return true;
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Stores a fresh 8-letter uppercase code as a new codigosPantallas item and returns it, or
     * returns "0" when the put fails.
     */
    public String setCodigoConfiguracion(){
        this.selecionarTabla("codigosPantallas");
        Random random = new SecureRandom();
        StringBuilder randomString = new StringBuilder(8);
        // nextFloat() lies in [0,1), so the offset runs from 0 to just under 26 and the char cast
        // truncates it to a..z; for example, 0.5 gives 'a'+13 = 'n'.
        for (int i = 0; i < 8; i++)
            randomString.append((char) ('a' + random.nextFloat() * ('z' - 'a' + 1)));

        String codigo = randomString.toString().toUpperCase();
        Document item = new Document();
        item.put("codigo", codigo);
        try {
            dbTable.putItem(item);
            return codigo;
        } catch (Exception e) {
            return "0";
        }
    }
    public JSONObject getConfiguracion(String codigo){
        this.selecionarTabla("codigosPantallas");
        try{
            return this.parseToJSON(this.dbTable.getItem(new Primitive(codigo)));
        }catch (Exception e){
            Log.w("ares","Erro datos: "+e.toString());
            return new JSONObject();
        }
    }
    /**
     * Drops the key attribute from the datosActualizacion item, so only the remaining attributes
     * are returned.
     */
    public JSONObject getFechasActualizacionPlantillas(String hashUsuario){
        try{
            this.selecionarTabla("datosActualizacion");
            JSONObject json = this.parseToJSON(this.dbTable.getItem(new Primitive(hashUsuario)));
            json.remove("hashUsuario");
            return json;
        }catch (Exception e){
            Log.w("ares","Erro datos: "+e.toString());
            return new JSONObject();
        }
    }

    public List<Document> getDatosArchivosGaleria(String idGaleria){
        try{
            this.selecionarTabla("datosGaleria");
            // The query returns every item under this hash key across all range keys; null rather
            // than an empty list signals failure.
            return this.dbTable.query(new Primitive(idGaleria)).getAllResults();
        }catch (Exception e){
            Log.w("ares","Erro datos: "+e.toString());
            return null;
        }
    }

    public void eliminarCodigoConfiguracion(String codigo){
        this.selecionarTabla("codigosPantallas");
        try{
            this.dbTable.deleteItem(new Primitive(codigo));
        }catch (Exception e){
            Log.w("ares","Error eliminando codigo: "+e.toString());
        }
    }

    /**
     * Reads only idAnuncio and semana from the Ads item whose hash key is the id and whose range
     * key is the number 0; on failure the empty object created above is returned.
     */
    public JSONObject getPlanificacion(String idPlanificacion){
        JSONObject planificacion = new JSONObject();
        try{
            this.selecionarTabla("Ads");
            GetItemOperationConfig goIC = new GetItemOperationConfig();
            goIC.setAttributesToGet(Arrays.asList("idAnuncio", "semana"));
            planificacion = this.parseToJSON(this.dbTable.getItem(new Primitive(idPlanificacion),new Primitive(0), goIC));
        }catch (Exception e){
            Log.w("ares","Erro datos: "+e.toString());
        }
        return planificacion;
    }

    /**
     * Returns true when the pantallasFisicas map of that Ads item has the screen id as a key. Any
     * exception also gives true, so a failed lookup never reports the screen as absent; a readable
     * item without the key gives false.
     */
    public boolean existePantalla(String idPantalla, String idPlanificacion){
        boolean existe = false;
        try{
            this.selecionarTabla("Ads");
            GetItemOperationConfig goIC = new GetItemOperationConfig();
            goIC.setAttributesToGet(Arrays.asList("pantallasFisicas"));
            JSONObject json = this.parseToJSON(this.dbTable.getItem(new Primitive(idPlanificacion),new Primitive(0), goIC));
            if(json.has("pantallasFisicas") && json.getJSONObject("pantallasFisicas").has(idPantalla)){
                existe=true;
            }
        }catch (Exception e){
            Log.w("ares","Error datos: "+e.toString());
            existe = true;
        }
        return existe;
    }

    /**
     * The hash key is the user hash and the range key is the content id.
     */
    public JSONObject getDatosContenido(String hashUsuario, String idContenido){
        try{
            this.selecionarTabla("datosContenido");
            return this.parseToJSON(this.dbTable.getItem(new Primitive(hashUsuario),new Primitive(idContenido)));
        }catch (Exception e){
            Log.w("ares","Erro datos: "+e.toString());
            return new JSONObject();
        }
    }

    /**
     * Reads the datosPlantillas item with key "0"; an empty string means the read failed or
     * versionDelSistema was missing, because getString throws and is caught.
     */
    public String getVersionSistema(){
        try{
            this.selecionarTabla("datosPlantillas");
            JSONObject objeto = this.parseToJSON(this.dbTable.getItem(new Primitive("0")));
            return objeto.getString("versionDelSistema");
        }catch (Exception e){
            Log.w("ares","Erro datos: "+e.toString());
            return "";
        }
    }



    public void actualizarEstadoDispositivo(String idPantalla, String dato){
        this.selecionarTabla("infoDispositivos");
        Document item = new Document();
        item.put("id", idPantalla);

        // Minute-precision GMT time with slashes as separators and no seconds, so two updates
        // within the same minute carry the same fecha.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String utc = sdf.format(new Date());
        Log.w("ares","La fecha es: "+utc);

        item.put("fecha", utc);
        item.put("dato", dato);

        try {
            dbTable.putItem(item);
        } catch (Exception e) {
            Log.w("ares","Erro datos: "+e.toString());
        }
    }
    /**
     * fecha is stored as a number of epoch milliseconds; the crash handler passes a fixed label
     * here as idPantalla.
     */
    public void notificarTelemetria(String idPantalla, String mensaje){
        this.selecionarTabla("infoTelemetria");
        Document item = new Document();
        item.put("fecha", new Date().getTime());
        item.put("idPantalla", idPantalla);
        item.put("mensaje", mensaje);
        try {
            dbTable.putItem(item);
        } catch (Exception e) {
            Log.w("ares","Erro datos: "+e.toString());
        }
    }


}
