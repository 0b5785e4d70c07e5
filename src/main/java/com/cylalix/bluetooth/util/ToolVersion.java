/*
 * Holds one public string constant, TOOL_VERSION, for other code to read.
 */
package com.cylalix.bluetooth.util;

public class ToolVersion {
	
	/**
	 * 设置当前工具版本号
	 */
  public static final String TOOL_VERSION = "V1.00.00.R3034";
}
