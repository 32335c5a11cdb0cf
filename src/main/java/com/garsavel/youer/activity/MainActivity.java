/*
 * Runs a full-screen menu with five tabbed scroll panels whose tagged buttons start other apps or
 * an in-app list screen. On creation it keeps the system bars hidden, fills customIsbn and seris
 * from ControlSyncInfo or from a PlatSignatureWrapper check, lets init() show or hide buttons for
 * those values, and asks for storage permissions. A button whose tag names a package and class
 * starts that component. If that start fails, the code resumes an unfinished download, installs a
 * matching APK found under the external appResource folder, or fetches a download URL and runs a
 * DownLoadManager task; a polling dialog shows its progress and success hands the file to the
 * system installer. getOnlineCate chains two HTTP requests to fill cateItemList before opening
 * SeyyActivity.
 */
package com.garsavel.youer.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jht.engine.platsign.PlatSignatureWrapper;
import com.garsavel.youer.entity.SpecialDir;
import com.garsavel.youer.video.DemoApplication;
import com.garsavel.youer.video.R;
import com.garsavel.youer.video.SwitchSystemPopupWindow;
import com.garsavel.youer.video.util.CommonUtil;
import com.garsavel.youer.video.util.ControlSyncInfo;
import com.garsavel.youer.video.util.Logger;
import com.garsavel.youer.video.util.NetUtil;
import com.garsavel.youer.video.view.DownLoadDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zzj.filedownloader.download.DownLoadListener;
import com.zzj.filedownloader.download.DownLoadManager;
import com.zzj.filedownloader.download.TaskInfo;
import com.zzj.filedownloader.download.dbcontrol.FileHelper;
import com.zzj.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Stage markers passed to getOnlineCate: FIRST_REQUEST expects a JSON object holding an
     * encrypted URL, SECOND_REQUEST expects the JSON array of entries that URL returns.
     */
    private static final int SECOND_REQUEST = 1;
    private static final int FIRST_REQUEST = 0;
    /**
     * Matched only in onRequestPermissionsResult; it shares its value with SECOND_REQUEST, but the
     * two are never compared with each other.
     */
    private static final int PERMISSIONS_CODE = 1;
    /**
     * Request code for the app-settings screen opened by goToAppSetting; onActivityResult checks
     * it and runs the permission check again.
     */
    private static final int RESUIL_PERMISSIONS_CODE = 100;
    private static final String TAG = "MainActivity";
    /**
     * Both permissions are requested together, and onRequestPermissionsResult acts only when it
     * gets one result for each entry here.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Parallel with scrollResId and scrollTilte: index i of each array names the same tab, so all
     * three must keep the same length and order.
     */
    int[] radioResId = {R.id.rb_channe0, R.id.rb_channe1, R.id.rb_channe2, R.id.rb_channe3, R.id.rb_channe4};//五个分类的id
    int[] scrollResId = {R.id.Scroll0, R.id.Scroll1, R.id.Scroll2, R.id.Scroll3, R.id.Scroll4};//五个分类的界面的ScrollView
    TextView tv;
    /**
     * StartArgs from the launching intent must equal one of these titles exactly for onCreate to
     * preselect that tab.
     */
    String[] scrollTilte = {"学前课堂", "故事启蒙", "艺术天地", "生活百科", "科普精华"};
    String StartArgs;
    /**
     * Stays null when ControlSyncInfo already supplied both values, so onClick checks for null
     * before reading the certification.
     */
    private PlatSignatureWrapper mPlatformSignature = null;
    Context mContext;
    private static final String downUrl = "http://files.content.example/apkfilelist";
    private static final String apkUrl = "http://api2.content.example/oss/getApkUrl?path=";
    private DownLoadDialog dialog;
    /**
     * Bound to the main looper so OkHttp callbacks, which run on a background thread, can post UI
     * work, and so the download dialog can poll once a second.
     */
    private Handler mHandler;
    /**
     * Created on the first failed app start in onClick; downInstallApk and the progress poll use
     * it without a null check, so they run only after that.
     */
    private DownLoadManager downLoadManager;
    private RecyclerView recyclerViewContent;
    /**
     * Tag of the panel the checked tab made visible; it is passed to SeyyActivity and stays null
     * until a tab change fires.
     */
    private String mainUnit;
    /**
     * Fifth comma-separated field of the last clicked button tag, shown as the title of the
     * download progress dialog.
     */
    private String tag;
    public static String IMAGE_PREFIX = "";
    public static final String JSON_SUFFIX = "menu.json";
    public static String IMAGE_SUFFIX = ".png";
    private String cate;
    /**
     * Each SECOND_REQUEST response appends to this list, and SeyyActivity opens only when it is
     * non-empty.
     */
    private List<SpecialDir> cateItemList = new ArrayList<>();
    private RadioGroup areaGroup;
    /**
     * Read from the intent in init(); when true the system-switch popup is shown with a single
     * back option.
     */
    private boolean oneBackOption;
    public static boolean isOnline;
    private static final String API_AREAS = "http://api4.content.example/api/jxwteacherstyle/arealist";
    private static final String API_TEACHERS = "http://api4.content.example/api/jxwteacherstyle/list";



    /**
     * 专区数据
     */
    public static final String DOMAIN3_OFFICIAL = "http://api4.content.example/api/jwfd/baseapp/url?filePath=专区数据/";
    /**
     * Filled by initPlatformSignature and compared with fixed codes in init() and onClick to
     * decide which buttons appear and which component a button opens.
     */
    public static String customIsbn;
    public static String seris;
    public static String apkIsbn;
    Dialog alertDialog = null;

    /**
     * The order below matters: the tab listener is set before StartArgs is handled, so group.check
     * fires it and the panel switch happens at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        // Applied at once and again from both decor listeners, because the system clears these
        // visibility flags when the user reveals the bars.
        restoreTransparentBars();
        String str = ControlSyncInfo.getCustomISBN(this);
        String sn = ControlSyncInfo.getSeriesISBN(this);
        Log.d("dz","str ="+str+" sn ="+sn);
        //初始化成员变量
        mHandler = new Handler(mContext.getMainLooper());

        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                restoreTransparentBars();
            }
        });
        decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                restoreTransparentBars();
            }
        });

        RadioGroup group = findViewById(R.id.rg_tab_bar);
        // For the checked id the matching panel is shown and the other four are hidden; for
        // example checking radioResId[2] shows Scroll2 and sets mainUnit to Scroll2's tag.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.e(TAG, "checkedId: " + checkedId);
                for (int i = 0; i < radioResId.length; i++) {
                    if (checkedId == radioResId[i]) {
                        findViewById(scrollResId[i]).setVisibility(View.VISIBLE);
                        mainUnit = (String) findViewById(scrollResId[i]).getTag();
                    } else {
                        findViewById(scrollResId[i]).setVisibility(View.GONE);
                    }
                }
            }
        });

        // This button appears only when that package is installed; init() runs afterwards, either
        // right away or from the verification callback, so its hiding rule for one customIsbn
        // wins.
        if (checkApkExist(mContext, "com.garsavel.huiben")) {
            findViewById(R.id.ib_arhb).setVisibility(View.VISIBLE);
        }

        //检查系统签名.初始化授权服务
        initPlatformSignature();

        //请求权限
        requestPermission();

        try {
            // An exact title preselects its tab: "艺术天地" gives index 2, so radioResId[2] is
            // checked, Scroll2 is shown, and the tab bar and level switch are hidden so the user
            // stays on that panel.
            StartArgs = getIntent().getStringExtra("StartArgs");
            if (!TextUtils.isEmpty(StartArgs)) {
                int index = findInArray(StartArgs, scrollTilte);
                Log.d("dz", "StartArgs:" + StartArgs + " index:" + index);
                if (index != -1) {
                    group.check(radioResId[index]);
                    group.setVisibility(View.GONE);
                    findViewById(R.id.rl_switch_level).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Each block can override the ones before it, because they only toggle visibility; the intent
     * extras switchPopWindow, oneBackOption and back come from whoever started this activity.
     */
    private void init() {
        Log.e("dz", "customIsbn = " + customIsbn + " seris = " + seris + " isOnline = "
                + isOnline);
        boolean switchPopWindow = getIntent().getBooleanExtra("switchPopWindow", false);
        oneBackOption = getIntent().getBooleanExtra("oneBackOption", false);
        boolean isBack = getIntent().getBooleanExtra("back", false);

        if ("zyxye".equals(customIsbn)) {
            findViewById(R.id.ib_arhb).setVisibility(View.GONE);
        }

        if ("qtwlzdxtv5".equals(customIsbn) || "sjzdxtv5".equals(customIsbn) || "jmzdxtwkj".equals(customIsbn) || "jmzdxtv5".equals(customIsbn)) {
            findViewById(R.id.ib_dshb).setVisibility(View.VISIBLE);
        }
        // Either of two codes, or the switchPopWindow extra, replaces the level switch with the
        // popup button.
        if ("znzlkzd2".equals(customIsbn) || "znsdsdzd".equals(customIsbn) || switchPopWindow) {
            findViewById(R.id.rl_switch_level).setVisibility(View.GONE);
            findViewById(R.id.switch_system_popwindow).setVisibility(View.VISIBLE);
        }
        if ("znhjxspzd".equals(customIsbn)) {
            findViewById(R.id.switch_system_popwindow).setVisibility(View.VISIBLE);
        }
        // Comes last so the back extra or this code beats the blocks above: both switch controls
        // are hidden and only the back button is left.
        if (isBack || "znzxpv5".equals
                (customIsbn)) {
            findViewById(R.id.switch_system_popwindow).setVisibility(View.GONE);
            findViewById(R.id.rl_switch_level).setVisibility(View.GONE);
            findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        }

    }


    /**
     * Reads both values from ControlSyncInfo first; only when either is empty does it start the
     * platform signature check, so init() then waits for the verification callback.
     */
    private void initPlatformSignature() {
        customIsbn = ControlSyncInfo.getCustomISBN(this);
        seris = ControlSyncInfo.getSeriesISBN(this);
        if (TextUtils.isEmpty(customIsbn) || TextUtils.isEmpty(seris)){
            mPlatformSignature = new PlatSignatureWrapper(this);
            // onError with isEnabled true copies the verified values from the wrapper and runs
            // init(); false shows a dialog whose only button finishes the activity and ends the
            // process.
            mPlatformSignature.start(new PlatSignatureWrapper.OnVerify() {
                @Override
                public void onError(boolean isEnabled) {
                    if (isEnabled) {
                        customIsbn = mPlatformSignature.getCustomIsbn();
                        seris = mPlatformSignature.getSeries();
                        init();
                    } else {
                        PlatSignatureWrapper.showDialog(MainActivity.this, "提示", "系统未注册授权，请注册正版软件", "确定", new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                System.exit(0);
                            }
                        });
                    }
                }
            });
        }else {
            init();
        }

    }


    /**
     * Reapplies the immersive flags, since returning from another screen can leave the bars
     * visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        restoreTransparentBars();
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * gives false.
     */
    private boolean network() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        if (activeInfo == null)
            return false;
        if (!activeInfo.isConnected())
            return false;

        return true;

    }

    /**
     * Hides the navigation and status bars, lays content out behind them with stable insets, and
     * uses sticky immersive mode so bars the user swipes in hide again by themselves.
     */
    @SuppressLint("NewApi")
    private void restoreTransparentBars() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Fixed ids are handled first; every other clickable view is read through its String tag in
     * the default branch.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // The target component depends on customIsbn, and any code not listed falls to the
            // last branch; if the component is missing, the exception is printed and nothing else
            // happens.
            case R.id.rl_switch_level:
                Intent intent = new Intent();
                if ("znhjxspzd".equals(customIsbn)) {
                    intent.setClassName("com.hjx.personalcenter", "com.hjx.personalcenter.activity.LoginAndRegisterActivity");
                } else if ("smtbflp".equals(customIsbn)) {
                    intent.setClassName("com.garsavel.launcher", "com.garsavel.launcher.ThemeActivity");
                    intent.putExtra("startArgs", "showMenu");
                } else if ("qtwlzdxtv5".equals(customIsbn)) {
                    intent.setClassName("com.garsavel.launcher", "com.garsavel.launcher" +
                            ".PersonalCenterActivity");
                } else {
                    intent.setClassName("com.garsavel.launcher", "com.garsavel.launcher.GRZXActivity");
                }
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.switch_system_popwindow:
                // Mode 1 starts one activity and mode 2 starts two in sequence; the startActivity
                // helper finishes this activity after each successful start, and other modes are
                // ignored.
                SwitchSystemPopupWindow popupWindow = new SwitchSystemPopupWindow(mContext);
                if (oneBackOption) {
                    popupWindow.setOneBackOption();
                }
                popupWindow.setCallback(new SwitchSystemPopupWindow.onCallback() {
                    @Override
                    public void setMode(int mode) {
                       switch (mode){
                           case 1:
                               startActivity("com.garsavel.launcher", "com.garsavel.launcher.ThemeActivity");
                               break;
                           case 2:
                               startActivity("com.garsavel.launcher", "com.garsavel.launcher.ZXActivity");
                               startActivity("com.garsavel.launcher", "com.garsavel.launcher.ZXThemeActivity");
                               break;
                       }
                    }
                });
                //宽高测量规则
                popupWindow.getContentView().measure(makeDropDownMeasureSpec(popupWindow.getWidth()), makeDropDownMeasureSpec(popupWindow.getHeight()));
                // The content view is measured before showing because the popup's width and height
                // may be WRAP_CONTENT, which makeDropDownMeasureSpec turns into an unbounded
                // measure.
                ImageButton btn = findViewById(R.id.switch_system_popwindow);
                // Right-aligns the popup with the button: a button 80 wide and a popup 300 wide
                // give offsetX -220.
                int offsetX = btn.getWidth() - popupWindow.getContentView().getMeasuredWidth();
                // showAsDropDown places the popup below its anchor, so subtracting the button and
                // popup heights plus 10 lifts it above: an 80-high button and 200-high popup give
                // -290.
                int offsetY = -10 - btn.getHeight() - popupWindow.getContentView().getMeasuredHeight();
                Log.d("dz", "offsetX:" + offsetX + "offsetY:" + offsetY);
                popupWindow.showAsDropDown(findViewById(R.id.switch_system_popwindow), offsetX, offsetY);
                break;
            default:
                // Tag format is "package,class[,StartArgs[,download name[,dialog title]]]"; a tag
                // with no comma instead opens SeyyActivity with the whole tag as StartArgs.
                String startArgs = (String) view.getTag();
                String[] values = startArgs.split(",");
                if (values.length > 1) {
                    Intent appIntent = new Intent();
                    appIntent.setClassName(values[0], values[1]);
                    // The third field is optional and passed on under the StartArgs extra.
                    if (values.length > 2 && values[2] != null) {
                        appIntent.putExtra("StartArgs", values[2]);
                    }
                    try {
                        // For one specific target package, a certification containing "-ABC" or
                        // this customIsbn opens the video list through NetUtil instead, and
                        // returns before any app start.
                        if ((mPlatformSignature != null && mPlatformSignature.getCertification() != null && mPlatformSignature.getCertification().contains("-ABC") || "znpytzdv5".equals(customIsbn)) && "com.garsavel.letterstudynew".equals(values[0])) {
                            NetUtil.toYouerVideo(mContext,true,true,DOMAIN3_OFFICIAL + "英语广角/幼儿启蒙/ABC字母/" + JSON_SUFFIX);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reached when reading the certification throws; it shows the
                        // unregistered-system dialog whose button finishes the activity and ends
                        // the process.
                        PlatSignatureWrapper.showDialog(this, "提示", "系统未注册授权，请注册正版软件", "确定", new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                System.exit(0);
                            }
                        });
                    }
                    try {
                        //在新任务栈中启动，清空该任务栈原有内容，且不显示在最近任务中
                        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                .FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // Any failure to start the component, such as the package not being
                        // installed, falls into the download and install path below.
                        mContext.startActivity(appIntent);
                    } catch (Exception e) {
                        // Created once and reused; the shared listener feeds progress into
                        // TaskInfo, which the progress dialog polls.
                        if (downLoadManager == null) {
                            downLoadManager = new DownLoadManager(mContext);
                            downLoadManager.setAllTaskListener(new DownloadManagerListener());
                        }
                        try {
                            // The fourth field is the download task ID and APK base name, and the
                            // fifth is the dialog title; both are null when the tag is shorter.
                            String name = values.length > 3 ? values[3] : null;
                            String packageName = values[0];
                            tag = values.length > 4 ? values[4] : null;
                            boolean isExist = false;
                            ArrayList<TaskInfo> taskInfoList = downLoadManager.getAllTask();
                            // A task with this ID below 100 percent is resumed if it is not
                            // running, and its progress dialog is shown instead of adding a second
                            // task.
                            for (int i = 0; i < taskInfoList.size(); i++) {
                                TaskInfo info = taskInfoList.get(i);
                                if (info.getTaskID().equals(name) && info.getProgress() < 100) {
                                    isExist = true;
                                    if (!info.isOnDownloading()) {
                                        downLoadManager.startTask(name);
                                    }
                                    showDownloadingDialog(name, tag);
                                    break;
                                }
                            }
                            // With no pending task, the code first searches the appResource folder
                            // recursively for an APK whose package equals the first field; only if
                            // none is installed and a name exists does it offer a download.
                            if (!isExist) {
                                boolean isInstall = false;
                                try {
                                    String path = Environment.getExternalStorageDirectory()
                                            .getCanonicalPath() + "/appResource/";
                                    Logger.getLogger().d(path);
                                    isInstall = findAndInstallFiles(path, packageName);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                if (!isInstall && !TextUtils.isEmpty(name)) {
                                    showDownloadDialog(name, tag);
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // Two-level menu entries without a package open SeyyActivity, carrying the tag
                    // and the current panel tag.
                    Intent listIntent = new Intent(mContext, SeyyActivity.class);
                    listIntent.putExtra("StartArgs", startArgs);
                    listIntent.putExtra("mainUnit", mainUnit);
                    mContext.startActivity(listIntent);
                }
                break;
        }
    }

    /**
     * Two stages: FIRST_REQUEST reads data.url from an object, decrypts it when it is not an http
     * URL and requests it as SECOND_REQUEST; SECOND_REQUEST turns each array entry into a
     * SpecialDir. Errors are only logged.
     */
    void getOnlineCate(String url, final int request, final int pos) {
        Log.e(TAG, "getOnlineCate: " + "url:" + url);
        // Sends the application token as a header and allows 15000 ms to connect; callbacks from
        // this library are delivered on the main thread.
        OkHttpUtils
                .get()
                .url(url)
                .addHeader("token", DemoApplication.getInstance().mToken)
                .build()
                .connTimeOut(15 * 1000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e(TAG, "getOnlineCate onError =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d(TAG, "getOnlineCate onResponse =" + response);
                        JSONObject obj = null;
                        if (request == FIRST_REQUEST) {
                            try {
                                obj = new JSONObject(response);
                                JSONObject data = (JSONObject) obj.get("data");
                                String str = data.getString("url");
                                // Only a value that does not start with "http" is treated as
                                // encrypted; a plain http value or an empty one ends the chain
                                // here.
                                if (!TextUtils.isEmpty(str) && !str.startsWith("http")) {
                                    String s = CommonUtil.decryptUrl(str);
                                    if (s.contains(JSON_SUFFIX) || pos == -1) {
                                        // The decoded form is only logged; the next request uses s
                                        // exactly as decryptUrl returned it, with pos -1 marking
                                        // the second stage.
                                        String url = URLDecoder.decode(s, "UTF-8");
                                        Log.d(TAG, "getOnlineCate SECOND_REQUEST url=" + s);
                                        Log.d(TAG, "getOnlineCate SECOND_REQUEST str=" + url);
                                        getOnlineCate(s, SECOND_REQUEST, -1);
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (request == SECOND_REQUEST) {
                            try {
                                // A JSONException partway through leaves the entries already
                                // added, and the size check below still runs on them.
                                JSONArray jsonArray = new JSONArray(response);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    String filename = jo.getString("filename");
                                    String imgUrl = DOMAIN3_OFFICIAL + cate + "/" + IMAGE_PREFIX + filename + IMAGE_SUFFIX;
                                    boolean isfile = jo.getBoolean("isfile");
                                    String etag = jo.getString("etag");
                                    int filesize = jo.getInt("filesize");
                                    SpecialDir cateItem = new SpecialDir();
                                    cateItem.setFilename(filename);
                                    cateItem.setIsfile(isfile);
                                    cateItem.setEtag(etag);
                                    cateItem.setFilesize(filesize);
                                    cateItem.setVideoUrl(DOMAIN3_OFFICIAL + cate + "/" + filename + "/" + JSON_SUFFIX);
                                    cateItemList.add(cateItem);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Opens SeyyActivity with fixed StartArgs once at least one entry was
                            // collected.
                            if (cateItemList.size() > 0) {
                                Intent intent = new Intent(mContext, SeyyActivity.class);
                                intent.putExtra("StartArgs", "故事天地/童话故事");
                                mContext.startActivity(intent);
                            }
                        }
                    }
                });
    }

    /**
     * Scans every installed package for an exact name match; a null or empty name, or any
     * exception from the package manager, gives false.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    String str = packageInfos.get(i).packageName;
                    if (str.equals(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("dz", "isAvailable: " + e.getMessage());
        }

        return false;
    }

    /**
     * Both permissions granted leads straight to initDatas; otherwise the runtime request is made
     * only on API 23 and later, where the result arrives in onRequestPermissionsResult.
     */
    private void requestPermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission
                        .READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //如果已经获取到权限，则直接能能访问该文件
            initDatas();
        } else {
            //SDK在23以上，需要动态获取权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_CODE);
            }
        }
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request returns empty results, fails the length check and is ignored; any
        // single denial shows the settings dialog and a toast and skips initDatas.
        if (requestCode == PERMISSIONS_CODE && grantResults.length == PERMISSIONS.length) {
            //如果是请求权限响应
            for (int result : grantResults) {
                Log.e("dz", "result=" + result);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    //请求权限被拒绝
                    showDialog();
                    Toast.makeText(this, "请求权限被拒绝", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            //权限允许后的操作
            initDatas();
        }
    }

    /**
     * The dialog cannot be cancelled: "是" opens the app settings page, "否" runs the permission
     * request again, so the prompt repeats until the user acts.
     */
    private void showDialog() {
        new AlertDialog.Builder(mContext)
                .setMessage("本应用需要读写存储空间权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToAppSetting();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermission();

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Opens this app's details page in system settings; coming back triggers onActivityResult with
     * RESUIL_PERMISSIONS_CODE.
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, RESUIL_PERMISSIONS_CODE);
    }

    /**
     * Whatever the user changed in settings, the permission check runs again when they return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESUIL_PERMISSIONS_CODE) {
            requestPermission();
        }
    }

    /**
     * 获取权限后的初始化，目前无内容
     */
    void initDatas() {

    }

    /**
     * Returns the index of the first exact match, or -1 for an empty key or no match; for example
     * "故事启蒙" in scrollTilte gives 1.
     */
    int findInArray(String key, String[] array) {
        if (TextUtils.isEmpty(key)) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (key.equals(array[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Takes a popup layout size rather than a real measure spec: WRAP_CONTENT becomes UNSPECIFIED
     * so the content picks its own size, and any other value becomes EXACTLY with that size.
     */
    private static int makeDropDownMeasureSpec(int measureSpec) {
        int mode;
        if (measureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mode = View.MeasureSpec.UNSPECIFIED;
        } else {
            mode = View.MeasureSpec.EXACTLY;
        }
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(measureSpec), mode);
    }

    /**
     * Overloads the framework startActivity with a package and class pair; the component starts in
     * a new cleared task left out of recents.
     */
    private void startActivity(String packageName,
                               String className) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);
        try {
            //在新任务栈中启动，清空该任务栈原有内容，且不显示在最近任务中
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            // Finishes this activity only after a successful start, because an exception skips
            // this line.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the plain URL first; a network failure, a non-2xx status, success false or unparsable
     * JSON retries once with "&source=oss" appended, and a second failure shows the error dialog.
     */
    private void getDownloadUrl(final String name, final String url, final String mTag, boolean
            oss) {
        OkHttpClient client = new OkHttpClient();//创建OkHttpClient对象

        // The oss flag selects which form of the URL is requested; the retry passes the original
        // url, so the suffix is never appended twice.
        Request request = new Request.Builder().url(oss ? url + "&source=oss" : url).build();
        Call call = client.newCall(request);//得到Call对象

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败执行的方法
                Log.d("zzj", "onFailure=" + e.getMessage());
                // onFailure runs on an OkHttp background thread, so the retry and the dialog are
                // posted to the main-looper handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!oss) {
                            getDownloadUrl(name, url, mTag, true);
                        } else {
                            showDialog("获取下载地址失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功执行的方法
                if (response.isSuccessful()) {
                    // The body is read here, on the background thread, and the parsed JSON must
                    // hold success true and a url for downInstallApk.
                    final String json = response.body().string();
                    //由于这个是子线程，自动不能直接在这个里面更新UI
                    Log.d("zzj", "获取下载地址成功了:" + json);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.optBoolean("success")) {
                                    String downUrl = jsonObject.optString("url");
                                    downInstallApk(name, downUrl, mTag);
                                } else {
                                    if (!oss) {
                                        getDownloadUrl(name, url, mTag, true);
                                    } else {
                                        showDialog("获取下载地址失败");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (!oss) {
                                    getDownloadUrl(name, url, mTag, true);
                                } else {
                                    showDialog("获取下载地址失败");
                                }
                            }
                        }
                    });
                } else {
                    // Closes the unread response and reuses onFailure, so a bad status follows the
                    // same retry-then-dialog path as a network error.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Depth-first search that stops at the first file ending in ".apk" (any case) whose archive
     * package equals name, hands it to installApp and returns true; a missing or unreadable folder
     * makes listFiles null and gives false.
     */
    private boolean findAndInstallFiles(String path, String name) {
        File[] files = new File(path).listFiles();
        if (files == null) return false;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                if (f.getPath().toLowerCase().endsWith(".apk")) {
                    if (name.equals(getAPKPackageName(mContext, f.getPath()))) {
                        installApp(f, mContext);
                        return true;
                    }
                }
            } else if (f.isDirectory()) {
                if (findAndInstallFiles(f.getPath(), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses the archive without installing it; an unparsable file leaves packageName null, so the
     * equals check in findAndInstallFiles skips it.
     */
    public String getAPKPackageName(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        String packageName = null;
        if (info != null) {
            packageName = info.packageName; //得到安装包名称
        }
        Logger.getLogger().d("path=" + filePath + ",getAPKPackageName=" + packageName);
        return packageName;
    }

    /**
     * Replaces the dialog field, so only the latest dialog can be reached from it; cancel is
     * called only while the activity is still alive.
     */
    private void showDownloadDialog(final String name, String tag) {
        dialog = new DownLoadDialog(mContext);
        dialog.setImageResId(R.drawable.ic_launcher)
                .setDownLoad(false)
                .setTitle("消息提示")
                .setMessage("应用未安装，下载后即可使用！")
                .setOnClickBottomListener(new DownLoadDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        if (isValidContext(mContext)) {
                            dialog.cancel();
                        }
                        // The APK URL is built from apkUrl, the task name and ".apk", and is tried
                        // first without the oss suffix.
                        getDownloadUrl(name, apkUrl + name + ".apk", tag, false);
                    }

                    @Override
                    public void onNegtiveClick() {
                        if (isValidContext(mContext)) {
                            dialog.cancel();
                        }
                    }
                });
        if (isValidContext(mContext)) {
            dialog.show();
        }
    }

    /**
     * Starts the system installer through ACTION_VIEW in a new task; any exception from the start
     * is printed and ignored.
     */
    public void installApp(File file, Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Logger.getLogger().d("file=" + file.getAbsolutePath());
        intent.setAction(Intent.ACTION_VIEW);
        // On API 24 and later a file URI passed to another app throws, so a FileProvider content
        // URI with a temporary read grant is used; the authority must match a configured
        // FileProvider or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, "com.garsavel.youer.video.fileProvider",
                    file);
            //授予安装程序读取该文件的临时权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onProgress keeps the manager's TaskInfo in step with the downloaded and total sizes and
     * marks it as downloading for the dialog poll; onSuccess installs the finished file, and the
     * other callbacks only log.
     */
    private class DownloadManagerListener implements DownLoadListener {

        @Override
        public void onStart(SQLDownLoadInfo info) {
            Logger.getLogger().d("onStart,name=" + info.getTaskID());
        }

        @Override
        public void onProgress(SQLDownLoadInfo info, boolean isFinish) {
            // Each callback looks the task up by ID, so the TaskInfo that showDownloadingDialog
            // reads is updated in place.
            downLoadManager.getTaskInfo(info.getTaskID()).setDownFileSize(info.getDownloadSize());
            downLoadManager.getTaskInfo(info.getTaskID()).setFileSize(info.getFileSize());
            downLoadManager.getTaskInfo(info.getTaskID()).setOnDownloading(true);
            Logger.getLogger().d("onProgress,name=" + info.getTaskID() + ",size=" + info.getDownloadSize());
        }

        @Override
        public void onStop(SQLDownLoadInfo info, boolean isError) {
            Logger.getLogger().d("onStop,name=" + info.getTaskID());
        }

        @Override
        public void onSuccess(SQLDownLoadInfo info) {
            Logger.getLogger().d("onSuccess,name=" + info.getTaskID());
            // The finished file path comes from the download info, which addTask set to the
            // baseFilePath location.
            File file = new File(info.getFilePath());
            installApp(file, mContext);
        }

        @Override
        public void onError(SQLDownLoadInfo info) {
            Logger.getLogger().d("onError,name=" + info.getTaskID());
        }
    }

    //下载安装apk
    public void downInstallApk(String name, String urlPath, String mTag) {
        // Deletes any leftover "name.apk" and "name" files in the temp directory first, so the new
        // task starts from zero even though breakpoint resume is enabled.
        try {
            File file = new File(FileHelper.getTempDirPath() + name + ".apk");
            if (file.exists()) {
                Logger.getLogger().d("deleteTask=" + file.getAbsolutePath());
                file.delete();
            }
            File partFile = new File(FileHelper.getTempDirPath() + name);
            if (partFile.exists()) {
                Logger.getLogger().d("deleteTask=" + partFile.getAbsolutePath());
                partFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The task ID and file name are both the given name, and the file is saved as name plus
        // ".apk" under FileHelper.baseFilePath.
        downLoadManager.setSupportBreakpoint(true);
        downLoadManager.addTask(name, urlPath, name, FileHelper.baseFilePath + name + ".apk");
        downLoadManager.startTask(name);
        showDownloadingDialog(name, mTag);
    }

    /**
     * A single-button dialog whose button only dismisses it while the download goes on in the
     * background.
     */
    private void showDownloadingDialog(final String name, String mTag) {
        dialog = new DownLoadDialog(mContext);
        dialog.setImageResId(R.drawable.ic_launcher)
                .setTitle(mTag)
                .setDownLoad(true)
                .setMessage("若要使用其他功能，可关闭窗口在后台继续下载哦！")
                .setPositive("后台下载")
                .setSingle(true)
                .setOnClickBottomListener(new DownLoadDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        if (isValidContext(mContext)) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegtiveClick() {

                    }
                });
        if (isValidContext(mContext)) {
            dialog.show();
        }
        if (isValidContext(mContext)) {
            // Polls once a second: with progress 40 and the task downloading, the bar shows 40 and
            // the check runs again after 1000 ms.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    TaskInfo info = downLoadManager.getTaskInfo(name);
                    // A missing task or progress of 100 or more stops the polling and closes the
                    // dialog if it is still showing.
                    if (info != null && info.getProgress() < 100) {
                        if (info.isOnDownloading()) {
                            dialog.setProgress(info.getProgress());
                        } else {
                            // A task below 100 percent that is not downloading counts as a
                            // problem: a toast is shown and the dialog is closed.
                            Toast.makeText(mContext, "下载遇到问题，请联系管理员！", Toast.LENGTH_SHORT)
                                    .show();
                            dialog.dismiss();
                        }
                        mHandler.postDelayed(this, 1000);
                    } else {
                        if (isValidContext(mContext)) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                    }
                }
            };
            mHandler.post(r);
            // Dismissing the dialog removes any poll still queued on mHandler, so closing it by
            // hand also stops the updates.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.getLogger().d("onDismiss");
                    mHandler.removeCallbacks(r);
                }
            });
        }
    }

    /**
     * The cast holds because mContext is always this activity; true unless it is finishing or
     * destroyed, which keeps dialogs from being shown or closed after the window is gone.
     */
    private boolean isValidContext(Context c) {
        Activity a = (Activity) c;
        if (!a.isDestroyed() && !a.isFinishing()) {
            return true;
        }
        Log.i("YXH", "Activity is invalid. isDestoryed-->" + a.isDestroyed() + " " +
                "isFinishing-->" + a.isFinishing());
        return false;
    }

    /**
     * Shows a titled message dialog only while the activity is still valid.
     */
    private void showDialog(String content) {
        if (isValidContext(mContext)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(content);
            builder.setTitle("提示");
            builder.create().show();
        }
    }
    /**
     * Labels come from the constructor: the button labelled yestx is bound to R.id.negtive and
     * finishes the activity, and notx is on R.id.positive, which opens Wi-Fi settings, falling
     * back to general settings, then finishes.
     */
    class MyDialog extends Dialog implements View.OnClickListener {
        private TextView title;
        private TextView message;
        private Button yes;
        private Button no;
        private String titletx;
        private String messagetx;
        private String yestx;
        private String notx;
        public MyDialog(Context context, boolean cancelable, String titletx, String messagetx, String
                yestx, String notx) {
            super(context);
            // The cancelable flag controls only touches outside the dialog; the back key is left
            // at the Dialog default.
            setCanceledOnTouchOutside(cancelable);
            this.titletx = titletx;
            this.messagetx = messagetx;
            this.yestx = yestx;
            this.notx = notx;
        }
        @Override
        public void show() {
            super.show();
        }
        /**
         * Views exist only once show() triggers onCreate, so the constructor just stores the texts
         * that are applied here.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setContentView(R.layout.dialog_hint);

            title = findViewById(R.id.title);
            message = findViewById(R.id.message);
            yes = findViewById(R.id.negtive);
            no = findViewById(R.id.positive);

            title.setText(titletx);
            message.setText(messagetx);
            yes.setText(yestx);
            no.setText(notx);

            yes.setOnClickListener(this);
            no.setOnClickListener(this);
        }
        /**
         * Both buttons end this activity, and the positive one opens settings first.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.negtive:
                    MainActivity.this.finish();
                    break;
                case R.id.positive:
                    try {
                        MainActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (Exception e) {
                        MainActivity.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                    MainActivity.this.finish();
                    break;
            }

        }
    }
}
