// Stand-in for the host framework's report OutputFormat (newer API): the formats a report is
// written in, by name ("HTML", "Chart", "CSV", "PDF", "RTF", "XLS"); each has the byte code of
// the older API (0 HTML, 2 CSV, 3 PDF, 4 RTF, 5 HTML with chart, 7 XLS).
package com.infodesire.v20.report;

public final class OutputFormat {

  public static final OutputFormat DEFAULT = new OutputFormat( "HTML", (byte) 0, "html" );
  private static final OutputFormat CSV = new OutputFormat( "CSV", (byte) 2, "csv" );
  private static final OutputFormat PDF = new OutputFormat( "PDF", (byte) 3, "pdf" );
  private static final OutputFormat RTF = new OutputFormat( "RTF", (byte) 4, "rtf" );
  public static final OutputFormat CHART = new OutputFormat( "Chart", (byte) 5, "html" );
  public static final OutputFormat XLS = new OutputFormat( "XLS", (byte) 7, "xls" );

  private static final OutputFormat[] ALL = { DEFAULT, CSV, PDF, RTF, CHART, XLS };

  private final String name;
  private final byte code;
  private final String extension;

  private OutputFormat( String name, byte code, String extension ) {
    this.name = name;
    this.code = code;
    this.extension = extension;
  }

  /** The format of the name (case ignored); DEFAULT for null; an unknown name is an error. */
  public static OutputFormat forName( String name ) throws ClassNotFoundException {
    if( name == null ) return DEFAULT;
    for( OutputFormat f : ALL ) {
      if( f.name.equalsIgnoreCase( name.trim() ) ) return f;
    }
    throw new ClassNotFoundException( "No OutputFormat named " + name );
  }

  /** The format of the older API's byte code; DEFAULT for an unknown one. */
  public static OutputFormat forCode( byte code ) {
    for( OutputFormat f : ALL ) {
      if( f.code == code ) return f;
    }
    return DEFAULT;
  }

  public byte getCode() {
    return code;
  }

  public String getExtension() {
    return extension;
  }

  public String toString() {
    return name;
  }

}
