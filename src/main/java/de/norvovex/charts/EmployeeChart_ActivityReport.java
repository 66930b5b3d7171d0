/*
 * Builds a paginated activity report for each employee over a date range. For each day it lists
 * the booked time periods with job, location, note and project, then per-job totals and signature
 * lines. The public evaluate resolves the selected employees and projects from the input links,
 * falling back to all employees or to all of an employee's jobs. It then runs the private evaluate
 * once per employee, which loads jobs and time trackings, optionally narrows them by location and
 * writes rows into numbered worksheets of the inherited spreadsheet. Pages are driven by the
 * shared pageCount counter and newPage, and format finally emits sheets 1 to pageCount minus one.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * spreadSheet, projectile, application and the parameters used inside the private evaluate are not
 * declared here and come from the superclass.
 */
public class EmployeeChart_ActivityReport extends AbstractProjectileChart {

    private Hashtable employeeSheets = new Hashtable();
    /**
     * Index of the worksheet being filled; newPage increments it and selects the sheet of that
     * name, so after the last employee it points at an empty sheet that format does not print.
     */
    private int pageCount = 0;
    /**
     * A page holds the header at row 0 plus data rows 1 to 30; a row index above this value makes
     * the code open a new page before writing.
     */
    private int maxLinesOnPage = 30;
    /**
     * Location filter values, reset at each public evaluate; null means time trackings are not
     * filtered by location.
     */
    private Collection locations;

    public EmployeeChart_ActivityReport() {
    }


    /**
     * Creates a new chart with a Application object as parameter.
     *
     * @param application The current application.
     */
    public EmployeeChart_ActivityReport(Application application) {
        super(application, "EmployeeChart_ActivityReport");
    }


    /**
     * This method gets all the projects and employees that are especially selected or affected by the
     * selected projects.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        // The first newPage writes a footer into the currently selected sheet and advances
        // pageCount to 1; format starts at sheet 1, so that sheet is never printed.
        newPage();

        CollectionDocument employees = new CollectionDocumentImpl(application, "");
        CollectionDocument projects = new CollectionDocumentImpl(application, "");
        // A flag turns false as soon as a link of its type is seen, before loading; if every
        // selected project is inaccessible, allProjects is false while projects stays empty.
        boolean allEmployees = true;
        boolean allProjects = true;

        Collection inputData = parameters.collectionValue("Inputdata");

        for (int i=0; i<inputData.size(); i++) {

            DocumentLink link = inputData.get(i).documentLinkValue();
            if (link.getType().equals("Project")) {

                allProjects = false;

                // Documents without access are skipped silently; a datastore failure shows the
                // error and aborts the whole chart by returning false.
                try {
                    projects.addDocument(application.getDocument(link));
                } catch (AccessException ex) {
                    // don't add this document..
                } catch (DatastoreException ex) {
                    application.show(ex);
                    return false;
                }
            }
            else if (link.getType().equals("Employee")) {

                allEmployees = false;

                try {
                    employees.addDocument(application.getDocument(link));
                } catch (AccessException ex) {
                    // don't add this document..
                } catch (DatastoreException ex) {
                    application.show(ex);
                    return false;
                }
            }
        }

        // parameters for different locations
        locations = null;
        // Locations are kept only when the parameter exists and holds at least one value, so an
        // empty selection behaves like no filter.
        if ((parameters.hasValue("Location")) && (parameters.collectionValue("Location").size() > 0))
            locations = parameters.collectionValue("Location");

        // if no employees were selected, get all...
        if (allEmployees) {
            // With no employee selected, every Employee document is queried instead.
            Query q = new Query();
            q.setType("Employee");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));

            employees = application.perform(q);
        }
        employees.getCollection().sort(application);

        // get all top projects, even if they are not in the tree of the
        // selected projects (it might be that not all of the top projects were selected)
        CollectionDocument selectedProjects = new CollectionDocumentImpl(projects);
        projects = projectile.getTopProjects(projects);

        // expand the projects, this result shows all projects to which
        // the employees might have logged time tracking..
        projects = projectile.addSubProjects(projects);
        projects.getCollection().sort(application);
        selectedProjects.getCollection().sort(application);

        // Passing null when no project was chosen makes the private evaluate query all of the
        // employee's jobs rather than restrict them by project.
        for (int i=0; i<employees.getDocumentCount(); i++)
            if (allProjects)
                evaluate(employees.getDocument(i), null, null);
            else
                evaluate(employees.getDocument(i), projects, selectedProjects);

        return true;
    }


    /**
     * This method adds the title, the logo image and the worksheets of all pages to a DocumentWriter object.
     *
     * @param output The DocumentWriter object.
     */
    public void format(DocumentWriter output) {

        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());

