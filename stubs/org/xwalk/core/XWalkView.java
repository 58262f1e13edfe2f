/*
 * Stand-in for the Crosswalk web runtime's view (no version of Crosswalk is served). It renders
 * nothing: it keeps the current page, a navigation history, the scripts run in the page and what
 * the app hands it, so that the app's code runs.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends View {

    final List<String> history = new ArrayList<>();
    int current = -1;
    private final List<String> scripts = new ArrayList<>();
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private String userAgent = "Mozilla/5.0 (Linux; Android) Crosswalk";
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;
    private XWalkDownloadListener downloadListener;

    public XWalkView(Context context, Activity activity) {
        super(context);
    }

    /**
     * A javascript: URL runs in the current page; any other URL becomes the current page.
     */
    public void load(String url, String content) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
            return;
        }
        history.subList(current + 1, history.size()).clear();
        history.add(url);
        current++;
    }

    public void loadAppFromManifest(String url, String content) {
        load(url, content);
    }

    public String getUrl() {
        return current < 0 ? null : history.get(current);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return new XWalkNavigationHistory(this);
    }

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        downloadListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
