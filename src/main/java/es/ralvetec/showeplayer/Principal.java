/*
 * Runs a full-screen content player that shows composed HTML in a WebView and keeps its local data
 * in step with remote services. onCreate shows the cached HTML or a pairing screen, applies the
 * stored rotation and starts three loops. A single-thread scheduler runs the network,
 * configuration, download and HTML managers in that order every 120 seconds. A second scheduler
 * reports the playing content id every 40 seconds, and UIUpdater calls reproducirContenido. The
 * background managers publish their result through the static volatile htmlAReproducir and
 * idHtmlAReproducir, which only reproducirContenido moves into the WebView. Configuration,
 * schedule, content data and gallery files are kept as small files in the app's private files
 * directory.
 */
package es.ralvetec.showeplayer;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.DateUtils;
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
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements NetworkChangeReceiver.ConnectionChangeCallback so that onConnectionChange can tell
 * the WebView and the offline icon about connectivity. Most state is static, so it outlives a
 * recreated activity within the same process.
 */
public class Principal extends AppCompatActivity implements NetworkChangeReceiver.ConnectionChangeCallback {

    /**
     * Pairing code shown inside the codigoConfiguracion screen. configurarDispositivo must assign
     * it before calling notificarPorPantalla, because the HTML string is built from this value at
     * that moment.
     */
    private static String codigoConfiguracionPantalla = "";

    /**
     * Weekly schedule parsed from the "semana" file, keyed by the strings that
     * getPosicionCalendario returns. It stays null until cargarPlanificacionEnMemoria succeeds,
     * and gestorDeHTML calls that method before reading it.
     */
    private static JSONObject planificacionSemanal;
    /**
     * Fallback content id read from the "idAnuncio" file. gestorDeHTML treats "" as no fallback,
     * and in the no-calendar branch also treats "0" as no fallback.
     */
    private static String porDefecto = "";
    /**
     * The target pair (idHtmlAReproducir, htmlAReproducir) is written by the scheduler thread. The
     * playing pair (idHtmlReproduciendo, htmlReproduciendo) is written by reproducirContenido on
     * the UI thread and is also read by gestorDeEstado. volatile makes a new target visible to the
     * other thread without locking.
     */
    private static volatile String idHtmlAReproducir = "";
    private static volatile String idHtmlReproduciendo = "";
    private static volatile String htmlAReproducir = "";
    private static volatile String htmlReproduciendo = "";
    /**
     * True only after gestorDeConfiguracion has loaded all four config values and has not seen the
     * screen reported missing. Downloads, HTML composition and htmlCache writes all depend on it.
     */
    private static boolean estaConfiguradaLaPantalla = false;

    /**
     * Rotation code from the "correcion" file: "0" normal, "1" 90°, "2" 270°, "3" 180°.
     * correcionAnterior holds the code last applied, so reproducirContenido re-layouts only when
     * the code changes.
     */
    private static String correcion = "";
    private static String correcionAnterior = "";
    /**
     * grupo, idpantalla and hashUsuario are in-memory copies of the same-named files. "" means not
     * loaded yet, which is what makes cargarConfiguracion read the file.
     */
    private static String grupo = "";
    private static String idpantalla = "";
    private static String hashUsuario = "";
    /**
     * Set by gestorDeRed: true whenever any active network exists, even one that is not connected.
     * gestorDeHTML reads it to choose the unplugged-cable screen.
     */
    private boolean redConfigurada = false;
    /**
     * Display size in pixels taken once in onCreate. cambiarCorrecionPantalla swaps the two values
     * for the 90° and 270° rotations.
     */
    private static Integer ancho=0, alto=0;
    private NetworkChangeReceiver receiver;
    /**
     * scheduler runs the data pipeline and schedulerEstado runs the status report. They are
     * separate threads, so a long configuration wait never delays status reports.
     */
    private ScheduledExecutorService scheduler, schedulerEstado;
    private UIUpdater uiUpdater;




    /**
     * Blocks the calling thread; the int product limits this to about 2,147,483 seconds. If the
     * thread is interrupted, the method just returns early.
     */
    private void esperar(int segundos) {
        try { Thread.sleep(segundos * 1000); } catch (Exception e) { }
    }
    //*****************************************************
    //
    //      Control de datos temporales
    //
    //******************************************************

    private String getPosicionCalendario()
    {
        // Uses the deprecated Date getters, which read the device's local time zone. getDay
        // returns 0 for Sunday.
        Date date = new Date();
        Integer diaSemana = date.getDay();
        if(diaSemana==0) {diaSemana=7;} //El domingo es el septimo dia para nosotros

        Integer Hora = date.getHours();
        Integer minutos = date.getMinutes();
        // Quarter of the hour, 1 to 4: minutes 0–14 give 1, 15–29 give 2, 30–44 give 3 and 45–59
        // give 4.
        Integer cuarto = 1;
        if(minutos>=15 && minutos<30){ cuarto=2;}
        if(minutos>=30 && minutos<45){ cuarto=3;}
        if(minutos>=45 && minutos<60){ cuarto=4;}

        //Nuestra semana comienza el lunes, cada dia tiene 96 cuartos de hora
        Integer posicion = (diaSemana-1)*96 + Hora*4 + cuarto;
        // Result range is 1 to 672. Tuesday 10:37 gives (2-1)*96 + 10*4 + 3 = 139, Monday 00:00
        // gives 1, and Sunday 23:50 gives 6*96 + 92 + 4 = 672.
        return posicion.toString();
    }

