/*
 * Hosts two WebViews in one activity: skilltronWebView runs the shell web app, and weltelinWebView
 * is shown in landscape for pages loaded through loadLiveSessionUrl. onCreate reads the stored
 * product instance and any notification extras, calls initializeWebViews, then loads the bundled
 * shell page with the instance passed as a ref parameter; storeProductInstancePreference and
 * loadProductInstance later switch skilltronWebView to the app installed under the files
 * directory. Native code reaches page scripts through javascript: URLs, and pages reach native
 * code through one shared NativePlatformAdapter object. A connectivity receiver, key handling for
 * back and volume down, and the file chooser that finishes in onActivityResult all work on these
 * same two views. initializeWebViews must run before any load or script call, because it is what
 * assigns both view fields.
 */
package net.weltelin.skilltron;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Works alongside the upKeyTimes, triggerBackEventOnWeltelinWebView, isWeltelinWebviewLoaded and
 * API_INSTALLATION_FOLDER members, which it uses but does not declare.
 */
public class MainActivityChrome extends MainActivity {

    /**
     * Both request codes are 1, so a result with request code 1 can match either branch of
     * onActivityResult, depending on the platform level.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Folder under getFilesDir() that loadProductInstance loads index.html from, for example
     * <filesDir>/www/index.html.
     */
    public static String PRODUCT_INSTALLATION_FOLDER = "www";
    /**
     * Name of the private preferences file that holds the product instance, the notification token
     * key and the user reference key.
     */
    public static String MY_PRODUCT_INSTANCE_PREF = "MyProductInstance";

    private WebView skilltronWebView;
    private WebView weltelinWebView;
    /**
     * A "file:" URI string for the image file handed to the camera app; onActivityResult returns
     * it when the chooser result carries no intent.
     */
    private String mCameraPhotoPath;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending WebView file-chooser callback; it is set in onShowFileChooser and cleared once
     * onActivityResult has delivered a value, so a value is delivered to each callback only once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private static String TAG = "MainActivityChrome";
    public OfflineFileDataHandler offlineFileHandler;
    /**
     * Empty until onCreate fills it; getDeviceIdAndWriteToLocalStorage copies it, together with
     * the manufacturer and model, into both views' localStorage.
     */
    public String deviceInstallationId = "";
    public String manufacturerName = "";
    public String modelName = "";
    /**
     * Key in the MY_PRODUCT_INSTANCE_PREF file that is read as deviceNotificationId; a missing key
     * yields an empty string.
     */
    private static String NOTIFY_PREF = "notificationToken";
    /**
     * Key whose non-empty value makes loadProductInstance open the autoSignIn route.
     */
    private static String MY_USER_REF = "UserRef";
    /**
     * Created and registered in initializeWebViews, then unregistered in onDestroy; the null check
     * there covers a failure before registration.
     */
    public BroadcastReceiver broadcastReceiver;
    public ProgressDialog progressBar;

    private long mUpKeyEventTime = 0;
    private long mDownKeyEventTime = 0;
    /**
     * Window in milliseconds, compared against the time since mDownKeyEventTime in the volume-down
     * key sequence.
     */
    private static final int PRESS_INTERVAL = 700;
    /**
     * Counts volume-down presses made while upKeyTimes is exactly 4; reaching 4 opens the settings
     * options.
     */
    private int downKeyTimes = 0;
    private Timer timer;

    /**
     * Notification payload taken from the launching or a later intent; when it is empty,
     * loadProductInstance uses the plain autoSignIn route without a notification segment.
     */
    private String notificationData = "";

