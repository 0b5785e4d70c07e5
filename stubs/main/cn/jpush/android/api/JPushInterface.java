/*
 * Stand-in for the JPush push SDK's JPushInterface (JPush is not served by any registry). There is no push
 * service here: the alias and tags are kept on the device and the callback is told they were set.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        // Kept on the device and always reported as code 0; JPush registers them with its server.
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias)
                .putStringSet("tags", tags == null ? new HashSet<String>() : tags).apply();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, alias, tags);
                }
            });
        }
    }
}
