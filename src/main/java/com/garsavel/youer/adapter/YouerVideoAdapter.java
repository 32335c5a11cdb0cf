/*
 * Lists the player's videos, each a map whose "fileName" is shown and whose "filePath" is the API
 * address that returns the real play URL. Tapping a row makes it the one checked row, redraws the
 * list, then asks that address with the app token. A 401 answer only triggers a new login. A 200
 * answer's data.url is Base64-decoded by CommonUtil.decryptUrl and passed, with the row index, to
 * a new YouerVideoPlayerActivity. updateData and getDataSet share one list by reference, so
 * callers refresh the view themselves.
 */
package com.garsavel.youer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavel.youer.video.DemoApplication;
import com.garsavel.youer.video.R;
import com.garsavel.youer.video.YouerVideoPlayerActivity;
import com.garsavel.youer.video.util.CommonUtil;
import com.garsavel.youer.video.util.Logger;
import com.garsavel.youer.video.view.UIImageView1;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 播放器的视频列表：显示文件名，标记正在播放的一项，点击播放该项
 */
public class YouerVideoAdapter extends RecyclerView.Adapter<YouerVideoAdapter.ViewHolder> {
    private final Context context;
    private List<Map<String, String>> dataSet = new ArrayList<>();
    /**
     * Index of the highlighted row, or -1 for none; at most one row is checked at a time.
     */
    private int checkedPosition = -1;
    private String subPath;
    private UIImageView1 collectImageView;

    public YouerVideoAdapter(Context context) {
        this.context = context;
    }

    public void updateData(List<Map<String, String>> dataSet) {
        this.dataSet = dataSet;
    }

    public List<Map<String, String>> getDataSet() {
        return dataSet;
    }

    public void setItemChecked(int position, boolean checked) {
        // Checking overwrites any earlier position. Unchecking clears only a matching position:
        // with 3 checked, setItemChecked(5, false) leaves 3 checked.
        if (checked) {
            checkedPosition = position;
        } else if (checkedPosition == position) {
            checkedPosition = -1;
        }
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public void setCollectImageView(UIImageView1 collectImageView) {
        this.collectImageView = collectImageView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_youer_video, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.name.setText(dataSet.get(position).get("fileName"));
        // Every bind recomputes the selected state, so notifyDataSetChanged after a change to
        // checkedPosition repaints both the old row and the new one.
        holder.name.setSelected(position == checkedPosition);
        holder.itemView.setOnClickListener(v -> {
            // The row is marked and redrawn before the request, so the highlight moves even if the
            // request then fails.
            setItemChecked(position, true);
            notifyDataSetChanged();
            play(position);
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * 与播放器的 play_next_video 相同：取该项的播放地址（token 过期则重新登录），交给播放器
     */
    private void play(final int position) {
        // The token is read at call time, so it is whatever the last login stored. The connect
        // timeout is 15 seconds.
        OkHttpUtils.get().addHeader("token", DemoApplication.getInstance().mToken)
                .url(dataSet.get(position).get("filePath")).build()
                .connTimeOut(15 * 1000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.getLogger().e("play onError=" + e);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // No player opens and nothing is replayed after the login; the user
                            // taps again once the new token is stored.
                            if (jo.getInt("code") == 401) {
                                DemoApplication.getInstance().login();
                                return;
                            }
                            Intent intent = new Intent(context, YouerVideoPlayerActivity.class);
                            // A body without code, data or url ends in the JSONException branch
                            // below, which only logs.
                            intent.putExtra("path", CommonUtil.decryptUrl(jo.getJSONObject("data").getString("url")));
                            intent.putExtra("position", position);
                            context.startActivity(intent);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            Logger.getLogger().e("play: " + e);
                        }
                    }
                });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }
}
