// Stand-in for the host framework's html Image: an image file shown in a page or chart output.
package com.infodesire.v20.gui.cgi.html;

public class Image {

  private final String fileName;

  public Image( String fileName ) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public String toString() {
    return "<img src=\"" + fileName + "\">";
  }
}
