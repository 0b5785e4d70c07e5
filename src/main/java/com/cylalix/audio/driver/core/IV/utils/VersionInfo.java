/*
 * Holds the version constant returned by getSdkVersion in the IV package's DovilaApi.
 */
package com.cylalix.audio.driver.core.IV.utils;

public class VersionInfo {

    public static final String VERSION="V3.00.00.R3007";
}
