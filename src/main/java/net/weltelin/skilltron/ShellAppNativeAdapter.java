/*
 * Exposes native Android operations to JavaScript in the app's web layer, through methods
 * annotated for both the Android WebView bridge and the Crosswalk bridge. Most methods cast the
 * stored context to MainActivity and forward to it, so the adapter must be constructed with a
 * MainActivity. A product fetch starts a download task whose per-file completion chains into an
 * unzip task. Results reach the page as JavaScript calls built from callback-function names the
 * page passes in. Offline key/value storage and module file downloads share one
 * OfflineFileDataHandler created in the constructor.
 */
package net.weltelin.skilltron;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;

import net.weltelin.skilltron.tasks.FileDownloaderWithNotificationAsyncTask;
import net.weltelin.skilltron.tasks.UnzipAsyncTask;

/**
 * The class exposes all native API's to the shell app layer
 * accessible through javascript!
 */

public class ShellAppNativeAdapter {

    /**
     * Tells UnzipAsyncTask which kind of zip it is extracting; invokeProductFetchRoutine picks the
     * value by checking whether the download URL is the product file.
     */
    public enum DownloadFileType {
        PRODUCT, API,

    }

    private static final String TAG = "ShellAppNativeAdapter";
    /**
     * Used both as a plain Context and, in most bridge methods, cast to MainActivity, so it has to
     * be the MainActivity that hosts the web view.
     */
    private Context mContext;
    /**
     * One handler, built from the same context, is shared by the storage, lookup and module
     * download methods below.
     */
    private OfflineFileDataHandler offlineFileDataHandler;

    public ShellAppNativeAdapter(Context context) {
        this.mContext = context;
        offlineFileDataHandler = new OfflineFileDataHandler(mContext);
    }

    /**
     * This API is used to check if there is a shell update available
     * @param availableProductInstanceString - the version infromation for
     *                           the available app before performing any
     *                           instllation/updates
     * */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean isNewVersionAvailable (String availableProductInstanceString) {
        // A missing installed record (getFromPreferences returning null) counts as an update being
        // available; the short-circuit keeps isSameVersionAs from being called on null, and
        // otherwise any version difference reports true.
        ProductInstance availableProductInstance =
            ProductInstance.getFromJson(availableProductInstanceString);
        ProductInstance installedProductInstance = ProductInstance.getFromPreferences(
            mContext.getSharedPreferences("MyProductInstance", Context.MODE_PRIVATE));

        return installedProductInstance == null ||
            !installedProductInstance.isSameVersionAs(availableProductInstance);
    }

    /**
     * Reset the serverUrl based on latest settings
     * @param productInstanceString - the version infromation for
     *                           the available app before performing any
     *                           instllation/updates
     * */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void resetServerUrl(String productInstanceString) {
        ((MainActivity) mContext).resetProductInstance(productInstanceString);
    }

