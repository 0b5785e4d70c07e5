/*
 * Exposes one public string constant naming this driver package's version label.
 */
package com.cylalix.audio.driver.I;

public class VersionInfo {
	public static final String VERSION = "V1.00.00.R2964";
}
