/*
 * One grid cell from main_pos. Which grid it belongs to depends on the kind sent with that
 * request.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:首页商品、服务格子
 */
public class MainPosData {
    private String hpgName;
    private String hpgGoodurl;
    private String gdsId;

    public String getHpgName() {
        return hpgName;
    }

    public String getHpgGoodurl() {
        return hpgGoodurl;
    }

    public String getGdsId() {
        return gdsId;
    }
}
