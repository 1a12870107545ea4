/*
 * Static helpers for creating, checking and deleting files, mostly under the public downloads
 * directory. Paths are built by joining a directory and a name with the platform separator. Null
 * arguments give false or null rather than an exception.
 */
package com.renvolia.framework.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    public static File createAudioFile() {
        return createdFile("3gp");
    }

    public static File createdFile(String ext) {
        if (ext == null) return null;

        // Prefix example: "3gp" gives "3GP_" plus the local date and time plus "_"; createTempFile
        // then adds a unique part and ".3gp".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileNamePrefix = ext.toUpperCase() + "_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File file = null;
        try {
            file = File.createTempFile(fileNamePrefix, "." + ext, storageDir);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    public static boolean exists(String fileDir, String fileName) {
        boolean exists = false;
        if (fileDir != null && fileName != null) {
            java.io.File file = new java.io.File(fileDir + java.io.File.separator + fileName);
            exists = file.exists();
        }

        return exists;
    }

    public static boolean exists(String filePath) {
        return (filePath == null) ? false : new java.io.File(filePath).exists();
    }

    public static boolean delete(String fileDir, String fileName) {
        boolean deleted = false;
        if (fileDir == null || fileName == null) return false;
        // Deleting a missing file returns false, the same as a failed delete.
        if (exists(fileDir, fileName)) {
            java.io.File file = new java.io.File(fileDir + java.io.File.separator + fileName);
            deleted = file.delete();
        }
        return deleted;
    }

    public static boolean delete(String filePath) {
        boolean deleted = false;
        if (filePath == null) return false;
        if (exists(filePath)) {
            java.io.File file = new java.io.File(filePath);
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * @return true if external storage is available
     */
    public static boolean externalStorageAvailable() {
        // Only the fully mounted state counts; read-only media returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