        // The logo is given both as a file path below ApplicationPath and as a web path under
        // ImageAlias.
        Image image = new Image(
            application.getSystemProperty("ApplicationPath").stringValue() +
            "/thirdparty/tomcat/webapps/projectile/images/InfologicaLogo.jpg",
            "/" +
            application.getSystemProperty("ImageAlias").stringValue() +
            "/InfologicaLogo.jpg"
            );

        // Each printed sheet gets the logo above it, a border and a page break after it.
        for (int i=1; i<pageCount; i++) {
            output.add(image);
            spreadSheet.selectWorksheet(""+i);
            spreadSheet.setWorksheetProperty("BORDER", "1");
            output.add(spreadSheet);
            output.add(new DocumentWriter.PageBreak());
        }

        ChartUtils.addDefaultParameterInfo(this, output);
    }


    /**
     * This method evaluates all the jobs of a particular employee for the selected projects
     *
     * @param employee The employee.
     * @param projects The projects.
     * @param selectedProjects The selected projects.
     */
    private void evaluate(Document employee, CollectionDocument projects, CollectionDocument selectedProjects) {

        // 1. First we get the jobs that should be displayed

        CollectionDocument jobs = null;

        // Remembers this employee's first sheet so the page labels at the end count only this
        // employee's sheets.
        int startWorkSheet = pageCount;
        spreadSheet.selectWorksheet(""+startWorkSheet);

        // use all jobs, except jobs with projects that are notavailable...
        if (projects == null) {
            // Without a project restriction the employee's jobs are loaded in descriptive sorting;
            // access control is switched off here as in the other queries of this method.
            Query q = new Query();
            q.setAccessControl(false);
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.setType("Job");
            q.add(Query.exp("Project", "!=", new Value((byte) 8)));
            q.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
            q.setSorting(application.getDescriptiveSorting());

            jobs = application.perform(q);
        }
        // use only selected jobs where top projects have timetracking..
        else {
            // The list starts with projects and appends each project's subprojects from
            // getSubprojects(true, false); the combined list becomes the Project condition handed
            // to bulkLoad through getQueryPackages.
            List allProjects = projects.toList();
            for (int i=0; i<projects.getDocumentCount(); i++)
                allProjects.addAll((new Project(projects.getDocument(i))).getSubprojects(true, false).toList());

            Query q = new Query();
            q.setType("Job");
            q.setAccessControl(false);
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
            q.setSorting(application.getDescriptiveSorting());

            jobs = projectile.bulkLoad(
                q,
                projectile.getQueryPackages("Project", "=", allProjects));
        }

        // 2. Then we get the TimeTracking that are correspondent to the jobs..

        Hashtable jobTable = new Hashtable();
        // jobNames drives the time tracking query, while jobTable maps the same Job string back to
        // its document for display; a repeated Job value keeps the last document.
        Vector jobNames = new Vector();

        for (int i=0; i<jobs.getDocumentCount(); i++) {
            jobNames.add(jobs.getDocument(i).stringValue("Job"));
            jobTable.put(jobs.getDocument(i).stringValue("Job"), jobs.getDocument(i));
        }

        // Only entries with positive Time and a Date inside the inclusive Start to End range are
        // loaded, for the job names collected above.
        Query q = new Query();
        q.setAccessControl(false);
        q.setType("TimeTracking");
        q.setSpecialProperty("SQL_LoadAll", new Value(true));
        q.add(Query.exp("Time", ">", new Value(0.0)));
        q.add(Query.exp("Date", ">=", parameters.getValue("Start")));
        q.add(Query.exp("Date", "<=", parameters.getValue("End")));

        CollectionDocument allTimeTrackings = projectile.bulkLoad(
            q,
            projectile.getQueryPackagesString("Job", "=", jobNames));

        // get all ttes available for location filtering

        Collection timeTrackingsAtLocation = null;

        // For each location value, the time tracking links whose additional information matches it
        // are gathered into one collection.
        if ((locations != null) && (locations.size() > 0)) {

            timeTrackingsAtLocation = new Collection(application);

            for (int locIndex = 0; locIndex < locations.size(); locIndex++) {

                Value locationValue = locations.get(locIndex);

                Value ttLiteral = new Value("^.|Default|TimeTracking|");

                Query addInfoQuery = new Query();
                addInfoQuery.setAccessControl(false);
                addInfoQuery.setDocumentType("AdditionalInformation");
                // The AdditionalInformation query compares Document with this literal using
                // operator code 6; it does not depend on the location, so the same query runs once
                // per location value.
                addInfoQuery.addQueryExpression(new QueryExpression("Document", (byte) 6, ttLiteral));

                CollectionDocument locationAddInfos = application.performQuery(addInfoQuery);

                for (int addIndex = 0; addIndex < locationAddInfos.getDocumentCount(); addIndex++) {

                    Document addInfo = locationAddInfos.getDocument(addIndex);

                    // An entry counts only when its Collection03 value passes comparison 9 against
                    // the location; its Document value is then taken as a time tracking link.
                    if (addInfo.getValue("Collection03").compareTo((byte) 9, locationValue)) {
                        Value ttLinkValue = addInfo.getValue("Document");

                        timeTrackingsAtLocation.add(ttLinkValue);
                    }
                }
            }
        }

        // get all ttes valid for location....

        CollectionDocument timeTrackings = new CollectionDocumentImpl(application);

        // With a location filter, an entry survives only if its link was gathered above; if
        // nothing matched any location, the report shows no time at all.
        if (timeTrackingsAtLocation == null)
            timeTrackings = allTimeTrackings;
        else {

            for (int ttIndex = 0; ttIndex < allTimeTrackings.getDocumentCount(); ttIndex++) {

                Document timeTracking = allTimeTrackings.getDocument(ttIndex);
                Value ttLinkValue = new Value(new DocumentLink(timeTracking));

                if (timeTrackingsAtLocation.contains(ttLinkValue))
                    timeTrackings.addDocument(timeTracking);
            }
        }

        // Entries are grouped by date string for the day loop and their Time is summed per Job
        // string; for example, entries of 2.5 and 1.0 on one job give 3.5.
        Hashtable timeTrackingsByDay = new Hashtable();
        Hashtable timeOnJobs = new Hashtable();
        for (int i=0; i<timeTrackings.getDocumentCount(); i++) {

            Document timeTracking = timeTrackings.getDocument(i);

            DateTime day = timeTracking.dateValue("Date");
            Vector timeTrackingsOnDay =
                (Vector)timeTrackingsByDay.get(day.getDateString());
            if (timeTrackingsOnDay == null) {
                timeTrackingsOnDay = new Vector();
                timeTrackingsByDay.put(day.getDateString(), timeTrackingsOnDay);
            }
            timeTrackingsOnDay.add(timeTracking);

            //add time tracking to list of time on the jobs
            Double timeOnJob =
                (Double)timeOnJobs.get(
                    timeTracking.stringValue("Job"));
            if (timeOnJob == null) {
                timeOnJobs.put(
                    timeTracking.stringValue("Job"),
                    new Double(timeTracking.doubleValue("Time")));
            }
            else
                timeOnJobs.put(
                    timeTracking.stringValue("Job"),
                    new Double(
                        timeTracking.doubleValue("Time") +
                        timeOnJob.doubleValue()));
        }

        // 3. Finally we build the spreadsheet

        DateTime currentDay = new DateTime(parameters.dateValue("Start"));
        DateTime lastDay = new DateTime(parameters.dateValue("End"));

        Cell cell = new Cell("");

        int row = 0;
        printTableHeaderSingle(row);
        row++;

        // Every calendar day from Start to End gets at least one row, including days without
        // entries.
        while (currentDay.compare(lastDay) <= 0) {

            Vector timeTrackingsOnDay =
                (Vector)timeTrackingsByDay.get(currentDay.getDateString());

            // time to print on a new page?
            if (row > maxLinesOnPage) {
                // The check runs before writing, so row 31 is never used: the page is closed, the
                // header goes to row 0 and writing resumes at row 1.
                newPage();
                printTableHeaderSingle(0);
                row = 1;
            }
            cell =
                new Cell(getDateString(currentDay, employee));
            // Days for which isWorkday is false get red text in the date cell.
            if (!isWorkday(currentDay, employee))
                cell.setProperty("FONT.COLOR", "#FF0000");
            cell.setProperty("BGCOLOR", "#EEEEEE");
            spreadSheet.set(0, row, cell);

            // if there are no time tracking for this day...
            if (timeTrackingsOnDay == null) {
                // A day without entries takes a single row holding the date and an empty column 1.
                cell = new Cell("");
                for (int s=0; s<6; s++) {
                    cell.setProperty("BGCOLOR", "#EEEEEE");
                    spreadSheet.set(1, row, cell);
                }
                row++;
            }

            // if there are time tracking on this day...
            else {

                // 3a) sort the timetrackings by start time

                Vector periods = new Vector();
                // Periods from all entries of the day are merged into one list by insertion: a
                // period goes before the first listed period with a later start, otherwise at the
                // end.
                for (int i=0; i<timeTrackingsOnDay.size(); i++) {

                    Document timeTracking = (Document)timeTrackingsOnDay.get(i);
                    TimeTracking ttUtil = new TimeTracking(timeTracking);

                    for (int j=0; j<ttUtil.getPeriodCount(); j++) {

                        DependentTimePeriod period = ttUtil.getDependentPeriod(j);

                        boolean added = false;

                        // iterate through the periods and find the right index...
                        for (int k=0; k<periods.size(); k++)
                            if ((period.getStart() != null) && (((DependentTimePeriod)periods.get(k)).getStart() != null) && (period.getStart().compare(((DependentTimePeriod)periods.get(k)).getStart()) < 0)) {
                                // Equal starts keep arrival order because the comparison is
                                // strict; null starts are skipped, so with 9:00 and a null start
                                // listed, 8:00 goes to index 0 while 10:00 lands after the null
                                // one.
                                added = true;
                                periods.add(k, period);
                                break;
                            }

                        if (!added)
                            periods.add(period);
                    }
                }

                // 3b) and print the time tracking

                boolean firstLine = true;
                for (int i=0; i<periods.size(); i++) {

                    if (row > maxLinesOnPage) {
                        // When a day spills onto a new page, the date cell is repeated at row 1
                        // and firstLine is reset, so the branch below keeps that cell instead of
                        // blanking it.
                        newPage();
                        printTableHeaderSingle(0);
                        row = 1;
                        firstLine = true;
                        cell =
                            new Cell(getDateString(currentDay, employee));
                        if (!isWorkday(currentDay, employee))
                            cell.setProperty("FONT.COLOR", "#FF0000");
                        cell.setProperty("BGCOLOR", "#EEEEEE");
                        spreadSheet.set(0, row, cell);
                    }

                    DependentTimePeriod period = (DependentTimePeriod)periods.get(i);

                    // print day info only on the first line of a day

                    if (firstLine) {
                        // The first row of a day keeps the date cell written before; later rows of
                        // the same day get a blank column 0.
                        firstLine = false;
                    }
                    else {
                        cell = new Cell("");
                        cell.setProperty("BGCOLOR", "#EEEEEE");
                        spreadSheet.set(0, row, cell);
                    }

                    if (period.getStart() !=  null)
                        cell =
                            new Cell(
                                period.getStart().getManualDateTimeString(false, true, false));
                    else
                        cell = new Cell(" ");
                    cell.setProperty("BGCOLOR", "#EEEEEE");
                    cell.setProperty("FONT.ALIGN", "CENTER");
                    spreadSheet.set(1, row, cell);
                    if (period.getEnd() !=  null)
                        cell =
                            new Cell(
                                period.getEnd().getManualDateTimeString(false, true, false));
                    else
                        cell = new Cell(" ");
                    cell.setProperty("BGCOLOR", "#EEEEEE");
                    cell.setProperty("FONT.ALIGN", "CENTER");
                    spreadSheet.set(2, row, cell);
                    // The period name serves as the Job key, so each period must belong to one of
                    // the jobs loaded above for job to be found.
                    Document job = (Document)jobTable.get(period.getName());
                    cell = new Cell(job.getDisplayName(false));
                    cell.setProperty("BGCOLOR", "#EEEEEE");
                    spreadSheet.set(3, row, cell);
                    cell = new Cell(period.getLocation());
                    cell.setProperty("BGCOLOR", "#EEEEEE");
                    spreadSheet.set(4, row, cell);
                    cell = new Cell(period.getNote());
                    cell.setProperty("BGCOLOR", "#EEEEEE");
                    spreadSheet.set(5, row, cell);
                    // The project column shows the caption of the job's project, or stays empty
                    // when the job has no project link.
                    if (job.documentLinkValue("Project") != null)
                        cell =
                            new Cell(
                                application.getCaption(
                                    job.documentLinkValue(
                                        "Project"), false));
                    else
                        cell = new Cell("");
                    cell.setProperty("BGCOLOR", "#EEEEEE");
                    spreadSheet.set(6, row, cell);
                    row++;
                }
            }

            currentDay.add(Calendar.DATE, 1);
        }

        // print the total time of the employee to the sheet

        double totalTime = 0.0;

        // start a new page before the sum if the current one is nearly full

        if (row >= 25) {
            // From row 25 on, the sum block starts on a fresh page with its header at row 1 and
            // row 0 left empty; otherwise one blank row separates it from the day table.
            newPage();
            row = 1;
        }
        else {
            for (int s=0; s<7; s++) {
                cell = new Cell("");
                spreadSheet.set(0, row, cell);
            }
            row++;
        }
        printTableHeaderSum(row);
        row++;
        DurationFormat durationFormat = new DurationFormat(application);
        // Totals follow the order in which jobs were loaded and skip jobs without entries; the
        // grand total adds exactly the listed times.
        for (int i=0; i<jobs.getDocumentCount(); i++) {
            Document job = jobs.getDocument(i);
            Double timeOnJob = (Double)timeOnJobs.get(job.stringValue("Job"));
            if (timeOnJob != null) {
                totalTime += timeOnJob.doubleValue();
                // A long job list can overflow the page, in which case the sum header is repeated
                // at row 0.
                if (row > maxLinesOnPage) {
                    newPage();
                    printTableHeaderSum(0);
                    row = 1;
                }
                cell = new Cell(durationFormat.format(new Value(timeOnJob.doubleValue())));
                spreadSheet.set(1, row, cell);
                cell = new Cell(job.getDisplayName(false));
                spreadSheet.set(3, row, cell);
                if (job.documentLinkValue("Project") != null) {
                    cell =
                        new Cell(
                            application.getCaption(
                                job.documentLinkValue(
                                    "Project"), false));
                    spreadSheet.set(6, row, cell);
                }
                row++;
            }
        }

        // get the total time
        cell = new Cell(durationFormat.format(new Value(totalTime)));
        spreadSheet.set(1, row, cell);
        cell = new Cell(application.getCaption("Chart", "Total"));
        spreadSheet.set(3, row, cell);

        // Three rows are left free above the signature row.
        row += 3;

        cell = new Cell("");
        for (int s=0; s<7; s++)
            spreadSheet.set(0, row, cell);
        row++;

        cell = new Cell(application.getCaption("Chart", "Date and signature of Employee"));
        spreadSheet.set(0, row, cell);
        cell.setProperty("colspan", "4");
        // The same cell is set again after colspan is added; the employee signature spans columns
        // 0 to 3 and the manager signature starts at column 4 with colspan 5.
        spreadSheet.set(0, row, cell);

        cell = new Cell(application.getCaption("Chart", "Date and signature of Projectmanager"));
        spreadSheet.set(4, row, cell);
        cell.setProperty("colspan", "5");
        spreadSheet.set(4, row, cell);

        // Closes the employee's last sheet, so each of the employee's sheets ends in a footer row
        // that the numbering loop reads back through getMaxY.
        newPage();

        // Example: if this employee started on sheet 3 and pageCount is now 6, sheets 3, 4 and 5
        // get 1/3, 2/3 and 3/3 plus the employee name.
        for (int i=startWorkSheet; i<pageCount; i++) {
            spreadSheet.selectWorksheet(""+i);
            Cell pageNumber = spreadSheet.get(0, spreadSheet.getMaxY());
            pageNumber.setValue(""+(i-startWorkSheet+1)+"/"+(pageCount-startWorkSheet)+" ("+employee.getDisplayName(false)+")");
        }

        // The fresh sheet stays selected so the next employee starts on it.
        spreadSheet.selectWorksheet(""+pageCount);
    }


    /**
     * Returns the caption found under ShortWeekdayName for the English weekday name, a comma, the
     * date string and, on holidays, " - " followed by a holiday description.
     */
    private String getDateString(DateTime day, Document employee) {

        String dayString = "";

        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);

        switch (dayOfWeek) {

            case Calendar.SUNDAY : dayString = "Sunday"; break;
            case Calendar.MONDAY : dayString = "Monday"; break;
            case Calendar.TUESDAY : dayString = "Tuesday"; break;
            case Calendar.WEDNESDAY : dayString = "Wednesday"; break;
            case Calendar.THURSDAY : dayString = "Thursday"; break;
            case Calendar.FRIDAY : dayString = "Friday"; break;
            case Calendar.SATURDAY : dayString = "Saturday"; break;
            default : dayString = "unknown day";
        }

        String holidayName = "";
        // The holiday query runs only when isHoliday returns non-zero; it matches Holyday
        // documents in the employee's Filiale that begin on the day with an end equal to the day
        // or to a byte constant, or whose range contains the day.
        if (new Employee(employee).getCalendar().isHoliday(day) != 0) {
            Query q = new Query();
            q.setAccessControl(false);
            q.setDocumentType("Holyday");

            q.add(
                Query.or(
                    Query.and(
                        Query.exp("DateBegin", "=", new Value(day)),
                        Query.or(
                            Query.exp("DateEnd", "=", new Value(day)),
                            Query.exp("DateEnd", "=", new Value((byte) 4)))),
                    Query.and(
                        Query.exp("DateBegin", "<=", new Value(day)),
                        Query.exp("DateEnd", ">=", new Value(day)))));

            q.add(Query.exp("Filiale", "=", employee.getValue("Filiale")));
            CollectionDocument holidays = application.perform(q);

            // If the calendar reports a holiday but no document matches, the suffix stays empty;
            // with several matches the first one's Description is used.
            if (holidays.getDocumentCount() > 0)
                holidayName = " - " + holidays.getDocument(0).stringValue("Description");
        }

        return application.getCaption("ShortWeekdayName", dayString) + ", " + day.getDateString() + holidayName;
    }


    /**
     * True only when the employee calendar's isWorkingDay returns 0 for the day.
     */
    private boolean isWorkday(DateTime day, Document employee) {
        return (new Employee(employee).getCalendar().isWorkingDay(day) == 0);
    }


    /**
     * Writes the bold Total Jobs caption into column 0 and an empty cell into column 6 of the
     * given row.
     */
    private void printTableHeaderSum(int row) {

        Cell cell =
            new Cell(application.getCaption("Chart", "Total Jobs"));
        cell.setProperty("FONT.STYLE", "BOLD");
        for (int s=0; s<6; s++)
            spreadSheet.set(0, row, cell);
        spreadSheet.set(6, row, new Cell(""));
    }


    /**
     * Writes seven column captions in the order the day rows use: date, from, till, job, location,
     * note and project.
     */
    private void printTableHeaderSingle(int row) {

        // date header
        Cell cell =
            new Cell(application.getCaption("Chart", "Date"));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("BGCOLOR", "#EEEEEE");
        spreadSheet.set(0, row, cell);

        // from header
        cell =
            new Cell(application.getCaption("Chart", "From"));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("ALIGN", "CENTER");
        cell.setProperty("BGCOLOR", "#EEEEEE");
        spreadSheet.set(1, row, cell);

        // till header
        cell =
            new Cell(application.getCaption("Chart", "Till"));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("ALIGN", "CENTER");
        cell.setProperty("BGCOLOR", "#EEEEEE");
        spreadSheet.set(2, row, cell);

        // job header
        cell =
            new Cell(application.getCaption("Chart", "Job"));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("BGCOLOR", "#EEEEEE");
        spreadSheet.set(3, row, cell);

        // location header
        cell =
            new Cell(application.getCaption("Chart", "Location"));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("BGCOLOR", "#EEEEEE");
        spreadSheet.set(4, row, cell);

        // note header
        cell =
            new Cell(application.getCaption("Chart", "Note"));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("BGCOLOR", "#EEEEEE");
        spreadSheet.set(5, row, cell);

        // project header
        cell =
            new Cell(application.getCaption("Chart", "Project"));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("BGCOLOR", "#EEEEEE");
        spreadSheet.set(6, row, cell);
    }


    /**
     * This method adds a new empty page to the spreadsheet.
     */
    private void newPage() {

        // The footer is placed one row below the last used row, making it the sheet's bottom row;
        // the loop writes a blank cell to that same position, and evaluate later fills in the page
        // label there.
        Cell cell = new Cell(""+pageCount);
        cell.setProperty("ALIGN", "CENTER");
        spreadSheet.set(0, spreadSheet.getMaxY()+1, cell);

        for (int s=0; s<7; s++) {
            cell = new Cell(" ");
            spreadSheet.set(0, spreadSheet.getMaxY(), cell);
        }

        // Advancing the counter and selecting the sheet of that name sends all later writes to the
        // new page.
        pageCount++;
        spreadSheet.selectWorksheet(""+pageCount);
    }


    /**
     * This method registers the EmployeeChart_ActivityReport chart in the chart registry.
     */
    public void registerChart() {
        // Registers this class under the EmployeeChart group with the name
        // EmployeeChart_ActivityReport.
        ChartRegistry.registerChart("EmployeeChart", "EmployeeChart_ActivityReport", this.getClass());
    }
}
