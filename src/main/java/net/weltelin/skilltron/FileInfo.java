/*
 * Gson-mapped record of a download batch: its total size, the file name to save under, and its
 * URLs.
 */
package net.weltelin.skilltron;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileInfo {
    @SerializedName("cumulativeFileSize")
    public float cumulativeFileSize;
    @SerializedName("fileNameToSave")
    public String fileNameToSave;
    @SerializedName("urls")
    public List<String> urls;
}
