/*
 * Base activity that sets up the window, preferences, permissions and notifications for the
 * web-view activities that extend it. onCreate reads device details, creates the
 * OfflineFileDataHandler, and then resolves the offline storage path either directly or once the
 * storage permission answer arrives. Preference helpers write the storage choice and user
 * reference to private SharedPreferences files. Dialog helpers switch the storage choice or open
 * an unlock activity in another package after a password check. The three notification methods
 * share one builder and manager, so initializeNotificationProgress has to run before the update
 * and complete calls.
 */
package net.weltelin.skilltron;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Host activity. It applies window flags from BuildConfig, requests runtime permissions, and
 * offers storage, access-management, user-reference and download-notification helpers. The web
 * view operations that ShellAppNativeAdapter calls are declared here and made by each activity.
 */
public abstract class MainActivity extends FragmentActivity {

    /**
     * Both permission requests use this code, so onRequestPermissionsResult handles their answers
     * in one case.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * The product instance and the user reference are both stored in this one preference file.
     */
    private static String MY_PRODUCT_INSTANCE_PREF = "MyProductInstance";
    private static String MY_USER_REF = "UserRef";
    /**
     * This file holds "internal" or "external" under STORAGE_PREF_KEY, as written by
     * showStoragePreferenceAlert.
     */
    private static String STORAGE_PREF = "StoragePref";
    private static String STORAGE_PREF_KEY = "storagePrefKey";
    public static String PRODUCT_INSTALLATION_FOLDER = "www";
    public static String API_INSTALLATION_FOLDER = "api";
    /**
     * showAccessManagementDialog compares the typed password with this value.
     */
    public static String ACCESS_MANAGEMENT_KEY = "YOUR_ACCESS_MANAGEMENT_KEY";

    private static String TAG = "MainActivityChrome";
    private Handler mHandler = new Handler();
    public String deviceInstallationId = "";
    public String manufacturerName = "";
    public String modelName = "";
    public BroadcastReceiver broadcastReceiver;
    public OfflineFileDataHandler offlineFileHandler;
    public ProgressDialog progressBar;

    /**
     * Counts volume-up releases that each come less than PRESS_INTERVAL after the previous one.
     * onKeyUp resets it to 0 after a longer gap.
     */
    public int upKeyTimes;
    public int downKeyTimes;
    public boolean isWeltelinWebviewLoaded = false;
    /**
     * WeltelinWebViewClient.onPageFinished sets this back to true after each page load.
     */
    public boolean triggerBackEventOnWeltelinWebView = true;

    /**
     * Maximum gap between two volume-up releases for them to count as a run.
     */
    private static final int PRESS_INTERVAL = 700; // in milliseconds

    /**
     * Event time of the last volume-up release. It starts at 0, and event times are uptime
     * milliseconds, so the first press almost always falls outside the interval and resets the
     * count.
     */
    private long mUpKeyEventTime = 0;
    private long mDownKeyEventTime = 0;

    /**
     * These stay null until initializeNotificationProgress creates them.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;

    /**
     * The abstract operations below load and drive the product instance in the web view; each
     * concrete activity supplies them.
     */
    public abstract void resetProductInstance(String productInstanceURL);

    public abstract void storeProductInstancePreference(ProductInstance productInstance, boolean startProductInstance);

    public abstract void loadProductInstance();

    public abstract void loadLiveSessionUrl(String query);

    public abstract void getDeviceIdAndWriteToLocalStorage();

    public abstract void executeJavascriptOnSkilltron(String jsStringToEval);

