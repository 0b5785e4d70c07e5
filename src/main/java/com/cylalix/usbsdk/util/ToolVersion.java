/*
 * Exposes the tool version string as a public constant for SDK code.
 */
package com.cylalix.usbsdk.util;

public class ToolVersion {
    // 工具版本号
    public static final String TOOL_VERSION = "V1.00.00.R609";
}
