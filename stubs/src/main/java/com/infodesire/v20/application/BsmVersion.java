// Stand-in for the host framework's BsmVersion: the version of the host this stand-in plays.
package com.infodesire.v20.application;

public class BsmVersion {

  private static final String NAME = "3.1.34.0";

  public static String getName() {
    return NAME;
  }

  /** The version string in the host's form; this host takes it as given. */
  public static String check3x( String version ) {
    return version;
  }

  /** Feature previews are off. */
  public static boolean getActivateFeaturePreview() {
    return false;
  }

}
