package net.weltelin.skilltron.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.weltelin.skilltron.FileEncryptDecryptHandler;
import net.weltelin.skilltron.FileInfo;
import net.weltelin.skilltron.MainActivity;
import net.weltelin.skilltron.OfflineFileDataHandler;

/**
 *
 * A utility to help to download files and provide the notification controls like
 *
 * <p> 1. User download the files on device in background
 * 2. User is shown the percentage of download process in notification
 * 3. Percentage is calculated based on the files in a particular module and size of each file that
 *      needs to be downloaded
 * </p>
 *
 * Instance of the class can be created with the following
 *
 * <ul>
 *     <li>Context: Context of the activity from which the files are downloaded</li>
 *     <li>downloadDetailName: The name in which detail notification should be displayed. Recommended to send the module name/topic name</li>
 *     <li>totalSizeOfFile: The total size of downloads for the particular module. Sending <code>0</code> will cause the downloader to ignore the size counter</li>
 *     <li>showNotification: Whether to show notification or not</li>
 *     <li>privatePath: To download file to private path or not. Set <code>false</code> will get downloaded in local path and <code>true</code> will download in private path</li>
 *     <li>files: List of files to download. The total size is calculated from the sizes of these files</li>
 * </ul>
 *
 * <p> Download of files from remote and handling of different task execution methods to be done here. To track the status of the download progress,
 * override the following methods and add the functionality. By default these methods print the download status logs in logcat
 * <ul>
 *     <li>{@link #onProgress(Integer)}</li>
 *     <li>{@link #onComplete(String, URL, String)}</li>
 *     <li>{@link #onFailed(Exception)}</li>
 *     <li>{@link #onFinish()}</li>
 * </ul>
 * </p>
 */
public class FileDownloaderWithNotificationAsyncTask  extends AsyncTask<String, Integer, String>  {

    private Exception downloadError;

    /**
     * Show notification in the device
     */
    private boolean showNotification;
    private boolean isCompletedDownload;
    private String downloadedFile;
    private String downloadedPath;

    private String contentText = "Downloading files started";

    private String inProgressContentText = "Download in progress";
    private String completedContentText;
    private String failedContentText = "Download failed";
    private String downloadDetailName;

    private boolean privatePath;

    /**
     * The log tag
     */
    private static String TAG = "OffLineFileDownloader";

    /**
     * Unique id for showing the notification progress
     */

    private int notificationID;
    private Context mContext;

    private OfflineFileDataHandler offlineFileDataHandler;

    private List<String> fileUrls = new ArrayList<>();

    /**
     * Sum of the known file sizes; 0 means the batch size is unknown.
     */
    private float totalSizeOfFile  =  0;

    private float completedProgress = 0;
    /**
     * Number of FileInfo entries whose cumulativeFileSize is 0 or less.
     */
    private int zeroDownloadSize;
    private int totalCount = 0;
    private FileInfo[] files;
    private FileDownloaderProgressUpdateType progressType;
    /**
     * Part of the 0 to 100 range that is driven by byte counts; the rest is split between files
     * without a size.
     */
    private int percentageToDownload = 0;
    private String fileUrlString;

    /**
     * Track the total progress of the running downloads
     * This variable will keep on increasing with the absolute
     * size of the downloading files. When completed it will
     * be totalSizeOfFile.
     */
    long total = 0;

    /**
     * Different types for detecting the progress update method
     */
    public enum FileDownloaderProgressUpdateType{

        /**
         * Download process will be handled as we know the total size of the files for this module
         */
        KNOWNSIZE,

        /**
         * We don't know the total size of the download, only the file needs to be downloaded
         */
        UNKNOWNSIZE,

        /**
         * Exact calculated size of files is not available, hence completion percentage is approximate
         */
        APPROXIMATESIZE,
    }

