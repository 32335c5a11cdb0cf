/*
 * Starts YouerVideoPlayerActivity with only the topic_filePath extra. RecycleAdapter1 passes a
 * directory entry's video URL here.
 */
package com.garsavel.youer.video.util;

import android.content.Context;
import android.content.Intent;

import com.garsavel.youer.video.YouerVideoPlayerActivity;

public class NetUtil {
    /**
     * 打开播放器，播放器按 topicFilePath（专区目录的 menu.json 接口地址）加载列表。
     * 两个开关所有调用处都传 true，播放器不读取它们。
     */
    public static void toYouerVideo(Context context, boolean isOnline, boolean isTopic, String topicFilePath) {
        Intent intent = new Intent(context, YouerVideoPlayerActivity.class);
        intent.putExtra("topic_filePath", topicFilePath);
        context.startActivity(intent);
    }
}
