// Stand-in for the host framework's ChartBase: the base of the older spreadsheet charts. It holds
// the application and the chart's data filter, numbers the chart's fields (columns) and fills
// spreadsheets by field name; evaluate, createHTML and createImage are the chart's hooks. Performed
// (as a Chart), it writes the sheet it evaluates as an HTML file into charts/<class name>/.
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ChartBase implements Chart {

  protected Application application;
  protected ChartInputDataFilter filter;
  /** The iText (RTF or PDF) document the chart writes into, when it makes one. */
  protected com.lowagie.text.Document rtf_pdfDocument;
  private final Map<String, Integer> fieldIDs = new LinkedHashMap<String, Integer>();
  private int nextFieldID;

  public ChartBase( Application application, ChartInputDataFilter filter ) {
    this.application = application;
    this.filter = filter;
    generateFieldIDs();
  }

  /** Names the chart's fields, in column order (addField, setFieldID). */
  protected void generateFieldIDs() {
  }

  /** Fills a spreadsheet from the data the parameters select. */
  public abstract SpreadSheet evaluate( Document parameters );

  /** Evaluates the parameters; the sheet, colorized, is written by createHTML into a file the result lists. */
  public ChartResult execute( Document parameters, boolean interactive ) {
    SpreadSheet sheet = evaluate( parameters );
    colorize( sheet );
    java.io.File file = new java.io.File( ChartResult.getChartsRoot(), getClass().getSimpleName() + "/chart.html" );
    file.getParentFile().mkdirs();
    try {
      PrintWriter writer = new PrintWriter( file, "UTF-8" );
      createHTML( sheet, writer );
      writer.close();
    }
    catch( java.io.IOException ex ) {
      throw new IllegalStateException( "writing the chart failed", ex );
    }
    ChartResult result = ChartResult.create( parameters );
    result.addFile( file, false );
    return result;
  }

  public ChartResult execute( ChartParameters parameters, boolean interactive ) {
    return execute( parameters.getDocument(), interactive );
  }

  public void setPerformingSource( String source ) {
  }

  public void createHTML( SpreadSheet sheet, PrintWriter writer ) {
    sheet.createHTML( writer );
  }

  /** The host draws the sheet as an image; the stand-in writes a blank image (of the format the file name says). */
  public void createImage( SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight ) {
    ImageMaker maker = new ImageMaker();
    maker.createImage( width, Math.max( 1, ( sheet.getMaxY() + 2 ) * rowHeight ), filename );
    try {
      maker.save();
    }
    catch( java.io.IOException ex ) {
      throw new IllegalStateException( ex );
    }
  }

  public void colorize( SpreadSheet sheet ) {
  }

  /** Gives a row (isRow) or column of the selected worksheet a background color. */
  protected void colorize( SpreadSheet sheet, int index, String color, boolean isRow, boolean bold, boolean all ) {
    int last = isRow ? sheet.getMaxX() : sheet.getMaxY();
    for( int i = 0; i <= last; i++ ) {
      Cell c = isRow ? sheet.get( i, index ) : sheet.get( index, i );
      if( c != null ) c.setProperty( "BGCOLOR", color );
    }
  }

  protected Hashtable getSourceData( Document parameters ) {
    return filter.getSourceData( parameters );
  }

  /** A worksheet with the chart's parameters (see ChartUtils.createDefaultParameterInfo). */
  protected SpreadSheet getHeader( Document parameters ) {
    return ChartUtils.createDefaultParameterInfo( parameters );
  }

  /** A new spreadsheet: the default worksheet of the first, below it that of the second. */
  protected SpreadSheet merge( SpreadSheet top, SpreadSheet bottom ) {
    SpreadSheet all = new SpreadSheet();
    top.selectWorksheet( "default" );
    bottom.selectWorksheet( "default" );
    all.selectWorksheet( "default" );
    int offset = top.getMaxY() + 1;
    for( int y = 0; y < offset; y++ )
      for( int x = 0; x <= top.getMaxX(); x++ ) if( top.get( x, y ) != null ) all.set( x, y, new Cell( top.get( x, y ) ) );
    for( int y = 0; y <= bottom.getMaxY(); y++ )
      for( int x = 0; x <= bottom.getMaxX(); x++ )
        if( bottom.get( x, y ) != null ) all.set( x, offset + y, new Cell( bottom.get( x, y ) ) );
    String border = bottom.getWorksheetProperty( "BORDER" );
    if( border != null ) all.setWorksheetProperty( "BORDER", border );
    return all;
  }

  /** Adds a line of text (fontStyle e.g. "BOLD") to the chart's RTF/PDF document. */
  protected void addTextLineToRTF_PDF( String text, int fontSize, String fontStyle ) {
    if( rtf_pdfDocument == null ) return;
    int style = "BOLD".equalsIgnoreCase( fontStyle ) ? com.lowagie.text.Font.BOLD
              : "ITALIC".equalsIgnoreCase( fontStyle ) ? com.lowagie.text.Font.ITALIC : com.lowagie.text.Font.NORMAL;
    try {
      rtf_pdfDocument.add( new com.lowagie.text.Paragraph( text,
        new com.lowagie.text.Font( com.lowagie.text.Font.HELVETICA, fontSize, style ) ) );
    }
    catch( com.lowagie.text.DocumentException ex ) {
      throw new IllegalStateException( ex );
    }
  }

  // --- fields

  /** The next column goes to the field. */
  protected void addField( String name ) {
    fieldIDs.put( name, nextFieldID++ );
  }

  /** Sets the column of a field; -1: the field is not shown. */
  protected void setFieldID( String name, int id ) {
    fieldIDs.put( name, id );
  }

  /** The column of a field, -1 when it has none. */
  protected int getFieldID( String name ) {
    Integer id = fieldIDs.get( name );
    return id == null ? -1 : id.intValue();
  }

  /** Writes the field names into row 0 of the selected worksheet. */
  protected void generateHeaderLine( SpreadSheet sheet ) {
    for( Map.Entry<String, Integer> e : fieldIDs.entrySet() ) {
      if( e.getValue().intValue() >= 0 ) sheet.set( e.getValue().intValue(), 0, new Cell( e.getKey() ) );
    }
  }

  protected void setFieldValue( SpreadSheet sheet, String field, int row, String value ) {
    setFieldValue( sheet, field, row, new Cell( value ) );
  }

  protected void setFieldValue( SpreadSheet sheet, String field, int row, double value ) {
    setFieldValue( sheet, field, row, new Cell( value ) );
  }

  /** A number written with the given number of decimals. */
  protected void setFieldValue( SpreadSheet sheet, String field, int row, double value, int precision ) {
    Cell c = new Cell( value );
    c.setProperty( "PRECISION", String.valueOf( precision ) );
    setFieldValue( sheet, field, row, c );
  }

  protected void setFieldValue( SpreadSheet sheet, String field, int row, Cell cell ) {
    int id = getFieldID( field );
    if( id >= 0 ) sheet.set( id, row, cell );
  }

  protected void setFieldValue( SpreadSheet sheet, String worksheet, String field, int row, String value ) {
    int id = getFieldID( field );
    if( id >= 0 ) sheet.set( worksheet, id, row, new Cell( value ) );
  }

}
