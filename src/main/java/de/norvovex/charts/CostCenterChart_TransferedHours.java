/*
 * Builds a spreadsheet report of hours booked on jobs, grouped by the cost center of each job's
 * project (the receiving cost center) and split into jobs whose employee sits in another cost
 * center and jobs whose employee shares the project's cost center. The public evaluate selects
 * projects, employees, jobs and time trackings from the parameters. classifyTimeTrackings then
 * sums booked time, planned time and cost per job key and collects the jobs it touched.
 * classifyJobs files each of those jobs' figures into a sorted nested tree, and
 * evaluate(SpreadSheet) walks that tree in key order to write rows with subtotals. All
 * intermediate results live in fields, so the steps must run in this order on an instance built
 * with the application constructor.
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
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This chart shows the hours employees booked on jobs, grouped by the
 * project's costcenter as the receiving costcenter. Jobs where the employee
 * has a costcenter which is different from the project's costcenter are
 * listed as transfered, the others under the own costcenter.
 */
public class CostCenterChart_TransferedHours extends AbstractProjectileChart {

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    protected Hashtable jobTimes;
    /**
     * Keyed by the job's "Job" string, like jobTimes, which holds the running sum of booked Time
     * as a Value; this table holds the job's EstimatedTime value, stored when the first time
     * tracking of that job is seen and never updated afterwards.
     */
    protected Hashtable jobTimesPlanned;
    /**
     * Work cost per job key as a Value, computed once per job for the start/end period; if the
     * cost call throws a DatastoreException, 0.0 is stored and the job still appears with zero
     * cost.
     */
    protected Hashtable jobCosts;
    /**
     * Cache from job key to project Document, filled by getProject only when the lookup returns a
     * project, so a failed lookup is tried again for the next job with the same key.
     */
    protected Hashtable projectForJob;
    /**
     * Sorted by receiving cost center name; each value is a two-element TreeMap array whose index
     * 0 holds transferred entries and index 1 own entries, each nested as employee cost center,
     * then project name, then employee name, then a double[3] of actual hours, planned hours and
     * cost.
     */
    protected TreeMap receivingCostCenterMap;
    /**
     * Cache from a time tracking's "Job" string to the resolved job Document, used only by getJob.
     */
    protected Hashtable jobForTimeTracking;
    /**
     * Set from the "Start" and "End" parameters at the start of evaluate and read only by the cost
     * calculation in classifyTimeTrackings.
     */
    protected DateTime start;
    protected DateTime end;
    /**
     * Jobs that received at least one resolvable time tracking; classifyJobs iterates over this
     * collection rather than the job selection, so selected jobs without trackings never reach the
     * report.
     */
    protected CollectionDocument relevantJobs;


    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
       * Call this to create an empty instance.
       */
    public CostCenterChart_TransferedHours() {

    }

    /**
       * Creates a new chart for the given application.
       */
    public CostCenterChart_TransferedHours( Application application ) {
        // Only this constructor creates the tables, the tree and relevantJobs; an instance from
        // the no-argument constructor has all of them null and is not prepared for evaluate.
        super( application, "CostCenterChart_TransferedHours" );
        jobTimes = new Hashtable();
        jobTimesPlanned = new Hashtable();
        jobCosts = new Hashtable();
        projectForJob = new Hashtable();
        jobForTimeTracking = new Hashtable();
        receivingCostCenterMap = new TreeMap();
        relevantJobs = new CollectionDocumentImpl( application );
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
       * Adds the columns that must be provided for this chart.
       */
    protected void addColumns() {

        // Column indexes follow the call order, 0 to 5, so reordering these lines moves columns;
        // format styles column 0, which is CostCenterLine, separately from the rest.
        int x = 0;

        addColumn( "default", x++, "CostCenterLine", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "ProjectLine", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "EmployeeLine", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "PlannedTimeLine", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "TimeLine", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "CostLine", new TemplateBasedValueFormat() );

    }


    /**
       * Evaluates the chart for the given parameters.
       */
    public boolean evaluate( Document parameters, ChartResult result ) {

        // The application data under this key is cast to the shared application object; its
        // recalculation cache is handed to every job cost computation of this run.
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        ComputationCache recalculateCache = projectile.getRecalculateCache();

        // Columns must be registered before evaluate(sheet), because setFieldValue addresses cells
        // by these column names.
        addColumns();
        // The dates are read before classification because classifyTimeTrackings passes them to
        // the job cost calculation; booked hours themselves come from the time trackings returned
        // by the selection.
        start = parameters.dateValue( "Start" );
        end = parameters.dateValue( "End" );

        // eigentliche Berechnung ausfuehren:
        SpreadSheet sheet = spreadSheet;

        // Projekte und Teilprojekte filtern gemaess Parameter-Definition:
        CollectionDocument projects = CostCenterChart.getProjects( application, parameters, true );
        // Projects are narrowed to their top-level ones and then expanded with their subprojects;
        // when getProjects returns null both steps are skipped and null is passed on to getJobs.
        if ( projects!=null ) projects = projectile.getTopProjects( projects );
        // Subprojekte hinzufuegen:
        if ( projects!=null ) projects = projectile.addSubProjects( projects );

        // Each selection narrows the next: units restrict employees, projects and employees
        // restrict jobs, and jobs restrict the time trackings.
        CollectionDocument units = CostCenterChart.getUnits( application, parameters );
        CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, false );
        CollectionDocument jobs = CostCenterChart.getJobs( application, parameters, projects, employees );
        CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );

