/*
 * Device ability reading user-defined information, chosen by a type byte, as a String.
 */
package com.cylalix.device.ability;

public interface UserDefinedInfoAbility extends DeviceAbility {
    String getUserDefinedInfo(byte type);
}
