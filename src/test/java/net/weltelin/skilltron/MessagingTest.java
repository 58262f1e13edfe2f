/*
 * Checks the push messaging path under Robolectric. A token-refresh event started on the
 * instance-ID service is expected to leave the current token in the "MyProductInstance"
 * preferences, and the activity then writes it into the shell's localStorage. A messaging event
 * started on the messaging service should post a notification only when a user reference is stored
 * and the push carries a notification body. push() builds the incoming intent and receive() runs
 * it through the service, then reads back what was posted.
 */
package net.weltelin.skilltron;

import static net.weltelin.skilltron.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.weltelin.skilltron.fcm.SkilltronFireBaseInstanceIDService;
import net.weltelin.skilltron.fcm.SkilltronFireBaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void refreshedTokenIsStoredThenWrittenToLocalStorage() {
        // create() has to come before startCommand, which delivers the intent with flags 0 and
        // start id 1, as the system would.
        Robolectric.buildService(SkilltronFireBaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The token is read after the service has run, so both sides of the assertion compare the
        // same value.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, productPrefs().getString("notificationToken", null));

        MainActivityChrome activity = launch();
        activity.getDeviceIdAndWriteToLocalStorage();
        // The values arrive as javascript: URLs loaded into the shell, so this searches the whole
        // recorded history rather than only the last URL.
        assertTrue(loaded(shell(activity)).contains("javascript:localStorage.setItem('deviceNotificationId','" + token + "')"));
        assertTrue(loaded(shell(activity)).contains("javascript:localStorage.setItem('userDeviceId','"
                + Installation.id(app()) + "')"));
    }

    @Test
    public void pushMessageShowsNotificationThatOpensLauncherWithItsData() {
        // commit() writes synchronously, so the service sees the user reference when it runs.
        productPrefs().edit().putString("UserRef", "user-3").commit();

        Notification shown = receive(push());

        assertEquals("New lesson", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent exposes the intent inside the PendingIntent, so its target can be checked
        // without firing it.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivityChrome.class.getName(), open.getComponent().getClassName());
        // Of the push's extras only entityId is expected in the JSON; from, body and collapse_key
        // stay out. The MIME decoder also accepts line-broken Base64.
        assertEquals("{\"entityId\":\"7\"}", new String(Base64.getMimeDecoder().decode(
                open.getStringExtra("notificationData")), StandardCharsets.UTF_8));
    }

    @Test
    public void pushMessageIsNotShownWithoutUserOrNotification() {
        // Robolectric gives each test fresh preferences, so no UserRef is stored yet and nothing
        // may be shown.
        assertNull(receive(push()));

        productPrefs().edit().putString("UserRef", "user-3").commit();
        Intent withoutNotification = push();
        // Without the body extra only data fields remain, which is expected to post no
        // notification either.
        withoutNotification.removeExtra("gcm.notification.body");
        assertNull(receive(withoutNotification));
    }

    private static Intent push() {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1")
                .putExtra("gcm.notification.body", "New lesson").putExtra("entityId", "7")
                .putExtra("collapse_key", "net.weltelin.speedneet");
    }

    private static Notification receive(Intent push) {
        // Installs the app icon first, because Robolectric's package manager does not hand one out
        // on its own.
        installAppIcon();
        Robolectric.buildService(SkilltronFireBaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the first posted notification, or null when none was posted.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }
}