        // classifyTimeTrackings must run first, since it fills jobTimes, jobTimesPlanned, jobCosts
        // and relevantJobs, all of which classifyJobs reads.
        classifyTimeTrackings( timeTrackings, recalculateCache );
        classifyJobs( relevantJobs );

        // evaluate:
        evaluate( sheet );

        // Lookup failures during classification are passed to handleException and only leave
        // entries out, so evaluation reports success in every case.
        generateColumnHeaders();

        return true;
    }


    /**
       * Formats the chart and stores it in a DocumentWriter.
       */
    public void format( DocumentWriter output ) {

        // The default worksheet is selected before any property or style is applied, so the border
        // and styles below land on the sheet holding the report.
        spreadSheet.selectWorksheet( "default" );

        // The title, column 0 and row 0 are each styled through the inherited format helper, each
        // with its own level argument.
        Text title = new Text( getTitle() );
        format( title, (byte) 3 );
        output.add( title );
        output.add( new DocumentWriter.Space() );
        spreadSheet.setWorksheetProperty( "BORDER", "1" );

        format( spreadSheet.selectColumn( 0 ), (byte) 2 );
        format( spreadSheet.selectRow( 0 ), (byte) 1 );

        // The spreadsheet goes between two spacers, with the title above and the standard
        // parameter summary below.
        output.add( spreadSheet );

        output.add( new DocumentWriter.Space() );
        ChartUtils.addDefaultParameterInfo( this, output );

    }

    /**
     * do all the sums in the spreadsheet
     * @param sheet
     */
    protected void evaluate( SpreadSheet sheet ) {
        // Rows are written from the sheet's current maximum row onward; each receiving cost center
        // block has a bold header row with column captions, a transferred section, an own section,
        // a bold grand total row and one empty row.
        int row = sheet.getMaxY();
        Cell c = null;
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        // The default currency's print constant is appended in parentheses to the cost column
        // caption.
        String currencySymbol = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        Iterator iteratorTop = receivingCostCenterMap.keySet().iterator();
        while ( iteratorTop.hasNext() ) {
            // These three sums run across both the transferred and the own section of one
            // receiving cost center and restart at zero for the next one.
            double costCenterJobTimeSum = 0.0;
            double costCenterJobTimePlannedSum = 0.0;
            double costCenterJobCostSum = 0.0;
            String receivingCostCenterName = (String)iteratorTop.next();
            String line = application.getCaption( "Chart", "Receiving CostCenter" );
            c = new Cell( line + ": " + receivingCostCenterName );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "CostCenterLine", row, c );
            line = application.getCaption( "Document", "Project" );
            c = new Cell( line );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "ProjectLine", row, c );
            line = application.getCaption( "Document", "Employee" );
            c = new Cell( line );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "EmployeeLine", row, c );
            line = application.getCaption( "Chart", "Planned (h)" );
            c = new Cell( line );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "PlannedTimeLine", row, c );
            line = application.getCaption( "Chart", "Actual (h)" );
            c = new Cell( line );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "TimeLine", row, c );
            line = application.getCaption( "Chart", "Actual Cost" ) + " (" + currencySymbol + ")";
            c = new Cell( line );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "CostLine", row, c );
            row++;
            // Index 0 is the transferred half; classifyJobs always creates both halves for a new
            // receiving key, so the array lookup here finds a map even when one half is empty.
            TreeMap costCenterMap = ((TreeMap[])receivingCostCenterMap.get( receivingCostCenterName ))[0];
            Iterator iteratorCost = costCenterMap.keySet().iterator();
            while ( iteratorCost.hasNext() ) {
                String costCenterName = (String)iteratorCost.next();
                // The employee cost center name gets a plain row of its own above its projects;
                // for example, receiving "B", employee cost center "A", project "P", employee "E"
                // with 3.5 h gives the rows "A", then "P | E | planned | 3.50 | cost", then "Total
                // P", then an empty row.
                setFieldValue( "CostCenterLine", row, costCenterName );

                row++;
                TreeMap projectsMap = (TreeMap)costCenterMap.get( costCenterName );
                Iterator iterator = projectsMap.keySet().iterator();
                while ( iterator.hasNext() ) {
                    String projectName = (String)iterator.next();
                    double projectJobTimeSum = 0.0;
                    double projectJobTimePlannedSum = 0.0;
                    double projectJobCostSum = 0.0;
                    // The project name is written only on the row of the first employee; further
                    // employees of the same project get rows with only their name and figures.
                    setFieldValue( "ProjectLine", row, projectName );
                    TreeMap employeeMap = (TreeMap)projectsMap.get( projectName );
                    Iterator iteratorEmp = employeeMap.keySet().iterator();
                    while ( iteratorEmp.hasNext() ) {
                        String employeeName = (String)iteratorEmp.next();
                        setFieldValue( "EmployeeLine", row, employeeName );
                        // The array order actual, planned, cost is fixed by classifyJobs.
                        double[] timeCostArray = (double[])employeeMap.get( employeeName );
                        double jobTime = timeCostArray[0];
                        double jobTimePlanned = timeCostArray[1];
                        double jobCost = timeCostArray[2];
                        projectJobTimeSum += jobTime;
                        // Each employee row adds to the project subtotal and to the receiving cost
                        // center total at the same time.
                        costCenterJobTimeSum += jobTime;
                        projectJobTimePlannedSum += jobTimePlanned;
                        costCenterJobTimePlannedSum += jobTimePlanned;
                        projectJobCostSum += jobCost;
                        costCenterJobCostSum += jobCost;
                        // Every figure is printed with precision 2 and right aligned, so 3.5
                        // appears as 3.50.
                        Cell cell = new Cell( StringUtils.printPrecision( jobTimePlanned, 2 ) );
                        cell.setProperty( "ALIGN", "RIGHT" );
                        setFieldValue( "PlannedTimeLine", row, cell );
                        cell = new Cell( StringUtils.printPrecision( jobTime, 2 ) );
                        cell.setProperty( "ALIGN", "RIGHT" );
                        setFieldValue( "TimeLine", row, cell );
                        cell = new Cell( StringUtils.printPrecision( jobCost, 2 ) );
                        cell.setProperty( "ALIGN", "RIGHT" );
                        setFieldValue( "CostLine", row, cell );
                        row++;
                    }
                    // The transferred project subtotal is bold, and the two row increments leave
                    // one empty row after it.
                    String sumString = application.getCaption( "Chart", "Total" ) + " " + projectName;
                    Cell cell = new Cell( sumString );
                    cell.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "ProjectLine", row, cell );
                    cell = new Cell( StringUtils.printPrecision( projectJobTimePlannedSum, 2 ) );
                    cell.setProperty( "ALIGN", "RIGHT" );
                    cell.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "PlannedTimeLine", row, cell );
                    cell = new Cell( StringUtils.printPrecision( projectJobTimeSum, 2 ) );
                    cell.setProperty( "ALIGN", "RIGHT" );
                    cell.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "TimeLine", row, cell );
                    cell = new Cell( StringUtils.printPrecision( projectJobCostSum, 2 ) );
                    cell.setProperty( "ALIGN", "RIGHT" );
                    cell.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "CostLine", row, cell );
                    row++;
                    row++;
                }
            }
            // In the own section each cost center header is bold and prefixed with the own
            // caption; project subtotals are plain and followed directly by the next project,
            // without an empty row.
            String lineOwn = application.getCaption( "Chart", "Own CostCenter" );
            // Index 1 is the own half, filled only when the employee's cost center equals this
            // receiving cost center.
            TreeMap costCenterOwnMap = ((TreeMap[])receivingCostCenterMap.get( receivingCostCenterName ))[1];
            Iterator iteratorCost1 = costCenterOwnMap.keySet().iterator();
            while ( iteratorCost1.hasNext() ) {
                String costCenterName = (String)iteratorCost1.next();
                c = new Cell( lineOwn + ": " + costCenterName );
                c.setProperty( "FONT.STYLE", "BOLD" );
                setFieldValue( "CostCenterLine", row, c );
                row++;
                TreeMap projectsMap = (TreeMap)costCenterOwnMap.get( costCenterName );
                Iterator iterator = projectsMap.keySet().iterator();
                while ( iterator.hasNext() ) {
                    String projectName = (String)iterator.next();
                    double projectJobTimeSum = 0.0;
                    double projectJobTimePlannedSum = 0.0;
                    double projectJobCostSum = 0.0;
                    setFieldValue( "ProjectLine", row, projectName );
                    TreeMap employeeMap = (TreeMap)projectsMap.get( projectName );
                    Iterator iteratorEmp = employeeMap.keySet().iterator();
                    while ( iteratorEmp.hasNext() ) {
                        String employeeName = (String)iteratorEmp.next();
                        setFieldValue( "EmployeeLine", row, employeeName );
                        double[] timeCostArray = (double[])employeeMap.get( employeeName );
                        double jobTime = timeCostArray[0];
                        double jobTimePlanned = timeCostArray[1];
                        double jobCost = timeCostArray[2];
                        projectJobTimeSum += jobTime;
                        // Own hours also feed the receiving totals, so the grand total below
                        // covers transferred and own hours together.
                        costCenterJobTimeSum += jobTime;
                        projectJobTimePlannedSum += jobTimePlanned;
                        costCenterJobTimePlannedSum += jobTimePlanned;
                        projectJobCostSum += jobCost;
                        costCenterJobCostSum += jobCost;
                        Cell cell = new Cell( StringUtils.printPrecision( jobTimePlanned, 2 ) );
                        cell.setProperty( "ALIGN", "RIGHT" );
                        setFieldValue( "PlannedTimeLine", row, cell );
                        cell = new Cell( StringUtils.printPrecision( jobTime, 2 ) );
                        cell.setProperty( "ALIGN", "RIGHT" );
                        setFieldValue( "TimeLine", row, cell );
                        cell = new Cell( StringUtils.printPrecision( jobCost, 2 ) );
                        cell.setProperty( "ALIGN", "RIGHT" );
                        setFieldValue( "CostLine", row, cell );
                        row++;
                    }
                    String sumString = application.getCaption( "Chart", "Total" ) + " " + projectName;
                    setFieldValue( "ProjectLine", row, sumString );
                    Cell cell = new Cell( StringUtils.printPrecision( projectJobTimePlannedSum, 2 ) );
                    cell.setProperty( "ALIGN", "RIGHT" );
                    setFieldValue( "PlannedTimeLine", row, cell );
                    cell = new Cell( StringUtils.printPrecision( projectJobTimeSum, 2 ) );
                    cell.setProperty( "ALIGN", "RIGHT" );
                    setFieldValue( "TimeLine", row, cell );
                    cell = new Cell( StringUtils.printPrecision( projectJobCostSum, 2 ) );
                    cell.setProperty( "ALIGN", "RIGHT" );
                    setFieldValue( "CostLine", row, cell );
                    row++;
                }
            }
            // The grand total row uses the caption for received hours and sums every employee row
            // written in both sections of this receiving cost center.
            c = new Cell( application.getCaption( "Chart", "Total" ) + " " + application.getCaption( "Chart", "Received (h)" ) );
            c.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "ProjectLine", row, c );
            Cell cell = new Cell( StringUtils.printPrecision( costCenterJobTimePlannedSum, 2 ) );
            cell.setProperty( "ALIGN", "RIGHT" );
            cell.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "PlannedTimeLine", row, cell );
            cell = new Cell( StringUtils.printPrecision( costCenterJobTimeSum, 2 ) );
            cell.setProperty( "ALIGN", "RIGHT" );
            cell.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "TimeLine", row, cell );
            cell = new Cell( StringUtils.printPrecision( costCenterJobCostSum, 2 ) );
            cell.setProperty( "ALIGN", "RIGHT" );
            cell.setProperty( "FONT.STYLE", "BOLD" );
            setFieldValue( "CostLine", row, cell );
            // Two increments leave one empty row before the next receiving cost center block.
            row++;
            row++;
        }
    }


    /**
     * Resolves each time tracking, maps it to its job and aggregates per job key: booked Time is
     * summed over all trackings, while planned time and cost are taken once, when the key is first
     * seen. Trackings whose document cannot be read, or whose job cannot be found, are skipped.
     */
    protected void classifyTimeTrackings( CollectionDocument timeTrackings, ComputationCache recalculateCache ) {

        // Bearbeitung jeder Stempelung:
        for ( int timeTrackingIndex=0; timeTrackingIndex<timeTrackings.getDocumentCount(); timeTrackingIndex++ ) {
            // Schleife durch alle Buchungen:
            Value timeTrackingValue = timeTrackings.getCollection().get( timeTrackingIndex );
            // Stays null when the lookup throws an access or not-found exception; other exception
            // types are not caught here.
            Document timeTracking = null;
            try {
                timeTracking = application.getDocument( timeTrackingValue.documentLinkValue() );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            if ( timeTracking!=null ) {
                Document job = null;
                job = getJob( timeTracking );
                if ( job!=null ) {
                    // The job is added once for every tracking that resolves to it, and nothing
                    // outside the jobs found this way is classified later.
                    relevantJobs.addDocument( job, (byte) 1 );
                    // The first tracking stores its own Time Value; later trackings replace it
                    // with a new Value holding the running sum, so times 2.0 and 1.5 give 3.5.
                    if ( !jobTimes.containsKey( job.stringValue( "Job" ) ) ) {
                        jobTimes.put( job.stringValue( "Job" ), timeTracking.getValue( "Time" ) );
                    }
                    else {
                        double sum = ((Value)jobTimes.get( job.stringValue( "Job" ) )).doubleValue();
                        sum += timeTracking.doubleValue( "Time" );
                        jobTimes.put( job.stringValue( "Job" ), new Value( sum ) );
                    }
                    // Planned time comes from the job document, not from the trackings, and is
                    // stored once per job key.
                    if ( !jobTimesPlanned.containsKey( job.stringValue( "Job" ) ) ) {
                        jobTimesPlanned.put( job.stringValue( "Job" ), job.getValue( "EstimatedTime" ) );
                    }
                    // Cost is computed once per job through the Job helper for the start/end
                    // period, independent of how many trackings were summed above; the fresh
                    // hashtable is only a scratch argument for that call and is dropped
                    // afterwards.
                    if ( !jobCosts.containsKey( job.stringValue( "Job" ) ) ) {
                        Job jobUtil = new Job( job );
                        Hashtable jobTimesHT = new Hashtable();
                        double costInternal = 0.0;
                        try {
                            costInternal = jobUtil.getWorkCostDouble( true, false, start, end, recalculateCache, jobTimesHT, false );
                        } catch ( DatastoreException ex ) {
                            application.handleException( ex );
                        }
                        jobCosts.put( job.stringValue( "Job" ), new Value( costInternal ) );
                    }
                }
            }
        }
    }

    /**
     * For each collected job, this finds the project and employee, reads the three per-job figures
     * and files them into receivingCostCenterMap. A job is filed only if it has positive hours, an
     * employee name and both cost centers; exactly one of the two branches below applies,
     * depending on whether the cost centers differ.
     */
    protected void classifyJobs( CollectionDocument jobs ) {
        // Bearbeitung jedes Jobs:
        for ( int jobIndex=0; jobIndex<jobs.getDocumentCount(); jobIndex++ ) {
            Value jobValue = jobs.getCollection().get( jobIndex );
            Document job = null;
            try {
                // A job whose document cannot be read is reported through handleException and left
                // out of the tree.
                job = application.getDocument( jobValue.documentLinkValue() );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            if ( job!=null ) {
                Document project = null;
                project = getProject( job );
                String employeeCostCenter = null;
                String projectCostCenter = null;
                String employeeName = null;
                String projectName = null;
                if ( project!=null ) projectName = project.getDisplayName();
                String id = job.stringValue( "Job" )+job.stringValue( "Description" );
                // The employee and cost center come from the job's Employee link, not from the
                // trackings, so all hours of a job count for that one employee.
                String[] jobData = getJobCostCenter( job );
                employeeCostCenter = jobData[0];
                employeeName = jobData[1];
                double jobHours = 0.0;
                // Job keys missing from a table default to 0.0; a job whose hours stay 0.0 fails
                // the hours test below and is not shown.
                if ( jobTimes.containsKey( job.stringValue( "Job" ) ) ) jobHours = ((Value)jobTimes.get( job.stringValue( "Job" ) )).doubleValue();
                double jobHoursPlanned = 0.0;
                if ( jobTimesPlanned.containsKey( job.stringValue( "Job" ) ) ) jobHoursPlanned = ((Value)jobTimesPlanned.get( job.stringValue( "Job" ) )).doubleValue();
                double jobCost = 0.0;
                if ( jobCosts.containsKey( job.stringValue( "Job" ) ) ) jobCost = ((Value)jobCosts.get( job.stringValue( "Job" ) )).doubleValue();
                // A null project gives a null cost center and excludes the job, so projectName is
                // never null in the branches below, where it is used as a TreeMap key.
                projectCostCenter = getProjectCostCenter( project );
                // This array itself becomes the leaf when a new employee entry is created; when
                // the employee already exists, its values are added into the stored array instead.
                double[] timeCostArray = new double[3];
                timeCostArray[0] = jobHours;
                timeCostArray[1] = jobHoursPlanned;
                timeCostArray[2] = jobCost;
                // Transferred case, for example an employee in "A" working on a project of "B", is
                // filed under B, index 0, A, project, employee.
                if ( jobHours>0 && employeeName!=null && employeeCostCenter!=null && projectCostCenter!=null && (!employeeCostCenter.equals( projectCostCenter )) ) {
                    // empfangenden Kostenstelle gibt es noch nicht: neu erzeugen innerhalb der
                    // receivingCostCenterMap
                    if ( !receivingCostCenterMap.containsKey( projectCostCenter ) ) {
                        TreeMap employeeMap = new TreeMap();
                        employeeMap.put( employeeName, timeCostArray );
                        TreeMap projectsMap = new TreeMap();
                        projectsMap.put( projectName, employeeMap );
                        TreeMap[] map = new TreeMap[2];
                        TreeMap costCenterMap = new TreeMap();
                        costCenterMap.put( employeeCostCenter, projectsMap );
                        map[0] = costCenterMap;
                        map[1] = new TreeMap();
                        receivingCostCenterMap.put( projectCostCenter, map );
                    } else {
                        // empfangenden Kostenstelle gibt es schon: pruefen ob es schon die ausgebende Kostenstelle gibt:
                        TreeMap costCenterMap = ((TreeMap[])receivingCostCenterMap.get( projectCostCenter ))[0];
                        // Each level, employee cost center, then project, then employee, is looked
                        // up and created only when missing, so entries from several jobs share one
                        // path.
                        if ( !(costCenterMap.containsKey( employeeCostCenter )) ) {
                            //ausgebende Kostenstellen gibt es noch nicht: neu erzeugen:
                            TreeMap employeeMap = new TreeMap();
                            employeeMap.put( employeeName, timeCostArray );
                            TreeMap projectsMap = new TreeMap();
                            projectsMap.put( projectName, employeeMap );
                            costCenterMap.put(employeeCostCenter, projectsMap );
                        } else {
                            // ausgebende Kostenstelle gibt es schon: pruefen ob es schon das Projekt gibt:
                            TreeMap projectsMap = (TreeMap)costCenterMap.get( employeeCostCenter );
                            if ( !projectsMap.containsKey( projectName ) ) {
                                // Projekt gibt es noch nicht: neu erzeugen:
                                TreeMap employeeMap = new TreeMap();
                                employeeMap.put( employeeName, timeCostArray );
                                projectsMap.put( projectName, employeeMap );
                            } else {
                                // Projekt gibt es schon: pruefen ob es schon den Ausgebenden gibt:
                                TreeMap employeeMap = (TreeMap)projectsMap.get( projectName );
                                if ( !employeeMap.containsKey( employeeName ) ) {
                                    // Ausgebender gibt es noch nicht: neu erzeugen:
                                    employeeMap.put( employeeName, timeCostArray );
                                } else {
                                    // Ausgebender gibt es schon: Stunden zusammenzaehlen:
                                    double[] sumArray = (double[])employeeMap.get( employeeName );
                                    // Reached when the same employee has another job in the same
                                    // project and cost center: hours, planned hours and cost of
                                    // both jobs are added together.
                                    sumArray[0] += timeCostArray[0];
                                    sumArray[1] += timeCostArray[1];
                                    sumArray[2] += timeCostArray[2];
                                    employeeMap.put( employeeName, sumArray );
                                }
                            }
                        }
                    }
                }
                // Own case: the cost centers are equal, so the entry goes to index 1 and the
                // employee cost center key equals the receiving key.
                if ( jobHours>0 && employeeName!=null && employeeCostCenter!=null && projectCostCenter!=null && employeeCostCenter.equals( projectCostCenter ) ) {
                    // empfangenden Kostenstellengibt es noch nicht: neu erzeugen
                    if ( !receivingCostCenterMap.containsKey( projectCostCenter ) ) {
                        TreeMap employeeMap = new TreeMap();
                        employeeMap.put( employeeName, timeCostArray );
                        TreeMap projectsMap = new TreeMap();
                        projectsMap.put( projectName, employeeMap );
                        TreeMap[] map = new TreeMap[2];
                        TreeMap costCenterMap = new TreeMap();
                        costCenterMap.put( employeeCostCenter, projectsMap );
                        // Mirror of the transferred branch: the transferred half starts empty and
                        // the own half holds the new path.
                        map[0] = new TreeMap();
                        map[1] = costCenterMap ;
                        receivingCostCenterMap.put( projectCostCenter, map );
                    } else {
                        // empfangenden Kostenstelle gibt es schon: pruefen ob es schon die ausgebende Kostenstelle gibt:
                        TreeMap costCenterMap = ((TreeMap[])receivingCostCenterMap.get( projectCostCenter))[1];
                        // Same level-by-level creation as in the transferred branch, applied to
                        // the own half.
                        if ( !(costCenterMap.containsKey( employeeCostCenter )) ) {
                            //ausgebende Kostenstellen gibt es noch nicht: neu erzeugen:
                            TreeMap employeeMap = new TreeMap();
                            employeeMap.put( employeeName, timeCostArray );
                            TreeMap projectsMap = new TreeMap();
                            projectsMap.put( projectName, employeeMap );
                            costCenterMap.put( employeeCostCenter, projectsMap );
                        } else {
                            // ausgebende Kostenstelle gibt es schon: pruefen ob es schon das Projekt gibt:
                            TreeMap projectsMap = (TreeMap)costCenterMap.get( employeeCostCenter );
                            if ( !projectsMap.containsKey( projectName ) ) {
                                // Projekt gibt es noch nicht: neu erzeugen:
                                TreeMap employeeMap = new TreeMap();
                                employeeMap.put( employeeName, timeCostArray );
                                projectsMap.put( projectName, employeeMap );
                            } else {
                                // Projekt gibt es schon: pruefen ob es schon den Ausgebenden gibt:
                                TreeMap employeeMap = (TreeMap)projectsMap.get( projectName );
                                if ( !employeeMap.containsKey( employeeName ) ) {
                                    // Ausgebender gibt es noch nicht: neu erzeugen:
                                    employeeMap.put( employeeName, timeCostArray );
                                } else {
                                    // Ausgebender gibt es schon: Stunden zusammenzaehlen:
                                    double[] sumArray = (double[])employeeMap.get( employeeName );
                                    // Same in-place addition as above, for a second job of the
                                    // same employee in the same own project.
                                    sumArray[0] += timeCostArray[0];
                                    sumArray[1] += timeCostArray[1];
                                    sumArray[2] += timeCostArray[2];
                                    employeeMap.put( employeeName, sumArray );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * get costCenter of a project
     * @param project
     * @return costCenter
     */
    protected String getProjectCostCenter( Document project ) {
        // Returns null when the project is null or its CostCenter value is null; otherwise the
        // value as a string.
        String costCenterName = null;
        if ( project==null ) return costCenterName;
        if ( !(project.getValue( "CostCenter" ).isNull()) ) costCenterName = project.stringValue("CostCenter");
        return costCenterName;
    }

    /**
     * get costCenter of a job
     * @param job
     * @return costCenter
     */
    protected String[] getJobCostCenter( Document job ) {
        // Returns a two-element array of cost center and employee display name; both stay null
        // unless the employee resolves and has a cost center, so an employee without one yields no
        // name either, and classifyJobs then skips the job.
        String costCenterName = null;
        String employeeName = null;
        // Ueber den mit dem Job verknuepften Mitarbeiter ermitteln:
        Document employee = null;
        // Both the Employee value and its link are checked before the lookup; an unreadable
        // employee is reported and treated as missing.
        if ( (!(job.getValue( "Employee" ).isNull())) && job.documentLinkValue( "Employee" )!=null ) {
            try {
                employee = application.getDocument( job.documentLinkValue( "Employee" ) );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            if ( employee!=null ) {
                if ( !employee.getValue( "CostCenter" ).isNull() ) {
                    costCenterName = employee.stringValue( "CostCenter" );
                    employeeName = employee.getDisplayName( false );
                }
            }
        }
        String[] result = new String[2];
        result[0] = costCenterName;
        result[1] = employeeName;
        return result;
    }

    protected class Entry {
        public String employee;
        public double hours;
        public Entry( String employee, double hours ) {
            this.employee = employee;
            this.hours = hours;
        }
    }

    /**
       * Returns the job which is associated with the specified time
       * tracking. This job can be null if not exisiting in the database.
       * The job is cached in this class to speed up repeated access.
       */
    protected Document getJob( Document timeTracking ) {
        // The cache is keyed by the tracking's Job string; trackings without a Job value never use
        // the cache and always ask the TimeTracking helper, and a null result is never cached, so
        // it is looked up again next time.
        Document job = null;
        String jobKey = null;
        if ( !(timeTracking.getValue( "Job" ).isNull()) ) {
            jobKey = timeTracking.stringValue( "Job" );
        }
        if ( jobKey!=null && jobForTimeTracking.containsKey( jobKey ) ) {
            job = (Document) jobForTimeTracking.get( jobKey );
        }
        else {
            Value temp = null;
            TimeTracking ttUtil = new TimeTracking( timeTracking );
            job = ttUtil.getJob();
            if ((job != null) && (jobKey != null)) {
                jobForTimeTracking.put( jobKey, job );
            }
        }
        return job;
    }


    /**
     * Resolves the job's Project link, caching successful results by job key. A missing link
     * returns null without caching, and any exception during the lookup is reported through
     * handleException, leaving null uncached.
     */
    protected Document getProject( Document job ) {
        // Das mit dem Job verknuepfte Projekt ermitteln:
        String jobKey = job.stringValue( "Job" );
        Document project = null;
        if ( projectForJob.containsKey( jobKey ) ) {
            // Projekt ist schon im Cache:
            project = (Document)projectForJob.get( jobKey );
        }
        else {
            // Projekt ist NICHT im Cache:
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            if ( projectLink==null ) return null;
            try	{
                project = application.getDocument( projectLink );
            } catch ( Exception ex ) {
                application.handleException( ex );
            }
            if ( project!=null ) projectForJob.put( jobKey, project );
        }

        return project;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Registration
    ///////////////////////////////////////////////////////////////////////////

    public void registerChart() {
        // Registers this class with the chart registry under the cost center chart group and this
        // chart's key.
        ChartRegistry.registerChart( "CostCenterChart", "PerformTransferedHours", getClass() );
    }

}
