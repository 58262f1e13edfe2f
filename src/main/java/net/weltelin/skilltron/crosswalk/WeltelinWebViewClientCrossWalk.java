/*
 * Crosswalk resource client that serves decrypted offline copies of content files to the web view
 * and writes values into the page's localStorage after each load. shouldInterceptLoadRequest
 * matches content-file URLs and asks OfflineFileDataHandler for an offline path. If there is one,
 * it builds a local file from the URL's folder and file names and returns it decrypted. With no
 * path, a non-matching URL or any exception, the superclass handles the request. onLoadFinished
 * casts the activity to MainActivityCrossWalk, so the two-argument constructor with such an
 * activity is required.
 */
package net.weltelin.skilltron.crosswalk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import net.weltelin.skilltron.FileEncryptDecryptHandler;
import net.weltelin.skilltron.OfflineFileDataHandler;
import net.weltelin.skilltron.ProductInstance;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class WeltelinWebViewClientCrossWalk extends XWalkResourceClient {

    private static String TAG = "WeltelinWebViewClientCrossWalk";
    /**
     * Set only by the two-argument constructor.
     */
    private OfflineFileDataHandler offlineFileHandler;
    private Activity currentActivity;
    private XWalkView weltelinXwalkWebView;

    /**
     * Leaves the handler, activity and view null, yet both callbacks dereference them.
     */
    public WeltelinWebViewClientCrossWalk(XWalkView view) {
        super(view);

    }

    public WeltelinWebViewClientCrossWalk(XWalkView view, Activity activity) {
        super(view);
        offlineFileHandler = new OfflineFileDataHandler(activity);
        currentActivity = activity;
        weltelinXwalkWebView = view;
    }

    /**
     * Runs after every page load, in this order: client name, network status, enabling back
     * handling, then the UserAgent marker.
     */
    @Override
    public void onLoadFinished(XWalkView view, String url) {
        super.onLoadFinished(view, url);

        setClientName();

        ((MainActivityCrossWalk) currentActivity).setNetworkStatusOnWeltelinWebView();

        //Enabling back event actions once the webview is loaded
        ((MainActivityCrossWalk) currentActivity).triggerBackEventOnWeltelinWebView = true;
        // A javascript: URL runs the script in the current page instead of navigating away.
        weltelinXwalkWebView.load("javascript:window.localStorage.setItem('UserAgent','androidwebview')", null);
    }

    @Override
    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {

        Pattern contentFilesPatternMatch = Pattern.compile("/Content/?[-a-zA-Z0-9@:%._+~#=]{2,256}/Files/?[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
        Matcher patternMatch = contentFilesPatternMatch.matcher(url);
        String fileName = "";
        WebResourceResponse webResourceResponse = null;
        if (patternMatch.find()) {
            try {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept-Ranges", "bytes");

                /*
                * Getting file name and the folder name from the requested content url
                * */
                fileName = url.substring(url.lastIndexOf('/') + 1);

                /*
                * Cutting the query string off the file name from the requested url
                * */
                fileName = fileName.replace("?", "!");
                // Cuts off the query, so "x.js?v=2" becomes "x.js". A name without '?' is kept
                // whole. Any '!' already in the name also cuts it there.
                String fileNameToSearch = fileName.split("!")[0];


                //Set folder name
                String[] splits = url.split("/");
                // Takes the second-to-last segment of the full URL: "…/guid/x.js?v=2" gives
                // "guid". A '/' inside the query string would shift this.
                String folderName = splits[splits.length - 2];
                // The leading slash plus File.separator yields a doubled separator, which
                // java.io.File collapses.
                fileNameToSearch = "/" + fileNameToSearch;

                //Get the offline file path for the particular file accessed by browser
                String offlineFilePath = offlineFileHandler.getKeyValueFromJsonFile("",
                        offlineFileHandler.extractUrlFromQueryString(url),
                        "", OfflineFileDataHandler.FileType.FILEPATH);

                //If offline file is not present
                if (offlineFilePath.isEmpty()) {
                    // An empty path means no offline copy exists, so the default loading is used.
                    webResourceResponse = super.shouldInterceptLoadRequest(view, url);
                } else {
                    //If offline file is present

                    //File location
                    File file = new File(offlineFileHandler.getStoragePath() + File.separator + folderName
                            + File.separator + fileNameToSearch);

                    // The MIME type comes from the URL and the encoding is fixed to UTF-8.
                    InputStream decryptedFileInputStream = FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, file);

                    //Sending the decrypted file to the WebView
                    webResourceResponse = new WebResourceResponse(offlineFileHandler.getMimeType(url), "UTF-8",
                            decryptedFileInputStream);
                }

            } catch (Exception ex) {
                // Any failure, such as a missing file or a decryption error, falls back to the
                // default handling of the request.
                ex.printStackTrace();
                webResourceResponse = super.shouldInterceptLoadRequest(view, url);
            }
        } else {
            webResourceResponse = super.shouldInterceptLoadRequest(view, url);

        }

        return webResourceResponse;
    }

    /**
     * Reads the ProductInstance saved in shared preferences and copies its client name into the
     * page's localStorage.
     */
    private void setClientName() {
        //Set Product Instance details in local storage
        SharedPreferences myProductInstancePref = currentActivity.getSharedPreferences(
                        MainActivityCrossWalk.MY_PRODUCT_INSTANCE_PREF,
                        Context.MODE_PRIVATE);
        ProductInstance myProductInstance = ProductInstance.getFromPreferences
                (myProductInstancePref);
        String clientName = myProductInstance.getClientName();
        // Escape the name so it stays inside the JavaScript string literal
        String escapedClientName = clientName == null ? "" : clientName.replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // Escaping backslash, quote and line breaks keeps the name inside the single-quoted
        // literal. A null name is stored as an empty string.
        weltelinXwalkWebView.load(String.format("javascript:window.localStorage.setItem('clientName'" +
                ",'%s')", escapedClientName), null);
    }
}
