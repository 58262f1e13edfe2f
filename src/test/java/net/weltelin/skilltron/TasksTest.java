/*
 * Robolectric tests that run the app's download services, its download and unzip tasks and the
 * main-activity helpers against a local HTTP server. They check the encrypted files and offline
 * index each run leaves, the notifications and broadcasts it posts, and the callbacks it fires.
 * Tests that serve files keep the server in a field, which tearDown passes to cleanUp after every
 * test. Task callbacks append tagged lines to the shared outcome list, and the download and unzip
 * helpers wait on that list until the task has reported.
 */
package net.weltelin.skilltron;

import static net.weltelin.skilltron.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import net.weltelin.skilltron.tasks.DownloadFileAsyncTask;
import net.weltelin.skilltron.tasks.UnzipAsyncTask;
import net.weltelin.skilltron.tasks.UnzipFlashAsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * Assigned only by tests that start a server; tests without HTTP leave it null when tearDown
     * runs.
     */
    private HttpServer server;
    /**
     * Callback log shared by the anonymous task subclasses; entries start with "progress",
     * "complete" or "failed" so a waiter can tell which kinds have arrived. It is cleared between
     * runs that expect a fresh log.
     */
    private final List<String> outcome = new ArrayList<>();

    @After
    public void tearDown() {
        cleanUp(server);
    }

    @Test
    public void moduleDownloadServiceStoresEachFileEncryptedIndexedAndCompletes() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/m/a/one.txt", "first".getBytes());
        // 6 characters times 700 gives a 4200-byte body, far larger than the five-byte first file.
        files.put("/m/b/two.txt", "second".repeat(700).getBytes());
        server = serve(files);
        String one = base(server) + "/m/a/one.txt";
        String two = base(server) + "/m/b/two.txt";
        // Taken before the service starts, so the time limit below covers the whole run, including
        // the wait for completion.
        long started = System.currentTimeMillis();
        // The first URL carries a query, but the index lookups below use the bare URL, so the test
        // expects the stored entry to be keyed without it.
        startModuleDownload(11f, one + "?v=1", two);
        await(() -> "Download Completed.".equals(notificationText(1)));

        assertTrue("progress must not hold up the main thread", System.currentTimeMillis() - started < 6000);
        assertEquals("first", text(FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, new File(offlineIndex(one)))));
        assertEquals("second".repeat(700), text(FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, new File(offlineIndex(two)))));
        // The stored copy sits in a folder named after the URL's last directory segment, "a".
        assertEquals("a", new File(offlineIndex(one)).getParentFile().getName());

        String missing = base(server) + "/m/c/none.txt";
        // The second run mixes a served file with a 404, which must end in the failure text on the
        // same notification id 1.
        startModuleDownload(5f, one, missing);
        await(() -> "Download failed.".equals(notificationText(1)));
        assertEquals("", offlineIndex(missing));
    }

    private static void startModuleDownload(float totalSize, String... urls) {
        Intent start = new Intent(app(), ModuleDownloadService.class)
                .putStringArrayListExtra("downloadUrls", new ArrayList<>(Arrays.asList(urls)))
                .putExtra("totalSize", totalSize);
        // create() runs onCreate, then startCommand calls onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(ModuleDownloadService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void fileDownloadServiceStoresFileThenBroadcastsCallback() throws Exception {
        // Port 0 lets the system pick a free port; base(server) supplies the actual address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The 300 ms delay on every request means the file-exists check right after
                // startCommand passes only if handling the intent blocks until the download ends.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean found = exchange.getRequestURI().getPath().equals("/m/c/three.txt");
            // A length of -1 sends no body for the 404; 5 is the byte length of "third".
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 5 : -1);
            if (found) {
                exchange.getResponseBody().write("third".getBytes());
            }
            exchange.close();
        });
        server.start();
        String url = base(server) + "/m/c/three.txt";
        List<Intent> received = new ArrayList<>();
        // Registered before the service starts so the callback broadcast, sent under the action
        // named in CallbackString, is not missed.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("net.weltelin.skilltron.NEXT_FILE"));
        Intent start = new Intent(app(), FileDownloadService.class).putExtra("downloadUrls", url)
                .putExtra("totalSize", 5f).putExtra("CallbackString", "net.weltelin.skilltron.NEXT_FILE");

        Robolectric.buildIntentService(FileDownloadService.class, start).create().startCommand(0, 1);
        assertTrue("the intent is handled until its file is down",
                new File(new OfflineFileDataHandler(app()).getStoragePath(), "c/three.txt").exists());
        await(() -> !received.isEmpty());

        // For a one-URL run the callback carries nextPosition 2, and downloadedSize equals the 5f
        // totalSize.
        assertEquals(2, received.get(0).getIntExtra("nextPosition", 0));
        assertEquals(5f, received.get(0).getFloatExtra("downloadedSize", 0), 0f);
        assertEquals("third", text(FileEncryptDecryptHandler.decryptFile(Cipher.DECRYPT_MODE, new File(offlineIndex(url)))));
        assertEquals("Download Completed.", notificationText(1));

        // The same intent, with its URL swapped for an unserved path, gets start id 2 and must
        // post the failure text.
        Robolectric.buildIntentService(FileDownloadService.class, start.putExtra("downloadUrls", base(server) + "/m/c/none.txt"))
                .create().startCommand(0, 2);
        await(() -> "Download failed.".equals(notificationText(1)));
    }

    @Test
    public void downloadFileTaskSavesPrivateFileOr404Fails() throws Exception {
        server = serve("/pkg/app.zip", "zip bytes");

        download(base(server) + "/pkg/app.zip");
        // Whatever the URL's file name, the task saves to DownloadedFile.zip in the app's private
        // files folder and reports that name last.
        assertEquals("complete DownloadedFile.zip", outcome.get(outcome.size() - 1));
        assertTrue(outcome.contains("progress 100"));
        assertEquals("zip bytes", new String(Files.readAllBytes(new File(app().getFilesDir(), "DownloadedFile.zip").toPath())));

        outcome.clear();
        download(base(server) + "/pkg/missing.zip");
        // startsWith, because further message text may follow the status code.
        assertTrue(outcome.get(0).startsWith("failed URL " + base(server) + "/pkg/missing.zip returned 404"));
    }

    @Test
    public void unzipExtractsIntoTheTypesFolder() throws Exception {
        // writeZip takes entry-name and content pairs; the directory entry "js/" has null content.
        File zip = writeZip(new File(app().getFilesDir(), "api.zip"), "js/", null, "js/live.js", "go()");

        // The API file type puts the extracted tree under filesDir/api, as the assertion below
        // checks.
        unzip(new UnzipAsyncTask(app(), zip.getPath(), ShellAppNativeAdapter.DownloadFileType.API) {
            public void onComplete() {
                outcome.add("complete");
            }
        });

        assertEquals("complete", outcome.get(0));
        assertEquals("go()", new String(Files.readAllBytes(new File(app().getFilesDir(), "api/js/live.js").toPath())));
    }

    @Test
    public void flashUnzipExtractsIntoDestinationFolder() throws Exception {
        File parent = new File(app().getFilesDir(), "flash");
        File zip = writeZip(new File(app().getFilesDir(), "f.zip"), "movie.swf", "swf", "clips/a.swf", "a");

        // Entries land in the named subfolder course1 inside the parent path.
        unzip(new UnzipFlashAsyncTask(app(), zip.getPath(), "course1", parent.getPath()) {
            public void onComplete() {
                outcome.add("complete");
            }
        });

        assertEquals("complete", outcome.get(0));
        assertEquals("a", new String(Files.readAllBytes(new File(parent, "course1/clips/a.swf").toPath())));
        assertTrue(new File(parent, "course1/movie.swf").exists());
    }

    @Test
    public void unzipRefusesEntriesThatEscapeTheFolder() throws Exception {
        // An entry name that climbs out with "../" must make both task types fail with the same
        // message and write nothing.
        File zip = writeZip(new File(app().getFilesDir(), "evil.zip"), "../escaped.txt", "x");

        unzip(new UnzipAsyncTask(app(), zip.getPath(), ShellAppNativeAdapter.DownloadFileType.PRODUCT) {
            public void onFailed(Exception e) {
                outcome.add(e.getMessage());
            }
        });
        unzip(new UnzipFlashAsyncTask(app(), zip.getPath(), "course1", new File(app().getFilesDir(), "flash").getPath()) {
            public void onFailed(Exception e) {
                outcome.add(e.getMessage());
            }
        });

        assertEquals(Arrays.asList("Zip entry outside target directory: ../escaped.txt",
                "Zip entry outside target directory: ../escaped.txt"), outcome);
        assertFalse(new File(app().getFilesDir(), "escaped.txt").exists());
        assertFalse(new File(app().getFilesDir(), "flash/escaped.txt").exists());
    }

    @Test
    public void mainActivityHelpersShowProgressNotificationsAndMimeTypes() {
        MainActivityChrome activity = launch();

        activity.showProgressDialog();
        // Runs pending main-looper work so the dialog is actually shown before it is inspected.
        idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(100, dialog.getMax());

        activity.initializeNotificationProgress(100, 0, 5, "Starting");
        // 40 of a maximum of 100 appears as "( 40% )" in the title of notification id 5, and the
        // notification stays ongoing while in progress.
        activity.updateNotificationProgress(100, 40, 5, "Lesson 1");
        assertEquals("Downloading Files ( 40% )", notificationTitle(5));
        assertNotEquals(0, notification(5).flags & Notification.FLAG_ONGOING_EVENT);
        // Completion swaps the title for the given message and clears FLAG_ONGOING_EVENT, so the
        // notification can be dismissed.
        activity.completeNotificationProgress(0, 0, 5, "All files", "Download completed");
        assertEquals("Download completed", notificationTitle(5));
        assertEquals(0, notification(5).flags & Notification.FLAG_ONGOING_EVENT);

        // The query "?v=3" must not affect the lookup; the type comes from the .js extension.
        assertEquals("text/javascript", activity.getMimeType("https://app.example/js/app.js?v=3"));
        assertEquals("application/font-woff2", activity.getMimeType("https://app.example/fonts/a.woff2"));
    }

    /**
     * Executes the task on the URL, then waits until any non-progress line appears, so one
     * complete or failed callback ends the wait.
     */
    private void download(String url) throws Exception {
        new DownloadFileAsyncTask(app()) {
            public void onProgress(String progress) {
                outcome.add("progress " + progress);
            }

            public void onComplete(String message) {
                outcome.add("complete " + message);
            }

            public void onFailed(Exception e) {
                outcome.add("failed " + e.getMessage());
            }
        }.execute(new URL(url));
        await(() -> outcome.stream().anyMatch(line -> !line.startsWith("progress")));
    }

    /**
     * Waits only for the first new outcome entry after execute, so each of two tasks run in a row
     * adds exactly one line.
     */
    private void unzip(android.os.AsyncTask<String, String, String> task) throws Exception {
        int before = outcome.size();
        task.execute();
        await(() -> outcome.size() > before);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow returns null when nothing is posted under the id, which
        // notificationText tolerates so await can poll before the first post.
        return shadowOf(manager).getNotification(id);
    }

    private static String notificationText(int id) {
        Notification notification = notification(id);
        CharSequence text = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    /**
     * Unlike notificationText this is not null-safe; it is called only after the notification has
     * been posted.
     */
    private static String notificationTitle(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
