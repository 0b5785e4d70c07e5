/*
 * Exposes the utility classes' version string as a public constant.
 */
package com.cylalix.device.inter;

/**
 * 工具类的版本信息
 */
public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.00.R1381";
}
