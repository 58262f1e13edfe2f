/*
 * Exercises the NativePlatformAdapter bridge by calling its methods directly on the object
 * registered on the launched activity's shell web view, which acts like calls from page script.
 * Each test then checks the effects: URLs loaded into the shell or live web view, the
 * "MyProductInstance" preferences, files under the app's files directory, toasts, notifications
 * and started activities. Downloads and unpacking happen off the main thread, so those tests poll
 * the recorded URL history with await. Work posted to the main thread is flushed with idle. A test
 * may start a loopback HttpServer in server, and tearDown stops it.
 */
package net.weltelin.skilltron;

import static net.weltelin.skilltron.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellAppNativeAdapterTest {

    /**
     * Ends in a Files folder and a file name; the offline test expects the stored file's parent
     * directory to be named "Files".
     */
    private static final String FILE_PATH = "/Content/course-1/Files/3f2a9c1e-1b2c-4d5e-8f90-123456789abc";

    private MainActivityChrome activity;
    private WebView shell;
    private ShellAppNativeAdapter adapter;
    /**
     * Stays null unless a test starts a server; cleanUp accepts null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // A fresh activity for each test, so stored instance, user and files start empty.
        activity = launch();
        shell = shell(activity);
        adapter = adapter(shell);
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so no server is left listening.
        cleanUp(server);
    }

    @Test
    public void newVersionIsReportedAgainstTheStoredInstance() {
        // Nothing is stored under "value" yet, so any instance counts as new. Once the same JSON
        // is stored it no longer does, while version 1.1 against the stored 1.0 does again.
        assertTrue(adapter.isNewVersionAvailable("{\"url\":\"https://app.example\",\"version\":\"1.0\"}"));
        productPrefs().edit().putString("value", "{\"url\":\"https://app.example\",\"version\":\"1.0\"}").commit();
        assertFalse(adapter.isNewVersionAvailable("{\"url\":\"https://app.example\",\"version\":\"1.0\"}"));
        assertTrue(adapter.isNewVersionAvailable("{\"url\":\"https://app.example\",\"version\":\"1.1\"}"));
    }

    @Test
    public void resetServerUrlReloadsShellWithNewInstance() {
        adapter.resetServerUrl("https://other.example");
        // The reload only appears once the main looper has run.
        idle();
        assertTrue(last(shell).startsWith("file:///android_asset/ShellWebApp/index.html?ref="));
        // The ref carries the new url, the fixed name "New Instance" and both version flags false.
        assertEquals("{\"url\":\"https://other.example\",\"name\":\"New Instance\",\"isNewProductVersion\":false,"
                + "\"isNewAPIVersion\":false}", ref(last(shell)));
    }

    @Test
    public void productFetchInstallsReportsStoresAndOpensProduct() throws Exception {
        // Only the product archive exists, at /apps/www_files.zip under the instance url, so no
        // API archive is requested successfully.
        server = serve(java.util.Collections.singletonMap("/apps/www_files.zip",
                zip("index.html", "<html/>", "js/app.js", "run()")));
        String instance = "{\"name\":\"Course\",\"url\":\"" + base(server) + "\",\"version\":\"2.0\",\"isNewProductVersion\":true}";

        adapter.invokeProductFetchRoutine(instance, "onProgress", "onFetched", "onSetup");
        // The product page is loaded last, so seeing it means the download, unpack and callbacks
        // are done.
        await(() -> loaded(shell).contains(productPage("")));

        // The zip's js/app.js lands at files/www/js/app.js, so entry paths are kept when
        // unpacking.
        assertEquals("run()", new String(Files.readAllBytes(new File(activity.getFilesDir(), "www/js/app.js").toPath())));
        assertTrue(loaded(shell).contains("javascript:onProgress(100);"));
        // The fetched callback must come before the setup callback.
        assertTrue(loaded(shell).indexOf("javascript:onFetched();") < loaded(shell).indexOf("javascript:onSetup();"));
        // A successful fetch stores the instance, so the same JSON no longer counts as new.
        assertFalse(adapter.isNewVersionAvailable(instance));
    }

    @Test
    public void productAndApiFetchUnzipsEachAndStoresOnceWithApi() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/apps/www_files.zip", zip("index.html", "<html/>", "css/site.css", "body{}"));
        // The API archive sits at apiUrl plus /apps/api_files.zip, here
        // base/api/apps/api_files.zip, and unpacks into files/api.
        files.put("/api/apps/api_files.zip", zip("joinsession.html", "<html>live</html>", "js/live.js", "go()"));
        server = serve(files);
        String instance = "{\"url\":\"" + base(server) + "\",\"apiUrl\":\"" + base(server) + "/api\",\"version\":\"3\","
                + "\"isNewProductVersion\":true,\"isNewAPIVersion\":true}";

        adapter.invokeProductFetchRoutine(instance, "p", "f", "s");
        await(() -> loaded(shell).contains(productPage("")));

        assertTrue(new File(activity.getFilesDir(), "www/index.html").exists());
        assertTrue(new File(activity.getFilesDir(), "api/js/live.js").exists());
        assertTrue(loaded(shell).contains("javascript:p(100);"));
        // Setup is called once for each unpacked archive: two here, product and API.
        assertEquals(2, java.util.Collections.frequency(loaded(shell), "javascript:s();"));
        // The stored instance is the one given, recognisable by version 3.
        assertTrue(productPrefs().getString("value", "").contains("\"version\":\"3\""));
    }

    @Test
    public void productFetchTellsOfAFailedDownloadOrInstall() throws Exception {
        server = serve(java.util.Collections.singletonMap("/apps/www_files.zip",
                java.util.Arrays.copyOf(zip("index.html", "<html/>"), 42)));
        adapter.invokeProductFetchRoutine("{\"url\":\"" + base(server) + "\",\"isNewProductVersion\":true}", "p", "f", "s");
        await(() -> "Installation failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loaded(shell).contains("javascript:s();"));

        // closedPort was free a moment ago, so the connection is refused and "Download failed" is
        // toasted. The distinct callback name f2 keeps the first run's calls from counting.
        String unreachable = "http://127.0.0.1:" + closedPort();
        adapter.invokeProductFetchRoutine("{\"url\":\"" + unreachable + "\",\"isNewProductVersion\":true}", "p", "f2", "s");
        await(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loaded(shell).contains("javascript:f2();"));
    }

    @Test
    public void loadCurrentProductInstanceOpensProductSignedInWhenUserStored() {
        // With no UserRef the product page opens without a fragment; once one is stored, it opens
        // at #!/autoSignIn/user-1.
        adapter.loadCurrentProductInstance();
        idle();
        assertEquals(productPage(""), last(shell));

        adapter.storeAuthenticatedUserReference("user-1");
        adapter.loadCurrentProductInstance();
        idle();
        assertEquals(productPage("#!/autoSignIn/user-1"), last(shell));
    }

    @Test
    public void makeModuleOfflineDownloadsEncryptedIndexedAndServedBack() throws Exception {
        server = serve(FILE_PATH, "lesson video bytes");
        String url = base(server) + FILE_PATH;
        // One entry whose 18 bytes match the served text; its URL carries ?token=1.
        String files = "[{\"cumulativeFileSize\":18,\"fileNameToSave\":\"lesson\",\"urls\":[\"" + url + "?token=1\"]}]";

        // Callbacks receive the module id, so success shows up as onDone(42).
        adapter.makeModuleOffline("42", files, "Module A", 18, "onDone", "onFail", true);
        await(() -> loaded(shell).contains("javascript:onDone(42)"));

        // The index is looked up with the URL minus its query, so it is keyed without ?token=1.
        File stored = new File(offlineIndex(url));
        assertEquals("Files", stored.getParentFile().getName());
        // The stored bytes differ from the served text, so the file is kept encrypted.
        assertNotEquals("lesson video bytes", new String(Files.readAllBytes(stored.toPath())));
        WebViewClient liveClient = shadowOf(live(activity)).getWebViewClient();
        // A request carrying a different token still gets the decrypted content through the live
        // view's client, so the query is ignored when matching.
        assertEquals("lesson video bytes", text(liveClient.shouldInterceptRequest(live(activity), request(url + "?token=2")).getData()));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the finished download.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void makeModuleOfflineCallsFailureForMissingFileOrUnreachableServer() throws Exception {
        // The server only knows /other, so FILE_PATH answers 404; that must call onFail(7) and
        // never onDone(7).
        server = serve("/other", "x");
        String missing = base(server) + FILE_PATH;
        adapter.makeModuleOffline("7", "[{\"cumulativeFileSize\":0,\"fileNameToSave\":\"x\",\"urls\":[\"" + missing + "\"]}]",
                "Module B", 0, "onDone", "onFail", false);
        await(() -> loaded(shell).contains("javascript:onFail(7)"));
        assertFalse(loaded(shell).contains("javascript:onDone(7)"));

        String url = "http://127.0.0.1:" + closedPort() + FILE_PATH;
        adapter.makeModuleOffline("8", "[{\"cumulativeFileSize\":0,\"fileNameToSave\":\"x\",\"urls\":[\"" + url + "\"]}]",
                "Module C", 0, "onDone", "onFail", true);
        await(() -> loaded(shell).contains("javascript:onFail(8)"));
        // An unreachable server is also expected to toast "Download failed".
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveSessionUrlOpensLocalJoinPageInLandscape() {
        // The query room=5&user=a is carried over to the local join page under files/api, while
        // the remote host and path are dropped.
        adapter.loadLiveSessionUrl("https://live.example/session/join?room=5&user=a");
        idle();
        assertEquals("file:///" + activity.getFilesDir().getAbsolutePath() + "/api/joinsession.html?room=5&user=a",
                last(live(activity)));
        assertEquals(View.VISIBLE, live(activity).getVisibility());
        // INVISIBLE hides the shell but keeps its layout space.
        assertEquals(View.INVISIBLE, shell.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void flashOpensInFirefoxOnlyWhenInstalledAndUrlGiven() {
        // An empty url toasts "Invalid url", and a url without the Firefox package toasts an
        // install request. Once the package is installed, org.mozilla.firefox.App is started with
        // args "--url=<url>".
        adapter.openFlashOnFireFox("");
        assertEquals("Invalid url", ShadowToast.getTextOfLatestToast());
        adapter.openFlashOnFireFox("https://app.example/flash.swf");
        assertEquals("Please install firefox app", ShadowToast.getTextOfLatestToast());

        PackageInfo firefox = new PackageInfo();
        firefox.packageName = "org.mozilla.firefox";
        shadowOf(app().getPackageManager()).installPackage(firefox);
        adapter.openFlashOnFireFox("https://app.example/flash.swf");
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("org.mozilla.firefox/org.mozilla.firefox.App", started.getComponent().flattenToString());
        assertEquals("--url=https://app.example/flash.swf", started.getStringExtra("args"));
    }

    @Test
    public void offlineDataIsStoredPerFileAndRead() {
        // A key with a trailing slash is read back without it. The four-argument form writes to a
        // separate named store, here offline_sync.txt, which the three-argument get does not see
        // and answers "". An empty value also reads back as "".
        adapter.storeOfflineData("Anna", "course/1/", "{\"done\":true}");
        adapter.storeOfflineData("Anna", "quiz/3", "answers", "sync");

        assertEquals("{\"done\":true}", adapter.getOfflineData("Anna", "course/1"));
        assertEquals("answers", adapter.getOfflineData("Anna", "quiz/3", "sync"));
        assertEquals("", adapter.getOfflineData("Anna", "quiz/3"));
        assertTrue(new File(new OfflineFileDataHandler(app()).getStoragePath(), "offline_sync.txt").exists());

        adapter.storeOfflineData("Anna", "course/2", "");
        assertEquals("", adapter.getOfflineData("Anna", "course/2"));
    }

    @Test
    public void offlineSyncDataHoldsEveryEntryWhoseKeyContainsTheKey() {
        adapter.storeOfflineData("Anna", "progress-c1-a", "1");
        adapter.storeOfflineData("Anna", "progress-c12-b", "2");
        adapter.storeOfflineData("Anna", "notes-c1", "3");

        // Matching is by substring, not prefix with a separator: "progress-c1" also matches
        // progress-c12-b, but not notes-c1. The matches come back as one JSON object.
        assertEquals("{\"progress-c1-a\":\"1\",\"progress-c12-b\":\"2\"}",
                adapter.getOfflineSyncData("Anna", "progress-c1", ""));
    }

    @Test
    public void unPersistRemovesOnlyThatKey() {
        adapter.storeOfflineData("Anna", "a", "1", "sync");
        adapter.storeOfflineData("Anna", "b", "2", "sync");

        // Removing one key from the named store leaves the others, and the removed key then reads
        // as "".
        adapter.unPersistKeyFromStorage("Anna", "a", "sync");
        assertEquals("", adapter.getOfflineData("Anna", "a", "sync"));
        assertEquals("2", adapter.getOfflineData("Anna", "b", "sync"));
    }

    @Test
    public void userReferenceIsStoredAndRemovedWithMessagingRegistration() {
        adapter.storeAuthenticatedUserReference("user-9");
        assertEquals("user-9", productPrefs().getString("UserRef", null));

        String token = FirebaseInstanceId.getInstance().getToken();
        adapter.removeAuthenticatedUserReference();
        assertNull(productPrefs().getString("UserRef", null));
        // Removing the user also drops the messaging registration, so getToken then yields a
        // different token.
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void closeWeltelinWebViewReturnsToShell() {
        adapter.loadLiveSessionUrl("https://live.example/session?s=1");
        idle();
        // Reset to false first, so the assertion proves the adapter call set it.
        activity.triggerBackEventOnWeltelinWebView = false;
        adapter.triggerBackEventOnWeltelinWebView();
        assertTrue(activity.triggerBackEventOnWeltelinWebView);

        adapter.closeWeltelinWebView();
        idle();
        // Closing loads about:blank into the live view, hides it and shows the shell again.
        assertEquals("about:blank", last(live(activity)));
        assertEquals(View.INVISIBLE, live(activity).getVisibility());
        assertEquals(View.VISIBLE, shell.getVisibility());
    }
}
