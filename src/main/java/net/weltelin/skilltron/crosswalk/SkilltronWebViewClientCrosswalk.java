/*
 * Decides how the Crosswalk web view handles each navigation and each resource request.
 * shouldOverrideUrlLoading routes links by prefix or content: portal links go to the locally
 * installed index page, learntronapp links go to an external browser, the first join-session link
 * moves to a second web view, and other non-web schemes go to Android intents.
 * shouldInterceptLoadRequest serves protected asset files from decrypted local copies when the
 * offline index lists them, and serves public assets and posters from storage when there is no
 * connection. Both methods share the OfflineFileDataHandler built in the three-argument
 * constructor.
 */
package net.weltelin.skilltron.crosswalk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import net.weltelin.skilltron.ConnectivityHelper;
import net.weltelin.skilltron.FileEncryptDecryptHandler;
import net.weltelin.skilltron.OfflineFileDataHandler;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class SkilltronWebViewClientCrosswalk extends XWalkResourceClient {

    private Activity currentActivity;
    private static String TAG = "SkilltronWebCrosswalk";
    /**
     * Supplies the offline index lookups, storage path, storage type, MIME types and package
     * checks used by both override methods.
     */
    private OfflineFileDataHandler offlineFileHandler;
    private ConcealEncryptionDecryptionHandler concealEncryptionDecryptionHandler;
    private XWalkView skilltronXwalkWebView;
    private XWalkView weltelinXwalkWebView;

    /**
     * Leaves every instance field null, so the routing and interception methods depend on the
     * three-argument constructor.
     */
    public SkilltronWebViewClientCrosswalk(XWalkView view) {
        super(view);

    }

    public SkilltronWebViewClientCrosswalk(XWalkView view, Activity currentActivity, XWalkView weltelinXwalkWebView) {
        super(view);
        this.skilltronXwalkWebView = view;
        this.currentActivity = currentActivity;
        this.weltelinXwalkWebView = weltelinXwalkWebView;
        offlineFileHandler = new OfflineFileDataHandler(currentActivity);
        concealEncryptionDecryptionHandler = new ConcealEncryptionDecryptionHandler(currentActivity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

        if (url.startsWith("http://portal.example")) {

            // What follows the page name; a link without it opens the page itself.
            String pendingPath = !url.contains("index.html") ? "" : url.replaceFirst("^(http://)", "").split("index.html", -1)[1];
            // Loads the installed copy under the app's files directory and install folder, keeping
            // the part after index.html. For example, a link ending in index.html#/course/5 opens
            // the local index.html#/course/5, and a link without index.html opens the bare local
            // index page.
            this.skilltronXwalkWebView.load(String.format("file:///%s/%s/index.html%s", currentActivity.getFilesDir().getAbsolutePath(), MainActivityCrossWalk.PRODUCT_INSTALLATION_FOLDER, pendingPath), null);
            return true;

        } else if (url.toLowerCase().startsWith("learntronapp")) {

            // Keeps only the text after the last backslash; with no backslash, lastIndexOf gives
            // -1, so the whole URL is parsed.
            String appUrl = url.substring(url.lastIndexOf("\\")+1, url.length());
            Uri uri = Uri.parse(appUrl);
            String zippath = uri.getQueryParameter("zippath");
            String startUrl = uri.getQueryParameter("startUrl");
            String isUnEncrypted = uri.getQueryParameter("unencrypted");
            // Any non-empty value other than the exact string "false" counts as unencrypted, for
            // example "1" gives true; an absent or empty parameter gives false. The comparison is
            // case-sensitive.
            boolean unEncrypted = (isUnEncrypted != null && !isUnEncrypted.isEmpty()) && (!isUnEncrypted.equals("false"));
            int storageType = 0;
            // The external browser receives 1 for external storage and 0 for anything else.
            if(this.offlineFileHandler.getStorageType().equals("external")){
                storageType  = 1;
            }
            loadURLInFireFox(zippath, startUrl,storageType, unEncrypted);
            Log.d("applicaiton url", "App url" + zippath);
            return true;

        } else if(url.contains("joinsession.html") && !((MainActivityCrossWalk)this.currentActivity).isWeltelinWebviewLoaded){
            ((MainActivityCrossWalk)this.currentActivity).isWeltelinWebviewLoaded = true;
            // The flag set just before makes this branch run once, so later join-session links
            // fall through to the other branches. The first web view is hidden while the second
            // one takes the link.
            skilltronXwalkWebView.setVisibility(View.INVISIBLE);
            weltelinXwalkWebView.setVisibility(View.VISIBLE);
            weltelinXwalkWebView.load(url, null);
            ((MainActivityCrossWalk) this.currentActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            ((MainActivityCrossWalk)this.currentActivity).getDeviceIdAndWriteToLocalStorage();
            return true;
        }
        else {
            boolean customApp;
            // Any scheme starting with http (so https too), file or about is left to the web view;
            // every other scheme is treated as an app link.
            if (url.startsWith("http") || url.startsWith("file") || url.startsWith("about")) {
                customApp = false;
            } else {
                customApp = true;
            }
            if (customApp) {
                try {
                    Uri uri = Uri.parse(url.replace("googlechrome://", ""));
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.currentActivity.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this.currentActivity, "App not available",
                            Toast.LENGTH_SHORT).show();
                }
                // Returns true even when no app was found, so the web view never tries to load the
                // custom scheme itself.
                return true;
            }
        }

        // Returning false lets XWalkView load the URL normally.
        return false;
    }



    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        // Answering false refuses to continue on any SSL error, so the load is cancelled.
        callback.onReceiveValue(false);
    }

    @Override
    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        WebResourceResponse response;

        /* Check if the url contains skilltronassets and it is a file request.
        If yes then load the content offline if the file is available offline.
        else load it online.
         */

        if (url.contains("/skilltronassets/") && url.toLowerCase().contains("/files/")) {
            try {
                Map<String, String> head = new HashMap<String, String>();
                head.put("Accept-Ranges", "bytes");
                // Swaps '?' for '!' so that the query can be split off below. For example,
                // .../files/doc1/page.png?t=1 gives fileName "page.png!t=1", folderName "doc1" and
                // fileNameToSearch "/page.png".
                String fileName = url.substring(url.lastIndexOf('/') + 1).replace("?", "!");
                String[] splits = url.split("/");
                String folderName = splits[splits.length - 2];
                String fileNameToSearch = "/" + fileName.split("!")[0];

                Log.d(TAG, "Offline file path" + offlineFileHandler.getKeyValueFromJsonFile("", url, "", OfflineFileDataHandler.FileType.FILEPATH));
                // The offline index is looked up with the URL as returned by
                // extractUrlFromQueryString; an empty result means no local copy, and the request
                // goes to the network.
                String offlineData = offlineFileHandler.getKeyValueFromJsonFile("", this.offlineFileHandler.extractUrlFromQueryString(url), "", OfflineFileDataHandler.FileType.FILEPATH);


                String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                Log.d(TAG, "Offline Data fetched at" + currentDateTimeString);

                if (offlineData.isEmpty()) {
                    response = super.shouldInterceptLoadRequest(view, url);
                } else {

                    // The local file is storagePath/folderName/fileName. It is decrypted into a
                    // stream and served with a MIME type taken from the URL.
                    InputStream inputStream = FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, new File(offlineFileHandler.getStoragePath() + File.separator + folderName + File.separator + fileNameToSearch));
                    response = new WebResourceResponse(this.offlineFileHandler.getMimeType(url), "UTF-8", inputStream);
                }
            } catch (
                    Exception e) {
                e.printStackTrace();
                // Any failure in lookup or decryption falls back to the default network load.
                response = super.shouldInterceptLoadRequest(view, url);
            }
        } else {

            // Public assets and posters are served from storage when offline, otherwise they are saved for offline use.
            if ((url.toLowerCase().contains("/skilltronassetspublic/") && !url.toLowerCase().contains("userprofileimages")) || url.toLowerCase().contains("/programsposters/") || url.toLowerCase().contains("/courseposters/")) {
                // The local copy is served only when there is no connection; if decryption fails,
                // the default load is used instead.
                if (!ConnectivityHelper.isReachable()) {
                    try {
                        String fileName = url.substring(url.lastIndexOf('/') + 1).replace("?", "!");
                        String[] splits = url.split("/");
                        String folderName = splits[splits.length - 2];
                        String fileNameToSearch = "/" + fileName.split("!")[0];

                        InputStream inputStream = FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, new File(offlineFileHandler.getStoragePath() + File.separator + folderName + File.separator + fileNameToSearch));
                        response = new WebResourceResponse(this.offlineFileHandler.getMimeType(url), "UTF-8", inputStream);
                        return response;
                    } catch (Exception e) {
                        e.printStackTrace();
                        response = super.shouldInterceptLoadRequest(view, url);
                        return response;

                    }

                }

                // While online, the URL is handed to createPublicAssetsOffline, and the page still
                // gets the resource from the default load below.
                this.offlineFileHandler.createPublicAssetsOffline(url);
            }
            response = super.shouldInterceptLoadRequest(view, url);
        }

        return response;
    }


    @Override
    public void onLoadFinished(XWalkView view, String url) {
        // Runs after every finished page load, so the device ID is written again on each
        // navigation.
        super.onLoadFinished(view, url);

        ((MainActivityCrossWalk)this.currentActivity).getDeviceIdAndWriteToLocalStorage();
        Log.d(TAG, "Load Finished : " + url);


    }

    /**
     * Starts the external browser package's receive activity with the BOOKMARK action, passing the
     * archive path, start path, storage type (0 or 1), fullscreen and encryption flag as extras.
     * If that package is not installed, only a toast is shown.
     */
    private void loadURLInFireFox(String zipPath, String startPath, int storageType, boolean unEncrypted) {
        if (this.offlineFileHandler.isPackageInstalled("org.mozilla.fennec_admin")) {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Log.d("Internal storage path",Environment.getExternalStorageDirectory().getAbsolutePath());
            ComponentName componentName = new ComponentName("org.mozilla.fennec_admin", "org.mozilla.gecko.ReceiveActivity");
            launchIntent.setComponent(componentName);
            launchIntent.setAction("org.mozilla.gecko.BOOKMARK");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("zipPath", zipPath);
            launchIntent.putExtra("startPath", startPath);
            launchIntent.putExtra("storageType", storageType);
            launchIntent.putExtra("fullscreen", true);
            launchIntent.putExtra("isUnEncrypted", unEncrypted);
            this.currentActivity.startActivity(launchIntent);
        } else {
            Toast.makeText(this.currentActivity, "Please install firefox app", Toast.LENGTH_SHORT).show();
        }
    }


}
