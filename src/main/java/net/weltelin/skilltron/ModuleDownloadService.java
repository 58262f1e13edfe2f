/*
 * Downloads a list of URLs in the background while a single progress notification tracks them as
 * one group. onStartCommand takes the URL list and their combined size from the intent extras and
 * passes them to downloadFile, which starts one download task per URL. Every task adds to the same
 * running byte total for the progress bar. Each task records its saved file in the offline path
 * index through OfflineFileDataHandler and increments a shared completion count. The callback that
 * brings that count up to the number of URLs posts the final notification and stops the service.
 */
package net.weltelin.skilltron;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;

import net.weltelin.skilltron.tasks.OffLineFileDownloaderAsyncTask;

public class ModuleDownloadService extends Service {

    private final static String TAG = ModuleDownloadService.class.getSimpleName();
    /**
     * showNotificationProgress sets up the builder and manager, and every task callback then
     * reuses them, so they must exist before any task reports.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    private OfflineFileDataHandler offlineFileDataHandler;
    private Context mContext;

    public ModuleDownloadService() {
    }

    /**
     * Android creates services through the no-argument constructor, so downloads do not use the
     * handler built here; downloadFile builds its own from the application context.
     */
    public ModuleDownloadService(Context context) {
        mContext = context;
        offlineFileDataHandler = new OfflineFileDataHandler(mContext);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart a killed service with a null intent, so the
        // intent and its extras are both checked before use.
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                ArrayList<String> urls = extra.getStringArrayList("downloadUrls");
                // This is the combined expected size of every URL in the list, not of one file;
                // getFloat gives 0 when the key is absent.
                float totalSize = extra.getFloat("totalSize");
                Log.d(TAG, "Urls" + urls + "Size" + totalSize);
                downloadFile(urls, totalSize);
            }
        }
        return START_STICKY;
    }

    private void showNotificationProgress() {

        // Every update uses notification id 1, so each later notify call replaces this entry
        // rather than adding another.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Download").setContentText("Download in progress")
                .setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The maximum is 100 so that the bar can be driven directly by a percentage.
        mBuilder.setProgress(100, 0, false);
        // Issues the notification
        mNotifyManager.notify(1, mBuilder.build());
    }

    public void downloadFile(ArrayList<String> fileUrlsToDownload, final float totalSizeOfFile) {
        try {
            offlineFileDataHandler = new OfflineFileDataHandler(getApplicationContext());
            // One-element arrays let the anonymous task classes change these values, and all tasks
            // started by this call share them.
            final float[] sizeOfDownloaded = {0};
            final int[] completedCount = {0};
            final boolean[] failed = {false};
            final int totalCount = fileUrlsToDownload.size();
            showNotificationProgress();
            for (String aFileUrlsToDownload : fileUrlsToDownload) {
                // A malformed URL throws here into the outer catch, so URLs after it get no task
                // while tasks already started keep running.
                final URL fileUrl = new URL(aFileUrlsToDownload);
                // fileUrl is captured per loop pass, so each task indexes the URL it downloaded
                // rather than the last one in the list.
                new OffLineFileDownloaderAsyncTask(getApplicationContext()) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    public void onProgress(float progress) {

                    }

                    @Override
                    protected void onProgressUpdate(String... downloadedSizes) {
                        super.onProgressUpdate(downloadedSizes);
                        // Each update carries a size delta as text, which is added to the total
                        // for all tasks. For example, with totalSizeOfFile 200, deltas of 50 and
                        // 30 sum to 80, so the bar shows 40.
                        sizeOfDownloaded[0] += Float.parseFloat(downloadedSizes[0]);
                        float percentage = (sizeOfDownloaded[0] / totalSizeOfFile) * 100;

                        Log.d(TAG, "Percentage - " + percentage);

                        Log.d(TAG, String.format("onProgress makeModuleOffline %s - %s", totalSizeOfFile, sizeOfDownloaded[0]));
                        // Once the summed deltas pass the expected total, only the text changes;
                        // the bar still gets the percentage as computed.
                        if (sizeOfDownloaded[0] > totalSizeOfFile) {
                            mBuilder.setContentText("Almost Done...");
                        }
                        mBuilder.setProgress(100, (int) percentage, false);
                        mNotifyManager.notify(1, mBuilder.build());
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // A failed download is counted like a finished one, with no path to index,
                        // so the last download to end closes the notification either way.
                        failed[0] = true;
                        onComplete(null);
                    }

                    @Override
                    public void onComplete(String downloadedFilePath) {
                        completedCount[0]++;
                        Log.d(TAG, "OnComplete makeModuleOffline" + downloadedFilePath);
                        if (downloadedFilePath != null) {
                            // The key is the URL without its query string, so a cache-busting
                            // parameter does not create a separate entry; the value is the local
                            // file path.
                            offlineFileDataHandler.addOfflineData("", offlineFileDataHandler.extractUrlFromQueryString(fileUrl.toString()), downloadedFilePath, "", OfflineFileDataHandler.FileType.FILEPATH);
                        }

                        // The notification is switched to done only by the callback that brings
                        // the count up to the number of URLs; it tells of any failure among them, and
                        // the service then stops.
                        if (totalCount == completedCount[0]) {
                            Toast.makeText(getApplicationContext(), failed[0] ? "Download failed." : "Download completed...", Toast.LENGTH_SHORT).show();
                            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                            mBuilder.setContentText(failed[0] ? "Download failed." : "Download Completed.");
                            // Clearing ongoing lets the user dismiss the finished notification.
                            mBuilder.setOngoing(false);
                            //Removes the progress bar
                            mBuilder.setProgress(0, 0, false);
                            mNotifyManager.notify(1, mBuilder.build());
                            stopSelf();
                        }
                    }
                }.execute(fileUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
