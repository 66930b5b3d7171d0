/*
 * Builds a proof-of-hours timesheet for an invoice document, with one worksheet and one RTF page
 * per employee, and then offers the file for download. timeSheet reads the invoice lines whose
 * source is a job with an employee. For each such line it records a per-job rate, collects the
 * job's time trackings within the invoice date range under the employee's display name, and sums
 * the employee's rounded line amounts. A second pass writes the sorted rows and the totals into a
 * SpreadSheet. createRTF then opens the shared iTextDocument and has createRTF_PDF render each
 * worksheet as a table, reading the maps that timeSheet filled, so timeSheet must run first.
 */
package de.norvovex.charts.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.rtf.RtfWriter;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * All working state lives in instance fields that each timeSheet call resets, so one instance
 * should not serve two runs at the same time.
 */
public class InvoiceSicnum_TimeSheet {


  /**
   * Set by the constructor and used for logging in createRTF and addTextLineToRTF_PDF. timeSheet
   * itself works with the application passed to it, and createRTF_PDF uses the document's
   * application.
   */
  protected Application application;
  /**
   * The invoice document of the current run. createRTF_PDF reads its InvoiceAmount and its dates
   * after timeSheet has stored it.
   */
  protected com.infodesire.v20.document.Document document;

  /**
   * Maps an employee display name to the CollectionDocument of that employee's trackings. Being a
   * TreeMap, it gives both the sheet pass and the RTF pass the same ascending name order.
   */
  protected TreeMap employeeTrackingsMap;
  /**
   * Maps an employee display name to a Double holding the sum of that employee's line amounts,
   * each rounded to two decimals. The displayed fee total is taken from here.
   */
  protected Hashtable netAmountsHT;

  /**
   * Maps the job's "Job" string to a Double hourly rate. When several lines share a job, the rate
   * from the last line wins.
   */
  protected Hashtable jobPricesHT;
  /**
   * Maps an employee display name to working hours per day. The last job line seen for that
   * employee wins.
   */
  protected Hashtable workingHoursDayHT;

  /**
   * Tolerance on the line amount when testing whether it equals the job's hourly price times the
   * hours. A RoundingTolerance customization value replaces it.
   */
  protected double checkDiff = 0.02;



  /**
   * The constructor only stores the application; the maps stay null until timeSheet runs.
   */
  public InvoiceSicnum_TimeSheet( Application application ) {

    this.application = application;

  }


