/*
 * Builds a project accounting report that sets planned hours against tracked hours for each
 * project, for the cost centers of the employees who worked on it, and for each of those
 * employees. The public evaluate gathers the selected projects, units, employees, jobs and time
 * trackings through CostCenterChart. classifyTimeTrackings then files each tracking into the
 * nested projectsMap, using getEmployee, getJob and getProject, which cache their lookups by the
 * tracking's job string. The protected evaluate walks projectsMap and writes rows with
 * per-employee, per-cost-center, per-project and grand totals of hours, days and internal costs.
 * format renders the filled sheet, so it must be called after evaluate.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
  * CostCenterChart_ProjectAccounting.java
  * creates the html-table based project accounting report in which time trackings of employees are
  * listed and evaluated per cost center, each containing: date, employee, hours, note, state of completion
  * grouped by project
  */
public class CostCenterChart_ProjectAccounting extends AbstractProjectileChart {

   /**
    * Cache from a time tracking's "Job" string to the job document returned by
    * TimeTracking.getJob. getJob fills it only when that string is non-null, so trackings of the
    * same job reach the data store once.
    */
   protected Hashtable jobForTimeTracking;
   /**
    * Keyed by the tracking's "Job" string, not by the tracking, and holds the employee linked from
    * that job's "Employee" field, so all trackings of one job share one entry.
    */
   protected Hashtable employeeForTimeTracking;
   /**
    * Cache from a tracking's "Job" string to the project loaded from that job's "Project" link;
    * getProject stores an entry only when the project was loaded.
    */
   protected Hashtable projectForJob;
   /**
    * Three-level sorted tree: project "Project" value, then TreeMap of employee cost center names,
    * then TreeMap of employee display names, then a Vector of Sentence objects in classification
    * order. The TreeMap key order fixes the order of sections in the sheet.
    */
   protected TreeMap projectsMap;

   /**
    * Leaves all four maps null, so classifying or writing needs an instance built with the
    * Application constructor.
    */
   public CostCenterChart_ProjectAccounting() {
   }

   /**
    * Passes the chart name to the superclass and starts with empty maps; nothing in this class
    * clears them, so entries from an earlier classifyTimeTrackings call stay in place.
    */
   public CostCenterChart_ProjectAccounting( Application application ) {
      super( application, "CostCenterChart_ProjectAccounting" );
      jobForTimeTracking = new Hashtable();
      employeeForTimeTracking = new Hashtable();
      projectForJob = new Hashtable();
      projectsMap = new TreeMap();
   }

   /**
    * Declares thirteen columns of worksheet "default", named "0" to "12" at x positions 0 to 12;
    * the names passed to setFieldValue in evaluate match these, so this must run before any row is
    * written, and only "0" to "5" receive values.
    */
   protected void addColumns() {
      int x = 0;
      addColumn( "default", x++, "0", new TemplateBasedValueFormat() ); // date
      addColumn( "default", x++, "1", new TemplateBasedValueFormat() ); // employee
      addColumn( "default", x++, "2", new TemplateBasedValueFormat() ); // hours planned
      addColumn( "default", x++, "3", new TemplateBasedValueFormat() ); // hours actual
      addColumn( "default", x++, "4", new TemplateBasedValueFormat() ); // note
      addColumn( "default", x++, "5", new TemplateBasedValueFormat() ); // % finished
      addColumn( "default", x++, "6", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "7", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "8", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "9", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "10", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "11", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "12", new TemplateBasedValueFormat() );
   }


