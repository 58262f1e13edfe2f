/*
 * Describes one product deployment: its base URL, version and API location, plus flags that say
 * whether newer product or API bundles should be fetched. From these it builds download URLs. Each
 * download URL carries the current time as a t= query parameter, so repeated calls give different
 * strings. Instances are read from and written to JSON with Gson, either in shared preferences
 * under the key "value" or as Base64 text.
 */
package net.weltelin.skilltron;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class ProductInstance {

    /**
     * These paths are appended to url and apiUrl to form the product and API bundle addresses.
     */
    public static final String PRODUCT_FILE = "/apps/www_files.zip";
    public static final String API_FILE = "/apps/api_files.zip";

    private String url;
    private String name;
    private String version;
    private String apiUrl;
    private String apiVersion;
    private boolean isNewProductVersion;
    private boolean isNewAPIVersion;


    public String getUrl() {
        return url;
    }

    /**
     * Versions are compared as strings, ignoring case.
     */
    public boolean isSameVersionAs(ProductInstance anotherProductInstance) {
        return version.equalsIgnoreCase(anotherProductInstance.version);
    }

    public String getProductUrl() {
        String downloadProductUrl = "";
        if(isNewProductVersion){
            // The result is <url>/apps/www_files.zip?t=<millis>. Without the flag it is "", which
            // the isDownloading checks below rely on.
            downloadProductUrl  = String.format("%s%s?t=%s", getUrl(), PRODUCT_FILE, (new Date()).getTime());
        }
        return downloadProductUrl;
    }

    public String getAPIUrl() {
        String downloadApiUrl = "";
        if(isNewAPIVersion){
            downloadApiUrl = String.format("%s%s?t=%s", apiUrl, API_FILE, (new Date()).getTime());
        }
        return downloadApiUrl;
    }

    public String getClientName() {
        URL hostName = null;
        try {
            hostName = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String name = "";
        // split takes a regex in which a dot matches any character, so dots are first turned into
        // "!". For example, host shop.example.org gives shop, and a host without dots comes back
        // whole.
        String array[] = hostName.getHost().replace(".", "!").split("!");
        if (array.length > 0) {
            name = array[0];
        }
        return name;
    }

    /**
     * The product URL comes first when both are new, separated by a comma. Each part is built with
     * its own clock reading, and the result is "" when neither flag is set.
     */
    public String getDownloadUrls() {
        String urls = "";
        if (isNewAPIVersion && isNewProductVersion) {
            urls = String.format("%s,%s", getProductUrl(), getAPIUrl());
        } else if (isNewAPIVersion) {
            urls = getAPIUrl();
        } else if (isNewProductVersion) {
            urls = getProductUrl();
        }
        return urls;
    }

    public boolean isDownloadingAPI() {
        return !TextUtils.isEmpty(getAPIUrl());
    }

    public boolean isDownloadingProduct() {
        return !TextUtils.isEmpty(getProductUrl());
    }

    public boolean isDownloadingAPIAndProduct() {
        return !TextUtils.isEmpty(getAPIUrl()) && !TextUtils.isEmpty(getProductUrl());
    }

    public boolean isProductFileDownloaded(String downloadedUrl) {
        // The query string is removed before comparing, so a URL from getProductUrl matches
        // whatever its t= value; the comparison is exact and case-sensitive.
        return extractUrlFromQueryString(downloadedUrl).compareTo(getUrl() + PRODUCT_FILE) == 0;
    }

    private String extractUrlFromQueryString(String url) {
        String extractedUrl = url;
        if (url.contains("?")) {
            extractedUrl = url.substring(0, url.indexOf('?'));
        }
        return extractedUrl;
    }

    /**
     * Returns null for null or empty input; Gson throws on text that is not valid JSON.
     */
    public static ProductInstance getFromJson(String instanceDataJson) {
        ProductInstance instance = null;
        if (!TextUtils.isEmpty(instanceDataJson)) {
            Gson serializer = new Gson();
            instance = serializer.fromJson(instanceDataJson, ProductInstance.class);
        }
        return instance;
    }

    public static ProductInstance getFromPreferences(SharedPreferences productInstancePrefs) {
        ProductInstance instance = null;
        // A missing entry reads as null and gives a null instance.
        String serializedValue = productInstancePrefs.getString("value", null);
        if (!TextUtils.isEmpty(serializedValue)) {
            Gson serializer = new Gson();
            instance = serializer.fromJson(serializedValue, ProductInstance.class);
        }
        return instance;
    }

    public void setIntoPreferences(SharedPreferences productInstancePrefs) {
        SharedPreferences.Editor editor = productInstancePrefs.edit();
        // Replaces any earlier saved instance under the same key; apply writes to disk
        // asynchronously.
        editor.putString("value", new Gson().toJson(this));
        editor.apply();
    }


    /**
     * Convert product instance data into base 64 encoded string.
     * @return
     */
    public String toBase64EncodedJSONString()
    {
        //Converting product Json string to base 64
        Gson serializer = new Gson();
        String jsonString = serializer.toJson(this);
        byte[] data = new byte[0];
        try {
            data = jsonString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT output wraps every 76 characters and ends with a newline.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

}
