/*
 * Device ability that reads a card given amounts, timeout, currency and extras, returning a String
 * map.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

// 刷卡接口
public interface SwipeCardAbility extends DeviceAbility {
    HashMap<String, String> swipeCard(String amount, String otheramount, byte timeout, byte currency, Object... params);
}
