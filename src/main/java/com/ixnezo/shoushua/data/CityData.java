/*
 * One entry of the list queryCity returns for a provinceId.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:城市
 */
public class CityData {
    private String city_name;

    public String getCity_name() {
        return city_name;
    }
}
