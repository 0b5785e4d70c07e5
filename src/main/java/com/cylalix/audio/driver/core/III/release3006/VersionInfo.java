/*
 * Declares one public constant that holds an SDK version string.
 */
package com.cylalix.audio.driver.core.III.release3006;

public class VersionInfo {

	public static final String VERSION="V3.00.00.R3006";
}
