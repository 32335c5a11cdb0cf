package com.garsavel.youer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;

import com.garsavel.youer.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsFiveTabsAndTheChosenPageAlone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] pages = {R.id.Scroll0, R.id.Scroll1, R.id.Scroll2, R.id.Scroll3, R.id.Scroll4};
        String[] titles = {"学前课堂", "故事启蒙", "艺术天地", "生活百科", "科普精华"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((RadioButton) activity.findViewById(activity.radioResId[i])).getText());
        }
        ((RadioButton) activity.findViewById(R.id.rb_channe2)).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, activity.findViewById(pages[i]).getVisibility());
        }
    }
}
