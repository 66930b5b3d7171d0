/*
 * Builds a chart of tracked working time, grouped by customer, then project, then job, on two
 * worksheets. evaluate gathers time trackings (the filtered set, or all of them), sorts them by
 * date and hands them to sortTimeTrackings. That method splits each tracking into periods and
 * files them in nested hash tables. createSpreadSheet then fills the Customer sheet with per-job
 * rows and project, customer and grand totals, and the Detail sheet with one row per period.
 * createSums adds totals to the Detail sheet. Job, employee and customer description lookups are
 * cached in hash tables along the way, and createHTML and format render both sheets.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.util.DurationFormat;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-evaluation state lives in instance fields, so evaluate must finish before the sheets are
 * rendered, and one instance should not evaluate two requests at once.
 */
public class AssessmentChart_ProjectDetail_Customerwise extends
        AbstractProjectileChart {

    /**
     * Key used in the date table in place of a customer or project link when a period has none.
     */
    protected static final String system = "System";
    /**
     * Maps customer link to a table of project link, which maps job link to a Vector of TimeEntry;
     * createSpreadSheet reads only this structure.
     */
    protected Hashtable customerTable;
    /**
     * Recreated on every evaluate; createSpreadSheet declares locals of the same name that hide
     * it.
     */
    protected Hashtable projectTable;
    /**
     * Maps the tracking's Date string to customer link or system, then project link or system,
     * then job link or system, ending in a Vector of TimeEntry; the addDate methods walk the inner
     * levels of this structure.
     */
    protected Hashtable timeTable;
    /**
     * Job name to loaded Job document, filled by getJob and reset at each evaluate.
     */
    protected Hashtable jobCache;
    /**
     * Job link string to employee caption, filled by getEmployeeName.
     */
    protected Hashtable employeeCache;
    /**
     * Job links whose billed time getAssessed has already returned; it is created only by
     * clearAssessedTimes.
     */
    protected Hashtable assessedTimes;
    /**
     * Customer link to description text. It is created only in the Application constructor and is
     * never cleared by evaluate, so descriptions stay cached across evaluations.
     */
    protected Hashtable customerDescriptions;

    /**
     * Only overwritten when the ShowEstimatedTimes parameter is present, so a later evaluate
     * without it keeps the previous value; it decides both the column layout and which values are
     * written.
     */
    private boolean showEstimatedTimes = false;
    /**
     * Start and End parameters, the period passed to the job estimate calculation.
     */
    private DateTime introBegin = null;
    private DateTime introEnd = null;

    /**
     * Leaves application and customerDescriptions unset, so getCustomerDescription and evaluate
     * need an instance built with the Application constructor.
     */
    public AssessmentChart_ProjectDetail_Customerwise() {
    }

    /**
     * Passes the chart name to the superclass and creates the description cache that persists for
     * this instance's lifetime.
     */
    public AssessmentChart_ProjectDetail_Customerwise(Application application) {
        super(application, "AssessmentChart_ProjectDetail_Customerwise");
        customerDescriptions = new Hashtable();
    }

    /**
     * Column indices are assigned in call order through x++, so the order of these calls is the
     * column order on each sheet.
     */
    protected void addColumns() {
        int x = 0;

        addColumn("Detail", x++, "Customer", new TemplateBasedValueFormat());
        addColumn("Detail", x++, "Project", new TemplateBasedValueFormat());
        addColumn("Detail", x++, "Job", new TemplateBasedValueFormat());
        addColumn("Detail", x++, "Employee", new TemplateBasedValueFormat());
        addColumn("Detail", x++, "Note", new TemplateBasedValueFormat());
        addColumn("Detail", x++, "Date", new TemplateBasedValueFormat());

        // Inserting this column shifts the later ones. On Detail, Duration sits at index 6 without
        // estimates and at 7 with them, and Assessable Time at 7 or 8.
        if (showEstimatedTimes)
            addColumn("Detail", x++, "Estimated Time", new DurationFormat(
                    application));

        addColumn("Detail", x++, "Duration", new DurationFormat(application));
        addColumn("Detail", x++, "Assessable Time", new DurationFormat(
                application));

        // Restarts numbering for the second worksheet. The Customer sheet has Customer, Project
        // and Job at 0 to 2, then the optional Estimated Time, Duration and Assessable Time.
        x = 0;
        addColumn("Customer", x++, "Customer", new TemplateBasedValueFormat());
        addColumn("Customer", x++, "Project", new TemplateBasedValueFormat());
        addColumn("Customer", x++, "Job", new TemplateBasedValueFormat());

        if (showEstimatedTimes)
            addColumn("Customer", x++, "Estimated Time", new DurationFormat(
                    application));

        addColumn("Customer", x++, "Duration", new DurationFormat(application));
        addColumn("Customer", x++, "Assessable Time", new DurationFormat(
                application));
    }

    /**
     * Always returns true; load and lookup failures are passed to application.handleException and
     * the affected trackings or periods are skipped or left partly empty.
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new AssessmentChart_ProjectDetail_Filter(application),
                application
                        .fullname("./config/charts/AssessmentChart_ProjectDetail.xml"));

        // Source data keyed by document type, produced from the request parameters and the
        // ProjectDetail filter configuration.
        Hashtable data = filter.getSourceData(parameters);

        introBegin = parameters.dateValue("Start");
        introEnd = parameters.dateValue("End");

        boolean topProjectsOnly = false;

        // When set, periods are grouped under the topmost parent project instead of the job's own
        // project.
        if (parameters.hasValue("TopProjectsOnly"))
            topProjectsOnly = parameters.booleanValue("TopProjectsOnly");

        if (parameters.hasValue("ShowEstimatedTimes"))
            showEstimatedTimes = parameters.booleanValue("ShowEstimatedTimes");

        // Must run after ShowEstimatedTimes is read, since the column layout depends on it.
        addColumns();

        // Either entry may be absent; a missing Customer collection means no customer filtering in
        // sortTimeTrackings.
        CollectionDocument timeTrackings = data.get("TimeTracking") == null ? null
                : (CollectionDocument) data.get("TimeTracking");

        CollectionDocument customers = data.get("Customer") == null ? null
                : (CollectionDocument) data.get("Customer");

        // Both branches end with trackings ordered by Date, which the begin and end computation
        // below relies on.
        if (timeTrackings == null) {
            // no filtered data: query all time trackings

            Query q = new Query();

            q.setDocumentType("TimeTracking");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));

            Sorting sorting = new Sorting(application);

            sorting.sort("Date", true);

            q.setSorting(sorting);

            timeTrackings = application.performQuery(q);
        } else {
            Sorting sorting = new Sorting(application);

            sorting.sort("Date", true);

            timeTrackings.sort(sorting);
        }

        // Reset here so each evaluation starts from empty groupings; the customer description
        // cache is deliberately not among them.
        customerTable = new Hashtable();
        projectTable = new Hashtable();
        timeTable = new Hashtable();
        jobCache = new Hashtable();
        employeeCache = new Hashtable();

        // Fills customerTable and timeTable; it needs jobCache and employeeCache to exist already.
        sortTimeTrackings(timeTrackings, customers, topProjectsOnly);

        DateTime begin = null;
        DateTime end = null;

        // With date-sorted trackings, the first and last documents give the covered date range;
        // with none, begin and end stay null.
        if (timeTrackings.getDocumentCount() != 0) {
            begin = timeTrackings.getDocument(0).dateTimeValue("Date");
            end = timeTrackings.getDocument(
                    timeTrackings.getDocumentCount() - 1).dateTimeValue("Date");
        }

        createSpreadSheet(begin, end);

        // Runs after createSpreadSheet so the Detail sheet is already filled when the sums are
        // added.
        createSums();

        return true;
    }

    /**
     * Adds sum rows for the duration columns of the Detail sheet and labels the last row Total
     * when at least one sum was created.
     */
    protected void createSums() {
        boolean hasSumFields = false;

        spreadSheet.selectWorksheet("Detail");

        // The flag is threaded through each call, so it ends true if any of the calls reports a
        // sum.
        hasSumFields = ChartUtils.createSum(this, "Duration", hasSumFields);
        hasSumFields = ChartUtils.createSum(this, "Assessable Time", hasSumFields);

        if (showEstimatedTimes)
            hasSumFields = ChartUtils.createSum(this, "Estimated Time", hasSumFields);

        // getMaxY is taken after the sums are written, so the label lands on the last row.
        if (hasSumFields == true)
            setFieldValue("Customer", spreadSheet.getMaxY(), application.getCaption("Chart", "Total"));

        hasSumFields = false;
    }

    /**
     * Writes both sheets from customerTable: first the Customer sheet with aggregated rows, then
     * the Detail sheet with one row per period, both ordered by customer contact number, project
     * and job. The begin and end arguments are not read here.
     */
    protected void createSpreadSheet(DateTime begin, DateTime end) {
        spreadSheet.selectWorksheet("Customer");

        generateColumnHeaders();

        int row = 1;

        double totalTime = 0.0;
        double totalAssessableTime = 0.0;
        double totalEstimatedTime = 0.0;

        // sort customers by contact number

        Enumeration customerNames = customerTable.keys();
        // Hashtable keys have no order, so the links are copied into a Collection and sorted by
        // the referenced ContactNumber field.
        Collection customers = new Collection(application);
        Sorting sorting = new Sorting(application);

        sorting.sort("ContactNumber", true);

        while (customerNames.hasMoreElements()) {
            DocumentLink customerName = (DocumentLink) customerNames
                    .nextElement();
            customers.add(new Value(customerName));
        }

        customers.sort(sorting);

        for (int i = 0; i < customers.size(); i++) {
            DocumentLink customerName = customers.get(i).documentLinkValue();

            // for each customer

            double totalTimeCustomer = 0.0;
            double totalAssessableTimeCustomer = 0.0;
            double totalEstimatedTimeCustomer = 0.0;

            // The local project table hides the field of the same name and holds only this
            // customer's projects.
            Hashtable projectTable = (Hashtable) customerTable.get(customerName);

            Enumeration projectNames = projectTable.keys();
            Collection projects = new Collection(application);
            Sorting projectSorting = new Sorting(application);

            projectSorting.sort("Project", true);

            while (projectNames.hasMoreElements()) {
                DocumentLink project = (DocumentLink) projectNames
                        .nextElement();
                projects.add(new Value(project));
            }

            projects.sort(projectSorting);

            for (int j = 0; j < projects.size(); j++) {
                DocumentLink project = projects.get(j).documentLinkValue();

                // for each project

                double totalTimeProject = 0.0;
                double totalAssessableTimeProject = 0.0;
                double totalEstimatedTimeProject = 0.0;

                Hashtable jobTable = (Hashtable) projectTable.get(project);

                Enumeration jobNames = jobTable.keys();
                Collection jobs = new Collection(application);
                Sorting jobSorting = new Sorting(application);

                jobSorting.sort("Job", true);

                while (jobNames.hasMoreElements()) {
                    DocumentLink job = (DocumentLink) jobNames.nextElement();
                    jobs.add(new Value(job));
                }

                jobs.sort(jobSorting);

                for (int k = 0; k < jobs.size(); k++) {
                    DocumentLink job = jobs.get(k).documentLinkValue();

                    // for each job
                    double time = 0.0;
                    double assessableTime = 0.0;
                    double estimatedTime = 0.0;

                    Vector elements = (Vector) jobTable.get(job);

                    // One cached lookup per job, reused for every row of that job.
                    String employeeName = getEmployeeName(job);

                    for (int l = 0; l < elements.size(); l++) {
                        TimeEntry entry = (TimeEntry) elements.elementAt(l);
                        time += entry.time;
                        assessableTime += entry.assessableTime;
                        // Each entry of a job carries the same estimate for the same Start and
                        // End, so the last one is taken instead of summing. For example, three
                        // entries with estimate 10 give 10, not 30.
                        estimatedTime = entry.estimatedTime; // avoid
                        // multiplication
                    }

                    setFieldValue("Job", row, application.getCaption(job,
                            false));
                    setFieldValue("Employee", row, employeeName);
                    setFieldValue("Project", row, application.getCaption(
                            project, false));
                    setFieldValue("Customer", row,
                            getCustomerDescription(customerName));
                    setFieldValue("Duration", row, time);
                    setFieldValue("Assessable Time", row, assessableTime);

                    if (showEstimatedTimes)
                        setFieldValue("Estimated Time", row, estimatedTime);

                    // The three running totals below are for the project, the customer and the
                    // whole sheet, so each job is added exactly once at every level.
                    row++;

                    totalAssessableTime += assessableTime;
                    totalAssessableTimeCustomer += assessableTime;
                    totalAssessableTimeProject += assessableTime;

                    totalEstimatedTime += estimatedTime;
                    totalEstimatedTimeProject += estimatedTime;
                    totalEstimatedTimeCustomer += estimatedTime;

                    totalTime += time;
                    totalTimeCustomer += time;
                    totalTimeProject += time;
                }

                // The project sum row follows the job rows directly, and the second increment
                // leaves one empty row.
                setFieldValue("Customer", row, getCustomerDescription(customerName));
                setFieldValue("Project", row, application.getCaption(project, false));
                setFieldValue("Job", row, application.getCaption("Chart",
                        "Sum for jobs of") + " " + application.getCaption(project, false));
                setFieldValue("Duration", row, totalTimeProject);
                setFieldValue("Assessable Time", row, totalAssessableTimeProject);

                if (showEstimatedTimes)
                    setFieldValue("Estimated Time", row, totalEstimatedTimeProject);

                row++;
                row++;
            }

            // sum for customer

            setFieldValue("Customer", row, getCustomerDescription(customerName));
            // For a customer with one project of two jobs, rows 1 and 2 are jobs, row 3 is the
            // project sum, row 4 is blank and row 5 is this customer sum. After two more blank
            // rows, the next customer starts at row 8.
            setFieldValue("Project", row, application.getCaption("Chart",
                    "Sum for projects of") + " "
                    + getCustomerDescription(customerName));
            setFieldValue("Duration", row, totalTimeCustomer);
            setFieldValue("Assessable Time", row, totalAssessableTimeCustomer);

            if (showEstimatedTimes)
                setFieldValue("Estimated Time", row, totalEstimatedTimeCustomer);

            row++;
            row++;
            row++;
        }

        // create sum

        setFieldValue("Customer", row, application.getCaption("Chart", "Total"));
        // Grand total over all customers, written after the last customer's blank rows.
        setFieldValue("Duration", row, totalTime);
        setFieldValue("Assessable Time", row, totalAssessableTime);

        if (showEstimatedTimes)
            setFieldValue("Estimated Time", row, totalEstimatedTime);

        row++;

        // The second pass reuses the sorted customers list but sorts projects and jobs again, so
        // Detail rows follow the same order as the Customer sheet.
        spreadSheet.selectWorksheet("Detail");

        generateColumnHeaders();

        // Detail numbering restarts, since it is a separate worksheet.
        row = 1;

        for (int i = 0; i < customers.size(); i++) {
            DocumentLink customer = customers.get(i).documentLinkValue();

            Hashtable projectTable = (Hashtable) customerTable.get(customer);

            Enumeration projectNames = projectTable.keys();
            Collection projects = new Collection(application);
            Sorting projectSorting = new Sorting(application);

            projectSorting.sort("Project", true);

            while (projectNames.hasMoreElements()) {
                DocumentLink project = (DocumentLink) projectNames
                        .nextElement();
                projects.add(new Value(project));
            }

            projects.sort(projectSorting);

            for (int j = 0; j < projects.size(); j++) {
                DocumentLink project = projects.get(j).documentLinkValue();

                // for each project

                Hashtable jobTable = (Hashtable) projectTable.get(project);

                Enumeration jobNames = jobTable.keys();
                Collection jobs = new Collection(application);
                Sorting jobSorting = new Sorting(application);

                jobSorting.sort("Job", true);

                while (jobNames.hasMoreElements()) {
                    DocumentLink job = (DocumentLink) jobNames.nextElement();
                    jobs.add(new Value(job));
                }

                jobs.sort(jobSorting);

                for (int k = 0; k < jobs.size(); k++) {
                    DocumentLink job = jobs.get(k).documentLinkValue();

                    // for each job

                    Vector elements = (Vector) jobTable.get(job);

                    String employeeName = getEmployeeName(job);

                    // Within a job, entries keep insertion order, which follows the date order of
                    // the trackings and then the period order inside each tracking.
                    for (int l = 0; l < elements.size(); l++) {

                        TimeEntry entry = (TimeEntry) elements.elementAt(l);

                        setFieldValue("Job", row, application.getCaption(job,
                                false));
                        setFieldValue("Employee", row, employeeName);
                        setFieldValue("Project", row, application.getCaption(
                                project, false));
                        setFieldValue("Customer", row,
                                getCustomerDescription(customer));
                        setFieldValue("Duration", row, entry.time);
                        setFieldValue("Assessable Time", row,
                                entry.assessableTime);
                        setFieldValue("Date", row, entry.date.getDateString());
                        setFieldValue("Note", row, entry.note);

                        // The job estimate goes only on the job's first row, so the Estimated Time
                        // column sum counts each job's estimate once.
                        if (showEstimatedTimes && l == 0)
                            setFieldValue("Estimated Time", row,
                                    entry.estimatedTime);

                        row++;
                    }
                }
            }

        }
    }

    /**
     * Must be called before getAssessed, which reads this table without a null check.
     */
    protected void clearAssessedTimes() {
        assessedTimes = new Hashtable();
    }

    /**
     * Returns a job's BilledTime only the first time that job is seen since the last
     * clearAssessedTimes; later calls return 0.0, so the billed time counts once however many
     * entries share the job. A null job gives 0.0.
     */
    protected double getAssessed(Document job) {
        if (job == null)
            return 0.0;

        DocumentLink jobLink = new DocumentLink(job);

        if (assessedTimes.get(jobLink) != null)
            return 0.0;

        assessedTimes.put(jobLink, new Boolean(true));

        return job.doubleValue("BilledTime");
    }

    /**
     * Writes the rows for one customer on one date. The customerData argument is that customer's
     * project map from timeTable, with projects keyed by link and the system bucket handled last.
     */
    protected void addDateCustomer(SpreadSheet sheet, DateTime actual,
            Hashtable customerData) {
        if (customerData == null)
            return;

        Enumeration projects = customerData.keys();
        Collection collection = new Collection(application);
        Sorting sorting = new Sorting(application);

        collection.sort(sorting);

        while (projects.hasMoreElements()) {
            Object object = projects.nextElement();

            // Only DocumentLink keys are collected here; the system string key is skipped and
            // processed separately after the loop, so entries without a project come after those
            // with one.
            if (object instanceof DocumentLink) {
                DocumentLink link = (DocumentLink) object;

                try {
                    collection.add(new Value(link));
                } catch (Exception ex) {
                }
            }
        }

        for (int i = 0; i < collection.size(); i++) {
            addDateCustomerProject(sheet, actual, (Hashtable) customerData
                    .get(collection.get(i).documentLinkValue()));
        }

        // A missing system bucket is fine, because addDateCustomerProject returns on null.
        addDateCustomerProject(sheet, actual, (Hashtable) customerData
                .get(system));
    }

    /**
     * Same pattern one level down: job-keyed entry vectors first, then the system vector of
     * entries recorded without a project.
     */
    protected void addDateCustomerProject(SpreadSheet sheet, DateTime actual,
            Hashtable projectData) {
        if (projectData == null)
            return;

        Enumeration jobs = projectData.keys();
        Collection collection = new Collection(application);
        Sorting sorting = new Sorting(application);

        collection.sort(sorting);

        while (jobs.hasMoreElements()) {
            Object object = jobs.nextElement();

            if (object instanceof DocumentLink) {
                DocumentLink link = (DocumentLink) object;

                try {
                    collection.add(new Value(link));
                } catch (Exception ex) {
                }
            }
        }

        for (int i = 0; i < collection.size(); i++) {
            addDateCustomerProjectJob(sheet, actual, (Vector) projectData
                    .get(collection.get(i).documentLinkValue()));
        }

        addDateCustomerProjectJob(sheet, actual, (Vector) projectData
                .get(system));
    }

    /**
     * Appends one row per TimeEntry below the current last row of the given sheet, writing the
     * supplied day as the Date.
     */
    protected void addDateCustomerProjectJob(SpreadSheet sheet,
            DateTime actualDay, Vector projectData) {
        if (projectData == null)
            return;

        // Starting past getMaxY means repeated calls append instead of overwriting earlier rows.
        int y = sheet.getMaxY() + 1;

        for (int i = 0; i < projectData.size(); i++, y++) {
            TimeEntry entry = (TimeEntry) projectData.elementAt(i);

            setFieldValue("Date", y, actualDay.getDateString());

            // Customer, project, job and employee can each be null for a period, and their cells
            // are then left empty.
            if (entry.customer != null)
                setFieldValue("Customer", y, entry.customer
                        .getDisplayName(false));

            if (entry.project != null)
                setFieldValue("Project", y, entry.project.getDisplayName(false));

            if (entry.job != null)
                setFieldValue("Job", y, entry.job.getDisplayName(false));

            if (entry.employee != null)
                setFieldValue("Employee", y, entry.employee
                        .getDisplayName(false));

            setFieldValue("Duration", y, entry.time);
            setFieldValue("Assessable Time", y, entry.assessableTime);
            setFieldValue("Note", y, entry.note);

            if (showEstimatedTimes)
                setFieldValue("Estimated Time", y, entry.estimatedTime);
        }
    }

    /**
     * Turns each time tracking into one TimeEntry per period and files it into customerTable (when
     * a customer is known) and into timeTable (always, with system buckets for missing customer or
     * project). If customers is non-null, periods whose customer is not in it are dropped from
     * both.
     */
    protected void sortTimeTrackings(CollectionDocument timeTrackings,
            CollectionDocument customers, boolean topProjectsOnly) {

        for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
            // get values

            DocumentLink timeTrackingLink = timeTrackings.getDocumentLink(i);
            Document timeTracking = null;

            // A tracking that cannot be loaded is reported and skipped entirely.
            try {
                timeTracking = application.getDocument(timeTrackingLink);
            } catch (Exception ex) {
                application.handleException(ex);
                continue;
            }

            // sort periods

            TimeTracking ttUtil = new TimeTracking(timeTracking);

            // A period's hours and assessable time come from the TimeTracking helper, so one
            // tracking can contribute several entries.
            for (int period = 0; period < ttUtil.getPeriodCount(); period++) {

                double time = ttUtil.getPeriod(period).getHours();
                double assessableTime = ttUtil.getAssessableTime(period);

                String note = ttUtil.getNote(period);

                // get customer info and informations on associated project and
                // job

                DocumentLink customerLink = ttUtil.getCustomer(period);
                Document customer = null;

                // A period without its own customer falls back to the customer of the job's
                // project. That customer can be null when the job has no project or the load
                // fails.
                if (customerLink == null) {
                    customer = getCustomer(timeTracking);
                    customerLink = new DocumentLink(customer);
                } else {
                    try {
                        customer = application.getDocument(customerLink);
                    } catch (Exception ex) {
                        application.handleException(ex);
                    }
                }

                // The filter compares links, so a customer derived from the project is filtered
                // the same way as one stored on the period.
                if (customers != null
                        && customers.getCollection().contains(
                                new Value(customerLink)) == false)
                    // don't use this customer
                    continue;

                // Project, job and employee come from the tracking, not the period, so every
                // period of a tracking shares them; getJob's cache keeps these repeated calls from
                // querying again.
                Document project = getProject(timeTracking, topProjectsOnly);
                Document job = getJob(timeTracking);
                Document employee = getEmployee(timeTracking);

                // Always passed as 0.0; TimeEntry does not keep it.
                double assessedTime = 0.0;
                double estimatedTime = 0.0;

                // On a datastore error the error is reported and the estimate stays 0.0.
                try {
                    Job jobUtil = new Job(job);

                    estimatedTime = jobUtil.getEstimatedWorkingTime(introBegin,
                            introEnd);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                }

                TimeEntry entry = new TimeEntry(customer, project, job,
                        employee, time, assessableTime, estimatedTime,
                        assessedTime, note, timeTracking.dateTimeValue("Date"));

                // Periods without a customer are left out of the Customer and Detail sheets but
                // are still recorded in timeTable below.
                if (customer != null) {

                    DocumentLink jobLink = new DocumentLink(job);
                    DocumentLink projectLink = new DocumentLink(project);

                    Hashtable projectTable = (Hashtable) customerTable
                            .get(customerLink);

                    if (projectTable == null) {
                        projectTable = new Hashtable();
                        customerTable.put(customerLink, projectTable);
                    }

                    Hashtable jobTable = (Hashtable) projectTable
                            .get(projectLink);

                    if (jobTable == null) {
                        jobTable = new Hashtable();
                        projectTable.put(projectLink, jobTable);
                    }

                    Vector customerEntries = (Vector) jobTable.get(jobLink);

                    if (customerEntries == null) {
                        customerEntries = new Vector();
                        jobTable.put(jobLink, customerEntries);
                    }

                    customerEntries.add(entry);
                }

                // Grouping uses the raw Date string, so trackings on the same day with different
                // time parts would fall into separate buckets.
                String date = timeTracking.stringValue("Date");
                Hashtable dates = (Hashtable) timeTable.get(date);

                if (dates == null) {
                    dates = new Hashtable();
                    timeTable.put(date, dates);
                }

                Hashtable customersDate = null;
                if (customer != null) {

                    customersDate = (Hashtable) dates.get(customerLink);

                    if (customersDate == null) {
                        customersDate = new Hashtable();
                        dates.put(customerLink, customersDate);
                    }
                } else {
                    // The system string stands in for a missing customer, which keeps these
                    // entries in timeTable.
                    customersDate = (Hashtable) dates.get(system);

                    if (customersDate == null) {
                        customersDate = new Hashtable();
                        dates.put(system, customersDate);
                    }
                }

                Hashtable projectsCustomerDate = null;
                if (project != null) {

                    DocumentLink projectLink = new DocumentLink(project);

                    projectsCustomerDate = (Hashtable) customersDate
                            .get(projectLink);

                    if (projectsCustomerDate == null) {
                        projectsCustomerDate = new Hashtable();
                        customersDate.put(projectLink, projectsCustomerDate);
                    }
                } else {
                    projectsCustomerDate = (Hashtable) customersDate
                            .get(system);

                    if (projectsCustomerDate == null) {
                        projectsCustomerDate = new Hashtable();
                        customersDate.put(system, projectsCustomerDate);
                    }
                }

                Vector jobsProjectCustomerDate = null;
                // The job level is keyed by job link only when a project exists; otherwise the
                // entry goes into the system vector under the project's system bucket.
                if (project != null) {
                    DocumentLink jobLink = new DocumentLink(job);

                    jobsProjectCustomerDate = (Vector) projectsCustomerDate
                            .get(jobLink);

                    if (jobsProjectCustomerDate == null) {
                        jobsProjectCustomerDate = new Vector();
                        projectsCustomerDate.put(jobLink,
                                jobsProjectCustomerDate);
                    }
                } else {
                    jobsProjectCustomerDate = (Vector) projectsCustomerDate
                            .get(system);

                    if (jobsProjectCustomerDate == null) {
                        jobsProjectCustomerDate = new Vector();
                        projectsCustomerDate.put(system,
                                jobsProjectCustomerDate);
                    }
                }

                jobsProjectCustomerDate.add(entry);
            }
        }
    }

    /**
     * Resolves the customer via the job's own project, never the top-level one, and its Customer
     * link. Returns null when there is no project; a failed load is reported and also yields null.
     */
    protected Document getCustomer(Document timeTracking) {
        Document project = getProject(timeTracking, false);

        if (project == null)
            return null;

        DocumentLink customerLink = project.documentLinkValue("Customer");

        Document customer = null;

        try {
            customer = application.getDocument(customerLink);
        } catch (Exception ex) {
            application.handleException(ex);
        }

        return customer;
    }

    /**
     * Returns the project named by the tracking's job, or its topmost ancestor when
     * topProjectsOnly is set. A missing job is reported through handleException as a
     * NullPointerException rather than thrown, and null is returned.
     */
    protected Document getProject(Document timeTracking, boolean topProjectsOnly) {

        Document job = getJob(timeTracking);

        if (job == null) {
            application
                    .handleException(new NullPointerException("TimeTracking "
                            + timeTracking + " has no job"));

            return null;
        }

        // A job without a Project link yields null without a report.
        DocumentLink projectLink = job.documentLinkValue("Project");

        if (projectLink == null)
            return null;

        Document project = null;

        try {
            project = application.getDocument(projectLink);
        } catch (Exception ex) {
            application.handleException(ex);
        }

        // Climbs ParentProject links until one is absent. For example, a job in project Sub whose
        // parent is Main, which has no parent, returns Main.
        if (topProjectsOnly && project != null) {

            while (project.documentLinkValue("ParentProject") != null) {
                try {
                    project = application.getDocument(project
                            .documentLinkValue("ParentProject"));
                } catch (Exception ex) {
                    application.handleException(ex);
                    // On a failed parent load, the deepest project reached so far is returned.
                    return project;
                }

            }

            return project;
        } else {

            return project;
        }

    }

    /**
     * Same lookup path as getProject but follows the job's Employee link; returns null when the
     * job or link is missing or the load fails.
     */
    protected Document getEmployee(Document timeTracking) {

        Document job = getJob(timeTracking);

        if (job == null) {
            application
                    .handleException(new NullPointerException("TimeTracking "
                            + timeTracking + " has no job"));

            return null;
        }

        DocumentLink employeeLink = job.documentLinkValue("Employee");

        if (employeeLink == null)
            return null;

        Document employee = null;

        try {
            employee = application.getDocument(employeeLink);
        } catch (Exception ex) {
            application.handleException(ex);
        }

        return employee;
    }

    /**
     * Finds the job by the tracking's Job string, querying Job documents only on a cache miss and
     * taking the first match. A name with no match returns null and is not cached, so it is
     * queried again on every call.
     */
    protected Document getJob(Document timeTracking) {
        String jobName = timeTracking.stringValue("Job");
        Document job = (Document) jobCache.get(jobName);

        if (job == null) {
            Query q = new Query();

            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.setDocumentType("Job");
            // Compares the Job field against the name with the comparison code given in the byte
            // argument.
            q.addQueryExpression(new QueryExpression("Job", (byte) 0,
                    new Value(jobName)));

            CollectionDocument allJobs = application.performQuery(q);

            if (allJobs.getDocumentCount() == 0)
                return null;

            job = allJobs.getDocument(0);

            jobCache.put(jobName, job);
        }

        return job;
    }

    /**
     * Returns the caption of the job's employee, cached by the link's string form. When the job
     * cannot be loaded or has no employee, null is returned and nothing is cached, so the lookup
     * repeats next time.
     */
    protected String getEmployeeName(DocumentLink jobLink) {

        String employeeName = (String) employeeCache.get(jobLink.toString());

        if (employeeName == null) {
            if (jobLink == null)
                return "";

            Document job = null;

            try {
                job = application.getDocument(jobLink);
            } catch (Exception ex) {
                application.handleException(ex);
            }

            if (job != null && job.getValue("Employee").isNull() == false) {
                employeeName = application.getCaption(job
                        .documentLinkValue("Employee"), false);

                employeeCache.put(jobLink.toString(), employeeName);
            }
        }

        return employeeName;
    }

    /**
     * One time-tracking period with its resolved documents, hours, the job estimate, note and the
     * tracking's date.
     */
    protected class TimeEntry {
        public Document customer;
        public Document project;
        public Document job;
        public Document employee;
        public double time;
        public double assessableTime;
        public double estimatedTime;
        public String note;
        public DateTime date;

        /**
         * The assessedTime argument is accepted but not stored.
         */
        public TimeEntry(Document customer, Document project, Document job,
                Document employee, double time, double assessableTime,
                double estimatedTime, double assessedTime, String note,
                DateTime date) {
            this.customer = customer;
            this.project = project;
            this.job = job;
            this.employee = employee;
            this.time = time;
            this.assessableTime = assessableTime;
            this.estimatedTime = estimatedTime;
            this.note = note;
            this.date = date;
        }
    }

    /**
     * Writes the Customer sheet, then the Detail sheet, each under a captioned heading with a
     * border of 1; selecting each worksheet first is what decides which one createHTML prints.
     */
    public void createHTML(SpreadSheet sheet, PrintWriter writer) {
        writer
                .println("<br><b><font size=+1>"
                        + application.getCaption("Chart", "Customer Sums")
                        + "</font></b><br>");

        sheet.selectWorksheet("Customer");
        sheet.setWorksheetProperty("BORDER", "1");
        sheet.createHTML(writer);

        writer.println("<br><b><font size=+1>"
                + application.getCaption("Chart", "Details") + "</font></b><br>");

        sheet.selectWorksheet("Detail");
        sheet.setWorksheetProperty("BORDER", "1");
        sheet.createHTML(writer);
    }

    /**
     * Uses the customer document's Customer1 field, falling back to the link's caption when the
     * document cannot be loaded. The result is cached per link for the lifetime of this instance.
     */
    protected String getCustomerDescription(DocumentLink link) {
        String customerDescription = application.getCaption(link, false);

        if (customerDescriptions.containsKey(link)) {
            customerDescription = (String) customerDescriptions.get(link);
        } else {
            Document customerDoc = null;

            try {
                // Turns off access control on the link before loading, so the description is read
                // even where the current user's access checks would deny it.
                link.setAccessControl(false);
                customerDoc = application.getDocument(link);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }

            // A load error leaves customerDoc null, so the caption computed above is what gets
            // cached.
            if (customerDoc != null)
                customerDescription = customerDoc.stringValue("Customer1");

            customerDescriptions.put(link, customerDescription);
        }

        return customerDescription;
    }

    /**
     * Produces the document output: a bold title, a space, the Customer Sums and Details
     * worksheets, then the default parameter information.
     */
    public void format(DocumentWriter output) {
        Text title = new Text(getTitle());

        title.setBold(true);

        output.add(title);
        output.add(new DocumentWriter.Space());

        ChartUtils.addWorksheet(this, output, application.getCaption("Chart",
                "Customer Sums"), "Customer");

        ChartUtils.addWorksheet(this, output, application.getCaption("Chart",
                "Details"), "Detail");

        ChartUtils.addDefaultParameterInfo(this, output);
    }

	/**
	 * Registers this class under the AssessmentChart group with the key
	 * ProjectDetailChart_Customerwise.
	 */
	public void registerChart () {

		ChartRegistry.registerChart (
			"AssessmentChart",
			"ProjectDetailChart_Customerwise",
			getClass ()
		);
	}

}
