/*
 * Mirrors objects from one S3 bucket into the app's private files directory, using Cognito
 * credentials in EU_WEST_1. conectar stores the Context and builds the client, and it must run
 * first. SincronizarDirectorioLocal lists every key under a prefix and, for each key, checks
 * whether a local copy exists and is newer than the S3 object, calling descargarArchivo when it is
 * not. descargarArchivo resumes into a name.temp file with ranged reads and copies it to the final
 * name once complete; descargarArchivoGaleria downloads a gallery file in one pass. Local names
 * keep only the second segment of each key.
 */
package es.ralvetec.showeplayer;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class s3 {
    private CognitoCachingCredentialsProvider credentialsProvider;
    AmazonS3Client s3;
    /**
     * Bucket used by every request in this class.
     */
    String nombreBucket = "showe.system";
    /**
     * Set by conectar; every local path resolves against this Context's files directory.
     */
    Context contextoApp;
    public s3() {
    }
    /**
     * Logs the name of each file in the app's private files directory.
     */
    private void listarArchivos(){
        String[] archivos=contextoApp.fileList();
        int i;
        int tam=archivos.length;
        for (i=0;i<tam;i++) {
            Log.d("ares","Arhcivo:"+archivos[i]);
        }
    }
    /**
     * Returns true only for an existing regular file in the files directory; a directory of that
     * name, or any exception, gives false.
     */
    private boolean existeArchivo(String nombreDelArchivo){
        try {
            File file = new File(contextoApp.getFilesDir(), nombreDelArchivo);
            if(file.exists() && !file.isDirectory()) {
                return true;
            } else{
                return false;
            }
        }catch (Exception e){
            Log.w("ares","Error: "+e.toString());
            return false;
        }
    }
    /**
     * Keeps the second '/'-separated segment: "Videos/intro.mp4" gives "intro.mp4" and "a/b/c"
     * gives "b". A key with no slash, or a folder marker such as "Videos/" (split drops the
     * trailing empty string), fails on index 1 and returns "", which callers treat as nothing to
     * store.
     */
    private String parseS3KeyToFilename(String s3Key){
        try{
            return s3Key.split("/")[1];
        }catch (Exception e){
            return "";
        }
    }
    /**
     * An empty name counts as existing, so folder markers are never downloaded, and
     * elArchivoEstaActualizado then reports them as up to date as well.
     */
    private boolean existeArchivoLocal(String s3Key){
        boolean existe = true;
        String nombreArchivo = parseS3KeyToFilename(s3Key);
        if(nombreArchivo!=""){
            existe =  existeArchivo(nombreArchivo);
        }
        return existe;
    }
    /**
     * Up to date means the local copy was modified after the S3 object and holds more than 100
     * bytes, so a one-byte placeholder or a tiny file is fetched again. A missing file reports
     * lastModified 0, the epoch, and so is never up to date.
     */
    private boolean elArchivoEstaActualizado(String s3Key, java.util.Date fechaModificacionS3){
        File f;
        String nombreDelArchivo = this.parseS3KeyToFilename(s3Key);
        if(nombreDelArchivo!="") {
            f = new File(contextoApp.getFilesDir(), nombreDelArchivo);
            java.util.Date fechaArchivoLocal = new java.util.Date(f.lastModified());
            if (fechaArchivoLocal.after(fechaModificacionS3) && f.length() > 100) {
                Log.w("ares", "El archivo " + nombreDelArchivo + " SI esta actualizado.");
                return true;
            } else {
                Log.w("ares", "El archivo " + nombreDelArchivo + " NO esta actualizado.");
                return false;
            }
        }else{
            return true;
        }
    }
    /**
     * Returns false if building the credentials or the client throws; the Context is stored first
     * because all file checks depend on it.
     */
    public boolean conectar(Context contextoApp) {
        try {
            this.contextoApp = contextoApp;
            this.credentialsProvider = new CognitoCachingCredentialsProvider(contextoApp, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.EU_WEST_1);
            this.s3 = new AmazonS3Client(credentialsProvider);
            this.s3.setRegion(Region.getRegion(Regions.EU_WEST_1));
            return true;
        } catch (Exception e) {
            Log.d("ares","Fallo conectando a S3: "+e.toString());
            return false;
        }
    }
    /**
     * Returns true only when the whole object has been copied to its final local name. A false
     * return after a short read keeps the .temp prefix, so the next attempt resumes from it.
     */
    public boolean descargarArchivo(String s3Key){
        String nombreDelArchivoLocal = this.parseS3KeyToFilename(s3Key);
        if(!nombreDelArchivoLocal.equals("")) {
            Log.d("ares","Descargando:"+nombreDelArchivoLocal);
            FileInputStream from = null;
            FileOutputStream to = null;
            try {
                File outFile  = new File(contextoApp.getFilesDir(), nombreDelArchivoLocal+".temp");
                // The object size serves both to detect an over-long temp file and as the base of
                // the percentage.
                Long lengthObjetoS3 = this.s3.getObjectMetadata(nombreBucket, s3Key).getContentLength();
                this.s3.getObject(new GetObjectRequest(nombreBucket, s3Key)).close();
                // S3 refuses a range that starts at or past the object's end, so a temp file that
                // long (complete, or left by a longer earlier version) is dropped to start again.
                if (outFile.length() >= lengthObjetoS3) { outFile.delete(); }
                Long bytesDescargados = outFile.length();
                // bytes starts at the temp length, so the percentage includes bytes from earlier
                // attempts; for example, 400 kept of 1000 plus 600 read now gives 1000*100/1000 =
                // 100.
                long bytes = outFile.length();
                int porcentajeDescargado = 0;
                int read = -1;
                // Resume the download from what is already in the temporary file
                GetObjectRequest rangeObjectRequest = new GetObjectRequest(nombreBucket, s3Key);
                // The range starts at the first missing byte and the stream below opens in append
                // mode, so new data lands right after the kept prefix.
                rangeObjectRequest.setRange(outFile.length());
                Log.d("ares","DESCARGANDO DESDE -> "+bytesDescargados);
                S3Object s3Object = this.s3.getObject(rangeObjectRequest);
                InputStream inputStream = s3Object.getObjectContent();
                // 7 KB read buffer.
                byte[] buffer = new byte[7 * 1024];
                OutputStream output = new FileOutputStream(outFile, true);
                try {
                    // Only a negative read ends the loop; a zero-length read simply goes round
                    // again.
                    while ((read = inputStream.read(buffer)) >= 0) {
                        try {
                            // Only written bytes count, and a failed write ends this attempt,
                            // so the temp file stays a prefix of the object to resume from.
                            output.write(buffer, 0, read);
                            bytes = bytes + read;
                            bytesDescargados = outFile.length();
                            // Integer division floors the value: with 1000 bytes expected, 999
                            // gives 99, only 1000 to 1009 give exactly 100, and 1010 gives 101.
                            porcentajeDescargado = (int)((bytes*100)/lengthObjetoS3);
                            Log.d("ares", "Descargando " +bytes+"/"+lengthObjetoS3 + " " + porcentajeDescargado + "%");
                        }catch (SocketTimeoutException stex){
                            Log.d("ares","Fallo descargando: " + stex.toString());
                            break;
                        }catch (IOException iex){
                            Log.d("ares","Fallo descargando: " + iex.toString());
                            break;
                        }catch (Exception exc){
                            Log.d("ares","Fallo descargando: " + exc.toString());
                            break;
                        }

                    }
                } finally {
                    inputStream.close();
                    output.close();
                }
                Log.d("ares", "El tamaño del archivo original es: " + lengthObjetoS3);
                Log.d("ares", "El tamaño del archivo descargado es: " + bytesDescargados);
                // Above 100% the temp holds more than the object, so it is thrown away and the
                // method returns false.
                if(porcentajeDescargado > 100){
                    outFile.delete();
                }
                // Exactly 100 is the only case that promotes the temp file; any lower value leaves
                // it in place for a later resume.
                if (porcentajeDescargado == 100) {
                    try {
                        from = new FileInputStream(outFile);
                        File toOutFile = new File(contextoApp.getFilesDir(), nombreDelArchivoLocal);
                        to = new FileOutputStream(toOutFile);
                        // The final file is truncated on open and filled from the temp channel;
                        // the temp is deleted only after both streams have closed.
                        to.getChannel().transferFrom(from.getChannel(), 0, from.getChannel().size());
                        if(from!=null) {from.close();}
                        if(to!=null) {to.close();}
                        outFile.delete();
                        return true;
                    }catch(Exception e){
                        Log.d("ares","Error: "+e.toString());
                        try { if(from!=null) {from.close();} if(to!=null) {to.close();} } catch (IOException ioe) {}
                        return false;
                    }
                }else{
                    return false;
                }
            }catch(Exception e){
                Log.d("ares","Error: "+e.toString());
                return false;
            }
        }
        return false;
    }
    /**
     * Gallery files live under Galerias/<idGaleria>/ in S3 and are stored locally as
     * galeria.<name>. Unlike descargarArchivo there is no resume: each call rewrites the temp file
     * from the start.
     */
    public boolean descargarArchivoGaleria(String nombreArchivoS3, String idGaleria){
        String nombreDelArchivoS3 = "Galerias/"+idGaleria+"/"+nombreArchivoS3;
        try {//LO HACE EN TEMPORAL!
            // A missing S3 object is not treated as an error: the else branch creates a one-byte
            // local file and returns true, so the caller counts the file as handled.
            boolean archivoExiste = s3.doesObjectExist(nombreBucket, nombreDelArchivoS3);
            if(archivoExiste) {
                Log.d("ares","El archivo existe en S3");
                File outFile = new File(contextoApp.getFilesDir(), "galeria."+nombreArchivoS3+".temp");
                Long lengthObjetoS3 = this.s3.getObjectMetadata(nombreBucket, nombreDelArchivoS3).getContentLength();
                S3Object s3Object = s3.getObject(new GetObjectRequest(nombreBucket,nombreDelArchivoS3));
                InputStream reader = s3Object.getObjectContent();
                byte[] buffer = new byte[1024];

                OutputStream writer = new FileOutputStream(outFile);
                int read;
                try {
                    while ((read = reader.read(buffer)) != -1){
                        // The interrupt flag is checked on each 1 KB chunk, so a cancelling thread
                        // can stop the copy; the exception reaches the outer catch, the method
                        // returns false and the partial temp stays.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        writer.write(buffer, 0, read);
                    }
                } finally {
                    writer.close();
                    reader.close();
                }
                //ES IGUAL AL PESO DEL ARCHIVO ORIGINAL?
                Long bytesDescargados = outFile.length();
                Log.d("ares","El tamaño del archivo original es: "+lengthObjetoS3);
                Log.d("ares","El tamaño del archivo descargado es: "+bytesDescargados);
                // Completion is judged by exact equality with the metadata length; any mismatch
                // returns false and leaves the temp file in place.
                if(lengthObjetoS3.equals(bytesDescargados)){
                    FileInputStream from = null;
                    FileOutputStream to = null;
                    try {
                        from = new FileInputStream(outFile);
                        File toOutFile = new File(contextoApp.getFilesDir(), "galeria."+nombreArchivoS3);
                        to = new FileOutputStream(toOutFile);
                        to.getChannel().transferFrom(from.getChannel(), 0, from.getChannel().size());
                        if(from!=null) {from.close();}
                        if(to!=null) {to.close();}
                        outFile.delete();
                        return true;
                    }catch(Exception e){
                        Log.d("ares","Error: "+e.toString());
                        try { if(from!=null) {from.close();} if(to!=null) {to.close();} } catch (IOException ioe) {}
                        return false;
                    }
                }else{
                    return false;
                }
            }else{
                FileOutputStream foStream = contextoApp.openFileOutput("galeria."+nombreArchivoS3, Context.MODE_PRIVATE);
                foStream.write(1); // write something
                foStream.close();
                Log.d("ares","El archivo NO existe en S3");
                Log.d("ares","El nombre a comprobar en S3 era: "+nombreDelArchivoS3);
                return true;
            }
        }catch(Exception e) {
            Log.d("ares","Error: "+e.toString());
            return false;
        }
    }
    /**
     * Returns false if the listing never succeeded within its attempts, false once any key could
     * not be processed, and true when every key was checked or fetched.
     */
    public boolean SincronizarDirectorioLocal(String nombreDirectorioEnS3, String nombreDirectorioLocal){
        boolean archivosComprobados = false;
        // One counter serves both the listing retries and, after a reset for each key, the
        // per-file retries, so a listing retry after an exception only gets what the last file
        // left.
        int numIntentosConexion=10;
        boolean todoOK = true;
        while(archivosComprobados==false && numIntentosConexion>0) {
            numIntentosConexion--;
            try {
                //LISTAR ARCHIVOS EN UN DIRECTORIO S3:
                ListObjectsRequest directoryRequest = new ListObjectsRequest().withBucketName(nombreBucket).withPrefix(nombreDirectorioEnS3);
                //OBJETOS S3:
                ObjectListing objects = s3.listObjects(directoryRequest);
                // S3 lists at most 1000 keys a page, so the further pages are read too.
                List<S3ObjectSummary> resumenes = new ArrayList<S3ObjectSummary>(objects.getObjectSummaries());
                while (objects.isTruncated()) {
                    objects = s3.listNextBatchOfObjects(objects);
                    resumenes.addAll(objects.getObjectSummaries());
                }
                for (S3ObjectSummary objS3 : resumenes) {
                    String s3Key = objS3.getKey();
                    boolean archivoProcesado = false;
                    // Each key gets up to 10 tries, and because downloads resume, each retry
                    // continues from the bytes already kept.
                    numIntentosConexion=10;
                    while(numIntentosConexion>0 && archivoProcesado==false) {
                        numIntentosConexion--;
                        //LOGICA: SI EXISTE LO MODIFICAMOS O DESCARGAMOS. SI NO EXISTE LO DESCARGAMOS.
                        if (this.existeArchivoLocal(s3Key)) {
                            Log.d("ares", "El archivo -" + s3Key + "- existe de forma local o es un directorio.");
                            //MODIFICARLO SI PROCEDE:
                            if (!this.elArchivoEstaActualizado(s3Key, objS3.getLastModified())) {
                                archivoProcesado = this.descargarArchivo(s3Key);
                            }else{
                                archivoProcesado = true;
                            }
                        } else {
                            Log.d("ares", "El archivo -" + s3Key + "- NO existe de forma local");
                            archivoProcesado = this.descargarArchivo(s3Key);
                        }
                    }
                    // A key that failed all its tries ends the pass, skips the remaining keys and
                    // makes the result false.
                    if(archivoProcesado==false){
                        todoOK = false;
                        Log.w("ares","Error descargando archivos del sistema!");
                        break;
                    }
                }
                // Also reached after the break above, so a file failure ends the outer loop
                // instead of triggering another listing.
                archivosComprobados=true;
            } catch (Exception e) {
                // A listing failure ends up here, and the while loop lists again while attempts
                // remain; the logged count is what is left.
                Log.d("ares", "Error de conexion con S3, no se puede leer el directorio. Intento "+numIntentosConexion+"/"+10+":"+ e.toString());
            }
        }
        if(archivosComprobados==false){
            return false;
        }else{
            return todoOK;
        }
    }
}
