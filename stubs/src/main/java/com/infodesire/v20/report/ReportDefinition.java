// Stand-in for the host framework's ReportDefinition: what a report shows. It names the document
// type and template of its rows and holds its columns (one a visible template field unless added
// one by one), title, totals and chart settings.
package com.infodesire.v20.report;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.report.base.ShowSums;

import java.util.ArrayList;
import java.util.List;

public class ReportDefinition {

  /** A column of the definition (older API name of ReportColumn). */
  public static class ReportColumn extends com.infodesire.v20.report.ReportColumn {
    public ReportColumn( String fieldName ) {
      super( fieldName );
    }
  }

  private String name;
  private String title;
  private String documentType;
  private Document template;
  private final List<ReportColumn> columns = new ArrayList<ReportColumn>();
  /** Whether the columns are the template's fields (until the first column is added one by one). */
  private boolean templateColumns;
  private boolean showTotals = true;
  private boolean showTotalsInCharts;
  private boolean showSubTotals = true;
  private boolean sumsOnly;
  private boolean sumsBold;
  private boolean pageCounter = true;
  private int linesPerPage;
  private boolean international;
  private boolean classicDurationFormat;
  private boolean showAutoringInformation = true;
  private byte chartType;
  private byte chartFileFormat;
  private int chartWidth = 600;
  private int chartHeight = 400;

  public ReportDefinition() {
  }

  public ReportDefinition( String name ) {
    this.name = name;
  }

  /** A definition showing every field of the sample (or template) document. */
  public ReportDefinition( Document sample ) {
    this( sample == null ? null : sample.getType(), sample );
  }

