/*
 * Turns Resource documents into a day-by-day schedule and renders it as an HTML table or as a
 * timeline image. evaluate loads and sorts the resources, writes one summary row per resource into
 * the "default" worksheet, and spreads each resource's time range over a worksheet named after its
 * Type. In those worksheets each column is a day counted from the chart start, and each cell packs
 * non-overlapping "period,name" entries. The chart Start and End are kept in a "data" worksheet,
 * and the colors vector records display names in the order they first appear. createImage and
 * drawLegend read both, so evaluate must run first on the same instance.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartBase;
import com.infodesire.v20.chart.ChartInputDataFilter;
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
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

  public class ResourceChart extends ChartBase {
    
    // ========================================================================
    // Attributes
    // ========================================================================
    /**
     * Handles all colors that should be used.
     */
    protected Vector colors;
    
    // ========================================================================
    // Public Constructors
    // ========================================================================
    public ResourceChart( Application application ) {
      // The input filter pairs a ResourceChartFilter with the ResourceChart.xml config read from
      // the directory named by the ApplicationPath system property.
      super( application, new ChartInputDataFilter( application, 
                                                    new ResourceChartFilter( application ), 
                                                    application.getSystemProperty( "ApplicationPath" ).stringValue() 
                                                      + "/config/charts/ResourceChart.xml" 
                                                  ) 
           );
    }
    
      
    
    // ========================================================================
    // Chart-Methods
    // ========================================================================
    protected void generateFieldIDs() {
      // These are the columns of the summary rows on the default worksheet, registered in this
      // order through addField; evaluate writes to them by name through setFieldValue.
      addField( "Type" );
      addField( "Description" );
      addField( "From" );
      addField( "Till" );
      addField( "Project" );
      addField( "Employee" );
      addField( "Motiv" );
      addField( "Response" );
      addField( "Reach" );
      // Note is registered with the explicit ID -1 rather than through addField, between Reach and
      // Resource.
      setFieldID( "Note", -1 );
      addField( "Resource" );
    }

    
    /**********************************************************************************
     * 	
     * Erstellt den Chart
     *
     **********************************************************************************
     */
    public SpreadSheet evaluate( Document parameters ) {
      // The source data comes through the input filter; its "Resource" entry, when present, is
      // used instead of loading every Resource document.
      Hashtable data = getSourceData( parameters );
      // The vector is reset on each run so that color indices and the legend reflect only the
      // resources of this chart.
      colors = new Vector();
      SpreadSheet s = new SpreadSheet();
      s.setWorksheetProperty( "BORDER", "1" ); // default: Border of 1
      CollectionDocument resources = (CollectionDocument) data.get( "Resource" );
// try to sort the resources
      Sorting sorting = new Sorting( application );
      // Sorting by Type first keeps each type together, which the lastType check relies on to
      // print the type once per group; within a type, earlier starts come first and, on equal
      // starts, later ends come first.
      sorting.sort( "Type", true );
      sorting.sort( "DateStart", true );
      sorting.sort( "DateEnd", false );
      sorting.sort( "Project", true );
      // Without filtered input, all Resource documents are queried with the same sort order.
      if ( resources == null ) {
        Query q = new Query();
        q.setDocumentType( "Resource" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.setSorting( sorting );
        resources = application.performQuery( q );
      } else {
        resources.sort( sorting );
      }
      String lastType = null;
      for ( int i = 0; i < resources.getDocumentCount(); i++ ) {
        DocumentLink resourceLink = resources.getDocumentLink( i );
        try {
          // lastType is threaded through each call so only the first row of a Type group shows the
          // type; an exception on one resource is reported and the loop continues with the next.
          lastType = evaluate( s, application.getDocument( resourceLink ), lastType, parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );
        } catch ( Exception ex ) { application.handleException( ex ); }
      }
      // generateHeaderLine works on the selected worksheet, so default is selected again after the
      // per-type worksheets were used.
      s.selectWorksheet( "default" );
// -- Making headerline
      generateHeaderLine( s );
// -- Adding the 'data'-Worksheet
      s.selectWorksheet( "data" );
      // Start and End are stored as strings in the data worksheet at (0,0) and (1,0), where
      // createImage reads them back.
      s.set( 0, 0, new Cell( parameters.stringValue( "Start" ) ) );
      s.set( 1, 0, new Cell( parameters.stringValue( "End" ) ) );
 
      return s;
    }

    
    
    
    /**********************************************************************************
     * 	
     * Adds the documents content to the SpreadSheet at the next free row
     * @param   sheet SpreadSheet -> The SpreadSheet with the data
     * @param   resource Document -> the document containing the data
     * @param   lastType String -> the last type of resource
     * @param   begin DateTime -> begin of the chart
     * @param   end DateTime -> end of the chart
     * @return  the type of this single resource
     **********************************************************************************
     */
    protected String evaluate( SpreadSheet sheet, Document resource, String lastType, DateTime begin, DateTime end ) {
      // xStart and xEnd are day columns counted from the chart start.
      long xStart, xEnd;
      sheet.selectWorksheet( "default" );
      // Each resource gets the next free row of the default worksheet.
      int row = sheet.getMaxY() + 1;
      // Type is printed only when it differs from the previous row's, so with the Type-first sort
      // it heads each group.
      if ( lastType == null || !lastType.equals( resource.stringValue( "Type" ) ) )
        setFieldValue( sheet, "Type", row, resource.stringValue( "Type" ) );
          
      // Registers the display name so it has a color index in first-seen order even before
      // createImage runs.
      getColor( resource.getDisplayName() );
      setFieldValue( sheet,"From", row,resource.stringValue( "DateStart" ) );
      setFieldValue( sheet, "Till", row, resource.stringValue( "DateEnd" ) );
      setFieldValue( sheet, "Description", row, resource.stringValue( "Description" ) );
      setFieldValue( sheet, "Resource", row, resource.stringValue( "Resource" ) );
      // Optional fields are written only when present; otherwise those cells stay empty.
      if ( resource.stringValue( "Note" ) != null ) {
        setFieldValue( sheet, "Note", row, resource.stringValue( "Note" ) );
      }
      if ( resource.stringValue( "Motiv" ) != null ) {
        setFieldValue( sheet, "Motiv", row, resource.stringValue( "Motiv" ) );
      }
      if ( resource.stringValue( "Reach" ) != null ) {
        setFieldValue( sheet, "Reach", row, resource.stringValue( "Reach" ) );
      }
      if ( resource.stringValue( "Response" ) != null ) {
        setFieldValue( sheet, "Response", row, resource.stringValue( "Response" ) );
      }

// Add project data
      if ( resource.collectionValue("Project").size() != 0 ) {
        ItemString projectString = new ItemString( "\n" );
        Collection projects = resource.collectionValue( "Project" );
        for ( int i = 0; i < projects.size(); i++ ) {
          DocumentLink projectLink = projects.get( i ).documentLinkValue();
          projectString.add( application.getCaption( projectLink, false ) );
        }
        setFieldValue( sheet, "Project", row, projectString.toString() );
      }
// Add employee data
      if ( resource.collectionValue("Employee").size() != 0 ) {
        ItemString projectString = new ItemString( "\n" );
        Collection projects = resource.collectionValue( "Employee" );
        for ( int i = 0; i < projects.size(); i++ ) {
          DocumentLink projectLink = projects.get( i ).documentLinkValue();
          projectString.add( application.getCaption( projectLink, false ) );
        }
        setFieldValue( sheet, "Employee", row, projectString.toString() );
      }
      // Time ranges go into the worksheet named after the resource Type, with one column per day.
      sheet.selectWorksheet( resource.stringValue( "Type" ) );
      DateTime sheetStartDay = new Value( begin, (byte) 4 ).dateTimeValue();
      DateTime startDay = resource.dateValue( "DateStart" );
      // daysTill counts the days from the chart start to the resource start; a resource that began
      // before the chart start is clamped to column 0.
      xStart = sheetStartDay.daysTill( startDay );

      if ( xStart < 0 )
        xStart = 0;
      DateTime endDay = resource.dateValue( "DateEnd" );
      // The end column is clamped the same way, so a resource that also ends before the chart
      // start reaches column 0 through the single-day branch.
      xEnd = sheetStartDay.daysTill( endDay );
      if ( xEnd < 0 )
        xEnd = 0;
      String name = resource.getDisplayName();
      // When start and end fall on the same day, a single period runs from the start time to the
      // end time.
      if ( xStart == xEnd ) {
        // the resource is in planned within just one day
        TimePeriod period = new TimePeriod( resource.timeValue( "DateStart" ), resource.timeValue( "DateEnd" ) );
        addPeriod( sheet, xStart, period, name );
      } else {
        // In the multi-day case, the first day runs from the start time to the next midnight, the
        // inner days cover whole days, and the last day runs from midnight to the end time. For
        // example, a start on day 2 at 10:00 and an end on day 4 at 14:00 give column 2
        // 10:00–24:00, column 3 00:00–24:00 and column 4 00:00–14:00.
        TimePeriod period = new TimePeriod( resource.timeValue( "DateStart" ), resource.timeValue( "DateStart" ) );
        // 1st day
        try {
          // The end is truncated to midnight and moved one day ahead so the first-day period ends
          // at the following midnight; if this fails, the exception is ignored and the period
          // keeps its previous end.
          DateTime endTime = period.getEnd();
          endTime.set( Calendar.HOUR_OF_DAY, 0 );
          endTime.set( Calendar.MINUTE, 0 );
          endTime.set( Calendar.SECOND, 0 );
          endTime.set( Calendar.MILLISECOND, 0 );
          endTime.add( Calendar.DAY_OF_YEAR, 1 );
          period.setEnd( endTime );
        } catch ( Exception ex ) {
        }
        addPeriod( sheet, xStart, period, name );
        // in between
        try {
          // Only the start changes for the inner days; the end stays at the midnight set above.
          period.setStart( new DateTime( "00:00" ) );
        } catch ( Exception ex ) {
        }
        for ( long x = xStart + 1; x < xEnd; x++ ) {
          addPeriod( sheet, x, period, name );
        }
        // last day
        DateTime dateEnd = resource.timeValue( "DateEnd" );
        // An end exactly at midnight adds nothing to the last column, because the previous column
        // already runs up to midnight.
        if ( dateEnd.get( Calendar.HOUR_OF_DAY ) != 0
          || dateEnd.get( Calendar.MINUTE ) != 0
          || dateEnd.get( Calendar.SECOND ) != 0
          || dateEnd.get( Calendar.MILLISECOND ) != 0
          ) {
          period.setEnd( resource.timeValue( "DateEnd" ) );
          addPeriod( sheet, xEnd, period, name );
        }
      }
      
      // The returned type becomes lastType for the next resource.
      return resource.stringValue( "Type" );
    }
    
    /**
     * Adds period for resource with name into sheet at column x
     * @param   sheet SpreadSheet -> data container
     * @param   x long -> column number
     * @param   period TimePeriod -> time when the resource named will be needed
     * @param   resourceName String -> name the resource will be on the TimePeriod
     */
    protected void addPeriod( SpreadSheet sheet, long x, TimePeriod period, String resourceName ) {
      // The rows of a day column act as lanes: the period goes into the first existing row whose
      // entries it does not truly overlap, otherwise into a new row.
      int y = 0;
      Cell c = sheet.get( (int) x, y );
      while ( c != null ) {
        String dataString = c.getString();
        try {
          // A cell holds a CSV collection of "period,name" strings; only the part before the first
          // comma is parsed back into a TimePeriod.
          Collection data = CSVDocument.parseCollection( dataString );
          TimePeriods periods = new TimePeriods();
          for ( int i = 0; i < data.size(); i++ ) {
            String entry = data.get( i ).stringValue();
            String entryPeriod = entry.substring( 0, entry.indexOf( "," ) );
            TimePeriod localPeriod = TimePeriod.parse( entryPeriod );
            periods.add( localPeriod );
          }
          // For example, a row holding 09:00–12:00 rejects 10:00–11:00, which moves on to the next
          // row, while 13:00–14:00 is appended to the same row.
          if ( !periods.trueOverlap( period ) ) {
            String entry = period.toString() + "," + resourceName;
            data.add( new Value( entry ) );
            sheet.set( (int) x, y, new Cell( data.toString( true ) ) );
            return;
          }
        } catch ( Exception ex ) {
        }
        // A cell that fails to parse is skipped, and the next row is tried.
        y++;
        c = sheet.get( (int) x, y );
      }
      // This point is reached at the first empty cell in the column, which becomes a new row
      // holding just this entry.
      Collection data = new Collection( application );
      String entry = period.toString() + "," + resourceName;
      try { data.add( new Value( entry ) ); } catch( Exception ex ) {}
      sheet.set( (int) x, y, new Cell( data.toString( true ) ) );
    }
    


    /**
     * Colors the first row and the first column of the default worksheet
     *
     * @param   data SpreadSheet -> The data that should be colorized
     */
    public void colorize( SpreadSheet data ) {
      // Every cell in row 0 and column 0 gets the background color; missing cells are created
      // empty so the colored band has no gaps.
      data.selectWorksheet( "default" );
String property = "#8bc5c5";
      for ( int i = 0; i <= data.getMaxX(); i++ ) {
        Cell cell = data.get( i, 0 );
        if ( cell == null ) {
          cell = new Cell( "" );
          data.set( i, 0, cell );
        }
        cell.setProperty( "BGCOLOR", property );
      }
      for ( int i = 0; i <= data.getMaxY(); i++ ) {
        Cell cell = data.get( 0, i );
        if ( cell == null ) {
          cell = new Cell( "" );
          data.set( 0, i, cell );
        }
        cell.setProperty( "BGCOLOR", property );
      }
    }
    
    /**
     * Generates a report of the content of the SpreadSheet
     */
    public void createHTML( SpreadSheet sheet, PrintWriter writer ) {
      // Only the default summary worksheet is written as HTML; the per-type day worksheets feed
      // the image only.
      sheet.selectWorksheet( "default" );
      sheet.beginHTML( writer );
      sheet.createHTML( writer );
      sheet.endHTML( writer );
    }
    
    /**
     * Generates the chart image into the given file
     */
    public void createImage( SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight ) {
      ImageMaker imageMaker = new ImageMaker();
      int lineCount = 0;
      // Counts the rows of all per-type worksheets, which sets the height of the timeline area.
      for ( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
        String name = sheet.getWorksheetName( i );
        if  ( !name.equals( "default" ) && !name.equals( "data" ) ) {
          sheet.selectWorksheet( name );
          lineCount += sheet.getMaxY() + 1;
        }
      }
      sheet.selectWorksheet( "data" );
      
      // Relies on evaluate having stored begin and end in the data worksheet.
      DateTime begin = new Value( sheet.get( 0, 0 ).getString() ).dateTimeValue();
      DateTime end = new Value( sheet.get( 1, 0 ).getString() ).dateTimeValue();
      // The time scale takes four text lines at the top.
      int timeScaleHeight = 4 * textHeight;
      try {
        // The height is the scale, plus one text line per timeline row, two per legend entry
        // (drawLegend steps by 2 * textHeight), plus one more. For example, textHeight 10, 6 rows
        // and 3 colors give 40 + (6 + 6 + 1) * 10 = 170.
        imageMaker.createImage( width, timeScaleHeight + ( lineCount + 2 * colors.size() + 1 ) * textHeight, filename );
      }
      catch( NullPointerException ex ) {
        application.handleException( new NullPointerException( "Unable to create Image" ) );
        return;
      }
      TimeLegend resourceList = new TimeLegend( imageMaker, 0, timeScaleHeight, lineCount * textHeight );
      
      int row = 0;
      // Worksheet names other than default, message and data are collected into a Collection that
      // was given a Sorting, and both passes below walk it in that order.
      Collection sheets = new Collection( application );
      // sort sheet names
      Sorting s = new Sorting( application );
      sheets.sort( s );
      for ( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
        String name = sheet.getWorksheetName( i );
        if  ( !name.equals( "default" ) && !name.equals( "message" ) && !name.equals( "data" ) ) {
          try { sheets.add( new Value( name ) ); } catch( Exception ex ) {}
        }
      }
      for ( int i = 0; i < sheets.size(); i++ ) {
        String name = sheets.get( i ).stringValue();
        sheet.selectWorksheet( name );
        row++;
        sheet.selectWorksheet( name );
        // The type name labels the first row of its worksheet, and blank labels follow for the
        // remaining getMaxY rows, so each worksheet takes getMaxY + 1 rows, as counted in
        // lineCount.
        resourceList.add( row, name, -1, 1 );
        for ( int rows = 0; rows < sheet.getMaxY(); rows++ ) {
          row++;
          resourceList.add( row, "", -1, 1 );
        }
      }
      int resourceListWidth = resourceList.calculateWidth();
      new TimeScale( application, imageMaker, begin, end, resourceListWidth, -1, width - resourceListWidth, timeScaleHeight );
      
      TimeLines dataLines = new TimeLines( imageMaker, begin, end, resourceListWidth, timeScaleHeight, width - resourceListWidth, lineCount * textHeight, false );
      
      // Rows start at 1 to match the labels added above.
      row = 1;
      for ( int i = 0; i < sheets.size(); i++ ) {
        String name = sheets.get( i ).stringValue();
        sheet.selectWorksheet( name );
        int y = 0;
        while ( y <= sheet.getMaxY() ) {
          // Each row starts again at the chart begin, and day advances by one per column, so
          // column x maps to begin plus x days.
          DateTime day = new DateTime( begin );
          int x = 0;
          while ( x <= sheet.getMaxX() ) {
            Cell c = sheet.get( x, y );
            cell:
            if ( c != null ) {
              Collection entries = null;
              try {
                entries = CSVDocument.parseCollection( c.getString() );
              } catch ( Exception ex ) {
                // unparsable cell: skip it
                break cell;
              }
              for ( int entry = 0; entry < entries.size(); entry++ ) {
                String data = entries.get( entry ).stringValue();
                String periodString = data.substring( 0, data.indexOf( "," ) );
                String nameString = data.substring( data.indexOf( "," ) + 1 );
                // The stored period is parsed relative to the day of its column, and the name
                // after the comma picks its color index through getColor.
                TimePeriod period = TimePeriod.parse( periodString, day );
                dataLines.add( new TimeLines.Line( null, row, period.getStart(), period.getEnd(), getColor( nameString ), 0 ) );
              }
            }
            x++;
            day.add( Calendar.DAY_OF_YEAR, 1 );
          }
          y++;
          row++;
        }
      }
      // The timelines, the labels and the color legend below the timeline area are drawn before
      // the image is saved; a save failure is only logged.
      dataLines.draw();
      
      resourceList.draw();
      drawLegend( imageMaker, resourceListWidth, timeScaleHeight + lineCount * textHeight, textHeight );
      
      try {
        imageMaker.save();
      }
      catch ( IOException ex ) {
        application.log( ex );
      }
    }
    
    /**
     * Draws the legend on the SpreadSheet
     * @param   imageMaker ImageMaker -> the ImageMaker to draw the legend
     * @param   x int -> x-Position of legend
     * @param   y int -> y-Position of legend
     * @param   textHeight int -> the quadratics used in the legend
     */
    protected void drawLegend ( ImageMaker imageMaker, int x, int y, int textHeight ) {
      // Entry i is drawn with NiceColors color i, the same index getColor handed out for that
      // name. Each entry sits 2 * textHeight below the previous one, with its label to the right
      // of a filled square.
      NiceColors niceColors = new NiceColors();
      for ( int i = 0; i < colors.size(); i++ ) {
        y += 2 * textHeight;
        imageMaker.setColor( Color.black );
        imageMaker.drawString( (String) colors.elementAt( i ), x + 2 * textHeight, y );
        imageMaker.setColor( niceColors.getColor( i ) );
        imageMaker.fillRect( x, y - textHeight , textHeight, textHeight);
      }
    }
    
    /**
     * returns the color of the given type
     * @param   name String -> name of resource
     * @return  int position of the color in the colors Collection
     */
    protected int getColor( String name ) {
      // A linear search by name; a new name is appended, so indices follow first appearance and
      // stay fixed for the rest of the run.
      for ( int i = 0; i < colors.size(); i++ )
        if ( ( (String) colors.elementAt( i ) ).equals( name ) )
          return i;
      // no color defined until now -> add new color
      colors.addElement( name );
      return colors.size() - 1;
    }
  }
