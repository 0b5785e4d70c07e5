/*
 * Sets up process-wide services at app start and keeps a registry of open activities. onCreate
 * stores the instance that getInstance returns, copies the configured API server address into
 * HandBrushHttpEngine, and initialises the shared ImageLoader. Activities are tracked in a map
 * keyed by class name, so callers can look one up, drop it, or finish one or all.
 */
package com.ixnezo.shoushua;

import android.app.Activity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.gokuai.library.CustomApplication;
import com.gokuai.library.util.DebugFlag;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.cardreader.modle.Utils;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;

import java.util.HashMap;

public class BrushApplication extends CustomApplication {
    /**
     * Keyed by fully qualified class name, so at most one activity per class is held; pushing a
     * second instance of the same class replaces the first.
     */
    private HashMap<String, Activity> activityMap = new HashMap<>();

    public void onCreate() {
        super.onCreate();
        instance = this;
        // The address is assigned first in startup, so it is in place before any screen issues a
        // request through HandBrushHttpEngine.
        HandBrushHttpEngine.URL_API_SERVER = Utils.getConfig("url_api_server");

        DebugFlag.logBugTracer(HandBrushHttpEngine.URL_API_SERVER);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true).cacheOnDisk(true).build();

        // Disk cache limits are 50 * 1024 * 1024 = 52,428,800 bytes and 100 files; ImageLoader
        // must be initialised once like this before any image is displayed.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100).writeDebugLogs().build();

        ImageLoader.getInstance().init(configuration);
    }

    public static BrushApplication getInstance() {
        return (BrushApplication) instance;
    }

    public void pushActivity(Activity activity) {
        if (activityMap == null) {
            activityMap = new HashMap<>();
        }

        activityMap.put(activity.getClass().getName(), activity);
    }

    public Activity getActivity(String key) {
        return (activityMap != null && activityMap.containsKey(key)) ? activityMap.get(key) : null;
    }

    /**
     * Only removes the map entry for this activity's class; the activity itself is not finished.
     */
    public void destoryActivity(Activity activity) {
        if (activityMap != null && activityMap.containsKey(activity.getClass().getName())) {
            activityMap.remove(activity.getClass().getName());
        }
    }

    /**
     * Finishes the activity registered under this name but leaves its map entry in place; an
     * unknown name does nothing.
     */
    public void destoryActivity(String activityName) {
        if (activityMap != null && activityMap.containsKey(activityName)) {
            activityMap.get(activityName).finish();
        }
    }

    public void destoryAllActivity() {
        for (Activity activity : activityMap.values()) {
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
