/*
 * Wraps a fixed list of ImageViews in an endless pager. Pages are mapped to images by modulo, a
 * pager page and its image are tied together by the view tag, and taps go to the Callback with the
 * image's index.
 */
package com.ixnezo.shoushua.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The home screen's banner: endless pages that go round its images, position p showing image
 * p % count. A tap on an image tells the callback which one.
 */
public class MainBannerAdapter extends PagerAdapter {

    public interface Callback {
        void onBannerClick(int index);
    }

    private final ArrayList<ImageView> views;
    private final Callback callback;

    public MainBannerAdapter(ArrayList<ImageView> views, Callback callback) {
        this.views = views;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // The count is Integer.MAX_VALUE, so the pager never reaches an end in the forward
        // direction. Each position is mapped back to a real image in instantiateItem.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Example: with 3 images, position 7 shows image 7 % 3 = 1.
        final int index = position % views.size();
        ImageView view = views.get(index);
        // With few images one image serves several pages: it moves to the page asked for, and is
        // tagged with it so that destroying a page it no longer shows leaves it in place.
        view.setTag(position);
        // A view can have only one parent. Adding an image still attached to another page would
        // throw, so it is detached first.
        ViewParent parent = view.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(view);
        }
        // A new listener per page reports the index computed for this position, so a tap always
        // names the image that is showing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBannerClick(index);
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Example: with 2 images, pages 4 and 6 both use image 0. Building page 6 retags it 6, so
        // destroying page 4 sees 6, not 4, and leaves it in place. equals compares values, not
        // Integer references.
        if (Integer.valueOf(position).equals(((View) object).getTag())) {
            container.removeView((View) object);
        }
    }
}
