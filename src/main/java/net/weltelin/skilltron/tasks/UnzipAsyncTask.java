/*
 * Extracts a zip archive on a background thread into a folder under the app's files directory,
 * chosen by the download type, then reports the outcome on the main thread through the onComplete
 * or onFailed hooks. doInBackground reads the entries in order and checks each resolved path
 * against the target folder before it makes a folder or streams file bytes. The first exception
 * ends extraction and is kept in unzipError for onPostExecute.
 */
package net.weltelin.skilltron.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.weltelin.skilltron.MainActivity;
import net.weltelin.skilltron.ShellAppNativeAdapter;

/**
 * Subclasses override onComplete and onFailed to react. The task's parameters and result are
 * unused, because the archive path comes from the constructor and doInBackground returns null.
 */
public class UnzipAsyncTask extends AsyncTask<String, String, String> {

    private String zipFileFullPath;
    private static String TAG = "UnzipAsyncTask";

    private String unzipLocation;
    /**
     * Written only by doInBackground and read by onPostExecute; null means the loop reached the
     * end of the archive.
     */
    private Exception unzipError;

    public UnzipAsyncTask(Context context, String zipFileLocation, ShellAppNativeAdapter.DownloadFileType downloadFileType) {
        this.zipFileFullPath = zipFileLocation;
        // The trailing slash lets entry names be appended directly, so "a/b.txt" becomes
        // "<filesDir>/<folder>/a/b.txt". PRODUCT picks the product folder, and any other type
        // picks the API folder.
        this.unzipLocation =  String.format("%s/%s/", context.getFilesDir(),
                downloadFileType == ShellAppNativeAdapter.DownloadFileType.PRODUCT? MainActivity.PRODUCT_INSTALLATION_FOLDER: MainActivity.API_INSTALLATION_FOLDER);
    }

    public void onComplete(){
        Log.d(TAG, "onComplete called.");
        // Inheriting class can override to meet its requirements.
    }

    public void onFailed(Exception e){
        Log.e(TAG, "onFailed called with Error", e);
        // Inheriting class can override to meet its requirements.
    }

    @Override
    protected String doInBackground(String... strings) {
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        try (FileInputStream fin = new FileInputStream(zipFileFullPath);
             ZipInputStream zin = new ZipInputStream(fin)) {

            ZipEntry ze = null;

            // Files written before a failing entry stay on disk, and the entries after it are not
            // extracted.
            while ((ze = zin.getNextEntry()) != null) {
                Log.d(TAG, "Unzipping " + ze.getName());

                String outputPath = unzipLocation + ze.getName();
                // Reject entries whose names would escape the target folder (e.g. "../")
                if (!isInsideUnzipLocation(outputPath)) {
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                }

                if(ze.isDirectory()) {
                    ensureDirectoryExists(ze.getName());
                } else {
                    // The parent folder is made here, as an archive need not list folder entries
                    // before their files.
                    new File(outputPath).getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(outputPath);
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout)) {

                        int read =0;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file gets only its own bytes.
                        while ((read = zin.read(buffer)) != -1){
                            bufferedOutputStream.write(buffer, 0, read);
                        }

                        zin.closeEntry();
                    }
                }
            }
            Log.d(TAG, "Completed uncompressing the file");

        } catch (Exception e) {
            Log.e(TAG, "Exception unzipping file.", e);
            unzipError = e;
        }
        return null;
    }

    /**
     * Canonical paths resolve "..", "." and links before the comparison. With the separator
     * suffix, a sibling such as "/f/productOld/x" fails against base "/f/product". Without it, the
     * plain prefix would let that sibling pass.
     */
    private boolean isInsideUnzipLocation(String path) throws IOException {
        String base = new File(unzipLocation).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private void ensureDirectoryExists(String directoryName){
        File directory = new File(unzipLocation + directoryName);
        if(!directory.isDirectory()){
            directory.mkdirs();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d(TAG, "Unzip of File completed ");
        // Runs on the main thread after doInBackground, so each hook is called there.
        if (unzipError != null)
            onFailed(unzipError);
        else
            onComplete();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
