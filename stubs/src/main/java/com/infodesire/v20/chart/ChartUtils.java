// Stand-in for the host framework's ChartUtils: helpers of the spreadsheet charts (worksheets and
// parameter info into the output, column sums, sorting, image file names) and of the chart
// parameter documents.
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.definition.BasicReportDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChartUtils {

  private static volatile boolean showParameterInfo = true;

  /** Whether addDefaultParameterInfo puts the parameters under the chart output. */
  public static void setShowParameterInfo( boolean show ) {
    showParameterInfo = show;
  }

  /** Puts a worksheet of the chart into the output, under the caption if one is given. */
  public static void addWorksheet( AbstractChart chart, DocumentWriter output, String caption, String worksheet ) {
    output.addWorksheet( chart.getSpreadSheet(), worksheet, caption );
  }

  /**
   * As addWorksheet, but only when the worksheet has rows; headerOnlyIsEmpty: a worksheet with
   * nothing but its header row (row 0) counts as empty.
   */
  public static void addWorksheetIfNotEmpty( AbstractChart chart, DocumentWriter output, String caption,
                                             String worksheet, boolean headerOnlyIsEmpty ) {
    SpreadSheet sheet = chart.getSpreadSheet();
    String selected = sheet.getSelectedWorksheet();
    sheet.selectWorksheet( worksheet );
    int maxY = sheet.getMaxY();
    boolean hasCells = sheet.getMaxX() >= 0;
    sheet.selectWorksheet( selected );
    if( maxY > 0 || ( !headerOnlyIsEmpty && hasCells ) ) {
      addWorksheet( chart, output, caption, worksheet );
      output.add( new DocumentWriter.Space() );
    }
  }

  /** Puts the chart's parameters (as createDefaultParameterInfo) under the output. */
  public static void addDefaultParameterInfo( AbstractChart chart, DocumentWriter output ) {
    if( !showParameterInfo ) return;
    SpreadSheet info = createDefaultParameterInfo( chart );
    output.add( new DocumentWriter.Space() );
    output.addWorksheet( info, info.getSelectedWorksheet(), null );
  }

  public static SpreadSheet createDefaultParameterInfo( AbstractChart chart ) {
    return createDefaultParameterInfo( chart.getParameters() );
  }

  /** A worksheet with one row a parameter of the document: its name and value. */
  public static SpreadSheet createDefaultParameterInfo( Document parameters ) {
    SpreadSheet sheet = new SpreadSheet();
    if( !showParameterInfo || parameters == null ) return sheet;
    Map<String, String> values = parameterValues( parameters );
    int row = 0;
    for( Map.Entry<String, String> e : values.entrySet() ) {
      sheet.set( 0, row, new Cell( e.getKey() ) );
      sheet.set( 1, row, new Cell( e.getValue() ) );
      row++;
    }
    return sheet;
  }

  /**
   * Sums the numbers of the named column of the selected worksheet (below the header row) into a
   * sum row: a new row after the last one, or, when sumRowExists, the last row. Returns whether a
   * sum row exists afterwards; a name without column leaves it as it was.
   */
  public static boolean createSum( AbstractChart chart, String columnName, boolean sumRowExists ) {
    AbstractChart.Column column = chart.getColumn( columnName );
    if( column == null ) return sumRowExists;
    SpreadSheet sheet = chart.getSpreadSheet();
    int sumRow = sumRowExists ? sheet.getMaxY() : sheet.getMaxY() + 1;
    double sum = 0;
    for( int y = 1; y < sumRow; y++ ) {
      Cell c = sheet.get( column.index, y );
      if( c != null ) sum += c.getNumber();
    }
    Cell total = new Cell( sum );
    total.setFormat( column.format );
    total.setProperty( "FONT.STYLE", "BOLD" );
    sheet.set( column.index, sumRow, total );
    return true;
  }

  /**
   * Sorts the rows of the selected worksheet below the header row by a column; numeric: by number,
   * else by text.
   */
  public static void sortWorkSheet( SpreadSheet sheet, int column, boolean ascending, boolean numeric ) {
    int maxX = sheet.getMaxX();
    int maxY = sheet.getMaxY();
    List<Cell[]> rows = new ArrayList<Cell[]>();
    for( int y = 1; y <= maxY; y++ ) {
      Cell[] row = new Cell[ maxX + 1 ];
      for( int x = 0; x <= maxX; x++ ) row[ x ] = sheet.get( x, y );
      rows.add( row );
    }
    Collections.sort( rows, ( a, b ) -> {
      Cell ca = column < a.length ? a[ column ] : null;
      Cell cb = column < b.length ? b[ column ] : null;
      int r;
      if( ca == null || cb == null ) r = ca == cb ? 0 : ( ca == null ? -1 : 1 );
      else if( numeric ) r = Double.compare( ca.getNumber(), cb.getNumber() );
      else r = ca.getString().compareToIgnoreCase( cb.getString() );
      return ascending ? r : -r;
    } );
    for( int y = 1; y <= maxY; y++ ) {
      Cell[] row = rows.get( y - 1 );
      for( int x = 0; x <= maxX; x++ ) sheet.set( x, y, row[ x ] );
    }
  }

  /** Name to shown value of each parameter of the document that is set. */
  private static Map<String, String> parameterValues( Document parameters ) {
    Map<String, String> values = new java.util.LinkedHashMap<String, String>();
    for( int i = 0; i < parameters.size(); i++ ) {
      com.infodesire.v20.document.Value v = parameters.getValue( i );
      if( v == null || v.isNull() ) continue;
      if( v.getType() == com.infodesire.v20.document.Value.COLLECTION
          && ( v.collectionValue() == null || v.collectionValue().size() == 0 ) ) continue;
      String shown = parameters.getLocalizedValue( i );
      values.put( parameters.getName( i ), shown == null ? v.toString() : shown );
    }
    return values;
  }

  /** A new file name in the charts' image folder, for a JPEG (the charts draw their images as JPEG). */
  public static String getDefaultImageFileName( Document parameters ) {
    File dir = new File( ChartResult.getChartsRoot(), "images" );
    dir.mkdirs();
    return new File( dir, "chart_" + System.currentTimeMillis() + "_" + System.nanoTime() % 100000 + ".jpg" ).getPath();
  }

  public static String getDefaultImageFileName( com.infodesire.v20.application.Application application,
                                                ChartParameters parameters ) {
    return getDefaultImageFileName( parameters.getDocument() );
  }

  /** The report definitions for a report sample: the stand-in has one, made from the sample (the newer kind, as 002's charts keep them). */
  public static ReportDefinition[] findReportDefinitions( Document sample ) {
    return new ReportDefinition[] { new BasicReportDefinition( sample ) };
  }

  /** Refreshes the choice of sort fields of a chart parameter document; the stand-in keeps it. */
  public static void updateSortableFields( Document chartDocument ) {
  }

  /**
   * Turns the IDQL query of a chart parameter document into its input data: the documents the query
   * its field IDQL names (a stored one, see QueryManager) finds join Inputdata, each once.
   */
  public static void addIDQL( Document chartDocument ) {
    if( !chartDocument.hasValue( "IDQL" ) || chartDocument.getValue( "IDQL" ).isNull() ) return;
    com.infodesire.v20.application.Application application = chartDocument.getApplication();
    com.infodesire.v20.document.CollectionDocument found =
      application.getQueryManager().getQueryResult( application, chartDocument.stringValue( "IDQL" ), true );
    chartDocument.collectionValue( "Inputdata" ).add( found.collectionValue( "Entries" ), false, (byte)1 );
  }

  /** Loads the report selections of the view's chart into the view; the stand-in has none. */
  public static void loadReportSelection( View view ) {
  }

}
