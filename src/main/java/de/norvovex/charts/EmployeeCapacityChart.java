/*
 * Builds a per-employee capacity spreadsheet and can draw it as a chart image. The public evaluate
 * loads jobs through a filter and groups them by employee with sort. The per-employee evaluate
 * then writes one row per job and a closing total row with working time and capacity percentages.
 * format writes the worksheet and, if asked, calls createImage, which plots only the total rows.
 * evaluate stores the parameters that format and createImage read, so it must run before either of
 * them.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Address;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.GraphicChart;
import com.infodesire.v20.chart.Selection;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class EmployeeCapacityChart
    extends AbstractProjectileChart
{

  /**
   * Set once in the constructor from the "ShowTopProjectInChart" customization; it decides whether
   * addColumns inserts the TopProject column, which shifts every later column index by one.
   */
  private boolean useTopProject;

  // Parameter
  private Document parameters;

  /**
   * Values of a project's "Active" field that keep its jobs in the chart; filled on each evaluate
   * call, either from the parameters or from a default list of four.
   */
  private Collection relevantProjectActivities;

  public EmployeeCapacityChart() {

  }

  public EmployeeCapacityChart( Application application ) {

    super( application, "EmployeeCapacityChart" );
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    Document config = projectile.getCustomization( "Projectile" );
    // A missing configuration or a missing flag leaves useTopProject false.
    if ( config != null
        && config.hasValue( "ShowTopProjectInChart" ) && config.booleanValue( "ShowTopProjectInChart" ) )
    {
      this.useTopProject = true;
    }
  }

  /**
   * Column indices come from the running counter x, so the columns are numbered in the order they
   * are added here.
   */
  protected void addColumns() {

    int x = 0;
    addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
    if ( this.useTopProject )
    {
      addColumn( "default", x++, "TopProject", new TemplateBasedValueFormat() );
    }
    addColumn( "default", x++, "Project", new TemplateBasedValueFormat() );
    addColumn( "default", x++, "Job", new TemplateBasedValueFormat() );
    addColumn( "default", x++, "Customer", new TemplateBasedValueFormat() );
    addColumn( "default", x++, "ProjectTime[h]", new DurationFormat( this.application ) );
    addColumn( "default", x++, "WorkingTime[h]", new DurationFormat( this.application ) );
    addColumn( "default", x++, "MaxCapability[%]", new DoubleFormat() );
    addColumn( "default", x++, "EstCapability[%]", new DoubleFormat() );
    addColumn( "default", x++, "FreeCapability[%]", new DoubleFormat() );

  }

  /**
   * Returns true even when some employee links are malformed or unreadable, because those
   * employees are simply skipped.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {

    this.parameters = parameters;
    addColumns();
    // get source data
    ChartInputDataFilter filter = new ChartInputDataFilter( application, new EmployeeCapacityChartFilter(
        application ), application.fullname( "./config/charts/EmployeeCapacityChart.xml" ) );
    Hashtable data = filter.getSourceData( parameters, false );
    SpreadSheet sheet = this.spreadSheet;
    // Without a "RelevantProjectActivities" parameter, only projects whose Active value is one of
    // these four values are listed.
    if ( parameters.hasValue( "RelevantProjectActivities" ) )
    {
      this.relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
    } else
    {
      this.relevantProjectActivities = new Collection( this.application );
      this.relevantProjectActivities.add( new Value( "Active" ) );
      this.relevantProjectActivities.add( new Value( "Passive" ) );
      this.relevantProjectActivities.add( new Value( "Open" ) );
      this.relevantProjectActivities.add( new Value( "Advance" ) );
    }
    CollectionDocument jobs = (CollectionDocument) data.get( "Job" );
    // The keys of sorted are the employees' link strings, so employees are processed in the string
    // order of those keys.
    TreeMap sorted = sort( jobs );
    Iterator employees = sorted.keySet().iterator();
    while ( employees.hasNext() )
    {
      String employeeLinkString = (String) employees.next();
      try
      {
        DocumentLink employeeLink = new DocumentLink( employeeLinkString );
        employeeLink.setAccessControl( false );
        // The same Start and End parameters are passed for every employee.
        evaluate(
            employeeLink,
            sorted,
            sheet,
            parameters.dateTimeValue( "Start" ),
            parameters.dateTimeValue( "End" ) );

      } catch ( MalformedDocumentLinkException e )
      {
        // ignore this
      }
    }
    finish( sheet );
    return true;
  }

  /**
   * Appends rows below the current last row of the sheet: one row per listed job, then a total
   * row. It returns early without writing anything if the employee document cannot be read.
   */
  protected void evaluate(
      DocumentLink employeeLink,
      TreeMap data,
      SpreadSheet sheet,
      DateTime begin,
      DateTime end ) {

    Document employee = null;
    try
    {
      employee = application.getDocument( employeeLink );
    } catch ( AccessException ex )
    {
      return;
    } catch ( DatastoreException ex )
    {
      application.handleException( ex );
      return;
    }
    String employeeString = employeeLink.toString();
    int row = sheet.getMaxY() + 1;

    Projectile projectile = (Projectile) application.getData( "Projectile" );
    Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );

    // The return value of this call is not used; the daily hours come from the employee instead.
    calendar.getWorkingHoursDay();
    Employee employeeUtil = projectile.createEmployee( employee );
    double workingHoursDayEmployee = employeeUtil.getWorkingTimeDay( begin );
    // A non-positive daily working time falls back to 8 hours, so totalTime is not zeroed by
    // missing employee data.
    if ( workingHoursDayEmployee <= 0.0 )
    {
      workingHoursDayEmployee = 8.0;
    }

    DateTime realEnd = new DateTime( end );
    end = new DateTime( end );
    // end is copied before add( DAY_OF_YEAR, 1 ) so the caller's value is untouched; the shifted end feeds
    // the working-day count and the exclusive "<" bound of the WorkingTime query, while realEnd
    // keeps the unshifted end for the job estimates.
    end.add( java.util.Calendar.DAY_OF_YEAR, 1 );
    double workingDays = calendar.getWorkingDays( begin, end );
    // Example: 20 working days at 8 hours gives 160 hours. WorkingTime entries with durations
    // adding up to 16 then reduce this to 144.
    double totalTime = workingDays * workingHoursDayEmployee;
    double totalTimePlanned = 0.0;

    Query vacationQuery = new Query();
    vacationQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    vacationQuery.setType( "WorkingTime" );
    vacationQuery.setAccessControl( false );
    // Only this employee's WorkingTime documents dated from begin up to, but not including, the
    // shifted end are subtracted.
    vacationQuery.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
    vacationQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );
    vacationQuery.add( Query.exp( "Date", "<", new Value( end ) ) );
    CollectionDocument vacations = application.performQuery( vacationQuery );
    for ( int i = 0; i < vacations.getDocumentCount(); i++ )
    {
      totalTime -= vacations.getDocument( i ).doubleValue( "Duration" );
    }
    double maxCapacity = employee.doubleValue( "MaxCapability" );
    // data comes from sort, so every employee key passed in by the public evaluate has a
    // collection here.
    CollectionDocument allJobs = (CollectionDocument) data.get( employeeString );

    // sort jobs by their descriptives
    allJobs.sort( application.getDescriptiveSorting() );

    setFieldValue( "Employee", row, employee.getDisplayName( false ) );

    double estCapacity = 0.0;

    // Groups the jobs by project caption, with a null caption mapped to "", so each project's jobs
    // end up on adjacent rows in caption order.
    TreeMap projectMap = new TreeMap();
    for ( int i = 0; i < allJobs.getDocumentCount(); i++ )
    {
      Document job = allJobs.getDocument( i );
      DocumentLink project = job.documentLinkValue( "Project" );
      String projectName = application.getCaption( project );
      if ( projectName == null )
      {
        projectName = "";
      }
      Vector jobsForProject = (Vector) projectMap.get( projectName );
      if ( jobsForProject == null )
      {
        jobsForProject = new Vector();
        projectMap.put( projectName, jobsForProject );
      }
      jobsForProject.addElement( job );
    }

    java.util.Collection projectCollection = projectMap.values();
    boolean haveLineFeed = false;
    Iterator projectIt = projectCollection.iterator();
    while ( projectIt.hasNext() )
    {
      Vector jobsForProject = (Vector) projectIt.next();
      for ( int i = 0; i < jobsForProject.size(); i++ )
      {
        Document job = (Document) jobsForProject.elementAt( i );

        Job jobUtil = new Job( job );

        Document project = null;
        if ( !job.getValue( "Project" ).isNull() )
        {
          try
          {
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            projectLink.setAccessControl( false );
            project = application.getDocument( projectLink );
            // A project with a non-null Active value outside a non-empty relevantProjectActivities
            // is skipped by continue. The skip happens before row++, so the job takes no row and
            // its time is not added to any total.
            if ( project != null
                && project.getValue( "Active" ) != null && !project.getValue( "Active" ).isNull()
                && this.relevantProjectActivities != null && this.relevantProjectActivities.size() != 0
                && !this.relevantProjectActivities.contains( project.getValue( "Active" ) ) )
            {
              continue;
            }
            setFieldValue( "Project", row, application.getCaption( projectLink, false ) );
          } catch ( AccessException ex )
          {
            ;
          } catch ( DatastoreException ex )
          {
            application.handleException( ex );
          }
        }
        if ( project != null )
        {
          Document topProject = null;
          if ( this.useTopProject && project != null )
          {
            DocumentLink topProjectLink = project.documentLinkValue( "ParentProject" );
            // Follows ParentProject links upward until one is null, so topProject ends as the root
            // ancestor; a project without a parent leaves topProject null.
            while ( topProjectLink != null )
            {
              topProjectLink.setAccessControl( false );
              try
              {
                topProject = application.getDocument( topProjectLink );
                topProjectLink = topProject.documentLinkValue( "ParentProject" );
              } catch ( Exception ex )
              {
                // Any failure along the parent chain drops topProject, and the TopProject column
                // falls back to the project itself.
                application.handleException( ex );
                topProject = null;
                break;
              }
            }
          }
          setFieldValue( "Project", row, project.getDisplayName( false ) );
          if ( topProject != null )
          {
            setFieldValue( "TopProject", row, topProject.getDisplayName( false ) );
          }
          else
          {
            setFieldValue( "TopProject", row, project.getDisplayName( false ) );
          }
        }
        setFieldValue( "Job", row, job.getDisplayName( false ) );

        try
        {
          // The estimate uses realEnd, the unshifted end date, unlike the WorkingTime query above.
          double totalJobTime = jobUtil.getEstimatedWorkingTime( begin, realEnd, true, true, null );
          totalTimePlanned += totalJobTime;
          double probability = 100.0;
          if ( project != null )
          {
            probability = 100.0;
            if ( project.hasValue( "Probability" ) )
            {
              probability = project.doubleValue( "Probability" );
            }
          }
          // Example: a 36-hour estimate against 144 hours gives 25%. A zero totalTime would make
          // this Infinity or NaN, which the next check replaces with 0.
          double capacity = totalJobTime / totalTime * 100.0;
          if ( totalTime == 0.0 )
          {
            capacity = 0.0;
          }
          setFieldValue( "MaxCapability[%]", row, capacity );
          // The estimated share scales by the project's Probability, read as a percentage: 25% at
          // 50 gives 12.5%.
          setFieldValue( "EstCapability[%]", row, ( capacity * probability / 100.0 ) );
          Cell cell = new Cell( totalJobTime );
          cell.setProperty( "ALIGN", "RIGHT" );
          setFieldValue( "ProjectTime[h]", row, cell );

          if ( project != null && project.hasValue( "Customer" ) &&
              !project.getValue( "Customer" ).isNull() )
          {
            setFieldValue( "Customer", row, application.getCaption( project.documentLinkValue( "Customer" ),
                false ) );
          }
          estCapacity += capacity * probability / 100.0;
        } catch ( DatastoreException ex )
        {
          application.handleException( ex );
        }
        row++;
        haveLineFeed = true;
      }
    }

    // Without any job row, row still points at the employee's name row; stepping past it keeps the
    // total row from overwriting the name.
    if ( !haveLineFeed )
    {
      row++;
    }
    double totalCapacity = totalTimePlanned / totalTime * 100.0;
    if ( totalTime == 0.0 )
    {
      totalCapacity = 0.0;
    }
    setFieldValue( "MaxCapability[%]", row, totalCapacity );
    setFieldValue( "EstCapability[%]", row, estCapacity );
    if ( totalTime == 0.0 )
    {
      setFieldValue( "FreeCapability[%]", row, 0.0 );
    }
    else
    {
      // Example: a MaxCapability of 80 with 25% planned leaves 55% free.
      setFieldValue( "FreeCapability[%]", row, maxCapacity - totalCapacity );
    }
    // Immediately replaced by the right-aligned cell below.
    setFieldValue( "WorkingTime[h]", row, totalTime );
    Cell cell;
    cell = new Cell( totalTime );
    cell.setProperty( "ALIGN", "RIGHT" );
    setFieldValue( "WorkingTime[h]", row, cell );
    cell = new Cell( totalTimePlanned );
    cell.setProperty( "ALIGN", "RIGHT" );
    setFieldValue( "ProjectTime[h]", row, cell );
    // createImage recognizes total rows by this exact caption in the Employee column.
    setFieldValue( "Employee", row, application.getCaption( "Chart", "Total" ) );
  }

  /**
   * Reads each job with access control off and buckets it under the string value of its "Employee"
   * field. Jobs that cannot be read are left out, and datastore errors are reported to the
   * application.
   */
  protected TreeMap sort( CollectionDocument jobs ) {

    TreeMap sorted = new TreeMap();
    for ( int i = 0; i < jobs.getDocumentCount(); i++ )
    {
      DocumentLink jobLink = jobs.getDocumentLink( i );
      jobLink.setAccessControl( false );
      Document job = null;
      try
      {
        job = this.application.getDocument( jobLink );
      } catch ( AccessException ex )
      {
        continue;
      } catch ( DatastoreException ex )
      {
        this.application.handleException( ex );
        continue;
      }
      String employee = job.stringValue( "Employee" );
      CollectionDocument employeeJob = (CollectionDocument) sorted.get( employee );
      if ( employeeJob == null )
      {
        employeeJob = new CollectionDocumentImpl( this.application, "" );
        sorted.put( employee, employeeJob );
      }
      employeeJob.addDocument( job );
    }
    return sorted;
  }

  /**
   * Only generates column headers; the sheet argument is not used.
   */
  public void finish( SpreadSheet sheet ) {

    generateColumnHeaders();
  }

  public void format( DocumentWriter output ) {

    Text title = new Text( getTitle() );
    title.setBold( true );
    output.add( title );
    output.add( new DocumentWriter.Space() );
    ChartUtils.addWorksheet( this, output, "", "default" );
    ChartUtils.addDefaultParameterInfo( this, output );
    if ( this.parameters.hasValue( "WithImage" ) && this.parameters.booleanValue( "WithImage" ) )
    {
      // The image file name is derived from the same parameters that evaluate stored.
      String filename = ChartUtils.getDefaultImageFileName( this.parameters );
      setImage( createImage( filename ) );
      output.add( new Image( filename ) );
    }
  }

  /**
   * Draws the total rows as three series (free, maximum and estimated capacity), labelled by the
   * employee-name rows. It returns null if drawing throws.
   */
  public File createImage( String filename ) {


    // Width has no default and is read as given; Height defaults to 600 and ChartType to 2 when
    // absent or null.
    int width = this.parameters.intValue( "Width" );
    int height = 600;
    if ( this.parameters.hasValue( "Height" ) && !this.parameters.getValue( "Height" ).isNull() )
    {
      height = this.parameters.intValue( "Height" );
    }
    int chartType = 2;
    if ( this.parameters.hasValue( "ChartType" ) && !this.parameters.getValue( "ChartType" ).isNull() )
    {
      chartType = new Value( this.parameters.stringValue( "ChartType" ) ).intValue();
    }

    SpreadSheet sheet = this.spreadSheet;
    sheet.selectWorksheet( "default" );

    int rows = sheet.getMaxY();
    Vector titleLines = new Vector();
    Vector dataLines = new Vector();

    int employeeID = getColumn( "Employee" ) == null ? -1 : getColumn( "Employee" ).index;
    int freeID = getColumn( "FreeCapability[%]" ) == null ? -1 : getColumn( "FreeCapability[%]" ).index;
    int estID = getColumn( "EstCapability[%]" ) == null ? -1 : getColumn( "EstCapability[%]" ).index;
    int maxID = getColumn( "MaxCapability[%]" ) == null ? -1 : getColumn( "MaxCapability[%]" ).index;

    // Rows are scanned from 1 to the last row. A non-empty Employee cell is either the Total
    // caption, which makes it a data row, or an employee name, which makes it a label row; job
    // rows have an empty Employee cell and are ignored.
    for ( int i = 1; i <= rows; i++ )
    {
      Cell cell = sheet.get( employeeID, i );
      if ( cell != null && cell.getString() != null && !cell.getString().equals( "" ) )
      {
        if ( cell.getString().equals( this.application.getCaption( "Chart", "Total" ) ) )
        {
          dataLines.addElement( new Integer( i ) );
        }
        else
        {
          titleLines.addElement( new Integer( i ) );
        }
      }
    }
    Selection title = new Selection();
    Selection freeCapacity = null, maxCapacity = null, estCapacity = null;

    if ( titleLines.size() != 0 )
    {
      // The first address starts each Selection and later rows are appended, so labels and data
      // points stay in the same top-to-bottom order.
      title = new Selection( new Address( employeeID, ( (Integer) titleLines.elementAt( 0 ) ).intValue(),
          false ) );
    }
    for ( int i = 1; i < titleLines.size(); i++ )
    {
      title.addPosition( new Address( employeeID, ( (Integer) titleLines.elementAt( i ) ).intValue(),
          false ) );
    }
    if ( dataLines.size() != 0 )
    {
      freeCapacity = new Selection(
          new Address( freeID, ( (Integer) dataLines.elementAt( 0 ) ).intValue(), false ) );
      maxCapacity = new Selection(
          new Address( maxID, ( (Integer) dataLines.elementAt( 0 ) ).intValue(), false ) );
      estCapacity = new Selection(
          new Address( estID, ( (Integer) dataLines.elementAt( 0 ) ).intValue(), false ) );
    }
    for ( int i = 1; i < dataLines.size(); i++ )
    {
      freeCapacity.addPosition(
          new Address( freeID, ( (Integer) dataLines.elementAt( i ) ).intValue(), false ) );
      maxCapacity.addPosition(
          new Address( maxID, ( (Integer) dataLines.elementAt( i ) ).intValue(), false ) );
      estCapacity.addPosition(
          new Address( estID, ( (Integer) dataLines.elementAt( i ) ).intValue(), false ) );
    }
    GraphicChart chart = new GraphicChart( sheet, title );
    chart.addSeries( freeCapacity, this.application.getCaption( "Chart", "FreeCapability[%]" ) );
    chart.addSeries( maxCapacity, this.application.getCaption( "Chart", "MaxCapability[%]" ) );
    chart.addSeries( estCapacity, this.application.getCaption( "Chart", "EstCapability[%]" ) );
    try
    {
      File file = new File( filename );
      chart.draw(
          getTitle(),
          this.application.getCaption( "Chart", "Employee" ),
          "%",
          width,
          height,
          (byte) chartType,
          true,
          file,
          (byte) 0 );
      return file;
    } catch ( Exception ex )
    {
      this.application.show( ex );
    }
    return null;
  }

  /**
   * Registers this class under both "CapacityChart" and "EmployeeChart", with the same perform
   * name for each.
   */
  public void registerChart() {

    ChartRegistry.registerChart( "CapacityChart", "PerformCapacityChart", getClass() );
    ChartRegistry.registerChart( "EmployeeChart", "PerformCapacityChart", getClass() );
  }
}
