/*
 * Downloads one file per intent in the background, shows its progress in a status-bar
 * notification, and records where the file was saved. onHandleIntent reads the URL, expected total
 * size and callback action from the intent extras and passes them to downloadFile. downloadFile
 * posts the notification, then runs an OffLineFileDownloaderAsyncTask and blocks until it
 * finishes. The task's callbacks share a running byte sum and a completion count through
 * one-element arrays, update notification id 1, and store the saved path in the offline index
 * keyed by the URL as returned by extractUrlFromQueryString. When the single expected file
 * completes, they broadcast the callback action.
 */
package net.weltelin.skilltron;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.net.URL;

import net.weltelin.skilltron.tasks.OffLineFileDownloaderAsyncTask;

/**
 * IntentService hands each intent to onHandleIntent on one worker thread, one intent after
 * another, and stops itself once its queue is empty.
 */
public class FileDownloadService extends IntentService {
    private static final String TAG = ModuleDownloadService.class.getSimpleName();
    private Context mContext;

    /**
     * Both are set by showNotificationProgress for each download and used by every task callback.
     * All updates go to notification id 1, so a new download replaces the previous one's
     * notification.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    private OfflineFileDataHandler offlineFileDataHandler;

    /**
     * The system creates the service through this no-argument constructor; the string only names
     * the worker thread.
     */
    public FileDownloadService() {
        super("FileDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                // downloadFile parses this value as a single URL. A missing totalSize reads as 0f,
                // the default of Bundle.getFloat.
                String downloadUrls = extra.getString("downloadUrls");
                float totalSize = extra.getFloat("totalSize");
                String callbackString= extra.getString("CallbackString");
                Log.d(TAG, "Urls" + downloadUrls + "Size" + totalSize);
                downloadFile(downloadUrls, totalSize,callbackString);
            }
        }
    }

    private void downloadFile(final String url, final float totalSize, final String callBackString) {
        try {
            offlineFileDataHandler = new OfflineFileDataHandler(this.getApplicationContext());
            // Anonymous-class callbacks can only capture effectively final locals, so the counters
            // are one-element arrays whose contents the callbacks can change.
            final float[] sizeOfDownloaded = {0};
            final int[] completedCount = {0};

            // Each intent carries one file, so the first completion already meets this count and
            // triggers the broadcast.
            final int totalCount = 1;
            showNotificationProgress();
            // A null or malformed URL throws here and goes to the catch below, after the progress
            // notification has already been posted.
            final URL fileUrl = new URL(url);
            OffLineFileDownloaderAsyncTask offLineFileDownloaderAsyncTask = new OffLineFileDownloaderAsyncTask(getApplicationContext()) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                public void onProgress(float downloadedsize) {
                    return;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    super.onProgressUpdate(values);
                    // Each update carries one chunk size as text, which is added to the running
                    // sum. For example, with totalSize 200 and chunks of 50 and then 70, the sum
                    // is 120 and the bar shows 60 percent.
                    sizeOfDownloaded[0] += Float.parseFloat(values[0]);
                    float percentage = (sizeOfDownloaded[0] / totalSize) * 100;
                    Log.d(TAG, "Percentage - " + percentage);
                    Log.d(TAG, String.format("onProgress makeModuleOffline %s - %s", totalSize, sizeOfDownloaded[0]));
                    // The bar follows the running sum, which can pass the expected total when that
                    // total is low; the text changes then.
                    if (sizeOfDownloaded[0] > totalSize) {
                        mBuilder.setContentText("Almost Done...");
                    }
                    // The float percentage is truncated by the cast, so 59.9 is drawn as 59 on the
                    // 0 to 100 scale set in showNotificationProgress.
                    mBuilder.setProgress(100, (int) percentage, false);
                    mNotifyManager.notify(1, mBuilder.build());
                }

                @Override
                public void onFailed(Exception e) {
                    // A failure increments the count but sends no broadcast. setProgress(0, 0,
                    // false) removes the bar, and setting ongoing to false lets the user dismiss
                    // the notification.
                    completedCount[0]++;
                    mBuilder.setContentText("Download failed.");
                    mBuilder.setOngoing(false);
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(1, mBuilder.build());
                }

                @Override
                public void onComplete(String path) {
                    //Save the offline data string in URL key
                    completedCount[0]++;
                    Log.d(TAG, "OnComplete makeModuleOffline" + path);
                    // The empty first and fourth arguments and FILEPATH match the lookup in
                    // WeltelinWebViewClient, which reads the path back by the same key form.
                    offlineFileDataHandler.addOfflineData("", offlineFileDataHandler.extractUrlFromQueryString(fileUrl.toString()), path, "", OfflineFileDataHandler.FileType.FILEPATH);
                    if (totalCount == completedCount[0]) {
                        Toast.makeText(getApplicationContext(), "Download completed...", Toast.LENGTH_SHORT).show();
                        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                        mBuilder.setContentText("Download Completed.");
                        mBuilder.setOngoing(false);
                        mBuilder.setProgress(0, 0, false);
                        mNotifyManager.notify(1, mBuilder.build());
                        // The callback action comes from the intent. nextPosition is 2 here (count
                        // 1 plus 1), and downloadedSize is the running byte sum.
                        Intent i = new Intent(callBackString);
                        i.putExtra("nextPosition", completedCount[0]+1);
                        i.putExtra("downloadedSize",sizeOfDownloaded[0]);
                        sendBroadcast(i);
                    }
                }
            };
            // Waiting here for the download keeps the service alive until it is done, and the
            // next intent waits for it.
            offLineFileDownloaderAsyncTask.execute(fileUrl).get();
        } catch (Exception ex) {
            // Exceptions from the URL, the task or get() are printed and swallowed, so the caller
            // gets no broadcast in that case.
            ex.printStackTrace();
        }
    }

    /**
     * Must run before the task starts, because every callback writes through mBuilder and
     * mNotifyManager.
     */
    private void showNotificationProgress() {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Download")
                .setContentText("Download in progress")
                .setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);//Declares notification higher priority than others
        // Uses a 0 to 100 scale so that onProgressUpdate can pass the percentage directly.
        mBuilder.setProgress(100, 0, false);
        mNotifyManager.notify(1, mBuilder.build());
    }
}
