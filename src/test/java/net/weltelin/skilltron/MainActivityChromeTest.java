/*
 * Drives MainActivityChrome under Robolectric: each test launches the activity, takes its shell
 * and live WebViews, and checks what it does on launch, permission results, network broadcasts,
 * keys, notifications, file choosing, downloads, link routing and request interception. Scripts
 * and URLs are checked as the views loaded them, with the javascript: prefix. Both views share one
 * bridge object, so tests call it through the shell. Reachability of the API host is steered
 * through the skilltron.api.host and skilltron.api.port system properties that ConnectivityHelper
 * reads. The static key helpers at the end send keys with chosen times and are reused by
 * CrosswalkTest.
 */
package net.weltelin.skilltron;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static net.weltelin.skilltron.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.util.Collections;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityChromeTest {

    /**
     * Set only by the test that serves a public asset; null elsewhere and passed to cleanUp either
     * way.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        cleanUp(server);
    }

    @Test
    public void launchLoadsShellPageWithDefaultInstanceOnBothBridgedViews() {
        MainActivityChrome activity = launch();
        WebView shell = shell(activity);

        assertTrue(last(shell).startsWith("file:///android_asset/ShellWebApp/index.html?ref="));
        // With no product stored, launch falls back to the instance named Sample Product.
        assertTrue(ref(last(shell)).contains("\"name\":\"Sample Product\""));
        assertNotNull(adapter(shell));
        // Both views must hold the very same bridge object.
        assertSame(adapter(shell), adapter(live(activity)));
        assertEquals(View.INVISIBLE, live(activity).getVisibility());
        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_SECURE and FLAG_KEEP_SCREEN_ON must both be set on the window.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(RecordingWebView.debugging);
        // Storage permission is not yet granted, so launch asks for it alone.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void launchShowsStoredInstanceAndAsksCameraAndAudio() {
        // A stored product plus an already granted storage permission make up this launch.
        productPrefs().edit().putString("value", "{\"name\":\"Stored\",\"url\":\"https://stored.example\"}").commit();
        shadowOf((android.app.Application) app()).grantPermissions(WRITE_EXTERNAL_STORAGE);

        MainActivityChrome activity = launch();

        assertTrue(ref(last(shell(activity))).contains("\"name\":\"Stored\""));
        // With storage granted, the storage preference is set to external.
        assertEquals("external", app().getSharedPreferences("StoragePref", 0).getString("storagePrefKey", null));
        // The request now adds camera and audio permissions ahead of storage.
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notificationDataOpensProductAtSignInWithIt() throws Exception {
        productPrefs().edit().putString("UserRef", "user-7").commit();
        MainActivityChrome activity = launch(new Intent().putExtra("notificationData", "eyJhIjoxfQ=="));

        adapter(shell(activity)).loadCurrentProductInstance();
        idle();
        // URLEncoder escapes the extra, turning each = into %3D, and it follows the user reference
        // in the route.
        assertEquals(productPage("#!/autoSignIn/user-7/notification/" + URLEncoder.encode("eyJhIjoxfQ==", "UTF-8")),
                last(shell(activity)));

        // A later notification arrives as four separate extras rather than one data string.
        activity.onNewIntent(new Intent().putExtra("entityId", "9").putExtra("eventType", "lesson")
                .putExtra("UpdatedOn", "today").putExtra("eventData", "{\"x\":1}"));
        adapter(shell(activity)).loadCurrentProductInstance();
        idle();
        // The four extras come back as one JSON object in this order, with eventData as a nested
        // object, not a string.
        assertEquals("{\"entityId\":\"9\",\"eventType\":\"lesson\",\"UpdatedOn\":\"today\",\"eventData\":{\"x\":1}}",
                decodeNotification(last(shell(activity))));
    }

    @Test
    public void refusedStoragePermissionShowsOfflineAccessToast() {
        MainActivityChrome activity = launch();
        ShadowToast.reset();

        // Granted storage shows no toast.
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        // A denied camera alone shows no toast either, since storage is granted.
        activity.onRequestPermissionsResult(1, new String[]{CAMERA, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());

        // Only a denied storage permission brings the offline access toast.
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You cannot perform Offline Access without external storage permission",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkBroadcastSetsStatusInShellAndShownLiveView() {
        MainActivityChrome activity = launch();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Offline, the shell gets false in its Skilltron.app namespace.
        assertEquals("javascript:Skilltron.app.NativeAppHelper.setNetworkStatus(false)", last(shell(activity)));
        // The hidden live view is not told.
        assertFalse(loaded(live(activity)).contains("javascript:Weltelin.NativeAppHelper.setNetworkStatus(false)"));

        // Loading a session shows the live view, so the next broadcast reaches it too.
        adapter(shell(activity)).loadLiveSessionUrl("https://live.example/session?s=1");
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("javascript:Skilltron.app.NativeAppHelper.setNetworkStatus(true)", last(shell(activity)));
        // The live view gets the status in its own Weltelin namespace.
        assertEquals("javascript:Weltelin.NativeAppHelper.setNetworkStatus(true)", last(live(activity)));
    }

    @Test
    public void networkStatusFollowsTheActiveNetworkKind() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Mobile data gives 2.
        assertEquals(2, NetworkUtil.getConnectivityStatus(app()));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Ethernet is connected but not mobile, so it counts as 1 like Wi-Fi.
        assertEquals(1, NetworkUtil.getConnectivityStatus(app()));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A Wi-Fi network that is not connected gives 0, since isConnected is checked before the
        // type.
        assertEquals(0, NetworkUtil.getConnectivityStatus(app()));
    }

    @Test
    public void backKeyClosesSessionRunsPageBackOnceOrGoesBackInShell() {
        MainActivityChrome activity = launch();
        WebView live = live(activity);
        live.setVisibility(View.VISIBLE);
        back(activity);
        // With no session loaded, back only hides the live view.
        assertEquals(View.INVISIBLE, live.getVisibility());
        adapter(shell(activity)).loadLiveSessionUrl("https://live.example/session?s=1");
        idle();

        // True shows the key was consumed; the session is closed, the live view blanked and the
        // shell shown.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.INVISIBLE, live.getVisibility());
        assertEquals(View.VISIBLE, shell(activity).getVisibility());
        assertEquals("about:blank", last(live));

        live.setVisibility(View.VISIBLE);
        live.loadUrl("file:///data/api/quiz.html");
        back(activity);
        back(activity);
        String onBack = "javascript:Weltelin.NativeAppHelper.onBackKeyPressed()";
        // Two presses forward onBackKeyPressed once: forwarding turns off after one use.
        assertEquals(1, Collections.frequency(loaded(live), onBack));
        // The bridge call turns forwarding back on, so the next press is forwarded again.
        adapter(shell(activity)).triggerBackEventOnWeltelinWebView();
        back(activity);
        assertEquals(2, Collections.frequency(loaded(live), onBack));

        live.setVisibility(View.INVISIBLE);
        shadowOf(shell(activity)).setCanGoBack(true);
        // With the live view hidden and history to go back to, back goes back in the shell exactly
        // once.
        back(activity);
        assertEquals(1, shadowOf(shell(activity)).getGoBackInvocations());
    }

    @Test
    public void volumeSequenceOpensStorageSwitchThatToggles() {
        MainActivityChrome activity = launch();

        // Starting at 10_000, the ups fall at 10_000 to 10_400 and the downs at 10_500 to 10_800;
        // the first dialog then offers Device storage.
        pressSettingsSequence(activity, 10_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to change storage to Device?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming switches storage to internal and says so in a toast.
        assertEquals("internal", new OfflineFileDataHandler(app()).getStorageType());
        assertEquals("Application storage switched to Device", ShadowToast.getTextOfLatestToast());

        // Starting at 20_000, well after 10_800, the second run opens the dialog again, which now
        // offers SD Card, and confirming returns to external.
        pressSettingsSequence(activity, 20_000);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to change storage to SD Card?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("external", new OfflineFileDataHandler(app()).getStorageType());
    }

    @Test
    public void volumeSequenceNeedsExactlyFiveQuickUpPresses() {
        MainActivityChrome activity = launch();
        // An extra up at 9_900, 100 ms before the sequence, makes six ups in a row, and no dialog
        // opens.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 9_900);
        pressSettingsSequence(activity, 10_000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void accessManagementChoiceLeadsToPasswordDialog() {
        PackageInfo accessManagement = new PackageInfo();
        accessManagement.packageName = "net.weltelin.accessmanagement";
        // Installing this package makes the sequence open a choice dialog instead of the storage
        // switch.
        shadowOf(app().getPackageManager()).installPackage(accessManagement);
        MainActivityChrome activity = launch();

        pressSettingsSequence(activity, 10_000);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What do you want to do?", shadowOf(choice).getMessage());
        // The neutral button leads to a second dialog asking for a password.
        choice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(choice, password);
        ((EditText) shadowOf(password).getView()).setText("wrong");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong password is rejected with a toast.
        assertEquals("Invalid password.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Opened directly and confirmed with the field left empty, the dialog shows no toast.
        activity.showAccessManagementDialog();
        password = ShadowAlertDialog.getLatestAlertDialog();
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void fileChooserResultReachesPageCallback() {
        MainActivityChrome activity = launch();
        WebView shell = shell(activity);
        Uri[][] received = new Uri[1][];

        // True tells the WebView the chooser was handled; the page callback is kept until the
        // result arrives.
        assertTrue(shadowOf(shell).getWebChromeClient().onShowFileChooser(shell, uris -> received[0] = uris, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent asking for any type.
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Request code 1 with RESULT_OK hands the data URI to the callback as a one-element array.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, received[0]);
    }

    @Test
    public void downloadLinkIsQueuedIntoDownloads() {
        MainActivityChrome activity = launch();
        WebView shell = shell(activity);

        shadowOf(shell).getDownloadListener().onDownloadStart("https://files.example/docs/report.pdf", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);

        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The file name comes from the content disposition, and the file goes under Download.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Download/report.pdf"));
        assertEquals("javascript:Skilltron.app.AppHelper.hideLoadingMask();", last(shell));
        // Queuing also hides the loading mask and shows a toast.
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shellLinksGoToLocalCopyLiveViewOrOtherApps() {
        MainActivityChrome activity = launch();
        WebView shell = shell(activity);
        WebViewClient client = shadowOf(shell).getWebViewClient();

        // An index.html link with a #! route is redirected to the local product copy at that
        // route; true stops the WebView loading the link itself.
        assertTrue(client.shouldOverrideUrlLoading(shell, request("http://app-host.example/index.html#!/course/3")));
        assertEquals(productPage("#!/course/3"), last(shell));
        assertTrue(client.shouldOverrideUrlLoading(shell, request("http://app-host.example/index.html")));
        assertEquals(productPage(""), last(shell));
        // Without this load the shell would already show productPage(""), and the next check could
        // pass with no new load.
        shell.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(shell, request("http://app-host.example/")));
        assertEquals(productPage(""), last(shell));

        String session = "https://app.example/api/joinsession.html?s=1";
        assertTrue(client.shouldOverrideUrlLoading(shell, request(session)));
        // A joinsession link opens in the live view, which is shown over a hidden shell in sensor
        // landscape.
        assertEquals(session, last(live(activity)));
        assertEquals(View.VISIBLE, live(activity).getVisibility());
        assertEquals(View.INVISIBLE, shell.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // False leaves an ordinary https page to load in the shell.
        assertFalse(client.shouldOverrideUrlLoading(shell, request("https://app.example/page")));

        assertTrue(client.shouldOverrideUrlLoading(shell, request("zoomus://join?id=1")));
        // Other schemes are started as an ACTION_VIEW intent carrying the URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("zoomus://join?id=1", view.getDataString());

        // With activity checking on, starting an intent that no app handles fails, and the
        // activity shows a toast instead.
        shadowOf((android.app.Application) app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(shell, request("zoomus://join?id=2")));
        assertEquals("App not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shellServesIndexedAssetsDecryptedAndPublicAssetsByReachability() throws Exception {
        MainActivityChrome activity = launch();
        WebView shell = shell(activity);
        WebViewClient client = shadowOf(shell).getWebViewClient();

        storeOffline("https://app.example/skilltronassets/m1/notes.txt", "secret notes");
        WebResourceResponse asset = client.shouldInterceptRequest(shell,
                request("https://app.example/skilltronassets/m1/notes.txt?v=2"));
        assertEquals("secret notes", text(asset.getData()));
        // A path with no stored copy gets null.
        assertNull(client.shouldInterceptRequest(shell, request("https://app.example/skilltronassets/m1/other.txt")));

        storeOffline("https://app.example/skilltronassetspublic/logos/logo.svg", "<svg/>");
        System.setProperty("skilltron.api.host", "127.0.0.1");
        System.setProperty("skilltron.api.port", String.valueOf(closedPort()));
        WebResourceResponse offline = client.shouldInterceptRequest(shell,
                request("https://app.example/skilltronassetspublic/logos/logo.svg"));
        assertEquals("<svg/>", text(offline.getData()));
        // The MIME type follows the .svg extension.
        assertEquals("image/svg+xml", offline.getMimeType());

        server = serve("/skilltronassetspublic/banners/top.css", "body{}");
        // Pointing the port at the running server makes the host reachable.
        System.setProperty("skilltron.api.port", String.valueOf(server.getAddress().getPort()));
        String url = base(server) + "/skilltronassetspublic/banners/top.css";
        // When the host answers, null lets the WebView fetch the file itself.
        assertNull(client.shouldInterceptRequest(shell, request(url)));
        // A copy is also saved in the background, so the test waits until the offline index lists
        // it.
        await(() -> !offlineIndex(url).isEmpty());
        // decryptFile reads the 16-byte IV first, then decrypts the rest with its own key, so this
        // passes only when the copy was encrypted with that same key.
        assertEquals("body{}", text(FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, new java.io.File(offlineIndex(url)))));
    }

    @Test
    public void liveViewServesContentFilesKeepsSessionsAndSetsUpEachPage() throws Exception {
        // Stored so the clientName script below can be checked against acme.
        productPrefs().edit().putString("value", "{\"name\":\"Acme\",\"url\":\"https://acme.example\"}").commit();
        MainActivityChrome activity = launch();
        WebView live = live(activity);
        WebViewClient client = shadowOf(live).getWebViewClient();

        String file = "https://api.example/Content/course-1/Files/3f2a9c1e-1b2c-4d5e-8f90-123456789abc";
        storeOffline(file, "lesson one");
        // The token query is ignored, so the stored copy is served.
        assertEquals("lesson one", text(client.shouldInterceptRequest(live, request(file + "?token=t")).getData()));
        // A file name with no stored copy gets null.
        assertNull(client.shouldInterceptRequest(live,
                request("https://api.example/Content/course-1/Files/3f2a9c1e-1b2c-4d5e-8f90-000000000000")));

        String session = "https://app.example/api/joinsession.html?s=2";
        // A joinsession link followed in the live view stays there and asks for sensor landscape.
        assertTrue(client.shouldOverrideUrlLoading(live, request(session)));
        assertEquals(session, last(live));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        activity.triggerBackEventOnWeltelinWebView = false;
        // A finished live page gets clientName and UserAgent set, then the network status last,
        // and back forwarding turned on again.
        client.onPageFinished(live, session);
        assertTrue(loaded(live).contains("javascript:window.localStorage.setItem('clientName','acme')"));
        assertTrue(loaded(live).contains("javascript:window.localStorage.setItem('UserAgent','androidwebview')"));
        assertTrue(last(live).startsWith("javascript:Weltelin.NativeAppHelper.setNetworkStatus("));
        assertTrue(activity.triggerBackEventOnWeltelinWebView);
    }

    static void back(Activity activity) {
        // Calls onKeyDown directly, so no key timing comes into play.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void key(Activity activity, int action, int code, long time) {
        // Time is used as both down time and event time, so tests decide how far apart presses
        // are.
        activity.dispatchKeyEvent(new KeyEvent(time, time, action, code, 0));
    }

    /** Five quick volume-up presses, then four volume-down, starting after a pause. */
    static void pressSettingsSequence(Activity activity, long start) {
        long t = start;
        // Each event is 100 ms after the one before, so a run that starts at start ends at start +
        // 800.
        for (int i = 0; i < 5; i++, t += 100) {
            key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, t);
        }
        for (int i = 0; i < 4; i++, t += 100) {
            key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, t);
        }
    }
}
