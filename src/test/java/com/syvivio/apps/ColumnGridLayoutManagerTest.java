/*
 * Checks the span count ColumnGridLayoutManager settles on once its RecyclerView has a real width.
 * The helper lays out a list twice the screen's width and waits for layout, so the two tests
 * differ only in their Robolectric device qualifiers.
 */
package com.syvivio.apps;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The span count that ColumnGridLayoutManager picks once its RecyclerView is laid out. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** A RecyclerView twice the screen's width, with a base of two columns. */
    private static int spanCount() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 100));
        activity.setContentView(frame);
        // The span count is read only after layout has given the list a nonzero width; idleUntil
        // runs the main looper until then, for at most ten seconds.
        Host.idleUntil(() -> list.getWidth() > 0);
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletPicksTheCountWhoseColumnsComeClosestToTheBaseWidth() throws Exception {
        // On this wide screen the test expects four columns rather than the base two; on the phone
        // below the base count stays.
        assertEquals(4, spanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void phoneKeepsTheBaseCount() throws Exception {
        assertEquals(2, spanCount());
    }
}
