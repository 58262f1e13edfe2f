/*
 * Drives MainActivityCrossWalk under Robolectric and checks, for the Crosswalk activity, much of
 * what MainActivityChromeTest checks for the WebView one. It works through the two XWalkView
 * children of the skilltronview frame: the shell view at index 0 and the live view at index 1.
 * setUp stores a product named Acme before the activity is built, so every test starts from that
 * instance, and takes the bridge object from the shell's javascriptInterfaces map. Scripts are
 * read back from each view's private scripts list, where they appear without the javascript:
 * prefix the WebView tests see. tearDown passes any server a test started to cleanUp.
 */
package net.weltelin.skilltron;

import static net.weltelin.skilltron.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.weltelin.skilltron.crosswalk.ConcealEncryptionDecryptionHandler;
import net.weltelin.skilltron.crosswalk.MainActivityCrossWalk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class CrosswalkTest {

    private MainActivityCrossWalk activity;
    private XWalkView shell;
    private XWalkView live;
    /**
     * The bridge the pages call as NativePlatformAdapter; the launch test asserts the live view
     * holds this same object.
     */
    private ShellAppNativeAdapter adapter;
    /**
     * Set only by the test that serves a product zip; it stays null elsewhere and goes to cleanUp
     * either way.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        installAppIcon();
        // Stored before the activity is built so that launch picks Acme as the current instance;
        // the live page check further down expects this name lowercased as acme.
        productPrefs().edit().putString("value", "{\"name\":\"Acme\",\"url\":\"https://acme.example\"}").commit();
        activity = Robolectric.buildActivity(MainActivityCrossWalk.class).setup().get();
        FrameLayout frame = activity.findViewById(R.id.skilltronview);
        // Later assertions depend on this child order, so a layout that swaps the two views breaks
        // them.
        shell = (XWalkView) frame.getChildAt(0);
        live = (XWalkView) frame.getChildAt(1);
        // The explicit type witness is needed because field is generic only in its return type.
        adapter = (ShellAppNativeAdapter) this.<Map<String, Object>>field(shell, "javascriptInterfaces").get("NativePlatformAdapter");
    }

    @After
    public void tearDown() {
        cleanUp(server);
    }

    @Test
    public void launchShowsShellPageBridgesBothViewsAndFollowsNetwork() {
        assertTrue(shell.getUrl().startsWith("file:///android_asset/ShellWebApp/index.html?ref="));
        assertTrue(ref(shell.getUrl()).contains("\"name\":\"Acme\""));
        // The live view must hold the very same adapter object, not an equal copy.
        assertSame(adapter, this.<Map<String, Object>>field(live, "javascriptInterfaces").get("NativePlatformAdapter"));
        assertTrue(shell.getUserAgentString().endsWith(" WeltelinWebView"));
        assertEquals(View.INVISIBLE, live.getVisibility());
        // Reads XWalkPreferences' static values map by reflection; remote debugging must have been
        // set off.
        assertEquals(false, ReflectionHelpers.<Map<String, Boolean>>getStaticField(XWalkPreferences.class, "values").get("remote-debugging"));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtil reports not connected, and the broadcast makes the
        // activity push false into the shell.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("Skilltron.app.NativeAppHelper.setNetworkStatus(false)", lastScript(shell));
    }

    @Test
    public void backAndVolumeKeys() {
        // With the live view shown but no session loaded, back only hides it.
        live.setVisibility(View.VISIBLE);
        shell.setVisibility(View.INVISIBLE);
        press(KeyEvent.KEYCODE_BACK);
        idle();
        assertEquals(View.INVISIBLE, live.getVisibility());
        adapter.loadLiveSessionUrl("https://live.example/session?s=1");
        idle();
        // Once a session is loaded, back also blanks the live view and shows the shell again.
        press(KeyEvent.KEYCODE_BACK);
        idle();
        assertEquals("about:blank", live.getUrl());
        assertEquals(View.VISIBLE, shell.getVisibility());

        live.setVisibility(View.VISIBLE);
        shell.setVisibility(View.INVISIBLE);
        live.load("file:///data/api/quiz.html", null);
        // Two presses on a live quiz page forward onBackKeyPressed once: the forwarding stays off
        // until a finished page load or the adapter turns it back on, as the tests below show.
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, Collections.frequency(scripts(live), "Weltelin.NativeAppHelper.onBackKeyPressed()"));

        live.setVisibility(View.INVISIBLE);
        shell.setVisibility(View.VISIBLE);
        String page = shell.getUrl();
        shell.load("file:///data/www/index.html#!/lesson", null);
        // On the shell, back returns it to the page it showed before the lesson URL.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(page, shell.getUrl());

        // Reuses the chrome test's key timing; the Crosswalk activity opens the same storage
        // dialog after that sequence.
        MainActivityChromeTest.pressSettingsSequence(activity, 10_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to change storage to Device?", shadowOf(dialog).getMessage());
    }

    /** The device's media provider, as far as a camera intent's file needs it: a content URI for it. */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/1"));
            return out;
        }

        public boolean onCreate() {
            // Returning true tells the framework the provider started.
            return true;
        }

        /**
         * The remaining methods report nothing: null cursors and types, no inserted URI and zero
         * rows changed.
         */
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fileChooserAndDownloadListener() {
        // Registered under the media authority before the chooser opens, so calls to that
        // authority reach the provider above.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        // An array slot lets the lambda keep the single URI it is given, since a lambda cannot
        // assign a local variable.
        Uri[] received = new Uri[1];
        this.<XWalkUIClient>field(shell, "uiClient").openFileChooser(shell, uri -> received[0] = uri, "*/*", "");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries two initial intents beside its main one.
        assertEquals(2, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // The chosen URI comes back as the activity result and must reach the page's callback
        // unchanged.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));
        assertEquals(Uri.parse("content://media/3"), received[0]);

        this.<XWalkDownloadListener>field(shell, "downloadListener").onDownloadStart(
                "https://files.example/docs/report.pdf", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Queuing the download also hides the page's loading mask.
        assertEquals("Skilltron.app.AppHelper.hideLoadingMask();", lastScript(shell));
    }

    @Test
    public void everyBridgeCallReachesTheCrosswalkActivity() throws Exception {
        // A zip holding an empty js/ folder and an index.html, served at the path the fetch
        // routine asks for under the base URL.
        server = serve(Collections.singletonMap("/apps/www_files.zip", zip("js/", null, "index.html", "<html/>")));
        // Version 5 is flagged as new; p, f and s name page callbacks, and success shows up below
        // as the script s();.
        adapter.invokeProductFetchRoutine("{\"url\":\"" + base(server) + "\",\"version\":\"5\",\"isNewProductVersion\":true}",
                "p", "f", "s");
        // The fetch finishes asynchronously, so the test waits for the shell to show the product
        // page.
        await(() -> productPage("").equals(shell.getUrl()));
        assertTrue(scripts(shell).contains("s();"));
        // Version 5 is now the fetched one, so asking about that same version reports nothing new.
        assertFalse(adapter.isNewVersionAvailable("{\"version\":\"5\"}"));

        adapter.storeAuthenticatedUserReference("user-4");
        adapter.loadCurrentProductInstance();
        idle();
        // The stored reference user-4 becomes the autoSignIn route of the product page.
        assertEquals(productPage("#!/autoSignIn/user-4"), shell.getUrl());
        adapter.removeAuthenticatedUserReference();
        assertNull(productPrefs().getString("UserRef", null));

        adapter.resetServerUrl("https://other.example");
        idle();
        // The shell reloads with the new server URL inside its ref.
        assertTrue(ref(shell.getUrl()).contains("\"url\":\"https://other.example\""));

        adapter.loadLiveSessionUrl("https://live.example/session/join?room=5");
        idle();
        // The session path is replaced by the local api/joinsession.html and the query room=5 is
        // kept; this route asks for plain landscape, while a joinsession link followed from a page
        // asks for sensor landscape.
        assertEquals("file:///" + activity.getFilesDir().getAbsolutePath() + "/api/joinsession.html?room=5", live.getUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Cleared first so that only the adapter call can set it.
        activity.triggerBackEventOnWeltelinWebView = false;
        adapter.triggerBackEventOnWeltelinWebView();
        assertTrue(activity.triggerBackEventOnWeltelinWebView);
        adapter.closeWeltelinWebView();
        idle();
        assertEquals(View.INVISIBLE, live.getVisibility());

        adapter.storeOfflineData("Anna", "k", "v", "f");
        // Data is read back by the same name, key and last argument it was stored under.
        assertEquals("v", adapter.getOfflineData("Anna", "k", "f"));
    }

    @Test
    public void shellClientLinksSslAndLoadFinished() {
        XWalkResourceClient client = field(shell, "resourceClient");

        // An index.html link with a #! route is redirected to the local product copy at that
        // route; true tells the view not to load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(shell, "http://portal.example/index.html#!/course/2"));
        assertEquals(productPage("#!/course/2"), shell.getUrl());
        assertTrue(client.shouldOverrideUrlLoading(shell, "http://portal.example/index.html"));
        assertEquals(productPage(""), shell.getUrl());
        // Without this load the shell would already show productPage(""), and the next check could
        // pass with no new load.
        shell.load("about:blank", null);
        assertTrue(client.shouldOverrideUrlLoading(shell, "http://portal.example/"));
        assertEquals(productPage(""), shell.getUrl());

        // The learntronapp scheme needs a separate browser package; while it is absent only a
        // toast appears.
        assertTrue(client.shouldOverrideUrlLoading(shell, "learntronapp://open?zippath=/sd/m.zip&startUrl=index.html"));
        assertEquals("Please install firefox app", ShadowToast.getTextOfLatestToast());
        PackageInfo fennec = new PackageInfo();
        fennec.packageName = "org.mozilla.fennec_admin";
        shadowOf(app().getPackageManager()).installPackage(fennec);
        // Once that package is installed, the zippath query becomes the zipPath extra,
        // unencrypted=true becomes isUnEncrypted and storageType arrives as 1.
        assertTrue(client.shouldOverrideUrlLoading(shell,
                "learntronapp://open?zippath=/sd/m.zip&startUrl=index.html&unencrypted=true"));
        Intent admin = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("org.mozilla.fennec_admin", admin.getComponent().getPackageName());
        assertEquals("/sd/m.zip", admin.getStringExtra("zipPath"));
        assertEquals(1, admin.getIntExtra("storageType", -1));
        assertTrue(admin.getBooleanExtra("isUnEncrypted", false));

        String session = "https://app.example/api/joinsession.html?s=1";
        assertTrue(client.shouldOverrideUrlLoading(shell, session));
        assertEquals(session, live.getUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(client.shouldOverrideUrlLoading(shell, "zoomus://join?id=1"));
        // Other schemes are started as an activity carrying the URL.
        assertEquals("zoomus://join?id=1", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // False leaves an ordinary https page to load in the shell.
        assertFalse(client.shouldOverrideUrlLoading(shell, "https://app.example/page"));

        Boolean[] proceed = new Boolean[1];
        // The handler answers the callback with false, so the page does not go on past the
        // certificate error.
        client.onReceivedSslError(shell, value -> proceed[0] = value, null);
        assertFalse(proceed[0]);

        client.onLoadFinished(shell, "https://app.example/page");
        assertTrue(scripts(shell).contains("localStorage.setItem('Is-Native-App',true)"));
    }

    @Test
    public void shellClientServesOfflineFilesAndPublicAssetsWhenUnreachable() throws Exception {
        XWalkResourceClient client = field(shell, "resourceClient");
        storeOffline("https://app.example/skilltronassets/files/m1/notes.txt", "secret notes");
        // The v=1 query is ignored in the lookup, so the copy stored without it is served.
        assertEquals("secret notes", text(client.shouldInterceptLoadRequest(shell,
                "https://app.example/skilltronassets/files/m1/notes.txt?v=1").getData()));

        storeOffline("https://app.example/courseposters/c1/poster.png", "png");
        System.setProperty("skilltron.api.host", "127.0.0.1");
        System.setProperty("skilltron.api.port", String.valueOf(closedPort()));
        WebResourceResponse poster = client.shouldInterceptLoadRequest(shell, "https://app.example/courseposters/c1/poster.png");
        assertEquals("png", text(poster.getData()));
    }

    @Test
    public void liveClientServesContentFilesAndSetsUpEachPage() throws Exception {
        XWalkResourceClient client = field(live, "resourceClient");
        String file = "https://api.example/Content/course-1/Files/3f2a9c1e-1b2c-4d5e-8f90-123456789abc";
        storeOffline(file, "lesson one");
        // The token query is ignored for a stored content file, while the name readme under the
        // same Files path gets null.
        assertEquals("lesson one", text(client.shouldInterceptLoadRequest(live, file + "?token=t").getData()));
        assertNull(client.shouldInterceptLoadRequest(live, "https://api.example/Content/course-1/Files/readme"));

        live.setVisibility(View.VISIBLE);
        activity.triggerBackEventOnWeltelinWebView = false;
        // A finished live page gets clientName and UserAgent set, the current network status, and
        // back forwarding turned on again.
        client.onLoadFinished(live, "file:///data/api/joinsession.html");
        assertTrue(scripts(live).contains("window.localStorage.setItem('clientName','acme')"));
        assertTrue(scripts(live).contains("window.localStorage.setItem('UserAgent','androidwebview')"));
        assertTrue(scripts(live).stream().anyMatch(s -> s.startsWith("Weltelin.NativeAppHelper.setNetworkStatus(")));
        assertTrue(activity.triggerBackEventOnWeltelinWebView);
    }

    @Test
    public void concealHandlerReportsNoContentWithoutItsNativeLibrary() throws Exception {
        File file = new File(app().getFilesDir(), "conceal.bin");
        ConcealEncryptionDecryptionHandler handler = new ConcealEncryptionDecryptionHandler(app());

        // encryptFile reports failure with false.
        assertFalse(handler.encryptFile(file.getPath(), "data".getBytes()));

        // Compared with an empty string when no file exists; if one was written it must not hold
        // the plain bytes.
        assertNotEquals("data", file.exists() ? new String(Files.readAllBytes(file.toPath())) : "");
        assertNull(handler.decryptFile(file.getPath()));
    }

    private void press(int keyCode) {
        // Down time and event time are both the current uptime, and only a key-down is sent.
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
    }

    /**
     * The caller's expected type decides T, so a wrong guess fails with a ClassCastException where
     * the value is used.
     */
    private <T> T field(XWalkView view, String name) {
        return ReflectionHelpers.getField(view, name);
    }

    private List<String> scripts(XWalkView view) {
        return field(view, "scripts");
    }

    private String lastScript(XWalkView view) {
        List<String> scripts = scripts(view);
        // Throws IndexOutOfBoundsException when the view has run no script yet.
        return scripts.get(scripts.size() - 1);
    }
}