    /**
     *  constructor of the task
     * @param mContext  -> activity or service context
     * @param downloadDetailName  -> Name that will be displayed in the notification, can be module or topic name
     * @param totalSizeOfFile -> Total size of all the files that are going to be downloaded
     * @param showNotification -> Whether to show notification or not
     */
    public FileDownloaderWithNotificationAsyncTask(Context mContext, String downloadDetailName, float totalSizeOfFile, boolean showNotification) {
        initialize(mContext,  downloadDetailName,  totalSizeOfFile,  showNotification, false);
    }

    /**
     *  constructor of the task
     * @param context  -> activity or service context
     * @param downloadDetailName  -> Name that will be displayed in the notification, can be module or topic name
     * @param totalSizeOfFile -> Total size of all the files that are going to be downloaded
     * @param showNotification -> Whether to show notification or not
     */
    public FileDownloaderWithNotificationAsyncTask(Context context, String downloadDetailName, float totalSizeOfFile, boolean showNotification, boolean privatePath) {
        initialize(context,  downloadDetailName,  totalSizeOfFile,  showNotification,  privatePath);
    }

    /**
     * Constructor of async task with list of files. The size of the task will be calculated from here.
     */
    public FileDownloaderWithNotificationAsyncTask(Context context, String downloadDetailName, float totalSizeOfFile, boolean showNotification, FileInfo[] files) {

        // Sizes of 0 or less are not summed, only counted. Sizes 300, 0 and 700 give
        // totalSizeOfFile 1000 and zeroDownloadSize 1.
        for(int i=0;i<files.length;i++)
        {
            if(files[i].cumulativeFileSize<=0)
            {
                this.zeroDownloadSize  = this.zeroDownloadSize+1;
            }
            else {
                this.totalSizeOfFile += files[i].cumulativeFileSize;
            }

            this.fileUrls.addAll(files[i].urls);
        }


        // Must be set before initialize, because setProgressType and the percentage share both
        // read files.
        this.files = files;

        initialize(context,  downloadDetailName,  this.totalSizeOfFile,  showNotification,  false);
    }

    /**
     * Common setup of the task: storage handler, notification texts, progress type and notification
     */
    private void initialize(Context context, String downloadDetailName, float totalSizeOfFile, boolean showNotification, boolean privatePath) {
        mContext = context;
        this.totalSizeOfFile = totalSizeOfFile;
        this.privatePath=privatePath;
        this.showNotification = showNotification;

        // Each task gets its own id so parallel downloads update separate notifications.
        notificationID = NotificationIDGenerator.GenerateID();

        offlineFileDataHandler = new OfflineFileDataHandler(mContext);

        // Runs before the notification is created so the first text already contains the name.
        setProgressBarContentText(downloadDetailName);

        // Must run before percentageToDownload is computed, which reads progressType.
        setProgressType();

        // With showNotification true the context must be a MainActivity, or the cast throws
        // ClassCastException.
        if(this.showNotification) {
            ((MainActivity) mContext).initializeNotificationProgress(100, 0, notificationID, contentText);
            Toast.makeText(mContext, "Downloading files to device", Toast.LENGTH_SHORT).show();
        }

        // files is only read when progressType is APPROXIMATESIZE, which requires files to be
        // non-null. With 4 files of which 1 has no size, the share is 3 / 4 * 100 = 75, leaving 25
        // for that file.
        if(progressType!=FileDownloaderProgressUpdateType.APPROXIMATESIZE || files.length<=1 || zeroDownloadSize<=0)
        {

            percentageToDownload=100;

        }
        else
        {
            //share of the progress for the files with a known size
            percentageToDownload = (int) (((float) (files.length - zeroDownloadSize) / files.length) * 100);
        }
    }


    /**
     * Set the progress bar content text
     * @param downloadDetailName
     */
    private void setProgressBarContentText(String downloadDetailName) {
        // A null or empty name keeps the default texts, and completedContentText then stays null.
        if(!TextUtils.isEmpty(downloadDetailName)){
            contentText += " for "+downloadDetailName;
            inProgressContentText += " for "+downloadDetailName;
            completedContentText = downloadDetailName;
            failedContentText = downloadDetailName;
        }
    }

