/*
 * Exposes one public constant version string, with no other state or behavior.
 */
package com.cylalix.audio.driver.core.I.e;

public class VersionInfo {

    public static final String version = "V3.00.00.R3004";

}
