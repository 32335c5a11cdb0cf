/*
 * Robolectric tests of MainActivity's tab screen. They cover which page and bars show for a given
 * StartArgs and device setting, the storage-permission loop, the back and switch buttons, and what
 * a click on an app button starts. Device settings are written before start(). App-button tests
 * register the target or installer activities because checkActivities makes unresolved starts
 * fail. Download tests build a FakeContent, press the missing-app dialog's positive button and
 * waitFor the install intent or the failure message; tearDown stops that server.
 */
package com.garsavel.youer.activity;

import static com.garsavel.youer.FakeContent.json;
import static com.garsavel.youer.FakeContent.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsavel.youer.FakeContent;
import com.garsavel.youer.video.R;
import com.garsavel.youer.video.YouerVideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LETTERS = "com.garsavel.letterstudynew";
    /**
     * Static so one temporary directory survives across test instances; JUnit builds a new
     * instance for every test.
     */
    private static Path external;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the download tests create one, so it stays null elsewhere.
     */
    private FakeContent content;

    /** One external storage for all tests: FileHelper and FileProvider keep its path in statics. */
    @Before
    public void setUp() throws Exception {
        // Created on first use and reused afterwards. It is set again before every test because
        // Robolectric resets shadow state between tests.
        external = external != null ? external : Files.createTempDirectory("external");
        ShadowEnvironment.setExternalStorageDirectory(external);
    }

    @After
    public void tearDown() throws Exception {
        if (content != null) {
            // Stops the mock server so its port and threads do not carry into the next test.
            content.server.shutdown();
        }
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so startup work such as the
        // permission request and any alert has happened on return. A null intent carries no
        // extras.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void deviceIsbns(String custom) {
        // These are the two keys ControlSyncInfo reads. The series value is the same in every
        // test; only the custom value varies.
        Settings.System.putString(app.getContentResolver(), "custom_isbn", custom);
        Settings.System.putString(app.getContentResolver(), "series_isbn", "series1");
    }

    /** Apps not installed can't be started; an installer takes APKs; storage is granted. */
    private void grantStorageAndCheckActivities() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With this on, Robolectric throws ActivityNotFoundException for an intent that no
        // registered activity resolves, as a device would.
        shadowOf(app).checkActivities(true);
        ComponentName installer = new ComponentName("installer", "installer.Install");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        // The filter matches the install intent checked in assertInstalls: ACTION_VIEW, the APK
        // MIME type and the default category that implicit starts require.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    private View letterButton(MainActivity activity) {
        // The first page's button is found by its tag. The tag holds comma-separated fields that
        // begin with the package and the activity class, followed by label fields, one of which
        // becomes StartArgs.
        return activity.findViewById(R.id.Scroll0).findViewWithTag(LETTERS + "," + LETTERS
                + ".MainActivity,字母学习,letterstudynew,字母学习");
    }

    @Test
    public void startShowsFiveTabsAndTheChosenPageAlone() {
        // Clicking the third tab must leave only the third page visible. Titles are read in
        // radioResId order, so that array must stay aligned with the page ids here.
        MainActivity activity = start(null);
        int[] pages = {R.id.Scroll0, R.id.Scroll1, R.id.Scroll2, R.id.Scroll3, R.id.Scroll4};
        String[] titles = {"学前课堂", "故事启蒙", "艺术天地", "生活百科", "科普精华"};
        ((RadioButton) activity.findViewById(R.id.rb_channe2)).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((RadioButton) activity.findViewById(activity.radioResId[i])).getText());
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, activity.findViewById(pages[i]).getVisibility());
        }
    }

    @Test
    public void startArgsNamingATabOpensItWithTheBarsHidden() {
        // A StartArgs equal to the fourth tab's title opens that page directly and hides the tab
        // bar and the switch-level button.
        MainActivity activity = start(new Intent().putExtra("StartArgs", "生活百科"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Scroll3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Scroll0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rg_tab_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_switch_level).getVisibility());

        // A value that matches no title falls back to the first page with the tab bar shown.
        activity = start(new Intent().putExtra("StartArgs", "别的"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Scroll0).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rg_tab_bar).getVisibility());
    }

    @Test
    public void withoutDeviceIsbnsTheLicenceServiceRefuses() {
        // With neither setting written, ControlSyncInfo yields null; the screen then shows the
        // licence alert and hides the back button.
        MainActivity activity = start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("系统未注册授权，请注册正版软件", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void withDeviceIsbnsInitAdaptsTheButtons() {
        deviceIsbns("znzxpv5");
        MainActivity activity = start(null);
        // A recognised custom value suppresses the alert, keeps the back button and hides both
        // switch buttons.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_switch_level).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switch_system_popwindow).getVisibility());

        // Another custom value, started with the switchPopWindow extra, shows ib_dshb and the
        // system-switch button and hides the back button.
        deviceIsbns("qtwlzdxtv5");
        activity = start(new Intent().putExtra("switchPopWindow", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_dshb).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_system_popwindow).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_switch_level).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());

        // The back extra brings the back button back for the same custom value.
        activity = start(new Intent().putExtra("back", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void refusedStoragePermissionLeadsToTheAppSettingsAndAsksAgain() {
        MainActivity activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Start asks for both storage permissions with request code 1, the code that
        // onRequestPermissionsResult is driven with below.
        assertEquals(1, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);

        int denied = android.content.pm.PackageManager.PERMISSION_DENIED;
        // Denying both shows a toast and an alert that offers the app's settings page.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{denied, denied});
        assertEquals("请求权限被拒绝", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本应用需要读写存储空间权限，是否去设置？", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Alert button clicks are delivered through a handler message, so the looper is idled
        // before the test looks for the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The settings page is started for a result, on this app's own details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.garsavel.youer.video", settings.intent.getDataString());

        // Returning from settings makes the activity ask again; the identity check proves a new
        // request was recorded.
        shadow.receiveResult(settings.intent, 0, null);
        assertTrue(shadow.getLastRequestedPermission() != request);

        request = shadow.getLastRequestedPermission();
        // Declining the alert instead also leads to a fresh request.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{denied, denied});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow.getLastRequestedPermission() != request);
    }

    @Test
    public void backButtonClosesTheScreen() {
        MainActivity activity = start(null);
        // performClick runs the listener even on a hidden view; without settings the back button
        // is hidden, so this checks only its handler.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchLevelOpensThePersonalCentreOfTheCustomer() {
        MainActivity activity = start(null);
        // Without device settings, switch level starts the launcher's personal-centre activity.
        activity.findViewById(R.id.rl_switch_level).performClick();
        assertEquals("com.garsavel.launcher.GRZXActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // This custom value targets the launcher's ThemeActivity instead and passes "showMenu" as
        // startArgs.
        deviceIsbns("smtbflp");
        activity = start(null);
        activity.findViewById(R.id.rl_switch_level).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garsavel.launcher.ThemeActivity", intent.getComponent().getClassName());
        assertEquals("showMenu", intent.getStringExtra("startArgs"));
    }

    @Test
    public void switchSystemPopupStartsTheChosenLauncherScreen() {
        deviceIsbns("znzlkzd2");
        // With oneBackOption the popup shows only mode1, which is what setOneBackOption does.
        MainActivity activity = start(new Intent().putExtra("oneBackOption", true));
        activity.findViewById(R.id.switch_system_popwindow).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, popup.findViewById(R.id.mode2).getVisibility());
        // mode1 reports 1 to the callback. The screen then starts the launcher's ThemeActivity and
        // finishes, and the popup has already dismissed itself in onClick.
        popup.findViewById(R.id.mode1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.garsavel.launcher", "com.garsavel.launcher.ThemeActivity"), intent.getComponent());
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void pathButtonOpensTheListScreenWithTheTabAsMainUnit() {
        // A button on the second page, tagged with a content path, opens SeyyActivity with the
        // path as StartArgs and the tab title as mainUnit.
        MainActivity activity = start(null);
        ((RadioButton) activity.findViewById(R.id.rb_channe1)).performClick();
        activity.findViewById(R.id.Scroll1).findViewWithTag("故事天地/童话故事").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeyyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("故事天地/童话故事", intent.getStringExtra("StartArgs"));
        assertEquals("故事启蒙", intent.getStringExtra("mainUnit"));
    }

    @Test
    public void appButtonStartsTheInstalledAppInANewTask() throws Exception {
        // Registering the component makes the app resolvable under checkActivities, so it counts
        // as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(LETTERS, LETTERS + ".MainActivity"));
        grantStorageAndCheckActivities();
        MainActivity activity = start(null);
        letterButton(activity).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LETTERS + ".MainActivity", intent.getComponent().getClassName());
        assertEquals("字母学习", intent.getStringExtra("StartArgs"));
        // Exactly these three flags and no others: a fresh task, cleared of earlier activities and
        // left out of recents.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, intent.getFlags());

        // A view built here with only the package and class in its tag drives onClick directly;
        // the start still happens, without StartArgs.
        View withoutStartArgs = new View(activity);
        withoutStartArgs.setTag(LETTERS + "," + LETTERS + ".MainActivity");
        activity.onClick(withoutStartArgs);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LETTERS + ".MainActivity", intent.getComponent().getClassName());
        assertFalse(intent.hasExtra("StartArgs"));
    }

    @Test
    public void missingAppIsInstalledFromAppResource() throws Exception {
        // The APK is an empty file. setPackageArchiveInfo makes the package manager report LETTERS
        // for it, so the content never matters.
        File apk = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/appResource/x/l.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        PackageInfo info = new PackageInfo();
        info.packageName = LETTERS;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        grantStorageAndCheckActivities();
        MainActivity activity = start(null);
        letterButton(activity).performClick();
        // A matching APK already on external storage is installed directly, with no download
        // dialog.
        assertInstalls(activity, "/appResource/x/l.apk");
    }

    private void assertInstalls(MainActivity activity, String path) {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data is a FileProvider content URI made of the provider authority, the external root
        // and the path relative to external storage, for example /appResource/x/l.apk.
        assertEquals("content://com.garsavel.youer.video.fileProvider/external" + path, install.getDataString());
    }

    private MainActivity clickMissingLetterApp() throws Exception {
        grantStorageAndCheckActivities();
        MainActivity activity = start(null);
        letterButton(activity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no APK on storage a download dialog appears, and its positive button starts the
        // address lookup.
        assertEquals("应用未安装，下载后即可使用！", ((TextView) dialog.findViewById(R.id.message)).getText());
        dialog.findViewById(R.id.positive).performClick();
        return activity;
    }

    @Test
    public void missingAppIsDownloadedFromTheRetriedAddressAndInstalled() throws Exception {
        String ask = "/oss/getApkUrl?path=letterstudynew.apk";
        content = new FakeContent();
        // The first lookup reports failure. The second, with source=oss added, returns a file-host
        // address that the proxy routes back to the mock.
        content.files.put(ask, json("{\"success\":false}"));
        content.files.put(ask + "&source=oss", json("{\"success\":true,\"url\":\"" + FakeContent.FILES + "apk/l.apk\"}"));
        content.files.put("/apk/l.apk", new MockResponse().setBody("APK-BYTES"));
        MainActivity activity = clickMissingLetterApp();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The download lands in FileDownloader on external storage and is installed from there;
        // the dialog title shows the app's label.
        assertInstalls(activity, "/FileDownloader/letterstudynew.apk");
        assertEquals("字母学习", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText());
        assertTrue(content.asked("source=oss"));
    }

    @Test
    public void noDownloadAddressAfterTheRetryShowsTheFailure() throws Exception {
        content = new FakeContent();
        content.files.put("/oss/getApkUrl?path=letterstudynew.apk", json("{\"success\":false}"));
        // "{}" has no success field, which also counts as failure.
        content.files.put("/oss/getApkUrl?path=letterstudynew.apk&source=oss", json("{}"));
        MainActivity activity = clickMissingLetterApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "获取下载地址失败".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // No install is started after the failure alert.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unfinishedDownloadResumesOnTheNextClick() throws Exception {
        content = new FakeContent();
        // Only the lookup is answered. /apk/l.apk is not in files yet, so the first download gets
        // a 404 and ends in the error toast.
        content.files.put("/oss/getApkUrl?path=letterstudynew.apk",
                json("{\"success\":true,\"url\":\"" + FakeContent.FILES + "apk/l.apk\"}"));
        MainActivity activity = clickMissingLetterApp();
        waitFor(() -> "下载遇到问题，请联系管理员！".equals(ShadowToast.getTextOfLatestToast()));

        // The file can be added mid-test because files is a concurrent map that is read on every
        // request.
        content.files.put("/apk/l.apk", new MockResponse().setBody("APK-BYTES"));
        letterButton(activity).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstalls(activity, "/FileDownloader/letterstudynew.apk");
        // The second click reuses the address from the first and does not look it up again, so
        // getApkUrl is asked exactly once.
        assertEquals(1, content.requests.stream().filter(u -> u.encodedPath().endsWith("getApkUrl")).count());
    }

    @Test
    public void letterAppOnTheAbcCustomerOpensTheAbcVideos() {
        // For this custom value the letter button opens the video player. No activity or
        // permission setup is needed because nothing is started from another package or installed.
        deviceIsbns("znpytzdv5");
        MainActivity activity = start(null);
        letterButton(activity).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouerVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is the API's url endpoint with a menu.json filePath, under the same
        // topic_filePath key that NetUtil.toYouerVideo sets.
        assertEquals("http://api4.content.example/api/jwfd/baseapp/url?filePath=专区数据/英语广角/幼儿启蒙/ABC字母/menu.json",
                intent.getStringExtra("topic_filePath"));
    }
}