  public ReportDefinition( String name, Document template ) {
    this.name = name;
    setTemplate( template );
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public String getTitle() {
    return title != null ? title : name;
  }

  public void setTitle( String title ) {
    this.title = title;
  }

  public String getDocumentType() {
    return documentType;
  }

  public void setDocumentType( String documentType ) {
    this.documentType = documentType;
  }

  public Document getTemplate() {
    return template;
  }

  /**
   * Sets the template of the rows; a definition without columns gets one a visible template field
   * (a field of property Visible 0 is none: the charts count their columns without them).
   */
  public void setTemplate( Document template ) {
    this.template = template;
    if( template == null ) return;
    if( documentType == null ) documentType = template.getType();
    if( columns.isEmpty() ) {
      for( int i = 0; i < template.size(); i++ ) {
        if( template.isVisible( i ) ) columns.add( new ReportColumn( template.getName( i ) ) );
      }
      templateColumns = true;
    }
  }

  // --- as a document ("Report")

  /** The definition as a "Report" document (see fromDocument). */
  public Document toDocument( Application application ) {
    Document d = new DocumentImpl( application, "Report" );
    d.addValue( "Name", new Value( name == null ? "" : name ), true );
    d.addValue( "Title", new Value( title == null ? "" : title ), false );
    d.addValue( "DocumentType", new Value( documentType == null ? "" : documentType ), false );
    d.addValue( "ShowTotals", new Value( showTotals ), false );
    d.addValue( "SumsOnly", new Value( sumsOnly ), false );
    StringBuilder columnLines = new StringBuilder();
    for( ReportColumn c : columns ) {
      columnLines.append( c.getFieldName() ).append( '\t' ).append( c.getCaption() == null ? "" : c.getCaption() )
                 .append( '\t' ).append( c.isVisible() ).append( '\t' ).append( c.getAggregate() )
                 .append( '\t' ).append( c.getColumnWidth() ).append( '\t' )
                 .append( c.getNumberFormat() == null ? "" : c.getNumberFormat() ).append( '\n' );
    }
    d.addValue( "Columns", new Value( columnLines.toString() ), false );
    return d;
  }

  /** Whether the document is a definition written by toDocument. */
  protected static boolean isDefinitionDocument( Document d ) {
    return d != null && "Report".equals( d.getType() ) && d.hasValue( "Columns" );
  }

  /** Takes over a definition written by toDocument. */
  protected void fromDocument( Document d ) {
    name = text( d, "Name" );
    title = text( d, "Title" );
    documentType = text( d, "DocumentType" );
    showTotals = d.booleanValue( "ShowTotals" );
    sumsOnly = d.booleanValue( "SumsOnly" );
    columns.clear();
    String lines = d.stringValue( "Columns" );
    if( lines == null ) return;
    for( String line : lines.split( "\n" ) ) {
      if( line.length() == 0 ) continue;
      String[] p = line.split( "\t", -1 );
      ReportColumn c = new ReportColumn( p[ 0 ] );
      if( p.length > 1 && p[ 1 ].length() > 0 ) c.setCaption( p[ 1 ] );
      if( p.length > 2 ) c.setVisible( Boolean.parseBoolean( p[ 2 ] ) );
      if( p.length > 3 ) c.setAggreagate( Byte.parseByte( p[ 3 ] ) );
      if( p.length > 4 ) c.setColumnWidth( Integer.parseInt( p[ 4 ] ) );
      if( p.length > 5 && p[ 5 ].length() > 0 ) c.setNumberFormat( p[ 5 ] );
      columns.add( c );
    }
  }

  private static String text( Document d, String field ) {
    String s = d.stringValue( field );
    return s == null || s.length() == 0 ? null : s;
  }

  // --- columns

  /**
   * Adds a column (older API): the field, whether rows are grouped by it, its type, summing by
   * transaction date and its date, the caption, width, error, input and output mask, summing by
   * month.
   */
  public ReportColumn add( String field, boolean group, byte type, boolean summarizeByTransactionDate,
                           Object date, String caption, int width, int error, int inputMask, int outputMask,
                           boolean summarizeMonth ) {
    if( templateColumns ) {
      columns.clear();
      templateColumns = false;
    }
    ReportColumn c = new ReportColumn( field );
    c.setGroup( group );
    c.setType( type );
    c.setCaption( caption );
    c.setColumnWidth( width );
    columns.add( c );
    return c;
  }

  /** As the older add, with the column's periodic mode and one more flag (newer API). */
  public ReportColumn add( String field, boolean group, byte type, boolean summarizeByTransactionDate,
                           Object date, String caption, int width, int error, int inputMask, int outputMask,
                           boolean summarizeMonth, com.infodesire.v20.report.base.PeriodicColumnMode mode,
                           boolean flag ) {
    return add( field, group, type, summarizeByTransactionDate, date, caption, width, error, inputMask,
                outputMask, summarizeMonth );
  }

  public ReportColumn get( int index ) {
    return columns.get( index );
  }

  public int size() {
    return columns.size();
  }

  public List<ReportColumn> getColumns() {
    return columns;
  }

  // --- totals and layout

  public void setShowTotals( boolean showTotals ) {
    this.showTotals = showTotals;
  }

  public void setShowTotals( ShowSums showSums ) {
    this.showTotals = showSums != ShowSums.NONE;
  }

  public boolean getShowTotals() {
    return showTotals;
  }

  public void setShowSubTotals( ShowSums showSums ) {
    this.showSubTotals = showSums != ShowSums.NONE;
  }

  public void setShowTotalsInCharts( boolean showTotalsInCharts ) {
    this.showTotalsInCharts = showTotalsInCharts;
  }

  public void setSumsOnly( boolean sumsOnly ) {
    this.sumsOnly = sumsOnly;
  }

  public boolean getSumsOnly() {
    return sumsOnly;
  }

  public void setSumsBold( boolean sumsBold ) {
    this.sumsBold = sumsBold;
  }

  public boolean getSumsBold() {
    return sumsBold;
  }

  public void setPageCounter( boolean pageCounter ) {
    this.pageCounter = pageCounter;
  }

  public void setLinesPerPage( int linesPerPage ) {
    this.linesPerPage = linesPerPage;
  }

  public void setInternational( boolean international ) {
    this.international = international;
  }

  public void setClassicDurationFormat( boolean classicDurationFormat ) {
    this.classicDurationFormat = classicDurationFormat;
  }

  public boolean getClassicDurationFormat() {
    return classicDurationFormat;
  }

  public void setShowAutoringInformation( boolean showAutoringInformation ) {
    this.showAutoringInformation = showAutoringInformation;
  }

  // --- chart settings (ChartReport)

  public void setChartType( byte chartType ) {
    this.chartType = chartType;
  }

  public void setChartFileFormat( byte chartFileFormat ) {
    this.chartFileFormat = chartFileFormat;
  }

  public void setChartWidth( int chartWidth ) {
    this.chartWidth = chartWidth;
  }

  public int getChartWidth() {
    return chartWidth;
  }

  public void setChartHeight( int chartHeight ) {
    this.chartHeight = chartHeight;
  }

  public int getChartHeight() {
    return chartHeight;
  }

}