  /**
   * @param document Instanz des InvoiceSicnum-Dokument
   */
  public void timeSheet( com.infodesire.v20.document.Document document, Projectile projectile, 
    Application application ) throws ApplicationException {
  
    // If the customization exists and has a non-null RoundingTolerance, that value replaces the
    // default of 0.02. Otherwise the field keeps its current value.
    com.infodesire.v20.document.Document config = projectile.getCustomization( "Projectile" );
    if( config!=null ) {
      if( config.hasValue( "RoundingTolerance" ) && (!config.getValue( "RoundingTolerance" ).isNull()) )
        checkDiff = config.doubleValue( "RoundingTolerance" );
    }
  
    
    // Stored here because createRTF_PDF reads the invoice amount and the dates later, after
    // timeSheet has passed control to createRTF.
    this.document = document;
    // This cache is handed to Job.getHourlyPriceExternal for each job line.
    ComputationCache recalculateCache = projectile.getRecalculateCache();

    // Each employee gets a worksheet in this sheet, named after them, during the second pass.
    SpreadSheet sheet = new SpreadSheet(); // Hauptdokument

    InvoiceHeader invUtil = new InvoiceHeader( document );
    DocumentLink prjUID = document.documentLinkValue( "Project" );
    application.getCaption( prjUID, false );

    // The project gives the customer, whose Customer1 value fills the customer column of every
    // row.
    Project prjUtil = projectile.createProject( invUtil.getProjectDocument() );

    com.infodesire.v20.document.Document customerDoc = null;
    String customerName = "";
    // Without a customer document, customerName stays empty and the customer cells show blank
    // text.
    customerDoc = prjUtil.getCustomer();
    if( customerDoc!=null ) customerName = customerDoc.stringValue( "Customer1" );
      
    CollectionDocument lines = invUtil.getLines();

    // Maps a job string to the hours added to each of that job's billable tracked entries. It is
    // filled only when tracked and billed hours differ.
    Hashtable additionHT = new Hashtable();

    // The four maps are replaced on every call, so results from an earlier invoice do not leak
    // into this one.
    employeeTrackingsMap = new TreeMap();
    netAmountsHT = new Hashtable();

    jobPricesHT = new Hashtable();
    workingHoursDayHT = new Hashtable();

      
     double trackedHourDouble = 0.0;
     double addition = 0.0;
     int trackedTimes = 0;     
     double jobHoursSum = 0.0;

     
     // bestimme Start- und Enddatum
     DateTime start = null;
     // A missing or null DateBegin leaves start null. The tracking query then has no lower date
     // bound; DateEnd works the same way for the upper bound.
     if( document.hasValue( "DateBegin" ) && (!document.getValue( "DateBegin" ).isNull()) )
       start = document.dateValue( "DateBegin" );
       
     DateTime end = null;
     if( document.hasValue( "DateEnd" ) && (!document.getValue( "DateEnd" ).isNull()) )
       end = document.dateValue( "DateEnd" );
     
     // 1. Hauptschleife
    for( int lineIndex=0; lineIndex<lines.getDocumentCount(); lineIndex++ ) {
      // Each invoice line may point through its Source link to a Job. Lines with any other source
      // type, or without one, add nothing to the sheet.
      com.infodesire.v20.document.Document line = lines.getDocument( lineIndex );

      // These counters are reset per line, so the addition computed below covers only this line's
      // job.
      trackedHourDouble = 0.0;
      addition = 0.0;
      trackedTimes = 0;
      
      com.infodesire.v20.document.Document sourceDoc = null;
      
      try {
        // A missing source document (DataNotFoundException) is ignored, and other failures go to
        // handleException. Either way sourceDoc stays null and the line is skipped.
        sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
      } catch( DataNotFoundException ex ) {
      } catch( DatastoreException ex ) {
        application.handleException( ex );
      } catch( AccessException ex ) {
        application.handleException( ex );
      }

      if( sourceDoc!=null ) {      
          
        String docType = sourceDoc.getType();
        
        // Only lines whose source is a Job with a set Employee take part. Their amounts alone make
        // up each employee's net amount.
        if( docType.equals( "Job" ) ) {

          if( !sourceDoc.getValue( "Employee" ).isNull() ) {

            // auf Job-Ebene muss der Stundensatz bei gleicher Hours-Anzahl genommen werden
            double hourDouble = line.doubleValue( "Hours" );
            // The line's own rate is amount divided by hours, for example 1000 / 8 = 125. Zero or
            // negative hours leave the rate at 0.
            double amountDouble = line.doubleValue( "AmountExternal" );
            
            double jobRate = 0.0;
            if( hourDouble > 0.0 ) jobRate = amountDouble / hourDouble;
                                    
            Job jobUtil = new Job( sourceDoc );
            double hourlyPriceExternal = 0.0;
            try {
            // If the price lookup fails, the error is logged and the price stays 0. The tolerance
            // test below then compares the amount with 0.
            hourlyPriceExternal = jobUtil.getHourlyPriceExternal( recalculateCache );
            } catch( DatastoreException ex ) {
              application.log( ex );
            }
            // If the line amount matches the job's hourly price times the hours within checkDiff,
            // the exact price is used. Example: price 95, hours 10.5, amount 997.49 gives a check
            // amount of 997.5 and a diff of 0.01 < 0.02. The rate becomes 95 instead of 997.49 /
            // 10.5.
            double checkAmount = hourlyPriceExternal * hourDouble;
            double diff = Math.abs( amountDouble - checkAmount );
            if( diff < checkDiff ) jobRate = hourlyPriceExternal;

  
                                  
            // The key is the job's string value, the same value each tracking's "Job" field is
            // looked up by in the second pass.
            jobPricesHT.put( sourceDoc.stringValue( "Job" ), new Double( jobRate ) );
            
            // Selects the TimeTracking documents of this job. A date condition is added for each
            // bound that is set.
            Query query = new Query();
            query.setDocumentType( "TimeTracking" );
            query.addQueryExpression( new QueryExpression( "Job",  (byte)0, sourceDoc.getValue( "Job" ) ) );
            if( start!=null ) query.addQueryExpression( new QueryExpression( "Date", (byte)5, new Value(start) ) );
            if( end!=null ) query.addQueryExpression( new QueryExpression( "Date", (byte)3, new Value(end) ) );
            
            // All of the job's trackings in the range are fetched, not only the ones this invoice
            // line was built from.
            CollectionDocument jobTrackings = application.performQuery( query );


            // The display name is the grouping key. Two employees with the same Name and FirstName
            // therefore share one worksheet, and a null name leaves this job out of the sheet
            // entirely.
            String employeeName = this.getEmployeeName( application, sourceDoc );
            if( employeeName!=null ) {
              
              // A fresh collection is used only for the first job of an employee; after that the
              // stored collection is reused and extended.
              CollectionDocument employeeTrackingsCD = new CollectionDocumentImpl( application );
              if( employeeTrackingsMap.containsKey( employeeName ) )
                employeeTrackingsCD = (CollectionDocument)employeeTrackingsMap.get( employeeName );
          
              // Trackings auf die EmployeeTrackings addieren
              employeeTrackingsCD.add( jobTrackings, false, (byte)1 );
              
              // The put is needed for the first job of an employee. For later jobs it stores the
              // same collection again.
              employeeTrackingsMap.put( employeeName, employeeTrackingsCD );

              // Each line amount is rounded to two decimals before it is added. Example: 100.004
              // and 50.006 become 100.00 + 50.01 = 150.01.
              double netAmountSum = 0.0;
              if( netAmountsHT.containsKey( employeeName ) ) netAmountSum = ((Double)netAmountsHT.get( employeeName )).doubleValue();           
              double lineAmount = line.doubleValue( "AmountExternal" );

              Value temp = new Value( lineAmount );
              temp.round( 2 );
              lineAmount = temp.doubleValue();

              netAmountSum = netAmountSum + lineAmount;
              netAmountsHT.put( employeeName, new Double( netAmountSum ) );
              
              
            }


                                            
            // Falls back to 8 hours when no employee calendar is found. The value is stored only
            // when a name exists.
            double employeeWorkingHoursDay = this.getEmployeeWorkingHours( application, sourceDoc );

            if( employeeName!=null ) workingHoursDayHT.put( employeeName, new Double( employeeWorkingHoursDay ) );

            // The total of billed hours over all job lines.
            jobHoursSum += hourDouble;      
            
            // Sums the billable (assessable) time of every period of every tracking of the job.
            // Only periods with positive billable time are counted, because only those receive the
            // addition later.
            for( int trackingIndex=0; trackingIndex<jobTrackings.getDocumentCount(); trackingIndex++ ) {
      
               com.infodesire.v20.document.Document timeTracking = jobTrackings.getDocument( trackingIndex );
      
               TimeTracking ttUtil = new TimeTracking( timeTracking );
      
               for( int periodIndex=0; periodIndex<ttUtil.getPeriodCount(); periodIndex++ ) {
          
                 ttUtil.getPeriod( periodIndex );
          
                 double assessableTime = ttUtil.getAssessableTime( periodIndex );
                 trackedHourDouble += assessableTime;

                  // Zähle Trackings mit berechneten Stunden 
                 if( assessableTime > 0.0 ) {
                   trackedTimes++;
                 }

              }
            }
            
            
            // The gap between billed and tracked hours is spread evenly over the counted periods.
            // Example: 10 billed hours, 9 tracked in 4 counted periods gives +0.25 h each; if more
            // hours were tracked than billed, the addition is negative. With no counted periods,
            // no addition is stored.
            if( (trackedHourDouble != hourDouble) && (trackedTimes > 0) ) {
              addition = (hourDouble - trackedHourDouble) / trackedTimes;
              Double d = new Double( addition );
              additionHT.put( sourceDoc.stringValue( "Job" ), d );
            }
            
            
          }
          
        }
      
      }



    }

      
    /**
     * 2. Schleife über Treemap und erzeuge Spreadsheet 
     */
    Iterator iteratorEmployee = employeeTrackingsMap.keySet().iterator();
    // Both maps are filled in the same block in the first loop, so every name here also has a net
    // amount.
    while( iteratorEmployee.hasNext() ) {
      String employeeName = (String)iteratorEmployee.next();
      double netAmount = 0.0;
      if( netAmountsHT.containsKey( employeeName ) ) netAmount = ((Double)netAmountsHT.get( employeeName )).doubleValue();          


      // Creates and selects the employee's worksheet and writes the header into row 0, so detail
      // rows start at row 1.
      setSheetLayout( sheet, employeeName );
      
      sheet.selectWorksheet( employeeName );
    
      // This collection holds the trackings of all of this employee's jobs within the date range.
      CollectionDocument employeeTrackings = (CollectionDocument)employeeTrackingsMap.get( employeeName );
      
      // Sortierkriterien erzeugen
      Sorting sorting = new Sorting( application );
      sorting.sort( "Date", true );
      
      // sortieren der TimeTrackings
      employeeTrackings.sort( sorting );


      // Zeilenübergreifende Zählvariable
      double timeSum = 0.0;
      double assessableTimeSum = 0.0;
      double salarySumFromTT = 0.0;
      double salarySum = 0.0;

      // If no working hours were stored for the employee, 8 is used for the day rate and the
      // person-day totals.
      double workingHoursDay = 8;
      if( workingHoursDayHT.containsKey( employeeName ) )
        workingHoursDay = ((Double)workingHoursDayHT.get( employeeName )).doubleValue();      
     

      // Row index of the next detail row; it ends on the "Summe (h)" row and then moves to the
      // person-day row.
      int yDetail = 1; // Laufindex für Zeilen


         

      // Tracking speichern & TimePeriod speichern
      Hashtable timeTrackingForPeriod = new Hashtable();
      // These maps share one key per period: its start plus its name. Row order comes from
      // sortingMap's key order, not from the collection order. Periods without a start or a name
      // get no row, and a second period with the same key replaces the first.
      Hashtable indexForPeriod = new Hashtable();
      
      // Liste für die Sortierung der Zeiten
      TreeMap sortingMap = new TreeMap();

      // Each period of each tracking gets one entry, identified by its tracking document and its
      // index within that tracking.
      for( int i=0; i<employeeTrackings.getDocumentCount(); i++ ) {

        com.infodesire.v20.document.Document timeTracking = employeeTrackings.getDocument( i );

        TimeTracking util = new TimeTracking( timeTracking );

        // für jede Zeitperiode wird ein Eintrag in den 3 Maps angelegt
        for( int j=0; j<util.getPeriodCount(); j++ ) {
          DependentTimePeriod dtPeriod = util.getDependentPeriod( j );

          if( (dtPeriod.getStart()!=null) && (dtPeriod.getName()!=null) ) {

            // Start time comes first in the compound key, so rows follow the period start and the
            // name breaks ties.
            SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName() );
            timeTrackingForPeriod.put( key, timeTracking );
            indexForPeriod.put( key, new Integer( j ) );
            sortingMap.put( key, dtPeriod );
          }                          
        }      
      }

      // Reused by both passes below; it holds only the current period's fee.
      double salary = 0.0;
      
      // Berechnung der Summe aus den Zeiterfassungen
      Iterator iterator = sortingMap.keySet().iterator();
      // The first pass adds up billable time times job rate over all periods without the per-job
      // addition. It yields salarySumFromTT.
      while( iterator.hasNext() ) {

        SimpleCompoundComparable key = (SimpleCompoundComparable)iterator.next(); 
        DependentTimePeriod period = (DependentTimePeriod)sortingMap.get( key );
        com.infodesire.v20.document.Document tracking = (com.infodesire.v20.document.Document)timeTrackingForPeriod.get( key );
        // The stored index selects the same period again in the TimeTracking accessors.
        int periodIndex = ((Integer)indexForPeriod.get( key )).intValue();
        TimeTracking ttUtil = new TimeTracking( tracking );
        String job = tracking.stringValue( "Job" );

        double assessableTime = ttUtil.getAssessableTime( periodIndex );

        double jobRate = 0.0;
        // A job with no recorded rate contributes 0.
        if( jobPricesHT.containsKey( job ) ) jobRate = ((Double)jobPricesHT.get( job )).doubleValue();

        salary = assessableTime * jobRate;

        salarySumFromTT += salary;

      }


      // Berechnung je Zeile 
      iterator = sortingMap.keySet().iterator();
      // The second pass writes one sheet row per key, in the order of sortingMap.
      while( iterator.hasNext() ) {

        SimpleCompoundComparable key = (SimpleCompoundComparable)iterator.next(); 
        DependentTimePeriod period = (DependentTimePeriod)sortingMap.get( key );
        com.infodesire.v20.document.Document tracking = (com.infodesire.v20.document.Document)timeTrackingForPeriod.get( key );
        int periodIndex = ((Integer)indexForPeriod.get( key )).intValue();
        TimeTracking ttUtil = new TimeTracking( tracking );
        String job = tracking.stringValue( "Job" );

          DateTime ttDate = tracking.dateValue( "Date" );

          // Wochentag
          String weekDayName = "";
          // Maps java.util.Calendar DAY_OF_WEEK values, from 1 = Sunday to 7 = Saturday, to German
          // short day names.
          int weekDayInt = ttDate.get( java.util.Calendar.DAY_OF_WEEK );
          if( weekDayInt==2 ) weekDayName = "Mo";
          if( weekDayInt==3 ) weekDayName = "Di";          
          if( weekDayInt==4 ) weekDayName = "Mi";
          if( weekDayInt==5 ) weekDayName = "Do";
          if( weekDayInt==6 ) weekDayName = "Fr";
          if( weekDayInt==7 ) weekDayName = "Sa";
          if( weekDayInt==1 ) weekDayName = "So";
          
          
        // B: Wochentag Datum
        Cell weekDayCell = new Cell( new Value( weekDayName ) );
        // createRTF_PDF turns COLSPAN into a table cell spanning that many columns. It also skips
        // the sheet columns the span covers.
        weekDayCell.setProperty( "COLSPAN", "7" );
        sheet.set( 0, yDetail, weekDayCell );
          
          
          // MONTH is zero-based, so it is incremented. Day and month are zero-padded to "dd.mm.",
          // for example day 3 with month index 2 gives "03.03.".
          int calendarDayInt = ttDate.get( java.util.Calendar.DAY_OF_MONTH );
          int calendarMonthInt = ttDate.get( java.util.Calendar.MONTH );
            calendarMonthInt++;


          String dayString = "";
          if( calendarDayInt < 10) dayString += "0";
          dayString += calendarDayInt + ".";

          if( calendarMonthInt < 10) dayString += "0";
          dayString += calendarMonthInt + ".";


        Cell calendarDayCell = new Cell( new Value( dayString ) );
        calendarDayCell.setProperty( "COLSPAN", "4" );
        sheet.set( 1, yDetail, calendarDayCell );

        Cell customerCell = new Cell( new Value( customerName ) );
        customerCell.setProperty( "COLSPAN", "9" );
        sheet.set( 2, yDetail, customerCell );          

        // The period's internal note fills the "Ort" column.
        String location = ttUtil.getInternalNote( periodIndex );
        Cell locationCell = new Cell( new Value( location ) );
        sheet.set( 3, yDetail, locationCell );          

        
        
        // Zeiten einsetzen
        DateTime startDate =  null;
        
        // The start is shown as zero-padded 24-hour "HH:MM", for example 9:05 becomes "09:05". A
        // null start leaves the cell empty.
        startDate = (DateTime)period.getStart();
        
        String startTime = "";
        if( startDate!=null ) {

          String hour = "" + startDate.get( java.util.Calendar.HOUR_OF_DAY );
          if( hour.length() < 2 ) {

            hour = "0" + hour;
          
          }

          String minute = "" + startDate.get( java.util.Calendar.MINUTE );
          if( minute.length() < 2 ) {
            minute = "0" + minute;
          }    

          startTime = hour + ":" + minute;

        }


        Cell startCell = new Cell( new Value( startTime ) );
        sheet.set( 4, yDetail, startCell );

        DateTime endDate =  null;
        
        // The end time uses the same "HH:MM" formatting as the start; a null end leaves the cell
        // empty.
        endDate = (DateTime)period.getEnd();
        
        String endTime = "";
        if( endDate!=null ) {

          String hour = "" + endDate.get( java.util.Calendar.HOUR_OF_DAY );
          if( hour.length() < 2 ) {

            hour = "0" + hour;
          
          }

          String minute = "" + endDate.get( java.util.Calendar.MINUTE );
          if( minute.length() < 2 ) {
            minute = "0" + minute;
          }    

          endTime = hour + ":" + minute;

        }


        Cell endCell = new Cell( new Value( endTime ) );
        sheet.set( 5, yDetail, endCell );

        // Tätigkeitsstunden
        double time = period.getHours();
        Cell timeCell = new Cell( new Value( StringUtils.formatDuration( time, 2, "HH,II" ) ) );

        timeCell.setProperty( "ALIGN", "RIGHT" );
        sheet.set( 6, yDetail, timeCell );                

        // Sum Zeile | Spalte Stunden
        timeSum += time;


        // Faktuarische Stunden
        double assessableTime = ttUtil.getAssessableTime( periodIndex );
        
        double add = 0.0;
        // Only periods with positive billable time get the job's addition. This matches the
        // periods counted in trackedTimes during the first loop, so the additions make up the gap
        // between tracked and billed hours.
        if( (assessableTime > 0.0) && (additionHT.containsKey( job )) )
          add = ((Double)additionHT.get( job )).doubleValue();

        assessableTime += add;
        
          
        Cell assTimeCell = new Cell( new Value( StringUtils.formatDuration( assessableTime, 2, "HH,II" ) ) );

        assTimeCell.setProperty( "ALIGN", "RIGHT" );
        sheet.set( 7, yDetail, assTimeCell );                
        
        // This sum includes the additions, so it follows the billed hours rather than the raw
        // tracked time.
        assessableTimeSum += assessableTime;

        // Tagessatz 
        double jobRate = 0.0;
        if( jobPricesHT.containsKey( job ) ) jobRate = ((Double)jobPricesHT.get( job )).doubleValue();

        // The day rate is working hours per day times the hourly rate, for example 8 × 125 = 1000.
        Cell dayRateCell = new Cell( new Value( workingHoursDay * jobRate ) );

        dayRateCell.setProperty( "ALIGN", "RIGHT" );
        dayRateCell.setProperty( "PRECISION", "2" );
        sheet.set( 8, yDetail, dayRateCell );

        // Honorar
        salary = assessableTime * jobRate;
        
        double salaryAdaptionSum = 100.0 * salary / netAmount;
        double salaryAdaptionTT = 100.0 * salary / salarySumFromTT;        
        if( salaryAdaptionSum != salaryAdaptionTT ) salaryAdaptionTT = salaryAdaptionSum;
          
        Cell salaryCell = new Cell( new Value( salary ) );
        salaryCell.setProperty( "ALIGN", "RIGHT" );
        salaryCell.setProperty( "PRECISION", "2" );
        sheet.set( 9, yDetail, salaryCell );                

        // The raw sum of the row fees; it is replaced by the net amount before it is shown.
        salarySum += salary;

        // Bemerkung
        String note = ttUtil.getNote( periodIndex );
        // The period note spans 20 columns through COLSPAN and fills the "Bemerkung" column.
        Cell noteCell = new Cell( new Value( note ) );
        noteCell.setProperty( "COLSPAN", "20" );
        sheet.set( 10, yDetail, noteCell );      
        
        // Zeile einen weiter
        yDetail++;

      }
      
                                                                                                                  
        // Abschlusszeile
        Cell topicCell = new Cell ( new Value( "Summe (h)" ) );
        // The totals row follows directly after the last detail row.
        sheet.set( 0, yDetail, topicCell );
      
        // Shows the sum of the raw period hours and the sum of the billable hours including the
        // additions.
        Cell timeSumCell = new Cell( new Value( StringUtils.formatDuration( timeSum, 2, "HH,II" ) ) );
        timeSumCell.setProperty( "ALIGN", "RIGHT" );
        sheet.set( 6, yDetail, timeSumCell );                

        Cell assTimeSumCell = new Cell( new Value( StringUtils.formatDuration( assessableTimeSum, 2, "HH,II" ) ) );
        assTimeSumCell.setProperty( "ALIGN", "RIGHT" );
        sheet.set( 7, yDetail, assTimeSumCell );        

        // Korrektur Summe auf Nettowert  
        if( salarySum != netAmount ) salarySum = netAmount;
        
        // The fee total shown is always the employee's net amount from the invoice lines. Rounding
        // differences in the row fees are absorbed, for example rows summing to 999.99 against a
        // net amount of 1000.00 show 1000.00.
        Cell salarySumCell = new Cell( new Value( salarySum ) );
        salarySumCell.setProperty( "ALIGN", "RIGHT" );
        salarySumCell.setProperty( "PRECISION", "2" );
        sheet.set( 9, yDetail, salarySumCell );        

        // Summe Manntage
        yDetail++;
        // The person-day row sits one row below the totals row.
        topicCell = new Cell ( new Value( "Summe Manntage" ) );
        topicCell.setProperty( "FONT.STYLE", "BOLD" );
        sheet.set( 0, yDetail, topicCell );

      
        // Summe auf AT umrechnen und ausgeben 
        double timePTSum = timeSum;
        // Converts hours to person days using the employee's working hours per day, for example 20
        // h / 8 = 2.5. A working-hours value of zero or less leaves the figure in hours.
        if( workingHoursDay > 0.0 ) timePTSum = timeSum / workingHoursDay;  
        
       
        timeSumCell = new Cell( new Value( timePTSum ) );
        timeSumCell.setProperty( "ALIGN", "RIGHT" );
        timeSumCell.setProperty( "PRECISION", "2" );
        timeSumCell.setProperty( "FONT.STYLE", "BOLD" );
        sheet.set( 6, yDetail, timeSumCell );                
        

        // Ass Summe auf AT umrechnen und ausgeben 
        double assTimePTSum = assessableTimeSum;
        // Billable hours are converted the same way as the total hours.
        if( workingHoursDay > 0.0 ) assTimePTSum = assessableTimeSum / workingHoursDay;  

        assTimeSumCell = new Cell( new Value( assTimePTSum ) );          
        assTimeSumCell.setProperty( "ALIGN", "RIGHT" );
        assTimeSumCell.setProperty( "PRECISION", "2" );
        assTimeSumCell.setProperty( "FONT.STYLE", "BOLD" );
        sheet.set( 7, yDetail, assTimeSumCell );                


        // Salary Summe   
        salarySumCell = new Cell( new Value( salarySum ) );
        salarySumCell.setProperty( "ALIGN", "RIGHT" );
        salarySumCell.setProperty( "PRECISION", "2" );
        salarySumCell.setProperty( "FONT.STYLE", "BOLD" );
        sheet.set( 9, yDetail, salarySumCell );        

  
    
    } // OUTER WHILE


