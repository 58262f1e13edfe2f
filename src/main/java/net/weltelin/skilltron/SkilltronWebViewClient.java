/*
 * Routes navigation in the main web view and serves stored offline files to it. Links to the app
 * host load the locally installed product's index.html. A joinsession.html link, while the flag is
 * unset, switches to the second web view in landscape. Other non-web schemes are handed to other
 * apps. Asset requests are answered from decrypted local files when a stored copy applies, and
 * otherwise load normally. The activity is cast to MainActivityChrome, so it must be one.
 */
package net.weltelin.skilltron;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class SkilltronWebViewClient extends WebViewClient {

    private static String TAG = "SkilltronWebViewClient";
    private Activity currentActivity;
    /**
     * The view this client redirects into when app-host links are followed.
     */
    private WebView skilltronWebview;
    /**
     * Shown instead of the main view for live sessions.
     */
    private WebView weltelinWebView;
    private OfflineFileDataHandler offlineFileHandler;

    public SkilltronWebViewClient(Activity skilltronActivity, WebView skillTronWebView, WebView webView) {
        this.currentActivity = skilltronActivity;
        this.skilltronWebview = skillTronWebView;
        this.weltelinWebView = webView;
        offlineFileHandler = new OfflineFileDataHandler(skilltronActivity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean overrideAction = true;
        
        if(url.startsWith("http://app-host.example")) {
            // What follows the page name; a link without it opens the page itself.
            String appendPath = !url.contains("index.html") ? "" : url.replaceFirst("^(http://)","").
                split("index.html", -1)[1];
            skilltronWebview.loadUrl(String.format("file:///%s/%s/index.html%s",
                currentActivity.getFilesDir().getAbsolutePath(),
                MainActivityChrome.PRODUCT_INSTALLATION_FOLDER,
                appendPath));
            // Returning true stops the WebView from loading the original host URL.
            overrideAction = true;
        }else if(url.contains("joinsession.html") && !((MainActivityChrome)currentActivity).isWeltelinWebviewLoaded) {
            ((MainActivityChrome) currentActivity).isWeltelinWebviewLoaded = true;
            // The flag set just above lets this branch run only while it is unset; later
            // joinsession links fall through to the generic handling.
            skilltronWebview.setVisibility(View.INVISIBLE);
            weltelinWebView.setVisibility(View.VISIBLE);
            weltelinWebView.loadUrl(url);
            currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            overrideAction = true;
        } else {
            // https also starts with "http", so only schemes such as tel: or mailto: count as
            // another app's link.
            boolean isCustomApp = !(url.startsWith("http") || url.startsWith("file") || 
                url.startsWith("about"));
            if (isCustomApp){
                try
                {
                    Uri uri = Uri.parse(url.replace("googlechrome://", ""));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    currentActivity.startActivity(intent);
                    overrideAction = true;
                }
                catch (ActivityNotFoundException ex){
                    // True is still returned, so the WebView never tries to load a scheme it
                    // cannot handle.
                    Toast.makeText(currentActivity, "App not available", Toast.LENGTH_SHORT).show();
                    overrideAction = true;
                }

            } else {
                // Web, file and about URLs return false, so the WebView loads them itself.
                overrideAction = false;
            }

        }
        return overrideAction;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This string overload passes straight through; offline serving happens only in the
        // request overload, which needs API 21.
        return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        if(request.getUrl().toString().contains("/skilltronassets/")) {
            try {
                Map<String, String> responseHeaders = new HashMap<String, String>();
                responseHeaders.put("Accept-Ranges", "bytes");
                // "?" becomes "!" so splitting on "!" drops the query. For
                // ".../skilltronassets/mod1/a.mp4?sig=x" the file is "/a.mp4" and the folder is
                // "mod1", read from storagePath/mod1//a.mp4.
                String fileName = request.getUrl().toString().substring(request.getUrl().toString().lastIndexOf('/') + 1).replace("?", "!");
                String[] splits = request.getUrl().toString().split("/");
                String folderName = splits[splits.length - 2];
                String fileNameToSearch = "/" + fileName.split("!")[0];
                Log.d(TAG, "Offline file path" + offlineFileHandler.getKeyValueFromJsonFile("" ,
                        request.getUrl().toString(), "", OfflineFileDataHandler.FileType.FILEPATH));
                // The lookup key is the URL reduced by extractUrlFromQueryString, matching what
                // makeModuleOffline records; an empty result sends the request to the network.
                String offlineData = offlineFileHandler.getKeyValueFromJsonFile("" ,
                        offlineFileHandler.extractUrlFromQueryString(request.getUrl().toString()), "", OfflineFileDataHandler.FileType.FILEPATH);
                String firstTime = DateFormat.getDateTimeInstance().format(new Date());
                Log.d(TAG, "Offline Data fetched at" + firstTime);
                if (offlineData.isEmpty()) {
                    return super.shouldInterceptRequest(view, request);
                }
                InputStream resultInputStream;
                File fileToRetrieve = new File(offlineFileHandler.getStoragePath() + File.separator + folderName + File.separator + fileNameToSearch);
                // Stored files are encrypted, so the decrypted stream is served with status 200;
                // any exception above falls back to the network.
                resultInputStream = FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, fileToRetrieve);

                return new WebResourceResponse(offlineFileHandler.getMimeType(request.getUrl().toString()), "UTF-8", 200, "OK", responseHeaders, resultInputStream);
            } catch (Exception e) {
                e.printStackTrace();
                return super.shouldInterceptRequest(view, request);
            }
        }
        // Matching is case-insensitive here, and paths containing userprofileimages are left to
        // the network.
        if(request.getUrl().toString().toLowerCase().contains("/skilltronassetspublic/") && !request.getUrl().toString().toLowerCase().contains("userprofileimages")) {
            if (!ConnectivityHelper.isReachable() ) {
                try {
                    String fileName = request.getUrl().toString().substring(request.getUrl().toString().lastIndexOf('/') + 1).replace("?", "!");
                    String[] splits = request.getUrl().toString().split("/");
                    String folderName = splits[splits.length - 2];
                    String fileNameToSearch = "/" + fileName.split("!")[0];
                    // The file is read through first, so a missing file throws
                    // FileNotFoundException, caught below as an IOException, and the request goes
                    // to the network.
                    FileInputStream fis = new FileInputStream(offlineFileHandler.getStoragePath() + File.separator + folderName + File.separator + fileNameToSearch);
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    while ((len = fis.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    fis.close();
                    return new WebResourceResponse(offlineFileHandler.getMimeType(request.getUrl().toString()), "UTF-8", FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE,
                        new File(offlineFileHandler.getStoragePath() + File.separator + folderName + File.separator + fileNameToSearch)));
                } catch (IOException e) {
                    e.printStackTrace();
                    return super.shouldInterceptRequest(view, request);
                } catch (Exception e) {
                    e.printStackTrace();
                    return  super.shouldInterceptRequest(view, request);
                }
            } else {
                 // While reachable, the URL is handed to createPublicAssetsOffline and the request
                 // still loads normally.
                 offlineFileHandler.createPublicAssetsOffline(request.getUrl().toString());
            }

        }

        return super.shouldInterceptRequest(view, request);
    }
}
