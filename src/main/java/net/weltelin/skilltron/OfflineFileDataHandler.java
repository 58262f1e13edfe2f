/*
 * Keeps small JSON key-value stores as text files in an app storage folder, and adds helpers for
 * downloads, MIME types and storage checks. Each store file is read whole, parsed into a
 * JSONObject, changed and written back whole, so every add or remove is a full read-modify-write.
 * FileType picks the file: FILEPATH means the one index file mapping URLs to downloaded paths, and
 * other types go to offline.txt or offline_<fileName>.txt. getStoragePath resolves the folder on
 * each read and write from the storage choice kept in shared preferences, which getStorageType
 * defaults to external.
 */
package net.weltelin.skilltron;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import net.weltelin.skilltron.tasks.OffLineFileDownloaderAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide methods writes and reads the file from filesystem.
 */
@SuppressWarnings("StringConcatenationMissingWhitespace")
public class OfflineFileDataHandler {


    /**
     * These are the preference file and key that hold the storage choice, compared in
     * getStoragePath against "internal".
     */
    private static String STORAGE_PREF = "StoragePref";
    private static String STORAGE_PREF_KEY = "storagePrefKey";

    /**
     * This is the index file for FILEPATH entries. The other names are the default store and the
     * prefix for per-name stores, which are built as prefix + name + ".txt".
     */
    private static String OFFLINE_FILEPATH_FILENAME = "offlinefilepaths.txt";
    private static String OFFLINE_FILE_NAME = "offline.txt";
    private static String OFFLINE_FILE_NAME_NO_EXT = "offline_";
    private static String OFFLINE_FILEPATH_NAME_NO_EXT = "offlinefilepaths_";
    private Context offlinecontext;


    /**
     * Returns the value under key as a string, or "" when the file is missing, empty or lacks the
     * key, since new JSONObject("") and get of an absent key both throw JSONException. One
     * trailing slash is dropped first, matching how addOfflineData stores keys.
     */
    public String getKeyValueFromJsonFile(String userName, String key, String fileName, FileType type) {
        String offlineData;
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        if (type.equals(FileType.FILEPATH)) {
            offlineData = readOfflineFileContent(fileName);
        } else {
            offlineData = readOfflineFileContent(userName, fileName);
        }

        String valueForKey;
        try {
            JSONObject oFileJson = new JSONObject(offlineData);
            valueForKey = oFileJson.get(key).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            valueForKey = "";
        }
        return valueForKey;
    }

    /**
     * Collects every entry whose key contains key as a substring into a new object and returns it
     * as JSON text; for example, key "orders" picks up both "orders/1" and "myorders". An empty
     * userName reads the index file, and any other value reads the named store. Values come back
     * as strings, and a file that does not parse gives "".
     */
    String getOfflineSyncDataFromJsonFile(String userName, String key, String fileName) {
        String offlineSyncData;
        String offlineData;
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }

        if (userName.isEmpty()) {
            offlineData = readOfflineFileContent(fileName);
        } else {
            offlineData = readOfflineFileContent(userName, fileName);
        }

