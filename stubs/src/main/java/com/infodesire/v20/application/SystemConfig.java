// Stand-in for the host framework's SystemConfig: system settings of the server (the temp folder,
// relative to the application folder).
package com.infodesire.v20.application;

public class SystemConfig {

  private String tmpDir = "tmp";

  public String getTmpDir() {
    return tmpDir;
  }

  public void setTmpDir( String tmpDir ) {
    this.tmpDir = tmpDir;
  }

}
