/*
 * Tests VideoListFragment started for course c1. The list shows each video with its credit text,
 * and clicking a row's cover view hides that cover. The test relies on DownLoadDialogTest's row
 * and find helpers.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.find;
import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest extends AppTest {

    /** Nothing starts it: started as a caller would, with the course id. */
    @Test
    public void listsTheCourseVideosWithTheirCreditsAndATapUncoversOne() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startFragment(VideoListFragment.newInstance("c1"));
        await(() -> shown(activity, VideoListFragment.class) != null);
        RecyclerView list = shown(activity, VideoListFragment.class).getView().findViewById(R.id.video_list);
        // Waiting for the second title makes sure the list has loaded before the first row is
        // fetched. The credit text 1.0 is then looked up within that row.
        await(() -> row(list, "第二讲 核心要义") != null);
        View first = row(list, "第一讲 时代背景");
        assertNotNull(find(first, "1.0"));
        first.findViewById(R.id.cover).performClick();
        // The cover's visibility is checked right after the click, with no wait, so the hide must
        // happen within the click itself.
        assertEquals(View.GONE, first.findViewById(R.id.cover).getVisibility());
    }
}
