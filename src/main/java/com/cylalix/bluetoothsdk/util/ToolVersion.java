/*
 * Holds one fixed version string, a compile-time constant joined from two literals.
 */
package com.cylalix.bluetoothsdk.util;

public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.00." + "R1969";
}