        try {
            JSONObject injectData = new JSONObject();
            JSONObject oFileJson = new JSONObject(offlineData);
            Iterator<String> keys = oFileJson.keys();
            while (keys.hasNext()) {
                try {
                    String current = keys.next();
                    if (current.contains(key)) {
                        String value = oFileJson.get(current).toString();
                        injectData.put(current, value);
                    }
                } catch (JSONException e) {

                }
            }
            offlineSyncData = injectData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            offlineSyncData = "";
        }
        return offlineSyncData;
    }

    /**
     * Deletes key from the chosen store and writes the store back, always returning "". If the
     * file is empty or not valid JSON, the parse throws and nothing is written.
     */
    String removeKeyAfterSyncToOnline(String userName, String key, FileType type, String fileName) {
        String offlineData;
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        if (type.equals(FileType.FILEPATH)) {
            offlineData = readOfflineFileContent(fileName);
        } else {
            offlineData = readOfflineFileContent(userName, fileName);
        }
        try {
            JSONObject oFileJson = new JSONObject(offlineData);
            oFileJson.remove(key);
            writeToFile(oFileJson.toString(), type, userName, fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public OfflineFileDataHandler(Context context) {
        offlinecontext = context;
    }

    /**
     * Reads the single index file, which holds every FILEPATH entry, so fileName plays no part in
     * the result. A missing file gives "" rather than null.
     */
    @Nullable
    private String readOfflineFileContent(String fileName) {
        File root = new File(getStoragePath());
        File file = new File(root, OFFLINE_FILEPATH_FILENAME);
        String fileContent = "";
        if (file.exists()) {
            fileContent = getFileText(file);
        }
        return fileContent;
    }

    /**
     * Reads offline_<fileName>.txt, or offline.txt when fileName is empty, which are the same
     * names writeToFile uses for non-FILEPATH types. A missing file gives "".
     */
    @Nullable
    private String readOfflineFileContent(String userName, String fileName) {
        File root = new File(getStoragePath());
        String fileNameToRead;
        String storageType = getStorageType();
        if (!fileName.isEmpty()) {
            fileNameToRead = OFFLINE_FILE_NAME_NO_EXT + fileName + ".txt";
        } else {
            fileNameToRead = OFFLINE_FILE_NAME;
        }

        File file = new File(root, fileNameToRead);
        String fileContent = "";
        if (file.exists()) {
            fileContent = getFileText(file);
        }
        return fileContent;
    }


    /**
     * Creates an empty JPEG file in the public Pictures folder. createTempFile appends random
     * characters after the JPEG_<timestamp>_ prefix, so two calls within the same second still get
     * different files.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }


    /**
     * Joins the lines with their line breaks removed; JSONObject.toString writes no raw newlines,
     * so stores written by this class read back intact. Any IOException turns the whole result
     * into "".
     */
    private String getFileText(File file) {
        String text = "";
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                Log.d("File read method", "Length" + line.length());
                text += line;
            }
        } catch (IOException e) {
            text = "";
        }
        return text;
    }


    /**
     * Downloads one asset and, on completion, indexes it under the full URL with its query string
     * kept; a failed download leaves the index unchanged.
     */
    public void createPublicAssetsOffline(String urlToDownload) {
        try {
            final URL fileUrl = new URL(urlToDownload);
            new OffLineFileDownloaderAsyncTask(offlinecontext) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onProgressUpdate(String... downloadedSizes) {
                    super.onProgressUpdate(downloadedSizes);
                }

                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onFailed(Exception e) {

                }

                @Override
                public void onComplete(String downloadedFilePath) {
                    addOfflineData("", fileUrl.toString(), downloadedFilePath, "", FileType.FILEPATH);
                }
            }.execute(fileUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get mime type from given url
     *
     * @param url
     * @return mime type
     */
    public String getMimeType(String url) {
        String type = null;
        // getFileExtensionFromUrl drops any query or fragment, so a URL ending in app.woff2?v=3
        // yields woff2. The listed web asset extensions are answered directly, and any other
        // extension falls back to the platform table, which returns null when it does not know the
        // extension.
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
     * Cuts at the first question mark, so a.zip?t=5 becomes a.zip; a URL without one comes back
     * unchanged.
     */
    public String extractUrlFromQueryString(String url) {
        String extractedUrl = url;
        if (url.contains("?")) {
            extractedUrl = url.substring(0, url.indexOf('?'));
        }
        return extractedUrl;
    }

    /**
     * Stores data under key, replacing any earlier value for that key. One trailing slash is
     * removed first, so "a/b/" and "a/b" share one entry.
     */
    public void addOfflineData(String userName, String key, String data, String fileName, FileType fileType) {
        String offlineData;
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        if (fileType.equals(FileType.FILEPATH)) {
            offlineData = readOfflineFileContent(fileName);
        } else {
            offlineData = readOfflineFileContent(userName, fileName);
        }

        Log.d("File Content read", offlineData);
        JSONObject oFileJson;
        try {
            // Json get operations
            assert offlineData != null;
            // A missing or empty file starts a fresh object; non-empty text that is not JSON
            // throws, and nothing is written.
            if (!offlineData.isEmpty()) {
                oFileJson = new JSONObject(offlineData);
            } else {
                oFileJson = new JSONObject();
            }
            // Adding data to JSON
            oFileJson.put(key, data);
            // Writing json to local store
            writeToFile(oFileJson.toString(), fileType, userName, fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Writing to local storage
    private void writeToFile(String data, FileType fileType, String userName, String fileName) {
        try {
            String fileNameToWrite;
            // The name choice mirrors the two read methods. FILEPATH always targets the index file
            // whatever fileName is, and other types use offline_<fileName>.txt or offline.txt.
            if (!fileName.isEmpty()) {
                if (fileType.equals(FileType.FILEPATH)) {
                    fileNameToWrite = OFFLINE_FILEPATH_FILENAME;
                } else {
                    fileNameToWrite = OFFLINE_FILE_NAME_NO_EXT + fileName + ".txt";
                }
            } else {
                if (fileType.equals(FileType.FILEPATH)) {
                    fileNameToWrite = OFFLINE_FILEPATH_FILENAME;
                } else {
                    fileNameToWrite = OFFLINE_FILE_NAME;
                }
            }

            File root = new File(getStoragePath());
            String sdcardPath = root.getAbsolutePath();
            File file = new File(sdcardPath, fileNameToWrite);
            if (!file.exists()) {
                file.createNewFile();
            }
            // The stream opens without append, so it truncates the file and leaves exactly the new
            // JSON text; getBytes uses the platform default charset.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                Log.d("File Content write", "Length" + data.length());
                fos.write(data.getBytes());
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Check package is installed or not
     *
     * @param packagename package name
     * @return true -installed, false - not installed
     */
    public boolean isPackageInstalled(String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that is the only way to reach false.
        PackageManager pm = offlinecontext.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Before KitKat the path is built by hand: "internal" uses the app folder on primary external
     * storage, and anything else tries /mnt/extsd. From KitKat on, getExternalFilesDirs gives
     * index 0 for primary storage and later entries for other volumes, which may be null when
     * unavailable. In that case the external choice falls back to index 0 if there is no usable
     * second entry.
     */
    public String getStoragePath() {
        String path;
        String storage = getStorageType();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // dirList starts as a non-null empty array, so only a directory whose list() returns
            // null falls back to primary storage; if /mnt/extsd is not a directory, the /mnt/extsd
            // path is still used.
            String[] dirList = new String[0];
            if (storage.equals("internal")) {
                path = String.format("/%s/android/data/%s/files", Environment.getExternalStorageDirectory().getAbsolutePath(), offlinecontext.getPackageName());
            } else {
                File f = new File("/mnt/extsd");
                if (f.isDirectory()) {
                    // f.list() method returns the names of the files in the current directory.
                    dirList = f.list();
                }
                if (dirList != null) {
                    path = String.format("/mnt/extsd/android/data/%s/files", offlinecontext.getPackageName());
                } else {
                    path = String.format("/%s/android/data/%s/files", Environment.getExternalStorageDirectory().getAbsolutePath(), offlinecontext.getPackageName());
                }
            }
        } else {
            if (storage.equals("internal")) {
                path = offlinecontext.getExternalFilesDirs(null)[0].getAbsolutePath();
            } else {
                if (offlinecontext.getExternalFilesDirs(null).length < 2
                        || offlinecontext.getExternalFilesDirs(null)[1] == null) {
                    path = offlinecontext.getExternalFilesDirs(null)[0].getAbsolutePath();
                } else {
                    path = offlinecontext.getExternalFilesDirs(null)[1].getAbsolutePath();
                }
            }
        }
        // The write probe only logs whether the folder accepts files; the path is returned either
        // way.
        canCreateFile(path);
        return path;
    }

    /**
     * Writes 1 KB of zero bytes to test.txt in the directory and deletes it in finally, so the
     * probe leaves no file behind whether or not the write worked.
     */
    private boolean canCreateFile(String directory) {
        String filePath = directory + File.separator + "test.txt";
        File tempFile = null;
        boolean canWrite = true;
        try {
            tempFile = new File(filePath);
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(new byte[1024]);
                fos.flush();
            }
            Log.d(getClass().getSimpleName(), "Can write file on this directory: " + filePath);
            canWrite = true;
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Write file error: " + e.getMessage());
            canWrite = false;
        } finally {
            if (tempFile != null && tempFile.exists() && tempFile.isFile()) {
                tempFile.delete();
            }
        }
        return canWrite;
    }

    public boolean hasStorage()
    {
        String state = Environment.getExternalStorageState();
        Log.v("Offline Handler", "storage state is " + state);

        // True only for a normally mounted, writable card.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the stored choice in lower case, so a stored "Internal" still matches "internal" in
     * getStoragePath. The first call finds nothing and saves "external", so later calls and other
     * instances see that same default.
     */
    public String getStorageType() {
        SharedPreferences productStoragePrefs = offlinecontext.getSharedPreferences(STORAGE_PREF, Context.MODE_PRIVATE);
        String currentStorage = productStoragePrefs.getString(STORAGE_PREF_KEY, "");
        if (currentStorage.equals(null) || currentStorage.isEmpty()) {
            SharedPreferences.Editor editor = productStoragePrefs.edit();
            editor.putString(STORAGE_PREF_KEY, "external");
            editor.apply();
            currentStorage = "external";
        }
        currentStorage = currentStorage.toLowerCase();
        return currentStorage;
    }

    /**
     * Convert input string to base 64 encoded string
     *
     * @param startText
     * @return
     */
    public String toBase64EncodedJSONString(String startText) {
        byte[] data = new byte[0];
        try {
            data = startText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT wraps lines every 76 characters and ends with a newline; callers that
        // need a single line must strip these.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * FILEPATH selects the single URL-to-path index file; BUSINESSOBJECTS, like any value other
     * than FILEPATH, selects the default or per-name store.
     */
    public enum FileType {
        FILEPATH,
        BUSINESSOBJECTS
    }
}
