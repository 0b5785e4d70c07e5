/*
 * Tests the banner pager adapter. It reports an endless page count, maps each page position onto
 * the image list by remainder, and calls back with the image index when a page is tapped. A
 * FrameLayout acts as the container that pages are added to and removed from, so its child count
 * shows which views are currently attached.
 */
package com.ixnezo.shoushua.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainBannerAdapterTest {

    private final FrameLayout pager = new FrameLayout(RuntimeEnvironment.getApplication());
    private final ArrayList<ImageView> images = new ArrayList<ImageView>();
    private int clicked = -1;

    /**
     * Adds count images to the list and builds the adapter over that same list; the callback
     * records the last tapped index in clicked.
     */
    private MainBannerAdapter adapter(int count) {
        for (int i = 0; i < count; i++) {
            images.add(new ImageView(RuntimeEnvironment.getApplication()));
        }
        return new MainBannerAdapter(images, new MainBannerAdapter.Callback() {
            @Override
            public void onBannerClick(int index) {
                clicked = index;
            }
        });
    }

    @Test
    public void pagesGoRoundTheImagesAndTellWhichWasTapped() {
        MainBannerAdapter adapter = adapter(3);
        assertEquals(Integer.MAX_VALUE, adapter.getCount());
        // With 3 images, position 304 gives 304 % 3 = 1, so the page is the second image.
        ImageView page = (ImageView) adapter.instantiateItem(pager, 3 * 100 + 4);
        assertSame(images.get(1), page);
        page.performClick();
        // The callback receives the image index 1, not the page position 304.
        assertEquals(1, clicked);
    }

    @Test
    public void oneImageServingSeveralPagesStaysShownWhenAnOldPageGoes() {
        MainBannerAdapter adapter = adapter(1);
        // With one image, pages 99 and 100 both resolve to the same view.
        Object left = adapter.instantiateItem(pager, 99);
        adapter.instantiateItem(pager, 100);
        // Destroying the older page must not detach the view that page 100 still shows, so one
        // child remains.
        adapter.destroyItem(pager, 99, left);
        assertEquals(1, pager.getChildCount());
        // Once no page uses the view, it is removed from the container.
        adapter.destroyItem(pager, 100, left);
        assertEquals(0, pager.getChildCount());
    }
}