    /**
     * Sets up the window and device fields, captures any notification payload, builds both
     * WebViews, and loads the bundled shell page so that it receives the product instance it
     * should start with.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of WebView contents is on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        // Set FLAG_SECURE unless the screen capture behaviour is "disabled".
        String screenCaptureBehaviour = "enabled";
        // The behaviour value is the literal "enabled", so this branch runs and FLAG_SECURE is
        // set, which keeps the window out of screenshots and non-secure displays.
        if (!"disabled".equals(screenCaptureBehaviour))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        SharedPreferences myPrefs = getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        // Returns null when nothing has been stored yet; that case selects the built-in default
        // instance below.
        ProductInstance defaultProductInstance = ProductInstance.getFromPreferences(myPrefs);

        deviceInstallationId = Installation.id(this);
        manufacturerName = Build.MANUFACTURER;
        modelName = Build.MODEL;
        this.offlineFileHandler = new OfflineFileDataHandler(this);

        // askDiskWritePermission is called only for an "external" offline type on Lollipop and
        // later; older releases call getStoragePath directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ("external".equals(BuildConfig.OFFLINE_TYPE))
            {
                askDiskWritePermission();
            }
        } else {
            offlineFileHandler.getStoragePath();
        }

        Intent notificationIntent = getIntent();
        Bundle notificationExtras = notificationIntent.getExtras();
        // A direct notificationData extra wins; otherwise the separate entityId, eventType,
        // UpdatedOn and eventData extras are rebuilt into one JSON object.
        if (notificationExtras != null) {
            if (notificationExtras.getString("notificationData") != null) {
                notificationData = notificationExtras.getString("notificationData");
            } else if (notificationExtras.getString("entityId") != null) {
                // eventData is inserted without quotes, so it must already be JSON text; for
                // example, entityId 42, eventType update, UpdatedOn t and eventData {"a":1} give
                // {"entityId":"42","eventType":"update","UpdatedOn":"t","eventData":{"a":1}}. A
                // missing extra is formatted as null.
                String jsonString = String.format("{\"entityId\":\"%s\",\"eventType\":\"%s\",\"UpdatedOn\":\"%s\",\"eventData\":%s}",
                        notificationExtras.getString("entityId"),
                        notificationExtras.getString("eventType"),
                        notificationExtras.getString("UpdatedOn"),
                        notificationExtras.getString("eventData"));
                // The rebuilt JSON goes through the same toBase64EncodedJSONString step that the
                // product instance ref uses, so it is stored here in that encoded form.
                notificationData = offlineFileHandler.toBase64EncodedJSONString(jsonString);
            }
        }

        // Trigger Initialize webviews
        initializeWebViews();

        // The %s slot receives the product instance's encoded JSON as the ref query parameter that
        // the shell page reads.
        String skilltronUriFormat = "file:///android_asset/ShellWebApp/index.html?ref=%s";

        if (defaultProductInstance == null) {
            String defaultInstanceString = "{'name': 'Sample Product','url': 'https://app.example','apiUrl': 'https://api.example'}";
            // The default instance string is a non-empty literal, so the ref parameter is added on
            // this path.
            if (!defaultInstanceString.isEmpty()) {
                ProductInstance productInstance = ProductInstance.getFromJson(defaultInstanceString);
                skilltronWebView.loadUrl(String.format(skilltronUriFormat, productInstance.toBase64EncodedJSONString()));
            } else {
                skilltronWebView.loadUrl("file:///android_asset/ShellWebApp/index.html");
            }
        } else {
            // A stored instance is passed to the shell page in the same ref form as the default
            // one.
            skilltronWebView.loadUrl(String.format(skilltronUriFormat, defaultProductInstance.toBase64EncodedJSONString()));
        }
    }

    /**
     * Only updates notificationData and does not reload anything; the new payload takes effect the
     * next time loadProductInstance runs.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.getString("notificationData") != null) {
                notificationData = extras.getString("notificationData");
            } else if (extras.getString("entityId") != null) {
                String jsonString = String.format("{\"entityId\":\"%s\",\"eventType\":\"%s\",\"UpdatedOn\":\"%s\",\"eventData\":%s}",
                        extras.getString("entityId"),
                        extras.getString("eventType"),
                        extras.getString("UpdatedOn"),
                        extras.getString("eventData"));
                notificationData = offlineFileHandler.toBase64EncodedJSONString(jsonString);
            }
        }
    }

    /**
     * Builds a minimal instance JSON from the given URL and reloads the shell page with it as ref;
     * posting to the main looper lets callers on any thread use it, because the WebView must be
     * touched on the UI thread.
     */
    public void resetProductInstance(final String productInstanceURL) {
        // The URL is concatenated into a single-quoted JSON-like string, so it is expected to
        // contain no quote characters.
        final String productInstanceString = "{'name':'New Instance','url':'" + productInstanceURL + "'}";
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                ProductInstance productInstance = ProductInstance.getFromJson(productInstanceString);

                // Load the url in skilltron
                String skilltronUriFormat = "file:///android_asset/ShellWebApp/index.html?ref=%s";
                skilltronWebView.loadUrl(String.format(skilltronUriFormat, productInstance.toBase64EncodedJSONString()));
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (broadcastReceiver != null) {
            // Pairs with the registerReceiver call in initializeWebViews.
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Configures both views, wires their clients, the download and permission handlers, the
     * connectivity receiver and the shared NativePlatformAdapter object; it runs once from
     * onCreate, before any URL is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebViews() {

        // Setup
        weltelinWebView = findViewById(R.id.weltelinWebview);
        // Settings
        WebSettings weltelinWebViewSettings = weltelinWebView.getSettings();

        // Enable javascript
        weltelinWebViewSettings.setJavaScriptEnabled(true);
        // Enable file access
        weltelinWebViewSettings.setAllowUniversalAccessFromFileURLs(true);

        // Together with the wide viewport, this lays out pages zoomed out to fit the screen width.
        weltelinWebView.getSettings().setLoadWithOverviewMode(true);
        weltelinWebView.getSettings().setUseWideViewPort(true);
        // Scroll settings
        weltelinWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        weltelinWebView.setScrollbarFadingEnabled(true);
        // For storage
        weltelinWebViewSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows http content inside pages loaded over https or from files.
            weltelinWebViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        weltelinWebViewSettings.setMediaPlaybackRequiresUserGesture(true);
        weltelinWebViewSettings.setUseWideViewPort(true);
        weltelinWebViewSettings.setLoadWithOverviewMode(true);
        // WeltelinWebViewClient is handed this activity and the view it serves.
        weltelinWebView.setWebViewClient(new WeltelinWebViewClient(this, weltelinWebView) {});

        // Setup
        skilltronWebView = findViewById(R.id.skilltronWebview);

        // Settings
        WebSettings skilltronWebViewSettings = skilltronWebView.getSettings();

        // Enable javascript
        skilltronWebViewSettings.setJavaScriptEnabled(true);

        // For storage
        skilltronWebViewSettings.setDomStorageEnabled(true);
        skilltronWebViewSettings.setLoadWithOverviewMode(true);
        skilltronWebViewSettings.setPluginState(WebSettings.PluginState.ON);

        // Enable mixed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            skilltronWebViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Require user gesture for audio.
        skilltronWebViewSettings.setMediaPlaybackRequiresUserGesture(true);
        // Enable file access
        skilltronWebViewSettings.setAllowUniversalAccessFromFileURLs(true);
        // Cached resources are used even when they have expired, and the network is used only when
        // nothing is cached.
        skilltronWebViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        skilltronWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        skilltronWebViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Appending " WeltelinWebView" to the default user agent lets the loaded pages detect that
        // they run inside this shell.
        String userAgentString = skilltronWebViewSettings.getUserAgentString() + " WeltelinWebView";
        skilltronWebViewSettings.setUserAgentString(userAgentString);

        // weltelinWebView is already assigned at this point, so the skilltron client receives a
        // reference to both views.
        skilltronWebView.setWebViewClient(
                new SkilltronWebViewClient(this, this.skilltronWebView, this.weltelinWebView) {});

        // Attach listeners
        skilltronWebView.setDownloadListener(new DownloadListener() {
            // Hands the download to DownloadManager instead of loading it in the view; the content
            // length argument is not used.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long l) {

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Derives the file name from the URL, the Content-Disposition header and the MIME
                // type.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads directory, and the notification stays visible
                // after the download completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                // Clears the page's loading mask, because the page no longer loads anything for
                // this request.
                executeJavascriptOnSkilltron("Skilltron.app.AppHelper.hideLoadingMask();");
                Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_LONG).show();

            }
        });

        // Enable WebChromeClient for FileChooser
        skilltronWebView.setWebChromeClient(new ChromeClient());

        // Handles page requests for media capture in the live-session view.
        weltelinWebView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Runs the decision on the UI thread.
                MainActivityChrome.this.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String[] requestedResources = request.getResources();
                            ArrayList<String> permissions = new ArrayList<String>();
                            // Only camera and microphone resources are kept; any other requested
                            // resource is left out of the grant.
                            for (int i = 0; i < requestedResources.length; i++) {
                                if (requestedResources[i].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                                    permissions.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                                } else if (requestedResources[i].equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                                    permissions.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                                }
                            }
                            // When neither resource was requested, grant is called with an empty
                            // array.
                            request.grant(permissions.toArray(new String[0]));
                        }
                    }
                });
            }
        });

        // Each connectivity or Wi-Fi state broadcast pushes the current online state into both
        // views.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setNetworkStatusOnWeltelinWebView();
                setNetworkStatusOnSkilltronWebView();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);

        // Set the js interface
        ShellAppNativeAdapter shellAppNativeAdapter = new ShellAppNativeAdapter(MainActivityChrome.this);
        // The same adapter instance serves both views under the name NativePlatformAdapter, so any
        // state it holds is shared by both pages.
        skilltronWebView.addJavascriptInterface(shellAppNativeAdapter, "NativePlatformAdapter");
        weltelinWebView.addJavascriptInterface(shellAppNativeAdapter, "NativePlatformAdapter");
    }

    /**
     * Maps the connectivity type to a boolean and calls the page helper, for example
     * Weltelin.NativeAppHelper.setNetworkStatus(true) for Wi-Fi or mobile data.
     */
    protected void setNetworkStatusOnWeltelinWebView() {
        int networkType = NetworkUtil.getConnectivityStatus(getApplicationContext());

        switch (networkType) {
            case NetworkUtil.TYPE_WIFI:
            case NetworkUtil.TYPE_MOBILE:
                executeJavascriptOnWeltelin(String.format("%s(%s)", "Weltelin.NativeAppHelper.setNetworkStatus", true));
                break;
            case NetworkUtil.TYPE_NOT_CONNECTED:
                // executeJavascriptOnWeltelin drops the call while the view is hidden, so a hidden
                // live-session page does not receive status changes.
                executeJavascriptOnWeltelin(String.format("%s(%s)", "Weltelin.NativeAppHelper.setNetworkStatus", false));
                break;
            // Any other connectivity type leaves the page's status unchanged.
            default:
                break;
        }
    }

    /**
     * Same mapping as for weltelinWebView, but the script is always sent, because
     * executeJavascriptOnSkilltron has no visibility check; other types are ignored.
     */
    private void setNetworkStatusOnSkilltronWebView() {
        int networkType = NetworkUtil.getConnectivityStatus(getApplicationContext());

        switch (networkType) {
            case NetworkUtil.TYPE_WIFI:
            case NetworkUtil.TYPE_MOBILE:
                executeJavascriptOnSkilltron(String.format("%s(%s)", "Skilltron.app.NativeAppHelper.setNetworkStatus", true));
                break;
            case NetworkUtil.TYPE_NOT_CONNECTED:
                executeJavascriptOnSkilltron(String.format("%s(%s)", "Skilltron.app.NativeAppHelper.setNetworkStatus", false));
                break;
        }
    }

    /**
     * Back closes or notifies the visible live-session view, otherwise navigates skilltron
     * history; volume down drives the hidden settings sequence, and volume up is consumed.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        boolean rval = true;
        // A visible weltelinWebView takes priority over skilltron history for the back key.
        int visibility = weltelinWebView.getVisibility();

        if (keyCode == KeyEvent.KEYCODE_BACK && visibility == View.VISIBLE) {
            String url = weltelinWebView.getUrl();
            // A view still opening its page has no URL yet; the back key closes it like a session.
            if (url == null || url.indexOf("joinsession") != -1) {
                // Loading about:blank stops the live-session page before the view is hidden; the
                // same steps appear in closeWeltelinWebView.
                weltelinWebView.loadUrl("about:blank");
                weltelinWebView.setVisibility(View.INVISIBLE);
                skilltronWebView.setVisibility(View.VISIBLE);
                isWeltelinWebviewLoaded = false;
            } else if (triggerBackEventOnWeltelinWebView) {
                // The flag is cleared before the page is notified, so further back presses are
                // ignored until something sets it true again.
                triggerBackEventOnWeltelinWebView = false;
                executeJavascriptOnWeltelin(String.format("%s()", "Weltelin.NativeAppHelper.onBackKeyPressed"));
            }
            // Restores sensor rotation after the landscape lock set in loadLiveSessionUrl; the key
            // is always consumed here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            return rval;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && skilltronWebView.canGoBack()) {
            skilltronWebView.goBack();
        } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            // Key sequence that opens the settings options
            if (upKeyTimes >= 4) {
                // Once upKeyTimes has reached 4, each press stamps mDownKeyEventTime with its own
                // time, so the interval check below sees a difference of 0.
                mUpKeyEventTime = 0;
                mDownKeyEventTime = event.getEventTime();
            }
            // Within the window, a press counts only when upKeyTimes is exactly 4; any other count
            // resets upKeyTimes to 0, for example a press at upKeyTimes 2 within 700 ms of the
            // last stamp.
            if ((event.getEventTime() - mDownKeyEventTime) < PRESS_INTERVAL) {
                if (upKeyTimes == 4) {
                    downKeyTimes++;
                } else {
                    upKeyTimes = 0;
                }
            }
            Log.d("Key code count", "Uptime" + upKeyTimes +
                    "- Downkeytime" + downKeyTimes);
            // Example: with upKeyTimes at 4, four volume-down presses raise downKeyTimes to 4; all
            // counters then reset and the settings options open.
            if (upKeyTimes >= 4 && downKeyTimes >= 4) {
                mDownKeyEventTime = 0;
                upKeyTimes = 0;
                downKeyTimes = 0;
                showSettingsOptions();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up is consumed without changing the volume.
            return true;
        } else {
            // Only keys not handled above reach the default handling.
            rval = super.onKeyDown(keyCode, event);
        }
        return rval;
    }

    /**
     * Does the same steps as the back-key close path, posted to the main looper so that it can be
     * called off the UI thread.
     */
    protected void closeWeltelinWebView() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                weltelinWebView.loadUrl("about:blank");
                weltelinWebView.setVisibility(View.INVISIBLE);
                skilltronWebView.setVisibility(View.VISIBLE);
                isWeltelinWebviewLoaded = false;
            }

        });
    }

    /**
     * Persists the instance into the shared preferences file, refreshes the device values in
     * localStorage, and loads the installed app only when startProductInstance is true.
     */
    public void storeProductInstancePreference(ProductInstance productInstance, boolean startProductInstance) {
        SharedPreferences shellAppPrefs = getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        productInstance.setIntoPreferences(shellAppPrefs);

        // Runs before loadProductInstance, so the values are written into the page that is current
        // at that moment.
        getDeviceIdAndWriteToLocalStorage();
        if (startProductInstance) {
            loadProductInstance();
        }
    }

    /**
     * Chooses the skilltron URL from the stored user reference, the pending notification and
     * BuildConfig.INITIAL_URL, and loads it on the main looper.
     */
    public void loadProductInstance() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                SharedPreferences shellAppPrefs = getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
                String userRef = shellAppPrefs.getString(MY_USER_REF, "");
                if (!TextUtils.isEmpty(userRef)) {
                    if (notificationData != null && !notificationData.isEmpty()) {
                        String uriFormat = "file:///%s/%s/index.html#!/autoSignIn/%s/notification/%s";
                        String encodedNotifyData = "";
                        try {
                            // URL-encoding keeps characters such as / and = in the payload from
                            // breaking the hash route; if encoding fails, an empty segment is
                            // used.
                            encodedNotifyData = URLEncoder.encode(notificationData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        skilltronWebView.loadUrl(String.format(uriFormat, getFilesDir().getAbsolutePath(),
                                PRODUCT_INSTALLATION_FOLDER, userRef, encodedNotifyData));
                    } else {
                        String uriFormat = "file:///%s/%s/index.html#!/autoSignIn/%s";
                        skilltronWebView.loadUrl(String.format(uriFormat, getFilesDir().getAbsolutePath(),
                                PRODUCT_INSTALLATION_FOLDER, userRef));
                    }
                } else {

                    // Without a user reference, a configured INITIAL_URL wins; the value "default"
                    // selects the installed index.html instead.
                    if (!"default".equals(BuildConfig.INITIAL_URL)) {
                        skilltronWebView.loadUrl(BuildConfig.INITIAL_URL);
                    } else {
                        String uriFormat = "file:///%s/%s/index.html";
                        String urlToLoad = String.format(uriFormat, getFilesDir().getAbsolutePath(), PRODUCT_INSTALLATION_FOLDER);
                        skilltronWebView.loadUrl(urlToLoad);
                    }
                }
            }
        });
    }

    public void loadLiveSessionUrl(final String query) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                String uriFormat = "file:///%s/%s/%s";
                String urlToLoad = String.format(uriFormat, getFilesDir().getAbsolutePath(), API_INSTALLATION_FOLDER, query);
                // The view is made visible before loading, so that later
                // executeJavascriptOnWeltelin calls pass its visibility check; the screen is
                // locked to landscape until back restores sensor rotation.
                weltelinWebView.setVisibility(View.VISIBLE);
                skilltronWebView.setVisibility(View.INVISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                weltelinWebView.loadUrl(urlToLoad);
            }
        });
    }

    /**
     * Writes the device id, manufacturer and model, the native-app marker and the notification
     * token into localStorage; the values are spliced into single-quoted script strings.
     */
    public void getDeviceIdAndWriteToLocalStorage() {
        SharedPreferences myPrefs = getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        String notificationRef = myPrefs.getString(NOTIFY_PREF, "");
        executeJavascriptOnSkilltron("localStorage.setItem('userDeviceId','" + deviceInstallationId + "')");
        executeJavascriptOnSkilltron("localStorage.setItem('userDeviceType','" + manufacturerName + " " + modelName + "')");
        executeJavascriptOnSkilltron("localStorage.setItem('Is-Native-App',true)");
        executeJavascriptOnSkilltron("localStorage.setItem('deviceNotificationId','" + notificationRef + "')");
        // These writes to weltelinWebView take effect only while that view is visible, because
        // executeJavascriptOnWeltelin skips hidden views.
        executeJavascriptOnWeltelin("localStorage.setItem('deviceNotificationId','" + notificationRef + "')");
        executeJavascriptOnWeltelin("localStorage.setItem('Is-Native-App',true)");
        executeJavascriptOnWeltelin("localStorage.setItem('userDeviceId','" + deviceInstallationId + "')");
        executeJavascriptOnWeltelin("localStorage.setItem('userDeviceType','" + manufacturerName + " " + modelName + "')");
    }

    /**
     * Removes the key only from skilltron's storage, not from weltelinWebView's.
     */
    public void removeNotificationId() {
        executeJavascriptOnSkilltron("localStorage.removeItem('deviceNotificationId');");
    }

    /**
     * Runs the script in whatever page skilltronWebView currently shows by loading it as a
     * javascript: URL; it is sent regardless of visibility.
     */
    public void executeJavascriptOnSkilltron(String jsStringToEval) {
        Log.d(TAG, "Exec JS: javascript:" + jsStringToEval);
        skilltronWebView.loadUrl("javascript:" + jsStringToEval);
    }

    public void executeJavascriptOnWeltelin(String jsStringToEval) {
        int visibility = weltelinWebView.getVisibility();
        // Scripts for a hidden live-session view are dropped, not queued.
        if (visibility == View.VISIBLE) {
            Log.d(TAG, "Exec JS: javascript:" + jsStringToEval);
            weltelinWebView.loadUrl("javascript:" + jsStringToEval);
        }
    }

    /**
     * Provides the file chooser for skilltronWebView pages.
     */
    private class ChromeClient extends WebChromeClient {

        /**
         * Offers a chooser that opens any openable file type, and adds camera and camcorder
         * entries when an image file could be created; returning true tells the WebView that the
         * result arrives through mFilePathCallback.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Callback to the previous
            if (mFilePathCallback != null) {
                // An earlier chooser that is still pending gets null, so the WebView does not keep
                // waiting on it.
                mFilePathCallback.onReceiveValue(null);
            }
            // Record the callback
            mFilePathCallback = filePathCallback;

            // Build the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permission = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };

                // Only the camera intent receives an output file; the camcorder intent is passed
                // as it is.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Intent camcorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // We can handle it.
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File to give the other app to populate.
                    File photoFile = null;

                    try {
                        // A failure to create the image file leaves photoFile null, which drops
                        // the camera entries below.
                        photoFile = offlineFileHandler.createImageFile();
                        cameraIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (Exception ex) {
                        // Just take note that we can't create a file.
                        // Don't worry since we can gracefully handle it anyway.
                    }

                    // The "file:" prefix makes the stored path parse as a file URI in
                    // onActivityResult.
                    if (photoFile != null) {
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        cameraIntent = null;
                    }
                }

                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType("*/*");

                // An empty list means only the content picker is offered.
                Intent[] intentList = new Intent[0];

                // The camera and camcorder entries are added only when cameraIntent is still
                // non-null.
                if (cameraIntent != null) {
                    intentList = new Intent[]{
                            cameraIntent,
                            camcorderIntent
                    };
                }

                Intent intentChooser = new Intent(Intent.ACTION_CHOOSER);

                // Add the filters.
                intentChooser.putExtra(Intent.EXTRA_INTENT, contentIntent);
                intentChooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                // The camera and camcorder entries appear next to the apps that handle the content
                // intent.
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList);

                // Start with startActivityForResult.
                startActivityForResult(intentChooser, INPUT_FILE_REQUEST_CODE);
            } else {

                // Callback to the previous
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                // Record the callback
                mFilePathCallback = filePathCallback;

                // Build the intent.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Releases below M build the same chooser, with the same camera and content
                // intents, as the branch above.
                Intent camcorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // We can handle it.
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File to give the other app to populate.
                    File photoFile = null;

                    try {
                        photoFile = offlineFileHandler.createImageFile();
                        cameraIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (Exception ex) {
                        // Just take note that we can't create a file.
                        // Don't worry since we can gracefully handle it anyway.
                    }

                    if (photoFile != null) {
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        cameraIntent = null;
                    }
                }

                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType("*/*");

                Intent[] intentList = new Intent[0];

                if (cameraIntent != null) {
                    intentList = new Intent[]{
                            cameraIntent,
                            camcorderIntent
                    };
                }

                Intent intentChooser = new Intent(Intent.ACTION_CHOOSER);

                // Add the filters.
                intentChooser.putExtra(Intent.EXTRA_INTENT, contentIntent);
                intentChooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList);

                // Start with startActivityForResult.
                startActivityForResult(intentChooser, INPUT_FILE_REQUEST_CODE);
            }
            return true;
        }


    }

    /**
     * Returned as the result on KitKat and earlier when the chooser result carries no intent.
     */
    private Uri mCapturedImageURI = null;

    /**
     * Delivers the chooser outcome to whichever callback fits the platform level; any other
     * request is passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Results that do not belong to a pending chooser are left to the superclass.
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // Stays null on cancel or when no URI can be found, and the WebView receives that
            // null.
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to EXTRA_OUTPUT and may return no intent, so the stored photo
                // path stands in as the result.
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Clearing the callback after delivery lets the next onShowFileChooser start without a
            // pending callback.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // KitKat and earlier use the single-Uri callback in mUploadMessage.
            if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri result = null;
            if (resultCode != RESULT_OK) {
                result = null;
            } else {
                try {
                    if (intent == null) {
                        result = mCapturedImageURI;
                    } else {
                        result = intent.getData();
                    }
                } catch (Exception e) {
                    // Any failure while reading the result is shown in a toast, and null is still
                    // delivered.
                    Toast.makeText(getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                }
            }
            // The callback is cleared after delivery, as in the branch for newer releases.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        }
    }
}