    /**
     * Set the progress type of the class to handle,
     * Based on the type the doInBackground will handle
     * the progress
     */
    private void setProgressType() {

        // Any files array selects APPROXIMATESIZE, even when all sizes are 0; without files, a
        // size of 0 means UNKNOWNSIZE.
        if(files==null && totalSizeOfFile==0)
            progressType = FileDownloaderProgressUpdateType.UNKNOWNSIZE;
        else    if(files==null && totalSizeOfFile!=0)
            progressType = FileDownloaderProgressUpdateType.KNOWNSIZE;
        else    if(files!=null)
            progressType = FileDownloaderProgressUpdateType.APPROXIMATESIZE;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            int percent = 0;
            int percentageDone = 0;

            // In the other modes strings[0] holds a comma separated list of URLs.
            if(progressType!=FileDownloaderProgressUpdateType.APPROXIMATESIZE) {


                String[] fileUrls = strings[0].split(",");

                totalCount= fileUrls.length;
                // Integer division gives each URL an equal slice: 4 URLs give 25 each, 3 URLs give
                // 33, so the slices add up to 99.
                float splittedPercentage =100/totalCount;

                for (String fileUrlString : fileUrls) {
                    // Backslashes become slashes so the split on "/" below finds the folder and
                    // file segments.
                    URL uri = new URL(fileUrlString.replace("\\", "/"));
                    String root = offlineFileDataHandler.getStoragePath();
                    String [] splits = uri.toString().split("/");
                    // The folder is the second to last path segment: ".../lessons/intro.mp4?v=2"
                    // gives folder "lessons" and file "intro.mp4".
                    String folderName = splits[splits.length-2];
                    // "?" is swapped for "!" because split takes a regex and "?" is a regex
                    // metacharacter; a "!" already in the name also ends it.
                    String fileName = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replace("?", "!");
                    downloadedFile = fileName.split("!")[0];

                    Log.d(TAG, downloadedFile);

                    URLConnection urlConnection = uri.openConnection();
                    HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
                    httpConn.connect();
                    int responseCode = httpConn.getResponseCode();

                    // always check HTTP response code first
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        float lengthOfFile = httpConn.getContentLength();
                        // With no Content-Length and no batch size, the current progress is
                        // published once so the bar shows where this file starts.
                        if (lengthOfFile == -1 && (totalSizeOfFile == 0)) {
                            //use the custom logic to show the indeterminate
                            publishProgress((int) completedProgress);
                        }
                        InputStream input = httpConn.getInputStream();
                        OutputStream output;

                        // The private path keeps only the bare file name; the folder segment is
                        // not used.
                        if (privatePath) {
                            downloadedPath = downloadedFile;
                            output = mContext.openFileOutput(downloadedPath, Context.MODE_PRIVATE);
                        } else {
                            checkAndCreateDirectory(root + File.separator + folderName);
                            downloadedPath = root + File.separator + folderName + File.separator + downloadedFile;
                            File fileToCreate = new File(downloadedPath);
                            output = new FileOutputStream(fileToCreate);

                            if (!fileToCreate.exists()) {
                                fileToCreate.createNewFile();
                            }
                        }


                        byte data[] = new byte[1024];
                        int count;


                        long fileTotal = 0;
                        // Stops when read returns -1 at end of stream, and also on a read of 0.
                        while ((count = input.read(data)) > 0) {
                            total += count;
                            fileTotal += count;
                            output.write(data, 0, count);
                            if (totalSizeOfFile != 0) {
                                // total counts bytes across all URLs, so the percentage is of the
                                // whole batch: 250 of 1000 gives 25. It is published only when it
                                // changes and stays at or below 100.
                                percentageDone = (int) (((float) total / totalSizeOfFile) * 100);
                                if (percentageDone != percent && percentageDone <= 100) {
                                    publishProgress(percentageDone);
                                    percent = percentageDone;
                                }
                            } else if (lengthOfFile > 0) {
                                // The file's own progress is scaled to its slice and added to the
                                // finished slices: halfway through the third of 4 files gives 12 +
                                // 50 = 62.
                                percentageDone = (int) (((float) fileTotal / lengthOfFile) * splittedPercentage);
                                percentageDone += ((int) (completedProgress));
                                if (percentageDone != percent && percentageDone <= 100) {
                                    publishProgress(percentageDone);
                                    percent = percentageDone;
                                }
                            }

                        }
                        output.flush();
                        output.close();
                        // Runs after output is closed so the whole file is on disk; the source and
                        // target are the same path. A private file stays as it is: it is no offline
                        // copy, and it is read back as written.
                        if (!privatePath) {
                            FileEncryptDecryptHandler.encrypt("ENCRYPTION_KEY_PLACEHOLDER", new File(downloadedPath), new File(downloadedPath));
                        }

                        input.close();
                        // Without a batch size each file advances completedProgress by one slice;
                        // with no length either, the slice is swept in integer steps so the bar
                        // reaches the file's end.
                        if (totalSizeOfFile == 0) {
                            if (lengthOfFile == -1) {
                                for (int i = (int) completedProgress; i <= (completedProgress + splittedPercentage); i++) {
                                    publishProgress(i);
                                }
                            }
                            completedProgress += splittedPercentage;
                        }

                        // Called on the background thread once per downloaded URL, so overrides
                        // must not touch views directly.
                        onComplete(downloadedPath, uri, "");
                    } else {
                        throw new IOException("URL " + uri + " returned " + responseCode + ". Check that it is valid.");
                    }
                }
            }
            else
            {
               executeApproximateSizeCalculateUrls();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Kept for onPostExecute, which reports it on the main thread.
            downloadError = e;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            downloadError = ex;
        }