   /**
     * adds the cells for evaluate
     * @param parameters - parameters passed from chart-site
     * @param result - ChartResult as part to be added to
     * @return boolean
     */
   public boolean evaluate( Document parameters,
         ChartResult result ) {
      // The Projectile helper is taken from application data under the key "Projectile" and used
      // to reshape the project selection.
      Projectile projectile = (Projectile)application.getData( "Projectile" );

      addColumns();

      SpreadSheet s = spreadSheet;
      s.setWorksheetProperty( "BORDER",
         "1" );

      // Each non-null project collection passes through Projectile.getTopProjects and then
      // addSubProjects before jobs are selected; a null collection skips both steps and reaches
      // getJobs as null.
      CollectionDocument projects = CostCenterChart.getProjects( application, parameters, true );
      if ( projects != null ) projects = projectile.getTopProjects( projects );
      if ( projects != null ) projects = projectile.addSubProjects( projects );

      CollectionDocument units = CostCenterChart.getUnits( application, parameters );
      // Each query takes the previous result as input: units feed the employee query, projects and
      // employees feed the job query, and jobs feed the time tracking query.
      CollectionDocument employees 	= CostCenterChart.getEmployees( application, parameters, units, false );
      CollectionDocument jobs = CostCenterChart.getJobs( application, parameters, projects, employees );
      CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );
      // Classification must come first, because the writing step takes its sections only from
      // projectsMap, not from the projects collection it is given.
      classifyTimeTrackings(timeTrackings);
      evaluate(s, projects);
      // Returns true on every path; lookup failures are passed to application.handleException
      // inside the helpers.
      return true;

   }

   /**
     * writes the title, the spreadsheet and the parameter info to the output
     */
   public void format( DocumentWriter output ) {

      // The heading is formatted at level 3, then the sheet follows with column 0 and row 0 given
      // their own formats, and ChartUtils appends the default parameter info after a spacer.
      spreadSheet.selectWorksheet( "default" );
      Text title = new Text( getTitle() );
      format( title, (byte)3 );
      output.add( title );
      output.add( new DocumentWriter.Space() );
      spreadSheet.setWorksheetProperty( "BORDER", "1" );

      format( spreadSheet.selectColumn( 0 ),
         (byte)2 );

      format( spreadSheet.selectRow( 0 ), (byte)1 );

      output.add( spreadSheet );
      output.add( new DocumentWriter.Space() );
      ChartUtils.addDefaultParameterInfo( this, output );
   }

   /**
     * writes the classified time trackings per project, cost center and employee into the sheet
     * @param sheet - spreadsheet the cells are added to
     * @param projects - selected projects
     */
   protected void evaluate( SpreadSheet sheet, CollectionDocument projects ) {

      // Writes one block per project key, advancing a single row counter so that cells never
      // overlap; each block is a header, one table per providing cost center, and the project
      // totals.
      Cell c = null;
      Projectile projectile = (Projectile)application.getData( "Projectile" );

      Document config = projectile.getConfig();
      // Defaults of 8 working hours per day and 500 as day price stay in force when there is no
      // config, no calendar for the branch, or an empty HourlyPriceProduction value.
      double workingHoursDay = 8;
      double dayPrice = 500;
      if ( config != null ) {
         Value branch = config.getValue( "Filiale" );
         // Working hours per day come from the calendar named by the config's "Filiale" value.
         Calendar calendar = projectile.getCalendar( branch.stringValue() );
         if ( calendar != null ) {
            workingHoursDay = calendar.getWorkingHoursDay();
         }
         if ( !config.getValue( "HourlyPriceProduction" ).isNull() ) {
            // The HourlyPriceProduction value becomes dayPrice, which the cost rows below multiply
            // by days (hours divided by workingHoursDay), not by hours.
            dayPrice = config.doubleValue( "HourlyPriceProduction" );
         }
      }




      sheet.selectWorksheet( "default" );
      // Writing starts at the sheet's current maximum Y; each ++row moves one line down, and a
      // bare ++row leaves an empty line.
      int row = sheet.getMaxY();


      // Grand totals across every written project, printed only after the loop and only when
      // projectsMap holds more than one key.
      double totalPlannedTime = 0;
      double totalActualTime = 0;
      double totalSum = 0;

      Iterator iteratorPro = projectsMap.keySet().iterator();
      while( iteratorPro.hasNext() ) {
         String projectKey = (String)iteratorPro.next();

         // The empty key is where classifyTimeTrackings files trackings whose job has no
         // resolvable project; that entry gets no section here and its hours enter no total.
         if ( projectKey == null || projectKey.equals( "" ) ) continue;

         // Locating the project related to currently processed time trackings
         DocumentLink projectLink = new DocumentLink( "Default", ".", "Project", new Value( projectKey ) );
         Document project = null;
         try {
            project  = application.getDocument( projectLink );
         } catch( AccessException ex ) {
            // A project that cannot be loaded is reported and its whole section, including its
            // hours, is left out of the sheet and of the grand totals.
            application.handleException( ex );
            continue;
         } catch( DataNotFoundException ex ) {
            application.handleException( ex );
            continue;
         }

         // The header block is the bold project name, the planned completion date (blank when
         // ProjectEndDatePlanning is empty), the charging cost center from the project's own
         // CostCenter, an empty line and the "Providing Cost Centers" heading.
         String projectName = project.getDisplayName();
         c = new Cell( projectName );
         c.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "0", row, c );
         ++row;


         // Show the planned project completion date
         String line = application.getCaption( "Chart", "PlannedProjectCompletion" );
         String endDate = "";
         if ( !project.getValue( "ProjectEndDatePlanning" ).isNull() ) {
            endDate = project.dateValue( "ProjectEndDatePlanning" ).getDateString();
         }
         c = new Cell( line + ": " + endDate );
         setFieldValue( "0", row, c );
         ++row;

         String costCenterProject = "";
         if ( !project.getValue( "CostCenter" ).isNull() ) {
            costCenterProject = project.stringValue( "CostCenter" );
         }

         line = application.getCaption( "Chart", "Charging Cost Center" );
         c = new Cell( line + ": " + costCenterProject );
         c.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "0", row, c );
         ++row;

         ++row;
         line = application.getCaption("Chart", "Providing Cost Centers" );
         c = new Cell( line + ": " );
         c.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "0", row, c );
         ++row;

         // Project sums restart for every project; the cost center names iterated below are those
         // of the employees, sorted by name.
         double projectPlannedTime = 0;
         double projectSum = 0;
         TreeMap costCenterMap = (TreeMap)projectsMap.get( projectKey );
         Iterator iterator = costCenterMap.keySet().iterator();
         while( iterator.hasNext() ) {
            String costCenterName = (String)iterator.next();
            c = new Cell( costCenterName );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "0", row, c );
            ++row;
            double costCenterSum = 0;
            double costCenterPlannedSum = 0;

            // Column headings are repeated for each cost center table in cells "0" to "5".
            c = new Cell( application.getCaption("Chart", "CostCenter") );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "0", row, c );
            c = new Cell( application.getCaption("Chart", "Employee") );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "1", row, c );
            c = new Cell( application.getCaption("Chart", "(h) Planned") );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "2", row, c );
            c = new Cell( application.getCaption("Chart", "(h) Actual") );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "3", row, c );
            c = new Cell( application.getCaption("Chart", "Note") );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "4", row, c );
            c = new Cell( application.getCaption("Chart", "calc. State of Completion %") );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "5", row, c );
            ++row;

            TreeMap employeeMap = (TreeMap)costCenterMap.get( costCenterName );
            Iterator iteratorEmp = employeeMap.keySet().iterator();

            while( iteratorEmp.hasNext() ) {
               String employeeName = (String)iteratorEmp.next();
               Vector sentences = (Vector)employeeMap.get( employeeName );
               // hoursPlanned and plannedJobs restart for each employee, so a job's estimate
               // enters the sums once per employee and not once per tracking.
               double hoursPlanned = 0;
               double employeeSum = 0;
               Vector plannedJobs = new Vector();
               for( int index=0; index < sentences.size(); ++index ) {
                  Sentence sentence = (Sentence)sentences.elementAt( index );
                  // One row per tracking with date, employee, the job's estimate, actual hours and
                  // note; the planned cell repeats the same estimate on every row of that job.
                  setFieldValue( "0", row, sentence.date );
                  setFieldValue( "1", row, employeeName );
                  Cell cell = new Cell( sentence.hoursPlanned );
                  cell.setProperty( "PRECISION", "2" );
                  cell.setProperty( "ALIGN", "RIGHT" );
                  setFieldValue( "2", row, cell );
                  cell = new Cell( sentence.hours );
                  cell.setProperty( "PRECISION", "2" );
                  cell.setProperty( "ALIGN", "RIGHT" );
                  setFieldValue( "3", row, cell );
                  setFieldValue( "4", row, sentence.note );
                  // The planned hours of each of the employee's jobs go once into the employee,
                  // cost center, project and grand sums.
                  employeeSum += sentence.hours;
                  // Actual hours of every row, unlike planned hours, are added without regard to
                  // the job.
                  projectSum += sentence.hours;
                  costCenterSum += sentence.hours;
                  totalSum += sentence.hours;
                  // the planned hours are counted once per job of the employee
                  if ( !plannedJobs.contains( sentence.jobKey ) ) {
                     plannedJobs.addElement( sentence.jobKey );
                     hoursPlanned += sentence.hoursPlanned;
                     costCenterPlannedSum += sentence.hoursPlanned;
                     projectPlannedTime += sentence.hoursPlanned;
                     totalPlannedTime += sentence.hoursPlanned;
                  }
                  ++row;
               }
               c = new Cell( application.getCaption( "Chart", "Total" ) + " " + employeeName + " " );
               c.setProperty( "FONT.STYLE", "BOLD" );
               setFieldValue( "0", row, c );
               Cell cell = new Cell( StringUtils.printPrecision( hoursPlanned, 2 ) );
               cell.setProperty( "ALIGN", "RIGHT" );
               cell.setProperty( "FONT.STYLE", "BOLD" );
               setFieldValue( "2", row, cell );
               cell = new Cell( StringUtils.printPrecision( employeeSum, 2 ) );
               cell.setProperty( "ALIGN", "RIGHT" );
               cell.setProperty( "FONT.STYLE", "BOLD" );
               setFieldValue( "3", row, cell );
               // The completion percentage is actual over planned times 100; it stays at 100 when
               // nothing was planned, for instance when the jobs carry no EstimatedTime, which
               // also avoids dividing by zero.
               double percent = 100;
               if ( hoursPlanned > 0 ) {
                  percent = employeeSum * 100 / hoursPlanned;
               }
               cell = new Cell( StringUtils.printPrecision( percent, 2 ) + "%" );
               cell.setProperty( "FONT.STYLE", "BOLD" );
               cell.setProperty( "ALIGN", "RIGHT" );
               setFieldValue( "5", row, cell );
               ++row;
            }
            // Cost center total row: planned in cell "2", actual in "3", ratio in "5" under the
            // same zero-planned rule; the two row increments leave one empty line before the next
            // cost center.
            c = new Cell( application.getCaption( "Chart", "Total") + " " + costCenterName );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "0", row, c );

            Cell cell = new Cell( StringUtils.printPrecision( costCenterSum, 2 ) );
            cell.setProperty( "ALIGN", "RIGHT" );
            cell.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "3", row, cell );
            cell = new Cell( StringUtils.printPrecision( costCenterPlannedSum, 2 ) );
            cell.setProperty( "ALIGN", "RIGHT" );
            cell.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "2", row, cell );
            double percent = 100;
            if ( costCenterPlannedSum > 0 ) {
               percent = costCenterSum * 100 / costCenterPlannedSum;
            }
            cell = new Cell( StringUtils.printPrecision( percent, 2 ) + "%" );
            cell.setProperty( "FONT.STYLE", "BOLD" );
            cell.setProperty( "ALIGN", "RIGHT" );
            setFieldValue( "5", row, cell );
            ++row;
            ++row;
         }

         // Summing up all costs

         c = new Cell( application.getCaption( "Chart", "Total") + " " + application.getCaption( "Chart", "cost centers (h)" ) + " " );
         // Project total row over all its cost centers, with the ratio computed as for employees
         // and cost centers.
         c.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "0", row, c );

         Cell cell = new Cell( StringUtils.printPrecision( projectSum, 2 ) );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "3", row, cell );
         cell = new Cell( StringUtils.printPrecision( projectPlannedTime, 2 ) );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "2", row, cell );
         double percent = 100;
         if ( projectPlannedTime > 0 ) {
            percent = projectSum * 100 / projectPlannedTime;
         }
         cell = new Cell( StringUtils.printPrecision( percent, 2 ) + "%" );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "5", row, cell );
         ++row;

         c = new Cell( application.getCaption( "Chart", "Total") + " " + application.getCaption( "Chart", "Days" ) + " " );
         c.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "0", row, c );

         // Days are hours divided by workingHoursDay: 40 planned hours at 8 hours per day give
         // 5.00.
         cell = new Cell( StringUtils.printPrecision( projectPlannedTime / workingHoursDay, 2 ) );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "2", row, cell );
         cell = new Cell( StringUtils.printPrecision( projectSum / workingHoursDay, 2 ) );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "3", row, cell );
         ++row;

         // Daily rate
         c = new Cell( application.getCaption( "Chart", "DailyRate" ) + " " );
         c.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "0", row, c );

         // The same day price is shown under both the planned and the actual column.
         cell = new Cell( StringUtils.printPrecision( dayPrice, 2 ) );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "2", row, cell );
         cell = new Cell( StringUtils.printPrecision( dayPrice, 2 ) );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "3", row, cell );
         ++row;

         c = new Cell( application.getCaption( "Chart", "Total" ) + " " + application.getCaption( "Chart", "InternalCosts" ) + " " );
         c.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "0", row, c );

         // Internal costs are days times day price: 40 planned hours at 8 hours per day and a
         // price of 500 give 2500.00; the actual column applies the same formula to projectSum.
         cell = new Cell( StringUtils.printPrecision( projectPlannedTime / workingHoursDay * dayPrice, 2 ) );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         cell.setProperty( "ALIGN", "RIGHT" );
         setFieldValue( "2", row, cell );
         cell = new Cell( StringUtils.printPrecision( projectSum / workingHoursDay * dayPrice, 2 ) );
         cell.setProperty( "ALIGN", "RIGHT" );
         cell.setProperty( "FONT.STYLE", "BOLD" );
         setFieldValue( "3", row, cell );
         ++row;

         // Leaves an empty line between project blocks.
         ++row;
      }
      // The grand total block repeats the project total layout with totalSum and totalPlannedTime;
      // size counts every collected project key.
      if ( projectsMap.size() > 1 ) {
        c = new Cell( application.getCaption( "Chart", "Total") + " " + application.getCaption( "Chart", "Projects (h)" ) + " " );
        c.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "0", row, c );

        Cell cell = new Cell( StringUtils.printPrecision( totalSum, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "3", row, cell );
        cell = new Cell( StringUtils.printPrecision( totalPlannedTime, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "2", row, cell );
        double percent = 100;
        if ( totalPlannedTime > 0 ) {
           percent = totalSum * 100 / totalPlannedTime;
        }
        cell = new Cell( StringUtils.printPrecision( percent, 2 ) + "%" );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "5", row, cell );
        ++row;

        c = new Cell( application.getCaption( "Chart", "Total") + " " + application.getCaption( "Chart", "Days" ) + " " );
        c.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "0", row, c );

        cell = new Cell( StringUtils.printPrecision( totalPlannedTime / workingHoursDay, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "2", row, cell );
        cell = new Cell( StringUtils.printPrecision( totalSum / workingHoursDay, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "3", row, cell );
        ++row;

        // Daily rate
        c = new Cell( application.getCaption( "Chart", "DailyRate" ) + " " );
        c.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "0", row, c );

        cell = new Cell( StringUtils.printPrecision( dayPrice, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "3", row, cell );
        cell = new Cell( StringUtils.printPrecision( dayPrice, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "2", row, cell );
        ++row;

        c = new Cell( application.getCaption( "Chart", "Total" ) + " " + application.getCaption( "Chart", "InternalCosts" ) + " " );
        c.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "0", row, c );

        // Grand internal costs use the same days times day price formula; no row increment follows
        // this last line.
        cell = new Cell( StringUtils.printPrecision( totalPlannedTime / workingHoursDay * dayPrice, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "2", row, cell );
        cell = new Cell( StringUtils.printPrecision( totalSum / workingHoursDay * dayPrice, 2 ) );
        cell.setProperty( "ALIGN", "RIGHT" );
        cell.setProperty( "FONT.STYLE", "BOLD" );
        setFieldValue( "3", row, cell );
      }
   }


   /**
     * sorts the time trackings by project, cost center of the employee and employee name
     * @param timeTrackings - collection of the time trackings to classify
     */
   protected void classifyTimeTrackings( CollectionDocument timeTrackings ) {

      // Walks the collection by index and loads each tracking through its document link; a failed
      // load is reported and leaves timeTracking null, so that tracking is skipped.
      for ( int ttIndex = 0;
      ttIndex < timeTrackings.getDocumentCount();
      ++ttIndex  ) {

         Value ttValue = timeTrackings.getCollection().get( ttIndex );
         Document timeTracking = null;

         try {
            timeTracking = application.getDocument( ttValue.documentLinkValue() );
         } catch( AccessException ex ) {
            application.handleException( ex );
         } catch( DataNotFoundException ex ) {
            application.handleException( ex );
         }
         if ( timeTracking != null ) {
            Document employee = null;
            Document job = null;
            Document project = null;
            String costCenterName = null;
            // Employee and job are both derived from the tracking's job; the project is looked up
            // only when a job was found, since getProject reports a missing job as an error.
            employee =  getEmployee( timeTracking );
            job = getJob( timeTracking );
            if ( job != null ) {
               project = getProject( timeTracking );
            }
            costCenterName = null;
            // The cost center is the employee's CostCenter; it stays null when there is no
            // employee or the field is empty, and then the tracking is not filed.
            if ( employee != null && !employee.getValue( "CostCenter" ).isNull() ) {
               costCenterName = employee.stringValue( "CostCenter" );
            }
            String employeeName = "";
            if ( employee != null ) employeeName = employee.getDisplayName( false );
            String projectKey = "";
            // projectKey stays empty when no project resolves for the job, and such trackings are
            // filed under the empty key that evaluate skips.
            if ( project != null ) projectKey = project.stringValue( "Project" );


            double time = getTime( timeTracking );
            // Only positive time is filed; zero or negative entries never reach the sheet or any
            // sum.
            if ( time > 0 ) {

               String note = timeTracking.stringValue( "Note" );
               String date = timeTracking.dateValue( "Date" ).getDateString();
               // Planned hours are the job's EstimatedTime, or 0 without a job; jobKey is set
               // afterwards because the constructor does not take it, and evaluate uses it to
               // count each job's estimate once.
               Sentence sentence = new Sentence( costCenterName, date, job != null ? job.doubleValue("EstimatedTime") : 0, time, note );
               sentence.jobKey = timeTracking.stringValue( "Job" );

               // Filed only when employee, job and cost center are all present; the branches
               // create whichever level of project, cost center and employee is still missing and
               // append the sentence, so within one employee the trackings keep collection order.
               if ( employee != null && job != null && costCenterName != null ) {

                  if ( !projectsMap.containsKey( projectKey ) ) {

                     // first entry for this project
                     Vector sentences = new Vector();
                     sentences.addElement( sentence );
                     TreeMap employees = new TreeMap();
                     employees.put( employeeName, sentences );
                     TreeMap costCenterMap = new TreeMap();
                     costCenterMap.put( costCenterName, employees );
                     projectsMap.put( projectKey, costCenterMap );
                  }
                  else {
                     TreeMap costCenterMap = (TreeMap)projectsMap.get( projectKey );
                     if ( ! costCenterMap.containsKey( costCenterName ) ) {
                        Vector sentences = new Vector();
                        sentences.addElement( sentence );
                        TreeMap employees = new TreeMap();
                        employees.put( employeeName, sentences );
                        costCenterMap.put( costCenterName, employees );
                     }
                     else {
                        TreeMap employees = (TreeMap)costCenterMap.get( costCenterName );
                        if ( !employees.containsKey( employeeName ) ) {
                           Vector sentences = new Vector();
                           sentences.addElement( sentence );
                           employees.put( employeeName, sentences );
                        }
                        else {
                           Vector sentences = (Vector)employees.get( employeeName );
                           sentences.addElement( sentence );
                           employees.put( employeeName, sentences );
                        }
                     }
                  }
               }
            }
         }
      }

   }



   /**
    * retrieves the Employee from the TimeTracking
    *
    */
   protected Document getEmployee( Document timeTracking ) {


      // On a cache miss the job is resolved through the TimeTracking utility rather than
      // jobForTimeTracking, and the employee is loaded from the job's "Employee" link; only a
      // loaded employee is cached, so a failed lookup is retried for the next tracking of that
      // job. Returns null when there is no job, the link is empty or loading fails.
      Document employee = null;
      String jobKey = timeTracking.stringValue( "Job" );

      if ( jobKey != null && employeeForTimeTracking.containsKey( jobKey ) ) {
         employee = (Document)employeeForTimeTracking.get( jobKey );
      }
      else {

         Value temp = null;

         TimeTracking ttUtil = new TimeTracking( timeTracking );
         Document job = null;

         job = ttUtil.getJob();
         if ( job != null ) {

            // employee assigned to the job
            temp = job.getValue( "Employee" );
         }

         if( temp != null && ! temp.isNull() ) {
            try {
               employee = application.getDocument( temp.documentLinkValue() );
            } catch( AccessException ex ) {
               application.handleException( ex );
            } catch( DataNotFoundException ex ) {
               application.handleException( ex );
            }
            if ( employee != null ) employeeForTimeTracking.put( jobKey, employee );
         }
      }
      return employee;
   }



   /**
    * retrieves the Job from the TimeTracking
    *
    */
   protected Document getJob( Document timeTracking ) {

      // jobKey stays null when the tracking's Job field is empty; such a tracking is never cached
      // and is resolved again on every call.
      Document job = null;

      String jobKey = null;
      if ( !timeTracking.getValue( "Job" ).isNull() ) jobKey = timeTracking.stringValue( "Job" );
      if ( jobKey != null && jobForTimeTracking.containsKey( jobKey ) ) {
         job = (Document)jobForTimeTracking.get( jobKey );
      }
      else {

         Value temp = null;

         TimeTracking ttUtil = new TimeTracking( timeTracking );
         job = ttUtil.getJob();

         if( job != null && jobKey != null ) {
            jobForTimeTracking.put( jobKey, job );
         }
      }
      return job;
   }

   /**
    * retrieves the time from the TimeTracking
    *
    */
   protected double getTime( Document timeTracking ) {


      // Returns the raw "Time" value as a double; classifyTimeTrackings drops results that are not
      // positive.
      Value temp = timeTracking.getValue( "Time" );
      return temp.doubleValue();
   }


   /**
    * One written row: cost holds the employee's cost center name, date the formatted tracking
    * date, hoursPlanned the job estimate, hours the tracked time, note the tracking note, and
    * jobKey the tracking's Job string, assigned after construction.
    */
   protected class Sentence {
      public String cost;
      public String date;
      public double hoursPlanned;
      public double hours;
      public String note;
      public String jobKey;

      public Sentence( String cost, String date, double hoursPlanned, double hours, String note ) {
         this.cost = cost;
         this.date = date;
         this.hours = hours;
         this.hoursPlanned = hoursPlanned;
         this.note = note;
      }
   }


   /**
    * Cached by the tracking's job string; on a miss the job comes from getJob and the project from
    * its "Project" link. A missing job is reported to handleException as a NullPointerException
    * and yields null, a missing link yields null, any load exception is reported and yields null,
    * and only loaded projects are cached.
    */
   protected Document getProject( Document timeTracking ) {

      String jobKey = null;
      if ( !timeTracking.getValue( "Job" ).isNull() ) jobKey = timeTracking.stringValue( "Job" );

      Document project = null;

      if (  this.projectForJob.containsKey( jobKey ) ) {
         project  = ( Document ) this.projectForJob.get( jobKey );
      }
      else {

         Document job = getJob( timeTracking );

         if ( job == null ) {
            application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job" ) );
            return null;
         }

         DocumentLink projectLink = job.documentLinkValue( "Project" );
         if ( projectLink == null ) {
            return null;
         }
         try {
            project  = application.getDocument( projectLink );
         } catch( Exception ex ) {
            application.handleException( ex );
         }
         if ( project != null ) this.projectForJob.put( jobKey, project );
      }
      return project;
   }

   /**
    * Registers this class with ChartRegistry under "CostCenterChart" and
    * "PerformProjectAccountingChart".
    */
   public void registerChart() {
      ChartRegistry.registerChart( "CostCenterChart", "PerformProjectAccountingChart",
                                   this.getClass() );
   }
}
