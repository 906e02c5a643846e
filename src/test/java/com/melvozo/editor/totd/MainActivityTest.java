/*
 * Checks that MainActivity opens on the first page of its ViewPager with the home tab selected,
 * and that the mine and home tabs switch pages and move the selection between them.
 */
package com.melvozo.editor.totd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnHomeAndTabsSwitchPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.tab_home).isSelected());
        activity.findViewById(R.id.tab_mine).performClick();
        // Idles the main looper so any work queued by the click runs before the page is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.tab_mine).isSelected() && !activity.findViewById(R.id.tab_home).isSelected());
        activity.findViewById(R.id.tab_home).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.tab_home).isSelected());
    }
}