        return null;
    }

    /**
     * Downloads the urls of every file, sharing the progress between files with a known size
     * and files without one
     */
    private void executeApproximateSizeCalculateUrls() {
        int currentDownloadingIndex=0;
        try {
            float percent = 0;
            float percentageDone = 0;
            float splittedPercentage = 0;
            float zeroSizeCompletedProgress = 0;
            // If every file lacks a size, each gets 100 / n. Otherwise they share what
            // percentageToDownload leaves: 75 leaves 25. With zeroDownloadSize 0 this gives
            // Infinity, but then no file takes the zero size branch that reads it.
            if(files.length==zeroDownloadSize)
            {
                //All files with zero size
                splittedPercentage =100.0F/zeroDownloadSize;
            }
            else
                splittedPercentage =(float) (100-percentageToDownload)/zeroDownloadSize;

            for(FileInfo fileInfo : files){

                // One FileInfo may list several URLs; each is handled by that FileInfo's size
                // class.
                for(int urlIndex=0;urlIndex<fileInfo.urls.size();urlIndex++) {

                    currentDownloadingIndex++;
                    URL uri = new URL(fileInfo.urls.get(urlIndex).replace("\\", "/"));
                String root = offlineFileDataHandler.getStoragePath();
                String [] splits = uri.toString().split("/");
                String folderName = splits[splits.length-2];
                String fileName = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replace("?", "!");
                downloadedFile = fileName.split("!")[0];
                Log.d(TAG, downloadedFile);

                URLConnection urlConnection = uri.openConnection();
                HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
                httpConn.connect();
                int responseCode = httpConn.getResponseCode();

                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    float lengthOfFile = httpConn.getContentLength();
                    if(lengthOfFile==-1 && (fileInfo.cumulativeFileSize==0))
                    {
                        //use the custom logic to show the indeterminate
                        publishProgress((int)completedProgress) ;
                    }
                    // The bytes come from a second stream opened on the URL; httpConn only
                    // supplies the status code and length.
                    InputStream input = new BufferedInputStream(uri.openStream(), 8192);
                    OutputStream output;

                    if (privatePath) {
                        downloadedPath = downloadedFile;
                        output = mContext.openFileOutput(downloadedPath, Context.MODE_PRIVATE);
                    } else {
                        checkAndCreateDirectory(root + File.separator + folderName);
                        downloadedPath = root + File.separator + folderName + File.separator + downloadedFile;
                        File fileToCreate = new File(downloadedPath);
                        output = new FileOutputStream(fileToCreate);

                        if (!fileToCreate.exists()) {
                            fileToCreate.createNewFile();
                        }
                    }


                    byte data[] = new byte[1024];
                    int count;


                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                        //Only files with a known size advance the size based progress
                        if(fileInfo.cumulativeFileSize>0 && totalSizeOfFile > 0) {
                            total += count;
                            percentageDone = (((float) total / totalSizeOfFile) * percentageToDownload) + zeroSizeCompletedProgress;
                        }
                        // Integer parts are compared so at most one update is sent per whole
                        // percent.
                        if((int)percentageDone!=(int)percent)
                        {
                            publishProgress((int)percentageDone);
                            percent=percentageDone;
                        }

                    }

                    output.flush();
                    output.close();
                    FileEncryptDecryptHandler.encrypt("ENCRYPTION_KEY_PLACEHOLDER", new File(root + File.separator + folderName + File.separator + downloadedFile),
                            new File(root + File.separator + folderName + File.separator + downloadedFile));
                    input.close();
                    // Files without a size step by one slice per URL: from 50 with slice 25 this
                    // publishes 50 through 75.
                    if(fileInfo.cumulativeFileSize<=0) {
                            for (int i = (int) completedProgress; i <= (completedProgress + splittedPercentage); i++) {
                                publishProgress(i);
                            }
                        completedProgress += splittedPercentage;
                        zeroSizeCompletedProgress += splittedPercentage;
                    }
                    else //set the completed progress to the latest one
                        completedProgress = percentageDone;
                    onComplete(downloadedPath, uri, fileInfo.fileNameToSave);

                } else {
                    throw new IOException("URL " + uri + " returned " + responseCode + ". Check that it is valid.");
                }
            }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            // The first failure ends the loop; later URLs are not fetched, and onPostExecute
            // reports the error.
            this.downloadError = ex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.downloadError = ex;
        }

    }
    public void onFailed(Exception e) {
        Log.e(TAG, "onFailed called with Error", e);
    }


    /**
     * mkdirs also creates missing parents; its result is not checked.
     */
    protected void checkAndCreateDirectory(String dirName) {
        File temp = new File(dirName);
        if (!temp.exists())
            temp.mkdirs();
    }

    public void onProgress(Integer progressVal) {
        Log.d(TAG, "onProgress called with progress value: " + progressVal);
    }

    @Override
    protected void onProgressUpdate(Integer... percentage) {
        super.onProgressUpdate(percentage);
        // The notification bar always has a maximum of 100, so values are percentages.
        if(showNotification){
            ((MainActivity) mContext).updateNotificationProgress(100, percentage[0], notificationID, inProgressContentText);
        }
        // Runs on the UI thread.
        onProgress(percentage[0]);
    }

    public void onComplete(String downloadedPath, URL downloadUrl, String fileNameToSave) {
        Log.d(TAG,"onComplete called with message: "+ downloadedPath);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if(showNotification){
            if (downloadError != null) {
                ((MainActivity) mContext).completeNotificationProgress(0, 0, notificationID, failedContentText, "Download failed");
                Toast.makeText(mContext, "Download failed", Toast.LENGTH_SHORT).show();

            } else {
                ((MainActivity) mContext).completeNotificationProgress(0, 0, notificationID, completedContentText, "Download completed");
                Toast.makeText(mContext, "Downloading files completed", Toast.LENGTH_SHORT).show();
            }
        }

    // onFinish runs only when no error was recorded; else onFailed does.
    if(downloadError==null)
        {
            onFinish();
        }
    else
        onFailed(downloadError);

    }

    public void onFinish(){
        Log.d(TAG,"PostExecute makeModuleOffline ");
    }
}
