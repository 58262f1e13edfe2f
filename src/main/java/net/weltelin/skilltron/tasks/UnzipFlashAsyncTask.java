/*
 * Extracts a zip archive on a background thread into parentFolderLocation/destinationFolder, then
 * calls onComplete or onFailed on the main thread. Every entry's resolved path is checked against
 * that root before a folder is made or a file is written. File bytes go through one 1024-byte
 * buffer. The first exception stops the loop and is stored in unzipError, which onPostExecute
 * reads to choose the hook.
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

public class UnzipFlashAsyncTask extends AsyncTask<String, String, String> {

    private String zipFileFullPath;
    private static String TAG = "UnzipAsyncTask";

    private String unzipLocation;
    /**
     * Null after doInBackground means no exception occurred. Otherwise it holds the first failure,
     * and the entries after it were skipped.
     */
    private Exception unzipError;
    private String destFolderName;

    public UnzipFlashAsyncTask(Context context, String zipFileLocation, String destinationFolder, String parentFolderLocation) {
        this.zipFileFullPath = zipFileLocation;
        // No trailing separator here, so later paths add File.separator before the entry name. For
        // example, "/p" and "out" give the root "/p/out", and entry "a/b.txt" maps to
        // "/p/out/a/b.txt".
        this.unzipLocation =  parentFolderLocation + File.separator + destinationFolder;
        this.destFolderName = destinationFolder;

    }

    public void onComplete(){
        Log.d(TAG, "onComplete called.");
    }

    public void onFailed(Exception e){
        Log.e(TAG, "onFailed called with Error", e);
    }

    @Override
    protected String doInBackground(String... strings) {
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        try (FileInputStream fin = new FileInputStream(zipFileFullPath);
             ZipInputStream zin = new ZipInputStream(fin)) {

            ZipEntry ze = null;

            while ((ze = zin.getNextEntry()) != null) {
                Log.d(TAG, "Unzipping " + ze.getName());

                if(ze.isDirectory()) {
                    // Reject entries whose names would escape the target folder (e.g. "../")
                    if (!isInsideUnzipLocation(new File(unzipLocation + File.separator + ze.getName()))) {
                        throw new IOException("Zip entry outside target directory: " + ze.getName());
                    }
                    ensureDirectoryExists(ze.getName());
                } else {
                    File directoryToWrite = new File(unzipLocation);

                    // The root is made on the first file entry, since an archive may hold no
                    // directory entries at all.
                    if(!directoryToWrite.exists())
                        directoryToWrite.mkdirs();

                    // Entry names may hold subfolders; they are made below, once the entry is
                    // known to stay inside the root.
                    File fileToWrite = new File(directoryToWrite.getAbsolutePath() + File.separator + ze.getName());

                    Log.d("File to Write", fileToWrite.getAbsolutePath());

                    if (!isInsideUnzipLocation(fileToWrite)) {
                        throw new IOException("Zip entry outside target directory: " + ze.getName());
                    }

                    // Parent folders are made only after the containment check, so a rejected name
                    // never creates folders outside the root.
                    fileToWrite.getParentFile().mkdirs();
                    if(!fileToWrite.exists())
                        fileToWrite.createNewFile();

                    try (FileOutputStream fout = new FileOutputStream(fileToWrite.getAbsolutePath());
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout)) {

                        int read =0;
                        // The loop ends at the end of the current entry, so one file never takes
                        // bytes from the next.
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
     * Canonical paths resolve "..", "." and links first. The root itself is accepted, and anything
     * else must lie below it. The separator suffix keeps a sibling like "/p/outOld/f" from passing
     * against base "/p/out".
     */
    private boolean isInsideUnzipLocation(File file) throws IOException {
        String base = new File(unzipLocation).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private void ensureDirectoryExists(String directoryName){
        File directory = new File(unzipLocation + File.separator + directoryName);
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
        // Called on the main thread once doInBackground returns. A stored exception selects
        // onFailed; otherwise onComplete runs.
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
