package net.weltelin.skilltron.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class SkilltronFireBaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseIIDService";

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the token in the product instance preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        String MY_PRODUCT_INSTANCE_PREF = "MyProductInstance";
        SharedPreferences productInstancePrefs = this.getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = productInstancePrefs.edit();
        String NOTIFY_PREF = "notificationToken";
        editor.putString(NOTIFY_PREF,token);
        editor.apply();
    }
}
