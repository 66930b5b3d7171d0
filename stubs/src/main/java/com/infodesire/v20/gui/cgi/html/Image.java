// Stand-in for the host framework's html Image: an image file shown in a page or chart output.
package com.infodesire.v20.gui.cgi.html;

public class Image {

  private final String fileName;
  private final String url;

  public Image( String fileName ) {
    this( fileName, fileName );
  }

  /** An image file and the address under which the browser loads it. */
  public Image( String fileName, String url ) {
    this.fileName = fileName;
    this.url = url;
  }

  public String getFileName() {
    return fileName;
  }

  public String toString() {
    return "<img src=\"" + url + "\">";
  }
}
