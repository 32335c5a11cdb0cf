// Stand-in for the file downloader library's task record: the state of a download when reported.
package com.zzj.filedownloader.download.dbcontrol.bean;

public class SQLDownLoadInfo {
    private final String taskID;
    private final String filePath;
    private final long downloadSize;
    private final long fileSize;

    public SQLDownLoadInfo(String taskID, String filePath, long downloadSize, long fileSize) {
        this.taskID = taskID;
        this.filePath = filePath;
        this.downloadSize = downloadSize;
        this.fileSize = fileSize;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public long getFileSize() {
        return fileSize;
    }
}
