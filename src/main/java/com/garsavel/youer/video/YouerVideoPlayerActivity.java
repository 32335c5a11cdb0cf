/*
 * Plays a list of videos, shown in a RecyclerView, one at a time in a single SimpleExoPlayer. The
 * list comes from the launch intent's jsonData or, when that is empty, from a menu fetched through
 * topic_filePath. play_next_video turns the item at current_position into a decrypted address and
 * starts this activity class with it as a "path" extra. onNewIntent then seeks to the position
 * saved in the "mstk" preferences and prepares the player. STATE_ENDED clears that saved position
 * and sends MSG_PLAY_NEXT, which advances current_position and repeats the cycle. Fullscreen,
 * swipe volume and brightness, D-pad focus and immersive mode sit alongside.
 */
package com.garsavel.youer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.garsavel.youer.activity.SeyyActivity;
import com.garsavel.youer.adapter.YouerVideoAdapter;
import com.garsavel.youer.entity.SpecialDir;
import com.garsavel.youer.video.util.CommonUtil;
import com.garsavel.youer.video.util.Logger;
import com.garsavel.youer.video.view.UIImageView1;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own click handler, ExoPlayer event listener and audio focus listener. The
 * player listener is added in initializePlayer and removed in onDestroy before release.
 */
public class YouerVideoPlayerActivity extends Activity implements View.OnClickListener,Player.EventListener,AudioManager.OnAudioFocusChangeListener{
    public static boolean isCurrentCollected;
    Context mContext;
    private String TAG = "zzj";
    private AudioManager audioManager;
    /**
     * url holds the playable address from the latest "path" extra and also keys the saved
     * position. jsonData, fileName, videoUrl, topic_filePath and subPath are read once from the
     * launch intent in onCreate.
     */
    String url,jsonData,fileName,videoUrl,topic_filePath,subPath;
    private PlayerView urlView;
    PlayerView urlfullView;
    private RelativeLayout video_frame;
    UIImageView1 collectImageView;
    HashMap<String, String> currentBookMap;
    private ImageView enter_full_screen,iv_icon_spbf_bk_up;
    private LinearLayout ll_control_bar;
    private RelativeLayout rl_title;
    SimpleExoPlayer player;
    /**
     * Counts retries made in onPlayerError. Nothing in this class sets it back to 0, so the two
     * retries are spent once per activity instance, not once per video.
     */
    int errorTimes;
    /**
     * Assigned only in onNewIntent. Every use is reached through a non-empty url, and onNewIntent
     * sets url and sp together before anything plays.
     */
    SharedPreferences sp;
    /**
     * Normal-mode geometry, captured by the delayed runnable in onCreate and written back by
     * exitFullScreen. The video_frame sizes are layout-param specs, which may be MATCH_PARENT or
     * WRAP_CONTENT constants. The urlView sizes are measured pixels.
     */
    private float urlView_topMargin,urlView_width, urlView_height , urlView_x, urlView_y,video_frame_width, video_frame_height , video_frame_x, video_frame_y , video_leftMargin;
    private RecyclerView mRecyclerView;
    private YouerVideoAdapter mAdaper;
    private Handler handler;
    /**
     * Runs only restoreImmersiveModeRunnable. It is created with the activity, on the thread that
     * builds it.
     */
    private Handler mRestoreImmersiveModeHandler = new Handler();

