// Stand-in for the host framework's Report: a report over rows (documents) as its definition
// says, written by generate() into a file of its output format (HTML, CSV, PDF, RTF, XLS).
package com.infodesire.v20.report;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.format.writer.itext.PdfWriter;
import com.infodesire.v20.format.writer.itext.RtfWriter;
import com.infodesire.v20.format.writer.poi.HSSFWriter;
import com.infodesire.v20.format.writer.view.CsvWriter;
import com.infodesire.v20.format.writer.view.HtmlWriter;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.FilesetView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class Report {

  protected final Application application;
  protected final ReportDefinition definition;
  protected final CollectionDocument data;
  protected OutputFormat format;
  protected final String urlBase;
  protected final Document parameters;
  private String title;
  private Block reportHeader;
  private Block reportFooter;
  private Block pageHeader;
  /** Rows given as a list (instead of a collection document). */
  private java.util.List<Document> rowList;

  protected Report( Application application, ReportDefinition definition, CollectionDocument data,
                    OutputFormat format, String urlBase, Document parameters ) {
    this.application = application;
    this.definition = definition;
    this.data = data;
    this.format = format == null ? OutputFormat.DEFAULT : format;
    this.urlBase = urlBase;
    this.parameters = parameters;
    this.title = definition == null ? null : definition.getTitle();
  }

  // --- making reports

  /** The byte code of an output format name ("HTML", "CSV", "PDF", "RTF", "XLS", "Chart"); HTML for an unknown one. */
  public static byte outputFormat( String name ) {
    try {
      return OutputFormat.forName( name ).getCode();
    }
    catch( ClassNotFoundException ex ) {
      return OutputFormat.DEFAULT.getCode();
    }
  }

  public static Report createReport( ReportDefinition definition, CollectionDocument data, byte format,
                                     String urlBase ) {
    return createReport( definition, data, OutputFormat.forCode( format ), urlBase, null );
  }

  public static Report createReport( ReportDefinition definition, CollectionDocument data, byte format,
                                     String urlBase, Document parameters ) {
    return createReport( definition, data, OutputFormat.forCode( format ), urlBase, parameters );
  }

  public static Report createReport( ReportDefinition definition, CollectionDocument data, OutputFormat format,
                                     String urlBase, Document parameters ) {
    return new FormatingReport( null, definition, data, format, urlBase, parameters );
  }

  /** Writes the report into the output directory and gives a view of the written file. */
  public static View perform( ReportDefinition definition, CollectionDocument data, byte format,
                              String outputDirectory, String downloadDirectory ) throws IOException {
    Report report = createReport( definition, data, format, downloadDirectory );
    Fileset files = report.generate( outputDirectory );
    return new FilesetView( null, report.getTitle(), files, "_new", true, true );
  }

  /** The rows of the report. */
  protected java.util.List<Document> rows() {
    return rowList != null ? rowList : ReportData.rows( data );
  }

  void setRows( java.util.List<Document> rows ) {
    this.rowList = rows;
  }

  // --- parts

  public String getTitle() {
    return title;
  }

  public void setTitle( String title ) {
    this.title = title;
  }

  public OutputFormat getFormat() {
    return format;
  }

  public Block getReportHeader() {
    return reportHeader;
  }

  public void setReportHeader( TokenStream header ) {
    this.reportHeader = header;
  }

  public Block getReportFooter() {
    return reportFooter;
  }

  public void setReportFooter( TokenStream footer ) {
    this.reportFooter = footer;
  }

  public Block getPageHeader() {
    return pageHeader;
  }

  public void setPageHeader( TokenStream header ) {
    this.pageHeader = header;
  }

  // --- output

  /** Writes the report into a new file of the directory; the fileset holds that file. */
  public Fileset generate( String directory ) throws IOException {
    File file = newFile( directory, title, format.getExtension() );
    OutputStream out = new FileOutputStream( file );
    try {
      IOWriter writer = writer( format, out );
      write( writer );
      writer.close();
    }
    finally {
      out.close();
    }
    Fileset files = new Fileset();
    files.add( file );
    return files;
  }

  /** Puts the report's content into the writer. */
  protected abstract void write( IOWriter writer );

  /** Title, page and report header: what comes before the rows. */
  protected void writeHead( IOWriter writer, boolean withTitle ) {
    if( withTitle && title != null && title.length() > 0 ) {
      Text t = Text.line( title );
      t.setBold( true );
      t.setFontSize( 14 );
      writer.write( t );
    }
    if( pageHeader != null ) writer.write( pageHeader.evaluate( null ) );
    if( reportHeader != null ) writer.write( reportHeader.evaluate( null ) );
  }

  protected void writeFoot( IOWriter writer ) {
    if( reportFooter != null ) writer.write( reportFooter.evaluate( null ) );
  }

  static IOWriter writer( OutputFormat format, OutputStream out ) {
    switch( format.getCode() ) {
      case 2: return new CsvWriter( out );
      case 3: return new PdfWriter( out );
      case 4: return new RtfWriter( out );
      case 7: return new HSSFWriter( out );
      default: return new HtmlWriter( out );
    }
  }

  /** A file of the directory not used yet, named after the title. */
  protected static File newFile( String directory, String name, String extension ) {
    File dir = new File( directory );
    dir.mkdirs();
    String base = name == null || name.trim().length() == 0 ? "report" : name.trim().replaceAll( "[^A-Za-z0-9_.-]+", "_" );
    File file = new File( dir, base + "." + extension );
    for( int i = 1; file.exists(); i++ ) file = new File( dir, base + "_" + i + "." + extension );
    return file;
  }

}