    // The RTF file goes into the directory named by the system document's InvoicePath; mkdirs
    // creates it if missing.
    String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
    String context = ((ServletApplication)application).getServletURL() + "File";
    // Kontext für lokales Verzeichnis
    File directory = new File( printFileName );
    directory.mkdirs();

    // The file name is fixed, so each run overwrites the previous TimeSheet.rtf in that directory.
    printFileName = printFileName + File.separator + "TimeSheet.rtf"; 	

    try {
		// The stream is closed in finally even when writing fails. An IOException is passed to
		// handleException, and the download view is shown afterwards anyway.
		FileOutputStream out = new FileOutputStream( printFileName );
        try {
          // The table and the text lines use font size 10.
          createRTF( sheet, out, 10 );
        } finally {
          out.close();
        }
	} catch (IOException ex) {
	  application.handleException( ex );
	}

	// The caption lookup supplies "Proof of Hours Spent" as the default text.
	String purpose = application.getCaption( "Chart", "Proof of Hours Spent" );
	DownloadableFileset fileset = new DownloadableFileset( "$invoices/", ((ServletApplication)application), false );
    fileset.add( "TimeSheet.rtf" );
	// The fileset holds TimeSheet.rtf and is shown with the target "_new".
	FilesetView filesetView = new FilesetView( (ServletApplication)application, purpose, fileset, "_new" );
	  
