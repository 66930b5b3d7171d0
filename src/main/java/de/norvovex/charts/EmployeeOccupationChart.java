/*
 * Builds an occupation report from time tracking entries: the search parameters narrow the
 * projects, then the jobs, then the time trackings (optionally within a Start/End range), and each
 * entry is written into a worksheet named after its job key. Row 0 of each job worksheet holds job
 * summary cells at fixed column positions, which writeToTwo, getTime(SpreadSheet),
 * getComment(SpreadSheet) and replaceOther read back to build one "Summe" row per job, while
 * createSingle lists every entry by date on "Einzel". Without any filter parameter, createSumOnly
 * fills "Summe" straight from all time trackings and jobs and no job worksheets are made. The
 * order of calls matters: setPerformingSource must run before evaluate, addColumns before any
 * setFieldValue, and the job worksheets must be filled before writeToTwo reads them. When
 * accessByEmployee is on, datastore access control is switched off on the queries and visibility
 * is decided per employee document.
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
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Zeit vs Auftrag<p>
 * Auftrag/Typ/Job Kostenstelle/Status/Plan/letzter Eintrag/Summe(iterator=Job Auftrag) Zeit
 * Bisher wird nur per Performing Source überprüft, ob der Zugriff auf die TimeTrackings eingeschränkt
 * werden muß. Die Job Kriterien werden NICHT auf Employee angepasst.
 */

public class EmployeeOccupationChart extends AbstractProjectileChart
{
    /**
     * Set from the "Unit" customization; adds a trailing Unit column to "Summe" and enables
     * customisation and replaceOther.
     */
    protected boolean useUnit;
    /**
     * Only read by format; true unless the customization explicitly sets the flag to false.
     */
    protected boolean showSumSheet;
    /**
     * Puts a TopProject column first on "Summe" instead of the Project column, swaps Project for
     * TopProject on "Einzel", and makes getProjectsForJobs walk the ParentProject chain.
     */
    protected boolean useTopProject;
    /**
     * Turned on only by setPerformingSource("EmployeeChart"); queries then run without access
     * control and rows are dropped when the employee document's access level is below 2.
     */
    protected boolean accessByEmployee;
    /**
     * Largest number of project or job terms put into one query package by getJobs and
     * getTimeTrackings.
     */
    protected int maxPackageSize;
    /**
     * Both flags come from the TimeTracker customization and each adds one optional column at the
     * end of "Einzel".
     */
    private boolean showInternalNoteField;
    private boolean showLocation;

    /**
     * Constructor for dynamical creating the report
     */
    public EmployeeOccupationChart()
    {
        // Without an application no customization is read, so useUnit, showSumSheet, useTopProject
        // and maxPackageSize keep their Java defaults (false, false, false, 0).
        accessByEmployee = false;
        showInternalNoteField = false;
        showLocation = false;
    }

    /**
     * Constructor to use by the framework
     * @param application Application
     */
    public EmployeeOccupationChart(Application application)
    {
        super(application, "EmployeeOccupationChart");
        accessByEmployee = false;
        showInternalNoteField = false;
        showLocation = false;

        // Einträge für das Einheitenkonzept in den Auswertungen
        Projectile tempPro = (Projectile) application.getData("Projectile");
        // This limit splits long project or job lists into several queries.
        maxPackageSize = tempPro.getMaxQueryExpressions();
        Document customs = tempPro.getCustomization("Projectile");
        // Unit mode is on only when the key exists and is true; a missing customization document
        // leaves it off.
        if (customs != null && customs.hasValue("Unit") && customs.booleanValue("Unit"))
            useUnit = true;
        else
            useUnit = false;

       // Inverted default: the sum sheet is shown unless the key exists and is explicitly false.
       if (customs != null && customs.hasValue("EmployeeOccupationChart_ShowSumSheet") &&
           !customs.booleanValue("EmployeeOccupationChart_ShowSumSheet"))
            showSumSheet = false;
        else
            showSumSheet = true;

        // Only ever set to true here; otherwise the field keeps its default false.
        if (customs != null && customs.hasValue("ShowTopProjectInChart") &&
            customs.booleanValue("ShowTopProjectInChart"))
            useTopProject = true;

        // The TimeTracker customization is read without a null check, unlike the Projectile one
        // above.
        Document timeTrackerCustoms = tempPro.getCustomization("TimeTracker");
        if (timeTrackerCustoms.hasValue("ShowInternalNoteField"))
            showInternalNoteField = timeTrackerCustoms.booleanValue("ShowInternalNoteField");
        if (timeTrackerCustoms.hasValue("LocationOnTimeEntries"))
            showLocation = timeTrackerCustoms.booleanValue("LocationOnTimeEntries");
    }

    /**
     * Columns for all work sheets in one place defined
     */
    protected void addColumns()
    {
        // Running column index; the order of the addColumn calls fixes each column's position, so
        // inserting a column shifts every later one.
        int x=0;

        //Spalten für das Worksheet Summe anlegen
        if (useTopProject)
            addColumn("Summe", x++, "TopProject", new TemplateBasedValueFormat() );
        // Job is column 0 normally and column 1 when TopProject takes column 0.
        addColumn("Summe", x++, "Job",           new TemplateBasedValueFormat() );
        // Project and TopProject never both appear on "Summe"; exactly one of them is added.
        if (! useTopProject)
            addColumn("Summe", x++, "Project",       new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "Employee",      new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "Occupation",    new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "CostCenter",    new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "Planned Begin", new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "Planned End",   new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "Time",          new DurationFormat( application ) );
        addColumn("Summe", x++, "Time[Pd]",      new DoubleFormat() );
        addColumn("Summe", x++, "Actual Begin",  new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "Actual End",    new TemplateBasedValueFormat() );
        addColumn("Summe", x++, "Planned Time",  new DurationFormat( application) );
        addColumn("Summe", x++, "Job Closed",    new TemplateBasedValueFormat() );
        // Unit is always the last "Summe" column, and replaceOther reads the per-job Unit cell at
        // this same index.
        if (useUnit)
            addColumn("Summe", x++, "Unit",          new TemplateBasedValueFormat() );

        // "Einzel" numbers its own columns from 0 again.
        x = 0;

        //Spalten für das Worksheet Einzel anlegen
        addColumn("Einzel", x++, "Date",       new TemplateBasedValueFormat() );
        // Time is column 1 here, and createSingle writes the time cell directly at column 1, so it
        // must stay in this position.
        addColumn("Einzel", x++, "Time",       new DurationFormat( application ) );

        // TopProject replaces Project on this sheet, so setFieldValue("Project", ...) in
        // createSingle has no column of its own when useTopProject is on.
        if (useTopProject)
            addColumn("Einzel", x++, "TopProject", new TemplateBasedValueFormat() );
        else
            addColumn("Einzel", x++, "Project",    new TemplateBasedValueFormat() );

        addColumn("Einzel", x++, "Job",        new TemplateBasedValueFormat() );
        addColumn("Einzel", x++, "Occupation", new TemplateBasedValueFormat() );
        addColumn("Einzel", x++, "Employee",   new TemplateBasedValueFormat() );
        addColumn("Einzel", x++, "TTComment",   new TemplateBasedValueFormat() );

        // Location comes before the internal note, so with both flags on the note is the last
        // column.
        if( showLocation )
            addColumn("Einzel", x++, "TTLocation",   new TemplateBasedValueFormat() );
        if( showInternalNoteField )
            addColumn("Einzel", x++, "TTInternalComment",   new TemplateBasedValueFormat() );

    }

    /**
     * Hook to customise the output
     * @param data Spread Sheet on that everything is written
     * @param proof Time Tracking Document that will be shown
     * @param job Job Document that will be shown
     */
    protected void customisation(SpreadSheet data, Document proof, Document job)
    {
        // Called after each time tracking is written into its job worksheet; in unit mode it
        // stores the project's Unit caption in row 0 of that worksheet, where replaceOther later
        // picks it up.
        if (useUnit) {
            Job jobutil = new Job (job);
            // Jobs without a resolvable project leave the Unit cell empty, so replaceOther writes
            // nothing for them.
            Document project = jobutil.getProject(true);

            if (project == null)
                return;

            // documentLinkValue is called twice on purpose only as a null check; the caption comes
            // from the second call.
            if (project.documentLinkValue("Unit") != null)
                setFieldValue("Unit", 0, application.getCaption(project.documentLinkValue("Unit"), false));
        }
    }

