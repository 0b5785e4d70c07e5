/*
 * Exposes a single public constant holding an SDK version string.
 */
package com.cylalix.audio.driver.core.variantD.util;

public class SdkVersionInfo
{
  public static final String VERSION = "V3.00.00.R3003";
}
