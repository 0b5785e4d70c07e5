/*
 * Exposes one public string constant naming this driver package's version label.
 */
package com.cylalix.audio.driver.VI;

public class VersionInfo {
	public static final String VERSION = "V1.00.00.R2983";
}
