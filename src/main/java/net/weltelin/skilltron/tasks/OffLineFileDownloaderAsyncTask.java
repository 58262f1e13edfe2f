package net.weltelin.skilltron.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.weltelin.skilltron.FileEncryptDecryptHandler;
import net.weltelin.skilltron.OfflineFileDataHandler;

/**
 * The class to download a file in the background into the offline storage path
 * and encrypt it once it is written.
 *
 * <p>Subclasses override onProgress, onFailed and onComplete to add the functionality.
 * By default these methods print the download status logs in logcat.</p>
 */
public class OffLineFileDownloaderAsyncTask extends AsyncTask<URL, String, String> {

    private Exception downloadError;

    /**
     * The log tag
     */
    private static String TAG = "OffLineFileDownloader";
    private String downloadedFile ;
    private String downloadedPath ;

    private Context mContext;

    private OfflineFileDataHandler offlineFileDataHandler;

    /**
     * Track the total progress of the running download
     * This variable will keep on increasing with the absolute
     * size of the downloaded bytes.
     */
    long total = 0;

    /**
     * Constructor to initialize a downloader instance from the activity or controller
     * @param context
     */
    public OffLineFileDownloaderAsyncTask(Context context) {
        mContext = context;
        // Supplies the storage root used when building the target path.
        offlineFileDataHandler = new OfflineFileDataHandler(mContext);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    public void onComplete(String message) {
        Log.d(TAG,"onComplete called with message: "+message);
    }

    public void onProgress(float progressVal) {
        Log.d(TAG,"onProgress called with progress value: "+progressVal);
    }

    @Override
    protected void onProgressUpdate(String... percentage) {
        super.onProgressUpdate(percentage);
        // Each update carries the byte count of one read divided by 1000, so a 1024 byte read
        // reports 1.024. Receivers must add them up to track the total.
        onProgress( Float.parseFloat(percentage[0])/1000);
    }

    public void onFailed(Exception e) {
        Log.e(TAG, "onFailed called with Error", e);
    }

    @Override
    protected String doInBackground(URL... urls) {
        try {
            String root = offlineFileDataHandler.getStoragePath();
            URL uri = urls[0];
                // The folder is the second to last path segment. "?" is swapped for "!" before
                // splitting, because split takes a regex; this drops the query from the file name.
                String [] splits = urls[0].toString().split("/");
                String folderName = splits[splits.length-2];
                String fileName = urls[0].toString().substring(urls[0].toString().lastIndexOf('/') + 1).replace("?", "!");
                downloadedFile = fileName.split("!")[0];
                Log.d(TAG, downloadedFile);

                URLConnection urlConnection = uri.openConnection();
                HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
                httpConn.connect();
                int responseCode = httpConn.getResponseCode();

                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // The bytes come from a second stream opened on the URL; httpConn only
                    // supplies the status code.
                    InputStream input = new BufferedInputStream(uri.openStream(), 8192);



                    checkAndCreateDirectory(root + File.separator + folderName);
                    downloadedPath = root + File.separator + folderName + File.separator + downloadedFile;
                    File fileToCreate = new File(downloadedPath);

                    // FileOutputStream truncates an existing file, so a repeated download
                    // overwrites the earlier copy.
                    if (!fileToCreate.exists()){
                        fileToCreate.createNewFile();
                    }
                    OutputStream output = new FileOutputStream(fileToCreate);

            byte data[] = new byte[1024];
            int count;


            // Stops when read returns -1 at end of stream, and also on a read of 0.
            while ((count = input.read(data)) > 0) {
                total += count;
                publishProgress(String.valueOf(count));

                output.write(data, 0, count );

            }

            output.flush();
            output.close();
            // Runs after output is closed so the whole file is on disk; the source and target are
            // the same path.
            FileEncryptDecryptHandler.encrypt("ENCRYPTION_KEY_PLACEHOLDER", fileToCreate, fileToCreate);
            input.close();
                    } else {
                        throw new IOException("URL " + uri + " returned " + responseCode + ". Check that it is valid.");
                    }
        } catch (IOException e) {
            e.printStackTrace();
            // Kept for onPostExecute, which calls onFailed on the UI thread.
            downloadError = e;
        }
       catch(Exception ex)
        {
            ex.printStackTrace();
            downloadError = ex;
        }
        return null;
    }

    protected void checkAndCreateDirectory(String dirName){
        File temp = new File(dirName);
        if(!temp.exists())
            temp.mkdirs();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d(TAG,"onProgress makeModuleOffline"+ s);
        // A response other than 200 is recorded as an error too, so onComplete always receives
        // the stored file's path.
        if (downloadError != null) {
            onFailed(downloadError);
        } else {
            Log.d(TAG,"PostExecute makeModuleOffline "+downloadedPath);
            onComplete(downloadedPath);
        }
    }
}
