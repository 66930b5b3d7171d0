/*
 * Builds a monthly timesheet for exactly one selected employee: one row per top project and
 * occupation, then fixed rows for special project keys, sickness, holidays, vacation, and a row of
 * days marked by spare-time compensation, followed by totals and signature rows. evaluate groups
 * the input links by type, loads the employee's time trackings and jobs for the month of the
 * "Start" parameter, and walks up project hierarchies to top projects. Along the way it fills a
 * SpreadSheet whose columns are the field IDs from generateFieldIDs, with day d of the month in
 * field "d". A 31-slot per-day array of hours is shared by the row builders and collects every
 * row's hours for the final sums. createHTML and createRTF_PDF render a sheet produced by
 * evaluate.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartBase;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class FundingChart_Brockhaus_MonthlyOccupationsPerEmployee extends ChartBase {


  /// configured chart ==========================================================

  public FundingChart_Brockhaus_MonthlyOccupationsPerEmployee( Application application ) {
    // Passes ChartBase an input filter built from config/charts/Empty.xml, located under the
    // application's "ApplicationPath" system property.
    super( application,
      new ChartInputDataFilter(
        application,
        new Filter( application ),
        application.getSystemProperty( "ApplicationPath" ).stringValue() + "/config/charts/Empty.xml"
      )
    );
  }

  /**
   * Registers the column IDs used by every setFieldValue call: six named columns and then one per
   * day of the month. Day columns are named "1" to "31", so day d's hours are written with the
   * field name built as "" + d.
   */
  protected void generateFieldIDs() {
    addField( "Project" );
    addField( "Occupation" );
    addField( "OrderNumber" );
    addField( "OccupationName" );
    addField( "Space_1" );
    addField( "Total" );
    addField( "1" );
    addField( "2" );
    addField( "3" );
    addField( "4" );
    addField( "5" );
    addField( "6" );
    addField( "7" );
    addField( "8" );
    addField( "9" );
    addField( "10" );
    addField( "11" );
    addField( "12" );
    addField( "13" );
    addField( "14" );
    addField( "15" );
    addField( "16" );
    addField( "17" );
    addField( "18" );
    addField( "19" );
    addField( "20" );
    addField( "21" );
    addField( "22" );
    addField( "23" );
    addField( "24" );
    addField( "25" );
    addField( "26" );
    addField( "27" );
    addField( "28" );
    addField( "29" );
    addField( "30" );
    addField( "31" );
  }

  /**
   * Returns a message-only sheet unless the input holds exactly one Employee link. Otherwise it
   * computes the month range, collects the employee's booked hours per top project and occupation,
   * lays out the fixed rows, and derives the miscellaneous row from presence time that no other
   * row covers.
   */
  public SpreadSheet evaluate( Document parameters ) {

    Projectile projectile = ( Projectile ) application.getData( "Projectile" );

    // Input links are grouped into one CollectionDocument per link type, stored under the type
    // name, so "Employee" and "Project" selections can be looked up separately below.
    Collection inputData = parameters.collectionValue( "Inputdata" );
    Hashtable documents = new Hashtable();

    for( int i = 0; i < inputData.size(); i++ ) {

      DocumentLink link = inputData.get( i ).documentLinkValue();
      CollectionDocument typeCollection = ( CollectionDocument ) documents.get( link.getType() );

      if( typeCollection == null ) {
        typeCollection = new CollectionDocumentImpl( application, "" );
        documents.put( link.getType(), typeCollection );
      }

      typeCollection.addDocumentLink( link );
    }


    CollectionDocument employees = ( CollectionDocument ) documents.get( "Employee" );

    // Zero or several selected employees fall through to the end of the method, which returns a
    // one-cell sheet with a caption asking for exactly one.
    if( employees != null &&
        employees.getDocumentCount() == 1 ) {

      // begin is moved to the 1st of the start month, and end is one month later minus one day. A
      // start on the 14th of a 30-day month gives begin on the 1st and end on the 30th, so both
      // bounds are inclusive in the date queries.
      DateTime begin = parameters.dateTimeValue( "Start" );
      begin.set( java.util.Calendar.DAY_OF_MONTH, 1 );
      DateTime end = new DateTime( begin );
      end.add( java.util.Calendar.MONTH, 1 );
      end.add( java.util.Calendar.DAY_OF_MONTH, -1 );

      DocumentLink employeeLink = employees.getDocumentLink( 0 );
      Document employee = null;

      try {
        // Access control is switched off on this link before loading. Any exception while loading
        // is handed to the application, and a one-cell error sheet is returned instead of a
        // timesheet.
        employeeLink.setAccessControl( false );
        employee = application.getDocument( employeeLink );
      } catch( Exception ex ) {
        application.handleException( ex );
        SpreadSheet s = new SpreadSheet();
        s.set( 0, 0, new Cell( application.getCaption( "Chart", "Mitarbeiter konnte nicht geladen werden" ) ) );
        return s;
      }


    //Hole alle TimeTrackings des Mitarbeiters für den angegebenen Zeitraum

      Query ttQuery = new Query();
      // Joins each TimeTracking to its Job and keeps only bookings of this employee inside the
      // inclusive month range.
      ttQuery.setDocumentType( "TimeTracking" );
      ttQuery.add( "Job", "=", "Job.Job" );
      ttQuery.add( "Job.Employee", "=", new Value( employeeLink ) );
      ttQuery.add( "Date", ">=", new Value( begin ) );
      ttQuery.add( "Date", "<=", new Value( end ) );
      // sort regroups the bookings by their "Job" string, dropping zero-hour entries, so
      // addRowsForProject can fetch a job's bookings directly.
      Hashtable times = sort( application.performQuery( ttQuery ) );

    //Hole alle Tätigkeiten des Mitarbeiters

      Query jobQuery = new Query();
      jobQuery.setType( "Job" );
      jobQuery.add( "Employee", "=", new Value( employeeLink ) );
      // All jobs of the employee, with no date restriction. They supply the projects when none
      // were selected, and they narrow each project's job list below.
      CollectionDocument jobs = application.performQuery( jobQuery );

    //Hole alle Projekte

      CollectionDocument projects = ( CollectionDocument ) documents.get( "Project" );
      CollectionDocument topProjects = new CollectionDocumentImpl( application, "" );

      // Without selected projects, the top project of each of the employee's jobs is collected.
      // With selected projects, those documents are loaded directly; an AccessException skips the
      // project silently, while a DatastoreException is reported and skipped.
      if( projects == null ) {
          for( int i = 0; i < jobs.getDocumentCount(); i ++ ) {
          Document project = getTopProject( jobs.getDocument( i ) );
          if( project != null ) {
            topProjects.addDocument( project );
          }
        }
      } else {
          for( int i = 0; i < projects.getDocumentCount(); i ++ ) {
          try {
            topProjects.addDocument( application.getDocument( projects.getDocumentLink( i ) ) );
          } catch( AccessException ex ) {
          } catch( DatastoreException ex ) {
            application.handleException( ex );
          }
        }
      }

      // The collected projects are passed through Projectile.getTopProjects and then sorted by the
      // application's descriptive sorting. This order decides the order of the project blocks in
      // the sheet.
      topProjects = projectile.getTopProjects( topProjects );
      topProjects.sort( application.getDescriptiveSorting() );

      Vector dataRows = new Vector();

      for( int i = 0; i < topProjects.getDocumentCount(); i ++ ) {
          Document topProject = topProjects.getDocument( i );
          // Jobs of the top project, including its subprojects, are narrowed by shrinkTo against
          // the employee's jobs before per-occupation rows are built from them.
          CollectionDocument jobsForProject = new Project( topProject ).getJobs( true, true );
          jobsForProject.shrinkTo( jobs );
          addRowsForProject( topProject, jobsForProject, times, dataRows );
      }

      SpreadSheet sheet = new SpreadSheet();

      // Calendar.MONTH is zero-based, so one is added: a start in March prints "Monat: 3/"
      // followed by the year.
      Cell c = new Cell( "Monat: " + ( begin.get( java.util.Calendar.MONTH ) + 1 ) + "/" + begin.get( java.util.Calendar.YEAR ) );
      c.setProperty( "COLSPAN", "3" );
      c.setProperty( "BORDER", "BOTTOM" );
      setFieldValue( sheet, "Project", 0, c );

      // The personnel number cell spans three columns from OccupationName, covering
      // OccupationName, Space_1 and Total.
      c = new Cell( "Pers.Nr.:" + employee.stringValue( "PersonalNumber" ) );
      c.setProperty( "COLSPAN", "3" );
      c.setProperty( "BORDER", "BOTTOM" );
      setFieldValue( sheet, "OccupationName", 0, c );

      // The first name and a space are added only when present, so an employee without a first
      // name shows "Name:" directly followed by the surname.
      String nameString = "Name:";
      if( employee.stringValue( "FirstName" ) != null ) {
        nameString = nameString + employee.stringValue( "FirstName" ) + " ";
      }
      nameString = nameString + employee.stringValue( "Name" );

      c = new Cell( nameString );
      c.setProperty( "COLSPAN", "31" );
      c.setProperty( "BORDER", "BOTTOM" );
      setFieldValue( sheet, "1", 0, c );

      // Each named column gets a two-row header. The upper cell is open at the bottom and the
      // lower empty cell is open at the top, so the two render as one framed header cell.
      c = new Cell( "Werk" );
      c.setProperty( "BORDER", "TOP,LEFT,RIGHT" );
      setFieldValue( sheet, "Project", 1, c );
      c = new Cell( "" );
      c.setProperty( "BORDER", "BOTTOM,LEFT,RIGHT" );
      setFieldValue( sheet, "Project", 2, c );

      c = new Cell( "Tätigkeit" );
      c.setProperty( "BORDER", "TOP,LEFT,RIGHT" );
      setFieldValue( sheet, "Occupation", 1, c );
      c = new Cell( "" );
      c.setProperty( "BORDER", "BOTTOM,LEFT,RIGHT" );
      setFieldValue( sheet, "Occupation", 2, c );

      c = new Cell( "Werk-Nr." );
      c.setProperty( "BORDER", "TOP,LEFT,RIGHT" );
      setFieldValue( sheet, "OrderNumber", 1, c );
      c = new Cell( "" );
      c.setProperty( "BORDER", "BOTTOM,LEFT,RIGHT" );
      setFieldValue( sheet, "OrderNumber", 2, c );

      c = new Cell( "Tät-\nSchl." );
      c.setProperty( "BORDER", "TOP,LEFT,RIGHT" );
      setFieldValue( sheet, "OccupationName", 1, c );
      c = new Cell( "" );
      c.setProperty( "BORDER", "BOTTOM,LEFT,RIGHT" );
      setFieldValue( sheet, "OccupationName", 2, c );

      c = new Cell( "zus.\nKST" );
      c.setProperty( "BORDER", "TOP,LEFT,RIGHT" );
      setFieldValue( sheet, "Space_1", 1, c );
      c = new Cell( "" );
      c.setProperty( "BORDER", "BOTTOM,LEFT,RIGHT" );
      setFieldValue( sheet, "Space_1", 2, c );

      c = new Cell( "Summe pro\nMonat" );
      c.setProperty( "BORDER", "TOP,LEFT,RIGHT" );
      setFieldValue( sheet, "Total", 1, c );
      c = new Cell( "" );
      c.setProperty( "BORDER", "BOTTOM,LEFT,RIGHT" );
      setFieldValue( sheet, "Total", 2, c );


      // This caption spans all 31 day columns in row 1; row 2 below carries the day numbers.
      c = new Cell( "Stunden pro Monat" );
      c.setProperty( "COLSPAN", "31" );
      setFieldValue( sheet, "1", 1, c );

      setFieldValue( sheet, "1", 2, "1" );
      setFieldValue( sheet, "2", 2, "2" );
      setFieldValue( sheet, "3", 2, "3" );
      setFieldValue( sheet, "4", 2, "4" );
      setFieldValue( sheet, "5", 2, "5" );
      setFieldValue( sheet, "6", 2, "6" );
      setFieldValue( sheet, "7", 2, "7" );
      setFieldValue( sheet, "8", 2, "8" );
      setFieldValue( sheet, "9", 2, "9" );
      setFieldValue( sheet, "10", 2, "10" );
      setFieldValue( sheet, "11", 2, "11" );
      setFieldValue( sheet, "12", 2, "12" );
      setFieldValue( sheet, "13", 2, "13" );
      setFieldValue( sheet, "14", 2, "14" );
      setFieldValue( sheet, "15", 2, "15" );
      setFieldValue( sheet, "16", 2, "16" );
      setFieldValue( sheet, "17", 2, "17" );
      setFieldValue( sheet, "18", 2, "18" );
      setFieldValue( sheet, "19", 2, "19" );
      setFieldValue( sheet, "20", 2, "20" );
      setFieldValue( sheet, "21", 2, "21" );
      setFieldValue( sheet, "22", 2, "22" );
      setFieldValue( sheet, "23", 2, "23" );
      setFieldValue( sheet, "24", 2, "24" );
      setFieldValue( sheet, "25", 2, "25" );
      setFieldValue( sheet, "26", 2, "26" );
      setFieldValue( sheet, "27", 2, "27" );
      setFieldValue( sheet, "28", 2, "28" );
      setFieldValue( sheet, "29", 2, "29" );
      setFieldValue( sheet, "30", 2, "30" );
      setFieldValue( sheet, "31", 2, "31" );


      // Per-day running total across every row written to the sheet. Index 0 is day 1, so every
      // per-day array in this class has 31 slots indexed by day of month minus one.
      double [] sum = new double [ 31 ];

      // Data rows start at row 3, right under the three header rows 0 to 2.
      int row = 3;
      String lastProject = "";
      int emptyRows = 0;

      for( int i = 0; i < dataRows.size(); i++ ) {

        RowData data = ( RowData ) dataRows.elementAt( i );

        // A blank row is inserted whenever the project description changes, except before the
        // first row. emptyRows counts these rows for the padding computed after the loop.
        if( i > 0 && ! data.project.stringValue( "Description" ).equals( lastProject ) ) {
          row ++;
          emptyRows ++;
        }

        // The project description is printed only on the first row of each project block; later
        // rows of the same block get a single space instead.
        if( ! data.project.stringValue( "Description" ).equals( lastProject ) ) {
          setFieldValue( sheet, "Project", row, data.project.stringValue( "Description" ) );
        } else {
          setFieldValue( sheet, "Project", row, " " );
        }
        setFieldValue( sheet, "OrderNumber", row, data.project.stringValue( "OrderNumber" ) );

        lastProject = data.project.stringValue( "Description" );

        // The occupation document is loaded with access control off. An AccessException leaves the
        // cell empty, and a DatastoreException is reported and shown as "????".
        try {
          data.occupation.setAccessControl( false );
          Document occupation = application.getDocument( data.occupation );
          setFieldValue( sheet, "OccupationName", row, occupation.stringValue( "Description" ) );
        } catch( AccessException ex ) {
        } catch( DatastoreException ex ) {
          application.handleException( ex );
          setFieldValue( sheet, "OccupationName", row, "????" );
        }

        double total = 0;

        // Only days with positive hours are written, and each of them also adds to the row total
        // and to the sheet-wide sum.
        for( int j = 0; j < 31; j ++ ) {
          if( data.times [ j ] > 0 ) {
            setFieldValue( sheet, "" + ( j + 1 ), row, data.times [ j ], 1 );
            total += data.times [ j ];
            sum [ j ] += data.times [ j ];
          }
        }

        // Unlike printData, the Total cell is written for every data row, even when it is zero.
        setFieldValue( sheet, "Total", row, total, 1 );

        row ++;
      }

    //Drei Leerzeilen

      for( int i = 0; i < 3; i ++ ) {
        row ++;
      }

    //Auf 19 Zeilen aufgefüllt

      for( int i = dataRows.size() + emptyRows + 3; i < 19; i ++ ) {
        // Pads the project section so the fixed rows start at a stable position when the data is
        // short. With 4 data rows and 1 separator, row is 8 after the loop and 11 after the three
        // blank rows. The loop then runs for i from 8 to 18, adding 11 more rows, so the first
        // fixed row is row 22. When data rows, separators and 3 reach 19 or more, no padding is
        // added.
        row ++;
      }

    //Zeile für Sonstige Tätigkeiten

      int miscellaneousRow = row;

      // Each fixed row is labelled and then filled by addProjectData from the project whose
      // "Project" field equals the given key. The returned per-day hours are added to sum so the
      // totals include them.
      setFieldValue( sheet, "Occupation", row, "Sonstige nichtwerk-\nbezogene Tätigkeiten" );
      setFieldValue( sheet, "OrderNumber", row, "9999901" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      // This row's index was kept in miscellaneousRow, because the unassigned presence time is
      // written into it again further down.
      add( addProjectData( sheet, row, "9999901", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Planung" );
      setFieldValue( sheet, "OrderNumber", row, "9999902" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999902", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Einarbeitung" );
      setFieldValue( sheet, "OrderNumber", row, "9999903" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999903", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Sprachberatung" );
      setFieldValue( sheet, "OrderNumber", row, "9999905" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999905", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Lexikonauskunftsdienst" );
      setFieldValue( sheet, "OrderNumber", row, "9999906" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999906", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Hotline" );
      setFieldValue( sheet, "OrderNumber", row, "9999907" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999907", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Archivtätigkeit" );
      setFieldValue( sheet, "OrderNumber", row, "9999908" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999908", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Bildarchivtätigkeit" );
      setFieldValue( sheet, "OrderNumber", row, "9999909" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999909", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Tätigkeiten für PR,\nVertrieb, Werbung" );
      setFieldValue( sheet, "OrderNumber", row, "9999912" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999912", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Dienstreise" );
      setFieldValue( sheet, "OrderNumber", row, "9999914" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999914", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Betriebsrat/\nBetriebsversammlung" );
      setFieldValue( sheet, "OrderNumber", row, "9999916" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      add( addProjectData( sheet, row, "9999916", begin, end, employeeLink ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Krankheit" );
      setFieldValue( sheet, "OrderNumber", row, "9999918" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      // getPresenceData does not write to the sheet, so its result is printed here before being
      // added to the sums.
      double [] sickness = getPresenceData( "Sickness", begin, end, employeeLink );
      printData( sheet, row, sickness );
      add( sickness, sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Feiertag/Freizeit" );
      setFieldValue( sheet, "OrderNumber", row, "9999919" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      // showHolidays both prints the row and returns its per-day hours for the sums.
      add( showHolidays( sheet, row, begin, end, employee ), sum );
      row ++;

      setFieldValue( sheet, "Occupation", row, "Urlaub und Freistellung" );
      setFieldValue( sheet, "OrderNumber", row, "9999920" );
      setFieldValue( sheet, "OccupationName", row, "--" );
      // The presence value "Holyday" is matched as written against the WorkingTime "Presence"
      // field.
      double [] vacation = getPresenceData( "Holyday", begin, end, employeeLink );
      printData( sheet, row, vacation );
      add( vacation, sum );
      row ++;

    //Anwesenheitszeit, die keiner Tätigkeit zugeordnet ist, wird der Zeile
    //"Sonstige Tätigkeiten" zugewiesen.

      double [] presenceArray = new double [ 31 ];

      // Loads every "Present" WorkingTime entry of the employee in the month; their durations give
      // the presence per day.
      Query qw = new Query();
      qw.setDocumentType( "WorkingTime" );
      qw.add( "Presence", "=", new Value( "Present" ) );
      qw.add( "Employee", "=", new Value( employeeLink ) );
      qw.add( "Date", ">=", new Value( begin ) );
      qw.add( "Date", "<=", new Value( end ) );
      CollectionDocument presences = application.performQuery( qw );

    //Summen der Tage bestimmen

      for( int d = 0; d < presences.getDocumentCount(); d ++ ) {

        Document presence = presences.getDocument( d );
        DateTime date = presence.dateTimeValue( "Date" );
        // Several entries on the same day are added together into that day's slot.
        presenceArray [ date.get( java.util.Calendar.DAY_OF_MONTH ) - 1 ] += presence.doubleValue( "Duration" );
      }

      double [] miscellaneousArray = new double [ 31 ];

      for( int d = 0; d < 31; d ++ ) {

        double diff = 0;

        // Each day starts at zero, so days without a positive remainder keep zero in
        // miscellaneousArray.
        miscellaneousArray [ d ] = diff;

      //Wenn Saldo positiv, ist an diesem Tag Anwesenheitszeit übrig,
      //die den sonstigen Tätigkeiten zugeordnet wird.

        diff = presenceArray [ d ] - sum [ d ];

        // If the presence on a day is larger than all booked hours, the remainder goes to the
        // miscellaneous row and into sum. For example, 8.0 present against 6.5 booked writes 1.5
        // and raises that day's sum to 8.0. 6.0 present against 7.0 booked leaves the day alone.
        if( diff > 0 ) {
          setFieldValue( sheet, "" + ( d + 1 ), miscellaneousRow, diff, 1 );
          sum [ d ] += diff;
          miscellaneousArray [ d ] = diff;
        }
      }

      // printData writes the remainder days again and, when the remainder total is positive, sets
      // this row's Total cell from the remainder alone.
      printData( sheet, miscellaneousRow, miscellaneousArray );

      //UGL


      setFieldValue( sheet, "Occupation", row, "UGL" );

      // The dashed cell spans four columns starting at OrderNumber, covering OrderNumber through
      // Total on the UGL row.
      c = new Cell( "-----------" );
      c.setProperty( "COLSPAN", "4" );
      setFieldValue( sheet, "OrderNumber", row, c );

      // When Projectile provides no compensation presence value, no query runs and the UGL row
      // stays without marks. The marks are never added to sum.
      String spareTimeCompensation = projectile.getSpareTimeCompensation();

      if( spareTimeCompensation != null ) {

        Query q = new Query();
        q.setDocumentType( "WorkingTime" );
        q.add( "Presence", "=", new Value( spareTimeCompensation ) );
        q.add( "Employee", "=", new Value( employeeLink ) );
        q.add( "Date", ">=", new Value( begin ) );
        q.add( "Date", "<=", new Value( end ) );
        CollectionDocument stcs = application.performQuery( q );

        for( int d = 0; d < stcs.getDocumentCount(); d ++ ) {
          Document stc = stcs.getDocument( d );
          DateTime date = stc.dateTimeValue( "Date" );
          int column = date.get( java.util.Calendar.DAY_OF_MONTH );
          // Each day with a matching WorkingTime gets an "X" in its day column; several entries on
          // one day still give a single mark.
          setFieldValue( sheet, "" + column, row, "X" );
        }
      }

      row ++;

    //Unterschrift

      c = new Cell( "Datum" );
      c.setProperty( "COLSPAN", "2" );
      setFieldValue( sheet, "Project", row, c );

      c = new Cell( "Summe (außer Heim)" );
      c.setProperty( "COLSPAN", "3" );
      setFieldValue( sheet, "OrderNumber", row, c );

      double overallSum = 0;

      // Per-day grand totals of every row added to sum, including the miscellaneous remainder;
      // days with zero stay empty.
      for( int d = 0; d < 31; d ++ ) {

        if( sum [ d ] > 0 ) {
          setFieldValue( sheet, "" + ( d + 1 ), row, sum [ d ], 1 );
          overallSum += sum [ d ];
        }
      }

      setFieldValue( sheet, "Total", row, overallSum, 1 );

      row ++;

      c = new Cell( "Unterschrift" );
      c.setProperty( "COLSPAN", "2" );
      c.setProperty( "BORDER", "LEFT" );
      setFieldValue( sheet, "Project", row, c );

      c = new Cell( "Summe Heim" );
      c.setProperty( "COLSPAN", "3" );
      setFieldValue( sheet, "OrderNumber", row, c );

      row ++;


      c = new Cell( "" );
      c.setProperty( "BORDER", "LEFT,BOTTOM" );
      c.setProperty( "COLSPAN", "2" );
      setFieldValue( sheet, "Project", row, c );

      c = new Cell( "9999999 Gesamtsumme" );
      c.setProperty( "COLSPAN", "3" );
      setFieldValue( sheet, "OrderNumber", row, c );
      // The "Gesamtsumme" row repeats the same overallSum shown on the "Summe (außer Heim)" row.
      setFieldValue( sheet, "Total", row, overallSum, 1 );

      c = new Cell( "" );
      c.setProperty( "COLSPAN", "31" );
      c.setProperty( "BORDER", "NONE" );
      setFieldValue( sheet, "1", row, c );

      row ++;

      c = new Cell( "für die Richtigkeit" );
      c.setProperty( "COLSPAN", "2" );
      c.setProperty( "BORDER", "LEFT" );
      setFieldValue( sheet, "Project", row, c );

      c = new Cell( "Sollstunden" );
      c.setProperty( "COLSPAN", "3" );
      setFieldValue( sheet, "OrderNumber", row, c );

      DateTime dayAfterEnd = new DateTime( end );
      dayAfterEnd.add( java.util.Calendar.DAY_OF_MONTH, 1 );

     c = new Cell( "" );
     c.setProperty( "COLSPAN", "31" );
     c.setProperty( "BORDER", "NONE" );
     setFieldValue( sheet, "1", row, c );

      row ++;

      c = new Cell( "" );
      c.setProperty( "BORDER", "LEFT,BOTTOM" );
      c.setProperty( "COLSPAN", "2" );
      setFieldValue( sheet, "Project", row, c );

      c = new Cell( "Plus-/Minusstunden" );
      c.setProperty( "COLSPAN", "3" );
      setFieldValue( sheet, "OrderNumber", row, c );

      c = new Cell( "" );
      c.setProperty( "COLSPAN", "31" );
      c.setProperty( "BORDER", "NONE" );
      setFieldValue( sheet, "1", row, c );

      return sheet;
    }

    SpreadSheet s = new SpreadSheet();
    s.set( 0, 0, new Cell( application.getCaption( "Chart", "Es muß genau 1 Mitarbeiter ausgewählt werden" ) ) );

    return s;
  }

  public void colorize( SpreadSheet data ) {
  }

  public void createImage( SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight ) {
  }

  /**
   * Renders the "default" worksheet as HTML with a table border of 1.
   */
  public void createHTML( SpreadSheet sheet, PrintWriter writer ) {

    sheet.selectWorksheet( "default" );
    sheet.setWorksheetProperty( "BORDER", "1" );
    sheet.createHTML( writer );
  }

  public void createRTF_PDF( SpreadSheet sheet, int fontsize ){

      // The passed font size is replaced by 8, so every cell uses an 8-point font whatever the
      // caller asks for.
      fontsize = 8;

      addTextLineToRTF_PDF( "Erfassung für Kostenträger-/Kostenartenrechnung BIFAB", 12, "BOLD" );
      addTextLineToRTF_PDF( "", 12, "BOLD" );

      sheet.selectWorksheet( "default" );

      com.lowagie.text.Document document = rtf_pdfDocument;

      try {

          // One table column per sheet column, from 0 to getMaxX. The table is set to 90 percent
          // width, with a white background and cells fitting the page.
          Table table = new Table( sheet.getMaxX() + 1 );
          table.setWidth( 90 );
          table.setBackgroundColor( new Color( 0xFF, 0xFF, 0xFF ) );
          table.setCellsFitPage( true );

          com.lowagie.text.Cell empty = new com.lowagie.text.Cell();

          // Times Roman in the Cp1252 encoding with embedding on, so German umlauts in the labels
          // can be rendered.
          Font standard = FontFactory.getFont( FontFactory.TIMES_ROMAN, "Cp1252", true, fontsize );

          // Relative column widths. The first six match the named columns Project through Total,
          // and the equal entries that follow are for the day columns. A DocumentException from
          // setWidths is ignored, so the table then keeps its default widths.
          int [] widths = {255, 300, 125, 75, 75, 100, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};

          try {

              table.setWidths( widths );
          } catch( DocumentException ex ) {
          }

          // Walks the sheet row by row. Null cells become the shared empty iText cell, so every
          // table row still receives one cell per column.
          for( int y = 0; y <= sheet.getMaxY(); y ++ ) {

              for( int x = 0; x <= sheet.getMaxX(); x ++ ) {

                  try {

                      Cell c = sheet.get( x, y );

                      if( c == null ) {
                          table.addCell( empty );
                      } else {

                          c.computeProperties();

                          String content = sheet.getFormatted( x, y );
                          // HTML line breaks and non-breaking spaces from the formatted value are
                          // turned back into plain newline and space characters for iText.
                          content = StringUtils.change( "<br>", "\n", content );
                          content = StringUtils.change( "&nbsp;", " ", content );

                          // A blank cell with neither a column span nor a border is added as the
                          // shared empty cell. Otherwise a new empty cell is built so the span and
                          // border still appear in the output.
                          if( content == null || content.trim().length() == 0 ) {

                              c.getProperty( "BGCOLOR" );
                              String colSpan = c.getProperty( "COLSPAN" );
                              String border = c.getProperty( "BORDER" );

                              int colspan = 1;

                              // The COLSPAN property is parsed as an integer, and values below 1
                              // are treated as 1.
                              if( colSpan != null ) colspan = ( new Integer( colSpan ) ).intValue();
                              if( colspan < 1 ) colspan = 1;

                              if( colspan <= 1 && border == null ) {

                                  table.addCell( empty );
                              } else {

                                  com.lowagie.text.Cell cell = new com.lowagie.text.Cell( "" );
                                  cell.setColspan( colspan );

                                  if( border != null ) {

                                      // The border flags follow iText's Rectangle bits TOP 1,
                                      // BOTTOM 2, LEFT 4, RIGHT 8. For example, "TOP,LEFT,RIGHT"
                                      // is 1+4+8 = 13 and "LEFT,BOTTOM" is 4+2 = 6. Border strings
                                      // not listed keep iText's default border.
                                      if( border.equals( "NONE" ) ) cell.setBorder( 0 );
                                      if( border.equals( "LEFT" ) ) cell.setBorder( 4 );
                                      if( border.equals( "BOTTOM" ) ) cell.setBorder( 2 );
                                      if( border.equals( "LEFT,BOTTOM" ) ) cell.setBorder( 6 );
                                      if( border.equals( "BOTTOM,LEFT,RIGHT" ) ) cell.setBorder( 14 );
                                      if( border.equals( "TOP,LEFT,RIGHT" ) ) cell.setBorder( 13 );
                                  }

                                  table.addCell( cell );
                                  // Skips the sheet columns covered by the span so the number of
                                  // table cells per row stays equal to the column count.
                                  x += colspan - 1;
                              }
                          } else {

                              String hAlign = c.getProperty( "ALIGN" );
                              String colSpan = c.getProperty( "COLSPAN" );
                              String border = c.getProperty( "BORDER" );

                              int colspan = 1;

                              if( colSpan != null ) colspan = ( new Integer( colSpan ) ).intValue();
                              if( colspan < 1 ) colspan = 1;

                              com.lowagie.text.Cell cell = new com.lowagie.text.Cell( new Phrase( content, standard ) );
                              cell.setColspan( colspan );

                              if( hAlign != null ) {

                                  int align = 0;

                                  // Only "RIGHT" in any letter case changes the alignment; any
                                  // other ALIGN value sets alignment 0.
                                  if( hAlign.toUpperCase().equals( "RIGHT" ) )
                                      align = com.lowagie.text.Cell.ALIGN_RIGHT;

                                  cell.setHorizontalAlignment( align );
                              }

                              if( border != null ) {

                                  if( border.equals( "NONE" ) ) cell.setBorder( 0 );
                                  if( border.equals( "LEFT" ) ) cell.setBorder( 4 );
                                  if( border.equals( "BOTTOM" ) ) cell.setBorder( 2 );
                                  if( border.equals( "BOTTOM,LEFT,RIGHT" ) ) cell.setBorder( 14 );
                                  if( border.equals( "TOP,LEFT,RIGHT" ) ) cell.setBorder( 13 );
                                  if( border.equals( "LEFT,BOTTOM" ) ) cell.setBorder( 6 );
                              }

                              table.addCell( cell );

                              x += colspan - 1;
                          }
                      }
                  } catch( BadElementException ex ) {
                  }
              }
          }

          try {

              table.setWidths( widths );
          } catch( DocumentException ex ) {
          }

          table.complete();

          try {

                  // The finished table is wrapped in a Paragraph with leading 9 and appended to
                  // rtf_pdfDocument, after the two title lines added at the start of this method.
                  Paragraph p = new Paragraph( 9 );
                  p.add( table );

                  document.add( p );
          } catch( DocumentException ex ) {
          }

      } catch( BadElementException ex ) {
      }
  }



/// private ===================================================================

  private void addRowsForProject( Document topProject, CollectionDocument jobsForProject, Hashtable times, Vector dataRows ) {

    // Top projects whose "Project" value is one of these ten keys produce no data rows, and each
    // of these keys is also filled by a fixed row through addProjectData in evaluate.
    if( topProject.stringValue( "Project" ).equals( "9999902" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999903" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999905" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999906" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999907" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999908" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999909" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999912" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999914" ) ) return;
    if( topProject.stringValue( "Project" ).equals( "9999916" ) ) return;

    // Keyed by the job's "Occupation" string. Jobs with the same occupation share one 31-day
    // array, and the TreeMap yields one row per occupation in ascending order of that string.
    TreeMap occupationMap = new TreeMap();

    for( int i = 0; i < jobsForProject.getDocumentCount(); i ++ ) {
      Document job = jobsForProject.getDocument( i );

      // Jobs without non-zero bookings this month have no entry in times and create no row.
      Vector tts = ( Vector ) times.get( job.stringValue( "Job" ) );

      if( tts != null ) {

        double [] timesOnDay = ( double [] ) occupationMap.get( job.stringValue( "Occupation" ) );

        if( timesOnDay == null ) {
          timesOnDay = new double [ 31 ];
          occupationMap.put( job.stringValue( "Occupation" ), timesOnDay );
        }

        for( int j = 0; j < tts.size(); j ++ ) {
          Document tt = ( Document ) tts.elementAt( j );
          // Each booking's Time is added to the slot of its date's day of month minus one.
          timesOnDay[ tt.dateValue( "Date" ).get( java.util.Calendar.DAY_OF_MONTH ) - 1 ] += tt.doubleValue( "Time" );
        }
      }
    }

    Iterator occupationIt = occupationMap.keySet().iterator();

    while( occupationIt.hasNext() ) {
      String occupation = ( String ) occupationIt.next();

      double [] timesOnDay = ( double [] ) occupationMap.get( occupation );

      RowData data = new RowData();
      data.project = topProject;
      try {
        // The occupation key is turned back into a DocumentLink. If it is malformed, the exception
        // is swallowed and the row keeps a null occupation.
        data.occupation = new DocumentLink( occupation );
      } catch( MalformedDocumentLinkException ex ) {
      }
      data.times = timesOnDay;

      dataRows.addElement( data );
    }
  }

  /**
   * Buckets the bookings into Vectors keyed by their "Job" string, keeping the query order within
   * each bucket. Entries with a Time of exactly 0 are left out.
   */
  private Hashtable sort( CollectionDocument tts ) {

    Hashtable data = new Hashtable();

    for( int i = 0; i < tts.getDocumentCount(); i ++ ) {
      Document tt = tts.getDocument( i );

      if( tt.doubleValue( "Time" ) != 0 ) {

        String job = tt.stringValue( "Job" );
        Vector times = ( Vector ) data.get( job );

        if( times == null ) {
          times = new Vector();
          data.put( job, times );
        }

        times.addElement( tt );
      }
    }

    return data;
  }

  /**
   * Returns the root of the job's project hierarchy by following ParentProject links. It returns
   * null when the job has no project or a lookup fails; an AccessException is silent and a
   * DatastoreException is reported first.
   */
  private Document getTopProject( Document job ) {

    DocumentLink projectLink = job.documentLinkValue( "Project" );

    if( projectLink == null ) return null;

    try {
      Document project = application.getDocument( projectLink );
      // A project without a parent is its own top project.
      if( project.documentLinkValue( "ParentProject" ) == null ) return project;
      return getTopProjectRecursive( project );
    } catch( AccessException ex ) {
      return null;
    } catch( DatastoreException ex ) {
      application.handleException( ex );
      return null;
    }
  }

  /**
   * Loads the parent and recurses until a project without a ParentProject link is reached. It
   * returns null if the given project has no parent or if loading fails.
   */
  private Document getTopProjectRecursive( Document project ) {

    DocumentLink parentProjectLink = project.documentLinkValue( "ParentProject" );

    if( parentProjectLink == null ) return null;

    try {
      Document parentProject = application.getDocument( parentProjectLink );
      if( parentProject.documentLinkValue( "ParentProject" ) == null ) return parentProject;
      return getTopProjectRecursive( parentProject );
    } catch( AccessException ex ) {
      return null;
    } catch( DatastoreException ex ) {
      application.handleException( ex );
      return null;
    }
  }

/// member classes ============================================================

  class RowData {
    /**
     * The top project whose Description and OrderNumber label the row.
     */
    public Document project;
    /**
     * Link to the occupation document whose Description is shown in the OccupationName column.
     */
    public DocumentLink occupation;
    /**
     * Hours per day, 31 slots indexed by day of month minus one.
     */
    public double [] times;
  }

  /**
   * Adds 31 per-day values of amount into sum in place; both arrays need at least 31 slots.
   */
  private void add( double [] amount, double [] sum ) {

    for( int i = 0; i < 31; i ++ ) {
      sum [ i ] += amount [ i ];
    }
  }

  /**
   * Fills one fixed row from the single Project document whose "Project" field equals key, running
   * the query with access control off. If zero or several projects match, the row stays blank and
   * 31 zeros are returned. Otherwise bookings of the employee in the range on that project and all
   * its subprojects are summed per day, printed into row, and returned.
   */
  private double [] addProjectData( SpreadSheet sheet, int row, String key, DateTime begin, DateTime end, DocumentLink employeeLink ) {

    double [] data = new double [ 31 ];

    for( int i = 0; i < 31; i++ ) {
      data [ i ] = 0;
    }

    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "Project" );
    q.add(
      Query.exp(
        "Project", "=", new Value( key )
      )
    );

    CollectionDocument topProjects = application.perform( q );

    if( topProjects.getDocumentCount() == 1 ) {

      Projectile projectile = ( Projectile ) application.getData( "Projectile" );

      Document topProject = topProjects.getDocument( 0 );

      // The subproject collection has the top project added to it, so bookings made directly on
      // the top project also count.
      CollectionDocument subProjects = new Project( topProject ).getSubprojects( true, false );
      subProjects.addDocument( topProject );

      Vector projectsVector = new Vector();

      for( int i = 0; i < subProjects.getDocumentCount(); i ++ ) {
        projectsVector.addElement( subProjects.getDocumentLink( i ) );
      }

      Query ttQuery = new Query();
      ttQuery.setAccessControl( false );
      ttQuery.setDocumentType( "TimeTracking" );
      ttQuery.add( Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
      ttQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );
      ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
      ttQuery.add( Query.exp( "Job.Employee", "->", new Value( employeeLink ) ) );

      // The project links are split into query packages on "Job.Project", and each package is
      // combined with ttQuery through bulkLoad to fetch the bookings.
      Vector packages = projectile.getQueryPackages( "Job.Project", "->", projectsVector );
      CollectionDocument timeTrackings = projectile.bulkLoad( ttQuery, packages );

      for( int i = 0; i < timeTrackings.getDocumentCount(); i ++ ) {

        Document timeTracking = timeTrackings.getDocument( i );

        // Day of month minus one picks the slot; several bookings on one day add up.
        int day = timeTracking.dateTimeValue( "Date" ).get( java.util.Calendar.DAY_OF_MONTH ) - 1;

        data [ day ] += timeTracking.doubleValue( "Time" );
      }
    }

    printData( sheet, row, data );

    return data;
  }

  /**
   * Sums WorkingTime durations per day for one presence value, one employee and the inclusive date
   * range, with access control off. The caller prints and totals the result.
   */
  private double [] getPresenceData( String presence, DateTime begin, DateTime end, DocumentLink employeeLink ) {

    double [] data = new double [ 31 ];

    for( int i = 0; i < 31; i++ ) {
      data [ i ] = 0;
    }

    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "WorkingTime" );
    q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
    q.add( Query.exp( "Presence", "=", new Value( presence ) ) );
    q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
    q.add( Query.exp( "Date", "<=", new Value( end ) ) );

    CollectionDocument workingTimes = application.perform( q );

    for( int i = 0; i < workingTimes.getDocumentCount(); i ++ ) {

      Document workingTime = workingTimes.getDocument( i );

      int day = workingTime.dateTimeValue( "Date" ).get( java.util.Calendar.DAY_OF_MONTH ) - 1;

      data [ day ] += workingTime.doubleValue( "Duration" );
    }

    return data;
  }

  private double [] showHolidays( SpreadSheet sheet, int row, DateTime begin, DateTime end, Document employee ) {

    double [] data = new double [ 31 ];

    for( int i = 0; i < 31; i++ ) {
      data [ i ] = 0;
    }

    // The holiday calendar comes from the employee document itself.
    Calendar calendar = new Employee( employee ).getCalendar();

    DateTime actual = new DateTime( begin );

    // Visits every day from begin to end inclusive, advancing by one day per pass.
    while( actual.compare( end ) <= 0 ) {

      // 2 marks a full holiday
      if( calendar.isHoliday( actual ) == 2 ) {
        // Each such day adds a flat 7.4 hours to its slot; any other value returned by isHoliday
        // adds nothing.
        data [ actual.get( java.util.Calendar.DAY_OF_MONTH ) - 1 ] += 7.4;
      }

      actual.add( java.util.Calendar.DAY_OF_MONTH, 1 );
    }

    printData( sheet, row, data );

    return data;
  }

  /**
   * Writes each day with positive hours into its day column and sets Total only when the sum is
   * positive, so an all-zero row stays blank. For {2.0, 0, 3.5, 0, ...} days 1 and 3 are written
   * and Total is 5.5.
   */
  private void printData( SpreadSheet sheet, int row, double [] data ) {

    double total = 0;

    for( int i = 0; i < 31; i++ ) {
      if( data [ i ] > 0 ) {
        setFieldValue( sheet, "" + ( i + 1 ), row, data [ i ], 1 );
        total += data [ i ];
      }
    }

    if( total > 0 ) {
      setFieldValue( sheet, "Total", row, total, 1 );
    }
  }
}
