/*
 * Holds the tool's version string as a single shared constant.
 */
package com.cylalix.usb.util;

/**
 * 工具版本号
 */
public class ToolVersion {

    public static final String TOOL_VERSION = "V1.00.00.R609";
}
