/*
 * Device ability that passes a trade result String to the device, returning success.
 */
package com.cylalix.device.ability;

// 交易回应接口
public interface TradeResponseAbility extends DeviceAbility {
    boolean tradeResponse(String tradeResult);
}
