/*
 * Hosts two Crosswalk web views stacked in one frame: a main app view, which starts visible, and a
 * second view that stays hidden until a live session page is loaded into it. onCreate configures
 * both views and gives them one shared JavaScript bridge. It picks the first page from the stored
 * product instance and registers a receiver that pushes connectivity changes into both pages as
 * JavaScript calls. Public methods that change the views post their work to the main looper. The
 * back key, volume keys, file-chooser results and notification intents are routed here. The second
 * view's visibility is the shared state that decides whether JavaScript reaches it and how back
 * presses are handled.
 */
package net.weltelin.skilltron.crosswalk;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.weltelin.skilltron.BuildConfig;
import net.weltelin.skilltron.Installation;
import net.weltelin.skilltron.MainActivity;
import net.weltelin.skilltron.NetworkUtil;
import net.weltelin.skilltron.OfflineFileDataHandler;
import net.weltelin.skilltron.ProductInstance;
import net.weltelin.skilltron.R;
import net.weltelin.skilltron.ShellAppNativeAdapter;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MainActivityCrossWalk extends MainActivity {

    /**
     * Request code that marks the file-chooser result, so onActivityResult can tell it apart from
     * results the main view handles itself.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * Name of the private SharedPreferences file that holds the product instance, the user ref and
     * the notification token.
     */
    public static String MY_PRODUCT_INSTANCE_PREF = "MyProductInstance";

    private static String MY_USER_REF = "UserRef";

    private static String NOTIFY_PREF = "notificationToken";

    /**
     * Folder under getFilesDir() that holds the installed product web app; loadProductInstance
     * builds its file URLs from it.
     */
    public static  String PRODUCT_INSTALLATION_FOLDER = "www";

    private static String TAG = "MainActivityCrossWalk";

    public BroadcastReceiver broadcastReceiver;

    public ConcealEncryptionDecryptionHandler concealEncryptionDecryptionHandler;

    private XWalkView weltelinXwalkWebView;

    private XWalkView skilltronXwalkWebView;

    /**
     * Set by openFileChooser to "file:" plus the photo file's absolute path, and read when the
     * camera returns without a data Intent.
     */
    private String mCameraPhotoPath;

    /**
     * At most one pending chooser callback; onActivityResult answers it and clears it, and a new
     * chooser answers any leftover one with null.
     */
    private ValueCallback<Uri> mFilePathCallback;

    public ProgressDialog progressBar;

    public String deviceInstallationId = "";

    public String manufacturerName = "";

    public String modelName = "";

    public OfflineFileDataHandler offlineFileHandler;

    /**
     * Reset to false when the second view is closed.
     */
    public boolean isWeltelinWebviewLoaded = false;




    /**
     * State for the hidden volume-key sequence in onKeyDown; PRESS_INTERVAL is in milliseconds,
     * compared against KeyEvent event times.
     */
    private long mUpKeyEventTime = 0;
    private long mDownKeyEventTime = 0;
    private static final int PRESS_INTERVAL = 700;
    private int downKeyTimes = 0;
    /**
     * Notification payload handed to the product page on auto sign-in; an empty string means there
     * is none to pass.
     */
    private String notificationData = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_crosswalk);
        // setWebContentsDebuggingEnabled only exists from API 19, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // FLAG_SECURE blocks screenshots and screen recording unless the build flag is exactly
        // "enabled".
        if (!BuildConfig.SCREENSHOT.equals("enabled")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        concealEncryptionDecryptionHandler = new ConcealEncryptionDecryptionHandler(this);
        SharedPreferences productInstancePrefs = this.getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        ProductInstance myProductInstance = ProductInstance.getFromPreferences(productInstancePrefs);
        deviceInstallationId = Installation.id(this);
        manufacturerName = Build.MANUFACTURER;
        modelName = Build.MODEL;
        offlineFileHandler = new OfflineFileDataHandler(this);

        if("external".equals(BuildConfig.OFFLINE_TYPE)) {
            askDiskWritePermission();
        }

        // A ready-made "notificationData" extra takes precedence. Otherwise a JSON object is built
        // from four separate extras. eventData is inserted without quotes, so it must already be
        // JSON. For example, entityId "42", eventType "new", UpdatedOn "t1" and eventData {"a":1}
        // give {"entityId":"42","eventType":"new","UpdatedOn":"t1","eventData":{"a":1}}. A missing
        // extra is formatted as null.
        Bundle extras = getIntent().getExtras();
        if (extras!= null) {
            if (extras.getString("notificationData") != null){
                notificationData = extras.getString("notificationData");
            }
            else if (extras.getString("entityId") != null){
                String notificationJsonString =
                        String.format("{\"entityId\":\"%s\",\"eventType\":\"%s\",\"UpdatedOn\":\"%s\",\"eventData\":%s}",
                                extras.getString("entityId"), extras.getString("eventType"), extras.getString("UpdatedOn"), extras.getString("eventData"));

                notificationData = offlineFileHandler.toBase64EncodedJSONString(notificationJsonString);
            }
        }

        // These are process-wide Crosswalk preferences and are set before either XWalkView is
        // constructed below.
        XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
        XWalkPreferences.setValue("remote-debugging", BuildConfig.DEBUG);
        XWalkPreferences.setValue("allow-universal-access-from-file", true);

        XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, true);

        skilltronXwalkWebView = new XWalkView(this,this);

        weltelinXwalkWebView = new XWalkView(this,this);

        // The second view is added after the main one, so FrameLayout draws it on top once it is
        // made visible.
        weltelinXwalkWebView.setVisibility(View.INVISIBLE);

        FrameLayout skilltronFrame = findViewById(R.id.skilltronview);
        skilltronFrame.addView(skilltronXwalkWebView);
        skilltronFrame.addView(weltelinXwalkWebView);
        // Only the main view gets the extra user-agent marker appended to its default string.
        skilltronXwalkWebView.setUserAgentString(skilltronXwalkWebView.getUserAgentString() + " WeltelinWebView");

        ShellAppNativeAdapter shellAppNativeAdapter = new ShellAppNativeAdapter(this);
        // One adapter instance is exposed under the same name in both pages, so either page
        // reaches the same native object.
        skilltronXwalkWebView.addJavascriptInterface(shellAppNativeAdapter, "NativePlatformAdapter");
        weltelinXwalkWebView.addJavascriptInterface(shellAppNativeAdapter, "NativePlatformAdapter");

        offlineFileHandler.getStoragePath();
        initializeWebViews();
        // With nothing stored, the shell page gets a ref built from the built-in instance JSON.
        // With a stored instance, the ref comes from the stored one.
        if (myProductInstance == null) {
            if(!"{'name': 'Sample Course','url': 'https://course.example','apiUrl': 'https://api.example'}".isEmpty()) {
                ProductInstance productInstanceToFetch = ProductInstance.getFromJson("{'name': 'Sample Course','url': 'https://course.example','apiUrl': 'https://api.example'}");
                skilltronXwalkWebView.load(String.format("file:///android_asset/ShellWebApp/index.html?ref=%s", productInstanceToFetch.toBase64EncodedJSONString()), "");
            }
            else {
                skilltronXwalkWebView.loadAppFromManifest("file:///android_asset/manifest.json",null);
            }
        }
        else {
            skilltronXwalkWebView.load(String.format("file:///android_asset/ShellWebApp/index.html?ref=%s", myProductInstance.toBase64EncodedJSONString()), "");
        }

        // Each connectivity or Wi-Fi change updates both pages. The call for the second view is
        // dropped while that view is hidden.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                setNetworkStatusOnWeltelinWebView();
                setNetworkStatusOnSkilltronWebView();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The receiver stays registered for the activity's lifetime and is removed in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or any result when no chooser is pending, are passed
        // to the main view so Crosswalk can handle its own requests.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            skilltronXwalkWebView.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = Uri.parse(mCameraPhotoPath);
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = Uri.parse(dataString);
                }
            }
        }

        // Clearing the callback stops it from being answered twice.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
        return;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Parses the extras the same way onCreate does but only updates the field. The new payload
        // is used the next time loadProductInstance runs.
        Bundle extras = intent.getExtras();
        if (extras!= null) {
            if (extras.getString("notificationData") != null){
                notificationData = extras.getString("notificationData");
            }
            else if (extras.getString("entityId") != null){
                String notificationJsonString =
                        String.format("{\"entityId\":\"%s\",\"eventType\":\"%s\",\"UpdatedOn\":\"%s\",\"eventData\":%s}",
                                extras.getString("entityId"), extras.getString("eventType"), extras.getString("UpdatedOn"), extras.getString("eventData"));

                notificationData = offlineFileHandler.toBase64EncodedJSONString(notificationJsonString);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate reached the point where the
        // receiver is created.
        if (broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
        }
    }

    protected void setNetworkStatusOnWeltelinWebView(){
        int conn = NetworkUtil.getConnectivityStatus(getApplicationContext());
        // Connected statuses report online, not connected reports offline, any other status is not reported
        if (conn == NetworkUtil.TYPE_WIFI || conn == NetworkUtil.TYPE_MOBILE) {
            // Produces the call text Weltelin.NativeAppHelper.setNetworkStatus(true); the false
            // branch sends the same call with false.
            executeJavascriptOnWeltelin(String.format("%s(%s)", "Weltelin.NativeAppHelper.setNetworkStatus", true));
        } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
            executeJavascriptOnWeltelin(String.format("%s(%s)", "Weltelin.NativeAppHelper.setNetworkStatus", false));
        }
    }

    protected void setNetworkStatusOnSkilltronWebView(){
        int conn = NetworkUtil.getConnectivityStatus(getApplicationContext());
        // Connected statuses report online, not connected reports offline, any other status is not reported
        if (conn == NetworkUtil.TYPE_WIFI || conn == NetworkUtil.TYPE_MOBILE) {
            executeJavascriptOnSkilltron(String.format("%s(%s)", "Skilltron.app.NativeAppHelper.setNetworkStatus", true));
        } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
            executeJavascriptOnSkilltron(String.format("%s(%s)", "Skilltron.app.NativeAppHelper.setNetworkStatus", false));
        }
    }

    private void initializeWebViews() {

        // The main view's resource client is also given the second view, so it can act on both.
        weltelinXwalkWebView.setResourceClient(new WeltelinWebViewClientCrossWalk(weltelinXwalkWebView,this){

        });

        skilltronXwalkWebView.setResourceClient(new SkilltronWebViewClientCrosswalk(skilltronXwalkWebView,this,weltelinXwalkWebView){

        });

        // Downloads started in the main page go to the system DownloadManager. They are saved in
        // the public Downloads folder under the name guessFileName derives from the URL,
        // Content-Disposition and MIME type. A notification is shown when each download completes.
        skilltronXwalkWebView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));
                String fileName = URLUtil.guessFileName(url, contentDisposition,
                        mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                // The page's loading mask is hidden, because the page gets no response of its own
                // once the download is handed off.
                executeJavascriptOnSkilltron("Skilltron.app.AppHelper.hideLoadingMask();");
                Toast.makeText(getApplicationContext(), "Downloading File",
                        Toast.LENGTH_LONG).show();
            }
        });

        skilltronXwalkWebView.setUIClient(new UIClient(skilltronXwalkWebView));
    }

    /**
     * Builds a minimal instance JSON with only a name and the given URL, concatenated as is. The
     * reload is posted to the main looper so it can be called from any thread.
     */
    public void resetProductInstance(String productInstanceURL) {
        final String  productInstanceString = "{'name':'New Instance','url':'" + productInstanceURL  + "'}";
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                ProductInstance productInstanceToFetch = ProductInstance.getFromJson(productInstanceString);
                skilltronXwalkWebView.load(String.format("file:///android_asset/ShellWebApp/index.html?ref=%s", productInstanceToFetch.toBase64EncodedJSONString()), "");
            }
        });
    }

    /**
     * Back key handling. While the main view is visible, only ACTION_DOWN goes to super, which
     * leads to onKeyDown. While the second view is visible, back either closes it or is forwarded
     * to its page. These paths return false unless super handled the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean returnToSuper = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            int weltelinVisibility = weltelinXwalkWebView.getVisibility();
            int skilltronVisibility = skilltronXwalkWebView.getVisibility();
            if (skilltronVisibility == View.VISIBLE && event.getAction() == KeyEvent.ACTION_DOWN) {
                returnToSuper = super.dispatchKeyEvent(event);
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && weltelinVisibility == View.VISIBLE) {
                String currentURL = weltelinXwalkWebView.getUrl();
                // A view still opening its page has no URL yet; the back key closes it like a session.
                if (currentURL == null || currentURL.contains("joinsession")) {
                    this.closeWeltelinWebView();
                }
                else if (triggerBackEventOnWeltelinWebView) {
                    // The flag is cleared first, so repeated key events (down and up) notify the
                    // page only once until the flag is set true again.
                    triggerBackEventOnWeltelinWebView = false;
                    executeJavascriptOnWeltelin(String.format("%s()", "Weltelin.NativeAppHelper.onBackKeyPressed"));
                }
            }
        } else {
            returnToSuper = super.dispatchKeyEvent(event);
        }
        return returnToSuper;
    }

    /**
     * Loading about:blank stops the session page before the views swap back; this runs on the main
     * looper.
     */
    public void closeWeltelinWebView(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                weltelinXwalkWebView.load("about:blank", null);
                weltelinXwalkWebView.setVisibility(View.INVISIBLE);
                skilltronXwalkWebView.setVisibility(View.VISIBLE);
                isWeltelinWebviewLoaded = false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes one step back in the main view's own history when it can; otherwise it falls
        // to the last branch.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && skilltronXwalkWebView.getNavigationHistory().canGoBack()){
            skilltronXwalkWebView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            result = true;
        }
        else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            result = true;
            // Each volume-down press while upKeyTimes is exactly 4 stamps the time and adds one to
            // downKeyTimes. When upKeyTimes is over 4, the stamp gives a difference of 0 and
            // upKeyTimes is reset: 5 becomes 0. When upKeyTimes is under 4, a press within 700 ms
            // of the last stamp resets it.
            if (upKeyTimes >= 4) {
                mUpKeyEventTime = 0;
                mDownKeyEventTime = event.getEventTime();
            }
            if ((event.getEventTime() - mDownKeyEventTime) < PRESS_INTERVAL) {
                if (upKeyTimes == 4) {
                    downKeyTimes++;
                }
                else {
                    upKeyTimes = 0;
                }
            }
            Log.d("Key code count", "Uptime" + upKeyTimes + "- Downkeytime" + downKeyTimes);
            // After four volume-up counts and four volume-down presses, all counters reset and the
            // settings options open.
            if (upKeyTimes >= 4 && downKeyTimes >= 4) {
                mDownKeyEventTime = 0;
                upKeyTimes = 0;
                downKeyTimes = 0;
                showSettingsOptions();

            }
        }
        else {
            // Volume-up is always consumed here and returns true without reaching super.
            result = KeyEvent.KEYCODE_VOLUME_UP == keyCode || super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * Saves the instance, then pushes device identifiers into both pages' localStorage, and loads
     * the product only when asked.
     */
    public void storeProductInstancePreference(ProductInstance productInstance, boolean loadProduct) {
        SharedPreferences productInstancePrefs = this.getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        productInstance.setIntoPreferences(productInstancePrefs);
        getDeviceIdAndWriteToLocalStorage();
        if (loadProduct) {
            loadProductInstance();
        }
    }

    /**
     * Picks the start page on the main looper. A stored user ref opens the installed app's
     * autoSignIn route, with the notification payload when there is one. Without a ref, the
     * build's INITIAL_URL is used unless it is "default", in which case the installed index.html
     * is loaded.
     */
    public void loadProductInstance() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                String urlToLoad;
                SharedPreferences productInstancePrefs = MainActivityCrossWalk.this.getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
                String userRef = productInstancePrefs.getString(MY_USER_REF, "");
                if (!TextUtils.isEmpty(userRef)) {

                    if (notificationData != null && !notificationData.isEmpty()) {
                        String notificationDataEncoded = "";
                        try {
                            // URL-encoding turns characters such as '/', '+' and '=' into %2F, %2B
                            // and %3D, so the payload stays one segment of the hash route. For
                            // example, user ref u1 gives
                            // .../www/index.html#!/autoSignIn/u1/notification/<encoded>.
                            notificationDataEncoded = URLEncoder.encode(notificationData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        skilltronXwalkWebView.load(String.format("file:///%s/%s/index.html#!/autoSignIn/%s/notification/%s", getFilesDir().getAbsolutePath(), PRODUCT_INSTALLATION_FOLDER, userRef, notificationDataEncoded), "");
                    }
                    else {
                        skilltronXwalkWebView.load(String.format("file:///%s/%s/index.html#!/autoSignIn/%s", getFilesDir().getAbsolutePath(), PRODUCT_INSTALLATION_FOLDER, userRef), "");
                    }
                } else {
                    if (!"default".equals(BuildConfig.INITIAL_URL)) {
                        skilltronXwalkWebView.load(BuildConfig.INITIAL_URL, "");
                    }
                    else {
                        urlToLoad = String.format("file:///%s/%s/index.html", getFilesDir().getAbsolutePath(), PRODUCT_INSTALLATION_FOLDER);
                        skilltronXwalkWebView.load(urlToLoad, "");
                    }
                }
            }
        });
    }

    public void getDeviceIdAndWriteToLocalStorage() {
        SharedPreferences productInstancePrefs = this.getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        String notificationRef = productInstancePrefs.getString(NOTIFY_PREF, "");
        Log.d("Notification Token" ,notificationRef);
        // Values are placed inside single-quoted JavaScript strings. Writes to the second view go
        // through executeJavascriptOnWeltelin and are dropped while that view is hidden.
        executeJavascriptOnSkilltron("localStorage.setItem('userDeviceId','" + deviceInstallationId + "')");
        executeJavascriptOnSkilltron("localStorage.setItem('userDeviceType','" + manufacturerName + " " + modelName + "')");
        executeJavascriptOnSkilltron("localStorage.setItem('Is-Native-App',true)");
        executeJavascriptOnSkilltron("localStorage.setItem('deviceNotificationId','" + notificationRef + "')");

        executeJavascriptOnWeltelin("localStorage.setItem('deviceNotificationId','" + notificationRef + "')");
        executeJavascriptOnWeltelin("localStorage.setItem('Is-Native-App',true)");

        executeJavascriptOnWeltelin("localStorage.setItem('userDeviceId','" + deviceInstallationId + "')");
        executeJavascriptOnWeltelin("localStorage.setItem('userDeviceType','" + manufacturerName + " " + modelName + "')");

        // This write loads into the second view directly, so it runs whether or not that view is
        // visible.
        weltelinXwalkWebView.load( "javascript:window.localStorage.setItem('UserAgent','androidwebview')", null);

    }

    public void removeNotificationId() {
        executeJavascriptOnSkilltron("localStorage.removeItem('deviceNotificationId');");
    }

    /**
     * Runs script by loading a javascript: URL into the main view; no result comes back to native
     * code.
     */
    public void executeJavascriptOnSkilltron(final String jsStringToEval) {
        Log.d(TAG, "Exec JS: " + "javascript:" + jsStringToEval);
        this.skilltronXwalkWebView.load("javascript:"+jsStringToEval, null);
    }

    /**
     * Script for the second view runs only while it is visible; otherwise the call is silently
     * ignored.
     */
    public void executeJavascriptOnWeltelin(final String jsStringToEval) {
        int weltelinVisibility = weltelinXwalkWebView.getVisibility();
        if (weltelinVisibility == View.VISIBLE) {
            Log.d(TAG, "Exec JS: " + "javascript:" + jsStringToEval);
            this.weltelinXwalkWebView.load("javascript:" + jsStringToEval, null);
        }
    }

    /**
     * The query is appended as a path under API_INSTALLATION_FOLDER in the files dir. The second
     * view is shown, the main view is hidden and the screen is forced to landscape before the page
     * loads.
     */
    public void loadLiveSessionUrl(final String query) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                String urlToLoad =
                        String.format("file:///%s/%s/%s", getFilesDir().getAbsolutePath(), API_INSTALLATION_FOLDER, query);
                weltelinXwalkWebView.setVisibility(View.VISIBLE);
                skilltronXwalkWebView.setVisibility(View.INVISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                weltelinXwalkWebView.load(urlToLoad, null);
            }
        });
    }

    /**
     * Web chrome client for the main view; it supplies the file chooser whose result comes back
     * through onActivityResult.
     */
    public class UIClient extends XWalkUIClient {

        public UIClient(XWalkView view) {
            super(view);
        }

        @Override
        public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {

            // A leftover callback is answered with null first, so the earlier page request is not
            // left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = uploadFile;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = offlineFileHandler.createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                Log.e(TAG, "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The stored path is what onActivityResult returns when the camera app sends back
                // no data Intent.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                // Without a photo file, the camera option is removed.
                takePictureIntent = null;
            }

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
            } else {
                // An empty array means neither camera nor video capture is offered, only the
                // content picker.
                intentArray = new Intent[0];
            }

            // Any openable file type can be picked; the camera and video intents appear as extra
            // choices in the same chooser.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        }

    }

}
