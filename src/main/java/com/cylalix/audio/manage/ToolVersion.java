/*
 * Holds the tool's version string constant, with an empty public constructor.
 */
package com.cylalix.audio.manage;

public class ToolVersion {
	public final static String TOOL_VERSION = "V1.00.00.R3017";

	public ToolVersion() {
	}
}