    /**
     * Index into the adapter's data set of the item being played. It comes from the "position"
     * extra and is advanced by MSG_PLAY_NEXT.
     */
    int current_position = 0;
    List<SpecialDir> areaCateItems = new ArrayList<>();
    /**
     * Time of the last accepted STATE_ENDED. An end event arriving within 2000 ms of it is
     * ignored.
     */
    private long  play_end_time = 0;
    private int maxVolume, currentVolume,currentBrightness;
    /**
     * startX and startY mark where the current swipe began. touchRange is the screen's shorter
     * side: a swipe of that length moves volume or brightness across their full range.
     */
    private double startX,startY,touchRange;
    /**
     * down stays true until the first ACTION_MOVE after an ACTION_UP. That move is the point where
     * the swipe's start point, volume and brightness are sampled.
     */
    private boolean down = true,update = false;
    boolean isFullscreen,isFirstChangeFull = false;
    View showPlayerLoading;
    /**
     * Message codes for handler. Only MSG_PLAY_NEXT and MSG_PLAY_CURRENT are handled in
     * handleMessage, and MSG_AUTO_FULLSCREEN is removed on each swipe move.
     */
    static final int MSG_CLOSE_SPEED_UI=1;
    static final int MSG_CLOSE_FULLSCREEN_UI = 2;
    static final int MSG_CLOSE_MSG = 3;
    static final int MSG_PLAY_NEXT = 4;
    static final int MSG_PLAY_CURRENT = 5;
    static final int MSG_AUTO_FULLSCREEN = 6;
    /**
     * Brightness scale for the swipe gesture. setBrightness divides by it to get the window's 0..1
     * value.
     */
    static final int maxBrightness = 255;

    private int screenWidth,screenHeight;
    LinearLayout tv_normal_ui;
    float tv_width,tv_height,tv_x,tv_y;
    /**
     * Visible row range of the list, refreshed by scrollListener whenever the scroll state
     * changes. Both stay 0 until the first scroll.
     */
    int firstItemPosition = 0, lastItemPosition = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Window window = getWindow();
        // From Lollipop on, content is laid out behind a transparent status bar. On every version
        // the screen is kept on while this window is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    ;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_youer_video_player);

