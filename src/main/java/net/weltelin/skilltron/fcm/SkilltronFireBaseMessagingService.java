/*
 * Receives push messages and, when a user reference is stored, shows the notification part as a
 * system notification. Tapping it opens the main activity with the data payload attached as a
 * Base64-encoded JSON string. The user reference is read from the same "MyProductInstance"
 * preferences file where the instance-ID service stores the token.
 */
package net.weltelin.skilltron.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class SkilltronFireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";
    private static String MY_PRODUCT_INSTANCE_PREF = "MyProductInstance";
    /**
     * Key whose non-empty value in the preferences file allows notifications to be shown.
     */
    private static String MY_USER_REF = "UserRef";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload; it is only shown when a user is stored.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            SharedPreferences productInstancePrefs = this.getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
            String userRef = productInstancePrefs.getString(MY_USER_REF, "");
            // An empty or missing user reference drops the notification silently; data-only
            // messages are just logged.
            if(!TextUtils.isEmpty(userRef)) {
                displayNotification(remoteMessage.getNotification(), remoteMessage);
            }
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void displayNotification(RemoteMessage.Notification notification, RemoteMessage remoteMessage) {
        // The millisecond clock is cast to int, keeping only its low 32 bits. The value serves as
        // both request code and notification ID, so later notifications rarely replace earlier
        // ones.
        int num = (int) System.currentTimeMillis();

        try {
            String message = getNotificationData(remoteMessage);
            // The target activity is looked up by name; if the class is missing, nothing is shown.
            Intent intent = new Intent(this, Class.forName("net.weltelin.skilltron.MainActivityChrome"));
            // Setting the payload as the action makes intents with different payloads unequal to
            // Android, because extras are ignored when intents are compared.
            intent.setAction(message);
            intent.putExtra("notificationData", message);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this /* Context */, num /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            PackageManager manager = this.getPackageManager();
            try {
                ApplicationInfo info = manager.getApplicationInfo(this.getPackageName(), 0);

                // The small icon reuses the app icon resource; the large icon casts the app icon
                // drawable to a bitmap.
                int appIconID = info.icon;
                Drawable d = this.getPackageManager().getApplicationIcon(this.getApplicationInfo());
                Bitmap appIcon = ((BitmapDrawable) d).getBitmap();
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The notification title is the app label and the text is the notification body;
                // it is high priority, plays the default sound and closes when tapped.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(appIconID)
                        .setLargeIcon(appIcon)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(manager.getApplicationLabel(info))
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(num /* ID of notification */, notificationBuilder.build());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private String getNotificationData(RemoteMessage remoteMessage) {
        Log.d("Base64 String", "Base64" + toBase64EncodedJSONString(remoteMessage.getData()));
        return toBase64EncodedJSONString(remoteMessage.getData());
    }

    /**
     * Serializes the map with Gson, encodes it as UTF-8 and applies Base64 with DEFAULT flags,
     * which add line breaks. For example, {"a":"1"} becomes "eyJhIjoiMSJ9" followed by a newline.
     */
    private String toBase64EncodedJSONString(Map<String, String> jsonObject) {
        Gson serializer = new Gson();
        String jsonString = serializer.toJson(jsonObject);
        // If encoding fails, the empty array remains and the result is an empty Base64 string.
        byte[] data = new byte[0];
        try {
            data = jsonString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
