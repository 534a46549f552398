/*
 * Checks that CourseCategoryFragment lays out the server's categories in a three-column grid. Each
 * top-level name is a full-width header, followed by its subcategories at one cell each. Tapping a
 * subcategory shows its id.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.item;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourseCategoryFragmentTest extends AppTest {

    @Test
    public void categoriesFromTheServerShowAsTitledGroups() throws Exception {
        final MainActivity activity = main();
        activity.startFragment(CourseCategoryFragment.newInstance());
        await(() -> shown(activity, CourseCategoryFragment.class) != null);
        final RecyclerView grid = shown(activity, CourseCategoryFragment.class).getView().findViewById(R.id.recyclerView);
        // Waiting for the third item makes sure binding has gone past the first header and the
        // first subcategory, not only that an adapter is set.
        await(() -> grid.getAdapter() != null && item(grid, 2) != null);
        // Seven rows in total, headers and subcategories together.
        assertEquals(7, grid.getAdapter().getItemCount());
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // A header at position 0 spans all 3 columns, while the subcategory at position 1 takes 1,
        // so three subcategories fit on each grid row.
        assertEquals(3, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(1));
        TextView title = item(grid, 0).findViewById(R.id.textView);
        TextView sub = item(grid, 1).findViewById(R.id.categoryname);
        assertEquals("理论学习", title.getText().toString());
        assertEquals("党的理论", sub.getText().toString());
        // The "cat11" toast shows that the click handler receives the subcategory's id.
        sub.performClick();
        assertTrue(ShadowToast.showedToast("cat11"));
    }
}
