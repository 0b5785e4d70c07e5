/*
 * Device ability writing user-defined data for a given type byte, returning success.
 */
package com.cylalix.device.ability;

public interface UserDefinedInfoUpdateAbility extends DeviceAbility {
    boolean updateUserDefinedInfo(Object data, byte type);
}
