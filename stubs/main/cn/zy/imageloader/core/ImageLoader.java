/*
 * Stand-in for cn.zy.imageloader (a repackaged Universal Image Loader, not served by any registry): the served
 * Universal Image Loader's ImageLoader, configured through this package's ImageLoaderConfiguration.
 */
package cn.zy.imageloader.core;

public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {
    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void init(ImageLoaderConfiguration configuration) {
        init(configuration.configuration);
    }
}
