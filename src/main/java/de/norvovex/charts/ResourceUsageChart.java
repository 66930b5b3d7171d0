/*
 * Builds a resource-usage chart from ResourceUsage documents, as a table and as a time-line image.
 * The first evaluate loads and sorts the usages, then hands each one to the per-usage evaluate.
 * That method writes one table row into the "default" worksheet. It also places the usage's
 * per-day periods into a worksheet named after the usage's Type caption, where column x is x days
 * after the chart start and each row is a lane. createImage reads those worksheets back to draw
 * the legend, the time scale and coloured lines, and format wraps that image with a title and the
 * table. The shared state is parameters, spreadSheet and tableRow, so evaluate must run before
 * createImage or format.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.text.CSVDocument;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

public class ResourceUsageChart extends AbstractProjectileChart {


  /**
   * Set by addColumns: it stays true unless the ResourceUsage type has an ActualTime "Visible"
   * property that is false, and it decides whether an ActualTime column exists.
   */
  protected boolean hasActualTime;

  /**
   * Next row of the "default" worksheet; it is incremented once per usage and never reset, so a
   * second evaluate on the same instance appends below the earlier rows.
   */
  protected int tableRow = 1;




  public ResourceUsageChart() {
    super();
  }


  public ResourceUsageChart( Application application ) {

    super( application, "ResourceUsageChart" );

  }




  /**
   * Columns get consecutive positions from the row counter, so hiding ActualTime shifts every
   * later column up by one; for example, Resource moves from position 4 to 3.
   */
  protected void addColumns() {

    int row = 0;

    Document resourceUsage = application.createDocument( "ResourceUsage" );
    hasActualTime = true;
    Value value = null;

    value = resourceUsage.getProperty( "ActualTime", "Visible" );
    if( value != null && !value.booleanValue() )
      hasActualTime = false;


    addColumn( "default", row++, "Start", new TemplateBasedValueFormat() );
    addColumn( "default", row++, "End", new TemplateBasedValueFormat() );
    addColumn( "default", row++, "EstimatedTime", new TemplateBasedValueFormat() );
    if( hasActualTime )
      addColumn( "default", row++, "ActualTime", new TemplateBasedValueFormat() );
    addColumn( "default", row++, "Resource", new TemplateBasedValueFormat() );
    addColumn( "default", row++, "Description", new TemplateBasedValueFormat() );
    addColumn( "default", row++, "Project", new TemplateBasedValueFormat() );
    addColumn( "default", row++, "Employee", new TemplateBasedValueFormat() );

  }




  /**
   * Stores parameters for createImage and format, which read Width, LineHeight, Start and End from
   * it. If the filter yields no ResourceUsage collection, all ResourceUsage documents are queried
   * with the same sort keys.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {

    this.parameters = parameters;

    ChartInputDataFilter filter = new ChartInputDataFilter( application, new ResourceUsageChartFilter( application ), application.fullname( "./config/charts/ResourceUsageChart.xml" ) );

    Hashtable data = filter.getSourceData( parameters, false );

    spreadSheet.setWorksheetProperty( "BORDER", "1" );

    CollectionDocument resources = ( CollectionDocument ) data.get( "ResourceUsage" );


    Sorting sorting = new Sorting( application );
    sorting.sort( "DateStart", true );
    sorting.sort( "DateEnd", false );
    sorting.sort( "DurationOfUse", true );
    sorting.sort( "Type", true );

    if( resources == null ) {
      Query q = new Query();
      q.setDocumentType( "ResourceUsage" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setSorting( sorting );
      resources = application.performQuery( q );
    } else {
      resources.sort( sorting );
    }


    addColumns();

    // A failing usage is passed to handleException and the loop continues, so one bad document
    // costs only its own row and periods.
    for( int i = 0; i < resources.getDocumentCount(); i++ ) {
      DocumentLink resourceLink = resources.getDocumentLink( i );
      try {
        evaluate( application.getDocument( resourceLink ), parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );
      } catch( Exception e ) {
        application.handleException( e );
      }
    }


    // The per-usage evaluate leaves a type worksheet selected, so "default" is selected again
    // before the headers are generated.
    spreadSheet.selectWorksheet( "default" );
    generateColumnHeaders();

    return true;
  }




  /**
   * Writes the table row first and then the graphical periods, so even usages that lie before the
   * chart start still appear in the table.
   */
  protected void evaluate( Document resource, DateTime begin, DateTime end ) {

    spreadSheet.selectWorksheet( "default" );


    setFieldValue( "Start", tableRow, resource.stringValue( "DateStart" ) );
    setFieldValue( "End", tableRow, resource.stringValue( "DateEnd" ) );
    setFieldValue( "EstimatedTime", tableRow, resource.doubleValue( "DurationOfUse" ) );
    setFieldValue( "Resource", tableRow, application.getCaption( resource.documentLinkValue( "Type" ), false ) );

    setFieldValue( "Description", tableRow, resource.stringValue( "Description" ) );

    setFieldValue( "ActualTime", tableRow, resource.doubleValue( "ActualTime" ) );


    if( resource.documentLinkValue( "Project" ) != null )
      setFieldValue( "Project", tableRow, application.getCaption( resource.documentLinkValue( "Project" ), false ) );

    ItemString employees = new ItemString( "\n" );

    Collection employeeCollection = resource.collectionValue( "Employee" );
    for( int i = 0; i < employeeCollection.size(); i++ ) {
      DocumentLink employeeLink = employeeCollection.get( i ).documentLinkValue();
      employees.add( application.getCaption( employeeLink, false ) );
    }

    setFieldValue( "Employee", tableRow, employees.toString() );

    tableRow++;




    // Day 0 of every type worksheet; daysTill from here gives a usage's column.
    DateTime sheetStartDay = new Value( begin, ( byte )4 ).dateTimeValue();

    // A usage ending before the chart start has no day on the chart.
    if( sheetStartDay.daysTill( resource.dateValue( "DateEnd" ) ) < 0l ) return;

    // All usages with the same Type caption share one worksheet, so they compete for the same
    // lanes.
    spreadSheet.selectWorksheet( application.getCaption( resource.documentLinkValue( "Type" ), false ) );

    // get the first column (day) which is placed in the spreadsheet
    DateTime startDay = resource.dateValue( "DateStart" );
    long xStart = sheetStartDay.daysTill( startDay );
    // A usage starting two days before the chart gives xStart = -2, which is clamped to 0, and the
    // flag makes its first drawn period start at 00:00.
    boolean startsBeforeChart = xStart < 0l;
    if( xStart < 0l ) xStart = 0l;
    // get the last column (day) which is placed in the spreadsheet
    DateTime endDay = resource.dateValue( "DateEnd" );
    long xEnd = sheetStartDay.daysTill( endDay );
    // Usages ending before the chart start were skipped above, so this clamp does not change xEnd.
    if( xEnd < 0l ) xEnd = 0l;


    // get the resource name
    String resourceName = resource.getDisplayName();

    // prepare the current status of the physical resource
    String status = "geplant";
    // A positive ActualTime or an InUse value of true gives "erfaßt"; an InUse of false does not
    // undo a status already set by ActualTime.
    if( resource.doubleValue( "ActualTime" ) > 0.0 )
      status = "erfaßt";
    if( resource.hasValue( "InUse" ) && !resource.getValue( "InUse" ).isNull() ) {
      if( resource.booleanValue( "InUse" ) )
        status = "erfaßt";
    }


    // a usage within one day is added as it is, otherwise
    // it is split into one period per day
    if( xStart == xEnd ) {
      // Start and end fall on the same chart day, so the usage is a single period; if it began
      // before the chart, only its part from midnight is drawn.
      TimePeriod period = new TimePeriod( resource.timeValue( "DateStart" ), resource.timeValue( "DateEnd" ) );
      if( startsBeforeChart ) {
        try {
          period.setStart( new DateTime( "00:00" ) );
        } catch( Exception e ) {
        }
      }
      addPeriod( spreadSheet, xStart, period, resourceName, status );
    } else {
      // build a working copy of the period
      // this period describes the current day, so
      // after you have added the start day to the
      // time scale, you have to update the day
      TimePeriod period = new TimePeriod( resource.timeValue( "DateStart" ), resource.timeValue( "DateStart" ) );

      try {
        DateTime endTime = period.getEnd();
        endTime.set( Calendar.HOUR_OF_DAY, 0 );
        endTime.set( Calendar.MINUTE, 0 );
        endTime.set( Calendar.SECOND, 0 );
        endTime.set( Calendar.MILLISECOND, 0 );
        endTime.add( Calendar.DAY_OF_YEAR, 1 );
        period.setEnd( endTime );
      } catch( Exception e ) {
      }

      addPeriod( spreadSheet, xStart, period, resourceName, status );
      try {
        // The end is still the next midnight, so moving the start to 00:00 turns this into a
        // full-day period for every middle day. For example, xStart 2 and xEnd 5 give a partial
        // period on day 2, full periods on days 3 and 4, and a partial one on day 5.
        period.setStart( new DateTime( "00:00" ) );
      } catch( Exception e ) {
      }
      for( long x = xStart + 1; x < xEnd; x += 1 ) {
        addPeriod( spreadSheet, x, period, resourceName, status );
      }
      DateTime dateEnd = resource.timeValue( "DateEnd" );
      // An end exactly at midnight means the usage closed when the previous day ended, so no
      // zero-length period is added for the last column.
      if( dateEnd.get( Calendar.HOUR_OF_DAY ) != 0 || dateEnd.get( Calendar.MINUTE ) != 0 || dateEnd.get( Calendar.SECOND ) != 0 || dateEnd.get( Calendar.MILLISECOND ) != 0 ) {
        period.setEnd( resource.timeValue( "DateEnd" ) );
        addPeriod( spreadSheet, xEnd, period, resourceName, status );
      }

    }
  }




  /**
   * Packs periods into lanes. It walks down column x from row 0, and each cell holds a CSV
   * collection of "period,name,status" entries. The new entry is appended to the first cell whose
   * periods it does not truly overlap; if there is none, a new cell is written at the first empty
   * row. For example, if (3,0) holds 08:00-12:00 and 10:00-14:00 arrives, the new period goes to
   * (3,1).
   */
  protected void addPeriod( SpreadSheet sheet, long x, TimePeriod period, String resourceName, String status ) {

    int y = 0;

    for( Cell c = sheet.get( (int)x, y ); c != null; c = spreadSheet.get( (int)x, y ) ) {

      String dataString = c.getString();
      try {
        Collection data = CSVDocument.parseCollection( dataString );

        TimePeriods periods = new TimePeriods();


        for( int i = 0; i < data.size(); i++ ) {

          String entry = data.get( i ).stringValue();

          // The period is the text before the first comma; the name and status that follow are not
          // needed for the overlap test.
          String entryPeriod = entry.substring( 0, entry.indexOf( "," ) );

          TimePeriod localPeriod = TimePeriod.parse( entryPeriod );


          periods.add( localPeriod );

        }

        if( !periods.trueOverlap( period ) ) {
          String entry = period.toString() + "," + resourceName + "," + status;
          data.add( new Value( entry ) );
          sheet.set( (int)x, y, new Cell( data.toString( true ) ) );
          return;
        }


      } catch( Exception e ) {
      }

      y++;

    }



    Collection data = new Collection( application );

    String entry = period.toString() + "," + resourceName + "," + status;
    try {
      data.add( new Value( entry ) );
    } catch( Exception e ) {
    }

    sheet.set( (int)x, y, new Cell( data.toString( true ) ) );


  }




  /**
   * The image height is the time-scale height plus (lineCount + 5) text lines; the extra lines
   * hold the status legend that drawLegend places below the lanes. For example, LineHeight 10 with
   * 3 lanes gives 40 + 80 = 120 pixels.
   */
  public File createImage( String filename ) {

    int width = parameters.intValue( "Width" );
    int rowHeight = 2 * parameters.intValue( "LineHeight" );

    int textHeight = parameters.intValue( "LineHeight" );

    ImageMaker imageMaker = new ImageMaker();

    int lineCount = 0;

    // Each sheet other than default and message occupies getMaxY()+1 image rows. The legend and drawing loops below
    // must use the same count.
    for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {
      String name = spreadSheet.getWorksheetName( i );
      if( !name.equals( "default" ) && !name.equals( "message" ) ) {
        spreadSheet.selectWorksheet( name );
        lineCount += spreadSheet.getMaxY() + 1;
      }
    }

    // prepare the begin and the end of the time interval in a date-object
    DateTime begin = parameters.dateTimeValue( "Start" );
    DateTime end = parameters.dateTimeValue( "End" );

    int timeScaleHeight = 4 * textHeight;

    try {
      imageMaker.createImage( width, timeScaleHeight + ( lineCount + 4 + 1 ) * textHeight, filename );
    } catch( java.lang.NullPointerException e ) {
      application.handleException( new java.lang.NullPointerException( "Unable to create Image" ) );
    }


    // The name column starts below the time scale and spans one text line per lane.
    TimeLegend resourceList = new TimeLegend( imageMaker, 0, timeScaleHeight, lineCount * textHeight );
    int localRow = 0;



    // collect the names of all worksheets except the default and message sheets
    Collection sheets = new Collection( application );
    Sorting s = new Sorting( application );
    sheets.sort( s );


    // Both loops below iterate this one collection, so the legend rows and the drawn lanes come
    // out in the same sheet order.
    for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {
      String name = spreadSheet.getWorksheetName( i );
      if( !name.equals( "default" ) && !name.equals( "message" ) ) {
        try {
          sheets.add( new Value( name ) );
        } catch( Exception e ) {
        }
      }
    }


    for( int i = 0; i < sheets.size(); i++ ) {

      String name = sheets.get( i ).stringValue();
      spreadSheet.selectWorksheet( name );

      if( name.equals( "default" ) || name.equals( "message" ) ) continue;

      localRow++;

      spreadSheet.selectWorksheet( name );

      // Each sheet gets its name on its first lane and getMaxY blank entries, so it takes
      // getMaxY() + 1 rows, matching lineCount.
      resourceList.add( localRow, name, -1, 1 );

      for( int rows = 0; rows < spreadSheet.getMaxY(); rows++ ) {
        localRow++;
        resourceList.add( localRow, "", -1, 1 );
      }
    }


    // The width of the name column decides where the time scale and the lines begin horizontally.
    int resourceListWidth = resourceList.calculateWidth();

    new TimeScale( application, imageMaker, begin, end, resourceListWidth, -1, width - resourceListWidth, timeScaleHeight );


    TimeLines dataLines = new TimeLines( imageMaker, begin, end, resourceListWidth, timeScaleHeight, width - resourceListWidth, lineCount * textHeight, false );


    // This starts at 1 because the legend loop pre-increments from 0, so lane numbers match legend
    // rows.
    localRow = 1;


    for( int i = 0; i < sheets.size(); i++ ) {

      String name = sheets.get( i ).stringValue();
      spreadSheet.selectWorksheet( name );


      for( int y = 0; y <= spreadSheet.getMaxY(); y++ ) {

        // prepare the current timestamp of the current
        // column in the spreadsheet
        DateTime actualDay = new DateTime( begin );

        //  go through all the fields of the line
        for( int x = 0; x <= spreadSheet.getMaxX(); x++ ) {
          Cell c = spreadSheet.get( x, y );
          if( c != null ) {

            Collection data = null;

            try {
              data = CSVDocument.parseCollection( c.getString() );
            } catch( Exception e ) {
              actualDay.add( Calendar.HOUR_OF_DAY, 24 );
              continue;
            }


            for( int k = 0; k < data.size(); k++ ) {
              String data1 = data.get( k ).stringValue();
              // The period is taken before the first comma and the status after the last comma, so
              // commas inside a name survive: "<period>,Crane, north,geplant" yields the name
              // "Crane, north".
              String periodString = data1.substring( 0, data1.indexOf( "," ) );
              String nameString = data1.substring( data1.indexOf( "," ) + 1 );
              String statusType = nameString.substring( nameString.lastIndexOf( "," ) + 1 );
              nameString = nameString.substring( 0, nameString.lastIndexOf( "," ) );


              TimePeriod period = TimePeriod.parse( periodString, actualDay );

              dataLines.add( new TimeLines.Line( null, localRow, period.getStart(), period.getEnd(), getColor( statusType ), 0 ) );
            }
          }


          actualDay.add( Calendar.HOUR_OF_DAY, 24 );


        }

        localRow++;

      }


    }


    // The lines are drawn before the name column and the status legend.
    dataLines.draw();
    resourceList.draw();
    drawLegend( imageMaker, resourceListWidth, timeScaleHeight + lineCount * textHeight, textHeight );

    try {
      imageMaker.save();
    } catch( IOException e ) {
      application.handle( e );
    }


    return new File( filename );

  }


  /**
   * Draws two legend entries, each a textHeight square at x with its label 2 * textHeight to the
   * right, stepping down two text heights each time; the colours 1 and 12 match getColor.
   */
  protected void drawLegend( ImageMaker imageMaker, int x, int y, int textHeight ) {

    NiceColors niceColors = new NiceColors();

    y += ( 2 * textHeight );
    imageMaker.setColor( Color.black );
    imageMaker.drawString( "geplant", x + 2 * textHeight, y );
    imageMaker.setColor( niceColors.getColor( 1 ) );
    imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );
    y += ( 2 * textHeight );
    imageMaker.setColor( Color.black );
    imageMaker.drawString( "erfaßt", x + 2 * textHeight, y );
    imageMaker.setColor( niceColors.getColor( 12 ) );
    imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );

  }


  /**
   * Maps the status strings written by evaluate to NiceColors indices; any other string gets 0.
   */
  protected int getColor( String name ) {
    if( name.equals( "geplant" ) )
      return 1;
    if( name.equals( "erfaßt" ) )
      return 12;
    return 0;
  }


  /**
   * The image is created here from parameters, so this needs evaluate to have run first; the file
   * name is derived from the same parameters.
   */
  public void format( DocumentWriter output ) {


    Text title = new Text( getTitle() );
    title.setBold( true );
    output.add( title );
    output.add( new DocumentWriter.Space() );

    String filename = ChartUtils.getDefaultImageFileName( parameters );

    setImage( createImage( filename ) );
    output.add( new Image( filename ) );
    ChartUtils.addWorksheet( this, output, null, "default" );
    ChartUtils.addDefaultParameterInfo( this, output );


  }


  public void registerChart() {
    ChartRegistry.registerChart( "EmployeeChart", "PerformResourceUsageChart", this.getClass() );
  }

}
