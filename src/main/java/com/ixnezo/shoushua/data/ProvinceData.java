/*
 * One item of queryProvince's list. province_id is an int here, whereas queryCity takes provinceId
 * as a String.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:省份
 */
public class ProvinceData {
    private int province_id;
    private String province_name;

    public int getProvince_id() {
        return province_id;
    }

    public String getProvince_name() {
        return province_name;
    }
}
