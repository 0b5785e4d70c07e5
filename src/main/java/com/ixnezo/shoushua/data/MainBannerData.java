/*
 * One item of main_banner's list. ahpUrl is the image, and ahpPath is opened as given, with its
 * query string included.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:首页轮播图：图片地址、名称与点击打开的页面（已带查询串）
 */
public class MainBannerData {
    private String ahpUrl;
    private String ahpName;
    private String ahpPath;

    public String getAhpUrl() {
        return ahpUrl;
    }

    public String getAhpName() {
        return ahpName;
    }

    public String getAhpPath() {
        return ahpPath;
    }
}
