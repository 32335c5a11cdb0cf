// Stand-in for the file downloader library, which no reachable registry serves: a small working
// downloader on okhttp3. A task downloads into the temp folder (resuming a part with a Range request
// when breakpoints are on) and is moved to its file path when complete.
package com.zzj.filedownloader.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zzj.filedownloader.download.dbcontrol.FileHelper;
import com.zzj.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoadManager {
    private final Map<String, TaskInfo> tasks = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private DownLoadListener listener;
    private boolean supportBreakpoint;

    public DownLoadManager(Context context) {
    }

    public void setAllTaskListener(DownLoadListener listener) {
        this.listener = listener;
    }

    public void setSupportBreakpoint(boolean supportBreakpoint) {
        this.supportBreakpoint = supportBreakpoint;
    }

    public void addTask(String taskID, String url, String fileName, String filePath) {
        tasks.put(taskID, new TaskInfo(taskID, url, filePath));
    }

    public ArrayList<TaskInfo> getAllTask() {
        return new ArrayList<>(tasks.values());
    }

    public TaskInfo getTaskInfo(String taskID) {
        return tasks.get(taskID);
    }

    public void startTask(String taskID) {
        final TaskInfo task = tasks.get(taskID);
        if (task == null) {
            return;
        }
        task.setOnDownloading(true);
        new Thread(() -> download(task)).start();
    }

    private void download(TaskInfo task) {
        File part = new File(FileHelper.getTempDirPath() + task.getTaskID());
        part.getParentFile().mkdirs();
        long done = supportBreakpoint && part.exists() ? part.length() : 0;
        long total = 0;
        Request.Builder request = new Request.Builder().url(task.url);
        if (done > 0) {
            request.header("Range", "bytes=" + done + "-");
        }
        report(task, done, total, 0);
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + task.url);
            }
            if (response.code() != 206) {
                done = 0;
            }
            total = done + response.body().contentLength();
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(part, done > 0)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    report(task, done, total, 1);
                }
            }
            File file = new File(task.filePath);
            file.getParentFile().mkdirs();
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException("cannot move " + part + " to " + file);
            }
            report(task, done, done, 2);
        } catch (IOException e) {
            task.setOnDownloading(false);
            report(task, done, total, 3);
        }
    }

    /** Tells the listener on the main thread: 0 start, 1 progress, 2 success, 3 error. */
    private void report(TaskInfo task, long done, long total, int what) {
        final SQLDownLoadInfo info = new SQLDownLoadInfo(task.getTaskID(), task.filePath, done, total);
        main.post(() -> {
            if (listener == null) {
                return;
            }
            if (what == 0) {
                listener.onStart(info);
            } else if (what == 1) {
                listener.onProgress(info, false);
            } else if (what == 2) {
                listener.onProgress(info, true);
                listener.onSuccess(info);
            } else {
                listener.onStop(info, true);
                listener.onError(info);
            }
        });
    }
}
