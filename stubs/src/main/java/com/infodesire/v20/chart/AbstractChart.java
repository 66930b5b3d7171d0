// Stand-in for the host framework's AbstractChart: the base of the spreadsheet charts. It holds
// the application, the parameters and a SpreadSheet with named columns; execute checks the
// parameters, lets the chart evaluate, and writes what format() puts into a DocumentWriter as an
// HTML file into the chart's output folder.
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueFormat;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.template.impl.DocumentBasedTemplate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractChart implements Chart {

  /** A named column of a worksheet. */
  public static class Column {
    public final String worksheet;
    public final int index;
    public final String name;
    public final ValueFormat format;

    public Column( String worksheet, int index, String name, ValueFormat format ) {
      this.worksheet = worksheet;
      this.index = index;
      this.name = name;
      this.format = format;
    }
  }

  protected Application application;
  protected String name;
  protected SpreadSheet spreadSheet = new SpreadSheet();
  /** The parameter document (older API). */
  protected Document parameters;
  /** The parameters (newer API); the same document as parameters. */
  protected ChartParameters chartParameters;
  private final Map<String, Map<String, Column>> columns = new HashMap<String, Map<String, Column>>();
  private File image;
  private String performingSource;

  public AbstractChart() {
  }

  public AbstractChart( Application application, String name ) {
    this.application = application;
    this.name = name;
  }

  // --- performing

  public ChartResult execute( Document parameters, boolean interactive ) {
    return execute( new DocumentBasedChartParameters( parameters ), interactive );
  }

  public ChartResult execute( ChartParameters parameters, boolean interactive ) {
    this.chartParameters = parameters;
    this.parameters = parameters.getDocument();
    ChartResult result = ChartResult.create( this.parameters );
    result.setTitle( getTitle() );
    checkParameters( result );
    if( !result.getValid() ) return result;
    if( !evaluate( this.parameters, result ) || !result.getValid() ) return result;
    // Charts that wrote their own files (reports) are done; the others are formatted here.
    if( result.getFiles().isEmpty() ) {
      DocumentWriter writer = new DocumentWriter();
      format( writer );
      try {
        File file = getOutputFile( getOutputDirectory(), (byte) 0 );
        writer.write( file );
        result.addFile( file, false );
        if( image != null ) result.addFile( image, true );
      }
      catch( IOException ex ) {
        throw new IllegalStateException( "writing the chart failed", ex );
      }
    }
    return result;
  }

  /** Fills the spreadsheet (or writes the chart's files); false: nothing to show. */
  public abstract boolean evaluate( Document parameters, ChartResult result );

  /** Puts the chart's output into the writer: by default the title and every worksheet. */
  public void format( DocumentWriter output ) {
    output.addHtml( "<h2>" + getTitle() + "</h2>" );
    for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {
      String sheet = spreadSheet.getWorksheetName( i );
      ChartUtils.addWorksheet( this, output, null, sheet );
    }
    ChartUtils.addDefaultParameterInfo( this, output );
  }

  /**
   * Formats an output element: the cells of a Selection get a style (1 header row, 2 first
   * column: bold), a text style 3 (title: bold, larger).
   */
  protected void format( Object element, byte style ) {
    if( element instanceof com.infodesire.v20.gui.cgi.html.Text ) {
      ( (com.infodesire.v20.gui.cgi.html.Text) element ).setBold( true );
      if( style == 3 ) ( (com.infodesire.v20.gui.cgi.html.Text) element ).setSize( 1 );
      return;
    }
    if( !( element instanceof Selection ) ) return;
    for( Range r : ( (Selection) element ).getRanges() ) {
      for( int y = r.getFrom().getY(); y <= r.getTo().getY(); y++ ) {
        for( int x = r.getFrom().getX(); x <= r.getTo().getX(); x++ ) {
          Cell c = r.getFrom().getWorksheet() == null ? spreadSheet.get( x, y )
                                                       : spreadSheet.get( r.getFrom().getWorksheet(), x, y );
          if( c != null ) c.setProperty( "FONT.STYLE", "BOLD" );
        }
      }
    }
  }

  /** Marks the result invalid (with a message) if the parameters do not do; all do by default. */
  public void checkParameters( ChartResult result ) {
  }

  public void setPerformingSource( String source ) {
    this.performingSource = source;
  }

  /** A new (unsaved) timed action (made from its template) that performs the stored chart: its type and configuration. */
  public static Document createTimedAction( Document chart ) {
    Document action = chart.getApplication().createDocument( "TimedAction" );
    set( action, "DocumentType", new Value( chart.getType() ) );
    set( action, "Configuration", new Value( chart.createDocumentLink() ) );
    set( action, "Name", new Value( chart.getDisplayName() ) );
    return action;
  }

  private static void set( Document document, String field, Value value ) {
    if( document.hasValue( field ) ) document.setValue( field, value );
    else document.addValue( field, value, false );
  }

  /** A template for the chart's row documents, made from (a copy of) a sample row. */
  protected DocumentTemplate createChartTemplate( Document sample ) {
    return new DocumentBasedTemplate( new DocumentImpl( sample, true, false ), null, false );
  }

  // --- description

  public String getName() {
    return name;
  }

  /** The kind of chart: 0 variable (compares several employees or projects), 1 contextual, 2 both. */
  public byte getType() {
    return 0;
  }

  /** The chart's title: the "Name" parameter if set, else the chart's name. */
  public String getTitle() {
    if( parameters != null && parameters.hasValue( "Name" ) ) {
      String title = parameters.stringValue( "Name" );
      if( title != null && title.trim().length() > 0 ) return title;
    }
    return name;
  }

  public SpreadSheet getSpreadSheet() {
    return spreadSheet;
  }

  public Document getParameters() {
    return parameters;
  }

  public void setImage( File image ) {
    this.image = image;
  }

  public File getImage() {
    return image;
  }

  // --- output files

  /** The folder the chart's files go to: charts/<chart name> below the charts root. */
  protected String getOutputDirectory() {
    File dir = new File( ChartResult.getChartsRoot(), name == null ? "chart" : name );
    dir.mkdirs();
    return dir.getPath();
  }

  /** A new output file in the folder for the output format (0 HTML, 2 CSV, 3 PDF, 4 RTF, 7 XLS, 8 JPEG). */
  protected File getOutputFile( String directory, byte format ) {
    return getOutputFile( directory, "", format );
  }

  protected File getOutputFile( String directory, String suffix, byte format ) {
    new File( directory ).mkdirs();
    String base = ( name == null ? "chart" : name ) + "_" + System.currentTimeMillis() + suffix;
    File file = new File( directory, base + "." + extension( format ) );
    for( int i = 1; file.exists(); i++ ) file = new File( directory, base + "_" + i + "." + extension( format ) );
    return file;
  }

  static String extension( byte format ) {
    switch( format ) {
      case 2: return "csv";
      case 3: return "pdf";
      case 4: return "rtf";
      case 7: return "xls";
      case 8: return "jpg";
      case 9: return "png";
      default: return "html";
    }
  }

  // --- spreadsheet columns

  /** Names column x of a worksheet and gives it a format. */
  protected Column addColumn( String worksheet, int x, String name, ValueFormat format ) {
    Column c = new Column( worksheet, x, name, format );
    Map<String, Column> sheet = columns.get( worksheet );
    if( sheet == null ) {
      sheet = new LinkedHashMap<String, Column>();
      columns.put( worksheet, sheet );
    }
    sheet.put( name, c );
    spreadSheet.createWorksheet( worksheet );
    return c;
  }

  /** The named column of the selected worksheet, or null. */
  protected Column getColumn( String name ) {
    Map<String, Column> sheet = columns.get( spreadSheet.getSelectedWorksheet() );
    return sheet == null ? null : sheet.get( name );
  }

  /** The number of named columns of the selected worksheet. */
  protected int getColumnCount() {
    Map<String, Column> sheet = columns.get( spreadSheet.getSelectedWorksheet() );
    return sheet == null ? 0 : sheet.size();
  }

  /** The name of the n-th named column (by column index) of the selected worksheet. */
  protected String getColumnName( int n ) {
    java.util.List<Column> list = new java.util.ArrayList<Column>( columns.get( spreadSheet.getSelectedWorksheet() ).values() );
    list.sort( ( a, b ) -> Integer.compare( a.index, b.index ) );
    return list.get( n ).name;
  }

  /** Writes the column names into row 0 of the selected worksheet. */
  protected void generateColumnHeaders() {
    Map<String, Column> sheet = columns.get( spreadSheet.getSelectedWorksheet() );
    if( sheet == null ) return;
    for( Column c : sheet.values() ) spreadSheet.set( c.index, 0, new Cell( caption( c.name ) ) );
  }

  /** The caption of a column; the stand-in shows its name. */
  protected String caption( String columnName ) {
    return columnName;
  }

  protected void setFieldValue( String name, int row, String value ) {
    setFieldValue( spreadSheet.getSelectedWorksheet(), name, row, value );
  }

  protected void setFieldValue( String name, int row, double value ) {
    setFieldValue( spreadSheet.getSelectedWorksheet(), name, row, value );
  }

  protected void setFieldValue( String name, int row, Value value ) {
    setFieldValue( spreadSheet.getSelectedWorksheet(), name, row, value );
  }

  protected void setFieldValue( String name, int row, Cell cell ) {
    setFieldValue( spreadSheet.getSelectedWorksheet(), name, row, cell );
  }

  protected void setFieldValue( String worksheet, String name, int row, Cell cell ) {
    put( worksheet, name, row, cell );
  }

  protected void setFieldValue( String worksheet, String name, int row, String value ) {
    put( worksheet, name, row, new Cell( value ) );
  }

  protected void setFieldValue( String worksheet, String name, int row, double value ) {
    put( worksheet, name, row, new Cell( value ) );
  }

  protected void setFieldValue( String worksheet, String name, int row, Value value ) {
    put( worksheet, name, row, new Cell( value ) );
  }

  /** A value goes into the named column of the worksheet; a name without column is left out. */
  private void put( String worksheet, String name, int row, Cell cell ) {
    Map<String, Column> sheet = columns.get( worksheet );
    Column c = sheet == null ? null : sheet.get( name );
    if( c == null ) return;
    if( cell.getFormat() == null && c.format != null ) cell.setFormat( c.format );
    spreadSheet.set( worksheet, c.index, row, cell );
  }

}
