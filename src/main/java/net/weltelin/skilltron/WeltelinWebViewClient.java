/*
 * Serves matching content-file requests from encrypted local copies and lets every other request
 * load normally. On API 21 and up, shouldInterceptRequest matches the URL against a
 * /Content/.../Files/<GUID> pattern and looks up its query-stripped form in the offline index.
 * When an entry exists, it decrypts the file from the storage folder and returns it; a miss or any
 * exception falls back to the default loading. onPageFinished writes the client name and a
 * user-agent marker into the page's localStorage and calls into the host activity, which must
 * therefore be a MainActivityChrome. Links to joinsession.html are loaded in this client's own web
 * view in landscape.
 */
package net.weltelin.skilltron;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class WeltelinWebViewClient extends WebViewClient {
    private static String TAG = "SkilltronWebViewClient";
    private WebView weltelinWebView;
    private OfflineFileDataHandler offlineFileHandler;
    private Activity currentActivity;

    /**
     * Keeps the activity for preferences, orientation and the casts in onPageFinished, and builds
     * its own OfflineFileDataHandler from it.
     */
    public WeltelinWebViewClient(Activity context, WebView webView) {
        currentActivity = context;
        weltelinWebView = webView;
        offlineFileHandler = new OfflineFileDataHandler(currentActivity);
    }

    /**
     * Old API
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // find() matches anywhere in the URL, and the GUID part accepts only lowercase hex. The
        // pattern is compiled again on every request.
        Pattern pattern = Pattern.compile("/Content/?[-a-zA-Z0-9@:%._+~#=]{2,256}/Files/?[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
        Matcher patternMatch = pattern.matcher(request.getUrl().toString());
        WebResourceResponse webResourceResponse;
        if (patternMatch.find()) {
            try {
                Map<String, String> responseHeaders = new HashMap<String, String>();
                responseHeaders.put("Accept-Ranges", "bytes");
                // For ".../Files/<guid>/a.mp4?t=1", '?' becomes '!', so fileName is "a.mp4!t=1"
                // and fileNameToSearch is "/a.mp4". folderName is the second-to-last path segment,
                // here the GUID.
                String fileName = request.getUrl().toString().substring((request.getUrl().toString().lastIndexOf('/') + 1)).replace("?", "!");
                String[] splits = request.getUrl().toString().split("/");
                String folderName = splits[splits.length - 2];
                String fileNameToSearch = '/' + fileName.split("!")[0];
                // This log line looks up the full URL, query included; the lookup that decides the
                // response is the one two lines below.
                Log.d(TAG, "Offline file path" + offlineFileHandler.getKeyValueFromJsonFile("", request.getUrl().toString(), "", OfflineFileDataHandler.FileType.FILEPATH));
                String filePathUrlAfterRemovingQueryString = offlineFileHandler.extractUrlFromQueryString(request.getUrl().toString());
                // The key has the same form that FileDownloadService stores. An empty result means
                // the file is not stored locally and the request goes to the network.
                String text = offlineFileHandler.getKeyValueFromJsonFile("",filePathUrlAfterRemovingQueryString,"", OfflineFileDataHandler.FileType.FILEPATH);

                String now = DateFormat.getDateTimeInstance()
                        .format(new Date());
                Log.d(TAG,"Offline Data fetched at"+ now);
                if (text.isEmpty()) {
                    webResourceResponse = super.shouldInterceptRequest(view, request);
                } else {
                    File fileToRetrieve = new File(offlineFileHandler.getStoragePath() + File.separator + folderName + File.separator + fileNameToSearch);
                    // The decrypted stream becomes the response body, and the web view reads it.
                    InputStream fileInputStream = FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, fileToRetrieve);

                    // The status is always 200 with Accept-Ranges set, and the MIME type comes
                    // from the offline handler.
                    webResourceResponse =
                            new WebResourceResponse(offlineFileHandler.getMimeType(request.getUrl().toString()), "UTF-8", 200,
                                    "OK", responseHeaders, fileInputStream);
                }
            } catch (Exception ex) {
                // A missing file or a decryption error falls back to the default loading instead
                // of failing the request.
                ex.printStackTrace();
                webResourceResponse = super.shouldInterceptRequest(view, request);
            }
        } else {
            webResourceResponse = super.shouldInterceptRequest(view, request);
        }

        return webResourceResponse;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading : " + url);
        // Returning true tells the web view that this client handled the URL; every other URL
        // returns false and loads as usual.
        if (url.contains("joinsession.html")) {
            weltelinWebView.setVisibility(View.VISIBLE);
            weltelinWebView.loadUrl(url);
            currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return true;
        } else
            return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        setClientName();
        // A javascript: URL runs the script in the page that has just finished loading.
        weltelinWebView.loadUrl("javascript:window.localStorage.setItem('UserAgent','androidwebview')", null);
        ((MainActivityChrome) currentActivity).setNetworkStatusOnWeltelinWebView();
        ((MainActivityChrome) currentActivity).triggerBackEventOnWeltelinWebView = true;
    }

    private void setClientName() {
        SharedPreferences sharedPreferences = currentActivity.getSharedPreferences(MainActivityChrome.MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        ProductInstance myProductInstance = ProductInstance.getFromPreferences(sharedPreferences);
        // Before it goes into the script below, a name such as a'b becomes a\'b and a\b becomes
        // a\\b.
        String clientName = myProductInstance.getClientName();
        // Escape so the name cannot break out of the JavaScript string literal
        String safeClientName = clientName == null ? "" : clientName.replace("\\", "\\\\").replace("'", "\\'");

        // A missing name is stored as an empty one.
        weltelinWebView.loadUrl(String.format("javascript:window.localStorage.setItem('clientName','%s')", safeClientName), null);
    }
}
