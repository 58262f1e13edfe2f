package net.weltelin.skilltron;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, recording every URL it is told to load (scripts included), not just the
 * last one, and the remote debugging setting.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

    /** Whether the app last let web contents be debugged from outside. */
    static boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loaded.add(url);
        super.loadUrl(url, additionalHttpHeaders);
    }
}
