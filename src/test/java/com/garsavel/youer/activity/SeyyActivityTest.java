/*
 * Robolectric tests of SeyyActivity, which is started with a StartArgs category path and shows
 * that category's subfolders in a grid. startStories sets up a FakeContent server with a two-entry
 * menu and a small PNG for every icon, stores a token under "tk" in the "user" preferences, starts
 * the activity and waits until both grid cells exist. The other tests start the activity bare to
 * check the title, the offline and licence dialogs and the exit path. Only startStories sets the
 * content field, and tearDown shuts its server down after each test.
 */
package com.garsavel.youer.activity;

import static com.garsavel.youer.FakeContent.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavel.youer.FakeContent;
import com.garsavel.youer.video.R;
import com.garsavel.youer.video.YouerVideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class SeyyActivityTest {
    /**
     * A two-segment category path; the first test expects its last segment as the title.
     */
    private static final String STORIES = "故事天地/童话故事";
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeContent content;

    @After
    public void tearDown() throws Exception {
        if (content != null) {
            content.server.shutdown();
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so checks made on resume, such
     * as the network dialog, have already run when this returns.
     */
    private SeyyActivity start(Intent intent) {
        return Robolectric.buildActivity(SeyyActivity.class, intent).setup().get();
    }

    /**
     * savedToken is what the activity finds stored when it starts; any value other than
     * FakeContent.TOKEN lets a test watch it being replaced.
     */
    private SeyyActivity startStories(String savedToken) throws Exception {
        content = new FakeContent();
        content.menu(STORIES, "三只小猪", "三只小猪.png", "小红帽", "小红帽.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 pixel image, so the icon check can recognise the served picture by its size
        // alone.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Three icons, the category's own and one per child, each under the "/专区数据/" prefix with
        // the same PNG body.
        for (String icon : new String[]{STORIES + ".png", STORIES + "/三只小猪.png", STORIES + "/小红帽.png"}) {
            content.files.put("/专区数据/" + icon, new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        }
        // commit() writes synchronously, so the token is stored before the activity is built.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("tk", savedToken).commit();
        SeyyActivity activity = start(new Intent().putExtra("StartArgs", STORIES).putExtra("mainUnit", "故事启蒙"));
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The grid is filled from network replies, so this blocks until both children are laid out
        // instead of asserting at once.
        waitFor(() -> grid.getChildCount() == 2);
        return activity;
    }

    private static String name(RecyclerView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void showsTheCategoryFoldersWithTheirIcons() throws Exception {
        SeyyActivity activity = startStories(FakeContent.TOKEN);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals("童话故事", ((TextView) activity.findViewById(R.id.title)).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading).getVisibility());
        assertEquals("三只小猪", name(grid, 0));
        assertEquals("小红帽", name(grid, 1));
        assertEquals(4, ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Icons arrive after the names, so this polls until the second cell holds a decoded 4 by 3
        // bitmap.
        waitFor(() -> {
            Drawable shown = ((ImageView) grid.getChildAt(1).findViewById(R.id.icon)).getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 4
                    && ((BitmapDrawable) shown).getBitmap().getHeight() == 3;
        });
        assertTrue(content.asked(STORIES + "/小红帽.png"));
    }

    @Test
    public void aRefusedTokenLogsInFirstAndKeepsTheNewToken() throws Exception {
        // "expired" differs from FakeContent.TOKEN; after start the preferences hold
        // FakeContent.TOKEN and both menu entries have still loaded.
        SeyyActivity activity = startStories("expired");
        assertEquals(FakeContent.TOKEN, app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("tk", null));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void titleIsTheLastSegmentWithTheSongsRenamed() {
        // The expected title differs from the last segment as written, so this checks a renaming,
        // not plain segment extraction.
        SeyyActivity activity = start(new Intent().putExtra("StartArgs", "艺术天地/欢快歌曲"));
        assertEquals("欢乐歌曲", ((TextView) activity.findViewById(R.id.title)).getText());
    }

    @Test
    public void offlineOnResumeShowsTheNoNetworkDialog() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline when the activity resumes.
        shadowOf(manager).setActiveNetworkInfo(null);
        SeyyActivity activity = start(new Intent().putExtra("StartArgs", STORIES));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negtive).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitReturnsHomeOnTheMainUnitTabOnlyWithLastRecord() {
        // With lastrecord true, leaving starts MainActivity with the mainUnit value as its
        // StartArgs; the second half omits lastrecord and calls exit(null) directly, which starts
        // nothing but still finishes.
        SeyyActivity activity = start(new Intent().putExtra("StartArgs", STORIES)
                .putExtra("mainUnit", "故事启蒙").putExtra("lastrecord", true));
        activity.findViewById(R.id.back).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("故事启蒙", home.getStringExtra("StartArgs"));
        assertTrue(activity.isFinishing());

        activity = start(new Intent().putExtra("StartArgs", STORIES));
        activity.exit(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderOpensInThePlayer() throws Exception {
        SeyyActivity activity = startStories(FakeContent.TOKEN);
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouerVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Clicking position 1 yields the "专区数据/" folder, the category path, that child's name and
        // "/menu.json", all after the api URL prefix.
        assertEquals("http://api.content-sync.example/api/jwfd/baseapp/url?filePath=专区数据/" + STORIES + "/小红帽/menu.json",
                intent.getStringExtra("topic_filePath"));
    }

    @Test
    public void withoutDeviceIsbnsTheLicenceServiceRefuses() {
        // No FakeContent is set up here, and an alert with the registration message shows right
        // after start.
        start(new Intent().putExtra("StartArgs", STORIES));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("系统未注册授权，请注册正版软件", shadowOf(dialog).getMessage());
    }
}
