package net.weltelin.skilltron;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: under Robolectric, the host's part. It resolves the MAIN/LAUNCHER activity from the
 * manifest as a launcher does, starts it, and prints what the shell web view was told to load.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String launcher = launch.getComponent().getClassName();
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        WebView shell = activity.findViewById(R.id.skilltronWebview);
        System.out.println("Launcher activity: " + launcher);
        System.out.println("Shell page: " + shadowOf(shell).getLastLoadedUrl());
        System.out.println("JS interface NativePlatformAdapter: "
                + shadowOf(shell).getJavascriptInterface("NativePlatformAdapter"));
    }
}
