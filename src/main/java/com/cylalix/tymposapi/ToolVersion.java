/*
 * Holds the version string that DeviceApi.getVersion reports.
 */
package com.cylalix.tymposapi;

public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.00.R3644";
}