    try {
      application.show( filesetView );
    } catch( ApplicationException ex ) {
      application.handleException( ex );
    } 
    
  }



  /**
   * Creates an A4 iText document in landscape through RtfWriter and opens it, then fills it
   * through createRTF_PDF and closes it. The document is kept in the iTextDocument field that the
   * helpers write to. Any exception is only logged, and close is skipped if filling fails.
   */
  public void createRTF( SpreadSheet sheet, FileOutputStream out, int fontSize ) {

    try {

        iTextDocument = new Document( PageSize.A4 );

        RtfWriter rtfWriter = RtfWriter.getInstance( iTextDocument, out );

        rtfWriter.setLandscape( true );
        iTextDocument.open();
      
      this.createRTF_PDF( sheet, fontSize );
	      
        iTextDocument.close();
  
        } catch( Exception ex ) {

        application.log( ex );

    }

  }

  /**
   * Writes one block per employee in name order: the invoice interval, a blank line, the name with
   * the occupation-chart caption, a blank line, then the worksheet as a table. A page break
   * separates employees. It needs the maps from timeSheet and an open iTextDocument.
   */
  public void createRTF_PDF( SpreadSheet sheet, int fontsize ) {

    Application application = document.getApplication();
    Projectile projectile =(Projectile)application.getData( "Projectile" );
    String currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );

    String amountString = StringUtils.printPrecision( document.doubleValue( "InvoiceAmount" ), 2 );
    amountString += " " + currency;

    // Zählvariable für Zeilenumbruch / PageBreak
    int mapSize = employeeTrackingsMap.size();
    int employeeIndex = 0;    

    Iterator iteratorEmployee = employeeTrackingsMap.keySet().iterator();
    while( iteratorEmployee.hasNext() ) {
      String employeeName = (String)iteratorEmployee.next();

      // The heading is a month-year label or range built from the invoice dates; it is empty when
      // the dates do not allow one.
      String line = this.formatInvoiceInterval( document );
      this.addTextLineToRTF_PDF( line, fontsize, "BOLD" );
      this.addTextLineToRTF_PDF( "", fontsize, "BOLD" );

      
        double workingHoursDay = 0.0;
        if( workingHoursDayHT.containsKey( employeeName ) )
          workingHoursDay = ((Double)workingHoursDayHT.get( employeeName )).doubleValue();

        String topic = employeeName + "       " + application.getCaption( "Application", "OccupationChart" ) ;
      
        this.addTextLineToRTF_PDF( topic, fontsize, "BOLD" );
        this.addTextLineToRTF_PDF( "", fontsize, "BOLD" );

      // Selecting the worksheet makes sheet.get, getMaxX and getMaxY refer to this employee's
      // cells.
      sheet.selectWorksheet( employeeName );
      
      try {
        
        // Times Roman and Times Bold, using CP1252 encoding with embedding requested. The bold
        // font is chosen for cells whose FONT.STYLE is BOLD.
        Font standardFont = FontFactory.getFont( FontFactory.TIMES_ROMAN, BaseFont.CP1252,
                                                                        true, fontsize );
        Font boldFont = FontFactory.getFont( FontFactory.TIMES_BOLD,
          BaseFont.CP1252, true, fontsize, Font.BOLD );

    
        // One shared empty cell stands in for every sheet position that holds no cell.
        com.lowagie.text.Cell emptyCell = new com.lowagie.text.Cell();
        // The column count is getMaxX()+1. setWidths needs one entry per column, so the eleven
        // widths match the eleven header columns 0 to 10.
        Table table = new Table( sheet.getMaxX()+1 );
        // The table takes 90 percent of the available width.
        table.setWidth( 90 );      
        
        // These are relative column widths; the note column gets the largest share.
        int widths[] =new int[11];
        widths[0]  =   75;
        widths[1]  =   50;
        widths[2]  =  125;
        widths[3]  =   50;
        widths[4]  =   50;
        widths[5]  =   50;
        widths[6]  =   50; 
        widths[7]  =   50;
        widths[8]  =   50;
        widths[9]  =   70;
        widths[10] =  255;
        
        table.setWidths( widths );
        
  
        // Walks every row and column position up to getMaxY and getMaxX, adding cells in reading
        // order.
        for( int y=0; y<=sheet.getMaxY(); y++ ) {
          for( int x=0; x<=sheet.getMaxX(); x++ ) {
            
            try {
              
              Cell c = sheet.get( x, y );
              if( c==null ) table.addCell( emptyCell );
              else
                {
                  // Properties are computed before ALIGN, COLSPAN, BORDER and FONT.STYLE are read.
                  c.computeProperties();
                  
                  // Line-break and non-breaking-space markup from the formatted value is turned
                  // into plain text for the RTF output.
                  String content = sheet.getFormatted( x, y );
                  content = StringUtils.change( "<br>", "\n", content );
                  content = StringUtils.change( "&nbsp;", " ", content );
                  
                  // Cells with visible text become a table cell carrying their font, span and
                  // border. Empty or blank cells go to the else branch.
                  if( (content!=null) && (content.trim().length()!=0) ) {
            
                    String hAlign = c.getProperty( "ALIGN" );
      
                    String colSpan = c.getProperty( "COLSPAN" );
                    String border = c.getProperty( "BORDER" );
      
                    int colspan = 1;
                    // The COLSPAN text is parsed as an integer, and values below 1 are raised to
                    // 1.
                    if( colSpan!=null ) colspan = (new Integer( colSpan )).intValue();
                    
                    if( colspan<1 ) colspan = 1;
                    
                    String fontStyle = c.getProperty( "FONT.STYLE" );          
                    // Only the exact style "BOLD" selects the bold font; anything else uses the
                    // standard font.
                    Font fontType = standardFont;
                    if( fontStyle!=null ) {
                      if( fontStyle.equals( "BOLD" ) ) fontType = boldFont;
                    }
      
                    com.lowagie.text.Cell cell = new com.lowagie.text.Cell( new Phrase( content, fontType ) );
                    cell.setColspan( colspan );          

                    if( hAlign!=null ) {

                      int align = com.lowagie.text.Cell.ALIGN_LEFT;
                  
                      if( hAlign.toUpperCase().equals( "RIGHT" ) )
                        align = com.lowagie.text.Cell.ALIGN_RIGHT;
                        
                      cell.setHorizontalAlignment( "Right" );
                    }
      
                    // Known BORDER strings map to iText border flags; any other value keeps the
                    // cell's default border.
                    if( border!=null ) {
        
                      if( border.equals( "NONE" ) ) cell.setBorder( com.lowagie.text.Cell.NO_BORDER );
                      if( border.equals( "LEFT" ) ) cell.setBorder( com.lowagie.text.Cell.LEFT );
                      if( border.equals( "BOTTOM" ) ) cell.setBorder( com.lowagie.text.Cell.BOTTOM );
                      if( border.equals( "BOTTOM,LEFT,RIGHT" ) ) {
                        cell.setBorder( com.lowagie.text.Cell.BOTTOM | com.lowagie.text.Cell.LEFT | com.lowagie.text.Cell.RIGHT );
                      }
      
                      if( border.equals( "TOP,LEFT,RIGHT" ) ) {
                        cell.setBorder( com.lowagie.text.Cell.TOP | com.lowagie.text.Cell.LEFT | com.lowagie.text.Cell.RIGHT );
                      }

                      if( border.equals( "LEFT,BOTTOM" ) ) {
                        cell.setBorder( com.lowagie.text.Cell.LEFT | com.lowagie.text.Cell.BOTTOM );
                      }
      
                    }
              
                    table.addCell( cell );   
      
      
                    // Skips the sheet columns covered by the span. Example: colspan 4 at x = 1
                    // sets x to 4, and the loop step continues at column 5.
                    x += colspan-1;
                
                  } else {

                    c.getProperty( "BGCOLOR" );

                    String colSpan = c.getProperty( "COLSPAN" );
                    String border = c.getProperty( "BORDER" );

                    int colspan = 1;
                    if( colSpan!=null ) colspan = (new Integer( colSpan )).intValue();

                    if( colspan<1 ) colspan = 1;
            
                    //		Zelle leer setzen, sofern nicht gemergt
                    if( (colspan>1) || (border!=null) ) {

                      com.lowagie.text.Cell cell = new com.lowagie.text.Cell( "" );
                      cell.setColspan( colspan );
                      if( border!=null ) {
                                
                        if( border.equals( "NONE" ) ) cell.setBorder( com.lowagie.text.Cell.NO_BORDER );
                        if( border.equals( "LEFT" ) ) cell.setBorder( com.lowagie.text.Cell.LEFT );
                        if( border.equals( "BOTTOM" ) ) cell.setBorder( com.lowagie.text.Cell.BOTTOM );
                        if( border.equals( "LEFT,BOTTOM" ) ) {
                          cell.setBorder( com.lowagie.text.Cell.LEFT | com.lowagie.text.Cell.BOTTOM );
                        }

                        if( border.equals( "BOTTOM,LEFT,RIGHT" ) ) {
                          cell.setBorder( com.lowagie.text.Cell.BOTTOM | com.lowagie.text.Cell.LEFT | com.lowagie.text.Cell.RIGHT );
                        }

                        if( border.equals( "TOP,LEFT,RIGHT" ) ) {
                          cell.setBorder( com.lowagie.text.Cell.TOP | com.lowagie.text.Cell.LEFT | com.lowagie.text.Cell.RIGHT );
                        }
                      }
                
                      table.addCell( cell );
                      x += colspan-1;
                    } else table.addCell( emptyCell );
              
            
                  }
                  
                }  
            } catch( BadElementException ex ) { }        

          }  
        }        

        // Widths are set again after the cells are added; a DocumentException here is ignored. A
        // cell raising BadElementException is left out, and the loop goes on with the next
        // position.
        try { table.setWidths( widths ); } catch( DocumentException ex ) {}

        // complete() is called once all cells have been added.
        table.complete();      

        // The table is wrapped in a paragraph with a leading of 9 before it is added to the
        // document.
        Paragraph paragraph = new Paragraph( 9f );
        paragraph.add( table );    
  
        iTextDocument.add( paragraph );        

      } catch( DocumentException ex ) {
        application.log( ex );
      }
  
  
      // Only employees before the last one are followed by a new page.
      if( employeeIndex < mapSize-1 ) {

        try {
          iTextDocument.newPage();      
        } catch( Exception ex ) {}
          
      }

      employeeIndex++;      


    }

    // A final empty line ends the output after the last table.
    this.addTextLineToRTF_PDF( "", fontsize, null );

  }

  /**
   * Maps BOLD, ITALIC and UNDERLINE, in any case, to iText style names; null or any other value
   * gives "normal". It adds the text as a paragraph followed by an empty chunk, which requires
   * iTextDocument to be open.
   */
  protected void addTextLineToRTF_PDF( String text,
                                         int fontSize,
                                         String fontStyle ) {
      String style = "normal";
      if( fontStyle!=null ) {
        if( fontStyle.toUpperCase().equals( "BOLD" ) )
            style = "bold";
        if( fontStyle.toUpperCase().equals( "ITALIC" ) )
            style = "italic";
        if( fontStyle.toUpperCase().equals( "UNDERLINE" ) )
            style = "underline";
      }
      // Takes the default font of a new Paragraph and applies the requested size and style to it.
      Font font = new Paragraph( "" ).font();
      font.setSize( fontSize );
      font.setStyle( style );

      try {
        iTextDocument.add( new Paragraph( text, font ) );

        Chunk pageBreak = new Chunk( "" );
        iTextDocument.add( pageBreak );

      } catch( DocumentException ex ) {
        application.log( ex );
      }  
    }


  /**
   * Passes the shared iTextDocument to the sheet's own RTF/PDF output, so it also requires
   * createRTF to have opened the document.
   */
  protected void addWorkSheetToRTF_PDF( SpreadSheet sheet, int fontSize, boolean setHeader ) {

    sheet.addToRTF_PDF( iTextDocument, fontSize, setHeader );
    
    
  }  

  /**
   * Assigned in createRTF and null before that; every RTF/PDF helper writes into it.
   */
  protected Document iTextDocument;


  /**
   * Creates a worksheet named after the employee, selects it and gives it border 1. Row 0 gets
   * eleven bold header cells with the same background colour: "T" and "D" over the weekday and
   * date columns, then customer, location, start, end, total hours, billable hours, day rate, fee
   * and note.
   */
  protected void setSheetLayout( SpreadSheet sheet, String sheetName ) {

    String property = "#8bc5c5"; // Farbton

    sheet.createWorksheet( sheetName );

    sheet.selectWorksheet( sheetName );
    sheet.setWorksheetProperty( "BORDER", "1" );


      Cell columnName = new Cell( "T" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 0, 0, columnName );

      columnName = new Cell( "D" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 1, 0, columnName );

      columnName = new Cell( "Kunde" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 2, 0, columnName );

      columnName = new Cell( "Ort" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 3, 0, columnName );

      columnName = new Cell( "von" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 4, 0, columnName );

      columnName = new Cell( "bis" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 5, 0, columnName );

      columnName = new Cell( "Ges. (h)" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 6, 0, columnName );

      columnName = new Cell( "fakt. (h)" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 7, 0, columnName );

      columnName = new Cell( "Tagessatz" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 8, 0, columnName );

      columnName = new Cell( "Honorar" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 9, 0, columnName );

      columnName = new Cell( "Bemerkung" );
      columnName.setProperty( "BGCOLOR", property );
      columnName.setProperty( "FONT.STYLE", "BOLD" );
      sheet.set( 10, 0, columnName );


  }


  /**
   * Returns "Name / FirstName", or just the name or the first name. It returns null when there is no job, no linked
   * employee, or the employee document cannot be read. The link is read with access control
   * switched off. An AccessException is dropped silently.
   */
  protected String getEmployeeName( Application application, com.infodesire.v20.document.Document jobDoc ) {

    String employeeName = null;
    
    if( jobDoc==null ) return employeeName;

    com.infodesire.v20.document.Document employeeDoc = null;
    if( !jobDoc.getValue( "Employee" ).isNull() ) {

      DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
      employeeLink.setAccessControl( false );

      try {
        employeeDoc = application.getDocument( employeeLink );
      } catch( AccessException ex ) {} 
        catch( DatastoreException ex ) {
          application.log( ex );
        }

        if( employeeDoc!=null ) {

          // Name comes first and FirstName is appended after " / ", so Name "A" with FirstName "B"
          // gives "A / B".
          if( !employeeDoc.getValue( "Name" ).isNull() ) employeeName = employeeDoc.stringValue( "Name" );

          if( !employeeDoc.getValue( "FirstName" ).isNull() ) {
            if( employeeName==null ) employeeName = employeeDoc.stringValue( "FirstName" );
            else employeeName += " / " + employeeDoc.stringValue( "FirstName" );
          }

        }
        
    }



    return employeeName;

  }


  /**
   * Returns the hours per working day from the employee's calendar, or 8 when there is no job, no
   * linked employee, no readable employee document or no calendar. The link is read with access
   * control off. An AccessException is ignored; a DatastoreException is logged.
   */
  protected double getEmployeeWorkingHours( Application application, com.infodesire.v20.document.Document jobDoc ) {

    double workingHoursDay = 8; // Standard Arbeitszeit/Tag
    
    if( jobDoc==null ) return workingHoursDay;

    com.infodesire.v20.document.Document employeeDoc = null;
    if( !jobDoc.getValue( "Employee" ).isNull() ) {

      DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
      employeeLink.setAccessControl( false );

      
      try {
        employeeDoc = application.getDocument( employeeLink );
      } catch( AccessException ex ) {} 
        catch( DatastoreException ex ) {

          application.log( ex );

        }

       if( employeeDoc!=null ) {
         
         Calendar calendar = new Employee( employeeDoc ).getCalendar();
         if( calendar!=null ) workingHoursDay = calendar.getWorkingHoursDay();

       }
        
    }



    return workingHoursDay;

  }

    /**
     * With no DateBegin it returns the invoice date as month and year, or "" when that is missing
     * too. With DateBegin and DateEnd in the same calendar month it returns one month-year label,
     * otherwise "begin - end". DateBegin without DateEnd gives "". Only the month index is
     * compared, so the same month in different years yields a single label.
     */
    protected String formatInvoiceInterval( com.infodesire.v20.document.Document document ) {

     if( document==null ) return "";

     DateTime begin = null;
     if( !document.getValue( "DateBegin" ).isNull() )
     begin = document.dateValue( "DateBegin" );
     
     if( begin==null ) {

      DateTime invoiceDate = null;
      if( !document.getValue( "InvoiceDate" ).isNull() ) {

        invoiceDate = document.dateValue( "InvoiceDate" );
        if( invoiceDate!=null ) return formatDate( invoiceDate );

      }

     } else {
     
       DateTime end = null;
       if( !document.getValue( "DateEnd" ).isNull() ) 
         end = document.dateValue( "DateEnd" );

       if( end!=null ) {
        
         // Nur der Monat wird verglichen
         int beginMonth = begin.get( java.util.Calendar.MONTH );
         int endMonth = end.get( java.util.Calendar.MONTH );

         if( beginMonth==endMonth)return formatDate( begin );
         else return formatDate( begin ) + " - " + formatDate( end );
         
       }
     
     }
     
       return "";

    }

  /**
   * Formats a date as a German month name and the year separated by a space, and returns "" for
   * null. The fields are read from a new DateTime built from the argument.
   */
  public static String formatDate( DateTime date )
  {
      String formatedDate = "";

      if( date==null ) return "";
      
      DateTime rawDate = new DateTime( date );

    String jahr = (new Value( rawDate.get( java.util.Calendar.YEAR ) )).toString();
    
    String monat = "";
    
    int monatInt = rawDate.get( java.util.Calendar.MONTH );
    if( monatInt == java.util.Calendar.JANUARY ) monat = "Januar";
    else if( monatInt == java.util.Calendar.FEBRUARY ) monat = "Februar";
    else if( monatInt == java.util.Calendar.MARCH ) monat = "M\u00e4rz";
    else if( monatInt == java.util.Calendar.APRIL ) monat = "April";
    else if( monatInt == java.util.Calendar.MAY ) monat = "Mai";
    else if( monatInt == java.util.Calendar.JUNE ) monat = "Juni";
    else if( monatInt == java.util.Calendar.JULY ) monat = "Juli";
    else if( monatInt == java.util.Calendar.AUGUST ) monat = "August";
    else if( monatInt == java.util.Calendar.SEPTEMBER ) monat = "September";
    else if( monatInt == java.util.Calendar.OCTOBER ) monat = "Oktober";
    else if( monatInt == java.util.Calendar.NOVEMBER ) monat = "November";
    else if( monatInt == java.util.Calendar.DECEMBER ) monat = "Dezember";

    formatedDate = monat + " " + jahr;

    return formatedDate;
  }


  
}
