/*
 * Picks the root folder for app files, preferring external storage whenever it is mounted.
 */
package cn.veltavik.forum.utils;

import android.os.Environment;

public class CommonUtil {

    /**
     * True only for exactly MEDIA_MOUNTED, so a read-only mount counts as no card.
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The external storage root when mounted, else the data root ("/data/data/"), to which
     * FileManager adds a package folder. Always ends with '/'.
     */
    public static String getRootFilePath() {
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getPath() + "/";
        } else {
            return Environment.getDataDirectory().getPath() + "/data/";
        }
    }
}
