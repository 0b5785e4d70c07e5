/*
 * Holds a single public constant string labelling this package's version.
 */
package com.cylalix.audio.driver.II;

public class VersionInfo
{
  public static final String VERSION = "V1.00.00.R609";

}
