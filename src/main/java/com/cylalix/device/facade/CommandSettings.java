package com.cylalix.device.facade;

/**
 * 指令格式参数：与DeviceSettings是同一组设置，刷卡、输密码时以此名读取
 */
public class CommandSettings extends DeviceSettings {
}
