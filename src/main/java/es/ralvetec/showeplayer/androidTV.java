/*
 * Plays scheduled HTML content in one WebView, composing each page from templates, content data
 * and gallery files kept in app storage. A background loop started in onCreate runs every 120
 * seconds. Each run checks the network, links the device through the dynamo class, downloads
 * system files, gallery files, content data and the weekly schedule, and then picks the page for
 * the current quarter hour. That loop only stores the chosen page in static volatile fields. A
 * UIUpdater task loads the page into the WebView when its text changes and caches it on disk for
 * the next start, while a second loop reports the playing content id every 40 seconds.
 */
package es.ralvetec.showeplayer;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class androidTV extends AppCompatActivity implements NetworkChangeReceiver.ConnectionChangeCallback {
    /**
     * Page text last handed to the WebView; only reproducirContenido writes it, and comparing it
     * with htmlAReproducir decides whether a reload is needed.
     */
    private static volatile String htmlReproduciendo = "";
    /**
     * Next page to show, written by the background loop (componerContenido, notificarPorPantalla)
     * and by onCreate, and read by reproducirContenido; volatile so the other thread sees each new
     * value.
     */
    private static volatile String htmlAReproducir = "";
    /**
     * Content id of the page in the WebView; gestorDeEstado reports it, and it is stored next to
     * htmlCache so a restart can report it again.
     */
    private static volatile String idHtmlReproduciendo = "";
    /**
     * Content id paired with htmlAReproducir; it is "" for notice pages, which gestorDeEstado then
     * skips because it needs more than two characters.
     */
    private static volatile String idHtmlAReproducir = "";
    /**
     * Screen orientation code read from the "correcion" file; cambiarCorrecionPantalla handles "0"
     * to "3".
     */
    private static String correcion = "";
    /**
     * Last code applied to the WebView, so rotation and size change only when correcion differs
     * from it.
     */
    private static String correcionAnterior = "";
    /**
     * grupo, idpantalla and hashUsuario stay in memory once loaded: cargarConfiguracion fills each
     * only while it is "", and desconectarPantalla clears them.
     */
    private static String grupo = "";
    private static String idpantalla = "";
    private static String hashUsuario = "";
    /**
     * Set by gestorDeConfiguracion; it gates downloads, page selection and the writing of the page
     * cache.
     */
    private static boolean estaConfiguradaLaPantalla = false;
    /**
     * Display size in pixels, read once in onCreate; cambiarCorrecionPantalla swaps the two for
     * sideways rotations.
     */
    private static Integer ancho = 0;
    private static Integer alto = 0;
    /**
     * Parsed "semana" file: keys are calendar slots as produced by getPosicionCalendario, each
     * value an object holding an idAnuncio; null until the first successful parse.
     */
    private static JSONObject planificacionSemanal;
    /**
     * Fallback content id, taken from the first line of the "idAnuncio" file.
     */
    private static String porDefecto = "";
    /**
     * Code shown by the "codigoConfiguracion" notice while the device waits to be linked.
     */
    private static String codigoConfiguracionPantalla= "";
    /**
     * True while an active network exists, as last seen by gestorDeRed; gestorDeHTML uses it to
     * choose the no-network notice.
     */
    private boolean redConfigurada = false;
    private NetworkChangeReceiver receiver;
    /**
     * Single-thread executors, so the four managers run one after another and never overlap, while
     * the status report runs on its own thread.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledExecutorService schedulerEstado;
    private UIUpdater uiUpdater;



    /**
     * WebView client whose only override reacts to the loss of the page renderer.
     */
    public class MyRendererTrackingWebViewClient extends WebViewClient {
        private WebView mWebView;

        /**
         * Logs the loss and asks PowerManager to reboot the device. Returning false tells WebView
         * the loss was not handled, so the app process ends if the reboot does not come first.
         */
        @Override
        public boolean onRenderProcessGone(WebView view,
                                           RenderProcessGoneDetail detail) {
            notificarTelemetria("log","El webview se ha roto, reiniciando sistema.");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            pm.reboot(null);
            return false;
        }
    }

    /**
     * Called through NetworkChangeReceiver after a connectivity broadcast. setNetworkAvailable
     * drives navigator.onLine inside the page, which the playlist script checks before showing
     * content that needs the internet; the image view is the no-network icon.
     */
    @Override
    public void onConnectionChange(boolean isConnected) {

        if(isConnected){
            WebView webView = findViewById(R.id.webView);
            webView.setNetworkAvailable(true);
            ocultarIconoSinRed();
        }else{
            WebView webView = findViewById(R.id.webView);
            webView.setNetworkAvailable(false);
            mostrarIconoSinRed();
        }


    }

    /**
     * Blocks the calling thread; configurarDispositivo uses it on the scheduler thread, where 60
     * gives 60,000 ms between polls. An interruption just ends the wait early.
     */
    private void esperar(int segundos){
        try{
            Thread.sleep(segundos*1000);
        }catch(Exception e){}
    }

    /**
     * Numbers each quarter hour of the week from 1 (Monday 00:00 to 00:14) to 672 (Sunday 23:45 to
     * 23:59) as ((day−1)·24·4) + hour·4 + quarter, in device local time. Example: Wednesday 14:37
     * gives day 3 and quarter 3, so 192 + 56 + 3 = 251.
     */
    private String getPosicionCalendario(){
        Date date = new Date();
        Integer diaSemana= date.getDay();
        // getDay returns 0 for Sunday; moving it to 7 makes Monday day 1 and Sunday the last day
        // of the week.
        if (diaSemana==0){
            diaSemana=7;
        }
        Integer hora=date.getHours();
        Integer minuto=date.getMinutes();
        Integer cuarto = 1;
        if(minuto>=15 && minuto<30){
            cuarto=2;
        }
        if(minuto>=30 && minuto<45){
            cuarto=3;
        }
        if(minuto>=45 && minuto<60){
            cuarto=4;
        }
        Integer posicion= (((diaSemana-1)*24)*4)+(hora*4)+cuarto;
        return posicion.toString();
    }

    /**
     * True whenever an active network is reported, even one that is not connected; any exception
     * counts as no network.
     */
    private boolean hayRed(){
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if(activeNetwork!=null){
                return true;
            }else{
                return false;
            }
        }catch(Exception e){}

        return false;
    }

    private void mostrarIconoSinRed(){
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
    }

    private void ocultarIconoSinRed(){
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
    }

    /**
     * Writes the name of each entry in the app files directory to the debug log.
     */
    private void imprimirArchivos(){
        String path = getApplicationContext().getFilesDir().getPath();
        notificarTelemetria("log","Path: "+path);
        File[] files = new File(path).listFiles();
        notificarTelemetria("log","Size: "+ files.length);
        for (int i = 0; i < files.length; i++)
        {
            notificarTelemetria("log","FileName:" + files[i].getAbsolutePath());
        }
    }

    /**
     * Reports the MIME type derived from the URL's extension through the error channel, so it also
     * goes to remote telemetry; the type is null when none is known.
     */
    private void imprimirMimeType(String url) {
        String mimeType;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
       if(extension!=null){
           mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

       }else{
           mimeType=null;
       }


        notificarTelemetria("error","El tipo de archivo es: "+mimeType);
    }

    /**
     * Prefixes the app versionName to every message. "error" goes to Log.w under tag "ares" and is
     * also sent with idpantalla over a fresh dynamo connection, with any failure there ignored;
     * "log" only goes to Log.d; any other type is dropped.
     */
    private void notificarTelemetria(String tipo, String mensaje){
        String version="";
        try {
            version= getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mensaje=version+" "+mensaje;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(tipo=="error"){
            Log.w("ares",mensaje);
            try{
                dynamo dynamo = new dynamo();
                if(dynamo.conectar(getApplicationContext())){
                    dynamo.notificarTelemetria(idpantalla,mensaje);
                }
            }catch (Exception e2){}

        }
        if(tipo=="log"){
            Log.d("ares",mensaje);
        }
    }

    /**
     * Tests presence by opening and closing the file in app storage; any failure, including a
     * missing file, gives false.
     */
    public boolean existeArchivo(String nombre){
        boolean existe=false;
        try {
            FileInputStream prueba = this.openFileInput(nombre);
            prueba.close();
            return true;
        } catch (Exception e) {}

        return existe;
    }

    /**
     * True only for an existing file longer than 100 bytes; gestorDeDescargas downloads a gallery
     * file again when this is false.
     */
    public boolean elArchivoPesa(String nombre){
        try{

            File file = new File(getApplicationContext().getFilesDir(),nombre);
            if(file.exists()){
                if(file.length()>100) {
                    return true;
                }
            }
        }catch(Exception e){}

        return false;
    }

    /**
     * File.lastModified gives 0 for a missing file, so a missing file dates to the epoch and looks
     * older than any remote date.
     */
    public Date getFechaModificacionArchivoLocal(String nombre){

            File file = new File(getApplicationContext().getFilesDir(),nombre);
            return new Date(file.lastModified());
    }

    /**
     * Deletes and then rewrites the file, so its modification time becomes the save time, and the
     * update checks compare that time with remote dates. If the write fails, the old file is
     * already gone and false is returned. Text is encoded with the platform default charset.
     */
    private boolean guardarArchivo(String nombre,String contenido) {
        try{
            this.eliminarArchivoLocal(nombre);
        }catch(Exception e){}

        try{
            FileOutputStream outStream = this.openFileOutput(nombre, Context.MODE_PRIVATE);
            outStream.write(contenido.getBytes());
            outStream.close();
            notificarTelemetria("log","Guardado archivo: "+nombre);
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns only the first line, or "" when the file cannot be opened or is empty.
     */
    private String leerLineaArchivo(String nombre) {
        String data="";
        try{
            FileInputStream datostemp = this.openFileInput(nombre);
            BufferedReader reader = new BufferedReader(new InputStreamReader(datostemp));
            data = reader.readLine();
            datostemp.close();
            if(data==null){
                data="";
            }
        }catch(Exception e){}
        return data;
    }

    /**
     * Reads the whole file and adds '\n' after every line, the last one included, so "a\r\nb"
     * comes back as "a\nb\n". A missing or unreadable file is reported as an error and yields ""
     * instead of an exception.
     */
    private String leerArchivoCompleto(String nombre){
        try {

            FileReader fileReader = new FileReader(new File(getApplicationContext().getFilesDir(),nombre));

            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(fileReader);
            String line = "";
            while((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }

            reader.close();

            return stringBuilder.toString();
        } catch (Exception e){
            notificarTelemetria("error","Error leerArchivoCompleto: "+e.toString());
        }

        return "";
    }

    /**
     * Context.deleteFile reports a missing file by returning false, not by throwing, so the same
     * log line appears either way.
     */
    private void eliminarArchivoLocal(String nombre) {
        try{
            getApplicationContext().deleteFile(nombre);
            notificarTelemetria("log","Eliminado archivo: "+nombre);
        }catch (Exception e){
            notificarTelemetria("error","Error eliminarArchivoLocal: "+e.toString());
        }
    }

    /**
     * Records in redConfigurada whether an active network exists. When the active network is Wi-Fi
     * but not connected, it turns Wi-Fi on if needed and asks it to reassociate and reconnect; a
     * mobile network in that state is left alone. Exceptions are swallowed so the rest of the loop
     * still runs.
     */
    private void gestorDeRed(){
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if(activeNetwork!=null){
                redConfigurada = true;
                //Si no tiene acceso a internet
                if (!activeNetwork.isConnected()) {
                    notificarTelemetria("log","Red conectada, no operativa.");

                        int tipo = activeNetwork.getType();
                        if(tipo==ConnectivityManager.TYPE_MOBILE){}
                        if(tipo==ConnectivityManager.TYPE_WIFI) {
                            WifiManager wifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if(wifiManager.isWifiEnabled()){
                                notificarTelemetria("log","No hay red, reconectando wifi.");
                                wifiManager.reassociate();
                                wifiManager.reconnect();
                            }else{
                                notificarTelemetria("log","No esta activado el wifi. Activando y reconectado.");
                                wifiManager.setWifiEnabled(true);
                                wifiManager.reassociate();
                                wifiManager.reconnect();
                            }

                        }
                    }else{
                    notificarTelemetria("log","Red conectada y operativa.");
                }
                }else{
                notificarTelemetria("log","Sin conexion a red.");
                redConfigurada=false;
                }
        }catch(Exception error){

        }
    }

    /**
     * Returns false only when the network is up, the dynamo connection succeeds and existePantalla
     * reports the screen gone. Without network or connection the screen is kept, so this check
     * cannot unlink a device that is offline.
     */
    public boolean pantallaActiva(){
        if(hayRed()){
            dynamo Dynamo= new dynamo();
            if(Dynamo.conectar(getApplicationContext())){
                if(!Dynamo.existePantalla(idpantalla,grupo)){
                    return false;
                }else{
                    return true;
                }
            }else{
                return true;
            }
        }else{
            return true;
        }
    }

    /**
     * Removes the stored configuration, page cache and schedule files and clears the matching
     * fields, so the next loop run finds no local configuration and asks for a new code. Gallery
     * files, content data, versionSistema and planificacionSemanal are left in place.
     */
    public void desconectarPantalla(){
        this.eliminarArchivoLocal("correcion");
        this.eliminarArchivoLocal("grupo");
        this.eliminarArchivoLocal("idpantalla");
        this.eliminarArchivoLocal("hashUsuario");
        this.eliminarArchivoLocal("htmlCache");
        this.eliminarArchivoLocal("idHtmlReproduciendo");
        correcion="";
        grupo="";
        idpantalla="";
        hashUsuario="";
        this.eliminarArchivoLocal("idAnuncio");
        this.eliminarArchivoLocal("semana");
        porDefecto="";
    }

    /**
     * The && chain stops at the first failed write, so some files may be saved and the rest not;
     * existenDatosDeConfiguracionLocales then still reports the device as unconfigured.
     */
    private boolean guardarConfiguracion(String grupo,String correcion,String idpantalla,String hash){
        return this.guardarArchivo("grupo",grupo) && this.guardarArchivo("correcion",correcion) && this.guardarArchivo("idpantalla",idpantalla) && this.guardarArchivo("hashUsuario",hash);
    }

    /**
     * Gets a code from the dynamo class, shows it on screen, then polls getConfiguracion once a
     * minute until the reply has grupo, correcion and idpantalla and all four values are saved.
     * There is no attempt limit: only success or an exception, such as a missing hashUsuario, ends
     * the loop. The wait runs on the scheduler thread, so downloads and page selection pause until
     * it returns. The code is removed remotely however the loop ended.
     */
    private boolean configurarDispositivo(){
        notificarTelemetria("log","Conectando a dynamo");
        dynamo Dynamo= new dynamo();
        if(Dynamo.conectar(getApplicationContext())){
            notificarTelemetria("log","Solicitando codigo de pantalla");
            String codigo = Dynamo.setCodigoConfiguracion();
            notificarTelemetria("log","El codigo de pantalla es: "+codigo);
            codigoConfiguracionPantalla=codigo;
            notificarPorPantalla("codigoConfiguracion");
            if(codigo!="0"){
                boolean configurado=false;
                do{
                    try{
                        esperar(60);
                        JSONObject newjson=Dynamo.getConfiguracion(codigo);
                        if (newjson.has("grupo") && newjson.has("correcion") && newjson.has("idpantalla")){
                            if(guardarConfiguracion(newjson.getString("grupo"),newjson.getString("correcion"),newjson.getString("idpantalla"),newjson.getString("hashUsuario"))){
                                configurado= true;
                                notificarTelemetria("log","Guardados datos de configuracion.");
                            }
                        }
                    }catch(Exception salir){
                        break;
                    }
                }while(!configurado);
                Dynamo.eliminarCodigoConfiguracion(codigo);
                return configurado;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * All four files must exist; an empty file still counts as present here, and
     * cargarConfiguracion then rejects it.
     */
    private boolean existenDatosDeConfiguracionLocales(){
        if(!this.existeArchivo("grupo") || !this.existeArchivo("correcion") || !this.existeArchivo("idpantalla") || !this.existeArchivo("hashUsuario")){
            notificarTelemetria("log","El sistema no esta configurado.");
            return false;
        }else{
            notificarTelemetria("log","El sistema esta configurado.");
            return true;
        }
    }

    /**
     * Fills each field from its file only while the field is "", so values already in memory win
     * over the files. Returns false when any of the four is still "" afterwards; the fields that
     * did load keep their values.
     */
    private boolean cargarConfiguracion(){
        boolean cargado=true;
        if(correcion.equals("")){
            correcion = this.leerLineaArchivo("correcion");
            if(correcion.equals("")){
                cargado=false;
            }
        }
        if(grupo.equals("")){
            grupo = this.leerLineaArchivo("grupo");
            if(grupo.equals("")){
                cargado=false;
            }
        }
        if(idpantalla.equals("")){
            idpantalla = this.leerLineaArchivo("idpantalla");
            if(idpantalla.equals("")){
                cargado=false;
            }
        }
        if(hashUsuario.equals("")){
            hashUsuario = this.leerLineaArchivo("hashUsuario");
            if(hashUsuario.equals("")){
                cargado=false;
            }
        }
        return cargado;
    }

    /**
     * With local files, it loads them and, when that works, confirms them with pantallaActiva,
     * unlinking the screen if it was removed remotely; a failed load leaves
     * estaConfiguradaLaPantalla as it was. Without local files, it marks the screen unconfigured
     * and, with a network, runs the blocking configurarDispositivo and then the same load and
     * check.
     */
    private void gestorDeConfiguracion(){
            if(existenDatosDeConfiguracionLocales()) {
                if(cargarConfiguracion()){
                    estaConfiguradaLaPantalla = true;
                    if (!pantallaActiva()){
                        estaConfiguradaLaPantalla = false;
                        notificarTelemetria("log","Pantalla eliminada de Dynamo, procediendo a eliminar datos.");
                        desconectarPantalla();
                    }else{
                        notificarTelemetria("log","Pantalla configurada correctamente.");
                    }
                }
            }else{
                estaConfiguradaLaPantalla = false;
                if (hayRed()){
                    if(configurarDispositivo()) {
                        if (cargarConfiguracion()) {
                            if (!pantallaActiva()){
                                estaConfiguradaLaPantalla = false;
                                notificarTelemetria("log","Pantalla eliminada de Dynamo, procediendo a eliminar datos.");
                                desconectarPantalla();
                            }else{
                                estaConfiguradaLaPantalla = true;
                                notificarTelemetria("log","Pantalla configurada correctamente.");
                            }
                        }
                    }
                }
            }

    }

    /**
     * Returns "" when the connection fails.
     */
    private String obtenerVersionSistema(){
        dynamo d = new dynamo();
        if(d.conectar(getApplicationContext())){
            return d.getVersionSistema();
        }else{
            return "";
        }
    }

    /**
     * Compares the first stored line of versionSistema with the remote version. When both are "",
     * for example with no stored file and no connection, they match and the system counts as
     * current.
     */
    private boolean elSistemaEstaActualizado(){
        try{
            if(this.leerLineaArchivo("versionSistema").equals(obtenerVersionSistema())){
                return true;
            }else{
                return false;
            }
        }catch(Exception e2){
            return false;
        }

    }

    /**
     * Called only after a successful sync, so a failed sync leaves the old version stored and the
     * sync is retried on the next run.
     */
    private void guardarVersionDelSistema(String version){
        notificarTelemetria("log","Sistema actualizado a la versíon: "+version);
        this.guardarArchivo("versionSistema",version);
    }

    /**
     * Runs only on a configured screen with a network, in four stages whose results gate one
     * another: system files, then gallery files, then content data, then the weekly schedule. An
     * exception from either connect skips every stage. A connect that just returns false leaves
     * its flag false, and the steps that test that flag are skipped. galeriaActualizada is only
     * logged and gates no later stage.
     */
    private void gestorDeDescargas(){
        if(estaConfiguradaLaPantalla && hayRed()){
            notificarTelemetria("log","Iniciada actualizacion de datos");
            s3 s3 = new s3();
            dynamo dynamo = new dynamo();

            boolean conexionSinErrores=true;
            boolean dynamoActivo=false;
            boolean s3Activo=false;

            try {
                dynamoActivo = dynamo.conectar(this.getApplicationContext());
                s3Activo = s3.conectar(this.getApplicationContext());
            }catch(Exception e){
                notificarTelemetria("error","Error:"+e.toString());
                conexionSinErrores=false;
            }

            notificarTelemetria("log","Conexion con s3 y dynamo:"+conexionSinErrores);

            if(conexionSinErrores){

                boolean sistemaActualizado=false;
                boolean galeriaActualizada=false;
                boolean contenidosActualizados=false;
                boolean planificacionActualizada=false;


                //--------------------------------------------SISTEMA--------------------------------------------------

                if(!elSistemaEstaActualizado()){

                    notificarTelemetria("log","El sistema no está actualizado. Actualizando.");
                // Syncs "Plantillas/" through s3 only when the stored version differs.
                // sistemaActualizado stays false if s3 is unavailable or the sync fails, which
                // blocks the gallery, content and schedule stages in this run.
                if(s3Activo){
                    if(s3.SincronizarDirectorioLocal("Plantillas/","")){
                        sistemaActualizado = true;
                        guardarVersionDelSistema(obtenerVersionSistema());
                    }
                }
                }else{

                    notificarTelemetria("log","El sistema está actualizado.");
                    sistemaActualizado=true;
                }

                //--------------------------------------------GALERÍA--------------------------------------------------
                if(sistemaActualizado && dynamoActivo){

                    // Each remote entry has an id and a fechaCreacion in seconds with a fractional
                    // part; the local copy is named "galeria." followed by the id.
                    List<Document> datosArchivosGaleria = dynamo.getDatosArchivosGaleria(hashUsuario);

                    galeriaActualizada=true;

                        for(int i=0;i<datosArchivosGaleria.size();i++) {

                            JSONObject archivogaleria =dynamo.parseToJSON(datosArchivosGaleria.get(i));

                            try {
                                String idarchivo = archivogaleria.getString("id");

                                String fechaCreacionfull = archivogaleria.getString("fechaCreacion");

                                // Keeps the whole seconds before the first '.', e.g. "1234.56"
                                // becomes 1234 and then 1,234,000 ms. With no '.', indexOf gives
                                // −1, substring throws and the catch below skips the entry.
                                int posicionPunto = fechaCreacionfull.indexOf(".");
                                String fechaCreacion = fechaCreacionfull.substring(0, posicionPunto);

                                    notificarTelemetria("log","Analizando archivo: "+idarchivo);

                                    // Missing files are downloaded; a failed download marks the
                                    // gallery as not updated.
                                    if (!this.existeArchivo("galeria." + idarchivo)) {
                                        notificarTelemetria("log","No existe el archivo. Descargando.");
                                        if(s3Activo){
                                            if(s3.descargarArchivoGaleria(idarchivo,hashUsuario)){
                                                notificarTelemetria("log","Archivo descargado.");
                                            }else{
                                                notificarTelemetria("log","Error descargando archivo.");
                                                galeriaActualizada=false;
                                            }


                                    }
                                    } else {
                                        notificarTelemetria("log","El archivo existe, comprobando si está actualizado.");

                                        Date lastModDate = this.getFechaModificacionArchivoLocal("galeria." + idarchivo);
                                        long fechaEnMillis = Long.parseLong(fechaCreacion) * 1000;
                                        Date fechaModificacionNube = new Date(fechaEnMillis);
                                        // Downloads again when the remote date is later than the
                                        // local file's modification time, or when the local file
                                        // is 100 bytes or less.
                                        if(fechaModificacionNube.after(lastModDate) || !elArchivoPesa( "galeria." + idarchivo)){
                                            notificarTelemetria("log","El archivo no está actualizado. Descargando.");
                                            if(s3Activo){
                                                if(s3.descargarArchivoGaleria(idarchivo,hashUsuario)){
                                                    notificarTelemetria("log","Archivo descargado.");
                                                }else{
                                                    galeriaActualizada=false;
                                                }
                                            }

                                        }else{
                                            notificarTelemetria("log","El archivo esta actualizado.");
                                        }
                                        }
                                    }catch(Exception e){
                                // An error on one entry is logged with Log.e only, and the loop
                                // goes on with the next entry.
                                Log.e("ares",e.toString());
                            }

                        }




                // Cleanup pass: every local file whose name contains "galeria." and whose id
                // matches no remote entry is deleted, so an empty remote list removes them all.
                String path = getApplicationContext().getFilesDir().getPath();
                File[] files = new File(path).listFiles();
                for (int j=0;j<files.length;j++){

                    if(files[j].getName().contains("galeria.")){
                        String nombre = files[j].getName();
                        // 8 is the length of "galeria.", so "galeria.abc" leaves "abc" to compare
                        // with the remote ids.
                        int longitudPrefijo = 8;
                        nombre = nombre.substring(longitudPrefijo);
                        Boolean localEliminado=true;

                        for(int i=0;i<datosArchivosGaleria.size();i++) {

                            JSONObject archivogaleria=dynamo.parseToJSON(datosArchivosGaleria.get(i));
                            try {
                                String idarchivo = archivogaleria.getString("id");
                                if(idarchivo.equals(nombre)){
                                    localEliminado=false;
                                    break;
                                }
                            }catch(Exception e){notificarTelemetria("error","Error:"+e.toString());}

                        }
                        if(localEliminado){
                            notificarTelemetria("log","El archivo "+nombre+" ya no existe. Eliminando.");
                            this.eliminarArchivoLocal(files[j].getName());
                        }else{
                            notificarTelemetria("log","El archivo "+nombre+" existe en la galeria.");
                        }
                    }
                }
                }




                //----------------------------CONTENIDOS----------------------------------

                if(sistemaActualizado && dynamoActivo){

                    // Keys are content ids and values their remote change times, in seconds with a
                    // fractional part like the gallery dates; each content is kept as "<id>.data".
                    // An empty map counts as success.
                    JSONObject fechasContenidos = dynamo.getFechasActualizacionPlantillas(this.hashUsuario);
                    if(fechasContenidos.length()!=0){
                        contenidosActualizados=true;

                        Iterator<String> keys = fechasContenidos.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String nombreData=key + ".data";
                            // A missing file is fetched. An empty reply leaves
                            // contenidosActualizados unchanged, so in this branch only a failed
                            // save marks the stage as failed.
                            if(!this.existeArchivo(nombreData)){
                                notificarTelemetria("log","Los datos del contenido " + key +" no existen. Descargando.");
                                JSONObject datosContenido = dynamo.getDatosContenido(this.hashUsuario, key);
                                if(datosContenido.length()!=0){
                                    if(this.guardarArchivo(nombreData,datosContenido.toString())){
                                        notificarTelemetria("log","Guardados datos del contenido: "+key);
                                    }else{
                                        contenidosActualizados=false;
                                    }
                                }
                            }else{
                                // Any error while comparing dates, or empty remote data, keeps the
                                // local copy and counts as a failure.
                                try{
                                Date lastModDate = this.getFechaModificacionArchivoLocal(nombreData);
                                String fechaNube = fechasContenidos.get(key).toString();
                                int posicionPunto= fechaNube.indexOf(".");
                                fechaNube = fechaNube.substring(0,posicionPunto);
                                long fechaEnMillis = Long.parseLong(fechaNube) * 1000;
                                Date fechaModificacion = new Date(fechaEnMillis);
                                // guardarArchivo sets the file time to the save time, so after a
                                // download the next run sees the local file as newer than the same
                                // remote time and does not fetch it again.
                                if(fechaModificacion.after(lastModDate)){
                                    notificarTelemetria("log","Los datos del contenido " + key + " no están actualizados. Descargando.");
                                    JSONObject datosContenido = dynamo.getDatosContenido(this.hashUsuario, key);
                                    if(datosContenido.length()!=0 && this.guardarArchivo(nombreData,datosContenido.toString())){
                                        notificarTelemetria("log","Guardados datos del contenido: "+key);
                                    }else{
                                        contenidosActualizados=false;
                                    }
                                }else{
                                    notificarTelemetria("log","Los datos del contenido " + key + " están actualizados.");
                                }
                                }catch (Exception e){
                                    contenidosActualizados=false;
                                }
                            }
                        }
                    }else {
                        contenidosActualizados=true;
                    }
                }

                //----------------------------PLANIFICACIÓN--------------------------------

                if(sistemaActualizado && contenidosActualizados && dynamoActivo){


                        // Needs contenidosActualizados, so the schedule is refreshed only in a run
                        // where no content update failed. Saving idAnuncio rewrites its
                        // modification time, which laPlanificacionNoHaCaducado treats as the
                        // schedule's age. A reply without both keys leaves the old files and their
                        // age unchanged.
                        JSONObject planifica = dynamo.getPlanificacion(this.grupo);
                        if (planifica.has("idAnuncio") && planifica.has("semana")) {
                            try {
                                if(this.guardarArchivo("idAnuncio", planifica.getString("idAnuncio"))
                                        && this.guardarArchivo("semana", planifica.getString("semana"))){
                                    planificacionActualizada=true;
                                }
                            }catch(Exception e){
                                notificarTelemetria("error","Error guardando planificacion local: "+e.toString());
                            }

                        }

                }

                // The four stage results only go to the debug log.
                notificarTelemetria("log","La actualizacion de los datos del sistema ha sido: "+sistemaActualizado);
                notificarTelemetria("log","La actualizacion de la galaría ha sido: "+galeriaActualizada);
                notificarTelemetria("log","La actualizacion de los contenidos ha sido: "+contenidosActualizados);
                notificarTelemetria("log","La actualizacion de la planificacion ha sido: "+planificacionActualizada);

            }

        }

    }

    /**
     * Only sets htmlAReproducir, and idHtmlAReproducir to "" since a notice page plays no
     * content; reproducirContenido shows it on its next run. "codigoConfiguracion" embeds
     * codigoConfiguracionPantalla, which must be set first. An unknown message changes no page.
     */
    private void notificarPorPantalla(String mensaje){
        idHtmlAReproducir="";
        switch (mensaje){
            case "planificacionCaducada":
                htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/errorDescargaUsuario.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: planificacionCaducada");
                break;
            case "sinContenidos":
                htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/ready.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: sinContenidos");
                break;
            case "sinRedConfigurada":
                htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/errorCableSinConectar.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: sinRedConfigurada");
                break;
            case "configurarPantalla":
                htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 35vh; width: 8vw; left: 46vw;}</style></head><body> <img src=\"\"> <div id=\"codigo\">configurando pantalla</div></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: configurarPantalla");
                break;
            case "descargandoDatos":
                htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/descargaDatos.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: descargandoDatos");
                break;
            case "pendienteDeConfigurar":
                htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/codigoDesbloqueo.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: pendiente de configurar.");
                break;
            case "codigoConfiguracion":
                // The box shows codigoConfiguracionPantalla as configurarDispositivo set it just
                // before this call.
                htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 35vh; width: 8vw; left: 46vw;}</style></head><body> <img src=\"\"> <div id=\"codigo\">"+codigoConfiguracionPantalla+"</div></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: codigoConfiguracion");
                break;
        }
    }

    /**
     * Template id stored under idOriginal in the content's .data file; "" on any failure, which
     * componerLista treats as a missing template.
     */
    public String getPlantillaOriginal(String idContenido){
        String plant="";
        try{
        String stringJson=leerArchivoCompleto(idContenido+".data");
        JSONObject JsonObject = new JSONObject(stringJson);
            plant=JsonObject.getString("idOriginal");
        }catch(Exception e){}

        return plant;
    }

    /**
     * Text of requiereInternet from the .data file, or "false" when it cannot be read.
     * componerLista joins these into a JS array without quotes, so "true" and "false" become JS
     * booleans.
     */
    public String getRequisitoRedPlantilla(String idContenido){
        String redReq="false";
        try {
        String stringJson=leerArchivoCompleto(idContenido+".data");
        JSONObject JsonObject = new JSONObject(stringJson);
        redReq=JsonObject.getString("requiereInternet");
        }catch(Exception e){}

        return redReq;
    }

    private String componerHTML(String idPlantilla, String idContenido){
        String html="";
        notificarTelemetria("log","Intentando componer contenido "+idContenido+" con la plantilla "+idPlantilla);
        Boolean esHTMLLeido =false;
        Boolean esDataLeido =false;
        try{
            html=leerArchivoCompleto(idPlantilla+".html");
            esHTMLLeido=true;
        }catch(Exception e){}
        String contenidoData="";
        try{
            contenidoData=leerArchivoCompleto(idContenido+".data");
            esDataLeido=true;
        }catch(Exception e){}

        // A missing file arrives here as an empty string rather than an exception, so callers
        // judge the result by its length, needing more than 10 characters.
        if(esHTMLLeido && esDataLeido){

            try{
                JSONObject Json= new JSONObject(contenidoData);
                html=html.replace("+duracionAnimacion+",Json.get("duracionAnimacion").toString());
                String pathLibrerias="file://"+getApplicationContext().getFilesDir().getAbsolutePath()+"/librerias.js";
                html=html.replace("+librerias+",pathLibrerias);

                JSONObject variables = Json.getJSONObject("variables");
                if(variables.length()!=0){
                    Iterator<String> keys = variables.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try{
                            String txt = variables.get(key).toString();
                            html= html.replace("+"+key+"+",txt);
                        }catch(Exception e){
                            notificarTelemetria("error","Error incrustando variables:"+e.toString());
                        }
                    }
                }
                JSONObject fuentes = Json.getJSONObject("fuentes");
                if(fuentes.length()!=0){


                    Iterator<String> keys = fuentes.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            String fuente = fuentes.get(key).toString();
                            String path = "file://" + getApplicationContext().getFilesDir().getAbsolutePath() + "/galeria." + fuente;
                            html=html.replace("+"+key+"+",path);
                        }catch(Exception e){
                            notificarTelemetria("error","Error incrustando galeria:"+e.toString());
                        }
                    }
                }
            }catch(Exception e){
                notificarTelemetria("error","Error componiendo contenido:"+e.toString());
                return "";
            }

            return html;
        }else{

            return html;
        }
    }

    /**
     * Builds one page that plays a list of contents in an iframe, each for its duration in
     * seconds, wrapping to the first after posicionFinal. It first checks that every content has a
     * .data file and collects its requiereInternet value, then composes each content with
     * componerHTML. Any missing file, missing template or result of 10 characters or less makes
     * the whole list return "".
     */
    private String componerLista(JSONArray listaDeContenidos, JSONArray duracionListaRep){

        // In the script, cambiarIframe advances posicionActual, wraps to 0 past posicionFinal,
        // writes the page into a fresh iframe and sets a timer of parseInt(duration)×1000 ms, e.g.
        // "15" gives 15,000 ms. A content whose requirement is true is skipped while
        // navigator.onLine is false.
        String componer="<!DOCTYPE html><html ><head> <meta charset=\"UTF-8\"> <style type=\"text/css\"> body{margin: 0;border:0;padding:0;}#sinContenidos{display: none; width: 80%; height: 6%; position: absolute; font-size: 3vw; background-color: #f9f8f8; margin: 20% 0 0 5%; padding: 5%; color: #555; border-radius: 10px; text-align: center;}</style></head><body><div id=\"sinContenidos\">Esta lista de reproducción no contiene contenidos.</div><div id=\"posicionIframe\"> <iframe id=\"dinamicframe\" src=\"\" style=\"position:fixed; top:0px; left:0px; bottom:0px; right:0px; width:100%; height:100%; border:none; margin:0; padding:0; overflow:hidden; z-index:999999;\"></iframe></div><script src=\"+librerias+\"></script><script type=\"text/javascript\">var reproducion={listaDuraciones: +listaDuraciones+, listaRequisitoRed: +listaRequisitoRed+, posicionActual: -1, posicionFinal: +posicionFinal+, htmlCompuesto:+htmlCompuesto+}; var controladorTimeOut; function reproducibleEnEstadoActualDeRed(posicion){if(reproducion.listaRequisitoRed[posicion]==true){return navigator.onLine;}else{return true;}}function cambiarHTMLIframe(datosHTML){htmlPrev='<iframe id=\"dinamicframe\" src=\"\" style=\"position:fixed; top:0px; left:0px; bottom:0px; right:0px; width:100%; height:100%; border:none; margin:0; padding:0; overflow:hidden; z-index:999999;\"></iframe>';$(\"#dinamicframe\").remove();$(\"#posicionIframe\").html(htmlPrev);$('#dinamicframe').show();selector=document.getElementById('dinamicframe');datosFrame=selector.contentWindow.document;datosFrame.open();datosFrame.write(datosHTML);datosFrame.close();}/* TODO */ function nadaDisponible(){resultado=false; return resultado;}function cambiarIframe(){/*Cambiamos la posicion*/ reproducion.posicionActual=reproducion.posicionActual+1; if(reproducion.posicionActual > reproducion.posicionFinal){reproducion.posicionActual=0;}/*Si se puede reproducir la plantilla*/ if(reproducibleEnEstadoActualDeRed(reproducion.posicionActual)){/*Se cambia el contenido de la lista*/ cambiarHTMLIframe(reproducion.htmlCompuesto[reproducion.posicionActual]); /*Pasamos al siguiente contenido una vez deba finalizar este*/ controladorTimeOut=setTimeout(function(){cambiarIframe();},parseInt(reproducion.listaDuraciones[reproducion.posicionActual])*1000);}else{/*Si ningun contenido esta disponible*/ if(nadaDisponible()){document.getElementById('sinContenidos').style.display=\"block\"; document.getElementById('dinamicframe').style.display=\"none\"; setTimeout(function(){window.location.reload(true);},30000);}else{/*pasamos al siguiente*/ cambiarIframe();}}};cambiarIframe();</script></body></html>";
        String pathLibrerias="file://"+getApplicationContext().getFilesDir().getAbsolutePath()+"/librerias.js";
        // Replaced before the lists are inserted; the composed pages already had their own
        // +librerias+ replaced by componerHTML.
        componer=componer.replace("+librerias+",pathLibrerias);

        Boolean todosExisten = true;
        String contenido;
        List<String> requisitoDeRed = new ArrayList<String>();
        notificarTelemetria("log","Datos de reproduci\u00f3n de lista: "+listaDeContenidos.toString()+" "+duracionListaRep.toString());
        try {
            for (int i = 0; i < listaDeContenidos.length(); i++) {
                contenido = listaDeContenidos.getString(i);
                if (this.existeArchivo(contenido + ".data")) {
                    String plantilla = getRequisitoRedPlantilla(contenido);
                    requisitoDeRed.add(plantilla);
                } else {
                    todosExisten = false;
                    break;
                }
            }
        }catch (Exception e){
            todosExisten=false;
        }

        List<String> plantillasCompuestas = new ArrayList<String>();
        if(todosExisten) {
            try {
                for (int j = 0; j < listaDeContenidos.length(); j++) {
                    contenido = listaDeContenidos.getString(j);
                    String plantilla = getPlantillaOriginal(contenido);
                    if (!plantilla.equals("")) {
                        String html = componerHTML(plantilla, contenido);
                        if (html.length() > 10) {
                            // The composed page is later placed inside a template literal in the
                            // outer page's script element, where a backslash, "`" or "${" would
                            // be read as JS and a literal "</script>" would end that script early.
                            html=html.replace("\\","\\\\").replace("`","\\`").replace("${","\\${").replace("</script>","<\\/script>");
                            plantillasCompuestas.add(html);
                        } else {
                            todosExisten = false;
                            break;
                        }
                    } else {
                        todosExisten = false;
                        break;
                    }
                }
            }catch (Exception e){
                todosExisten=false;
            }
        }
        if(!todosExisten){
            return "";
        }
        // +htmlCompuesto+ is filled last, so these earlier replacements cannot touch text inside
        // the composed pages. List.toString gives "[true, false]", which JS reads as an array of
        // booleans.
        componer=componer.replace("+listaDuraciones+", duracionListaRep.toString());
        componer=componer.replace("+listaRequisitoRed+", requisitoDeRed.toString());
        // posicionFinal comes from the number of durations, not of contents; with 3 durations it
        // is 2.
        componer=componer.replace("+posicionFinal+",String.valueOf(duracionListaRep.length()-1));
        // Each page is followed by "`,`" and the list ends with "`]", so pages A and B give
        // [`A`,`B`,``], an array with an empty entry after the last page.
        String plantillasEnJS= "[`";
        for (int x = 0; x < plantillasCompuestas.size(); x++) {
            plantillasEnJS=plantillasEnJS + plantillasCompuestas.get(x)+ "`,`";
        }
        componer=componer.replace("+htmlCompuesto+",plantillasEnJS+"`]");
        return componer;
    }

    /**
     * Composes the content named by idContenido according to tipoContenido: "plantilla" uses its
     * idOriginal template, and "lista" uses listaContenidos and listaDuraciones. Only a result
     * longer than 10 characters replaces the next page; otherwise the page already chosen stays.
     * Because the id is written before the page and both fields are volatile, a reader that sees
     * the new page also sees its id.
     */
    private void componerContenido(String idContenido){
        try{
            String stringJson=leerArchivoCompleto(idContenido+".data");
            JSONObject JsonObject = new JSONObject(stringJson);
            if(JsonObject.getString("tipoContenido").equals("plantilla")){
                String idOriginalPlantilla=JsonObject.getString("idOriginal");
                String htmlIndividual = componerHTML(idOriginalPlantilla,idContenido);
                if(htmlIndividual.length()>10){
                    notificarTelemetria("log","Se ha compuesto correctamente el contenido: "+idContenido);
                    idHtmlAReproducir=idContenido;
                    htmlAReproducir=htmlIndividual;
                }else{
                    notificarTelemetria("error","Error componiendo el contenido: "+idContenido);
                }
            }
            if(JsonObject.getString("tipoContenido").equals("lista")){
                String htmlLista = componerLista(JsonObject.getJSONArray("listaContenidos"),JsonObject.getJSONArray("listaDuraciones"));
                if(htmlLista.length()>10){
                    notificarTelemetria("log","Se ha compuesto correctamente la lista: "+idContenido);
                    idHtmlAReproducir=idContenido;
                    htmlAReproducir=htmlLista;
                }else{
                    notificarTelemetria("error","Error componiendo la lista: "+idContenido);
                }
            }
        }catch(Exception e){
            notificarTelemetria("error","Error componerContenido: "+e.toString());
        }
    }

    /**
     * Both the idAnuncio and the semana files must exist.
     */
    private boolean existePlanificacion(){


        if(!this.existeArchivo("idAnuncio")||!this.existeArchivo("semana")){
                notificarTelemetria("log","NO existe planificacion (idAnuncio,semana).");
                return false;
        }else{
            notificarTelemetria("log","Existe planificacion (idAnuncio,semana).");
            return true;
        }
    }

    /**
     * True when idAnuncio was rewritten within the last 7 days; 7·24·3600·1000 = 604,800,000 ms,
     * which still fits in an int.
     */
    private boolean laPlanificacionNoHaCaducado(){

        Date fechaPlanificacionLocal = this.getFechaModificacionArchivoLocal("idAnuncio");
        Date fechaActual= new Date(System.currentTimeMillis()-7*24*3600*1000);
        return fechaPlanificacionLocal.after(fechaActual);
    }

    /**
     * Sets porDefecto from the first line of idAnuncio and parses the first line of semana into
     * planificacionSemanal, so the stored JSON must fit on one line. A semana that does not parse
     * leaves planificacionSemanal as it was, which is null before any successful parse.
     */
    private void cargarPlanificacionEnMemoria(){
        String idAnuncioPorDefecto="";
        try{
            idAnuncioPorDefecto=leerLineaArchivo("idAnuncio");
            JSONObject JsonObject = new JSONObject(leerLineaArchivo("semana"));
        }catch(Exception e){

        }finally {
            try{
                porDefecto=idAnuncioPorDefecto;
                planificacionSemanal = new JSONObject(leerLineaArchivo("semana"));
            }catch(Exception e){

            }finally {
                notificarTelemetria("log","Gestor de HTML: Planificacion cargada en memoria correctamente.");
            }
        }

    }

    /**
     * Chooses the next page from the schedule: the content in the current quarter-hour slot, else
     * porDefecto, else the "sinContenidos" notice. A schedule older than 7 days shows
     * "planificacionCaducada", and a missing one shows "descargandoDatos". On an unconfigured
     * screen nothing is chosen here, so the page already set stays unless the final check replaces
     * it.
     */
    private void gestorDeHTML(){
        if(estaConfiguradaLaPantalla){
            if(this.existePlanificacion()) {
                if(this.laPlanificacionNoHaCaducado()){
                    this.cargarPlanificacionEnMemoria();
                    String posicionCalendario=getPosicionCalendario();

                    if(planificacionSemanal.has(posicionCalendario)){
                        notificarTelemetria("log","Gestor de HTML: Cargando contenido del calendario");

                        try{
                            // A slot without an idAnuncio, or with a value that is not an object,
                            // throws and falls back to porDefecto just like an empty id.
                            String idAnuncioPlanificado= planificacionSemanal.getJSONObject(posicionCalendario).getString("idAnuncio");
                            if(!idAnuncioPlanificado.equals("")){
                                this.componerContenido(idAnuncioPlanificado);
                                notificarTelemetria("log","Gestor de HTML: Reproducir: "+idAnuncioPlanificado);
                            }else{
                                if(!porDefecto.equals("")){
                                    this.componerContenido(porDefecto);
                                }else{
                                    this.notificarPorPantalla("sinContenidos");
                                }
                            }
                        }catch(Exception e){

                            if(!porDefecto.equals("")){
                                this.componerContenido(porDefecto);
                            }else{
                                this.notificarPorPantalla("sinContenidos");
                            }

                        }
                    }else{
                        notificarTelemetria("log","Gestor de HTML: Sin datos de calendario, intentando cargar por defecto, "+porDefecto);
                            // In this branch "0" is also treated as no default.
                            if(porDefecto.equals("") || porDefecto.equals("0")){
                                this.notificarPorPantalla("sinContenidos");
                            }else{
                                this.componerContenido(porDefecto);
                            }
                    }
                }else{
                    notificarTelemetria("log","Gestor de HTML: Planificacion caducada.");
                    this.notificarPorPantalla("planificacionCaducada");
                }
            }else{
                notificarTelemetria("log","Gestor de HTML: No existe planficacion.");
                this.notificarPorPantalla("descargandoDatos");
            }
        }else{
            notificarTelemetria("log","Gestor de HTML: La plantalla no está configurada.");
        }

        // This can only hold for an unconfigured screen, where nothing was chosen above;
        // redConfigurada comes from gestorDeRed earlier in the same run.
        if(!redConfigurada && !this.existePlanificacion() && !estaConfiguradaLaPantalla){
            notificarTelemetria("log","Gestor de HTML: La red no está configurada y no hay datos de planificacion.");
            this.notificarPorPantalla("sinRedConfigurada");
        }

    }


    /**
     * Rotates the WebView for the mounting code and sets its layout size. "0" and "3" keep the
     * display width and height, while "1" (90°) and "2" (270°) swap them so the rotated view spans
     * the screen. Example: on a 1920×1080 display, "1" gives width 1080 and height 1920 before the
     * 90° turn. Any other code leaves the rotation and size unchanged. It touches views, so it
     * must run on the UI thread.
     */
    private void cambiarCorrecionPantalla(String correcionS){
        WebView webView = findViewById(R.id.webView);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)webView.getLayoutParams();
        notificarTelemetria("log","Cambio de posicion de pantalla:");
        notificarTelemetria("log","________________________________________________________________El ancho es:"+ancho);
        notificarTelemetria("log","________________________________________________________________El alto es:"+alto);
        switch(correcionS) {
            case "0":
                notificarTelemetria("log","________________________________________________________________Posicion normal");
                webView.setRotation(0);
                params.height=alto;
                params.width=ancho;
                break;
            case "1":
                notificarTelemetria("log","________________________________________________________________Posicion soporte derecha");
                webView.setRotation(90f);
                params.height=ancho;
                params.width=alto;
                break;
            case "2":
                notificarTelemetria("log","________________________________________________________________Posicion soporte izquierda");
                webView.setRotation(270f);
                params.height=ancho;
                params.width=alto;
                break;
            case "3":
                notificarTelemetria("log","________________________________________________________________Posicion invertida");
                webView.setRotation(180f);
                params.height=alto;
                params.width=ancho;
                break;
        }
        webView.setLayoutParams(params);
    }

    /**
     * Applies a changed correcion, then loads htmlAReproducir only when its text differs from the
     * loaded page, so recomposing the same content on every loop run does not reload it. The base
     * URL is the app files directory. On a configured screen, the page and its id are saved as
     * htmlCache and idHtmlReproduciendo for the next start.
     */
    private void reproducirContenido(){
        WebView webView = findViewById(R.id.webView);

        if(!correcion.equals("") && !correcion.equals(correcionAnterior)){
            cambiarCorrecionPantalla(correcion);
            correcionAnterior=correcion;
        }


        // htmlReproduciendo is updated before loading, so a failed load is not retried until a
        // different page is chosen.
        if( !htmlReproduciendo.equals(htmlAReproducir)){
            htmlReproduciendo=htmlAReproducir;
            idHtmlReproduciendo=idHtmlAReproducir;
            try{
            webView.loadDataWithBaseURL("file://"+getApplicationContext().getFilesDir().toString(), htmlReproduciendo, "text/html", "UTF-8", null);
        }catch(Exception e){
                notificarTelemetria("error","Error modificando html del reproductor: "+e.toString());
        }
            if(estaConfiguradaLaPantalla){
                this.guardarArchivo("htmlCache",htmlReproduciendo);
                this.guardarArchivo("idHtmlReproduciendo",idHtmlReproduciendo);
            }

        }

    }

    /**
     * Reports the content id for this screen; skipped while idpantalla is unknown or when the
     * connection fails.
     */
    private void notificarEstadoDispositivoADynamo(String idContenido){
        if(!idpantalla.equals("")){
            dynamo d = new dynamo();
            if(d.conectar(getApplicationContext())){
                d.actualizarEstadoDispositivo(idpantalla,idContenido);
            }
        }
    }

    /**
     * Ids of two characters or fewer, including the "" set for notice pages, are not reported.
     */
    private void gestorDeEstado(){
        try{
            if(idHtmlReproduciendo.length()>2){
                notificarTelemetria("log","El id reproduciendo es: "+idHtmlReproduciendo);
                notificarEstadoDispositivoADynamo(idHtmlReproduciendo);
            }
        }catch(Exception e){
            notificarTelemetria("error","Fallo en gestor de estado: "+e.toString());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        // Installed before the rest of startup, so a crash during that startup also reaches
        // MyExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        if (getIntent().getBooleanExtra("crash", false)) {
            notificarTelemetria("log","Reiniciando aplicacion tras error.");

        }


        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new MyRendererTrackingWebViewClient());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The playlist page needs JavaScript, and media may start without a user gesture. Caching
        // is off so pages read the current files from app storage. Access from file URLs stays
        // off, and the playlist writes its pages into the iframe with document.write instead of
        // loading them by URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Remote debugging is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // The display size at start, in pixels, is the base for every later call to
        // cambiarCorrecionPantalla.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ancho = size.x;
        alto = size.y;

        //--------------------------------Ya-que-arranco-veo-si-tengo-un-html-en-cache-se-lo-meto-y-luego-recupero-lo-demás-de-la-memoria-----------------

        if(this.existeArchivo("htmlCache")){
            // Shows the last cached page at once, before any network work. htmlReproduciendo is
            // not set here, so unless it already holds the same text, the first
            // reproducirContenido run loads this page again and saves the cache afresh if the
            // screen is configured by then.
            htmlAReproducir=this.leerArchivoCompleto("htmlCache");
            idHtmlReproduciendo=this.leerLineaArchivo("idHtmlReproduciendo");
            idHtmlAReproducir=idHtmlReproduciendo;
            notificarTelemetria("log","Arrancado mediante htmlCache con contenido "+idHtmlReproduciendo);
            webView.loadDataWithBaseURL("file://"+getApplicationContext().getFilesDir().toString(), htmlAReproducir, "text/html", "UTF-8", null);
        }else{
            // Without a cache, the same markup as the "pendienteDeConfigurar" notice is shown.
            htmlAReproducir="<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/codigoDesbloqueo.svg\"></body> </html>";
            webView.loadDataWithBaseURL("file://"+getApplicationContext().getFilesDir().toString(), htmlAReproducir, "text/html", "UTF-8", null);
        }

        // Applies the stored orientation at start; setting correcionAnterior keeps
        // reproducirContenido from applying it a second time.
        if(existeArchivo("correcion")){
            correcion=this.leerLineaArchivo("correcion");
            cambiarCorrecionPantalla(correcion);
            correcionAnterior=correcion;
        }

        //-----------------------------------Listener-de-la-conexion------------------------------------------

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers for connectivity broadcasts and routes them to onConnectionChange.
        receiver = new NetworkChangeReceiver();

        this.registerReceiver(receiver, filter);

        receiver.setConnectionChangeCallback(this);

        //-----------------------------------Gestores-de-red,-configuracion,-descargas-y-HTML------------------

        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First run after 5 s, then every 120 s. The managers run in this order on one thread, so
        // each sees what the one before it set: network flag, configuration, downloaded files,
        // then the chosen page. Each is wrapped on its own because an exception escaping run would
        // cancel all later runs of a fixed-rate task; a run longer than 120 s delays the next one
        // instead of overlapping it.
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    notificarTelemetria("log","Iniciando el gestor de Red");
                    gestorDeRed();
                }catch (Exception e){
                    notificarTelemetria("error","Fallo en gestor de red: "+e);
                }
                try {
                    notificarTelemetria("log","Iniciando el gestor de configuracion.");
                    gestorDeConfiguracion();
                }catch (Exception e){
                    notificarTelemetria("error","Fallo en gestor de configuracion: "+e);
                }
                try {
                    notificarTelemetria("log","Iniciando el gestor de descargas.");
                    gestorDeDescargas();
                }catch (Exception e){
                    notificarTelemetria("error","Fallo en gestor de descargas: "+e);
                }
                try {
                    notificarTelemetria("log","Iniciando el gestor de HTML");
                    gestorDeHTML();
                }catch(Exception e){
                    notificarTelemetria("error","Fallo en gestor de HTML: "+e);
                }
            }
        }, 5, 120, TimeUnit.SECONDS);



        //-----------------------------------Gestor-de-estado----------------------------------------------------

        schedulerEstado = Executors.newSingleThreadScheduledExecutor();
        // Reports the playing id every 40 s after a 10 s delay, on its own thread so a long
        // configuration wait does not hold it up.
        schedulerEstado.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    notificarTelemetria("log","Iniciando el gestor de Estado");
                    gestorDeEstado();
                }catch(Exception e){
                    notificarTelemetria("error","Fallo en gestor de estado: "+e);
                }
            }
        }, 10, 40, TimeUnit.SECONDS);

        //-----------------------------------ReproductorHTML----------------------------------------------------

        uiUpdater = new UIUpdater(new Runnable() {
                    public void run() {
                        try{
                            notificarTelemetria("log","Iniciando el reproductor de HTML (webview)");
                            reproducirContenido();
                        }catch (Exception e){
                            notificarTelemetria("error","Fallo en UiUpdater: "+e);
                        }
                    }
            }
        );

        // Starts the UIUpdater task that calls reproducirContenido, the only code after onCreate
        // that loads pages into the WebView.
        uiUpdater.startUpdates();

    }

    /**
     * Stops what onCreate started: the network listener, both loops and the WebView refresh. A
     * cycle already running ends on its own.
     */
    @Override
    protected void onDestroy() {
        this.unregisterReceiver(receiver);
        scheduler.shutdown();
        schedulerEstado.shutdown();
        uiUpdater.stopUpdates();
        super.onDestroy();
    }
}