    /**
     * Performs and creates the output
     * @param parameters Binary document with search parameters
     * @param target Can´t be used for this chart, better ignore
     */
    public boolean evaluate(Document parameters, ChartResult target)
    {
        // Spalten anlegen
        addColumns();

        // The inherited spreadsheet holds every worksheet: the job sheets, "Summe" and "Einzel".
        SpreadSheet data = this.spreadSheet;
        data.setWorksheetProperty("BORDER", "1");

        // With no filter at all, only the sum sheet is built and the job and "Einzel" sheets stay
        // empty.
        if (!doesFilter(parameters)) {
            createSumOnly(data);
            return true;
        }

        // Get input data from search
        Collection inputData = parameters.collectionValue("Inputdata");

        // Groups the input links by document type, e.g. two Employee links and one Project link
        // give an "Employee" entry with two links and a "Project" entry with one; getProjects and
        // getJobs look these groups up by type name.
        Hashtable inputDocuments = new Hashtable();
        for (int i=0; i<inputData.size(); i++) {
            DocumentLink documentLink =
                inputData.get(i).documentLinkValue();

            CollectionDocument documentsOfType = (CollectionDocument) inputDocuments.get(documentLink.getType());

            if (documentsOfType == null) {
                documentsOfType = new CollectionDocumentImpl (application, "");
                inputDocuments.put(documentLink.getType(), documentsOfType);
            }

            documentsOfType.addDocumentLink(documentLink);
        }

        // A null result means no project criterion was given and later stages then apply no
        // project restriction.
        HashSet searchedProjects = getProjects(parameters, inputDocuments);
        // The job table is keyed by the job's "Job" string, which is also the key each time
        // tracking stores in its own "Job" field.
        Hashtable searchedJobs = getJobs(parameters, inputDocuments, searchedProjects);
        Hashtable searchedTimeTrackings = getTimeTrackings(parameters, inputDocuments,
            searchedProjects, searchedJobs);
        // Element 0 maps a job key to its project, element 1 to its top project; each value is
        // either the loaded Document or the Exception raised while loading it.
        Hashtable parentProjects[] = getProjectsForJobs(searchedJobs);
        Hashtable jobProjectLookUp = parentProjects[0];
        Hashtable jobTopProjectLookUp = parentProjects[1];

        // Each time tracking is written into its job's worksheet; entries whose job is not in
        // searchedJobs are logged and skipped inside evaluate.
        Enumeration keysOfTimeTrackings = searchedTimeTrackings.keys();
        while (keysOfTimeTrackings.hasMoreElements()){
            String key = (String) keysOfTimeTrackings.nextElement();
            HashSet timeTrackingsOfKey = (HashSet) searchedTimeTrackings.get(key);

            Iterator iterator = timeTrackingsOfKey.iterator();
            while (iterator.hasNext()) {
                DocumentLink documentLink = (DocumentLink) iterator.next();
                Document timeTracking = documentLink.getDocument();
                evaluate(timeTracking, data, searchedJobs, jobProjectLookUp, jobTopProjectLookUp);
            }
        }

        //Ausgabe/Zusammenbau der Worksheets
        createSingle(data, searchedTimeTrackings, searchedJobs, jobProjectLookUp, jobTopProjectLookUp);
        writeToTwo(data, searchedJobs);
        return true;
    }

    /**
     * Are search criteria given
     * @param parameters The search parameters
     * @return True if search criteria are setted else false
     */
    private boolean doesFilter(Document parameters) {

        // check Collection values
        for (int i=0; i<parameters.size(); i++) {
            // A non-empty value of type code 7 under any name other than "Results" counts as a
            // filter.
            if (parameters.getValue(i).getType() == 7) {
                if (parameters.collectionValue(i).size() > 0) {
                    if (!parameters.getName(i).equals("Results")) {
                        return true;
                    }
                }
            }
        }

        // check planned time values
        if (parameters.dateTimeValue("Start") != null) {
            return true;
        }

        if (parameters.dateTimeValue("End") != null) {
            return true;
        }

        // No relevant parameters found
        return false;
    }

    /**
     * Create the sum sheet even if no search criteria are set (all jobs)
     * @param data SpreadSheet File
     */
    private void createSumOnly(SpreadSheet data)
    {
        // Maps a job key to a two-element array holding its earliest and latest time tracking
        // date.
        Hashtable startAndEndDates = new Hashtable();

        Query query = new Query();
        query.setDocumentType("TimeTracking");

        // In employee mode the datastore access check is switched off, and visibility is decided
        // per job through the employee document below.
        if (accessByEmployee)
            query.setAccessControl(false);

        // collects the first and last time tracking date per job
        QueryResultIterator iterator = new QueryResultIterator(application, query)
        {
            public boolean iterateImpl (Document timeTracking)
            {
                String job = timeTracking.stringValue("Job");
                DateTime date = timeTracking.dateTimeValue("Date");

                // Keeps the date range per job: dates 3rd, 1st, 5th for one job end as [1st, 5th].
                DateTime dates[] = (DateTime[]) startAndEndDates.get(job);

                if (dates == null) {
                    dates = new DateTime[2];
                    dates[0] = date;
                    dates[1] = date;
                    startAndEndDates.put(job, dates);
                }
                else {

                    // A positive compare means the stored begin is later than this entry, so this
                    // entry becomes the new begin.
                    if (dates[0].compare(date) > 0)
                        dates[0] = date;

                    if (dates[1].compare(date) < 0)
                        dates[1] = date;
                }

                return true;
            }
        };

        application.getCurrentDatastore().query(query, iterator);

        query = new Query();
        query.setDocumentType("Job");

        if (accessByEmployee)
            query.setAccessControl(false);

        // request every non-collection field of the job template
        Document JobTemplate = application.getTemplate("Job");

        // Asks the datastore for each non-collection field of the job template by position, so the
        // returned jobs carry those field values.
        for (int i=0; i<JobTemplate.size(); i++) {
            Value value = JobTemplate.getValue(i);

            if (value.getType() != 7) {
                query.setSpecialProperty("SQL_FieldRequired_" + i, new Value(JobTemplate.getName(i)));
            }
        }

        query.setSorting(application.getDescriptiveSorting());
        CollectionDocument searchedJobs = application.performQuery(query);

        // Headers go into the current last row before any job row is appended.
        data.selectWorksheet("Summe");
        generateColumnHeaders();

        double totalSum = 0;
        double totalSumPD = 0;
        double totTotalSum = 0;

        // process the result
        for (int i=0; i<searchedJobs.getDocumentCount(); i++) {
            // Person-days use 8 hours per day unless an employee calendar is loaded; e.g. 20 hours
            // give 2.5 Pd.
            double hoursperDay = 8.0;
            // Each qualifying job is appended one row below the current last row.
            int worksheetrowindex = data.getMaxY() + 1;
            Document job = searchedJobs.getDocument(i);
            Document employee = null;
            DocumentLink linkEmployee = job.documentLinkValue("Employee");
            // The employee link is always read without access control; the access check is done
            // explicitly against the loaded document.
            linkEmployee.setAccessControl(false);

            // Only in employee mode is the employee document loaded; jobs whose employee cannot be
            // loaded or has access below 2 get no row.
            if (accessByEmployee) {
                try {
                    employee =  application.getDocument( linkEmployee);
                    if (employee.getAccess() < 2)
                        continue;
                } catch ( Exception e ) { continue; }
            }

            // Jobs without any time tracking have no date range and produce no row.
            DateTime dates[] = (DateTime[]) startAndEndDates.get(job.stringValue("Job"));

            if (dates != null ) {
                Job jobutil = new Job( job );
                // Time is the job's actual time from the Job helper, not a sum of the entries
                // collected above.
                double jobtime = jobutil.getActualTime(false).getTime().doubleValue();

                //beginDatePlanning, EndDatePlanning, estimatedTime
                setFieldValue("Summe", "Job", worksheetrowindex, new Value(job.getDisplayName(false)));
                setFieldValue("Summe", "Employee", worksheetrowindex, new Value(application.getCaption(job.documentLinkValue("Employee"), false)));
                setFieldValue("Summe", "Occupation", worksheetrowindex, new Value(application.getCaption(job.documentLinkValue("Occupation"), false)));
                Cell jobtimeCell = new Cell(jobtime);

                setFieldValue("Summe", "Time", worksheetrowindex, jobtimeCell);
                totalSum += jobtime;

                // The employee calendar only replaces the 8 hour default in employee mode, because
                // only there is the employee document loaded.
                if (employee != null)
                {
                    Employee actEmployee = new Employee (employee);
                    Calendar empCalendar = actEmployee.getCalendar();
                    hoursperDay = empCalendar.getWorkingHoursDay();
                }
                double jobtimePD = jobtime;
                // A zero working day leaves the value in hours instead of dividing by zero.
                if (hoursperDay> 0.0)
                    jobtimePD = jobtime/hoursperDay;
                jobtimeCell = new Cell(jobtimePD);
                setFieldValue("Summe", "Time[Pd]", worksheetrowindex,jobtimeCell);
                totalSumPD += jobtimePD;
                if (dates != null) {
                    setFieldValue("Summe", "Actual Begin", worksheetrowindex,
                        new Value(dates[0].getDateString()));
                    setFieldValue("Summe", "Actual End", worksheetrowindex,
                        new Value(dates[1].getDateString()));
                }
                if (job.dateTimeValue("BeginDatePlanning") != null){
                        setFieldValue("Summe", "Planned Begin", worksheetrowindex,
                            new Value(job.dateTimeValue("BeginDatePlanning").getDateString()));}
                if (job.dateTimeValue("EndDatePlanning") != null){
                    setFieldValue("Summe", "Planned End", worksheetrowindex,
                        new Value(job.dateTimeValue("EndDatePlanning").getDateString()));}

                double estimatedTime = job.doubleValue("EstimatedTime");
                jobtimeCell = new Cell(estimatedTime);
                setFieldValue("Summe", "Planned Time", worksheetrowindex, jobtimeCell);
                // Planned time totals add up EstimatedTime from each listed job.
                totTotalSum += estimatedTime;
                setFieldValue("Summe", "Project", worksheetrowindex,
                    new Value(application.getCaption(job.documentLinkValue("Project"), false)));

                // Failures while loading the project are swallowed, leaving CostCenter and
                // TopProject empty for that row.
                if (job.documentLinkValue("Project") != null) {
                    Document project = null;
                    try {
                        DocumentLink linkProject = job.documentLinkValue("Project");
                        if (accessByEmployee)
                            linkProject.setAccessControl(false);

                        project =  application.getDocument(linkProject);
                    } catch ( Exception e ) { }

                    if (project != null) {
                        setFieldValue("Summe", "CostCenter", worksheetrowindex, new Value(project.stringValue("CostCenter")));
                        setFieldValue("Summe", "Category", worksheetrowindex, new Value(project.stringValue("Category")));

                        if (useTopProject)
                        {
                            Document topProject = null;
                            DocumentLink linkParentProject = project.documentLinkValue("ParentProject");

                            // Climbs ParentProject links to the root; topProject holds the last
                            // project loaded, so a project without a parent keeps topProject null
                            // and is shown as its own top project, and a load failure also falls
                            // back to the project itself.
                            while (linkParentProject != null) {
                                linkParentProject.setAccessControl(false);
                                try {
                                    topProject = application.getDocument(linkParentProject);
                                    linkParentProject = topProject.documentLinkValue("ParentProject");
                                } catch (Exception e) {
                                    application.handleException(e);
                                    topProject = null;
                                    break;
                                }
                            }

                            if (topProject != null)
                                setFieldValue("Summe", "TopProject", worksheetrowindex, new Value(topProject.getDisplayName(false)));
                            else
                                setFieldValue("Summe", "TopProject", worksheetrowindex, new Value(project.getDisplayName(false)));
                        }
                    }
                }

                if (job.dateTimeValue("Closed") != null) {
                    setFieldValue("Summe", "Job Closed", worksheetrowindex,
                        new Value(job.dateTimeValue("Closed").getDateString()));
                }
            }
        }

        // The total row follows the last job row.
        int totalRowIndex = data.getMaxY() + 1;
        setFieldValue("Summe", "Job", totalRowIndex, new Value(application.getCaption("Chart", "Total")));
        setFieldValue("Summe", "Time", totalRowIndex, new Cell(totalSum));
        setFieldValue("Summe", "Time[Pd]", totalRowIndex, new Cell(totalSumPD));
        setFieldValue("Summe", "Planned Time", totalRowIndex, new Cell(totTotalSum));

        application.removeData("EmployeeOccupationChart");
    }