    /**
     * This API is used to download the skilltron assets and also the
     * product zip file
     * @param productInstance    - the version infromation for
     *                           the available app before performing any
     *                           installation/updates
     * @param progressCallbackFn - the name of the javascript function
     *                           to call as progress update changes
     *                           (the function needs to take one integer
     *                           parameter to report progress value)
     * @param fetchCompleteFn    - the name of the javascript function
     *                           to call after completion of download
     *                           of all zip files
     * @param setupCompleteFn    - the name of the javascript function
     *                           to call after completion of zip extraction
     *                           of all files
     * */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void invokeProductFetchRoutine(String productInstance, final String progressCallbackFn, final String fetchCompleteFn,
                                          final String setupCompleteFn ) {
        // This parse sits outside the try block, so an exception from it is not swallowed by the
        // catch below.
        final ProductInstance productInstanceToFetch = ProductInstance.getFromJson(productInstance);

        try {
            // getDownloadUrls yields one String, which becomes the single argument to execute.
            final String zipFileUrl = productInstanceToFetch.getDownloadUrls();
            Log.d(TAG, "zipFile url to download from :: " + zipFileUrl);

            // Started with execute, unlike makeModuleOffline's thread-pool run; the overridden
            // callbacks relay progress and completion back to the page.
            new FileDownloaderWithNotificationAsyncTask(mContext, null, 0, false, true) {
                @Override
                public void onProgressUpdate(Integer... currentProgress) {
                    Log.d(TAG, "onProgress called " + currentProgress[0]);
                    // Builds a call such as "onProgress(42);" from the page's function name and
                    // the first progress value, then runs it in the page through MainActivity.
                    executeJavascriptOnActivity(String.format("%s(%s);", progressCallbackFn, currentProgress[0]));
                }
                @Override
                public void onFailed(Exception e) {
                    // The bridge gives the page no failure callback, so the user is told here.
                    Toast.makeText(mContext, "Download failed", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onFinish() {
                    // fetchCompleteFn takes no arguments and is separate from setupCompleteFn,
                    // which is sent only after an unzip finishes.
                    executeJavascriptOnActivity(String.format("%s();", fetchCompleteFn));
                }
                @Override
                public void onComplete(String downloadedZipFileName, URL downloadedFromUrl, String productName){
                    Log.d(TAG, "OnComplete called");
                    // The source URL decides whether this file is the product zip or the API zip.
                    // The last argument says whether this unzip should store the product instance;
                    // for the product zip it is true only when the fetch is not downloading both
                    // API and product.
                    if (productInstanceToFetch.isProductFileDownloaded(downloadedFromUrl.toString())) {
                        unzipDownloadedFile(
                            productInstanceToFetch, downloadedZipFileName,
                            DownloadFileType.PRODUCT, setupCompleteFn,
                            !productInstanceToFetch.isDownloadingAPIAndProduct());
                    }
                    else {
                        // For the API zip the flag is false only when both are downloading and
                        // isDownloadingAPI is false; for example both downloading with
                        // isDownloadingAPI true gives !(true && false) = true, so the API unzip
                        // stores the instance.
                        unzipDownloadedFile(
                            productInstanceToFetch, downloadedZipFileName,
                            DownloadFileType.API, setupCompleteFn,
                            !(productInstanceToFetch.isDownloadingAPIAndProduct() &&
                                !productInstanceToFetch.isDownloadingAPI()));
                    }
                }
            }.execute(zipFileUrl);
        } catch (Exception ex){
            // Setup failures are only printed; the page receives no callback.
            ex.printStackTrace();
        }
    }

    private void unzipDownloadedFile(final ProductInstance productInstanceToFetch,
                                     String downloadedZipFileName,
                                     DownloadFileType downloadFileType,
                                     final String onSetupCompleteFn,
                                     final boolean shouldUpdateProductInstancePreferences) {
        // The zip is expected in the app's internal files directory, under the name the download
        // task reported.
        String localZipFile = String.format("%s/%s",
            mContext.getFilesDir().getAbsolutePath(),
            downloadedZipFileName);
        // Started with no execute arguments; the path and type come from the constructor.
        new UnzipAsyncTask(mContext, localZipFile, downloadFileType) {
            @Override
            public void onComplete() {
                Log.d(TAG, "OnComplete of UnZip Called");
                // Every finished unzip calls setupCompleteFn, and only after that, when the flag
                // is set, stores the product instance and writes the device id.
                ShellAppNativeAdapter.this.executeJavascriptOnActivity(
                    String.format("%s();", onSetupCompleteFn));
                if (shouldUpdateProductInstancePreferences) {
                    ((MainActivity) ShellAppNativeAdapter.this.mContext).storeProductInstancePreference(productInstanceToFetch, true);
                    ((MainActivity) ShellAppNativeAdapter.this.mContext).getDeviceIdAndWriteToLocalStorage();
                }
            }
            @Override
            public void onFailed(Exception e) {
                // On unzip failure setupCompleteFn is not called, so the page learns nothing; only
                // the toast tells the user.
                Toast.makeText(mContext, "Installation failed", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void loadCurrentProductInstance() {
        // Any exception from loadProductInstance, including a failed cast, is printed and not
        // reported to the page.
        try {
            ((MainActivity) mContext).loadProductInstance();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void makeModuleOffline(final String moduleBOString, String fileUrlString, String moduleId,
                                  float totalSpaceNeeded, final String onDownloadComplete,
                                  final String onDownloadFail, boolean isModuleCurrentlySelected) {
        try {
            // fileUrlString is a JSON array parsed into FileInfo objects for the task constructor;
            // the same raw string is also the execute argument.
            Gson gson = new Gson();

            // Malformed JSON throws here and lands in the catch below, so neither page callback
            // fires.
            FileInfo[] fileInfo = gson.fromJson(fileUrlString, FileInfo[].class);

            // Run on the thread pool executor so this download does not queue behind other tasks
            // started with plain execute.
            new FileDownloaderWithNotificationAsyncTask(mContext, moduleId,
                totalSpaceNeeded, isModuleCurrentlySelected, fileInfo) {
                int percentageDone = -1;
                int latestPercentDone;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onProgressUpdate(Integer... currentProgress) {
                    super.onProgressUpdate(currentProgress);
                }

                @Override
                public void onFinish() {
                    // moduleBOString is inserted unquoted, so it must be a JavaScript expression;
                    // for example "done" with {"id":3} gives done({"id":3}).
                    executeJavascriptOnActivity(String.format("%s(%s)",
                            onDownloadComplete, moduleBOString));
                }

                @Override
                public void onFailed(Exception e) {
                    executeJavascriptOnActivity(String.format("%s(%s)",
                            onDownloadFail, moduleBOString));
                }

                @Override
                public void onComplete(String downloadedZipFileName, URL downloadedFromUrl, String productName){
                    // Called per downloaded file. A URL with a query is reduced by
                    // extractUrlFromQueryString, the same reduction SkilltronWebViewClient applies
                    // before its FILEPATH lookup, and MainActivity records it against the local
                    // file name and product name.
                    Log.d(TAG, "OnComplete makeModuleOffline" + downloadedZipFileName);
                    String urlToStore;
                    if (downloadedFromUrl.getQuery() != null) {
                        urlToStore = offlineFileDataHandler.extractUrlFromQueryString(downloadedFromUrl.toString()) ;
                    } else {
                        urlToStore = downloadedFromUrl.toString() ;
                    }
                    ((MainActivity) ShellAppNativeAdapter.this.mContext).updateFileUrl(urlToStore,
                            downloadedZipFileName, productName);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrlString);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void loadLiveSessionUrl (String liveSessionUrlString) {
        try {
            URL url = new URL(liveSessionUrlString);
            String params = url.getQuery();
            String liveSessionUrl = "joinsession.html?" + params;
            ((MainActivity) mContext).loadLiveSessionUrl(liveSessionUrl);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openFlashOnFireFox(String url) {
        // An empty url gives the "Invalid url" toast. Otherwise Firefox is launched by explicit
        // component with the url as both data and an "--url=" extra.
        if (!url.isEmpty()) {
            if (offlineFileDataHandler.isPackageInstalled("org.mozilla.firefox")) {
                final ComponentName cm = new ComponentName("org.mozilla.firefox",
                    "org.mozilla.firefox.App");
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setComponent(cm);
                // This replaces the ACTION_MAIN given to the constructor, so the intent is sent
                // with the bookmark action.
                i.setAction("org.mozilla.gecko.BOOKMARK");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("args", "--url=" + url);
                i.putExtra("fullscreen", true);
                i.setData(Uri.parse(url));
                mContext.startActivity(i);
            } else {
                Toast.makeText(mContext, "Please install firefox app", Toast.LENGTH_SHORT).show();
            }



        } else {
            Toast.makeText(mContext, "Invalid url", Toast.LENGTH_SHORT).show();
        }

    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void storeOfflineData(String userName, String key, String value) {
        // An empty key or value stores nothing. With "external" storage an empty user name is
        // passed to the handler; otherwise the name is lowercased, so "Ann" and "ann" reach the
        // same entry.
        if (!key.isEmpty() && !value.isEmpty()) {
            if (offlineFileDataHandler.getStorageType().equals("external")) {

                offlineFileDataHandler.addOfflineData("", key, value,
                        "", OfflineFileDataHandler.FileType.BUSINESSOBJECTS);
            } else {

                offlineFileDataHandler.addOfflineData(userName.toLowerCase(), key, value,
                        "", OfflineFileDataHandler.FileType.BUSINESSOBJECTS);
            }
        }


    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getOfflineData(String userName, String key) {

        // userName is passed unchanged here, neither lowercased nor blanked as the store methods
        // do.
        return offlineFileDataHandler.getKeyValueFromJsonFile(userName, key, "",
                OfflineFileDataHandler.FileType.BUSINESSOBJECTS);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void storeAuthenticatedUserReference(String userRef) {
        ((MainActivity) mContext).storeUserReference(userRef);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void storeOfflineData(String userName, String key, String value, String fileName) {
        // Same rules as the three-argument overload, but the entry goes to the named file instead
        // of an empty file name.
        if (!key.isEmpty() && !value.isEmpty()) {
            if (offlineFileDataHandler.getStorageType().equals("external")) {

                offlineFileDataHandler.addOfflineData("", key, value,
                        fileName, OfflineFileDataHandler.FileType.BUSINESSOBJECTS);
            } else {

                offlineFileDataHandler.addOfflineData(userName.toLowerCase(), key, value,
                        fileName, OfflineFileDataHandler.FileType.BUSINESSOBJECTS);
            }
        }


    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getOfflineData(String userName, String key, String fileName) {

        return offlineFileDataHandler.getKeyValueFromJsonFile(userName, key, fileName,
                OfflineFileDataHandler.FileType.BUSINESSOBJECTS);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getOfflineSyncData(String userName, String key, String fileName) {

        return offlineFileDataHandler.getOfflineSyncDataFromJsonFile(userName, key, fileName);
    }
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String unPersistKeyFromStorage(String userName, String key, String fileName) {

        // Returns whatever the handler reports after removing the key.
        return offlineFileDataHandler.removeKeyAfterSyncToOnline(userName, key,
                OfflineFileDataHandler.FileType.BUSINESSOBJECTS, fileName);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void removeAuthenticatedUserReference() {
        // The Firebase instance id is deleted before the stored user reference is removed.
        // deleteInstanceId blocks, and bridge calls arrive off the UI thread.
        unregisterFireBase();
        ((MainActivity) mContext).removedStoredUserReference();
    }

    private void unregisterFireBase(){
        try {
            // A deletion failure is printed and the user reference is still removed.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets a public flag on MainActivity; nothing here navigates back.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void triggerBackEventOnWeltelinWebView() {
        ((MainActivity) mContext).triggerBackEventOnWeltelinWebView = true;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void closeWeltelinWebView() {
        ((MainActivity) mContext).closeWeltelinWebView();
    }
    /**
     * This API executes the JS callback function on shell app layer
     * @param callback    - the name of the javascript function
     *                    to call
     * */
    public void executeJavascriptOnActivity(String callback) {
        ((MainActivity) mContext).
            executeJavascriptOnSkilltron(callback);
    }
}
