/*
 * Selects the device command table; DeviceManager uses TY_71142.
 */
package com.cylalix.device.command;

/**
 * 设备型号，决定AbilityCommandFactory给出的指令表
 */
public enum DeviceType {
	Empty, TY_71142, TY_71143
}
