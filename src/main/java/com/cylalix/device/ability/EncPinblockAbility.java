/*
 * Device ability taking card number, card type byte and extra arguments, returning a String map.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

// 输入密码接口
public interface EncPinblockAbility extends DeviceAbility {
    HashMap<String, String> getEncPinblock(String cardNo, byte cardType, Object... params);
}
