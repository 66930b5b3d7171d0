// Stand-in for the host framework's format token Image: an image file placed in the output.
package com.infodesire.v20.format.token;

public class Image {

  private final String filename;

  public Image( String filename ) {
    this.filename = filename;
  }

  public String getFilename() {
    return filename;
  }

}
