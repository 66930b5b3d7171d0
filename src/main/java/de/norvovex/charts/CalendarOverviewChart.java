/*
 * Builds a calendar overview image that shows, for each active employee and each day of a date
 * range, their working-time entries, tracked project time, holidays, weekends and non-working days
 * as coloured bars. evaluate resolves the employees and calls addToSheet for each one; addToSheet
 * writes one worksheet per employee, with a caption and an hours cell for each day. format then
 * calls createImage, which reads those worksheets back and draws cost-center and employee legends,
 * a time scale, the data lines and a colour legend. The colors map is filled while the sheets are
 * written and reused when drawing, so evaluate must run before format.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.format.ValueBasedFormat;
import com.infodesire.v20.document.format.ValueBasedFormats;
import com.infodesire.v20.document.format.ValueFormatContainer;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.Time;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class CalendarOverviewChart extends AbstractProjectileChart implements ImageOnlyChart {

   /**
    * Maps a displayed caption to its bar colour. Being sorted, it gives drawLegend an alphabetical
    * order, and its size reserves legend space in the image height; evaluate clears it.
    */
   protected SortedMap colors = new TreeMap();
   /**
    * Supplies the query package limit, the customization flags and the per-branch calendars.
    */
   protected Projectile projectile;
   /**
    * Kept from evaluate so that format and createImage can read Width, LineHeight and the image
    * file name later.
    */
   protected Document parameters;
   /**
    * Largest number of job expressions combined into one TimeTracking query package in addToSheet.
    */
   protected int maxPackageSize;
   /**
    * When true, every absence that is not a present type is shown under the single "Absent"
    * caption.
    */
   protected boolean combineAbsences;
   /**
    * When true, present and planned-present working times are left out of the WorkingTime query.
    */
   protected boolean presentIsNotPresent;
   protected boolean showCostCenter = false;
   /**
    * Maps each employee worksheet name (the employee caption) to that employee's link, so
    * createImage can go from a sheet back to the employee document.
    */
   protected SortedMap sheetEmployeeMap;

   /**
    * Leaves projectile and the map fields unset, so evaluate and createImage need one of the
    * application constructors first.
    */
   public CalendarOverviewChart() {
   }

   /**
    * Reads both boolean switches from the "Projectile" customization; a missing document or value
    * leaves each switch false.
    */
   public CalendarOverviewChart( Application application ) {
      super( application, "CalendarOverviewChart" );
      this.projectile = (Projectile) application.getComponentOfType( Projectile.class );
      this.maxPackageSize = projectile.getMaxQueryExpressions();
      Document config = projectile.getCustomization( "Projectile" );
      // All three tests are needed: a null config or an absent value leaves the flag at its
      // default false.
      if ( config != null && config.hasValue( "PresentIsNotPresent" ) && config.booleanValue( "PresentIsNotPresent" ) ) {
         presentIsNotPresent = true;
      }
      if ( config != null && config.hasValue( "ShowEmployeeCostCenter" ) && config.booleanValue( "ShowEmployeeCostCenter" ) ) {
         showCostCenter = true;
      }
      combineAbsences = false;
      sheetEmployeeMap = new TreeMap();
   }

   /**
    * Does the same setup as the public constructor but lets a subclass supply its own chart name;
    * combineAbsences keeps its default false.
    */
   protected CalendarOverviewChart( Application application, String name ) {
      super( application, name );
      colors = new TreeMap();
      this.projectile = (Projectile) application.getComponentOfType( Projectile.class );
      this.maxPackageSize = projectile.getMaxQueryExpressions();
      Document config = projectile.getCustomization( "Projectile" );
      if ( config != null && config.hasValue( "PresentIsNotPresent" ) && config.booleanValue( "PresentIsNotPresent" ) ) {
         presentIsNotPresent = true;
      }
      if ( config != null && config.hasValue( "ShowEmployeeCostCenter" ) && config.booleanValue( "ShowEmployeeCostCenter" ) ) {
         showCostCenter = true;
      }
      sheetEmployeeMap = new TreeMap();
   }

   /**
    * Always returns true; problems loading single documents are skipped or passed to the
    * application rather than failing the chart.
    */
   public boolean evaluate( Document parameters, ChartResult result ) {
      this.parameters = parameters;
      ChartInputDataFilter filter =
         new ChartInputDataFilter( application, new ProducingChartFilter( application ),
            application.fullname( "./config/charts/ProducingChart.xml" ) );
      // The source data may hold an "Employee" and/or a "Job" collection; which of them are
      // present decides where the employee list comes from.
      Hashtable data = filter.getSourceData( parameters );
      colors.clear();
      // Row 0 of the current sheet keeps the raw Start and End strings; createImage parses them
      // back from the "default" worksheet to set the time axis.
      spreadSheet.set( 0, 0, new Cell( parameters.stringValue( "Start" ) ) );
      spreadSheet.set( 1, 0, new Cell( parameters.stringValue( "End" ) ) );
      CollectionDocument employees = (CollectionDocument) data.get( "Employee" );
      CollectionDocument jobs = (CollectionDocument) data.get( "Job" );
      // Fallback order: explicit employees win; otherwise employees are taken from the selected
      // jobs; with neither, all active employees are queried, sorted by Employee.
      if ( employees == null ) {
         if ( jobs == null ) {
            Query q = new Query();
            q.setDocumentType( "Employee" );
            q.addQueryExpression( new QueryExpression( "Active", (byte) 0, new Value( true ) ) );
            Sorting sorting = new Sorting( application );
            sorting.sort( "Employee", true );
            q.setSorting( sorting );
            employees = application.performQuery( q );
         } else {
            employees = new CollectionDocumentImpl( application, "" );
            // A job that cannot be found or read is skipped quietly, so its employee is left out
            // of the chart.
            for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
               Document job = null;
               try {
                  job = application.getDocument( jobs.getDocumentLink( i ) );
               } catch ( DataNotFoundException ex ) {
               } catch ( AccessException ex ) {
               }
               if ( job != null ) {
                  employees.addDocumentLink( job.documentLinkValue( "Employee" ), (byte) 1 );
               }
            }
         }
      }
      // addToSheet returns a link or null, but the result is not used here; employees with nothing
      // to show simply get no worksheet.
      for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
         DocumentLink employee = employees.getDocumentLink( i );
         addToSheet( employee, parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );
      }
      messages();
      return true;
   }

   /**
    * Selects the "message" worksheet; when its highest row index is 0 it returns without writing,
    * otherwise it writes the Messages and EverythingOK captions into row 0.
    */
   protected void messages() {
      spreadSheet.selectWorksheet( "message" );
      int i = spreadSheet.getMaxY();
      if ( i == 0 ) {
         return;
      }
      spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Messages" ) ) );
      spreadSheet.set( 1, 0, new Cell( application.getCaption( "Chart", "EverythingOK" ) ) );
   }

   /**
    * Returns the cached colour for a caption, or resolves and caches a new one. Without a subtype,
    * the Presence format for absenceType is used; with a subtype, the SubType format is used and
    * the cache key becomes the subtype caption. With no format colour, NiceColors picks one by the
    * current map size: the fourth new caption, for example, gets NiceColors.getColor(3).
    */
   protected Color getColor( String absenceType, String caption, String subType,
      ValueBasedFormats valueBasedFormatsWT, ValueBasedFormats valueBasedFormatsShift ) {
      // Cache hits skip the format lookup, so the first colour found for a caption is used for the
      // whole chart and its legend.
      if ( colors.containsKey( caption ) ) {
         return (Color) colors.get( caption );
      }
      String mapKey = caption;
      Color color = null;
      if ( subType == null ) {
         ValueBasedFormat format = valueBasedFormatsWT.evaluate( new Value( absenceType ) );
         if ( format != null ) {
            color = format.getBackgroundColor();
         }
      } else {
         ValueBasedFormat format = valueBasedFormatsShift.evaluate( new Value( subType ) );
         if ( format != null ) {
            color = format.getBackgroundColor();
         }
         // The cache key becomes the subtype caption, which matches the caption addToSheet writes
         // into the cell, so createImage later finds the same colour.
         mapKey = application.getCaption( "Value.SubType", subType );
      }

      // Using colors.size() as the index gives each newly added caption a different palette
      // position within one evaluation.
      if ( color == null ) {
         color = NiceColors.getColor( colors.size() );
      }
      colors.put( mapKey, color );
      return color;
   }

   /**
    * Holds a date together with a last-day flag; both fields are public and are set only through
    * the constructor.
    */
   class Helper {
      public boolean lastDay;
      public DateTime date;

      public Helper( boolean lastDay, DateTime date ) {
         this.date = date;
         this.lastDay = lastDay;
      }
   }

   /**
    * Writes one employee's days into a worksheet named after the employee. It returns the link
    * when the employee cannot be loaded, and null when the employee is inactive or has no working
    * times, time trackings or branch holidays in the range; the filled-sheet path also returns
    * null because stopped is never assigned.
    */
   protected DocumentLink addToSheet( DocumentLink employeeLink, DateTime begin, DateTime end ) {
      boolean hasEntries = false;
      Document employee = null;
      // Access control is turned off only around loading the employee, so the chart can read
      // employees that the current user could not open; it is turned back on after a successful
      // load.
      employeeLink.setAccessControl( false );
      try {
         employee = application.getDocument( employeeLink );
      } catch ( AccessException ex ) {
         application.handleException( ex );
         return employeeLink;
      } catch ( DataNotFoundException ex ) {
         application.handleException( ex );
         return employeeLink;
      }
      employeeLink.setAccessControl( true );
      if ( employee == null ) {
         return null;
      }
      if ( !employee.booleanValue( "Active" ) ) {
         return null;
      }
      ValueFormatContainer valueFormatContainer =
         (ValueFormatContainer) application.getComponentOfType( ValueFormatContainer.class );
      DocumentTemplate wtTemplate = application.getTemplate( "Default", "WorkingTime" );
      ValueBasedFormats workingTimeFormats = valueFormatContainer.getVisualFormat( wtTemplate, "Presence" );
      ValueBasedFormats shiftFormats = valueFormatContainer.getVisualFormat( wtTemplate, "SubType" );
      String filiale = employee.stringValue( "Filiale" );
      // Holidays are looked up in the calendar of the employee's branch (the Filiale value).
      Calendar calendar =
         ( (Projectile) application.getComponentOfType( Projectile.class ) ).getCalendar( filiale );
      Query q = new Query();
      q.setDocumentType( "WorkingTime" );
      q.setAccessControl( false );
      q.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( employeeLink ) ) );
      // The date range is applied with the datastore operator codes 5 and 3 on the Date field.
      q.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( begin ) ) );
      q.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end ) ) );
      if ( presentIsNotPresent ) {
         q.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
         q.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
      }

      // Preliminary absence types are always excluded, whatever presentIsNotPresent says.
      final List preliminaryAbsences = WorkingTimeType.getAllPreliminary( false );
      Iterator iterator = preliminaryAbsences.iterator();
      while ( iterator.hasNext() ) {
         WorkingTimeType type = (WorkingTimeType) iterator.next();
         q.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
      }

      CollectionDocument allWorkingTimes = application.performQuery( q );
      if ( allWorkingTimes.getDocumentCount() > 0 ) {
         hasEntries = true;
      }
      q = new Query();
      q.setDocumentType( "Job" );
      q.setAccessControl( false );
      q.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( employeeLink ) ) );
      // Every job of the employee is loaded without access control, because time trackings are
      // found through their Job value rather than by employee.
      CollectionDocument allJobs = application.performQuery( q );
      CollectionDocument allTimeTrackings = new CollectionDocumentImpl( application, "" );
      Vector queryPackages = new Vector();
      Vector actualQueryPackage = new Vector();
      // Job expressions are grouped into packages of maxPackageSize so that no single query gets
      // more expressions than the datastore allows. With a maximum of 3, seven jobs give packages
      // of 3, 3 and one single expression; eight jobs give 3, 3 and 2. A maximum of zero or less
      // never equals the package size, so all jobs go into the final package.
      for ( int jobID = 0; jobID < allJobs.getDocumentCount(); jobID++ ) {
         Document job = allJobs.getDocument( jobID );
         actualQueryPackage.addElement( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
         if ( actualQueryPackage.size() == maxPackageSize ) {
            QueryExpression[] expressions2 = new QueryExpression[ maxPackageSize ];
            for ( int i = 0; i < maxPackageSize; i++ ) {
               expressions2[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );
            }
            queryPackages.addElement( new QueryExpression( false, expressions2 ) );
            actualQueryPackage = new Vector();
         }
      }
      if ( actualQueryPackage.size() != 0 ) {
         // A lone leftover expression is added as it is instead of being wrapped in a combined
         // expression.
         if ( actualQueryPackage.size() == 1 ) {
            queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
         } else {
            QueryExpression[] expressions2 = new QueryExpression[ actualQueryPackage.size() ];
            for ( int i = 0; i < actualQueryPackage.size(); i++ ) {
               expressions2[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );
            }
            queryPackages.addElement( new QueryExpression( false, expressions2 ) );
         }
      }
      for ( int i = 0; i < queryPackages.size(); i++ ) {
         Query q2 = new Query();
         q2.setDocumentType( "TimeTracking" );
         q2.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         q2.add( Query.exp( "Date", ">=", new Value( begin ) ) );
         q2.add( Query.exp( "Date", "<=", new Value( end ) ) );
         // Only trackings with positive time in the range are loaded; one query runs per package
         // and the results are merged into allTimeTrackings.
         q2.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
         q2.add( (QueryExpression) queryPackages.elementAt( i ) );
         CollectionDocument timeTrackingsCollection = application.performQuery( q2 );
         if ( timeTrackingsCollection.getDocumentCount() > 0 ) {
            hasEntries = true;
         }
         allTimeTrackings.add( timeTrackingsCollection, false );
      }
      // Grouping by date string turns each day's lookup in the loop below into a single map
      // access.
      Map allTimeTrackingsSorted = sortDocuments( allTimeTrackings );
      Map allWorkingTimesSorted = sortDocuments( allWorkingTimes );
      // A branch holiday starting in the range is enough for the employee to get a sheet, even
      // without any entries.
      if ( holidayInTimeSpan( begin, end, filiale ) ) {
         hasEntries = true;
      }
      if ( hasEntries ) {
         String employeeCaption = application.getCaption( employeeLink, false );
         // Two employees with the same caption share one worksheet, and the map keeps the link of
         // the one processed last.
         spreadSheet.selectWorksheet( employeeCaption );
         sheetEmployeeMap.put( employeeCaption, employeeLink );
         DateTime actual = null;
         int day = 0;
         DocumentLink stopped = null;
         // Walks day by day from begin; on the first pass actual is created, on later passes it
         // moves forward one day and day grows. The loop stops once actual is no longer before
         // end, so the day equal to end is still written.
         do {
            if ( actual != null ) {
               actual.add( java.util.Calendar.DATE, 1 );
               day++;
            } else {
               actual = new DateTime( begin );
            }
            CollectionDocument selectedWorkingTimes = getAllEntries( actual, allWorkingTimesSorted );
            CollectionDocument selectedTimeTrackings = getAllEntries( actual, allTimeTrackingsSorted );
            // Each day uses two columns: column day*2 holds the caption and day*2+1 the hours, so
            // the third day (day 2) writes columns 4 and 5. row counts the bars stacked under that
            // day.
            int row = 0;
            byte holidayType = calendar.isHoliday( actual );
            // Only days with no entries get a filler bar. A full holiday (code 2) or a weekend is
            // shown as 8 hours, a half holiday (code 1) as 4, and a weekday with zero estimated
            // working time as NoWorkingDay; a plain working day gets no bar.
            if ( selectedWorkingTimes.getDocumentCount() < 1 && selectedTimeTrackings.getDocumentCount() < 1 ) {
               // getColor is called only to register the caption in colors so that it gets a
               // colour and a legend entry; its return value is not needed here.
               if ( holidayType == 2 ) {
                  getColor( "Holiday and Weekend",
                     application.getCaption( "Chart", "Holiday and Weekend" ), null,
                     workingTimeFormats, shiftFormats );
                  spreadSheet.set( day * 2, row,
                     new Cell( application.getCaption( "Chart", "Holiday and Weekend" ) ) );
                  spreadSheet.set( day * 2 + 1, row, new Cell( 8.0 ) );
                  row++;
               } else if ( holidayType == 1 ) {
                  getColor( "Half Holiday", application.getCaption( "Chart", "Half Holiday" ), null,
                     workingTimeFormats, shiftFormats );
                  spreadSheet.set( day * 2, row,
                     new Cell( application.getCaption( "Chart", "Half Holiday" ) ) );
                  spreadSheet.set( day * 2 + 1, row, new Cell( 4.0 ) );
                  row++;
               } else if ( ( actual.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY )
                  || ( actual.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY ) ) {
                  // weekend
                  getColor( "Holiday and Weekend",
                     application.getCaption( "Chart", "Holiday and Weekend" ), null,
                     workingTimeFormats, shiftFormats );
                  spreadSheet.set( day * 2, row,
                     new Cell( application.getCaption( "Chart", "Holiday and Weekend" ) ) );
                  spreadSheet.set( day * 2 + 1, row, new Cell( 8.0 ) );
                  row++;
               } else {
                  try {
                     // A datastore failure while estimating working time is passed to the
                     // application, and that day stays empty.
                     if ( new Employee( employee ).getEstimatedWorkingTime( actual ) == 0 ) {
                        getColor( "NoWorkingDay",
                           application.getCaption( "Chart", "NoWorkingDay" ), null,
                           workingTimeFormats, shiftFormats );
                        spreadSheet.set( day * 2, row,
                           new Cell(
                              application.getCaption( "Chart", "NoWorkingDay" ) ) );
                        spreadSheet.set( day * 2 + 1, row, new Cell( 8.0 ) );
                        row++;
                     }
                  } catch ( DatastoreException ex ) {
                     application.handleException( ex );
                  }
               }
            } else {
               for ( int i = 0; i < selectedWorkingTimes.getDocumentCount(); i++ ) {
                  Document work = selectedWorkingTimes.getDocument( i );
                  String presence =
                     application.getCaption( "Value.Presence", work.stringValue( "Presence" ) );
                  String subType = work.stringValue( "SubType" );
                  // Collapsing happens before the subtype check, so a subtype caption still
                  // replaces the combined "Absent" caption.
                  if ( combineAbsences &&
                     !work.stringValue( "Presence" ).equals(
                        WorkingTimeType.PRESENT.toString() ) &&
                     !work.stringValue( "Presence" ).equals(
                        WorkingTimeType.PRESENT_PLANNED.toString() ) ) {
                     presence = application.getCaption( "Value.Presence", "Absent" );
                  }
                  if ( subType != null ) {
                     presence = application.getCaption( "Value.SubType", subType );
                  }
                  getColor( work.stringValue( "Presence" ), presence, subType, workingTimeFormats,
                     shiftFormats );
                  spreadSheet.set( day * 2, row, new Cell( presence ) );
                  double workTime = work.doubleValue( "Duration" );
                  spreadSheet.set( day * 2 + 1, row, new Cell( workTime ) );
                  // row advances only after absence entries. A present entry is overwritten by the
                  // next entry of the day, or takes the first slot if it is the last one.
                  if ( !work.stringValue( "Presence" ).equals(
                     WorkingTimeType.PRESENT.toString() ) &&
                     !work.stringValue( "Presence" ).equals(
                        WorkingTimeType.PRESENT_PLANNED.toString() ) ) {
                     row++;
                  }
               }
               // row is not advanced in this loop, so each time tracking of a day writes the same
               // cells and the day shows at most one project-time bar, always with 8 hours.
               for ( int i = 0; i < selectedTimeTrackings.getDocumentCount(); i++ ) {
                  String presence =
                     application.getCaption( "Chart", "Project time spent" );
                  getColor( "Project time spent", presence, null, workingTimeFormats,
                     shiftFormats );
                  spreadSheet.set( day * 2, row,
                     new Cell( presence ) );
                  spreadSheet.set( day * 2 + 1, row, new Cell( 8.0 ) );
               }
            }
         } while ( actual.compare( end ) < 0 );
         return stopped;
      } else {
         return null;
      }
   }

   /**
    * Buckets documents by the date string of their Date value, keeping the collection's order
    * inside each day; every document needs a Date, since getDateString is called on it.
    */
   protected Map sortDocuments( CollectionDocument allDocuments ) {
      Map sorted = new HashMap();
      for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ) {
         Document actual = allDocuments.getDocument( i );
         DateTime date = actual.dateTimeValue( "Date" );
         CollectionDocument entriesForDay = (CollectionDocument) sorted.get( date.getDateString() );
         if ( entriesForDay == null ) {
            entriesForDay = new CollectionDocumentImpl( application, "" );
            sorted.put( date.getDateString(), entriesForDay );
         }
         entriesForDay.addDocument( actual );
      }
      return sorted;
   }

   /**
    * Returns an empty collection for days with no bucket, so callers can check the count without a
    * null test.
    */
   protected CollectionDocument getAllEntries( DateTime day, Map all ) {
      CollectionDocument retV = (CollectionDocument) all.get( day.getDateString() );
      if ( retV == null ) {
         return new CollectionDocumentImpl( application, "" );
      } else {
         return retV;
      }
   }

   /**
    * Depends on evaluate having set parameters. The image is written to the default file name for
    * these parameters before it is referenced in the output.
    */
   public void format( DocumentWriter output ) {
      Text title = new Text( getTitle() );
      title.setBold( true );
      output.add( title );
      output.add( new DocumentWriter.Space() );
      String filename = ChartUtils.getDefaultImageFileName( parameters );
      setImage( createImage( filename ) );
      output.add( new Image( filename ) );
      ChartUtils.addDefaultParameterInfo( this, output );
   }

   /**
    * Draws the chart from the worksheets written by addToSheet. Every name except "default" and
    * "message" is treated as one employee sheet, and names are sorted so that the drawing order is
    * stable.
    */
   public File createImage( String filename ) {
      int width = parameters.intValue( "Width" );
      final int textHeight = parameters.intValue( "LineHeight" );
      ImageMaker imageMaker = new ImageMaker();
      int lineCount = 0;
      ValueFormatContainer valueFormatContainer =
         (ValueFormatContainer) application.getComponentOfType( ValueFormatContainer.class );
      DocumentTemplate wtTemplate = application.getTemplate( "Default", "WorkingTime" );
      ValueBasedFormats workingTimeFormats = valueFormatContainer.getVisualFormat( wtTemplate, "Presence" );
      ValueBasedFormats shiftFormats = valueFormatContainer.getVisualFormat( wtTemplate, "SubType" );
      ValueList sortedList = new ValueListImpl( application );
      for ( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {
         String name = spreadSheet.getWorksheetName( i );
         sortedList.add( new Value( name ) );
      }
      Sorting s = new Sorting( application );
      sortedList.sort( s );
      for ( int i = 0; i < sortedList.size(); i++ ) {
         String name = sortedList.get( i ).stringValue();
         if ( name.equals( "default" ) || name.equals( "message" ) ) {
         } else {
            spreadSheet.selectWorksheet( name );
            spreadSheet.setWorksheetProperty( "BORDER", "1" );
            // Each sheet adds its row count (highest row plus one) to lineCount, which sizes the
            // legend and data areas.
            lineCount += spreadSheet.getMaxY() + 1;
         }
      }
      // Start and End come back from the "default" sheet as strings; a value that cannot be parsed
      // falls back to the current time.
      DateTime begin = new Value( spreadSheet.get( "default", 0, 0 ).getString() ).dateTimeValue();
      DateTime end = new Value( spreadSheet.get( "default", 1, 0 ).getString() ).dateTimeValue();
      if ( begin == null ) {
         begin = application.now();
      }
      if ( end == null ) {
         end = application.now();
      } else {
         // One day is added to end so that the last day's bar, which runs to the following
         // midnight, fits on the axis.
         end.add( java.util.Calendar.DAY_OF_YEAR, 1 );
      }
      // The time scale takes four text lines. The total height adds one line per sheet row, two
      // per colour for the legend, and one spare: with LineHeight 12, five rows and three colours,
      // that is 48 + (5 + 6 + 1) * 12 = 192 pixels.
      int timeScaleHeight = 4 * textHeight;
      imageMaker.createImage( width, timeScaleHeight + ( lineCount + ( colors.size() * 2 ) + 1 ) * textHeight,
         filename );
      // cost center list
      int costCenterListWidth = 0;
      TimeLegend costCenterList =
         new TimeLegend( imageMaker, 0, timeScaleHeight, lineCount * textHeight );
      Map employeeLineMap = new HashMap();
      Set employeeShowCostCenterMap = new HashSet();
      // Cost centers are shown only when the ShowEmployeeCostCenter customization is set;
      // otherwise costCenterListWidth stays 0 and the employee list starts at the left edge.
      if ( showCostCenter ) {
         SortedMap costCenterEmployeeMap = new TreeMap();
         Map employeeCostCenterMap = new HashMap();
         Iterator iterator = sheetEmployeeMap.keySet().iterator();
         while ( iterator.hasNext() ) {
            String employeeCaption = (String) iterator.next();
            DocumentLink empLink = (DocumentLink) sheetEmployeeMap.get( employeeCaption );
            empLink.setAccessControl( false );
            Document employeeDoc = null;
            // An employee that cannot be loaded is left out of the grouping, so its sheet gets no
            // cost-center label and no fixed line index.
            try {
               employeeDoc = application.getDocument( empLink );
            } catch ( AccessException ex ) {
            } catch ( DatastoreException ex ) {
               application.log( ex );
            }
            // Employees with no CostCenter value are grouped under the "No cost center" caption.
            String costCenter = application.getCaption( "Chart", "No cost center" );
            if ( employeeDoc != null ) {
               if ( !employeeDoc.getValue( "CostCenter" ).isNull() ) {
                  costCenter = employeeDoc.stringValue( "CostCenter" );
               }
               List employeeList = (List) costCenterEmployeeMap.get( costCenter );
               if ( employeeList == null ) {
                  employeeList = new ArrayList();
               }
               employeeList.add( empLink );
               costCenterEmployeeMap.put( costCenter, employeeList );
               employeeCostCenterMap.put( empLink, costCenter );
            }
         }
         // Line indexes start at 1 and run through the cost centers in sorted order, and within
         // each center in the sorted order of employee captions. Only the first employee of a
         // center is labelled with it; the others get a blank label.
         int employeeLineIndex = 0;
         Iterator iterator1 = costCenterEmployeeMap.keySet().iterator();
         while ( iterator1.hasNext() ) {
            String costCenter = (String) iterator1.next();
            List employeeList = (List) costCenterEmployeeMap.get( costCenter );
            for ( int i = 0; i < employeeList.size(); i++ ) {
               DocumentLink employeeLink = (DocumentLink) employeeList.get( i );
               employeeLineIndex++;
               employeeLineMap.put( employeeLink, new Integer( employeeLineIndex ) );
               if ( i == 0 ) {
                  employeeShowCostCenterMap.add( employeeLink );
               }
            }
         }
         for ( int i = 0; i < sortedList.size(); i++ ) {
            String name = sortedList.get( i ).stringValue();
            if ( name.equals( "default" ) || name.equals( "message" ) ) {
            } else {
               spreadSheet.selectWorksheet( name );
               DocumentLink empLink = (DocumentLink) sheetEmployeeMap.get( name );
               if ( empLink != null ) {
                  String costCenter = (String) employeeCostCenterMap.get( empLink );
                  Integer lineIndex = (Integer) employeeLineMap.get( empLink );
                  if ( costCenter != null && lineIndex != null ) {
                     if ( employeeShowCostCenterMap.contains( empLink ) ) {
                        costCenterList.add( lineIndex.intValue(), costCenter, -1, 1 );
                     } else {
                        costCenterList.add( lineIndex.intValue(), "  ", -1, 1 );
                     }
                  }
               }
            }
         }
         costCenterListWidth = costCenterList.calculateWidth();
      }
      // employee list
      TimeLegend employeeList =
         new TimeLegend( imageMaker, costCenterListWidth, timeScaleHeight, lineCount * textHeight );
      // Employees with a cost-center line index keep it; any other employee is placed at the
      // position of its sheet among the sorted sheets.
      int lineCount2 = 0;
      for ( int i = 0; i < sortedList.size(); i++ ) {
         String name = sortedList.get( i ).stringValue();
         if ( name.equals( "default" ) || name.equals( "message" ) ) {

         } else {
            lineCount2++;
            spreadSheet.selectWorksheet( name );
            DocumentLink empLink = (DocumentLink) sheetEmployeeMap.get( name );
            if ( empLink != null ) {
               Integer lineIndex = (Integer) employeeLineMap.get( empLink );
               if ( lineIndex != null ) {
                  employeeList.add( lineIndex.intValue(), name, -1, 1 );
               } else {
                  employeeList.add( lineCount2, name, -1, 1 );
               }
            }
         }
      }
      int employeeListWidth = employeeList.calculateWidth();
      Time morning = new Time( 9, 0 );
      Time evening = new Time( 17, 0 );
      // The scale starts to the right of both legends and spans the rest of the width, with 9:00
      // and 17:00 passed as the day markers.
      new TimeScale( application, imageMaker, begin, end, employeeListWidth + costCenterListWidth, -1,
         width - ( employeeListWidth + costCenterListWidth ), timeScaleHeight, morning, evening );
      // Data lines
      TimeLines dataLines =
         new TimeLines( imageMaker, begin, end, employeeListWidth + costCenterListWidth, timeScaleHeight,
            width - ( employeeListWidth + costCenterListWidth ), lineCount * textHeight, false, morning,
            evening );
      // A red marker line shows the current local time on the data area.
      dataLines.addMarkerLine( application.getLocalTime().now(), Color.RED );
      int lineCount3 = 0;
      // Filling dataLines
      for ( int i = 0; i < sortedList.size(); i++ ) {
         String name = sortedList.get( i ).stringValue();
         if ( name.equals( "default" ) || name.equals( "message" ) ) {
         } else {
            // lineCount3 is the sheet's position unless a cost-center index replaces it, so bars
            // line up with the matching legend row.
            lineCount3++;
            spreadSheet.selectWorksheet( name );
            DocumentLink empLink = (DocumentLink) sheetEmployeeMap.get( name );
            if ( empLink != null ) {
               Integer lineIndex = (Integer) employeeLineMap.get( empLink );
               if ( lineIndex != null ) {
                  lineCount3 = lineIndex.intValue();
               }
            }
            // Each sheet row becomes one line of bars. Only even columns (captions) are read, each
            // covering one day from its date to the next midnight, coloured by looking up the
            // caption in colors.
            for ( int y = 0; y <= spreadSheet.getMaxY(); y++ ) {
               DateTime date = new DateTime( begin );
               // A symbol with zero size is added at begin for each row before its bars.
               dataLines.add( new TimeLines.Symbol( null, lineCount3, date, 0, 0 ) );
               for ( int x = 0; x <= spreadSheet.getMaxX(); x += 2 ) {
                  if ( x != 0 ) {
                     date.add( java.util.Calendar.DATE, 1 );
                  }
                  DateTime date2 = new DateTime( date );
                  date2.add( java.util.Calendar.DATE, 1 );
                  Cell cell = spreadSheet.get( x, y );
                  if ( cell != null ) {
                     final Color color =
                        getColor( cell.getString(), cell.getString(), null, workingTimeFormats,
                           shiftFormats );
                     dataLines.add( new TimeLines.Line( null, lineCount3, new DateTime( date ),
                        date2, color, 0, color ) );
                  }
               }
            }
         }
      }
      // Data lines are drawn first and the legends after them; the colour legend goes below the
      // data area, lined up with the start of the time axis.
      dataLines.draw();
      if ( showCostCenter ) {
         costCenterList.draw();
      }
      employeeList.draw();
      // Drawing legend
      drawLegend( imageMaker, employeeListWidth + costCenterListWidth, timeScaleHeight + lineCount * textHeight,
         textHeight );
      // A failed save is passed to the application and the File is still returned, so the caller
      // may get a path to a file that was not written.
      try {
         imageMaker.save();
      } catch ( IOException ex ) {
         application.handle( ex );
      }
      return new File( filename );
   }

   /**
    * draws legend
    */
   protected void drawLegend( ImageMaker imageMaker, int x, int y, int textHeight ) {
      // Entries follow the sorted captions of colors. Each moves down two text heights and draws a
      // swatch one text height square to the left of its caption.
      Iterator iterator = colors.keySet().iterator();
      while ( iterator.hasNext() ) {
         y += 2 * textHeight;
         imageMaker.setColor( Color.black );
         String absence = (String) iterator.next();
         imageMaker.drawString( absence, x + 2 * textHeight, y );
         imageMaker.setColor( (Color) colors.get( absence ) );
         imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );
      }
   }

   /**
    * Looks if the entered timespan is affected by a holiday for the given branch
    */
   protected boolean holidayInTimeSpan( DateTime start, DateTime end, String branch ) {
      // Returns true when at least one Holyday document of the branch has a DateBegin inside the
      // range, using operator codes 5 and 3; only the start date of a holiday is tested.
      boolean holidayFound = false;
      Query q = new Query();
      q.setAccessControl( false );
      q.setDocumentType( "Holyday" );
      q.addQueryExpression( new QueryExpression( "DateBegin", (byte) 5,
         new Value( start ) ) );
      q.addQueryExpression( new QueryExpression( "DateBegin", (byte) 3,
         new Value( end ) ) );
      q.addQueryExpression( new QueryExpression( "Filiale", (byte) 0, new Value(
         branch ) ) );
      CollectionDocument result = application.performQuery( q );
      if ( result.getDocumentCount() > 0 ) {
         holidayFound = true;
      }
      return holidayFound;
   }

   @Override
   public void registerChart() {
      // Registers the same perform action under both the capacity and the employee chart groups,
      // so the chart appears in both.
      ChartRegistry.registerChart( "CapacityChart", "PerformCalendarOverviewChart", getClass() );
      ChartRegistry.registerChart( "EmployeeChart", "PerformCalendarOverviewChart", getClass() );
   }
}
