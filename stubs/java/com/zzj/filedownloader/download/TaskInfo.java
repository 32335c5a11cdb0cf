// Stand-in for the file downloader library's task: what the caller tracks of one download.
package com.zzj.filedownloader.download;

public class TaskInfo {
    private final String taskID;
    final String url;
    final String filePath;
    private long downFileSize;
    private long fileSize;
    private volatile boolean onDownloading;

    TaskInfo(String taskID, String url, String filePath) {
        this.taskID = taskID;
        this.url = url;
        this.filePath = filePath;
    }

    public String getTaskID() {
        return taskID;
    }

    /** 0 to 100, from the sizes the listener reports. */
    public int getProgress() {
        return fileSize > 0 ? (int) (downFileSize * 100 / fileSize) : 0;
    }

    public boolean isOnDownloading() {
        return onDownloading;
    }

    public void setOnDownloading(boolean onDownloading) {
        this.onDownloading = onDownloading;
    }

    public void setDownFileSize(long downFileSize) {
        this.downFileSize = downFileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
