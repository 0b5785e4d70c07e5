/*
 * Holds the SDK version string that DovilaApi.getSdkVersion returns.
 */
package com.cylalix.audio.driver.core.VI.support;

public class SdkVersionInfo {
	public static final String SDK_VERSION = "V3.00.00.R3009";
}