        //recyclerview
        mRecyclerView = findViewById(R.id.listview_youer_video);
        // This custom manager swallows layout index errors and steers D-pad focus inside the list.
        RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                Log.i(TAG,"hasfocus:"+hasfocus);
            }
        });
        // Bound to the main looper, so the list update and the next network request start on the
        // UI thread even when the message comes from a player callback.
        handler  = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PLAY_NEXT:
                        // Worked example: with 5 items and current_position 4, the increment gives
                        // 5. That fails the size check, so the player is paused instead of
                        // wrapping back to the first item.
                        current_position++;
                        if (current_position > 0 && current_position < mAdaper.getDataSet().size()){
                            //列表自动播放
                            mAdaper.setItemChecked(current_position,true);
                            mAdaper.notifyDataSetChanged();
                            play_next_video();
                        }else {
                            player.setPlayWhenReady(false);
                        }
                        Log.d("dz" , "2 current_position:"+current_position);
                        break;
                    case MSG_PLAY_CURRENT:
                        play_next_video();
                        Log.d("dz" , "22 current_position:"+current_position);
                        break;

                }

            }
        };
        mAdaper = new YouerVideoAdapter(this);
        mAdaper.setCollectImageView(collectImageView);
        mRecyclerView.setAdapter(mAdaper);
        mRecyclerView.addOnScrollListener(scrollListener);


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        // Transient focus is requested on the music stream. onAudioFocusChange has an empty body,
        // so later focus changes do not pause or duck playback.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (player != null) {
            player.stop();
            player.release();
        }

        // One player is created per activity instance and reused for every video. onNewIntent only
        // re-prepares it with a new source.
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), new DefaultTrackSelector(), new DefaultLoadControl());

        ll_control_bar = findViewById(R.id.ll_control_bar);
        enter_full_screen = findViewById(R.id.enter_full_screen);
        iv_icon_spbf_bk_up = findViewById(R.id.iv_icon_spbf_bk_up);
        rl_title = findViewById(R.id.rl_title);
        video_frame = findViewById(R.id.video_frame);

        // Runs one second after creation, once layout has produced real sizes, to remember the
        // normal geometry that exitFullScreen restores. urlView is assigned a few lines below,
        // before this runnable fires.
        video_frame.postDelayed(()->{
            video_frame_x = video_frame.getX();
            video_frame_y = video_frame.getY();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) video_frame.getLayoutParams();
            video_frame_width = lp.width;
            video_frame_height = lp.height;
            video_leftMargin = lp.leftMargin;

            urlView_width = urlView.getWidth();
            urlView_height = urlView.getHeight();
            urlView_topMargin = urlView.getTop();
            Log.d("dz", "urlView_width:" + urlView_width + " urlView_height:" + urlView_height + " urlView_topMargin:" + urlView_topMargin);
        },1000);

        urlfullView = findViewById(R.id.tv_fullscreen_Player);
        urlView = findViewById(R.id.ijkPlayer);
        tv_normal_ui = findViewById(R.id.tv_normal_ui);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: on a 1080x1920 screen touchRange is 1080, so a vertical swipe of 1080 px spans
        // the whole volume or brightness scale.
        touchRange = Math.min(screenHeight, screenWidth);


        Intent intent = getIntent();
        jsonData = intent.getStringExtra("jsonData");
        fileName = intent.getStringExtra("fileName");
        videoUrl = intent.getStringExtra("url");
        topic_filePath = intent.getStringExtra("topic_filePath");
        subPath = intent.getStringExtra("subPath");
        // The default of 0 selects the first item when the caller passes no position.
        current_position = intent.getIntExtra("position", 0);

        ( (TextView) findViewById(R.id.tv_title) ).setText(SeyyActivity.strTitle);
        Log.d("zzj", " current_position 6: "+current_position);

        // A parse failure only prints the stack trace and leaves areaCateItems as the empty list.
        try{
            areaCateItems = JSONObject.parseArray(jsonData, SpecialDir.class);
        }catch (Exception e){e.printStackTrace();}

        // With an empty topic_filePath this returns at once. Otherwise the list is built from
        // jsonData and the item at current_position starts resolving.
        getVideoList(topic_filePath,jsonData);
        // When no jsonData came with the intent, getVideoList above has already set an empty list,
        // because its parse failed and was swallowed. The menu is then fetched over the network
        // instead.
        if (TextUtils.isEmpty(jsonData) && topic_filePath != null) search_topic();
        final RelativeLayout rl_main = findViewById(R.id.rl_main);
        // Logs the measured sizes after three seconds and changes no state.
        rl_main.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("dz","rl_main getWidth: "+rl_main.getWidth()+" getHeight: "+rl_main.getHeight());
                RelativeLayout rl = findViewById(R.id.video_frame);
                Log.d("dz","video_frame getWidth: "+rl.getWidth()+" getHeight: "+rl.getHeight());

            }
        },3 * 1000 );
    }

    /**
     * Builds one map per entry of jsonData. Each filePath is url with "menu.json" replaced by the
     * entry's filename: "dir/menu.json" with filename "a.mp4" gives "dir/a.mp4". The id is the
     * array index. A parse error ends the loop silently and keeps the entries already read. The
     * adapter still receives the list and playback is started for current_position.
     */
    void getVideoList(String url ,String jsonData){
        // Without a menu path, no list is set and nothing starts playing from here.
        if(TextUtils.isEmpty(url)){
            return;
        }

        List<Map<String,String>> videoInfos = new ArrayList<Map<String, String>>();

        try {
            JSONArray ja = new JSONArray(jsonData);
                int total = ja.length();// 数据总数
                Log.e("zzj", "ja = " + ja.length()+",total="+total);
                for (int i = 0; i < ja.length(); i++) {
                    org.json.JSONObject jo = ja.getJSONObject(i);
                    String fileName = jo.optString("filename");

                    String fileSize = jo.optString("filesize");

                    String filePath = url.replace("menu.json",fileName);

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("ida2a2", String.valueOf(i));
                    map.put("typeStr", "专题视频");
                    map.put("fileName", fileName);
                    map.put("fileSize", fileSize);
                    map.put("filePath", filePath);
                    videoInfos.add(map);
                }
            } catch (Exception e) {
            }

        mAdaper.updateData(videoInfos);

        // Marks the launched item as checked in the list before its address is resolved.
        mAdaper.setItemChecked(current_position,true);
        mAdaper.setSubPath(subPath);
        Log.d("zzj", " current_position 5: "+current_position);

        mAdaper.notifyDataSetChanged();
        play_next_video();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        url = intent.getStringExtra("path");
        current_position = intent.getIntExtra("position", 0);
        Log.d("zzj", " current_position 3: "+current_position);
        if (TextUtils.isEmpty(url))
            return;
        // Audio focus is requested again for every new video.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        sp = getSharedPreferences("mstk", Context.MODE_PRIVATE);
        Log.e("zzj", " url=" + url);

        // Order matters. initializePlayer reads the saved position from sp, which was assigned
        // just above, and seeks before playVideo prepares. playVideo prepares without resetting
        // the position, so that seek is kept.
        initializePlayer();
        startMediaService();
        playVideo();

        // Scrolls only when the item lies outside the visible range last recorded by
        // scrollListener.
        if(current_position < firstItemPosition || current_position > lastItemPosition){
            mRecyclerView.scrollToPosition(current_position);
        }
        // The child index is relative to the first visible row: with firstItemPosition 3 and
        // current_position 5, child 2 gets focus. The condition skips this when the item is at or
        // above the first visible row. Posting runs the lookup after the current main-thread work,
        // giving the scroll a chance to lay out.
        if (mRecyclerView != null && (current_position - firstItemPosition)>0)
            try {
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("dz","onNewIntent current_position: "+current_position+" firstItemPosition: "+firstItemPosition);
                        if(mRecyclerView.getChildAt(current_position-firstItemPosition) != null)
                                mRecyclerView.getChildAt(current_position-firstItemPosition).requestFocus();
                        Log.d("zzj", " current_position 4: "+current_position);
                    }
                },0);

            }catch (Exception e){e.printStackTrace();}


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position under the url's tail from its last '/', for example "/clip.mp4" for
        // ".../v/clip.mp4". Nothing is saved when the position has reached the duration, or when
        // ExoPlayer reports an unknown duration, which is a negative constant. Playback is paused
        // in both cases.
        if (!TextUtils.isEmpty(url) && player != null) {
            if (player.getCurrentPosition() < player.getDuration()) {
                sp.edit().putLong(url.substring(url.lastIndexOf("/")), player.getCurrentPosition()).apply();
            }
            player.setPlayWhenReady(false);
        }
        Log.d("dz","onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("dz","onStop");
    }

    @Override
    protected void onDestroy() {
        // Gives up audio focus and releases the player. The player cannot be used after release.
        super.onDestroy();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        if (player != null){
            player.removeListener(this);
            player.release();
        }
        Log.d("dz","onDestroy");
    }

    /**
     * Attaches the player to urlView and seeks to the position stored for url, or to 0 when none
     * is stored. It needs sp, which onNewIntent assigns just before calling it.
     */
    private void initializePlayer() {
        long time = 0;
        if (!TextUtils.isEmpty(url)){
            time = sp.getLong(url.substring(url.lastIndexOf("/")), 0);
        }

        player.addListener(this);
        urlView.setPlayer(player);
        player.setPlayWhenReady(true);

        player.seekTo(time);

    }

    /**
     * Network source for http and https urls. It is a progressive extractor source over a default
     * data source, with a bandwidth meter and the library's user-agent string.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory sourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "com.google.android.exoplayer2"), bandwidthMeter);
        return new ExtractorMediaSource.Factory(sourceFactory).createMediaSource(uri);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
        Logger.getLogger().e("onTimelineChanged reason=" + reason);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.getLogger().e("onLoadingChanged isLoading=" + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Logger.getLogger().e("onPlayerStateChanged playbackState=" + playbackState);
        if (playbackState == Player.STATE_ENDED) {
            Log.d("dz","receive STATE_ENDED");
            sp.edit().remove(url.substring(url.lastIndexOf("/"))).apply();
            if (playWhenReady && System.currentTimeMillis() - play_end_time > 2000) {
                handler.sendEmptyMessage(MSG_PLAY_NEXT);
                play_end_time = System.currentTimeMillis();
            }
        } else if (playbackState == Player.STATE_READY){
            // Each READY event posts its own runnable that hides the loading overlay one second
            // later. These runnables are not cancelled, so several may run.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            setShowLoading(false);
                            findViewById(R.id.rl_loadding).setVisibility(View.GONE);
                        }
                    },1000);

        }
    }

    /**
     * Shows or hides the rl_loadding overlay. playVideo shows it and STATE_READY hides it.
     */
    void setShowLoading(boolean isloading){
        if(isloading){
            findViewById(R.id.rl_loadding).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.rl_loadding).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        error.printStackTrace();
        Logger.getLogger().e("onPlayerError error=" + error + ",errorTimes=" + errorTimes);
        if (errorTimes < 2) {
            errorTimes++;
            startMediaService();
            Toast.makeText(this, "视频加载中", Toast.LENGTH_SHORT).show();
            playVideo();
        } else {
            alertDialog("视频加载失败,请重新加载！", "重新加载", "退出");
        }

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Logger.getLogger().e("onPositionDiscontinuity reason=" + reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Starts a service in another package by explicit class name. Any exception from startService
     * is swallowed, so playback goes ahead without it.
     */
    private void startMediaService() {
        Intent mediaServiceIntent = new Intent();
        mediaServiceIntent.setClassName("com.garsavel.launcher", "com.garsavel.system.mediaserver.JhtMediaService");
        try {
            startService(mediaServiceIntent);
        } catch (Exception e) {
        }
    }

    private void playVideo() {
        // The overlay stays until STATE_READY hides it. Both branches prepare without resetting
        // position or state, which keeps the seek made in initializePlayer.
        setShowLoading(true);
        // Only a url beginning with "http:" or "https:" is streamed through buildMediaSource.
        // Anything else is opened as a local file path.
        if (url.startsWith("http:") || url.startsWith("https:")){
            Uri videoUrl = Uri.parse(url);
            MediaSource mediaSource = buildMediaSource(videoUrl);
            player.prepare(mediaSource, false, false);
            player.setPlayWhenReady(true);
        } else {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "jxw_codec");
            ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(url)));
            player.prepare(videoSource, false, false);
            player.setPlayWhenReady(true);
        }

        // for this ISBN, nudge the playback position forward a little after start
        if("znxgbzd2".equals(DemoApplication.getInstance().customIsbn)){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long cpos = player.getContentPosition();
                    player.seekTo(cpos + 2);
                }
            },5000);

        }
    }

    /**
     * Builds a custom dialog from login_msg, and a null yesStr hides the confirm button. Cancel
     * closes the activity. Confirm retries playback without resetting errorTimes, so a further
     * error opens this dialog again at once.
     */
    private void alertDialog(String msg, String yesStr, String cancel) {
        final Dialog dlg = new Dialog(this, R.style.Theme_dialog);
        LayoutInflater inflaterDl = LayoutInflater.from(this);
        View vlogin = inflaterDl.inflate(R.layout.login_msg, null);
        TextView Msg_tv = vlogin.findViewById(R.id.dialog_Msg);
        Msg_tv.setText(msg);
        Button msg_sure = vlogin.findViewById(R.id.msg_sure);
        Button msg_cancel = vlogin.findViewById(R.id.msg_cancel);
        if (yesStr == null) {
            msg_sure.setVisibility(View.GONE);
        } else {
            msg_sure.setText(yesStr);
        }
        msg_cancel.setText(cancel);
        msg_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                finish();
            }
        });
        msg_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                startMediaService();
                playVideo();
            }
        });

        dlg.setContentView(vlogin);
        dlg.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.getLogger().e("event: " + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                down = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first move after an UP samples the start point and the current levels.
                // A screenBrightness below 0 means the window follows the system setting, which is
                // taken here as 80%, that is 204 of 255.
                if (down) {
                    startX = event.getX();
                    startY = event.getY();
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    currentBrightness = (int) (maxBrightness * (lp.screenBrightness < 0 ? 0.8f : lp.screenBrightness));
                    Logger.getLogger().e("startX: " + startX + ",screenWidth=" + screenWidth);
                }
                handler.removeMessages(MSG_AUTO_FULLSCREEN);
                down = false;
                // moveY is positive when the finger moves up. Moves within 15 px of the start
                // change nothing.
                double moveY = startY - event.getY();
                if (moveY > 15 || moveY < -15) {
                    // right half adjusts volume, left half adjusts brightness
                    if (startX > screenWidth / 2) {
                        // Example: touchRange 1080, maxVolume 15, finger 216 px above the start
                        // gives floor(216/1080*15) = 3, so the volume is the sampled level plus 3,
                        // clamped to 0..maxVolume. Because floor rounds down, 20 px below the
                        // start already gives -1.
                        updateVoice(Math.min(maxVolume, Math.max(0, currentVolume + (int) Math.floor(moveY / touchRange * maxVolume))));
                    } else {
                        // Example: sampled brightness 204, finger 540 px up on a 1080 px
                        // touchRange gives floor(0.5*255) = 127. 204 + 127 = 331, which is clamped
                        // to 255.
                        setBrightness(Math.min(maxBrightness, Math.max(0, currentBrightness + (int) Math.floor(moveY / touchRange * maxBrightness))));
                    }
                }
                break;
        }
        return super.onTouchEvent(event);

    }

    private void updateVoice(int voice) {
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, voice, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Maps a 0..255 value to the window's 0..1 scale, kept between 0.01 and 1. For example 0
     * becomes 0.01, and 128 becomes about 0.50.
     */
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness / maxBrightness;
        if (lp.screenBrightness > 1) {
            lp.screenBrightness = 1;
        } else if (lp.screenBrightness < 0.01) {
            lp.screenBrightness = 0.01f;
        }
        Logger.getLogger().e("screenBrightness: " + lp.screenBrightness);
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.enter_full_screen:
                if(isFullscreen){
                    exitFullScreen();
                }else{
                    enterFullScreen();
                }
                // for this ISBN, nudge the playback position forward after switching
                if("znxgbzd2".equals(DemoApplication.getInstance().customIsbn)){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long cpos = player.getCurrentPosition();
                            player.seekTo(cpos +  2 );
                        }
                    },500);

                }
                break;

            case R.id.exit_full_screen:
                if(isFullscreen){
                    exitFullScreen();
                    if("znxgbzd2".equals(DemoApplication.getInstance().customIsbn)){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                long cpos = player.getCurrentPosition();
                                player.seekTo(cpos +  2 );
                            }
                        },500);

                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if(isFullscreen){
            exitFullScreen();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Hides the title, the list and iv_icon_spbf_bk_up, and stretches video_frame and urlView to
     * MATCH_PARENT with no margins. exitFullScreen reverses each of these changes.
     */
    void enterFullScreen(){

        isFullscreen = true;
        rl_title.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        iv_icon_spbf_bk_up.setVisibility(View.GONE);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) video_frame.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.leftMargin = 0;
        video_frame.setLayoutParams(lp);
        video_frame.setBackgroundResource(0);

        RelativeLayout.LayoutParams relayoutParams = (RelativeLayout.LayoutParams) urlView.getLayoutParams();
        relayoutParams.topMargin = 0;
        relayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        relayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        urlView.setLayoutParams(relayoutParams);
        urlView.setBackgroundResource(0);

        enter_full_screen.setBackgroundResource(R.drawable.video_normalscreen);
        ll_control_bar.setBackgroundResource(R.drawable.bg_grey_player_control_full);

    }

    /**
     * Restores the geometry saved by the delayed runnable in onCreate. It depends on that runnable
     * having run, one second after creation.
     */
    void exitFullScreen(){

        isFullscreen = false;

        rl_title.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        iv_icon_spbf_bk_up.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) video_frame.getLayoutParams();
        lp.width = (int)video_frame_width ;
        lp.height = (int)video_frame_height ;
        lp.leftMargin = (int)video_leftMargin;
        video_frame.setLayoutParams(lp);
        video_frame.setBackgroundResource(R.drawable.icon_spbf_bk);

        RelativeLayout.LayoutParams relayoutParams = (RelativeLayout.LayoutParams) urlView.getLayoutParams();
        relayoutParams.width = (int)urlView_width;
        relayoutParams.height = (int)urlView_height;
        relayoutParams.topMargin = (int)urlView_topMargin;
        urlView.setLayoutParams(relayoutParams);
        urlView.setBackgroundResource(R.drawable.bg_white);

        enter_full_screen.setBackgroundResource(R.drawable.video_fullscreen);
        ll_control_bar.setBackgroundResource(R.drawable.bg_grey_player_control);

    }

    @Override
    public void onResume() {
        // 标题栏、状态栏隐藏
        restoreTranslucentBarsDelayed();
        super.onResume();
        new WIFI_Listener(this).showYouerNoNetworkDialog();
        Log.d(TAG, "onResume");

        mRecyclerView.requestFocus();

        isFirstChangeFull = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 标题栏、状态栏隐藏
        restoreTranslucentBarsDelayed();
    }

    public void exit(View view){
        finish();
    }

    @SuppressLint("NewApi")
    private void restoreTransparentBars() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Applies the flags at once and again 500 ms later through restoreImmersiveModeRunnable. Each
     * call posts another delayed run, and none are cancelled.
     */
    public void restoreTranslucentBarsDelayed() {
        restoreTransparentBars();
        mRestoreImmersiveModeHandler.postDelayed(restoreImmersiveModeRunnable, 500);
    }

    private Runnable restoreImmersiveModeRunnable = new Runnable() {
        @Override
        public void run() {
            restoreTransparentBars();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            restoreTranslucentBarsDelayed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Makes two chained requests. The reply from topic_filePath is a JSON object whose data.url is
     * decrypted into the menu address. The menu, a JSON array, becomes the list. Ids come from
     * each entry's "id" field, and filePath is topic_filePath with "menu.json" replaced by the
     * filename. Once the list is set, play_next_video starts the item at current_position. Errors
     * on the first request are ignored.
     */
    void search_topic(){
        String url = topic_filePath;

        Log.e("zzj", "search_topic url = " + url);
        OkHttpUtils.get().addHeader("token", DemoApplication.getInstance().mToken)
        .tag(this)
        .url(url).build()
        .execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {}

            @Override
            public void onResponse(String response, int id) {
                Log.e("zzj", "response = " + response);

                List<Map<String,String>> videoInfos = new ArrayList<Map<String, String>>();

                try{
                    org.json.JSONObject jo = null;
                    try {
                        jo = new org.json.JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A reply that is not JSON leaves jo null. The resulting exception reaches the
                    // outer catch, and the list is left as it was.
                    String urlw = jo.optJSONObject("data").optString("url");
                    if (!TextUtils.isEmpty(urlw)) {
                        try {
                            String menuUrl = CommonUtil.decryptUrl(urlw);
                            OkHttpUtils.get().addHeader("token", DemoApplication.getInstance().mToken)
                                    .tag(this)
                                    .url(menuUrl).build()
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onError(Call call, Exception e, int id) {
                                            Logger.getLogger().e("1 getOnlineDownUrl onError=" + e);
                                        }

                                        @Override
                                        public void onResponse(String response, int id) {
                                            try {
                                                JSONArray ja = new JSONArray(response);
                                                int total = ja.length();// 数据总数
                                                Log.e("zzj", "ja = " + ja.length() + ",total=" + total);
                                                for (int i = 0; i < ja.length(); i++) {
                                                    org.json.JSONObject jo = ja.getJSONObject(i);
                                                    String ida2a2 = jo.optString("id");

                                                    String fileName = jo.optString("filename");
                                                    String fileSize = jo.optString("filesize");

                                                    // Here url is search_topic's local copy of
                                                    // topic_filePath, not the url field.
                                                    String filePath = url.replace("menu.json",fileName);
                                                    Map<String, String> map = new HashMap<String, String>();
                                                    map.put("ida2a2", ida2a2);
                                                    map.put("typeStr", "专题视频");
                                                    map.put("fileName", fileName);
                                                    map.put("fileSize", fileSize);
                                                    map.put("filePath", filePath);
                                                    videoInfos.add(map);
                                                }
                                            } catch (Exception e) {
                                            }
                                            // The list is set even after a parse failure, holding
                                            // only the entries read before it.
                                            mAdaper.updateData(videoInfos);
                                            mAdaper.notifyDataSetChanged();

                                            play_next_video();
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Resolves the item at current_position to a playable address. It GETs the item's filePath
     * with the token header and a 15 s connect timeout, and expects code and data.url in the
     * reply. It decrypts data.url and starts this activity class with it as "path" plus the
     * current position. A position at or past the list's end does nothing.
     */
    void play_next_video(){
        if(current_position < mAdaper.getDataSet().size()){
            String url = mAdaper.getDataSet().get(current_position).get("filePath");
            Log.d("zzj", "current_position: " + current_position);
            Log.e("zzj", "3 filePath: " + url);
            OkHttpUtils.get().addHeader("token",DemoApplication.getInstance().mToken)
                    .url(url).build()
                    .connTimeOut(15 * 1000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Logger.getLogger().e("2 getOnlineDownUrl onError=" + e);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Logger.getLogger().e("getOnlineDownUrl response=" + response);
                            org.json.JSONObject jo = null;
                            try {
                                jo = new org.json.JSONObject(response);
                                int code = jo.getInt("code");
                                // A 401 only triggers a fresh login. The item is not retried from
                                // here.
                                if (code == 401) {// 当前token过期
                                    DemoApplication.getInstance().login();// 重新登录
                                    return;
                                }
                                String urlw = jo.getJSONObject("data").getString("url");
                                // If decryption throws, the undecrypted value is used as the
                                // address.
                                try {
                                    urlw = CommonUtil.decryptUrl(urlw);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.e("zzj", "3 url: " + urlw);
                                final String fUrl = urlw;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                            // An empty address also triggers a login instead of
                                            // playback.
                                            if (TextUtils.isEmpty(fUrl))
                                                DemoApplication.getInstance().login();
                                            else{
                                                Intent intent2 = new Intent(mContext, YouerVideoPlayerActivity.class);
                                                Log.i("zzj","fUrl: "+fUrl);
                                                intent2.putExtra("path", fUrl);
                                                intent2.putExtra("position", current_position);
                                                Log.d("zzj", " 2current_position: "+current_position);
                                                try {
                                                    mContext.startActivity(intent2);
                                                }catch (Exception e){e.printStackTrace();}
                                            }
                                    }
                                }).start();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

        }
    }

    /**
     * Records the first and last visible rows each time the scroll state changes. onNewIntent uses
     * them to decide whether to scroll and which child to focus.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager)layoutManager;
                firstItemPosition = manager.findFirstVisibleItemPosition();
                lastItemPosition = manager.findLastVisibleItemPosition();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };
    /**
     * List manager for D-pad use. It survives index errors during layout and keeps focus inside
     * the list at its ends.
     */
    class RecyclerViewNoBugLinearLayoutManager extends LinearLayoutManager {
        public RecyclerViewNoBugLinearLayoutManager(Context context) {
            super(context);
        }

        public RecyclerViewNoBugLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public RecyclerViewNoBugLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // An IndexOutOfBoundsException during layout is printed, and that layout pass is
            // dropped instead of crashing.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e ) {
                e.printStackTrace();
            }
        }

        @Override
        public View onInterceptFocusSearch(View focused, int direction) {
            final int count = getItemCount();
            final int fromPos = getPosition(focused);
            int searchPos = fromPos;
            final int lastVisibleItemPos =findLastVisibleItemPosition();
            switch (direction) {
                case View.FOCUS_DOWN:
                    searchPos++;
                    break;
                case View.FOCUS_UP:
                    searchPos--;
                    break;

            }
            Log.i("dz","onInterceptFocusSearch , fromPos = "+searchPos+" , count = "+count+" , lastVisibleItemPos = "+lastVisibleItemPos);
            // keep focus on the current item at the list edges, scroll ahead otherwise
            if(searchPos >=0 && searchPos <count){
                if(searchPos > lastVisibleItemPos){
                    scrollToPosition(searchPos);
                }
                return super.onInterceptFocusSearch(focused, direction);
            }
            return focused;
        }
    }

}
