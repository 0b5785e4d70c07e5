/*
 * Gathers shared log tags, preference keys, activity request codes, storage paths and two mutable
 * screen-size fields used across the app. The path constants are built once, when the class is
 * first loaded, from the external storage directory at that moment.
 */
package com.ixnezo.shoushua.utils;

import android.os.Environment;

/**
 * Description:常量类
 */
public class Constants {

    public static final String TAG = "hand_brush";
    public static final String JHL_TAG = "jinhonglin";

    //sharepreference
    public static final String FIRST_LOG_IN = "frist_log_in";
    public static final String CARD_READER_TYPE = "device_type";
    public static final String CARD_READER_AUDIO = "audio";
    public static final String CARD_READER_BLUETOOTH = "bluetooth";

    //拍照拍取
    public static final int REQUESTCODE_PICK_FROM_CAMERA = 113;//拍照选取
    /**
     * The three request codes 113, 114 and 115 differ so that a result callback can tell camera,
     * file-pick and crop results apart.
     */
    public static final int REQUESTCODE_PICK_FROM_FILE = 114;
    public static final int REQUESTCODE_CROP_FROM_CAMERA = 115;//选择照片裁剪
    //根目录
    public static final String FILE_ROOT_DIR = Environment.getExternalStorageDirectory() + "/hand_brush/";
    //用户认证时照片路径
    public static final String FILE_ACCOUNT_AUTH = Environment.getExternalStorageDirectory() + "/hand_brush/AuthPhoto/";

    /**
     * Resolved at class load to the absolute path of the shared camera folder.
     */
    public static final String DCIM		= Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ).getAbsolutePath();

    public static final String ACCOUNT_TYPE = "${applicationId}";
    public static final String AUTHTOKEN_TYPE = "${applicationId}";
    public static final String USER_REFRESH_TOKEN = "refresh_token";
    public static final String BRAND = "53";

    public static boolean testBoolean = false;

    //屏幕分辨率高
    public static int displayHeight;
    //屏幕分辨率宽
    public static int displayWidth;
}
