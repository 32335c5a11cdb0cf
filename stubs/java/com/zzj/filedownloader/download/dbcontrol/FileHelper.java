// Stand-in for the file downloader library's paths: finished files under external storage, parts
// in a temp folder beneath it.
package com.zzj.filedownloader.download.dbcontrol;

import android.os.Environment;

public class FileHelper {
    public static String baseFilePath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/FileDownloader/";

    public static String getTempDirPath() {
        return baseFilePath + "temp/";
    }
}
