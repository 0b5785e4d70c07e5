/*
 * Holds a separate SDK version string constant; the class has no state.
 */
package com.cylalix.audio.driver.core.version;

public class VersionInfo {

    public final static String SDK_VERSION = "V3.00.00.R3008";


    public VersionInfo() {
    }
}
