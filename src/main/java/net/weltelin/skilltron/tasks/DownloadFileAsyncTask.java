/*
 * Downloads the first given URL on a background thread into a private app file and publishes
 * percentage strings while the bytes arrive. doInBackground does not throw on failure. It stores
 * the failure in downloadError and returns null. onPostExecute then runs on the main thread and
 * calls onFailed or onComplete. The onComplete, onProgress and onFailed hooks only log by default.
 */
package net.weltelin.skilltron.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class to download files in background
 */
public class DownloadFileAsyncTask extends AsyncTask<URL, String, String> {

    private static String TAG = "DownloadFileAsyncTask";
    private static String DOWNLOADED_FILE = "DownloadedFile.zip";
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private Exception downloadError;

    /**
     * Needed for openFileOutput, so the download lands in this context's private files directory.
     */
    private Context mContext;

    public DownloadFileAsyncTask(Context context){
        mContext = context;
    }
    public void onComplete(String message) {
        Log.d(TAG,"onComplete called with message: "+message);
    }

    public void onProgress(String progressVal) {
        Log.d(TAG,"onProgress called with progress value: "+progressVal);
    }

    public void onFailed(Exception e) {
        Log.e(TAG, "onFailed called with Error", e);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (downloadError != null) {
            onFailed(downloadError);
        } else {
            // Passes the fixed file name rather than a full path. The null result from
            // doInBackground is ignored.
            onComplete(DOWNLOADED_FILE);
        }
    }

    @Override
    protected void onProgressUpdate(String... progressAmount) {
        super.onProgressUpdate(progressAmount);
        // Only the first value is read, since doInBackground publishes one value per call.
        onProgress(progressAmount[0]);
    }

    @Override
    protected String doInBackground(URL... urls) {
        try {

            // Any URLs after the first are ignored.
            URL uri = urls[0];
            URLConnection urlConnection = uri.openConnection();
            // Only http and https URLs give an HttpURLConnection, so any other scheme fails this
            // cast.
            HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
            httpConn.connect();
            int responseCode = httpConn.getResponseCode();

            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG,"URL Connected " );
                // Returns -1 when the server sends no length, or when the length is too large for
                // an int.
                int lengthOfFile = httpConn.getContentLength();
                Log.d(TAG,"Length of File "+ lengthOfFile);
                // The bytes come from a second stream opened on the URL; httpConn only supplies
                // the status code and length.
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (InputStream is = new BufferedInputStream(uri.openStream());
                     OutputStream os = mContext.openFileOutput(DOWNLOADED_FILE, Context.MODE_PRIVATE)) {
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = is.read(data)) != -1) {
                        total += count;
                        // total is a long, so total * 100 does not overflow int for large files; 512
                        // of 2048 bytes publishes "25". Without a length there is no percentage.
                        if (lengthOfFile > 0) {
                            publishProgress("" + (int) ((total * 100) / lengthOfFile));
                        }
                        os.write(data, 0, count);
                    }
                    os.flush();
                }
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // No exception is thrown here, so doInBackground returns normally and
                // onPostExecute reports this error.
                downloadError = new Exception("URL " + uri + " returned 404. Check that it is valid.");
            } else {
                downloadError = new Exception("Unable to initiate download from URL. HTTP Response Code was " + responseCode);
            }
        } catch (IOException e) {
            Log.e(TAG,"Error downloading file.",e);
            e.printStackTrace();
            // Stored instead of rethrown so onFailed receives it on the main thread.
            downloadError = e;
        }
        return null;
    }
}