    protected abstract void closeWeltelinWebView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents follows the DEBUG flag. The method exists only from
            // API 19, which is why it is guarded.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        // FLAG_SECURE blocks screenshots and hides the window in the recent-apps view. It is set
        // unless SCREENSHOT is exactly "enabled", so the value "disabled" sets it.
        if (!BuildConfig.SCREENSHOT.equals("enabled")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPreferences = this.getSharedPreferences(
                MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);
        ProductInstance myProductInstance = ProductInstance.getFromPreferences(sharedPreferences);
        deviceInstallationId = Installation.id(this);
        manufacturerName = android.os.Build.MANUFACTURER;
        modelName = android.os.Build.MODEL;

        // This must be created before the permission calls below, because their granted paths call
        // getStoragePath on it.
        offlineFileHandler = new OfflineFileDataHandler(this);

        // On API 21 and up, the storage path is resolved once write access is granted: at once when
        // it already is, else in onRequestPermissionsResult. Below that it is resolved here directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ("external".equals(BuildConfig.OFFLINE_TYPE)) {
                askDiskWritePermission();
            }
            // This request also covers WRITE_EXTERNAL_STORAGE under the same request code, so its
            // answer can resolve the storage path even when OFFLINE_TYPE is not "external".
            askCameraAudioAccessPermissions();
        } else {
            offlineFileHandler.getStoragePath();
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Subclasses may register a receiver in this field. Only a non-null receiver is
        // unregistered.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Six web asset extensions get fixed types, and any other extension is looked up in the
     * platform MimeTypeMap. For example, a URL ending in main.woff2 gives application/font-woff2.
     * The result is null when the platform map has no type.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            switch (extension) {
                case "js":
                    return "text/javascript";
                case "woff":
                    return "application/font-woff";
                case "woff2":
                    return "application/font-woff2";
                case "ttf":
                    return "application/x-font-ttf";
                case "eot":
                    return "application/vnd.ms-fontobject";
                case "svg":
                    return "image/svg+xml";
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Only a stored value equal to "internal", ignoring case, counts as device storage. An empty
     * or any other value is treated as SD card, so the dialog offers a switch to Device. For
     * example, when nothing is stored, currentStorage is "", the message names Device, and Yes
     * writes "internal".
     */
    protected void showStoragePreferenceAlert() {
        final SharedPreferences productStoragePrefs = getSharedPreferences(
                STORAGE_PREF, Context.MODE_PRIVATE);
        final String currentStorage = productStoragePrefs.getString(STORAGE_PREF_KEY,"");
        final String storageToChange;
        if (currentStorage.toLowerCase().equals("internal")) {
            storageToChange = "SD Card";
        }
        else {
            storageToChange = "Device";
        }

        new AlertDialog.Builder(this)
        .setTitle("")
        .setMessage(String.format("Do you really want to change storage to %s?", storageToChange))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor editor = productStoragePrefs.edit();
                        // Yes always writes the opposite of the value read when the dialog was
                        // built, so a stale dialog can flip the storage back.
                        String newStorage = currentStorage.toLowerCase().equals("internal") ? "external" : "internal";
                        editor.putString(STORAGE_PREF_KEY, newStorage);
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                        Toast.makeText(getApplicationContext(), String.format("Application storage switched to %s", storageToChange), Toast.LENGTH_SHORT).show();
                    }
                })
        .setNegativeButton(android.R.string.no, null)
        .show();
    }

    /**
     * When neither management package is installed, the storage dialog opens directly. Otherwise
     * the user first chooses between storage and the access-management password dialog.
     */
    protected void showSettingsOptions() {

        if (!offlineFileHandler.isPackageInstalled("net.weltelin.accessmanagement") &&
            !offlineFileHandler.isPackageInstalled("net.weltelin.com.development")) {
            // Don't show emergency unlock or admin access options
            showStoragePreferenceAlert();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("What do you want to do?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Storage Admin",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // go ahead with storage preference alert
                                showStoragePreferenceAlert();
                            }
                        })
                .setNeutralButton("Device Admin",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showAccessManagementDialog();
                            }
                        })
                .show();
    }



    /**
     * Asks for a password and, when it equals ACCESS_MANAGEMENT_KEY, starts an explicitly named
     * activity in the access-management package.
     */
    protected void showAccessManagementDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("Weltelin");

        // Setting Dialog Message
        alertDialog.setMessage("Enter Password");

        final EditText input = new EditText(this);
        input.setSingleLine();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);

        // Setting Positive "OK" Button
        alertDialog.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String password = input.getText().toString();
                    // Empty input does nothing, and the dialog closes anyway because an
                    // AlertDialog button dismisses it.
                    if (!password.isEmpty()) {
                        // Check password here
                        if (ACCESS_MANAGEMENT_KEY.equals(password)) {
                            Intent launchIntent = new Intent(
                                    "android.intent.action.MAIN");
                            // The component string names another package and its activity class,
                            // so the launch depends on that package being installed.
                            launchIntent.setComponent(ComponentName
                                    .unflattenFromString(
                                            "net.weltelin.accessmanagement/net.weltelin.com.management.EmergencyUnlockActivity"));
                            launchIntent
                                    .addCategory("android.intent.category.LAUNCHER");
                            startActivity(launchIntent);
                            Log.d(TAG, "Opening Emergency Unlock Activity");
                        } else {
                            Toast.makeText(getApplicationContext(), "Invalid password.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });

        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        alertDialog.show();
    }

    /**
     * Tracks quick repeated volume-up releases. For example, releases at 1000, 1500 and 2300 ms
     * leave upKeyTimes at 1 after the second release (a 500 ms gap) and 0 after the third (an 800
     * ms gap). The event is always passed to super, so normal volume handling still runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            if ((event.getEventTime() - mUpKeyEventTime) < PRESS_INTERVAL) {
                upKeyTimes++;
            } else {
                upKeyTimes = 0; // reset
            }

            mUpKeyEventTime = event.getEventTime();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Writes pathUrl under keyUrl in the same offline index that WeltelinWebViewClient reads.
     */
    public void updateFileUrl(String keyUrl, String pathUrl, String fileNameToSave) {
        offlineFileHandler.addOfflineData("", keyUrl, pathUrl, fileNameToSave, OfflineFileDataHandler.FileType.FILEPATH);
    }


    /**
     * Saves the reference under UserRef in the product-instance preference file, after writing it
     * to the debug log.
     */
    public void storeUserReference(String userRef) {
        Log.d(TAG, userRef);
        SharedPreferences sharedPreferences =
                getSharedPreferences(MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MY_USER_REF, userRef);
        editor.apply();
    }


    /**
     * When write access is missing, a request is made and the answer arrives in
     * onRequestPermissionsResult. If the rationale check returns true instead, nothing is
     * requested in this call.
     */
    public void askDiskWritePermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_CONTACTS)) {


            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // Already granted (always so below API 23): no answer will come to resolve it.
            offlineFileHandler.getStoragePath();
        }
    }

    /**
     * If any of the four permissions is missing, all four are requested together. The answer is
     * handled under the storage request code.
     */
    public void askCameraAudioAccessPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA,
                                android.Manifest.permission.RECORD_AUDIO,
                                android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

        }
    }

    /**
     * Removes only the UserRef key; the stored product instance stays.
     */
    public void removedStoredUserReference() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                MY_PRODUCT_INSTANCE_PREF, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(MY_USER_REF);
        editor.apply();
    }


    /**
     * Only the storage result is checked, wherever it stands in the request. A grant resolves the
     * storage path; anything else, including an empty result, shows the offline-access message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // The storage entry is found by name, not by position. For the four-permission
                // request the index is 3, so grantResults[3] decides. A cancelled request can
                // return empty arrays, which leads to the toast.
                int storage = Arrays.asList(permissions).indexOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (storage >= 0 && grantResults.length > storage && grantResults[storage] == PackageManager.PERMISSION_GRANTED) {
                    offlineFileHandler.getStoragePath();
                } else {
                    Toast.makeText(this, "You cannot perform Offline Access without external storage permission", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }

    /**
     * Runs on the UI thread, so callers on other threads can use it. Each call builds a new dialog
     * and replaces the progressBar reference. The user cannot cancel the dialog.
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar = new ProgressDialog(MainActivity.this);
                progressBar.setCancelable(false);
                progressBar.setTitle("Downloading Files...");
                progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressBar.setProgress(0);
                progressBar.setMax(100);
                progressBar.show();
            }
        });
    }
    /**
     * Creates the shared builder and posts the first state. The id passed here must match the id
     * in later update and complete calls so that they replace this notification.
     */
    public void initializeNotificationProgress(int maxValue, int value, int id, String tickerText) {
        Drawable d = getPackageManager().getApplicationIcon(getApplicationInfo());
        Bitmap appIcon = ((BitmapDrawable)d).getBitmap();
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(MainActivity.this);
        mBuilder.setOngoing(true);
        // PRIORITY_MAX and VISIBILITY_PUBLIC make the notification show prominently and with its
        // content on the lock screen.
        mBuilder.setContentTitle("Download Started")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(appIcon)
                .setPriority(Notification.PRIORITY_MAX)
                .setTicker(tickerText)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setProgress(maxValue, value, false);
        mNotifyManager.notify(id, mBuilder.build());
    }

    public void updateNotificationProgress(int maxValue, int value, int id, String message) {
        // The title treats value as a percentage whatever maxValue is; for example, value 40 gives
        // "Downloading Files ( 40% )".
        mBuilder.setProgress(maxValue, value, false).
                setOngoing(true).
                setContentText(message).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setStyle(new NotificationCompat.BigTextStyle().bigText(message)).
                setContentTitle("Downloading Files ( " + value + "% )");
        mNotifyManager.notify(id, mBuilder.build());
    }

    public void completeNotificationProgress(int maxValue, int value, int id, String tickerText, String contentTitle) {
        // Clearing ongoing lets the user dismiss the finished notification, and setContentInfo("")
        // blanks the info text.
        mBuilder.setContentTitle(contentTitle).
                setOngoing(false).
                setContentText(tickerText).
                setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText)).
                setContentInfo("").
                setTicker(tickerText).
                setProgress(maxValue, value, false).
                setSmallIcon(android.R.drawable.stat_sys_download_done);
        mNotifyManager.notify(id, mBuilder.build());
    }
}