    // -----------------------------------------------------------------------

    /**
    * Write a time tracking to the worksheet
    * @param timeTracking Time tracking entry
     * @param data The write will be done to this Spread Sheet
    */
    protected void evaluate( Document timeTracking, SpreadSheet data, Hashtable searchedJobs, Hashtable jobProjectLookUp, Hashtable jobTopProjectLookUp)
    {
        // The time tracking's "Job" string is both the key into searchedJobs and the name of the
        // job worksheet.
        String key = timeTracking.stringValue("Job");
        Document job = (Document) searchedJobs.get(key);
        if ( job == null )
        {
            application.log( 1,
                "Missing Job \"" + key +"\" in \"protected Document getJob(String name)\"" );
            return;
        }

        // Employee of the job
        DocumentLink linkEmployee = job.documentLinkValue("Employee");
        // The employee is loaded without access control; a failure is reported and the entry
        // skipped.
        linkEmployee.setAccessControl( false );
        Document employee = null;
        try
        {
            employee = application.getDocument( linkEmployee );

            // In employee mode entries of employees with access below 2 are left out entirely.
            if (accessByEmployee && employee.getAccess() < 2)
                return;
        }
        catch ( Exception e ) { application.handleException(e); return; }

        // Get the worksheet
        data.selectWorksheet( key);
        int maxY = data.getMaxY();
        // Row 0 holds the job summary cells, so entry rows start at 1 and column 0 holds the date,
        // column 1 the time.
        maxY++;

        //Date
        data.set( 0, maxY, new Cell( timeTracking.stringValue( "Date" )));

        // Time
        if (timeTracking.getValue("Time") == null || timeTracking.getValue("Time").isNull())
        {
            Cell temp = new Cell (timeTracking.doubleValue("State"));
            data.set( 1, maxY, temp);
        }
        else
        {
            Cell temp = new Cell (timeTracking.doubleValue("Time"));
            data.set( 1, maxY, temp);
        }

        // die ersten Einträge in das Worksheet

        if ( data.get( 0, 0 ) == null )
        {
            // Employee
            data.set(0, 0, new Cell(employee.getDisplayName( false )));

            // BeginDatePlanning
            data.set( 1, 0, new Cell((new Value(job.dateTimeValue("BeginDatePlanning"), (byte) 4)).stringValue()));

            // EndDatePlanning
            data.set( 2, 0,  new Cell((new Value(job.dateTimeValue("EndDatePlanning"), (byte) 4)).stringValue()));

            // Closed
            data.set( 3, 0, new Cell( job.stringValue( "Closed" )));

            // EstimatedTime
            Cell temp = new Cell (job.doubleValue( "EstimatedTime"));
            // Estimated time is stored as a cell and parsed back from its string in writeToTwo.
            temp.setProperty("ALIGN", "RIGHT");
            data.set( 4, 0, temp);

            // ActualBeginDate
            data.set( 5, 0, new Cell((new Value(timeTracking.dateTimeValue("Date"), (byte) 4)).stringValue()));

            // ActualEndDate
            data.set( 6, 0, new Cell((new Value(timeTracking.dateTimeValue("Date"), (byte) 4)).stringValue()));

            // Occupation
            if (job.documentLinkValue("Occupation") != null)
                data.set( 7, 0, new Cell(application.getCaption( job.documentLinkValue("Occupation"), false)));

            // State
            if (timeTracking.getValue("Time") == null || timeTracking.getValue("Time").isNull())
            {
                data.set( 8, 0, new Cell( timeTracking.doubleValue( "State" )));
            }

            // costcenter - Project/TopProject
            Value valProject;
            valProject = job.getValue( "Project" );
            if (valProject != null && ! valProject.isNull())
            {
                Document project = null;
                // The lookup holds either the project Document or the Exception recorded by
                // getProjectsForJobs for this job.
                Object object = jobProjectLookUp.get(job.stringValue("Job"));

                if (object instanceof Document)
                {
                    project = (Document) object;
                    data.set( 9, 0, new Cell( project.getDisplayName(false)));
                    data.set(10, 0, new Cell (project.stringValue("CostCenter")));

                    valProject = project.getValue("Category");
                    if (valProject != null)
                        data.set (11, 0, new Cell (valProject.stringValue()));
                }
                else
                {
                    // A load failure is reported and the project cell shows the not-found caption
                    // instead of a name.
                    application.handleException((Exception) object);
                    data.set (9, 0, new Cell (application.getCaption("Error", "Document not Found")));
                }

                if (useTopProject)
                {
                    // The top-project lookup follows the same Document-or-Exception convention.
                    object = jobTopProjectLookUp.get(job.stringValue("Job"));

                    if (object instanceof Document )
                    {
                        project = (Document) object;
                        data.set( 12, 0, new Cell( project.getDisplayName(false)));
                    }
                    else
                    {
                        application.handleException((Exception) object);
                        data.set (12, 0, new Cell (application.getCaption("Error", "Document not Found")));
                    }
                }
            }
        }
        else
        {
            // State
            if (data.get(8, 0) != null)
            {
                // Dates are stored as strings in row 0 and parsed back into DateTime values for
                // comparison.
                Value maxDate = new Value(data.get(6, 0).getString(), (byte) 5);
                if (maxDate.dateTimeValue().compare(timeTracking.dateTimeValue("Date")) == -1)
                    data.set( 8, 0, new Cell( timeTracking.doubleValue( "State" )));
            }

            // ActualBeginDate/ActualEndDate
            DateTime actualBeginDate = (new Value(data.get(5, 0).getString(), (byte) 5)).dateTimeValue();
            DateTime actualEndDate = (new Value(data.get(6, 0).getString(), (byte) 5)).dateTimeValue();

            Value tempDate = timeTracking.getValue("Date");
            DateTime date = tempDate.dateTimeValue();

            // Widens the actual range: with begin 5th and end 10th, an entry on the 3rd moves the
            // begin to the 3rd and one on the 12th moves the end to the 12th.
            if (date.compare(actualBeginDate) == -1)
                data.set(5, 0, new Cell((new Value(tempDate.dateTimeValue(), (byte) 4)).stringValue()));
            if (date.compare(actualEndDate) == 1)
                data.set(6, 0, new Cell((new Value(tempDate.dateTimeValue(), (byte) 4)).stringValue()));
        }

        //hier Customisierung
        customisation(data, timeTracking, job);
    }