    /**
     * Returns true as soon as an active NetworkInfo exists, whether or not it is connected. Any
     * exception while querying the service counts as no network.
     */
    private boolean hayRed(){
        boolean r = false; try{
            ConnectivityManager conectividad = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); NetworkInfo activeNetwork = conectividad.getActiveNetworkInfo(); r = activeNetwork != null; }catch (Exception e){ } return r; }

    //FUNCIONES DE UI
    private void mostrarIconoSinRed(){
        // Changes view visibility, so it must run on the UI thread; onConnectionChange is its
        // caller. mostrarIconoSinRed uses VISIBLE and ocultarIconoSinRed uses INVISIBLE, so the
        // layout space is kept in both cases.
        ImageView myImage = findViewById(R.id.imageView); myImage.setVisibility(View.VISIBLE); }
    private void ocultarIconoSinRed(){
        ImageView myImage = findViewById(R.id.imageView); myImage.setVisibility(View.INVISIBLE); }

    //SISTEMA DE ARCHIVOS
    private void imprimirArchivos(){
        // Sends the files-directory path, the file count and each absolute file path as "log"
        // telemetry, which notificarTelemetria only writes to Logcat.
        String path = getApplicationContext().getFilesDir().getPath();

        notificarTelemetria("log","Path: " + path);
        File directory = new File(path);
        File[] fList = directory.listFiles();
        notificarTelemetria("log","Size: "+ fList.length);
        for (int i=0; i < fList.length; i++){
            notificarTelemetria("log","FileName:" + fList[i].getAbsolutePath());
        }
    }

    /**
     * The MIME type is looked up from the URL's extension only; the content is never read. It is
     * sent as "error" telemetry, so it goes to the remote store as well as Logcat.
     */
    private void imprimirMimeType(String url){
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        notificarTelemetria("error","El tipo de archivo es: " + mimeType);

    }

    /**
     * Central logging. Every message gets the app versionName in front of it. For type "error" it
     * writes a Logcat warning and opens a new dynamo connection to store the message under
     * idpantalla. For type "log" it only writes to Logcat. Any other type is dropped. It runs on
     * the scheduler threads and, through UIUpdater, on the UI thread.
     */
    private void notificarTelemetria(String tipo, String mensaje){

        //Añadimos el nombre de la version para saber si este error ya ha sido corregido
        PackageManager manager = null;
        try {
            manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            // If the package lookup fails, the message goes out without a version prefix.
            mensaje = info.versionName + " " + mensaje;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        //Si el tipo del mensaje es error lo notificamos al panel de amazon
        if(tipo=="error") {
            Log.w("ares",mensaje);
            try{
                dynamo database = new dynamo();
                if (database.conectar(getApplicationContext())){
                    database.notificarTelemetria(idpantalla,mensaje);
                }
            }catch (Exception e){}
        }

        //Si el tipo de mensaje es log lo añadimos a los logs del terminal
        if(tipo=="log") {Log.d("ares",mensaje);}
    }

    /**
     * Opens the name directly with openFileInput and closes it again. Any failure, including a
     * missing file, gives false.
     */
    public boolean existeArchivo(String nombreArchivoS){
        try {FileInputStream in = this.openFileInput(nombreArchivoS); in.close(); return true; }
        catch (Exception e){ return false; }
    }


    /**
     * Goes through archivoLocal, so a name that resolves outside the files directory throws and
     * the result is false. It returns true only when the file exists and is longer than 100 bytes.
     * gestorDeDescargas uses this to download gallery files again when they are nearly empty.
     */
    public boolean elArchivoPesa(String nombreArchivo){

        boolean pesa = false;
        try{
            File directorio = archivoLocal(nombreArchivo);
            if(directorio.exists() && directorio.length()>100){ return true; }
        }catch (Exception e){ }

        return pesa;
    }

    /**
     * For a missing file, lastModified returns 0, so the result is the epoch. Any remote timestamp
     * is then later, and laPlanificacionNoHaCaducado treats the schedule as expired.
     */
    public Date getFechaModificacionArchivoLocal(String nombreArchivo){

        File file = new File(getApplicationContext().getFilesDir(), nombreArchivo);

        return new Date(file.lastModified());
    }

    /**
     * Deletes the old file first, then writes the whole buffer in the platform default charset. If
     * the write then fails, the name is left with no file and the method returns false. Every save
     * also renews the file's modification time, and the download and expiry checks depend on that.
     */
    private boolean guardarArchivo(String nombreArchivoS, String buffer){ try { eliminarArchivoLocal(nombreArchivoS); } catch (Exception e){ }
        try { FileOutputStream out = this.openFileOutput(nombreArchivoS, Context.MODE_PRIVATE); out.write(buffer.getBytes()); out.close(); notificarTelemetria("log","Guardado archivo: " + nombreArchivoS); return true; }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns only the first line, which is all the single-value config files hold. A missing
     * file, an empty file or any read error gives "".
     */
    private String leerLineaArchivo(String nombreArchivoS){ String resultado="";
        try { FileInputStream in = this.openFileInput(nombreArchivoS); BufferedReader reader = new BufferedReader(new InputStreamReader(in)); resultado=reader.readLine(); in.close(); if(resultado==null){resultado="";} }catch (Exception e){}
        return resultado; }

    /**
     * Both paths are canonicalised, so ".." parts and symlinks are resolved before the prefix
     * check. The resolved file must sit strictly below the files directory. A name such as "../x"
     * resolves outside it and throws IOException.
     */
    private File archivoLocal(String nombreArchivo) throws IOException {
        File base = getApplicationContext().getFilesDir().getCanonicalFile();
        File archivo = new File(base, nombreArchivo).getCanonicalFile();
        if (!archivo.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Archivo fuera del directorio local: " + nombreArchivo);
        }
        return archivo;
    }

    /**
     * Rebuilds the text line by line and appends '\n' after every line, including the last. Any
     * error, including a path rejected by archivoLocal, is reported as error telemetry and gives
     * "" instead of an exception.
     */
    private String leerArchivoCompleto(String nombreArchivoS){
        try {

            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(archivoLocal(nombreArchivoS)));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            return text.toString();

        } catch (Exception e)
        { notificarTelemetria("error","Error leerArchivoCompleto: " + e.toString()); }
        return "";

    }

    /**
     * Uses Context.deleteFile on the bare name. Exceptions are reported as errors rather than
     * thrown, so callers can delete long lists of names one after another.
     */
    private void eliminarArchivoLocal(String nombreArchivoS){
        try { getApplicationContext().deleteFile(nombreArchivoS); notificarTelemetria("log","Eliminado archivo: " + nombreArchivoS); } catch (Exception e) {notificarTelemetria("error","Error eliminarArchivoLocal: " + e.toString());}
    }

    //*****************************************************
    //
    //      Gestion de red
    //
    //******************************************************
    private void gestorDeRed(){try{
        //Comprobamos si tenemos red
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means nothing is attached, and redConfigurada becomes false. A
        // network that exists but is not connected gets a recovery attempt only when it is Wi-Fi;
        // the mobile branch does nothing.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null){
            //Tenemos red configurada.
            redConfigurada = true;
            if (!activeNetwork.isConnected()) {
                //Avisamos de que la red esta conectada pero no operativa.
                notificarTelemetria("log","Red conectada, no operativa.");
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // connected to the mobile provider's data plan
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    // connected to wifi
                        WifiManager wifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // If Wi-Fi is already on, it only reassociates and reconnects. Otherwise
                        // it enables Wi-Fi first and then issues the same two calls.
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
            }else{notificarTelemetria("log","Red conectada y operativa.");}
        }else{
            //No tenemos conexion a una red.
            notificarTelemetria("log","Sin conexion a red."); redConfigurada=false;
        }

    }catch (Exception e){} }

    //*****************************************************
    //
    //      Gestion de configuracion
    //
    //******************************************************
    public boolean pantallaActiva(){//Comprueba que exista la pantalla en Dynamo
        // Starts as true, so with no network or a failed dynamo connection the locally stored
        // configuration is kept. It becomes false only when a reachable dynamo says the screen
        // does not exist for idpantalla and grupo.
        boolean resultado = true;
        if(hayRed()) {
            dynamo database = new dynamo();
            if (database.conectar(getApplicationContext())) {
                boolean pantallaExiste = database.existePantalla(idpantalla, grupo);
                if (pantallaExiste == false) {
                    resultado = false;
                }
            }
        }
        return  resultado;
    }

    /**
     * Deletes the four config files, the playback cache and the schedule files, and clears the
     * matching memory fields. Gallery files, .data files and versionSistema are kept. Callers set
     * estaConfiguradaLaPantalla to false themselves.
     */
    public void desconectarPantalla() {
        //eliminamos los archivos de los valores de la memoria no volatil
        eliminarArchivoLocal("correcion"); eliminarArchivoLocal("grupo"); eliminarArchivoLocal("idpantalla"); eliminarArchivoLocal("hashUsuario"); eliminarArchivoLocal("htmlCache"); eliminarArchivoLocal("idHtmlReproduciendo");
        //seteamos a vacio los datos en RAM
        correcion = ""; grupo = ""; idpantalla = ""; hashUsuario = ""; eliminarArchivoLocal("idAnuncio"); eliminarArchivoLocal("semana");
        porDefecto = "";
    }

    /**
     * The saves short-circuit. If one fails, the ones before it stay on disk and the rest are not
     * written, so existenDatosDeConfiguracionLocales will still report the device as unconfigured.
     */
    private boolean guardarConfiguracion(String grupo, String correcion, String idpantalla, String hashUsuario ){
        if (    guardarArchivo("grupo",grupo) &&
                guardarArchivo("correcion",correcion) &&
                guardarArchivo("idpantalla",idpantalla) &&
                guardarArchivo("hashUsuario",hashUsuario)
                ){ return true;}
        return false;
    }

    /**
     * Blocks the scheduler thread until pairing ends. It asks dynamo for a code, shows it, and
     * every 60 seconds asks whether the code has been linked to a screen. Because the scheduler
     * has a single thread, no downloads or HTML updates happen while it waits. Any exception ends
     * the wait with false. The code is deleted remotely whether pairing succeeded or not.
     */
    private boolean configurarDispositivo() {
        notificarTelemetria("log","Conectando a dynamo");
        dynamo database = new dynamo();
        if (database.conectar(getApplicationContext())) {

            //Iniciamos la configuracion
            notificarTelemetria("log","Solicitando codigo de pantalla");
            String codigo = database.setCodigoConfiguracion();
            notificarTelemetria("log","El codigo de pantalla es: " + codigo);
            // Must be set before the notificarPorPantalla call below, which copies this value into
            // the pairing HTML.
            codigoConfiguracionPantalla = codigo;
            notificarPorPantalla("codigoConfiguracion");


            //Iniciamos el bucle que espera la configuración
            if(codigo !="0") {
                boolean exito = false;
                do {
                    try {
                        //esperamos un minuto
                        esperar(60);
                        //Comprobamos si se ha introducido el codigo en el panel

                        JSONObject datos = database.getConfiguracion(codigo);
                        // hashUsuario is not in this has() check. If it is absent, getString
                        // throws, the catch breaks out of the loop, and the method returns false
                        // after deleting the code.
                        if (datos.has("grupo") && datos.has("correcion") && datos.has("idpantalla") ){
                            if (guardarConfiguracion(datos.getString("grupo"),
                                                    datos.getString("correcion"),
                                                    datos.getString("idpantalla"),
                                                    datos.getString("hashUsuario"))){
                                        exito = true; //Establecemos este bucle como exitoso
                                notificarTelemetria("log","Guardados datos de configuracion.");

                            }
                        }


                    } catch (Exception e) { break; } //Evitamos bloqueos infinitos
                } while (exito == false);

                //Borramos de Dynamo el codigo de configuracion
                database.eliminarCodigoConfiguracion(codigo);
                // Reached either after a successful save or after an exception broke the loop.
                return exito;
            }
        }
        return false;
    }

    /**
     * The device counts as configured only if all four files exist. Their content is checked later
     * by cargarConfiguracion.
     */
    private boolean existenDatosDeConfiguracionLocales(){
        if(!existeArchivo("grupo") || !existeArchivo("correcion") || !existeArchivo("idpantalla") || !existeArchivo("hashUsuario")){
            notificarTelemetria("log","El sistema no esta configurado.");
            return false;
        }else{
            notificarTelemetria("log","El sistema esta configurado.");
            return true;
        }
    }

    /**
     * Reads a file only for a field that is still "". Values already in memory therefore stay
     * until desconectarPantalla clears them. It returns false if any field is still "" afterwards,
     * for example when a file exists but its first line is empty.
     */
    private boolean cargarConfiguracion(){
        boolean configurado = true;

        if(correcion.equals("") ){
            correcion = leerLineaArchivo("correcion");
            if(correcion.equals("")){ configurado = false; }
        }
        if(grupo.equals("") ){
            grupo = leerLineaArchivo("grupo");
            if(grupo.equals("")){ configurado = false; }
        }
        if(idpantalla.equals("") ){
            idpantalla = leerLineaArchivo("idpantalla");
            if(idpantalla.equals("")){ configurado = false; }
        }
        if(hashUsuario.equals("") ){
            hashUsuario = leerLineaArchivo("hashUsuario");
            if(hashUsuario.equals("")){ configurado = false; }
        }

        return configurado;
    }
    /**
     * Runs every scheduler cycle. If local files exist, it loads them and confirms remotely that
     * the screen still exists; if the screen is gone, it wipes the local state. If no local files
     * exist and there is a network, it pairs through configurarDispositivo and then does the same
     * load-and-confirm steps.
     */
    private void gestorDeConfiguracion(){
        if (   //Es necesario configurar si no existen los datos localmente.
            existenDatosDeConfiguracionLocales()) {
            //Cargamos la configuracion en la memoria.
            if(cargarConfiguracion()) {
                //Establecemos la variable como true para avisar de que esta configurada.
                estaConfiguradaLaPantalla=true;
                //Comprobamos si la pantalla, a pesar de estar configurada localmente, esta existe y esta activa.
                if (pantallaActiva()) {notificarTelemetria("log","Pantalla configurada correctamente.");}
                else{ //Procedemos a desconectar la pantalla, limpiado la memoria.
                    // The flag was already true, so the screen counts as configured during the
                    // remote check. It is turned off here before the data is wiped.
                    estaConfiguradaLaPantalla=false;
                    notificarTelemetria("log","Pantalla eliminada de Dynamo, procediendo a eliminar datos.");
                    desconectarPantalla();}
            }
        } else { //No existen los datos locales en la memoria no volatil
            // Stays false while unpaired. gestorDeDescargas then skips its work, and gestorDeHTML
            // can show the unplugged-cable screen.
            estaConfiguradaLaPantalla=false;
            //Necesitamos conexion para configurar, no podemos configurar sin red:
            if (hayRed()) {
                //Conectamos con dynamo y comprobamos si podemos configurar (nos devuelve true)
                if (configurarDispositivo()) {
                    //Cargamos la configuracion en la memoria.
                    if(cargarConfiguracion()) {
                        //Comprobamos si la pantalla, a pesar de estar configurada localmente, esta existe y esta activa.
                        if (pantallaActiva()){
                            notificarTelemetria("log","Pantalla configurada correctamente.");
                            estaConfiguradaLaPantalla=true;
                        }
                        else{ //Procedemos a desconectar la pantalla, limpiado la memoria.
                            estaConfiguradaLaPantalla=false;
                            notificarTelemetria("log","Pantalla eliminada de Dynamo, procediendo a eliminar datos.");
                            desconectarPantalla();
                        }
                    }
                }

            }
        }
    }
    //*****************************************************
    //
    //      Gestion de descargas
    //
    //******************************************************
    private String obtenerVersionSistema(){ dynamo database = new dynamo(); if (database.conectar(getApplicationContext())){ return database.getVersionSistema();} return ""; }

    /**
     * Compares the first line of the local versionSistema file with the version reported by
     * dynamo. Any mismatch or exception counts as out of date, which triggers a new template sync.
     */
    private boolean elSistemaEstaActualizado(){ try { String versionSistemaLocal = leerLineaArchivo("versionSistema"); String versionSistemaNube = obtenerVersionSistema(); if (versionSistemaLocal.equals(versionSistemaNube)){ return true; } }catch (Exception e){} return false; }

    /**
     * Stores the version only after a successful sync, so a failed sync is retried on the next
     * cycle.
     */
    private void guardarVersionDelSistema(String version){ notificarTelemetria("log","Sistema actualizado a la vers\u00edon: " + version); guardarArchivo("versionSistema",version); }

    /**
     * Download pipeline, only when configured and online. Stages run in this order: templates and
     * system files, then gallery media, then per-content .data files, then the schedule. Each
     * later stage needs sistemaActualizado, and the schedule also needs every content file to have
     * updated, so a schedule never points at missing content.
     */
    private void gestorDeDescargas(){

        //Actualizamos los datos siempre que estemos configurados y tengamos red
        if(estaConfiguradaLaPantalla && hayRed()){

            //Notificamos que se va a iniciar la descarga de los datos
            notificarTelemetria("log","Iniciada actualizacion de datos");

            //instanciamos los objetos para dynamo y s3 para obtener los datos.
            s3 s3Database = new s3();
            dynamo database = new dynamo();

            boolean dynamoConectado = false;
            boolean s3Conectado = false;
            boolean conexionCorrecta = false;
            boolean sistemaActualizado = false;
            boolean galeriaActualizada = false;
            boolean contenidosActualizados = false;
            boolean planificacionActualizada = false;

            try{
                //Nos conectamos a dynamo y a s3 para descargar los archivos
                dynamoConectado = database.conectar(getApplicationContext());
                s3Conectado = s3Database.conectar(getApplicationContext());
                // Set whenever both conectar calls return without throwing, even if they return
                // false. dynamoConectado and s3Conectado gate each stage separately.
                conexionCorrecta = true;
            }catch (Exception e){ notificarTelemetria("error","Error:"+e.toString()); }
            notificarTelemetria("log","Conexion con s3 y dynamo:" + conexionCorrecta);


            if (conexionCorrecta){
                //Comenzamos comprobando si existe un archivo del sistema
                if(!elSistemaEstaActualizado()){
                    notificarTelemetria("log","El sistema no est\u00e1 actualizado. Actualizando.");
                    sistemaActualizado = false;
                    //Descargamos todos los archivos nuevos de plantillas
                    if (s3Conectado){
                        // On success the cloud version is fetched again and saved.
                        // sistemaActualizado then allows the remaining stages in this same run.
                        sistemaActualizado = s3Database.SincronizarDirectorioLocal("Plantillas/","");
                    }
                    if (sistemaActualizado){guardarVersionDelSistema(obtenerVersionSistema());}
                }else{notificarTelemetria("log","El sistema est\u00e1 actualizado.");sistemaActualizado = true;}

                //Actualizamos la galeria.
                if (sistemaActualizado && dynamoConectado){

                    // galeriaActualizada starts true; only a failed download sets it to false. It
                    // is reported at the end but gates nothing.
                    String path = getApplicationContext().getFilesDir().getPath();
                    galeriaActualizada = true;

                    List<Document> datosGaleria = database.getDatosArchivosGaleria(hashUsuario);

                    //Comenzamos comprobando que archivos hay que actualizar
                    for(int ii=0; ii<datosGaleria.size(); ii++) {
                        // fechaCreacion is expected to be seconds with a decimal part.
                        // "1700000000.5" becomes 1700000000 and then 1700000000000 ms. A value
                        // with no '.' makes substring throw, and that file is skipped with a
                        // Logcat error.
                        JSONObject infoArchivoJs = dynamo.parseToJSON(datosGaleria.get(ii));
                        try { String idArchivo = infoArchivoJs.getString("id");
                              String fecha = infoArchivoJs.getString("fechaCreacion");
                              int indice = fecha.indexOf(".");
                              fecha = fecha.substring(0,indice);

                            notificarTelemetria("log","Analizando archivo: " + idArchivo);


                            boolean existeElArchivo = existeArchivo("galeria."+idArchivo);
                            //Comprobamos si los archivos existen
                            if (!existeElArchivo){
                                notificarTelemetria("log","No existe el archivo. Descargando.");
                                //Descargamos el archivo.
                                if(s3Conectado){
                                    boolean exitoEnLaDescarga = s3Database.descargarArchivoGaleria(idArchivo,hashUsuario);
                                    if (!exitoEnLaDescarga) {notificarTelemetria("log","Error descargando archivo.");galeriaActualizada=false;}
                                    else{notificarTelemetria("log","Archivo descargado.");}
                                }
                            }else{
                                //Comprobamos si la fecha del archivo es posterior al local.
                                notificarTelemetria("log","El archivo existe, comprobando si est\u00e1 actualizado.");
                                //Recuperamos la fecha de mondificacion del archivo local
                                Date ultimaModificacion = getFechaModificacionArchivoLocal("galeria."+idArchivo);
                                //Transformamos la fecha en milisegundos obtenida de DynamoBd
                                Date date= new Date(Long.parseLong(fecha)*1000L);

                                // Downloads again when the remote creation time is later than the
                                // local file's modification time, or when the local copy is 100
                                // bytes or smaller.
                                if(date.after(ultimaModificacion) || !elArchivoPesa("galeria."+idArchivo)){
                                    //Descargamos el archivo
                                    notificarTelemetria("log","El archivo no esta actualizado. Descargando.");
                                    if(s3Conectado){
                                        boolean exitoEnLaDescarga = s3Database.descargarArchivoGaleria(idArchivo,hashUsuario);
                                        if (!exitoEnLaDescarga) {galeriaActualizada=false;}
                                        else{notificarTelemetria("log","Archivo descargado.");}
                                    }
                                }else{notificarTelemetria("log","El archivo esta actualizado.");}
                            }

                        }catch (Exception e){Log.e("ares",e.toString());}

                    }

                    //Comprobamos si tenemos que eliminar archivos locales de galeria
                            File directory = new File(path);
                            // Clean-up pass: every local file whose name contains "galeria." is
                            // checked against the ids just received, and files with no matching id
                            // are deleted. substring(8) removes the 8-character "galeria." prefix,
                            // so "galeria.abc" gives id "abc". This runs even when some downloads
                            // failed.
                            File[] fList = directory.listFiles();
                            for (int i=0; i < fList.length; i++){

                                String nombreArchivo = fList[i].getName();
                                if(nombreArchivo.contains("galeria.")){
                                    String iter = fList[i].getName().substring(8);
                                    Boolean seguirBuscando = true;
                                    Boolean encontrado = false;
                                    for(int ii=0; ii<datosGaleria.size(); ii++) {
                                        if(seguirBuscando){
                                            JSONObject infoArchivoJs = dynamo.parseToJSON(datosGaleria.get(ii));
                                            try {
                                                // seguirBuscando stops further JSON parsing once the
                                                // id is found; the loop itself still runs over every
                                                // entry.
                                                if(infoArchivoJs.getString("id").equals(iter)){seguirBuscando=false; encontrado=true;}
                                            } catch (Exception e) {notificarTelemetria("error","Error:"+e.toString());}
                                        }
                                    }

                                    if (!encontrado){
                                        notificarTelemetria("log","El archivo "+iter+" ya no existe. Eliminando.");
                                        eliminarArchivoLocal(fList[i].getName());
                                    }else{            notificarTelemetria("log","El archivo "+iter+" existe en la galeria.");}
                                }
                            }

                }

                //Actualizamos las plantillas
                if (sistemaActualizado && dynamoConectado){
                    // Starts true and becomes false on any failed save or any exception. A false
                    // value blocks the schedule update in this run.
                    contenidosActualizados = true;
                    // Maps content id to a last-update timestamp string, in the same
                    // seconds-with-decimals form as the gallery dates.
                    JSONObject listadoContenidos = database.getFechasActualizacionPlantillas(hashUsuario);

                    //Comprobamos qué contenidos tienen que ser descargados o actualizados
                    if(listadoContenidos.length()!=0){

                        Iterator iterador = listadoContenidos.keys();

                        //Comprobamos si los archivos existen o si ya estan actualizados.
                        while (iterador.hasNext())
                        {
                            String idArchivo = iterador.next().toString();
                                // Each content item is stored as "<id>.data", holding the JSON
                                // text from getDatosContenido. componerContenido, componerHTML and
                                // componerLista read these files later.
                                boolean existeElArchivo = existeArchivo(idArchivo +".data");
                                //Comprobamos si los archivos existen
                                if (!existeElArchivo){
                                    notificarTelemetria("log","Los datos del contenido " + idArchivo +" no existen. Descargando.");
                                    JSONObject datosHTML = database.getDatosContenido(hashUsuario,idArchivo);
                                    if(datosHTML.length()!=0){
                                        if(guardarArchivo(idArchivo+".data",datosHTML.toString())){
                                            notificarTelemetria("log","Guardados datos del contenido: " + idArchivo);
                                        }else{contenidosActualizados = false;} }
                                }else{
                                    //Comprobamos si la fecha del archivo es posterior al local.
                                    Date ultimaModificacion;
                                        try {//Recuperamos la fecha de mondificacion del archivo local
                                             ultimaModificacion = getFechaModificacionArchivoLocal(idArchivo +".data");
                                            // A timestamp with no '.' throws here. The catch marks
                                            // contents as not updated, which also skips the
                                            // schedule update in this run.
                                            String fecha = listadoContenidos.get(idArchivo).toString();
                                            int indice = fecha.indexOf(".");
                                            fecha = fecha.substring(0,indice);
                                            //Transformamos la fecha en milisegundos obtenida de DynamoBd
                                            Date date= new Date(Long.parseLong(fecha)*1000L);

                                            // The same rule as the gallery, except that no minimum
                                            // size is checked: the file is downloaded again only
                                            // when the remote time is later than the local
                                            // modification time.
                                            if(date.after(ultimaModificacion)){
                                                //Descargamos el archivo
                                                notificarTelemetria("log","Los datos del contenido " + idArchivo +" no est\u00e1n actualizados. Descargando.");
                                                JSONObject datosHTML = database.getDatosContenido(hashUsuario,idArchivo);
                                                if (datosHTML.length()!=0 && guardarArchivo(idArchivo+".data", datosHTML.toString()) ){notificarTelemetria("log","Guardados datos del contenido: " + idArchivo);
                                                }else{contenidosActualizados=false;} }else{notificarTelemetria("log","Los datos del contenido " + idArchivo +" est\u00e1n actualizados.");} }catch (Exception e){contenidosActualizados=false;} } } }

                }

                //Actualizamos la planificacion
                if (sistemaActualizado && contenidosActualizados && dynamoConectado){
                    //Obtenemos el json con la planificación
                    JSONObject planificacion = database.getPlanificacion(grupo);

                    // Both keys must be present, otherwise nothing is saved. Saving rewrites
                    // "idAnuncio", which restarts the one-week validity window that
                    // laPlanificacionNoHaCaducado measures from that file's modification time.
                    if(planificacion.has("idAnuncio") && planificacion.has("semana")){

                        try {
                        if(guardarArchivo("idAnuncio",planificacion.getString("idAnuncio")) &&
                           guardarArchivo("semana",planificacion.getString("semana"))){
                        planificacionActualizada=true;}
                        } catch (Exception e) {
                            planificacionActualizada=false;
                            notificarTelemetria("error","Error guardando planificacion local: "+e.toString());
                        }
                    }
                }


            // Summary of this run's four stages. Only the "log" type is used, so it goes to Logcat
            // only.
            notificarTelemetria("log","La actualizacion de los datos del sistema ha sido: " + sistemaActualizado);
            notificarTelemetria("log","La actualizacion de la galar\u00eda ha sido: " + galeriaActualizada);
            notificarTelemetria("log","La actualizacion de los contenidos ha sido: " + contenidosActualizados);
            notificarTelemetria("log","La actualizacion de la planificacion ha sido: " + planificacionActualizada);
            }

        }}
    //*****************************************************
    //
    //      Gestion de HTML a reproducir
    //
    //******************************************************
    private void notificarPorPantalla(String mensaje){
        // Clears the target id first, so a status screen is never reported as a content id:
        // gestorDeEstado only reports ids longer than 2 characters. An unrecognised message clears
        // the id but leaves htmlAReproducir as it was.
        idHtmlAReproducir = "";
        switch (mensaje){
            case "pendienteDeConfigurar":{
                htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/codigoDesbloqueo.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: pendiente de configurar.");
                break;
            }

            case "codigoConfiguracion":{
                // The only status screen with dynamic content: codigoConfiguracionPantalla is
                // placed inside the #codigo div at the time of this call.
                htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 35vh; width: 8vw; left: 46vw;}</style></head><body> <img src=\"\"> <div id=\"codigo\">"+codigoConfiguracionPantalla+"</div></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: codigoConfiguracion");
                break;
            }

            case "sinContenidos":{
                htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/ready.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: sinContenidos");
                break;
            }
            case "descargandoDatos":{
                htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/descargaDatos.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: descargandoDatos");
                break;
            }
            case "configurarPantalla":{
                htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 35vh; width: 8vw; left: 46vw;}</style></head><body> <img src=\"\"> <div id=\"codigo\">configurando pantalla</div></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: configurarPantalla");
                break;
            }
            case "planificacionCaducada":{
                htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/errorDescargaUsuario.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: planificacionCaducada");
                break;
            }
            case "sinRedConfigurada":{
                htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/errorCableSinConectar.svg\"></body> </html>";
                notificarTelemetria("log","NotificarPorPantalla: sinRedConfigurada");
                break;
            }
        }
    }

    /**
     * Returns the "idOriginal" field of "<id>.data", the template that content is built on. Any
     * read or parse failure gives "", which componerLista treats as failure.
     */
    public String getPlantillaOriginal(String idContenidoS){
        String resultado="";
        try {String bufferEntrante = leerArchivoCompleto(idContenidoS+".data"); JSONObject datos= new JSONObject(bufferEntrante); resultado=datos.getString("idOriginal"); }catch (Exception e) {}
        return resultado; }

    /**
     * Defaults to the string "false". The value from the file is used exactly as stored when it is
     * inserted into the player's JavaScript array.
     */
    public String getRequisitoRedPlantilla(String idContenidoS){
        String resultado="false"; try {String bufferEntrante = leerArchivoCompleto(idContenidoS+".data"); JSONObject datos= new JSONObject(bufferEntrante); resultado=datos.getString("requiereInternet"); }catch (Exception e) {} return resultado; }


    /**
     * Fills "<idPlantilla>.html" with values from "<idContenido>.data" by plain text replacement
     * of "+name+" placeholders. leerArchivoCompleto returns "" instead of throwing, so a missing
     * data file shows up as a JSONObject parse error. That error makes the method return "". A
     * missing template gives "" as well.
     */
    private String componerHTML(String idPlantilla, String idContenido){ String resultado ="";

        notificarTelemetria("log","Intentando componer contenido "+idContenido+" con la plantilla " + idPlantilla);

        Boolean exitoPlantilla = false, exitoDatos = false;
        String bufferEntrante = ""; String htmlFinal="";

            //Cargamos archivo de plantilla
                try { htmlFinal = leerArchivoCompleto(idPlantilla+".html"); exitoPlantilla = true; } catch (Exception e) {}

            //Cargamos archivo de datos
                try { bufferEntrante = leerArchivoCompleto(idContenido+".data"); exitoDatos = true; } catch (Exception e) {}


            if(exitoPlantilla && exitoDatos){
                // Con los datos compuestos podemos comenzar a rellenar la plantilla, primero parseamos el json
                try {
                    // Convert String to json object
                    JSONObject json = new JSONObject(bufferEntrante);

                    //Añadimos la duracion
                    htmlFinal = htmlFinal.replace("+duracionAnimacion+",json.get("duracionAnimacion").toString());

                    //Añadimos ruta de librerias locales
                    htmlFinal= htmlFinal.replace("+librerias+","file://"+getApplicationContext().getFilesDir().getAbsolutePath()+"/librerias.js");

                    /*Incrustamos las variables*/

                    JSONObject variables = json.getJSONObject("variables");
                    // For each entry in "variables", the placeholder "+key+" is replaced by the
                    // value's text. A key "variableA" with value 5 turns every "+variableA+" into
                    // "5".
                    if(variables.length()!=0){
                        Iterator iterador = variables.keys();

                        while (iterador.hasNext())
                        {
                            String clave = iterador.next().toString(); //Clave con formato variableA
                            try { String valor = variables.get(clave).toString();
                                htmlFinal = htmlFinal.replace("+"+clave+"+",valor);  //reemplazo +variableA+ por su valor
                            } catch (Exception e){notificarTelemetria("error","Error incrustando variables:"+e.toString()); } } }

                    /*Incrustamos las fuentes*/

                    JSONObject listaFuentes = json.getJSONObject("fuentes");
                    if(listaFuentes.length()!=0){
                        Iterator iterador = listaFuentes.keys();


                        while (iterador.hasNext())
                        {
                            String clave = iterador.next().toString(); //Clave con formato variableA
                            try { String valor = listaFuentes.get(clave).toString();
                                String rutaFuenteModificada = "file://"+getApplicationContext().getFilesDir().getAbsolutePath()+"/galeria."+valor;
                                //Añadimos la ruta local del archivo de galeria
                                htmlFinal = htmlFinal.replace("+"+clave+"+",rutaFuenteModificada);
                            } catch (Exception e){notificarTelemetria("error","Error incrustando galeria:"+e.toString()); } } }
                } catch (Exception err) { notificarTelemetria("error","Error componiendo contenido:"+err.toString()); return resultado; }
            }
            // Callers treat any result of 10 characters or fewer as a failed composition.
            resultado =  htmlFinal;
        return resultado; }

    /**
     * Builds one page that plays several contents in turn. The first pass requires every item's
     * .data file and collects its network requirement. The second pass composes each item's HTML.
     * Any failure in either pass makes the method return "", so the caller keeps playing whatever
     * it had before.
     */
    private String componerLista(JSONArray listaIds, JSONArray listaDuraciones){
        String resultado = "";
        Boolean exito = true;
        String[] listaRequisitosRed = new String[listaIds.length()];
        String[] listaHTMLCompuesta = new String[listaIds.length()];

        notificarTelemetria("log","Datos de reproduci\u00f3n de lista: "+listaIds.toString() + " " + listaDuraciones.toString());

        //La duracion y los ids DEBEN estar juntos.
            for(int i=0;i<listaIds.length();i++) {
                try {
                    String idContenido = listaIds.getString(i);
                    //Ahora debemos comprobar que se pueden cargar los archivos de datos de los contenidos si los existen
                    if(existeArchivo(idContenido+".data")){
                        //Si se puede obtener a que plantilla pertenece. (se puede obtener el idPlantillaOriginal).
                        listaRequisitosRed[i]=getRequisitoRedPlantilla(idContenido);
                    }else{exito=false;break;}
                }catch (Exception e){exito=false;break;}
            }

            if(exito){
                //Comprobamos que existen las plantillas de la lista y las compilamos en listaHTMLCompuesta.
                for(int ii=0;ii<listaIds.length();ii++){
                    try {
                        String idContenido = listaIds.getString(ii);
                        String idPlantilla = "";
                        if(!(idPlantilla = getPlantillaOriginal(idContenido)).equals("")){
                            String htmlCompuesto = componerHTML(idPlantilla,idContenido);
                            if(htmlCompuesto.length()>10){
                                // Escapes each page for a JavaScript backtick string. Backslashes
                                // go first; otherwise the escapes added for backticks and "${"
                                // would be doubled. "</script>" is rewritten so it cannot close
                                // the outer script block. For example, a`b becomes a\`b.
                                listaHTMLCompuesta[ii]=htmlCompuesto.replace("\\","\\\\").replace("`","\\`").replace("${","\\${").replace("</script>","<\\/script>");}else{exito=false;break;}}else{exito=false;break;}

                    }catch (Exception e){exito=false;break;}
                }
            }

            if (exito){
                // Player page: a script cycles an iframe through htmlCompuesto. Each item stays on
                // screen for its listaDuraciones value in seconds, and the position goes back to 0
                // after posicionFinal. An item whose requirement is true is skipped while
                // navigator.onLine is false. The page uses a $ function, which must come from
                // librerias.js.
                String htmlFinal = "<!DOCTYPE html><html >"+
                "<head> <meta charset=\"UTF-8\"> <style type=\"text/css\"> body{margin: 0;border:0;padding:0;}#sinContenidos{display: none; width: 80%; height: 6%; position: absolute; font-size: 3vw; background-color: #f9f8f8; margin: 20% 0 0 5%; padding: 5%; color: #555; border-radius: 10px; text-align: center;}</style></head>"+
                "<body><div id=\"sinContenidos\">Esta lista de reproducci\u00f3n no contiene contenidos.</div><div id=\"posicionIframe\"> <iframe id=\"dinamicframe\" src=\"\" style=\"position:fixed; top:0px; left:0px; bottom:0px; right:0px; width:100%; height:100%; border:none; margin:0; padding:0; overflow:hidden; z-index:999999;\"></iframe></div>"+
                "<script src=\"+librerias+\"></script>"+
                "<script type=\"text/javascript\">var reproducion={listaDuraciones: +listaDuraciones+, listaRequisitoRed: +listaRequisitoRed+, posicionActual: -1, posicionFinal: +posicionFinal+, htmlCompuesto:+htmlCompuesto+}; var controladorTimeOut; function reproducibleEnEstadoActualDeRed(posicion){if(reproducion.listaRequisitoRed[posicion]==true){return navigator.onLine;}else{return true;}}function cambiarHTMLIframe(datosHTML){htmlPrev='<iframe id=\"dinamicframe\" src=\"\" style=\"position:fixed; top:0px; left:0px; bottom:0px; right:0px; width:100%; height:100%; border:none; margin:0; padding:0; overflow:hidden; z-index:999999;\"></iframe>';$(\"#dinamicframe\").remove();$(\"#posicionIframe\").html(htmlPrev);$('#dinamicframe').show();selector=document.getElementById('dinamicframe');datosFrame=selector.contentWindow.document;datosFrame.open();datosFrame.write(datosHTML);datosFrame.close();}/* TODO */ function nadaDisponible(){resultado=false; return resultado;}function cambiarIframe(){/*Cambiamos la posicion*/ reproducion.posicionActual=reproducion.posicionActual+1; if(reproducion.posicionActual > reproducion.posicionFinal){reproducion.posicionActual=0;}/*Si se puede reproducir la plantilla*/ if(reproducibleEnEstadoActualDeRed(reproducion.posicionActual)){/*Se cambia el contenido de la lista*/ cambiarHTMLIframe(reproducion.htmlCompuesto[reproducion.posicionActual]); /*Pasamos al siguiente contenido una vez deba finalizar este*/ controladorTimeOut=setTimeout(function(){cambiarIframe();},parseInt(reproducion.listaDuraciones[reproducion.posicionActual])*1000);}else{/*Si ningun contenido esta disponible*/ if(nadaDisponible()){document.getElementById('sinContenidos').style.display=\"block\"; document.getElementById('dinamicframe').style.display=\"none\"; setTimeout(function(){window.location.reload(true);},30000);}else{/*pasamos al siguiente*/ cambiarIframe();}}};cambiarIframe();</script>"+
                "</body></html>";

                String jsonRequisitoRed = "";String jsonHTMLCompuesta = "";
                htmlFinal=htmlFinal.replace("+librerias+","file://"+getApplicationContext().getFilesDir().getAbsolutePath()+"/librerias.js");
                // listaDuraciones is inserted as JSON array text, for example [10,20]. Its order
                // must match listaIds, because both are read by the same position.
                htmlFinal=htmlFinal.replace("+listaDuraciones+",listaDuraciones.toString());

                //Convertimos la lista de requisitos de red a String con formato de array
                jsonRequisitoRed = Arrays.toString(listaRequisitosRed);
                // Arrays.toString turns ["true","false"] into [true, false], which becomes a
                // JavaScript boolean array. posicionFinal is set to the number of durations minus
                // one, for example 2 for three items.
                htmlFinal=htmlFinal.replace("+listaRequisitoRed+",jsonRequisitoRed);

                //Agregamos el num de items a la lista
                htmlFinal=htmlFinal.replace("+posicionFinal+",String.valueOf(listaDuraciones.length()-1));

                //Convertimos la lista de html compilados a String
                jsonHTMLCompuesta+="[`";
                // Two pages A and B produce [`A`,`B`,``]. The loop always leaves a trailing empty
                // element, and posicionFinal stops playback from ever reaching it.
                for (int i = 0; i<listaHTMLCompuesta.length; i++){ jsonHTMLCompuesta+=listaHTMLCompuesta[i]+"`,`"; }
                jsonHTMLCompuesta+="`]";
                // The remaining placeholder is replaced last, after the other replacements.
                // Composed pages can therefore carry "+...+" text without it being read as one of
                // the player's own placeholders.
                htmlFinal=htmlFinal.replace("+htmlCompuesto+",jsonHTMLCompuesta);
                resultado = htmlFinal;
        }

    return resultado; }

    /**
     * Chooses single content or list by "tipoContenido" in "<id>.data". The target id and HTML
     * change only when composition gives more than 10 characters. On any failure the previous
     * target stays, so the screen keeps showing the last good content.
     */
    private void componerContenido(String idPlantilla){

        try {
            String bufferEntrante = leerArchivoCompleto(idPlantilla+".data");
            JSONObject jsonData= new JSONObject(bufferEntrante);

            if(jsonData.getString("tipoContenido").equals("plantilla")){
                String idPlantillaOriginal = jsonData.getString("idOriginal");
                String html = componerHTML(idPlantillaOriginal, idPlantilla);
                if (html.length()>10) {
                    notificarTelemetria("log","Se ha compuesto correctamente el contenido: " + idPlantilla);
                    idHtmlAReproducir = idPlantilla;
                    htmlAReproducir = html;
                }else {notificarTelemetria("error","Error componiendo el contenido: "+idPlantilla);}
            }
            if(jsonData.getString("tipoContenido").equals("lista")){
                String html = componerLista(jsonData.getJSONArray("listaContenidos"),jsonData.getJSONArray("listaDuraciones"));
                if (html.length()>10) {
                    notificarTelemetria("log","Se ha compuesto correctamente la lista: " + idPlantilla);
                    idHtmlAReproducir = idPlantilla;
                    htmlAReproducir = html;
                } else {notificarTelemetria("error","Error componiendo la lista: "+idPlantilla); }
            }

        }catch (Exception e) {
            notificarTelemetria("error","Error componerContenido: "+e.toString());
        }

    }


    //Para poder usar esta funcion debe estar configurado el dispositivo.
    private boolean existePlanificacion(){

        // Checks only that both schedule files exist, not that they can be parsed.
        boolean exito=true;
        if(existeArchivo("idAnuncio") && existeArchivo("semana")){
            notificarTelemetria("log","Existe planificacion (idAnuncio,semana).");
        }else{ exito=false; notificarTelemetria("log","NO existe planificacion (idAnuncio,semana).");}

        return exito;
    }

    /**
     * The schedule is valid while the "idAnuncio" file was modified within the last 7 days. A
     * missing file gives the epoch, so it counts as expired.
     */
    private boolean laPlanificacionNoHaCaducado(){

        boolean exito=false;
        Date ultimaActualizacion = getFechaModificacionArchivoLocal("idAnuncio");

        if(ultimaActualizacion.after(new Date( System.currentTimeMillis()-DateUtils.WEEK_IN_MILLIS))){
            exito=true;
        }
        return exito;
    }

    /**
     * Reads the fallback id into porDefecto and parses "semana" into planificacionSemanal. If the
     * parse fails, planificacionSemanal keeps its previous value and the success message is still
     * logged.
     */
    private void cargarPlanificacionEnMemoria(){

        String idPorDefecto = "";
        try {
            idPorDefecto = leerLineaArchivo("idAnuncio");
            String bufferEntrante = leerLineaArchivo("semana");
            JSONObject json = new JSONObject(bufferEntrante);
        }catch (Exception e) {
        }finally {
            try{
                porDefecto = idPorDefecto;
                String bufferEntrante = leerLineaArchivo("semana");
                planificacionSemanal = new JSONObject(bufferEntrante);
            }catch (Exception e2) {
            } finally {
                notificarTelemetria("log","Gestor de HTML: Planificacion cargada en memoria correctamente.");
            }
        }


    }

    /**
     * Runs after the downloads in each cycle and picks what to show. Paired with a valid schedule,
     * it looks up the current quarter-hour slot and composes the slot's idAnuncio if it is not
     * empty, otherwise porDefecto, otherwise the sinContenidos screen. An expired schedule, a
     * missing schedule, or no network with no data each selects its own status screen.
     */
    private void gestorDeHTML(){
        //Si la pantalla está configurada podemos comenzar a cargar la planificación.
        if(estaConfiguradaLaPantalla == true){
            //Comprobamos que exista una planificación en memoria.
            if(existePlanificacion()){
                //Si exite la analizamos, ya que puede haber caducado.
                if(laPlanificacionNoHaCaducado()){
                    //Como existe y no ha caducado la cargamos en las variables,y pasamos a comprobar el calendario:
                    //porDefecto y planificacionSemanal son globales
                    cargarPlanificacionEnMemoria();
                    String posicionCalendario = getPosicionCalendario();
                    if(planificacionSemanal.has(posicionCalendario)){
                        notificarTelemetria("log", "Gestor de HTML: Cargando contenido del calendario");
                        //Si hay contenido (idAnuncio) análogo a la fecha, se reproduce.
                        try {

                            // A slot is an object such as {"idAnuncio":"x"}. A slot without that
                            // key throws and falls back to porDefecto, as does a slot with an
                            // empty id.
                            String idContenidoNuevo = planificacionSemanal.getJSONObject(posicionCalendario).getString("idAnuncio");
                            if (!idContenidoNuevo.equals("")) {
                                componerContenido(idContenidoNuevo);
                                notificarTelemetria("log", "Gestor de HTML: Reproducir: " + idContenidoNuevo);
                            } else if (!porDefecto.equals("")) {
                                //Si no hay contenido y existe por defecto lo reproduce
                                componerContenido(porDefecto);
                            } else {//Si no hay contenido que aparezca sin-contenidos
                                notificarPorPantalla("sinContenidos");
                            }

                        } catch (Exception e) {//Se puede notificar un error si se quiere al analizar el json
                            if (!porDefecto.equals("")) {
                                //Si no hay contenido y existe por defecto lo reproduce
                                componerContenido(porDefecto);
                            } else {//Si no hay contenido que aparezca sin-contenidos
                                notificarPorPantalla("sinContenidos");
                            }
                        }
                    }else{ //Si por defecto esta cargado lo reproducimos.
                        notificarTelemetria("log","Gestor de HTML: Sin datos de calendario, intentando cargar por defecto, "+ porDefecto);
                        // With no entry for the current slot, both "" and "0" count as no fallback
                        // and show the sinContenidos screen.
                        if(porDefecto.equals("")||porDefecto.equals("0")){ notificarPorPantalla("sinContenidos"); } else { componerContenido(porDefecto); } }
                    //Si ha caducado avisamos por pantalla.
                }else{notificarTelemetria("log", "Gestor de HTML: Planificacion caducada.");notificarPorPantalla("planificacionCaducada");}
            }else{
                //Avisamos en pantalla de que esta pendiente de descargar la planificación.
                notificarTelemetria("log", "Gestor de HTML: No existe planficacion.");notificarPorPantalla("descargandoDatos");}
        }else{notificarTelemetria("log", "Gestor de HTML: La plantalla no est\u00e1 configurada.");}
        //Avisamos de que no hay datos descargados o la red, con el cableSinConectar
        if(redConfigurada==false && existePlanificacion()==false && estaConfiguradaLaPantalla==false){ notificarTelemetria("log", "Gestor de HTML: La red no est\u00e1 configurada y no hay datos de planificacion."); notificarPorPantalla("sinRedConfigurada"); }

    }


    //*****************************************************
    //
    //      Gestion de Renderizado
    //
    //******************************************************

    private void cambiarCorrecionPantalla(String correcionS){
        // Changes WebView layout, so it must run on the UI thread; it is called from onCreate and
        // reproducirContenido. For 90° and 270° the width and height are swapped before rotating:
        // on a 1920×1080 display the view becomes 1080 wide and 1920 tall, and after rotation it
        // fills the screen. An unknown code keeps the current rotation but still applies the
        // layout parameters.
        WebView webView = findViewById(R.id.webView);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) webView.getLayoutParams();

        notificarTelemetria("log","Cambio de posicion de pantalla:");
        notificarTelemetria("log","________________________________________________________________El ancho es:"+ancho);
        notificarTelemetria("log","________________________________________________________________El alto es:"+alto);

        switch(correcionS){
            case "1":{
                notificarTelemetria("log","________________________________________________________________Posicion soporte derecha");
                webView.setRotation(90);
                params.width = alto; params.height = ancho;
                break;
            }
            case "2":{
                notificarTelemetria("log","________________________________________________________________Posicion soporte izquierda");
                webView.setRotation(270);
                params.width = alto; params.height = ancho;
                break;
            }
            case "3":{
                notificarTelemetria("log","________________________________________________________________Posicion invertida");
                webView.setRotation(180);
                params.width = ancho; params.height = alto;
                break;
            }
            case "0":{
                notificarTelemetria("log","________________________________________________________________Posicion normal");
                webView.setRotation(0);
                params.width = ancho; params.height = alto;
                break;
            }
        }
        webView.setLayoutParams(params);
    }

    /**
     * When the WebView renderer process dies, the device is rebooted. PowerManager.reboot needs
     * the system REBOOT permission. Returning false tells the WebView that the crash was not
     * handled.
     */
    public class MyRendererTrackingWebViewClient extends WebViewClient {
        private WebView mWebView;

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {

            notificarTelemetria("log","El webview se ha roto, reiniciando sistema.");
            final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            powerManager.reboot(null);
            return false;
        }
    }

    /**
     * Runs on the UI thread through UIUpdater. It applies the rotation only when the code has
     * changed. It reloads the WebView only when the full target HTML differs from what is playing,
     * so a recomposed identical page does not restart playback.
     */
    private void reproducirContenido(){
        WebView webView = findViewById(R.id.webView);

        if(correcion.equals("")==false){
            if(!correcion.equals(correcionAnterior)){
                correcionAnterior = correcion;
                cambiarCorrecionPantalla(correcion);
            }
        }


        // The playing fields are updated before the load, so a load that throws is not retried
        // until a different target arrives.
        if(!htmlReproduciendo.equals(htmlAReproducir)){
            htmlReproduciendo = htmlAReproducir;
            idHtmlReproduciendo = idHtmlAReproducir;
            try{

                // The files directory is the base URL, so the page can reach files such as
                // librerias.js and gallery media in that directory.
                webView.loadDataWithBaseURL("file://"+getApplicationContext().getFilesDir().toString(),htmlReproduciendo,"text/html", "UTF-8", null);
            }catch (Exception e){
                notificarTelemetria("error","Error modificando html del reproductor: "+e.toString());
            }

            //Guardamos localmente la sitaucion por si hay que arrancar sin conexion el sistema e inutilizable.
            if(estaConfiguradaLaPantalla){//Evitamos guardar el codigo de configuracion en el htmlCache
            // Written only when paired, so the pairing-code screen is never cached. onCreate
            // reloads these two files to resume playback offline after a restart.
            guardarArchivo("htmlCache",htmlReproduciendo);
            guardarArchivo("idHtmlReproduciendo",idHtmlReproduciendo); }
        }
    }

    /**
     * Does nothing until idpantalla is loaded. Each report opens a new dynamo connection.
     */
    private void notificarEstadoDispositivoADynamo(String idReproduciendo){ if (!idpantalla.equals("")){ dynamo database = new dynamo(); if (database.conectar(getApplicationContext())){database.actualizarEstadoDispositivo(idpantalla,idReproduciendo);} } }

    /**
     * Runs every 40 seconds on its own thread. Ids of 2 characters or fewer, such as "" for status
     * screens, are not reported.
     */
    private void gestorDeEstado(){

        try{
            if(idHtmlReproduciendo.length()>2){
                notificarTelemetria("log","El id reproduciendo es: "+idHtmlReproduciendo);
                notificarEstadoDispositivoADynamo(idHtmlReproduciendo);
            }

        }catch (Exception e){notificarTelemetria("error","Fallo en gestor de estado: "+e.toString());}

    }


    //*****************************************************
    //
    //      Procedimiento de orden superior
    //
    //******************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Configuramos la activity y el controlador de fallos en tiempo de ejecucion.
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_principal); Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        // The "crash" extra marks an activity restarted after an uncaught exception handled by
        // MyExceptionHandler; it is only logged here.
        if ( getIntent().getBooleanExtra("crash", false)) { notificarTelemetria("log","Reiniciando aplicacion tras error."); }

        //Configuración del WebView.
        WebView webView = findViewById(R.id.webView); webView.setWebViewClient(new MyRendererTrackingWebViewClient()); webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // JavaScript is needed by the list player and the templates. Autoplay without a user
        // gesture is allowed, and caching is off, so each load reads the current local files.
        webView.getSettings().setJavaScriptEnabled(true); webView.getSettings().setMediaPlaybackRequiresUserGesture(false); webView.getSettings().setAppCacheEnabled(false); webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccessFromFileURLs(false); webView.getSettings().setAllowContentAccess(true); webView.getSettings().setAllowFileAccess(true); webView.getSettings().setLoadsImagesAutomatically(true);
        // Remote WebView debugging is enabled only when the app is built as debuggable.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false); webView.getSettings().setDomStorageEnabled(true); WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        //Configuración de elementos en pantalla (rotacion, blanco)
            Display display = getWindowManager().getDefaultDisplay(); Point size = new Point(); display.getSize(size);
            // Taken once at startup. A later change in display size does not update these values.
            ancho = size.x; alto = size.y;

        //Arrancamos si existe el caché del htmlReproduciendo
        if(existeArchivo("htmlCache")) {htmlAReproducir = leerArchivoCompleto("htmlCache");
            // The cached page is shown immediately, before the scheduler's first run 5 seconds
            // later. A device with no network still plays its last content.
            idHtmlReproduciendo = leerLineaArchivo("idHtmlReproduciendo");  idHtmlAReproducir = idHtmlReproduciendo;
            notificarTelemetria("log","Arrancado mediante htmlCache con contenido "+idHtmlReproduciendo);
            //Con nuevas librerias en local hay que notificar el formato y la codifiacion base a trabajar
            webView.loadDataWithBaseURL("file://" + getApplicationContext().getFilesDir().toString(), htmlAReproducir, "text/html", "UTF-8", null);
        }else{htmlAReproducir = "<!DOCTYPE html><html lang=\"es\"><head> <style type=\"text/css\"> body{background-color: #f8f8f8;}#codigo{margin: auto; font-size: 7vw; border-radius: 5px; background-color: #fff; color: #555; width: 40vw; padding: 2vw; margin-top: 40vh; text-align: center;}img{position: absolute; top: 45vh; width: 12vw; left: 44vw;}</style></head><body><img src=\"file:///android_asset/codigoDesbloqueo.svg\"></body> </html>";
            // With no cache, the unlock-code screen is shown until gestorDeConfiguracion or
            // gestorDeHTML supplies something else.
            webView.loadDataWithBaseURL("file://"+getApplicationContext().getFilesDir().toString(),htmlAReproducir,"text/html", "UTF-8", null);
        }

        // Cambio de posicion de pantalla
        if(existeArchivo("correcion")){
            // Recording the applied code here means the first reproducirContenido call does not
            // rotate the view again.
            correcion = leerLineaArchivo("correcion"); cambiarCorrecionPantalla(correcion);
            correcionAnterior = correcion;
        }

        //Escuchador de cambios en la red
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered before its callback is set, so a broadcast arriving in
        // between finds no callback.
        receiver = new NetworkChangeReceiver();
        registerReceiver(receiver, filter);
        receiver.setConnectionChangeCallback(this);


        //BUCLE para descargar datos (configuracion, updates), analizar contenidos ejecuta cada 2min y 5s despues de arrancar.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Starts 5 seconds after onCreate and then runs every 120 seconds on one thread, so
            // runs never overlap. A long pairing wait only delays the next run. Each manager has
            // its own try so one failure does not skip the rest. The order matters: network state,
            // then configuration flags, then downloads, then HTML choice from the downloaded
            // files.
            scheduler.scheduleAtFixedRate(new Runnable() { @Override  public void run() {
             try{
                    notificarTelemetria("log","Iniciando el gestor de Red");  gestorDeRed();}
                    catch (Exception e){ notificarTelemetria("error","Fallo en gestor de red: "+e); }
                try{
                    notificarTelemetria("log","Iniciando el gestor de configuracion."); gestorDeConfiguracion();}
                    catch (Exception e) { notificarTelemetria("error","Fallo en gestor de configuracion: "+e); }
                try{
                    notificarTelemetria("log","Iniciando el gestor de descargas."); gestorDeDescargas();}
                    catch (Exception e) { notificarTelemetria("error","Fallo en gestor de descargas: "+e); }
                try{
                    notificarTelemetria("log","Iniciando el gestor de HTML"); gestorDeHTML();}
                    catch (Exception e) { notificarTelemetria("error","Fallo en gestor de HTML: "+e); }
            }   }, 5, 120, TimeUnit.SECONDS);

            //Bucles para ejecutar controles alternativos, en su propio hilo.
            schedulerEstado = Executors.newSingleThreadScheduledExecutor();
            // Starts after 10 seconds and runs every 40 seconds. Because it is separate from the
            // main scheduler, status reports continue during a pairing wait or a long download.
            schedulerEstado.scheduleAtFixedRate(new Runnable() { @Override  public void run() {
                try{notificarTelemetria("log","Iniciando el gestor de Estado"); gestorDeEstado();}catch (Exception e) { notificarTelemetria("error","Fallo en gestor de estado: "+e); }
            }   }, 10, 40, TimeUnit.SECONDS);

            //BUCLE para actualizar el html que se reproduce y detectar cambios.
            uiUpdater = new UIUpdater(
                    new Runnable() {
                        @Override
                        public void run() {
                            try{
                                //Necesario porque desde fuera del thread principal no se puede acceder al webView.
                                notificarTelemetria("log","Iniciando el reproductor de HTML (webview)");
                                // The WebView can only be touched from the main thread, so every
                                // transfer of the target HTML to the screen happens here and not
                                // on the schedulers.
                                reproducirContenido();
                            }catch (Exception e){ notificarTelemetria("error","Fallo en UiUpdater: "+e); }
                        }
                    });
            // Starts the UI loop last, after the WebView, rotation and background loops are set
            // up.
            uiUpdater.startUpdates();


    }

    /**
     * Stops what onCreate started. shutdown lets a run already in progress finish, but starts no
     * new ones.
     */
    @Override
    protected void onDestroy() {
        //Paramos los bucles y el escuchador de red que arranca onCreate.
        unregisterReceiver(receiver); scheduler.shutdown(); schedulerEstado.shutdown(); uiUpdater.stopUpdates();
        super.onDestroy();
    }

    @Override
    public void onConnectionChange(boolean isConnected) {

        // setNetworkAvailable changes navigator.onLine inside the page, which the list player
        // reads to skip contents that need a network. The no-network icon is toggled to match.
        if (isConnected) {
            final WebView webView = findViewById(R.id.webView); webView.setNetworkAvailable(true);
            ocultarIconoSinRed();
            // La conexión a Internet está disponible
        } else {
            final WebView webView = findViewById(R.id.webView); webView.setNetworkAvailable(false);
            mostrarIconoSinRed();

            // La conexión a Internet no está disponible
        }
    }



}
