/*
 * Shows the entries of one content area in a four-column grid: it reads the area path from the
 * launching intent, asks the content service for a URL to that area's menu.json, decrypts the
 * reply and parses the listing into cateItemList, which backs the adapter. Two request chains run
 * side by side, getOnlineMainicon and getOnlineVideoItem. Each runs in two stages: FIRST_REQUEST
 * resolves one URL, and SECOND_REQUEST parses a listing and queues one FIRST_REQUEST per entry to
 * fill in that entry's icon by list index. Startup order is fixed: license check, then views, then
 * initData, which sends nothing until the token check calls back.
 */
package com.garsavel.youer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jht.engine.platsign.PlatSignatureWrapper;
import com.garsavel.youer.adapter.RecycleAdapter1;
import com.garsavel.youer.entity.SpecialDir;
import com.garsavel.youer.video.DemoApplication;
import com.garsavel.youer.video.R;
import com.garsavel.youer.video.WIFI_Listener;
import com.garsavel.youer.video.util.CommonUtil;
import com.garsavel.youer.video.util.ControlSyncInfo;
import com.garsavel.youer.video.view.FocusGridLayoutManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeyyActivity extends BaseActivity {

    /**
     * Starts as the area path plus a slash but is replaced by the full menu.json lookup URL before
     * any request is sent, and that final value is also given to the adapter as its topic path.
     */
    String url;
    String iconUrl;

    /**
     * Stage markers: FIRST_REQUEST expects a JSON object whose data.url holds an encrypted URL,
     * and SECOND_REQUEST expects the JSON array of a menu listing.
     */
    private static final int FIRST_REQUEST = 0;
    private static final int SECOND_REQUEST = 1;

    private Context mContext;
    private RecyclerView recyclerView;
    private TextView title;
    private RecycleAdapter1 adapter;
    /**
     * Shared by both request chains; icon responses find their entry by index, so entries must
     * keep their order once added.
     */
    private List<SpecialDir> cateItemList = new ArrayList<>();
    private String mainUnit;
    /**
     * Taken from the intent; when true, exit opens MainActivity with mainUnit instead of only
     * closing.
     */
    private boolean lastrecord = false;
    private String cate;
    private String tag;

    private static final String TAG = "dz";


    private RelativeLayout rl_loading;

    /**
     * Only created when a cached ISBN value is missing, and released in onDestroy.
     */
    private PlatSignatureWrapper mPlatformSignature = null;
    public static String customIsbn;
    public static String seris;
    public static String iconPath;
    public static String strTitle;
    String subPath ;
    public static String apkIsbn;
    public static boolean isOnline;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = SeyyActivity.this;
        setContentView(R.layout.activity_seyy);
        // The immersive flags are set here and again in onResume.
        restoreTransparentBars();
        initPlatformSignature();
        initViews();
    }

    /**
     * Reads the cached custom and series ISBN values and only starts platform verification when
     * either is empty. On success the verified values replace the static fields; on failure a
     * modal dialog is shown and confirming it finishes the activity and ends the process.
     */
    private void initPlatformSignature() {
        customIsbn = ControlSyncInfo.getCustomISBN(this);
        seris = ControlSyncInfo.getSeriesISBN(this);
        if (TextUtils.isEmpty(customIsbn) || TextUtils.isEmpty(seris)) {
            mPlatformSignature = new PlatSignatureWrapper(this);
            mPlatformSignature.start(new PlatSignatureWrapper.OnVerify() {
                @Override
                public void onError(boolean isEnabled) {
                    if (isEnabled) {
                        customIsbn = mPlatformSignature.getCustomIsbn();
                        seris = mPlatformSignature.getSeries();
                        Log.e(TAG, "customIsbn = " + customIsbn + " seris = " + seris + " isOnline = " + isOnline);
                    } else {
                        PlatSignatureWrapper.showDialog(SeyyActivity.this, "提示", "系统未注册授权，请注册正版软件",
                                "确定", new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                // finish alone would only close this screen; System.exit stops the
                                // whole app after the failed check.
                                System.exit(0);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any active connected network counts, not only Wi-Fi; when there is none the no-network
        // dialog is shown each time the screen resumes.
        if (!network()) {
            new WIFI_Listener(SeyyActivity.this).showYouerNoNetworkDialog();
        }
        // The system can clear immersive flags while the activity is in the background, so they
        // are set again on every resume.
        restoreTransparentBars();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlatformSignature != null) {
            mPlatformSignature.release();
        }
    }


    /**
     * Returns false when there is no active network or when it exists but is not connected.
     */
    private boolean network() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getActiveNetworkInfo();
        if (wifi == null) {
            return false;
        }
        if (!wifi.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Builds the request URLs from the intent extras and starts both request chains once the token
     * check passes.
     */
    private void initData() {
        Intent intent = getIntent();
        cate = intent.getStringExtra("StartArgs");
        tag = intent.getStringExtra("tag");
        String imagePrefix = intent.getStringExtra("imagePrefix");
        // With a tag, the header reads tag followed by the category and cate becomes "cate/tag";
        // this cate is the prefix for every per-entry URL built later.
        if (TextUtils.isEmpty(tag) == false) {
            title.setText(tag + cate);
            cate = cate + "/" + tag;
        } else {
            title.setText(cate);
        }
        url = cate + "/";
        Log.e(TAG, "url: " + url + "cate: " + cate);

        mainUnit = intent.getStringExtra("mainUnit");
        Log.e(TAG, "mainUnit: " + mainUnit);
        lastrecord = intent.getBooleanExtra("lastrecord", false);

        // subPath is the raw StartArgs without the tag, so the lookup URLs below ignore the tag
        // while per-entry URLs use cate, which includes it.
        subPath = intent.getStringExtra("StartArgs");
        if(subPath!=null){
            String[] starray = subPath.split("/");
            Log.i("starray",""+starray);
            if(starray!=null){
                if(starray.length>0){
                    // The last path segment becomes the title, e.g. "a/b/c" gives "c"; this
                    // overwrites the header text set above.
                    strTitle = starray[starray.length-1];
                }
                // One specific title string is shown as a different fixed string.
                if("欢快歌曲".equals(strTitle)){
                    strTitle = "欢乐歌曲";
                }
            }
        }

        Log.e(TAG, "subPath: " + subPath);
        TextView title = findViewById(com.airbnb.lottie.R.id.title);
        title.setText(strTitle);
        // Both URLs ask the service for a link into the area folder: one for its menu.json, one
        // for its image named by MainActivity.IMAGE_SUFFIX.
        url = "http://api.content-sync.example/api/jwfd/baseapp/url?filePath=专区数据/"+subPath+"/menu.json";
        iconUrl = "http://api.content-sync.example/api/jwfd/baseapp/url?filePath=专区数据/"+subPath+MainActivity.IMAGE_SUFFIX;

        // Without a stored token the literal "123" is sent to checkToekn.
        DemoApplication.getInstance().mToken = getSharedPreferences("user", MODE_PRIVATE).getString("tk", "123");
        DemoApplication.getInstance().checkToekn(DemoApplication.getInstance().mToken, new Runnable() {
            @Override
            public void run() {
                // Both chains start from the same menu.json lookup only through url; the icon
                // chain starts from iconUrl and reaches a listing only when that reply decrypts to
                // a menu.json link.
                getOnlineMainicon(iconUrl, FIRST_REQUEST,-1);
                getOnlineVideoItem(url, FIRST_REQUEST,-1);
                adapter.setTopic_filePath(url);
            }
        });
    }
    /**
     * iconUrlCount counts icon URLs filled in by getOnlineMainicon and itemCount holds the size of
     * the last listing it parsed; the grid is refreshed when they match.
     */
    public int count, iconUrlCount,itemCount;
    private void initViews() {
        count = 0;
        iconUrlCount = 0;
        rl_loading = findViewById(R.id.rl_loading);
        title = findViewById(com.airbnb.lottie.R.id.title);
        recyclerView = findViewById(R.id.recycler_view);
        // The adapter gets the same list object that the callbacks later fill, so
        // notifyDataSetChanged is enough to show new entries.
        recyclerView.setLayoutManager(new FocusGridLayoutManager(this, 4));
        adapter = new RecycleAdapter1(this, cateItemList, cate);
        recyclerView.setAdapter(adapter);
        initData();
    }

    /**
     * Takes a View so it can serve as a click handler; with lastrecord set it reopens MainActivity
     * at mainUnit before closing.
     */
    public void exit(View view) {
        if (lastrecord) {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra("StartArgs", mainUnit);
            Log.i("exit1111", "exit");
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    @SuppressLint("NewApi")
    private void restoreTransparentBars() {
        // Lays content under the status and navigation bars and hides both; STICKY lets a swipe
        // show them briefly without clearing the flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Resolves and loads icons. A FIRST_REQUEST reply is decrypted: a non-menu link with a
     * position becomes that entry's icon, otherwise it is treated as a menu.json link and fetched
     * as SECOND_REQUEST. Replies whose URL already starts with "http", and all request errors,
     * change nothing.
     */
    void getOnlineMainicon(String url, final int requestCount, final int iconPosition) {
        Log.e(TAG, "getOnlineCate: " + "url:" + url);
        OkHttpUtils.get().url(url).
                addHeader("token", DemoApplication.getInstance().mToken).build().connTimeOut(15000).execute(new StringCallback() {


            @Override
            public void onError(Call call, Exception e, int i) {
                Log.e(TAG, "getOnlineCate onError =" + e.getMessage());
            }

            @Override
            public void onResponse(String s, int i) {
                Log.d(TAG, "getOnlineCate onResponse =" + s);
                if (requestCount == FIRST_REQUEST) {
                    try {
                        JSONObject obj = new JSONObject(s);
                        JSONObject object = (JSONObject) obj.get("data");
                        String str = object.getString("url");
                        if (!TextUtils.isEmpty(str)) {
                            if (!str.startsWith("http")) {
                                //返回的是加密的url，先解密
                                str = CommonUtil.decryptUrl(str);
                                // Position -1 marks a lookup that is not tied to an entry, so its
                                // decrypted link is always followed as a listing.
                                if (!str.contains("menu.json") && iconPosition != -1) {
                                    Log.i("1111111",String.valueOf(adapter));
                                    cateItemList.get(iconPosition).setIconUrl(str);
                                    adapter.setAreaCateItems(cateItemList);
                                    iconUrlCount++;
                                    Log.i("iconUrlCount=",""+iconUrlCount);
                                    // 所有图标地址都返回后再刷新列表
                                    if(itemCount==iconUrlCount){
                                        adapter.notifyDataSetChanged();
                                        Log.i("rl_loading",String.valueOf(rl_loading));
                                    }
                                } else {
                                    // The URL-decoded form is kept in the static iconPath, while
                                    // the request is sent with the undecoded link.
                                    String decode = URLDecoder.decode(str, "UTF-8");
                                    Log.d(TAG, "getOnlineCate SECOND_REQUEST url=" + str);
                                    Log.d(TAG, "getOnlineCate SECOND_REQUEST str=" + decode);
                                    // 解密menu.json的url，请求
                                    getOnlineMainicon(str, SECOND_REQUEST,-1);
                                    iconPath = decode;
                                    Log.d(TAG, "iconPath:" + iconPath);
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (requestCount == SECOND_REQUEST) {
                    JSONArray jsonArray;
                    JSONObject jsonObj;
                    String filename;
                    try {
                        jsonArray = new JSONArray(s);
                        // itemCount is set before the icon requests are queued, so the completion
                        // check in the FIRST stage compares against this listing's size.
                        itemCount = jsonArray.length();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            jsonObj = jsonArray.getJSONObject(j);
                            filename = jsonObj.getString("filename");
                            String iconUrl1 = "http://api.content-sync.example/api/jwfd/baseapp/url?filePath=专区数据/"+ cate + "/" +MainActivity.IMAGE_PREFIX+filename+MainActivity.IMAGE_SUFFIX;
                            // The icon request for entry j is queued before the entry is added,
                            // and its reply then indexes cateItemList at j.
                            getOnlineMainicon(iconUrl1, FIRST_REQUEST, j);
                            boolean isfile = jsonObj.getBoolean("isfile");
                            String etag = jsonObj.getString("etag");
                            int filesize = jsonObj.getInt("filesize");
                            SpecialDir cateItem = new SpecialDir();
                            cateItem.setFilename(filename);
                            cateItem.setIsfile(isfile);
                            cateItem.setEtag(etag);
                            cateItem.setFilesize(filesize);
                            // Until its icon reply arrives, an entry's icon URL holds the lookup
                            // URL for that entry's menu.json.
                            cateItem.setIconUrl("http://api.content-sync.example/api/jwfd/baseapp/url?filePath=专区数据/" + cate + "/" + filename + "/menu.json");
                            cateItemList.add(cateItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An empty listing or a parse failure before any entry was added leaves the
                    // adapter untouched.
                    if (cateItemList.size() > 0) {
                        adapter.setAreaCateItems(cateItemList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Loads the entries behind the menu.json link. It runs the same two stages as
     * getOnlineMainicon, but it follows the decrypted link without URL-decoding it, refreshes the
     * grid after every icon, and hides the loading view when the listing is done or a request
     * fails.
     */
    void getOnlineVideoItem(String url, final int requestCount, final int iconPosition) {
        Log.e(TAG, "getOnlineCate: " + "url:" + url);
        Log.i("111111111","11111111111");
        OkHttpUtils.get().url(url).
                addHeader("token", DemoApplication.getInstance().mToken).build().connTimeOut(15000).execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                Log.e(TAG, "getOnlineCate onError =" + e.getMessage());
                rl_loading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String s, int i) {
                Log.d(TAG, "getOnlineCate onResponse =" + s);
                if (requestCount == FIRST_REQUEST) {
                    try {
                        JSONObject obj = new JSONObject(s);
                        JSONObject object = (JSONObject) obj.get("data");
                        String str = object.getString("url");
                        if (!TextUtils.isEmpty(str)) {
                            if (!str.startsWith("http")) {
                                str = CommonUtil.decryptUrl(str);
                                // Each icon reply refreshes the grid at once rather than waiting
                                // for a count as the other chain does.
                                if (!str.contains("menu.json") && iconPosition != -1) {
                                    cateItemList.get(iconPosition).setIconUrl(str);
                                    adapter.setAreaCateItems(cateItemList);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // 解密menu.json的url，请求
                                    getOnlineVideoItem(str, SECOND_REQUEST, -1);
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (requestCount == SECOND_REQUEST) {
                    JSONArray jsonArray;
                    JSONObject jsonObj;
                    String filename;
                    try {
                        jsonArray = new JSONArray(s);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            jsonObj = jsonArray.getJSONObject(j);
                            filename = jsonObj.getString("filename");
                            boolean isfile = jsonObj.getBoolean("isfile");
                            // Only entries with isfile false become grid items; file entries are
                            // skipped and get no icon request.
                            if (!isfile) {
                                String etag = jsonObj.getString("etag");
                                int filesize = jsonObj.getInt("filesize");

                                SpecialDir cateItem = new SpecialDir();
                                cateItem.setFilename(filename);
                                cateItem.setIsfile(isfile);
                                cateItem.setEtag(etag);
                                cateItem.setFilesize(filesize);
                                String iconUrl1 = "http://api.content-sync.example/api/jwfd/baseapp/url?filePath=专区数据/"+ cate + "/" +MainActivity.IMAGE_PREFIX+filename+MainActivity.IMAGE_SUFFIX;
                                // cateItemList.size() before the add is the index this entry will
                                // take, so the icon reply lands on it even when skipped entries
                                // make it differ from j.
                                getOnlineVideoItem(iconUrl1, FIRST_REQUEST, cateItemList.size());
                                cateItem.setVideoUrl("http://api.content-sync.example/api/jwfd/baseapp/url?filePath=专区数据/" + cate + "/" + filename + "/menu.json");
                                cateItemList.add(cateItem);
                            }
                        }

                        // Only reached after the whole array parses; if parsing throws, the
                        // loading view stays visible.
                        rl_loading.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