    //--------------------------------------------------------------------------

    /**
    * Creates the worksheet single. It´s a list with all time trackings.
    * @param data Destination Spread Sheet
    * @param searchedTimeTrackings All time trackings in hash table with key=date string, value=document link
    * @param searchedJobs All found jobs
    * @param jobProjectLookUp Project for every Job
    * @param jobTopProjectLookUp Top Project for every Job
    */
    protected void createSingle(SpreadSheet data, Hashtable searchedTimeTrackings, Hashtable searchedJobs,
        Hashtable jobProjectLookUp, Hashtable jobTopProjectLookUp)
    {
        // tempMaxY starts at 1 because row 0 receives the headers generated later in writeToTwo.
        data.selectWorksheet("Einzel");
        DateTime date = null;
        int tempMaxY = 1;
        double totSum = 0.0;

        Enumeration keysOfTimeTrackings = searchedTimeTrackings.keys();
        // Keys are date strings; converting them to milliseconds in a TreeMap gives ascending date
        // order, and keys that fail to parse are silently dropped.
        TreeMap dates = new TreeMap();

        // get all date strings
        while (keysOfTimeTrackings.hasMoreElements()){
            try {
                Long time = new Long(new DateTime((String)keysOfTimeTrackings.nextElement()).getTime().getTime());
                dates.put (time, time);
            }
            catch (Exception e) { }
        }

        // Caches employees and project names per job so repeated entries of the same job do not
        // reload them.
        Map lookUpEmployees = new HashMap();
        Map lookUpProjectNames = new HashMap();

        // sort
        java.util.Collection keys = dates.values();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Long l = (Long) iterator.next();
            date = new DateTime(l.longValue());

            // The date is turned back into the same date string form that addSorted used as key.
            HashSet entries = (HashSet) searchedTimeTrackings.get(date.getDateString());

            Iterator iterator2 = entries.iterator();
            while (iterator2.hasNext()) {
                DocumentLink documentLink = (DocumentLink) iterator2.next();
                Document proof = documentLink.getDocument();
                Document job = (Document) searchedJobs.get(proof.stringValue("Job"));

                // Entries whose job was not found by getJobs are skipped, which is how job
                // criteria such as occupation or employee filter the project-based time tracking
                // query.
                if (job == null) //kein Job?
                    continue;

                Document employee = null;

                //Employee abrufen (wichtig für Recht)
                employee = TimeTracking.getEmployee(proof, lookUpEmployees);

                if (employee == null)
                    continue;

                //Sichtbarkeit überprüfen
                if (accessByEmployee && employee.getAccess() < 2)
                       continue;

                //hier Zeit rausrechnen
                double tempSum = getTime(proof);

                if (tempSum == 0.0)
                        continue;

                //hier Kommentar rausrechnen
                String comment = getComment(proof);

                String jobKey = job.stringValue( "Job" );
                String projectName = "";

                Value valProject = job.getValue("Project");
                // The project name is cached per job key, including the empty name for jobs
                // without a project.
                if (lookUpProjectNames.containsKey(jobKey)) {
                    projectName = (String) lookUpProjectNames.get(jobKey);
                }
                else
                {
                    if (valProject != null && ! valProject.isNull())
                    {
                        Object object = jobProjectLookUp.get(job.stringValue("Job"));

                        if (object instanceof Document)
                            projectName = ((Document) object).getDisplayName(false);
                        else {
                            application.handleException((Exception) object);
                            projectName = application.getCaption("Error", "Document not Found");
                        }
                    }

                    lookUpProjectNames.put(jobKey, projectName);
                }

                if (useTopProject)
                {
                    String topProjectName = "";

                    // A top project name is written only when the job has a project; otherwise the
                    // TopProject cell stays empty.
                    if (valProject != null && ! valProject.isNull())
                    {
                        Object object = jobTopProjectLookUp.get(job.stringValue("Job"));

                        if (object instanceof Document)
                            topProjectName = ((Document) object).getDisplayName(false);
                        else {
                            application.handleException((Exception) object);
                            topProjectName = application.getCaption("Error", "Document not Found");
                        }
                        setFieldValue("TopProject", tempMaxY, topProjectName);
                    }
                }

                setFieldValue("Date", tempMaxY, proof.stringValue( "Date" ));

                Cell temp = new Cell (tempSum);
                // The time is written straight into column 1, the "Time" column defined in
                // addColumns.
                data.set(1, tempMaxY, temp);
                totSum += tempSum;

                setFieldValue("Project", tempMaxY, projectName);
                setFieldValue("Job", tempMaxY, job.getDisplayName(false));

                if (job.documentLinkValue("Occupation") != null)
                    setFieldValue("Occupation", tempMaxY, application.getCaption(job.documentLinkValue("Occupation"), false));

                setFieldValue("Employee", tempMaxY, application.getCaption( job.documentLinkValue("Employee"), false));
                setFieldValue("Comment", tempMaxY, comment);

                // Note, locations and internal note come from the TimeTracking helper wrapping the
                // entry.
                TimeTracking timeTrackingUtil = new TimeTracking(proof);
                String timeTrackingComment = timeTrackingUtil.getNote();
                if( timeTrackingComment != null )
                    setFieldValue("TTComment", tempMaxY, timeTrackingComment );

                // Joins the distinct locations of all periods with ", "; periods "A", "B", "A"
                // give "A, B", since a location already contained in the text is not appended
                // again.
                if( showLocation )
                {
                    String ttLocation = "";
                    for(int i=0; i<timeTrackingUtil.getPeriodCount(); i++)
                    {
                        String location = timeTrackingUtil.getLocation(i);
                        if( location != null )
                        {
                            if( ttLocation.equals("") )
                                ttLocation = location;
                            else if( ttLocation.indexOf(location) < 0 )
                                ttLocation = ttLocation + ", " + location;
                        }
                    }
                    setFieldValue("TTLocation", tempMaxY, ttLocation );
                }

                if( showInternalNoteField )
                {
                    String ttComment = timeTrackingUtil.getInternalNote();
                    if( ttComment != null )
                        setFieldValue("TTInternalComment", tempMaxY, ttComment );
                }
                // Advances only after a listed entry, so skipped entries leave no gap.
                tempMaxY++;
            }

            // The total row sits on tempMaxY without advancing it, so the next date's first entry
            // reuses that row; after the last date the total remains below the final entry, with
            // totSum accumulated over all dates.
            setFieldValue("Date", tempMaxY, application.getCaption("Chart", "Total"));
            Cell cell = new Cell (totSum);
            setFieldValue("Time", tempMaxY, cell);
            setFieldValue("Project", tempMaxY, " ");
            setFieldValue("Job", tempMaxY, " ");
            setFieldValue("Occupation", tempMaxY, " ");
            setFieldValue("Employee", tempMaxY, " ");
            setFieldValue("Comment", tempMaxY, " ");
            setFieldValue("TTComment", tempMaxY, " ");
        }
    }

    //-----------------------------------------------------------------------------

    /**
    * Return the time of one time tracking
    * @param timeTracking the time tracking entry (one day)
    * @return The time
    */
    protected double getTime (Document timeTracking)
    {
        // Hook for subclasses; here just the entry's raw Time value.
        return timeTracking.doubleValue("Time");
    }

    //-------------------------------------------------------------------------------

    /**
    * Return the comment of one time tracking entry
    * @param timeTracking The time tracking entry (one day)
    * @return The calculated comment
    */
    protected String getComment(Document timeTracking)
    {
        Value tempTime = timeTracking.getValue("Time");

        // An entry with no Time, or Time equal to zero, is marked as estimated.
        if (tempTime == null || tempTime.doubleValue() == 0.0)
        {
            return application.getCaption("Chart", "JobTimeWasEstimated");
        }
        else
            return "";
    }

    //-------------------------------------------------------------------------------

    /**
    * Return the time of one Job Worksheet Object (NOT standard time track entry, only calculated entries)
    * Do not use before creating the worksheet Einzel
    * @param jobSheet The job object part of the worksheet (one Job)
    * @return The calculated time
    */
    protected double getTime(SpreadSheet jobSheet)
    {
        // If a state is set use the estimated time (the job entries)
        if (jobSheet.get(8, 0) != null)
        {
            double tempSum;
            double tempPercent = jobSheet.get(8, 0).getNumber();
            double estimatedTime = jobSheet.get(4, 0).getNumber();
            tempSum = (tempPercent * estimatedTime) / 100;
            return tempSum;
        }
        int maxY = jobSheet.getMaxY();
        double tempSum = 0;

        // Without a State the time is the sum of column 1 over all entry rows, e.g. 2.0 and 3.5
        // give 5.5; row 0 is excluded because it holds the summary cells.
        for (int i=1;i<=maxY;i++)
        {
            tempSum += jobSheet.get(1, i).getNumber();
        }

        return tempSum;
    }

    //---------------------------------------------------------------------------

    /**
     * Füllt im Worksheet Summe die Zeile worksheetrowindex mit der Einheit.
     * @param sumSheet SpreadSheet File
     * @param worksheetrowindex Auf diese Zeile werden die Daten geschrieben
     */
    protected void replaceOther(SpreadSheet sumSheet, int worksheetrowindex)
    {
        if (useUnit) {
            // Reads the Unit cell that customisation put into row 0 of the selected job worksheet,
            // using -1 as column when no Unit column exists; an empty cell leaves the Summe row
            // untouched.
            if ((sumSheet.get(getColumn("Unit") == null ? -1 : getColumn("Unit").index, 0)) == null)
                return;
            setFieldValue("Summe", "Unit", worksheetrowindex, new Cell(sumSheet.get(getColumn("Unit") == null ? -1 : getColumn("Unit").index, 0)));
        }
    }

    //-------------------------------------------------------------------------------

    /**
    * Return the comment of one job worksheet
    * Do not use before creating the worksheet Einzel
    * @param jobSheet The job object part of the worksheet (one Job)
    * @return The calculated comment
    */
    protected String getComment(SpreadSheet jobSheet)
    {
        // The comment mirrors getTime(SpreadSheet): a State cell in row 0 means the time was
        // derived from the estimate.
        if (jobSheet.get(8, 0) != null)
        {
            return application.getCaption("Chart", "JobTimeWasEstimated");
        }
        else
            return "";
    }

  //---------------------------------------------------------------
  //writes the proofs to the new worksheet.
    protected void writeToTwo(SpreadSheet all, Hashtable searchedJobs)
    {
        // Adds a worksheet for all proofs
        all.selectWorksheet("Einzel");
        // Headers for both sheets go into row 0 here, after createSingle has filled "Einzel" from
        // row 1.
        generateColumnHeaders();
        //Erst die ersten Einträge
        all.selectWorksheet("Summe");
        generateColumnHeaders();

        double totalSum = 0;
        double totalSumPD = 0;
        double totTotalSum = 0;
        // Summe data rows start at 1, right below the headers, and the counter only advances for
        // jobs that are written.
        int worksheetNumber = 1;

        // Lookup für Worksheet names
        TreeMap lookUp = new TreeMap();
        for (int i=0; i<all.getWorksheetCount(); i++) {

            String worksheetName = all.getWorksheetName( i );
            if ( ! worksheetName.equals("default") &&
                 ! worksheetName.equals("Summe") &&
                 ! worksheetName.equals("Einzel") )
                lookUp.put(worksheetName, worksheetName);
        }

        java.util.Collection values = lookUp.values();
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            String worksheetName = (String) iterator.next();
            all.selectWorksheet(worksheetName);

            //Summe abrufen
            double tempSum = getTime(all);
            if (tempSum > 0) {
                //Kommentar abrufen
                Document job = (Document) searchedJobs.get(worksheetName);
                String comment = getComment(all);

                setFieldValue("Summe", "Job", worksheetNumber, new Value(job.getDisplayName(false)));

                if (useTopProject)
                    setFieldValue("Summe", "TopProject", worksheetNumber, all.get(12, 0));

                setFieldValue("Summe", "Project", worksheetNumber, all.get(9, 0));
                setFieldValue("Summe", "Employee", worksheetNumber, all.get(0, 0));
                setFieldValue("Summe", "Occupation", worksheetNumber, all.get(7, 0));
                setFieldValue("Summe", "CostCenter", worksheetNumber, all.get(10, 0));
                Cell cell = new Cell (tempSum);
                setFieldValue("Summe", "Time", worksheetNumber, cell);
                totalSum += tempSum;
                double temp = 0.0;
                Document employee = null;
                // Unlike createSumOnly, the employee is always loaded here, so the person-day
                // conversion uses the employee's calendar whenever loading succeeds; load errors
                // are reported and the 8 hour default stays.
                double hoursperDay = 8.0;
                DocumentLink linkEmployee = job.documentLinkValue( "Employee" );
                linkEmployee.setAccessControl( false );
                try
                {
                    employee = application.getDocument( linkEmployee );
                }
                catch ( DataNotFoundException e ) { application.handleException(e); }
                catch ( AccessException e ) { application.handleException(e); }

                if (employee != null)
                {
                    Employee actEmployee = new Employee (employee);
                    Calendar empCalendar = actEmployee.getCalendar();
                    hoursperDay = empCalendar.getWorkingHoursDay();
                }
                double jobtimePD = tempSum;
                // Example: 12 hours at 8 hours per day give 1.5 Pd, shown with two decimals.
                if (hoursperDay> 0.0)
                    jobtimePD = tempSum/hoursperDay;
                totalSumPD += jobtimePD;
                cell = new Cell(jobtimePD);
                cell.setProperty("ALIGN", "RIGHT");
                cell.setProperty("PRECISION", "2");
                setFieldValue("Summe", "Time[Pd]", worksheetNumber, cell);
                setFieldValue("Summe", "Actual Begin", worksheetNumber, all.get(5, 0));
                setFieldValue("Summe", "Actual End", worksheetNumber, all.get(6, 0));
                setFieldValue("Summe", "Planned Begin", worksheetNumber, all.get(1, 0)); //BeginDate
                setFieldValue("Summe", "Planned End", worksheetNumber, all.get(2, 0)); //EndDate
                // The estimated time is parsed back from the string of cell (4,0) and added to the
                // planned total.
                temp = (new Value ((all.get(4, 0).getString()))).doubleValue();
                cell = new Cell(temp);
                setFieldValue("Summe", "Planned Time", worksheetNumber, cell); //Estimated
                totTotalSum += temp;
                setFieldValue("Summe", "Job Closed", worksheetNumber, all.get(3, 0)); //JobClosed
                if (all.get(11, 0) != null)
                    setFieldValue("Summe", "Category", worksheetNumber, all.get(11, 0));
                // Copies the Unit cell for this job when unit mode is on.
                replaceOther(all, worksheetNumber);
                setFieldValue("Summe", "Comment", worksheetNumber, new Value (comment));
                worksheetNumber++;
            }
        }

        // Gesamtsumme anzeigen
        all.selectWorksheet("Summe");

        // Sorts "Summe" on column index 2 before the total row is written, so the total row is not
        // moved by the sort.
        if (useTopProject)
            ChartUtils.sortWorkSheet( all, 2, true, false);
        else
            ChartUtils.sortWorkSheet( all, 2, true, false);

        {
            // worksheetNumber now points one row past the last job row, so the totals land
            // directly below the data.
            setFieldValue("Summe", "Job", worksheetNumber, new Value(application.getCaption("Chart", "Total")));
            setFieldValue("Summe", "Project", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "Employee", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "Occupation", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "CostCenter", worksheetNumber, new Value(" "));
            Cell cell = new Cell(totalSum);
            setFieldValue("Summe", "Time", worksheetNumber, cell);
            cell = new Cell(totalSumPD);
            setFieldValue("Summe", "Time[Pd]", worksheetNumber, cell);
            setFieldValue("Summe", "Actual Begin", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "Actual End", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "Planned Begin", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "Planned End", worksheetNumber, new Value(" "));
            cell = new Cell(totTotalSum);
            setFieldValue("Summe", "Planned Time", worksheetNumber, cell);
            setFieldValue("Summe", "Job Closed", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "Category", worksheetNumber, new Value(" "));
            setFieldValue("Summe", "Comment", worksheetNumber, new Value(" "));
        }
    }

  //---------------------------------------------------------------
  //write out of the worksheets

    public void format(DocumentWriter out) {
        // The report starts with the bold title followed by a spacer.
        Text title = new Text (getTitle());
        title.setBold (true);
        out.add (title);
        out.add(new DocumentWriter.Space());

        // The sum sheet is optional per customization; the single sheet is added only when it has
        // content, followed by the parameter summary.
        if (showSumSheet)
            ChartUtils.addWorksheet (this, out, application.getCaption("Chart", "Sum proofs"), "Summe");
        ChartUtils.addWorksheetIfNotEmpty (this, out, application.getCaption("Chart", "Single proofs"), "Einzel", false);
        ChartUtils.addDefaultParameterInfo( this, out );
    }

    // ----------------------------------------------------------------------

    private HashSet getProjects(Document parameters, Hashtable inputDocuments)
    {
        // Explicitly selected projects, if any; they are filtered in memory rather than queried.
        CollectionDocument allProjects = (CollectionDocument) inputDocuments.get("Project");

        Query projectQuery = new Query();
        projectQuery.setDocumentType("Project");
        projectQuery.setSpecialProperty("SQL_LoadAll", new Value(true));

        if (accessByEmployee)
            projectQuery.setAccessControl(false);

        // Stays true while no project criterion is present; with no selected projects either,
        // getProjects returns null to mean no project restriction.
        boolean allProjectsFound = true;

        CollectionDocument inputUnits = (CollectionDocument) inputDocuments.get("Unit");

        // One unit adds a single equality; several units are grouped into one compound expression
        // built with the false flag.
        if (inputUnits != null && inputUnits.getDocumentCount() != 0) {
            allProjectsFound = false;

            QueryExpression unitExpression = null;

            if (inputUnits.getDocumentCount() == 1) {
                unitExpression = Query.exp("Project.Unit", "=", new Value(inputUnits.getDocumentLink(0)));
            }
            else {
                QueryExpression unitExpressions[] = new QueryExpression[inputUnits.getDocumentCount()];

                for (int i=0; i<inputUnits.getDocumentCount(); i++) {
                    unitExpressions[i] = Query.exp("Project.Unit", "=",
                        new Value(inputUnits.getDocumentLink(i)));
                }

                unitExpression = new QueryExpression(false, unitExpressions);
            }

            projectQuery.add(unitExpression);
        }

        // The Customer group exists only when a Customer link was passed in, so it holds at least
        // one link.
        if (inputDocuments.get("Customer") != null) {
            allProjectsFound = false;

            CollectionDocument inputCustomers =
                (CollectionDocument) inputDocuments.get("Customer");

            if (inputCustomers.getDocumentCount() == 1) {
                projectQuery.add(Query.exp("Customer", "=", new Value(inputCustomers.getDocumentLink(0))));
            }
            else {
                QueryExpression customerExpressions[] = new QueryExpression[inputCustomers.getDocumentCount()];

                for (int i=0; i<inputCustomers.getDocumentCount(); i++) {
                    customerExpressions[i] = Query.exp("Customer", "=",
                        new Value(inputCustomers.getDocumentLink(i)));
                }

                projectQuery.add(new QueryExpression(false, customerExpressions));
            }
        }

        // Cost center, category, priority, external and active criteria are plain values from the
        // parameters, not document links, and follow the same one-or-grouped pattern.
        Collection inputCostCenters = parameters.hasValue("CostCenter") ? parameters.collectionValue("CostCenter") : null;

        if (inputCostCenters != null && inputCostCenters.size() > 0) {
            allProjectsFound = false;

            QueryExpression costCenterExpression = null;

            if (inputCostCenters.size() == 1) {
                costCenterExpression = Query.exp("Project.CostCenter", "=", inputCostCenters.get(0));
            }
            else {
                QueryExpression costCenterExpressions[] = new QueryExpression[inputCostCenters.size()];

                for (int i=0; i<inputCostCenters.size(); i++) {
                    costCenterExpressions[i] = Query.exp("Project.CostCenter", "=",
                        inputCostCenters.get(i));
                }

                costCenterExpression = new QueryExpression(false, costCenterExpressions);
            }

            projectQuery.add(costCenterExpression);
        }

        Collection inputCategoryProjects = parameters.hasValue("CategoryProject") ?
            parameters.collectionValue("CategoryProject") : null;

        if (inputCategoryProjects != null && inputCategoryProjects.size() > 0) {
            allProjectsFound = false;

            QueryExpression categoryProjectExpression = null;

            if (inputCategoryProjects.size() == 1) {
                categoryProjectExpression = Query.exp("Project.Category", "=", inputCategoryProjects.get(0));
            }
            else {
                QueryExpression categoryProjectExpressions[] = new QueryExpression[inputCategoryProjects.size()];

                for (int i=0; i<inputCategoryProjects.size(); i++) {
                    categoryProjectExpressions[i] = Query.exp("Project.Category", "=",
                        inputCategoryProjects.get(i));
                }

                categoryProjectExpression = new QueryExpression(false, categoryProjectExpressions);
            }

            projectQuery.add(categoryProjectExpression);
        }

        Collection inputPriorityProjects = parameters.hasValue("Priority") ?
            parameters.collectionValue("Priority") : null;

        if (inputPriorityProjects != null && inputPriorityProjects.size() > 0) {
            allProjectsFound = false;

            QueryExpression priorityProjectExpression = null;

            if (inputPriorityProjects.size() == 1) {
                priorityProjectExpression = Query.exp("Project.Priority", "=", inputPriorityProjects.get(0));
            }
            else {
                QueryExpression priorityProjectExpressions[] = new QueryExpression[inputPriorityProjects.size()];

                for (int i=0; i<inputPriorityProjects.size(); i++) {
                    priorityProjectExpressions[i] = Query.exp("Project.Priority", "=",
                        inputPriorityProjects.get(i));
                }

                priorityProjectExpression = new QueryExpression(false, priorityProjectExpressions);
            }

            projectQuery.add(priorityProjectExpression);
        }

        Collection inputExternalProjects = parameters.hasValue("External") ?
            parameters.collectionValue("External") : null;

        if (inputExternalProjects != null && inputExternalProjects.size() > 0) {
            allProjectsFound = false;

            QueryExpression externalProjectExpression = null;

            if (inputExternalProjects.size() == 1) {
                externalProjectExpression = Query.exp("Project.External", "=", inputExternalProjects.get(0));
            }
            else {
                QueryExpression externalProjectExpressions[] = new QueryExpression[inputExternalProjects.size()];

                for (int i=0; i<inputExternalProjects.size(); i++) {
                    externalProjectExpressions[i] = Query.exp("Project.External", "=",
                        inputExternalProjects.get(i));
                }

                externalProjectExpression = new QueryExpression(false, externalProjectExpressions);
            }

            projectQuery.add(externalProjectExpression);
        }

        Collection inputActivityProjects = parameters.hasValue("Activity") ?
            parameters.collectionValue("Activity") : null;

        if (inputActivityProjects != null && inputActivityProjects.size() > 0) {
            allProjectsFound = false;

            QueryExpression activityProjectsExpression = null;

            if (inputActivityProjects.size() == 1) {
                activityProjectsExpression = Query.exp("Project.Active", "=", inputActivityProjects.get(0));
            }
            else {
                QueryExpression activityProjectExpressions[] = new QueryExpression[inputActivityProjects.size()];

                for (int i=0; i<inputActivityProjects.size(); i++) {
                    activityProjectExpressions[i] = Query.exp("Project.Active", "=",
                        inputActivityProjects.get(i));
                }

                activityProjectsExpression = new QueryExpression(false, activityProjectExpressions);
            }

            projectQuery.add(activityProjectsExpression);
        }

        // Selected projects are narrowed with the criteria query; without a selection the query
        // runs against the datastore unless no criterion was given.
        if (allProjects != null) {
            allProjects = allProjects.filterDocuments(projectQuery);
        }
        else {
            if (allProjectsFound)
                return null;

            allProjects = application.performQuery(projectQuery);
        }

        // Filter the top projects
        Projectile javaProjectile = (Projectile) application.getData("Projectile");
        // The result is reduced to top projects, then each top project and all its subprojects are
        // added, so a criterion matching a parent also covers its subprojects.
        allProjects = javaProjectile.getTopProjects(allProjects);

        HashSet projectsFound = new HashSet();
        for (int i=0; i<allProjects.getDocumentCount(); i++) {
            projectsFound.add(allProjects.getDocumentLink(i));
            CollectionDocument subProjects = javaProjectile.createProject(allProjects.getDocument(i))
                .getSubprojects(true, !accessByEmployee);

            for (int j=0; j<subProjects.getDocumentCount(); j++) {
                projectsFound.add(subProjects.getDocumentLink(j));
            }
        }

        // A set of project links; getJobs tests a job's Project link against it.
        return projectsFound;
    }

    // ---------------------------------------------------------------------

    private Hashtable getJobs(Document parameters, Hashtable inputDocuments, HashSet searchedProjects)
    {
        // jobQuery uses plain field names for filtering job documents directly, while
        // jobQueryToJoin carries the same criteria with "Job." prefixes for the packaged queries.
        Query jobQuery = new Query();
        jobQuery.setDocumentType("Job");
        jobQuery.setSpecialProperty("SQL_LoadAll", new Value(true));

        if (accessByEmployee)
            jobQuery.setAccessControl(false);

        Query jobQueryToJoin = new Query();
        jobQueryToJoin.setDocumentType("Job");
        jobQueryToJoin.setSpecialProperty("SQL_LoadAll", new Value(true));

        if (accessByEmployee)
            jobQueryToJoin.setAccessControl(false);

        CollectionDocument inputOccupations = (CollectionDocument) inputDocuments.get("Occupation");

        if (inputOccupations != null && inputOccupations.getDocumentCount() != 0) {

            QueryExpression occupationExpression = null;
            QueryExpression occupationExpressionToJoin = null;

            if (inputOccupations.getDocumentCount() == 1) {
                occupationExpression =
                    Query.exp("Occupation", "=", new Value(inputOccupations.getDocumentLink(0)));
                occupationExpressionToJoin =
                    Query.exp("Job.Occupation", "=", new Value(inputOccupations.getDocumentLink(0)));
            }
            else {
                QueryExpression occupationExpressions[] = new QueryExpression[inputOccupations.getDocumentCount()];
                QueryExpression occupationExpressionsToJoin[] = new QueryExpression[inputOccupations.getDocumentCount()];

                for (int i=0; i<inputOccupations.getDocumentCount(); i++) {
                    occupationExpressions[i] = Query.exp("Occupation", "=",
                        new Value(inputOccupations.getDocumentLink(i)));
                    occupationExpressionsToJoin[i] = Query.exp("Job.Occupation", "=",
                        new Value(inputOccupations.getDocumentLink(i)));
                }

                occupationExpression = new QueryExpression(false, occupationExpressions);
                occupationExpressionToJoin = new QueryExpression(false, occupationExpressionsToJoin);
            }

            jobQuery.add(occupationExpression);
            jobQueryToJoin.add(occupationExpressionToJoin);
        }

        CollectionDocument inputEmployees = (CollectionDocument) inputDocuments.get("Employee");

        if (inputEmployees != null && inputEmployees.getDocumentCount() != 0) {
            QueryExpression employeeExpression = null;
            QueryExpression employeeExpressionToJoin = null;

            if (inputEmployees.getDocumentCount() == 1) {
                employeeExpression =
                    Query.exp("Employee", "=", new Value(inputEmployees.getDocumentLink(0)));
                employeeExpressionToJoin =
                    Query.exp("Job.Employee", "=", new Value(inputEmployees.getDocumentLink(0)));
            }
            else {
                QueryExpression employeeExpressions[] = new QueryExpression[inputEmployees.getDocumentCount()];
                QueryExpression employeeExpressionsToJoin[] = new QueryExpression[inputEmployees.getDocumentCount()];

                for (int i=0; i<inputEmployees.getDocumentCount(); i++) {
                    employeeExpressions[i] = Query.exp("Employee", "=",
                        new Value(inputEmployees.getDocumentLink(i)));
                    employeeExpressionsToJoin[i] = Query.exp("Job.Employee", "=",
                        new Value(inputEmployees.getDocumentLink(i)));
                }

                employeeExpression = new QueryExpression(false, employeeExpressions);
                employeeExpressionToJoin = new QueryExpression(false, employeeExpressionsToJoin);
            }

            jobQuery.add(employeeExpression);
            jobQueryToJoin.add(employeeExpressionToJoin);
        }

        CollectionDocument inputJobs = (CollectionDocument) inputDocuments.get("Job");
        Hashtable searchedJobs = new Hashtable();

        // Selected jobs are filtered in memory by occupation and employee, then kept only if their
        // project is in searchedProjects or no project restriction exists.
        if( inputJobs != null ) {
            inputJobs = inputJobs.filterDocuments(jobQuery);

            // Project criteria needs to be applied
            for (int i=0; i<inputJobs.getDocumentCount(); i++) {
                Document document = inputJobs.getDocument(i);

                if (searchedProjects == null ||
                    searchedProjects.contains(document.documentLinkValue("Project")))
                    searchedJobs.put(document.stringValue("Job"), document);
            }
        }
        else if (searchedProjects != null) {
            // Splits the projects into packages of at most maxPackageSize terms: with a size of 3
            // and 7 projects, packages of 3, 3 and a single bare term give three queries.
            Vector orElementsPackage = new Vector();
            Vector orElementsForActualPackage = new Vector();

            Iterator iterator = searchedProjects.iterator();

            while (iterator.hasNext()) {
                DocumentLink project = (DocumentLink) iterator.next();
                orElementsForActualPackage.addElement(Query.exp("Job.Project", "=", new Value(project)));

                if (orElementsForActualPackage.size() == maxPackageSize) {
                    QueryExpression expressions[] = new QueryExpression[maxPackageSize];

                    for (int i=0; i<maxPackageSize; i++)
                        expressions[i] = (QueryExpression) orElementsForActualPackage.elementAt(i);

                    orElementsPackage.addElement(new QueryExpression(false, expressions));
                    orElementsForActualPackage = new Vector();
                }
            }

            if (orElementsForActualPackage.size() != 0) {
                // A last package with one term is added as that term itself rather than as a
                // one-element group.
                if (orElementsForActualPackage.size() == 1)
                    orElementsPackage.addElement(orElementsForActualPackage.elementAt(0));
                else {
                    QueryExpression expressions[] = new QueryExpression[orElementsForActualPackage.size()];

                    for (int i=0; i<orElementsForActualPackage.size(); i++)
                        expressions[i] = (QueryExpression) orElementsForActualPackage.elementAt(i);

                    orElementsPackage.addElement(new QueryExpression(false, expressions));
                }
            }

            for (int i=0; i<orElementsPackage.size(); i++) {
                Query jobQueryPackage = new Query();
                jobQueryPackage.setDocumentType("Job");
                jobQueryPackage.setSpecialProperty("SQL_LoadAll", new Value(true));

                if (accessByEmployee)
                    jobQueryPackage.setAccessControl(false);

                // Each package query repeats the occupation and employee criteria before adding
                // its project group.
                for (int j=0; j<jobQueryToJoin.size(); j++)
                    jobQueryPackage.add(jobQueryToJoin.get(j));

                jobQueryPackage.add((QueryExpression) orElementsPackage.elementAt(i));
                inputJobs = application.performQuery(jobQueryPackage);

                for (int j=0; j<inputJobs.getDocumentCount(); j++) {
                    Document document = inputJobs.getDocument(j);
                    // Results of all packages go into one table keyed by job key, so a job
                    // returned twice is stored once.
                    searchedJobs.put(document.stringValue("Job"), document);
                }
            }
        }
        else {
            // No selected jobs and no project restriction: all jobs matching the occupation and
            // employee criteria are loaded.
            inputJobs = application.performQuery(jobQuery);

            for (int i=0; i<inputJobs.getDocumentCount(); i++) {
                Document document = inputJobs.getDocument(i);
                searchedJobs.put(document.stringValue("Job"), document);
            }
        }

        return searchedJobs;
    }

    // ---------------------------------------------------------------------

    private Hashtable getTimeTrackings(Document parameters, Hashtable inputDocuments, HashSet searchedProjects,
        Hashtable searchedJobs)
    {
        Vector timeTrackingExpressions = new Vector();
        Hashtable searchedTimeTrackings = new Hashtable();

        // Both bounds are optional and inclusive; they are added to every time tracking query
        // built below.
        DateTime searchBegin = parameters.dateTimeValue("Start");
        DateTime searchEnd = parameters.dateTimeValue("End");

        if (searchBegin != null) {
            timeTrackingExpressions.addElement(
                Query.exp("TimeTracking.Date", ">=", new Value(searchBegin)));
        }

        if (searchEnd != null) {
            timeTrackingExpressions.addElement(
                Query.exp("TimeTracking.Date", "<=", new Value(searchEnd)));
        }

        // With a project restriction, entries are selected by project through a join on
        // TimeTracking.Job = Job.Job; job criteria are not repeated here and take effect when
        // entries of unknown jobs are skipped later.
        if (searchedProjects!= null){
            Vector orElementsPackage = new Vector();
            Vector orElementsForActualPackage = new Vector();

            Iterator iterator = searchedProjects.iterator();

            while (iterator.hasNext()) {
                DocumentLink project = (DocumentLink) iterator.next();
                orElementsForActualPackage.addElement(Query.exp("Job.Project", "=", new Value(project)));

                if (orElementsForActualPackage.size() == maxPackageSize) {
                    QueryExpression expressions[] = new QueryExpression[maxPackageSize];

                    for (int i=0; i<maxPackageSize; i++)
                        expressions[i] = (QueryExpression) orElementsForActualPackage.elementAt(i);

                    orElementsPackage.addElement(new QueryExpression(false, expressions));
                    orElementsForActualPackage = new Vector();
                }
            }

            if (orElementsForActualPackage.size() != 0) {
                if (orElementsForActualPackage.size() == 1)
                    orElementsPackage.addElement(orElementsForActualPackage.elementAt(0));
                else {
                    QueryExpression expressions[] = new QueryExpression[orElementsForActualPackage.size()];

                    for (int i=0; i<orElementsForActualPackage.size(); i++)
                        expressions[i] = (QueryExpression) orElementsForActualPackage.elementAt(i);

                    orElementsPackage.addElement(new QueryExpression(false, expressions));
                }
            }

            for (int i=0; i<orElementsPackage.size(); i++) {
                Query timeTrackingQueryPackage = new Query();

                if (accessByEmployee)
                    timeTrackingQueryPackage.setAccessControl(false);

                timeTrackingQueryPackage.setDocumentType("TimeTracking");
                timeTrackingQueryPackage.setSpecialProperty("SQL_LoadAll", new Value(true));

                for (int j=0; j<timeTrackingExpressions.size(); j++)
                    timeTrackingQueryPackage.add((QueryExpression) timeTrackingExpressions.elementAt(j));

                timeTrackingQueryPackage.add((QueryExpression) orElementsPackage.elementAt(i));
                timeTrackingQueryPackage.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));

                CollectionDocument allTimeTrackings = application.performQuery(timeTrackingQueryPackage);
                addSorted(allTimeTrackings, searchedTimeTrackings);
            }
        }
        else {
            // Without a project restriction, entries are selected by job key in packages; an empty
            // job table yields no package and so no entries.
            if (searchedJobs != null)
            {
                Vector orElementsPackage = new Vector();
                Vector orElementsForActualPackage = new Vector();

                Enumeration enumeration = searchedJobs.keys();

                while (enumeration.hasMoreElements()) {
                    String job = (String) enumeration.nextElement();
                    orElementsForActualPackage.addElement(Query.exp("Job", "=", new Value(job)));

                    if (orElementsForActualPackage.size() == maxPackageSize) {
                        QueryExpression expressions[] = new QueryExpression[maxPackageSize];

                        for (int i=0; i<maxPackageSize; i++)
                            expressions[i] = (QueryExpression) orElementsForActualPackage.elementAt(i);

                        orElementsPackage.addElement(new QueryExpression(false, expressions));
                        orElementsForActualPackage = new Vector();
                    }
                }

                if (orElementsForActualPackage.size() != 0) {
                    if (orElementsForActualPackage.size() == 1)
                        orElementsPackage.addElement(orElementsForActualPackage.elementAt(0));
                    else {
                        QueryExpression expressions[] = new QueryExpression[orElementsForActualPackage.size()];

                        for (int i=0; i<orElementsForActualPackage.size(); i++)
                            expressions[i] = (QueryExpression) orElementsForActualPackage.elementAt(i);

                        orElementsPackage.addElement(new QueryExpression(false, expressions));
                    }
                }

                for (int i=0; i<orElementsPackage.size(); i++) {
                    Query timeTrackingQueryPackage = new Query();

                    if (accessByEmployee)
                        timeTrackingQueryPackage.setAccessControl(false);

                    timeTrackingQueryPackage.setDocumentType("TimeTracking");
                    timeTrackingQueryPackage.setSpecialProperty("SQL_LoadAll", new Value(true));

                    for (int j=0; j<timeTrackingExpressions.size(); j++)
                        timeTrackingQueryPackage.add((QueryExpression) timeTrackingExpressions.elementAt(j));

                    timeTrackingQueryPackage.add((QueryExpression) orElementsPackage.elementAt(i));

                    CollectionDocument allTimeTrackings = application.performQuery(timeTrackingQueryPackage);
                    addSorted(allTimeTrackings, searchedTimeTrackings);
                }
            }
            else {
                // Only the date bounds restrict this query.
                Query timeTrackingQuery = new Query();
                timeTrackingQuery.setDocumentType("TimeTracking");

                if (accessByEmployee)
                    timeTrackingQuery.setAccessControl(false);

                timeTrackingQuery.setSpecialProperty("SQL_LoadAll", new Value(true));

                for (int j=0; j<timeTrackingExpressions.size(); j++) {
                    timeTrackingQuery.add(
                        (QueryExpression) timeTrackingExpressions.elementAt(j));
                }

                CollectionDocument allTimeTrackings = application.performQuery(timeTrackingQuery);
                addSorted(allTimeTrackings, searchedTimeTrackings);
            }
        }

        return searchedTimeTrackings;
    }

    // ---------------------------------------------------------------------

    private void addSorted(CollectionDocument allTimeTrackings, Hashtable searchedTimeTrackings)
    {
        // Groups entries by date string, e.g. two entries on the same day share one set under that
        // day's key; createSingle relies on this keying.
        for (int i=0; i<allTimeTrackings.getDocumentCount(); i++) {
            Document document = allTimeTrackings.getDocument(i);
            DateTime date = document.dateTimeValue("Date");

            HashSet hashSet = (HashSet) searchedTimeTrackings.get(date.getDateString());

            if (hashSet == null) {
                hashSet = new HashSet();
                searchedTimeTrackings.put(date.getDateString(), hashSet);
            }

            hashSet.add(new DocumentLink(document));
        }
    }

    // ---------------------------------------------------------------------

    private Hashtable[] getProjectsForJobs(Hashtable searchedJobs)
    {
        Enumeration enumeration = searchedJobs.keys();
        Hashtable jobProjectLookUp = new Hashtable();
        Hashtable jobTopProjectLookUp = new Hashtable();

        // Loads each job's project once; a failure stores the Exception in place of the Document
        // so consumers can report it per job.
        while (enumeration.hasMoreElements()) {
            Document job = (Document) searchedJobs.get(enumeration.nextElement());
            DocumentLink documentLink = job.documentLinkValue("Project");
            if (documentLink != null) {
                documentLink.setAccessControl(false);
                try {
                    Document project = application.getDocument(documentLink);
                    jobProjectLookUp.put(job.stringValue("Job"), project);
                }
                catch (Exception e) {
                    jobProjectLookUp.put(job.stringValue("Job"), e);
                }

                if (useTopProject)
                {
                    // Starts at the job's own project and climbs ParentProject links, overwriting
                    // the entry each time, so the root project remains; a failure stores the
                    // Exception and stops the climb.
                    while (documentLink != null)
                    {
                        documentLink.setAccessControl(false);
                        try {
                            Document project = application.getDocument(documentLink);
                            jobTopProjectLookUp.put(job.stringValue("Job"), project);

                            documentLink = project.documentLinkValue("ParentProject");
                        }
                        catch (Exception e)
                        {
                            jobTopProjectLookUp.put(job.stringValue("Job"), e);
                            break;
                        }
                    }
                }
            }
        }

        // Jobs without a project have no entry in either table.
        Hashtable result[] = new Hashtable[2];
        result[0] = jobProjectLookUp;
        result[1] = jobTopProjectLookUp;

        return result;
    }

    /**
     * Set security settings
     * @param source Performing source string
     */
    public void setPerformingSource(String source) {
        // Only the "EmployeeChart" source turns employee access mode on, and nothing here turns it
        // off again.
        if (source != null) {
            if (source.equals("EmployeeChart"))
                accessByEmployee = true;
        }
    }

    /**
     * Registers the chart with the chart registry
     */
    public void registerChart()
    {
        // Registers this class under "EmployeeChart" with the perform name
        // "PerformEmployeeOccupationChart".
        ChartRegistry.registerChart("EmployeeChart", "PerformEmployeeOccupationChart", ((Object) this).getClass());
    }
}
