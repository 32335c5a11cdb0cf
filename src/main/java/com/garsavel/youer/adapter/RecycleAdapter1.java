/*
 * Shows special-area directory entries from a list of SpecialDir, one cell per entry with its
 * filename and an icon fetched over HTTP. Clicking a cell opens the video player for the entry's
 * video URL through NetUtil.toYouerVideo. The list is held by reference, so after setAreaCateItems
 * the caller must notify the adapter itself. Icons load on OkHttp's worker threads and are handed
 * back through a shared main-thread Handler. The ImageView's tag decides whether a late result
 * still belongs to the cell it arrives for.
 */
package com.garsavel.youer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavel.youer.entity.SpecialDir;
import com.garsavel.youer.video.R;
import com.garsavel.youer.video.util.Logger;
import com.garsavel.youer.video.util.NetUtil;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 专区目录的宫格：每项显示名称和图标，点击后在播放器中打开该目录
 */
public class RecycleAdapter1 extends RecyclerView.Adapter<RecycleAdapter1.ViewHolder> {
    private final Context context;
    /**
     * Bound to the main looper so decoded bitmaps are applied on the UI thread; OkHttp callbacks
     * run on its own worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One client serves every cell, so all icon requests share its dispatcher and connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();
    private List<SpecialDir> areaCateItems;
    private String topic_filePath;

    public RecycleAdapter1(Context context, List<SpecialDir> areaCateItems, String cate) {
        this.context = context;
        this.areaCateItems = areaCateItems;
    }

    public void setTopic_filePath(String topic_filePath) {
        this.topic_filePath = topic_filePath;
    }

    public void setAreaCateItems(List<SpecialDir> areaCateItems) {
        this.areaCateItems = areaCateItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_cate, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position indexes the current list directly, so it must stay within the size
        // getItemCount last reported.
        final SpecialDir item = areaCateItems.get(position);
        holder.name.setText(item.getFilename());
        loadIcon(holder.icon, item.getIconUrl());
        holder.itemView.setOnClickListener(v -> NetUtil.toYouerVideo(context, true, true, item.getVideoUrl()));
    }

    @Override
    public int getItemCount() {
        return areaCateItems.size();
    }

    /**
     * 图标地址返回后下载图标；之前显示默认图标
     */
    private void loadIcon(final ImageView icon, final String iconUrl) {
        // The tag records which URL this view now waits for. A recycled view rebound to another
        // item gets a new tag, so a download still running for the old item is dropped in the
        // posted check below.
        icon.setTag(iconUrl);
        icon.setImageResource(R.drawable.ic_launcher);
        // A null URL keeps the default icon and makes no request.
        if (iconUrl == null) {
            return;
        }
        client.newCall(new Request.Builder().url(iconUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getLogger().e("loadIcon onFailure=" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                handler.post(() -> {
                    // decodeByteArray returns null for bytes that are not an image, which leaves
                    // the default icon in place.
                    if (bitmap != null && iconUrl.equals(icon.getTag())) {
                        icon.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
        }
    }
}
