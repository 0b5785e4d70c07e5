/*
 * Exposes the library's version string as a compile-time constant.
 */
package com.cylalix.adiplugins;

/**
 * 版本号
 */
public class VersionInfo {
	public static final String VERSION = "V1.00.00.R3162";
}
