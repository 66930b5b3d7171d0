/*
 * Builds a marketing report from Resource documents as HTML, with one table per month. evaluate
 * sorts the resources by start and end and sends each to the worksheet of its start month via
 * selectSheet, which adds title and headline rows to a new worksheet. Each resource then gets a
 * row of date, project, media and reach. The report period and product list are stored in the
 * default worksheet, where createHTML reads them back for the title before writing each month
 * table under a logo. Colorizing and image output do nothing here.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartBase;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;

  public class ResourceChart_MarketingReport extends ChartBase {
    
    // ========================================================================
    // Public Constructors
    // ========================================================================
    public ResourceChart_MarketingReport( Application application ) {
      // Uses the same filter and ResourceChart.xml config as ResourceChart, so both charts receive
      // the same input data.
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
      // This is the column order of each month table; it matches the headline cells set up in
      // selectSheet.
      addField( "Date" );
      addField( "Projects" );
      addField( "Media" );
      addField( "Reach" );
    }

    
    /**********************************************************************************
     * 	
     * Erstellt den Chart
     *
     **********************************************************************************
     */
    public SpreadSheet evaluate( Document parameters ) {
      Hashtable data = getSourceData( parameters );
      SpreadSheet s = new SpreadSheet();
      s.setWorksheetProperty( "BORDER", "1" ); // default: Border of 1
      CollectionDocument resources = (CollectionDocument) data.get( "Resource" );
// try to sort the resources
      Sorting sorting = new Sorting( application );
      // Both keys sort ascending, so rows within a month appear in start order, with ties broken
      // by the earlier end.
      sorting.sort( "DateStart", true );
      sorting.sort( "DateEnd", true );
      // Without a filtered Resource collection, every Resource document is loaded in that order.
      if ( resources == null ) {
        Query q = new Query();
        q.setDocumentType( "Resource" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.setSorting( sorting );
        resources = application.performQuery( q );
      } else {
        resources.sort( sorting );
      }
      for ( int i = 0; i < resources.getDocumentCount(); i++ ) {
        DocumentLink resourceLink = resources.getDocumentLink( i );
        try {
          // A failing resource is reported and skipped; the rest are still added.
          evaluate( s, application.getDocument( resourceLink ) );
        } catch ( Exception ex ) { application.handleException( ex ); }
      }
      s.selectWorksheet( "default" );

      // Start, End and the product list go into the default worksheet at (0,0), (1,0) and (2,0);
      // empty strings replace missing dates so that createHTML always finds a cell there.
      if ( parameters.dateTimeValue( "Start" ) != null ) {
        s.set( 0, 0, new Cell( parameters.dateTimeValue( "Start" ).getDateString() ) );
      } else {
        s.set( 0, 0, new Cell( "" ) );
      }
      if ( parameters.dateTimeValue( "End" ) != null ) {
        s.set( 1, 0, new Cell( parameters.dateTimeValue( "End" ).getDateString() ) );
      } else {
        s.set( 1, 0, new Cell( "" ) );
      }
      // Products are joined with ", ", so A and B give "A, B"; with no products the cell is empty.
      ItemString products = new ItemString( ", " );
      Collection prodColl = parameters.collectionValue( "Products" );
      if ( prodColl != null ) {
        for ( int i = 0; i < prodColl.size(); i++ )
          products.add( prodColl.get( i ).stringValue() );
      }
      s.set( 2, 0, new Cell( products.toString() ) );
      
      return s;
    }

    
    
    
    /**********************************************************************************
     * 	
     * Adds the documents content to the SpreadSheet at the next free row
     * @param   sheet SpreadSheet -> The SpreadSheet with the data
     * @param   resource Document -> the document containing the data
     **********************************************************************************
     */
    protected void evaluate( SpreadSheet sheet, Document resource ) {
      // selectSheet must run first, because it picks the month worksheet and may add its three
      // headline rows, which moves the next free row.
      selectSheet( resource.dateTimeValue( "DateStart" ), sheet );
      int row = sheet.getMaxY() + 1;
      
      String dateBegin = resource.dateTimeValue( "DateStart" ).getDateString();
      String dateEnd = resource.dateTimeValue( "DateEnd" ).getDateString();
      String dateString = "";
      // A single date is shown when start and end fall on the same day, otherwise a range of the
      // form "start - end".
      if ( dateBegin.equals( dateEnd ) ) {
        dateString = dateBegin;
      } else {
        dateString = dateBegin + " - " + dateEnd;
      }
      Cell dateCell = new Cell( dateString );
      dateCell.setProperty( "ALIGN", "RIGHT" );
      // The date is set as its own Cell rather than through setFieldValue so it can carry right
      // alignment.
      sheet.set( getFieldID( "Date" ), row, dateCell );
      
      // Only a single Project link is read here, and only its caption is shown.
      if ( resource.documentLinkValue( "Project" ) != null ) {
        setFieldValue( sheet, "Projects", row, application.getCaption( resource.documentLinkValue( "Project" ), false ) );
      }
      setFieldValue( sheet, "Media", row, resource.stringValue( "Type" ) );
      setFieldValue( sheet, "Reach", row, resource.stringValue( "Reach" ) );
    }

    
    /**
     * Selects the worksheet of the month of the given time and sets up its headlines if it is new
     * @param   time DateTime -> time whose month selects the worksheet
     * @param   sheet SpreadSheet -> data container
     */
    protected void selectSheet( DateTime time, SpreadSheet sheet ) {
      String monthString = null;
      // Calendar.MONTH is zero-based, so 0 is January and 11 is December.
      int month = time.get( Calendar.MONTH );
      switch ( month ) {
        case 0: monthString = "January";
          break;
        case 1: monthString = "February";
          break;
        case 2: monthString = "March";
          break;
        case 3: monthString = "April";
          break;
        case 4: monthString = "May";
          break;
        case 5: monthString = "June";
          break;
        case 6: monthString = "July";
          break;
        case 7: monthString = "August";
          break;
       case 8: monthString = "September";
          break;
        case 9: monthString = "October";
          break;
        case 10: monthString = "November";
          break;
        case 11: monthString = "December";
          break;
      }
      int year = time.get( Calendar.YEAR );
      DateTime now = application.now();
      String sheetName = "";
      // The month containing the current date is marked as still in plan in its title.
      if ( now.get(Calendar.MONTH ) == month && now.get(Calendar.YEAR) == year ) {
        sheetName = "In plan: ";
      }
      sheetName += monthString + " " + year;
      String sheetNameInternal = "";
      // The internal worksheet name is the year and the zero-based month, so a May date gives
      // "<year>/4"; it groups rows by month, while the display name goes only into the title cell.
      sheetNameInternal += year + "/" + month;
      sheet.selectWorksheet( sheetNameInternal );
      int row = sheet.getMaxY() + 1;
      // Headlines are added only when the worksheet reports a getMaxY of 0, which the code treats
      // as a worksheet not yet filled. Afterwards rows 0 to 2 hold the title, the headlines and a
      // grey separator, so data starts at row 3.
      if ( row == 1 ) {
        sheet.setWorksheetProperty( "BORDER", "1" ); // default: Border of 1
        Cell monthCell = new Cell( sheetName );
        monthCell.setProperty( "FONT.STYLE", "BOLD" );
        monthCell.setProperty( "FONT.SIZE", "+2" );
        // The title spans three columns, which leaves column 3 of row 0 free for the logo
        // placeholder.
        monthCell.setProperty( "COLSPAN", "3" );
        sheet.set( 0, 0, monthCell );
// Setting up headlines
        sheet.set( 3, 0, new Cell( "&nbsp;" ) ); // For Logo 
        Cell c01 = new Cell( "Date of issue / happening" ); c01.setProperty( "FONT.STYLE", "BOLD" );c01.setProperty( "FONT.SIZE", "+1" );
        Cell c11 = new Cell( "Projects" ); c11.setProperty( "FONT.STYLE", "BOLD" );c11.setProperty( "FONT.SIZE", "+1" );
        Cell c21 = new Cell( "Media" ); c21.setProperty( "FONT.STYLE", "BOLD" );c21.setProperty( "FONT.SIZE", "+1" );
        Cell c31 = new Cell( "Reach" ); c31.setProperty( "FONT.STYLE", "BOLD" );c31.setProperty( "FONT.SIZE", "+1" );
        sheet.set( 0, 1, c01 ); sheet.set( 1, 1, c11 ); sheet.set( 2, 1, c21 ); sheet.set( 3, 1, c31 );
// Setting up first breaking line 
        Cell c02 = new Cell( "&nbsp;" ); Cell c12 = new Cell( "&nbsp;" ); Cell c22 = new Cell( "&nbsp;" ); Cell c32 = new Cell( "&nbsp;" );
        c02.setProperty( "BGCOLOR", "a0a0a0" );c12.setProperty( "BGCOLOR", "a0a0a0" );c22.setProperty( "BGCOLOR", "a0a0a0" );c32.setProperty( "BGCOLOR", "a0a0a0" );
        sheet.set( 0, 2, c02 ); sheet.set( 1, 2, c12 ); sheet.set( 2, 2, c22 ); sheet.set( 3, 2, c32 );
      }
      
    }

    /**
     * No colorizing for this report
     *
     * @param   data SpreadSheet -> The data that should be colorized
     */
    public void colorize( SpreadSheet data ) {
    }
    
    /**
     * Generates a report of the content of the SpreadSheet
     */
    public void createHTML( SpreadSheet sheet, PrintWriter writer ) {
      // Reads the period and products stored by evaluate; the products text is escaped before
      // output.
      sheet.selectWorksheet( "default" );
      String begin = sheet.get( 0, 0 ).getString();
      String end = sheet.get( 1, 0 ).getString();
      String products = sheet.get( 2, 0 ).getString();
      writer.print( "<font size=+3>Marketing report " );
      if ( begin != null && !begin.equals( "" ) ) {
        writer.print( begin + " " );
      }
      if ( end != null && !end.equals( "" ) ) {
        writer.print( "- " + end );
      }
      writer.println( "<br>" + escapeHtml( products ) + "</font><br>" );
      // Every worksheet except default is a month table; the names are gathered into a Collection
      // given a Sorting and written in that collection's order.
      Collection sheetNames = new Collection( application );
      Sorting sorting = new Sorting( application );
      sheetNames.sort( sorting );
      for( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
        String sheetName = sheet.getWorksheetName( i );
        if ( !sheetName.equals( "default" ) ) {
          try { sheetNames.add( new Value( sheetName ) ); } catch ( Exception ex ) {}
        }
      }
      // The logo path is built from the ImageAlias system property and is repeated above every
      // month table.
      String imageAlias = application.getSystemProperty( "ImageAlias" ).stringValue();
      String imageName  = "/" + imageAlias + "/" + "logoCompany.gif";
      for( int i = 0; i < sheetNames.size() ; i++ ) {
        sheet.selectWorksheet( sheetNames.get( i ).stringValue() );
        writer.println( "<img align=right src=\"" + imageName + "\"></img><br>" );
        sheet.createHTML( writer );
      }
    }
    
    /**
     * Encodes the given plain text for output in HTML
     * @param   text String -> plain text
     * @return  the text with HTML special characters encoded
     */
    private static String escapeHtml( String text ) {
      // null passes through unchanged.
      if ( text == null ) {
        return null;
      }
      StringBuffer sb = new StringBuffer( text.length() );
      for ( int i = 0; i < text.length(); i++ ) {
        char ch = text.charAt( i );
        // The five HTML-special characters are replaced by entities, so "A&B" becomes "A&amp;B";
        // every other character is copied as is.
        switch ( ch ) {
          case '<': sb.append( "&lt;" ); break;
          case '>': sb.append( "&gt;" ); break;
          case '&': sb.append( "&amp;" ); break;
          case '"': sb.append( "&quot;" ); break;
          case '\'': sb.append( "&#39;" ); break;
          default: sb.append( ch );
        }
      }
      return sb.toString();
    }

    /**
     * No image for this report
     */
    public void createImage( SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight ) {
    }
    
  }
