// Stand-in for the file downloader library, which no reachable registry serves: what a download
// task reports, on the main thread.
package com.zzj.filedownloader.download;

import com.zzj.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

public interface DownLoadListener {
    void onStart(SQLDownLoadInfo info);

    void onProgress(SQLDownLoadInfo info, boolean isFinish);

    void onStop(SQLDownLoadInfo info, boolean isError);

    void onSuccess(SQLDownLoadInfo info);

    void onError(SQLDownLoadInfo info);
}
