/*
 * Robolectric tests of YouerVideoPlayerActivity. A test opens a folder through the topic_filePath
 * extra, whose list comes either from the server's menu.json or from a jsonData extra; the
 * activity then resolves the first clip and starts itself with a "path" and "position" intent,
 * which deliverNext feeds back through the controller so the player prepares it. Playback runs on
 * this project's SimpleExoPlayer, which never reaches STATE_ENDED or fails, so tests call
 * onPlayerStateChanged and onPlayerError directly and move time with the main looper. Steps share
 * the controller, the FakeContent server shut down in tearDown, DemoApplication's token and the
 * "mstk" preferences that keep positions.
 */
package com.garsavel.youer.video;

import static com.garsavel.youer.FakeContent.FILES;
import static com.garsavel.youer.FakeContent.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavel.youer.FakeContent;
import com.garsavel.youer.adapter.YouerVideoAdapter;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YouerVideoPlayerActivityTest {
    private static final String ABC = "英语广角/幼儿启蒙/ABC字母";
    /**
     * The API form of a path: list entries carry this prefix plus the file's path, while the
     * player is handed the FILES form below.
     */
    private static final String API = "http://api4.content.example/api/jwfd/baseapp/url?filePath=专区数据/";
    private static final String CLIP_A = FILES + "专区数据/" + ABC + "/A.mp4";
    private static final String CLIP_B = FILES + "专区数据/" + ABC + "/B.mp4";
    /**
     * A jsonData list of two file names; with it the activity lists files without fetching
     * menu.json.
     */
    private static final String TWO_FILES = "[{\"filename\":\"a.mp4\"},{\"filename\":\"b.mp4\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeContent content;
    /**
     * Kept so tests can deliver new intents to, and pause or resume, the same activity.
     */
    private ActivityController<YouerVideoPlayerActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (content != null) {
            content.server.shutdown();
        }
    }

    private YouerVideoPlayerActivity start(Intent intent) {
        controller = Robolectric.buildActivity(YouerVideoPlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** Opens the ABC folder as NetUtil does, with a valid token, until the first clip is handed over. */
    private YouerVideoPlayerActivity openAbc() throws Exception {
        content = new FakeContent();
        content.menu(ABC, "A.mp4", "B.mp4");
        // Set before start so the first resolve request carries the accepted token; the
        // expired-token test sets "expired" instead.
        DemoApplication.getInstance().mToken = FakeContent.TOKEN;
        YouerVideoPlayerActivity activity = start(new Intent().putExtra("topic_filePath", API + ABC + "/menu.json"));
        // peek leaves the intent queued, so deliverNext can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /** Delivers the intent the player handed to itself (singleTask: onNewIntent). */
    private Intent deliverNext(YouerVideoPlayerActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.newIntent(intent);
        return intent;
    }

    private YouerVideoPlayerActivity playing(String path) {
        // No topic path, so nothing is loaded; the path is then handed over as if already
        // resolved.
        YouerVideoPlayerActivity activity = start(null);
        controller.newIntent(new Intent().putExtra("path", path).putExtra("position", 0));
        // Two seconds lets the posted READY run and, as the first test shows, is enough for the
        // loading overlay to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static List<Map<String, String>> list(YouerVideoPlayerActivity activity) {
        return ((YouerVideoAdapter) ((RecyclerView) activity.findViewById(R.id.listview_youer_video)).getAdapter()).getDataSet();
    }

    private static String prepared(YouerVideoPlayerActivity activity) {
        // Reads the URI the player was last prepared with.
        return ((ExtractorMediaSource) activity.player.getMediaSource()).uri.toString();
    }

    @Test
    public void loadsTheFolderResolvesTheFirstClipAndStreamsIt() throws Exception {
        YouerVideoPlayerActivity activity = openAbc();
        assertEquals("B.mp4", list(activity).get(1).get("fileName"));
        // List entries keep the API form; only the resolved clip below is a FILES URL.
        assertEquals(API + ABC + "/B.mp4", list(activity).get(1).get("filePath"));
        Intent intent = deliverNext(activity);
        assertEquals(CLIP_A, intent.getStringExtra("path"));
        assertEquals(0, intent.getIntExtra("position", -1));
        assertEquals(CLIP_A, prepared(activity));
        assertTrue(activity.player.getPlayWhenReady());
        // The overlay stays up right after prepare and is gone after two seconds of the main
        // looper.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_loadding).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loadding).getVisibility());

        controller.newIntent(new Intent().putExtra("path", "/sdcard/clips/A.mp4"));
        assertEquals("file:///sdcard/clips/A.mp4", prepared(activity));
        controller.newIntent(new Intent().putExtra("path", "https://files.content.example/A.mp4"));
        assertEquals("https://files.content.example/A.mp4", prepared(activity));
    }

    @Test
    public void jsonDataListsTheFilesBesideTheTopicPathWithoutAskingForTheMenu() throws Exception {
        content = new FakeContent();
        YouerVideoPlayerActivity activity = start(new Intent().putExtra("topic_filePath", API + "v/menu.json")
                .putExtra("jsonData", TWO_FILES));
        // Entries sit beside the topic file: "v/menu.json" loses its last segment and gains each
        // file name, giving "v/b.mp4" for the second.
        assertEquals(API + "v/b.mp4", list(activity).get(1).get("filePath"));
        // The first file is resolved while menu.json is never requested.
        waitFor(() -> content.asked("v/a.mp4"));
        assertFalse(content.asked("menu.json"));
    }

    @Test
    public void anExpiredTokenWhenResolvingLogsInAgain() throws Exception {
        content = new FakeContent();
        DemoApplication.getInstance().mToken = "expired";
        YouerVideoPlayerActivity activity = start(new Intent().putExtra("topic_filePath", API + "v/menu.json")
                .putExtra("jsonData", TWO_FILES));
        // The pattern needs a request for v/a.mp4 followed later in the log by a /login request.
        waitFor(() -> content.requests.toString().matches(".*v/a\\.mp4.*/login.*"));
        // One more second passes and still no clip intent has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aClipsEndDropsItsPositionAndPlaysTheNextThenPausesAfterTheLast() throws Exception {
        YouerVideoPlayerActivity activity = openAbc();
        deliverNext(activity);
        // A saved position of 7000 ms under the clip's last path segment, which the clip's end
        // must remove.
        activity.getSharedPreferences("mstk", Context.MODE_PRIVATE).edit().putLong("/A.mp4", 7000).commit();
        // Called directly because the SimpleExoPlayer here never reports STATE_ENDED.
        activity.onPlayerStateChanged(true, Player.STATE_ENDED);
        assertFalse(activity.getSharedPreferences("mstk", Context.MODE_PRIVATE).contains("/A.mp4"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = deliverNext(activity);
        // Position 1 is the second and last entry of the two-clip list.
        assertEquals(1, next.getIntExtra("position", -1));
        assertEquals(CLIP_B, prepared(activity));

        ReflectionHelpers.setField(activity, "play_end_time", 0L);
        // Ending the last clip hands over nothing new and leaves the player paused once queued
        // work has run.
        activity.onPlayerStateChanged(true, Player.STATE_ENDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void aChosenListEntryPlaysThatEntry() throws Exception {
        YouerVideoPlayerActivity activity = openAbc();
        deliverNext(activity);
        RecyclerView list = activity.findViewById(R.id.listview_youer_video);
        // Clicking row 1 makes the activity resolve and hand over that entry the same way as the
        // first clip.
        list.getChildAt(1).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        deliverNext(activity);
        assertEquals(1, activity.current_position);
        assertEquals(CLIP_B, prepared(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen row's name is marked selected once queued list work has run.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.name)).isSelected());
    }

    @Test
    public void fullScreenIsEnteredAndLeftByTheButtonsAndBack() {
        YouerVideoPlayerActivity activity = playing(CLIP_A);
        View frame = activity.findViewById(R.id.video_frame);
        // Full screen hides the title bar and the list and widens the video frame to MATCH_PARENT.
        activity.findViewById(R.id.enter_full_screen).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listview_youer_video).getVisibility());
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, frame.getLayoutParams().width);

        activity.findViewById(R.id.exit_full_screen).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_title).getVisibility());
        // Leaving full screen sets the frame width back to 0.
        assertEquals(0, frame.getLayoutParams().width);

        activity.findViewById(R.id.enter_full_screen).performClick();
        // Back first leaves full screen without finishing; only a second back closes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listview_youer_video).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upwardDragsRaiseTheVolumeOnTheRightAndTheBrightnessOnTheLeft() {
        YouerVideoPlayerActivity activity = playing(CLIP_A);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 2 so the rise can be measured.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Drags are measured against the shorter screen side.
        float range = Math.min(width, activity.getResources().getDisplayMetrics().heightPixels);
        // Half the range near the right edge adds half the maximum volume, with integer division:
        // a maximum of 15 would give 2 + 7 = 9.
        drag(activity, width - 10, range / 2);
        assertEquals(2 + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Near the left edge a fifth of the range changes brightness; the expected value is
        // written as 204 plus 51 on a 0 to 255 scale, which equals 1.0.
        drag(activity, 10, range / 5);
        assertEquals((204 + 51) / 255f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    /**
     * No ACTION_DOWN is sent: the gesture is a move at y 400, a move at 400 minus up and a release
     * there, all at the same x.
     */
    private static void drag(YouerVideoPlayerActivity activity, float x, float up) {
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 400, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 400 - up, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 400 - up, 0));
    }

    @Test
    public void playerErrorsRetryTwiceThenOfferReloadOrLeave() {
        YouerVideoPlayerActivity activity = playing(CLIP_A);
        // The first two errors only toast the loading message.
        for (int i = 0; i < 2; i++) {
            activity.onPlayerError(new ExoPlaybackException());
            assertEquals("视频加载中", ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // The third error shows no toast but the reload dialog.
        activity.onPlayerError(new ExoPlaybackException());
        assertNull(ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("视频加载失败,请重新加载！", ((TextView) dialog.findViewById(R.id.dialog_Msg)).getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The confirm button shows the loading overlay again and prepares the same clip.
        dialog.findViewById(R.id.msg_sure).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_loadding).getVisibility());
        assertEquals(CLIP_A, prepared(activity));

        // A later error again brings a dialog, whose cancel button finishes the activity.
        activity.onPlayerError(new ExoPlaybackException());
        ShadowDialog.getLatestDialog().findViewById(R.id.msg_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseSavesThePositionThatTheNextStartResumesFrom() {
        YouerVideoPlayerActivity activity = playing(CLIP_A);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause();
        // The position is stored under the clip's last path segment with its slash, "/A.mp4".
        long saved = activity.getSharedPreferences("mstk", Context.MODE_PRIVATE).getLong("/A.mp4", 0);
        assertTrue(saved >= 5000);
        assertFalse(activity.player.getPlayWhenReady());

        // After resume the same path is delivered and the position equals the saved value exactly,
        // since SimpleExoPlayer's position does not advance until its posted READY runs.
        controller.resume();
        controller.newIntent(new Intent().putExtra("path", CLIP_A));
        assertEquals(saved, activity.player.getCurrentPosition());
    }

    @Test
    public void offlineOnResumeShowsTheNoNetworkDialog() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        YouerVideoPlayerActivity activity = start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the Wi-Fi settings screen.
        dialog.findViewById(R.id.positive).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void dpadMovesFocusThroughTheListAndStopsAtItsEnds() {
        YouerVideoPlayerActivity activity = start(new Intent().putExtra("topic_filePath", API + "v/menu.json")
                .putExtra("jsonData", TWO_FILES));
        // Runs queued work so both rows are laid out before focus is searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.listview_youer_video);
        View first = list.getChildAt(0);
        View last = list.getChildAt(1);
        // Down from the first row reaches the last and stays there; up mirrors this at the first
        // row.
        assertEquals(last, first.focusSearch(View.FOCUS_DOWN));
        assertEquals(last, last.focusSearch(View.FOCUS_DOWN));
        assertEquals(first, last.focusSearch(View.FOCUS_UP));
        assertEquals(first, first.focusSearch(View.FOCUS_UP));
    }

    @Test
    public void exitClosesThePlayer() {
        YouerVideoPlayerActivity activity = start(null);
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
