/*
 * Returns the directory for saved files, picking a different subfolder under CommonUtil's root
 * path depending on whether CommonUtil reports an SD card.
 */
package cn.veltavik.forum.utils;

public class FileManager {

    public static String getSaveFilePath() {

        if (CommonUtil.hasSDCard()) {
            return CommonUtil.getRootFilePath() + "sssc/files/";
        } else {
            return CommonUtil.getRootFilePath() + "cn.veltavik.forum/files/";
        }
    }

}
