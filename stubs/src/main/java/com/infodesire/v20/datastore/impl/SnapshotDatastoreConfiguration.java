// Stand-in for the host framework's SnapshotDatastoreConfiguration: the settings of a CSV datastore
// (folder of "<Type>_.csv" files, separators, header line, reading of value types).
package com.infodesire.v20.datastore.impl;

public class SnapshotDatastoreConfiguration implements java.io.Serializable {

  private String name;
  private String path;
  private String itemSeparator = ";";
  private String stringDelimiter = "\"";
  private boolean headerLine = true;
  private boolean encoded;
  private boolean encodedHeaderLine;
  private boolean stringForced;
  private boolean createMostLikely;

  public SnapshotDatastoreConfiguration( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public void setPath( String path ) {
    this.path = path;
  }

  public String getItemSeparator() {
    return itemSeparator;
  }

  public void setItemSeparator( String itemSeparator ) {
    this.itemSeparator = itemSeparator;
  }

  public String getStringDelimiter() {
    return stringDelimiter;
  }

  public void setStringDelimiter( String stringDelimiter ) {
    this.stringDelimiter = stringDelimiter;
  }

  public boolean isHeaderLine() {
    return headerLine;
  }

  public void setHeaderLine( boolean headerLine ) {
    this.headerLine = headerLine;
  }

  public boolean isEncoded() {
    return encoded;
  }

  public void setEncoded( boolean encoded ) {
    this.encoded = encoded;
  }

  public boolean isEncodedHeaderLine() {
    return encodedHeaderLine;
  }

  public void setEncodedHeaderLine( boolean encodedHeaderLine ) {
    this.encodedHeaderLine = encodedHeaderLine;
  }

  public boolean isStringForced() {
    return stringForced;
  }

  public void setStringForced( boolean stringForced ) {
    this.stringForced = stringForced;
  }

  public boolean isCreateMostLikely() {
    return createMostLikely;
  }

  public void setCreateMostLikely( boolean createMostLikely ) {
    this.createMostLikely = createMostLikely;
  }

}
