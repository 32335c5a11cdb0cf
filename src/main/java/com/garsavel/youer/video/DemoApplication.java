/*
 * Keeps the process-wide application instance and the login token that the network calls send. On
 * startup it reads the custom ISBN setting and logs in with the series ISBN. A successful answer's
 * data.token goes into mToken and is persisted under key tk in the private "user" preferences.
 * checkToekn asks the server to validate a token and runs the follow-up at once on code 200;
 * otherwise it logs in again and runs the follow-up only after that login succeeds. All calls are
 * asynchronous, so mToken stays null until the first login answer arrives.
 */
package com.garsavel.youer.video;

import android.app.Application;

import com.garsavel.youer.video.util.ControlSyncInfo;
import com.garsavel.youer.video.util.Logger;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

public class DemoApplication extends Application {
    private static final String API = "http://api4.content.example/api/jwfd/baseapp/";
    /**
     * Assigned in onCreate; getInstance returns null before the Application has been created.
     */
    private static DemoApplication instance;
    public String mToken;
    public String customIsbn;

    public static DemoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        customIsbn = ControlSyncInfo.getCustomISBN(this);
        login();
    }

    public void login() {
        login(null);
    }

    /**
     * 用机型号登录，保存 token（SeyyActivity 从 user/tk 读取），成功后执行 next
     */
    private void login(final Runnable next) {
        String sn = ControlSyncInfo.getSeriesISBN(this);
        // A missing series ISBN is sent as an empty sn parameter rather than the text null.
        OkHttpUtils.get().url(API + "login?sn=" + (sn == null ? "" : sn)).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.getLogger().e("login onError=" + e);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // An answer without data.token, including a refusal, throws here and
                            // leaves the previous mToken in place; next then never runs.
                            mToken = new JSONObject(response).getJSONObject("data").getString("token");
                            getSharedPreferences("user", MODE_PRIVATE).edit().putString("tk", mToken).apply();
                            if (next != null) {
                                next.run();
                            }
                        } catch (JSONException e) {
                            Logger.getLogger().e("login refused: " + response);
                        }
                    }
                });
    }

    /**
     * token 有效时执行 next；无效时先重新登录再执行
     */
    public void checkToekn(String token, final Runnable next) {
        OkHttpUtils.get().url(API + "checkToken").addHeader("token", token).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.getLogger().e("checkToken onError=" + e);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // A non-200 code and an unparsable body both fall through to
                            // login(next). A network error only logs, so next is dropped.
                            if (new JSONObject(response).getInt("code") == 200) {
                                next.run();
                                return;
                            }
                        } catch (JSONException e) {
                            Logger.getLogger().e("checkToken: " + response);
                        }
                        login(next);
                    }
                });
    }
}
