/*
 * Holds the tool's build identifier as one public string constant.
 */
package com.cylalix.device.facade;

public class ToolVersion {

	public static final String TOOL_VERSION = "V1.00.00.R3643";

}
