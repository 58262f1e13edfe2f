/*
 * Helpers shared by the tests. They give access to the application context and the
 * "MyProductInstance" preferences, launch MainActivityChrome with its icon installed, and find the
 * shell and live web views and the adapter registered on the shell. Others read the full
 * loaded-URL history through the RecordingWebView shadow, decode Base64 payloads carried in URLs,
 * and drive the main looper. The rest run a loopback HttpServer, build zips, and place or look up
 * files in offline storage through OfflineFileDataHandler. Tests pair serve with cleanUp, and wait
 * on background work with await.
 */
package net.weltelin.skilltron;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** What the tests share: the launched app, its views, a loopback server, waiting, zips. */
final class Support {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences productPrefs() {
        // The tests expect the app to keep notificationToken, UserRef and the stored instance
        // under "value" in this file.
        return app().getSharedPreferences("MyProductInstance", Context.MODE_PRIVATE);
    }

    /** A device hands out the manifest's icon; Robolectric's package manager has to be told it. */
    static void installAppIcon() {
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(),
                app().getDrawable(R.drawable.ic_launcher));
    }

    static MainActivityChrome launch(Intent intent) {
        installAppIcon();
        // setup() takes the activity through start-up to resumed, so its web views and JavaScript
        // interface exist before tests use them.
        return Robolectric.buildActivity(MainActivityChrome.class, intent).setup().get();
    }

    static MainActivityChrome launch() {
        return launch(new Intent());
    }

    static WebView shell(Activity activity) {
        return activity.findViewById(R.id.skilltronWebview);
    }

    static WebView live(Activity activity) {
        return activity.findViewById(R.id.weltelinWebview);
    }

    static ShellAppNativeAdapter adapter(WebView view) {
        // Gives null if nothing is registered under that name; the cast fails if another type is
        // registered.
        return (ShellAppNativeAdapter) shadowOf(view).getJavascriptInterface("NativePlatformAdapter");
    }

    static List<String> loaded(WebView view) {
        // Works only when the view's shadow is a RecordingWebView, otherwise the cast throws. The
        // list is the shadow's own, so later loads appear in it.
        return ((RecordingWebView) Shadow.extract(view)).loaded;
    }

    static String last(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The product's page under files/www, with the given fragment. */
    static String productPage(String fragment) {
        return "file:///" + app().getFilesDir().getAbsolutePath() + "/www/index.html" + fragment;
    }

    /** The JSON that a shell page URL carries in its ref. */
    static String ref(String url) {
        // Takes everything after the first "ref=" to the end, since 4 skips "ref=", so nothing may
        // follow the Base64 in the URL.
        return new String(Base64.getMimeDecoder().decode(url.substring(url.indexOf("ref=") + 4)),
                StandardCharsets.UTF_8);
    }

    static String decodeNotification(String url) throws IOException {
        // Uses the last path segment, URL-decoding it before the Base64 decode.
        String data = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8");
        return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as work other threads post back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until background work has brought the condition about. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Allows 30 seconds. Each round first runs the main looper so posted callbacks can change
        // the condition, then sleeps 20 ms to let background threads progress.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A server on the loopback address serving the given paths; any other path answers 404. */
    static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, which base() reads back; backlog 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Length -1 sends a 404 with no body; a 200 announces the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response so the client sees it complete.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Stops the test's server, if it started one, and forgets where the API host was pointed. */
    static void cleanUp(HttpServer server) {
        if (server != null) {
            server.stop(0);
        }
        // Clears these properties so they cannot carry over to later tests in the same JVM.
        System.clearProperty("skilltron.api.host");
        System.clearProperty("skilltron.api.port");
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static HttpServer serve(String path, String content) throws IOException {
        return serve(Collections.singletonMap(path, content.getBytes(StandardCharsets.UTF_8)));
    }

    /** A zip of name, content pairs; a name ending in "/" is a folder. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in pairs, so an odd count throws at entries[i + 1]. Null content gives
            // an empty entry.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static File writeZip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), zip(entries));
        return file;
    }

    /** What the downloaders leave for a URL: its file encrypted in offline storage, indexed. */
    static File storeOffline(String url, String content) throws IOException {
        OfflineFileDataHandler handler = new OfflineFileDataHandler(app());
        // The file goes under the last two path segments of the handler's key. For a URL ending
        // /Files/<name> that is <storage>/Files/<name>, and a key with fewer than two segments
        // throws.
        String key = handler.extractUrlFromQueryString(url);
        String[] parts = key.split("/");
        File file = new File(handler.getStoragePath(), parts[parts.length - 2] + "/" + parts[parts.length - 1]);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Source and target are the same file, so it is encrypted in place.
        FileEncryptDecryptHandler.encrypt("ENCRYPTION_KEY_PLACEHOLDER", file, file);
        // Records the file's path under the key, in the index that offlineIndex reads.
        handler.addOfflineData("", key, file.getPath(), "", OfflineFileDataHandler.FileType.FILEPATH);
        return file;
    }

    static String offlineIndex(String url) {
        // Gives the path indexed for this URL.
        return new OfflineFileDataHandler(app()).getKeyValueFromJsonFile("", url, "",
                OfflineFileDataHandler.FileType.FILEPATH);
    }

    static String text(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() throws IOException {
        // Binds port 0, notes the port and closes the socket, so connections to that port are
        // refused unless something else takes it meanwhile.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static WebResourceRequest request(String url) {
        // A minimal GET request for the main frame with no headers, where only the URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
