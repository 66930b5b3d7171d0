/*
 * Plans each employee's remaining job hours day by day and draws the plan as a timeline image.
 * evaluate collects jobs through a filter and groups the open ones by employee, then project
 * priority, then job priority. For each employee, addToSheet walks the days from Start to End. It
 * writes absence and holiday hours first, then fills the remaining daily capacity with jobs in
 * priority order, earliest EndDatePlanning first, as label/hours column pairs in a worksheet per
 * employee. createImage reads those worksheets back and draws one bar row per worksheet row, plus
 * a legend. The colors list links the two phases, so evaluate must run before format or
 * createImage.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Job;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Chart whose evaluate step fills the inherited spreadSheet and whose image step turns it into a
 * picture; it produces no other output form.
 */
public class ProducingChart extends AbstractProjectileChart implements ImageOnlyChart {
    /**
     * Kept from the last evaluate call so that format and createImage can read Width, LineHeight
     * and the default image file name.
     */
    Document parameters;
    /**
     * Bar labels in the order they were first seen; a label's index is the color index used both
     * for the bars and for the legend swatches.
     */
    protected Vector colors;

    /**
     * Codes for colorCode that choose whether a bar is labelled by job, by project, or by the
     * topmost parent project.
     */
    public static final int COLOR_JOB = 0;
    public static final int COLOR_PROJECT = 1;
    public static final int COLOR_TOPPROJECT = 2;
    /**
     * Starts as COLOR_JOB and can be overridden by the "ProducingChart_Color" customization value;
     * any value other than the three codes falls to the job-name branch of getColorName.
     */
    protected int colorCode;

    /**
     * Cache from a project link to its top project link, filled by getTopProject and reset on each
     * evaluate.
     */
    protected Hashtable topProjects;

    /**
     * Note key per bar label; drawLegend passes it to getCaption after the label text.
     */
    protected Hashtable notes;

    /**
     * When true, the legend gets four extra text lines of height and two footnote lines; it starts
     * as false.
     */
    boolean addExplanationsToLegend = false;

    public ProducingChart() {
    }


    /**
     * Names the chart "ProducingChart" and reads the bar-label mode from the Projectile
     * customization.
     */
    public ProducingChart(Application application) {
        super(application, "ProducingChart");
        colors = new Vector();
        colorCode = COLOR_JOB;
        // A missing customization document, or one without the value, leaves the mode at
        // COLOR_JOB.
        Document config = ((Projectile) application.getData("Projectile")).getCustomization("Projectile");
        if (config != null) {
            if (config.hasValue("ProducingChart_Color")) {
                colorCode = config.intValue("ProducingChart_Color");
            }
        }
    }

    /**
     * Same setup as the public constructor, but lets a subclass register under its own chart name.
     */
    protected ProducingChart(Application application, String name) {
        super(application, name);
        colors = new Vector();
        colorCode = COLOR_JOB;
        Document config = ((Projectile) application.getData("Projectile")).getCustomization("Projectile");
        if (config != null) {
            if (config.hasValue("ProducingChart_Color")) {
                colorCode = config.intValue("ProducingChart_Color");
            }
        }
    }

    /**
     * Rebuilds the spreadsheet from scratch and returns true in every path shown.
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        this.parameters = parameters;
        // Per-run state is cleared so that a second evaluation does not inherit old color indexes,
        // cached top projects or notes.
        colors.removeAllElements();
        topProjects = new Hashtable();
        notes = new Hashtable();
        // getting all the jobs
        // check if Project should be used
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProducingChartFilter(application), application.fullname("./config/charts/ProducingChart.xml"));
        Hashtable data = filter.getSourceData(parameters);
        SpreadSheet s = spreadSheet;
        // The raw Start and End strings go into cells (0,0) and (1,0); createImage later reads
        // them back from the "default" worksheet to set the time range.
        s.set(0, 0, new Cell(parameters.stringValue("Start")));
        s.set(1, 0, new Cell(parameters.stringValue("End")));

        // Jobs without a project are dropped only when the filter returned a "Project" entry.
        boolean projectsOnly = true;
        if (data.get("Project") == null) {
            projectsOnly = false;
        }
        CollectionDocument jobs = (CollectionDocument) data.get("Job");
        // With no "Job" entry from the filter, every Job document returned by a plain type query
        // is considered.
        if (jobs == null) {
            Query q = new Query();
            q.setDocumentType("Job");
            jobs = application.performQuery(q);
        }
        // sort them in a hashtable: [Employee DocumentLink] -> (project priority -> (job priority -> CollectionDocument))
        Hashtable sortedList = new Hashtable();
        for (int i = 0; i < jobs.getDocumentCount(); i++) {
            DocumentLink jobLink = jobs.getDocumentLink(i);
            Document job = null;
            // A job that cannot be read is reported and skipped, as is one rejected by checkJob,
            // so one bad job does not stop the others.
            try {
                job = application.getDocument(jobLink);
                if (!checkJob(job, projectsOnly)) {
                    continue;
                }
            } catch (AccessException ex) {
                application.handleException(ex);
                continue;
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
                continue;
            }
            evaluate(job, sortedList);
        }

        // now getting all selected Units
        Collection inputData = parameters.collectionValue("Inputdata");
        Collection units = null;
        if (inputData != null) {
            for (int i = 0; i < inputData.size(); i++) {
                Value value = inputData.get(i);
                if (value.getType() == 8) {
                    if (value.documentLinkValue().getType().equals("Unit")) {
                        if (units == null) {
                            units = new Collection(application);
                        }
                        units.add(value);
                    }
                }
            }
        }

        // now the sorting is complete, and we can create the spreadsheet
        Enumeration employees = sortedList.keys();
        while (employees.hasMoreElements()) {
            DocumentLink employeeLink = (DocumentLink) employees.nextElement();
            // A non-null result is either the employee link (the employee could not be loaded) or
            // the job whose time data was missing; it is written to the message worksheet.
            DocumentLink failed = addToSheet(employeeLink, (Hashtable) sortedList.get(employeeLink), s, parameters.dateTimeValue("Start"), parameters.dateTimeValue("End"), units);
            if (failed != null) {
                failed(employeeLink, failed, s);
            }
        }
        // Runs after all failures have been written, because it tests whether any were written.
        messages(s);
        return true;
    }

    /**
     * A job with no project passes unless projectsOnly is set. A job with a project passes only
     * when the project's Active value is Active, Passive, Open or Advance. Errors while loading
     * the project propagate to evaluate, which skips the job.
     */
    protected boolean checkJob(Document job, boolean projectsOnly) throws DataNotFoundException, AccessException {
        if (job == null) {
            return false;
        }
        Value projectValue = job.getValue("Project");
        if ((projectValue == null) || projectValue.isNull()) {
            if (projectsOnly) {
                return false;
            } else {
                return true;
            }
        } else {
            DocumentLink projectLink = projectValue.documentLinkValue();
            // Access control is switched off on the link so that the project's state can be
            // checked even when the user cannot open the project.
            projectLink.setAccessControl(false);
            Document project = application.getDocument(projectLink);
            Value active = project.getValue("Active");
            if ((active == null) || active.isNull()) {
                return false;
            }
            if (!(active.stringValue().equals("Active") || active.stringValue().equals("Passive")
                    || active.stringValue().equals("Open")
                    || active.stringValue().equals("Advance"))) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
* writes information about mistakes in the data into the spreadsheet
*/
    protected void messages(SpreadSheet sheet) {
        sheet.selectWorksheet("message");
        // failed writes each line at getMaxY()+1, so row 0 is left for this heading; a maximum row
        // of 0 means no failure line went past row 0.
        int i = sheet.getMaxY();
        if (i == 0) {
            return;
        }
        sheet.set(0, 0, new Cell(application.getCaption("Chart", "Messages")));
    }

    /**
* writes the Jobs which are failed to be created in the spreadsheet
*/
    protected void failed(DocumentLink employee, DocumentLink failed,
            SpreadSheet sheet) {
        sheet.selectWorksheet("message");
        // Appending at one past the current last row keeps earlier failure lines in place.
        int i = sheet.getMaxY();
        i++;
        sheet.set(0, i, new Cell(application.getCaption(employee, false) + " " + application.getCaption("Chart", "FailedToContinueAt") + " " + application.getCaption(failed, false)));
    }

    /**
* returns the number of a color which is linked to the name
*/
    protected int getColor(String name) {
        // A linear search gives each distinct name a stable index: getColor("A") gives 0,
        // getColor("B") gives 1, and getColor("A") again gives 0 without adding a duplicate.
        for (int i = 0; i < colors.size(); i++) {
            if (((String) colors.elementAt(i)).equals(name)) {
                return i;
            }
        }
        colors.addElement(name);
        return colors.size() - 1;
    }

    /**
* evaluates a job, putting it into the sortedList
*/
    protected void evaluate(Document job, Hashtable sortedList) {
        // Any non-null Closed value excludes the job from planning.
        if (!((job.getValue("Closed") == null) || job.getValue("Closed").isNull())) {
            // job is closed
            return;
        }
        // not closed, so we go on
        DocumentLink employee = job.documentLinkValue("Employee");
        String priority = job.stringValue("Priority");
        // A blank or missing job priority is bucketed as "Priority:3", and project priority gets
        // the same default below.
        if ((priority == null) || priority.trim().equals("")) {
            priority = "Priority:3";
        }
        // The "null" key holds jobs with no project, or whose project failed to load; getNextJobs
        // checks it after every real project priority.
        String projectPriority = "null";
        Value temp = job.getValue("Project");
        Document project = null;
        if ((temp != null) && !temp.isNull()) {
            DocumentLink projectLink = temp.documentLinkValue();
            projectLink.setAccessControl(false);
            try {
                project = application.getDocument(projectLink);
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }
        if (project != null) {
            projectPriority = project.stringValue("Priority");
            if ((projectPriority == null) || projectPriority.trim().equals("")) {
                projectPriority = "Priority:3";
            }
        }
        // Finds or creates the nested table at each of the three levels (employee, then project
        // priority, then job priority) before adding the job to the last one.
        Hashtable employeeProjectPriority = (Hashtable) sortedList.get(new DocumentLink(employee));
        if (employeeProjectPriority == null) {
            employeeProjectPriority = new Hashtable();
            sortedList.put(new DocumentLink(employee), employeeProjectPriority);
        }
        Hashtable projectJobPriority = (Hashtable) employeeProjectPriority.get(projectPriority);
        if (projectJobPriority == null) {
            projectJobPriority = new Hashtable();
            employeeProjectPriority.put(projectPriority, projectJobPriority);
        }
        CollectionDocument allJobs = (CollectionDocument) projectJobPriority.get(priority);
        if (allJobs == null) {
            allJobs = new CollectionDocumentImpl(application, "");
            projectJobPriority.put(priority, allJobs);
        }
        allJobs.addDocument(job);
    }

    /**
     * Pairs the earliest date found by getNextDay with a flag that is true when that date is also
     * the latest qualifying one.
     */
    class Helper {

        public boolean lastDay;
        public DateTime date;

        public Helper(boolean lastDay, DateTime date) {
            this.date = date;
            this.lastDay = lastDay;
        }
    }

    /**
* creates all datas needed for the chart, wroting them in the spreadsheet
*/
    protected DocumentLink addToSheet(DocumentLink employeeLink,
            Hashtable projectPriority, SpreadSheet sheet,
            DateTime begin, DateTime end, Collection units) {
        Document employee = null;
        // Access control is off only for loading the employee and is switched back on once the
        // load succeeds.
        employeeLink.setAccessControl(false);
        try {
            employee = application.getDocument(employeeLink);
        } catch (AccessException ex) {
            application.handleException(ex);
            // no access, so we don't do anything exepct jumping to the next employee
            return employeeLink;
        } catch (DataNotFoundException ex) {
            application.handleException(ex);
            return employeeLink;
        }
        employeeLink.setAccessControl(true);

        // checking if employee is in the selected units
        if (units != null) {
            // When units were selected, an employee with no Unit collection, or with none of those
            // units, gets no worksheet.
            if ((employee.collectionValue("Unit") == null) || !employee.collectionValue("Unit").containsAny(units)) {
                return null;
            }
        }

        // setting current worksheet to this employee
        sheet.selectWorksheet(application.getCaption(employeeLink, false));
        // calculating the working times
        String filiale = employee.stringValue("Filiale");
        Calendar calendar = ((Projectile) application.getData("Projectile")).getCalendar(filiale);
        // hours per day
        double hoursDay = calendar.getWorkingHoursDay();

        // Daily capacity is scaled by MaxCapability as a percentage. For example, an 8-hour
        // calendar day with MaxCapability 50 gives 4 plannable hours.
        hoursDay *= (employee.doubleValue("MaxCapability") / 100.0);
        // days per week
        double daysWeek = calendar.getWorkingDaysWeek();

        // selecting all working times of the employee for this time period
        Query q = new Query();
        q.setDocumentType("WorkingTime");
        // Selects the employee's WorkingTime documents whose Date falls within begin and end,
        // using the operator codes 0, 5 and 3 as the query API defines them.
        q.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employeeLink)));
        q.addQueryExpression(new QueryExpression("Date", (byte) 5, new Value(begin)));
        q.addQueryExpression(new QueryExpression("Date", (byte) 3, new Value(end)));
        CollectionDocument allTimes = application.performQuery(q);
        DateTime actual = null;
        // day is the zero-based offset from begin; column 2*day holds the label for that day and
        // column 2*day+1 holds its hours.
        int day = 0;
        Document actualJob = null;
        double remainingTime = 0;
        CollectionDocument actualJobs = null;
        DocumentLink stopped = null; // if stopped != null, that means that he could not plan anymore
        // Once set, later weekdays skip planning. The continue in this do-while jumps to the loop
        // condition, so the date still advances.
        boolean allPlanned = false;
        do {
            if (actual != null) {
                actual.add(java.util.Calendar.DATE, 1);
                day++;
            } else {
                actual = new DateTime(begin);
            }
            // Every day rescans all of the employee's working times for entries whose Date equals
            // the current day.
            CollectionDocument actualDay = getAllEntries(actual, allTimes, "Date");
            // day of the week, used for the weekend check
            int dayOfWeek = actual.get(java.util.Calendar.DAY_OF_WEEK);
            // now it to the spreadsheet of the employee
            int row = 0;
            double dayTime = 0;
            for (int i = 0; i < actualDay.getDocumentCount(); i++) {
                Document work = actualDay.getDocument(i);
                String presence = work.stringValue("Presence");
                // "Present" entries are not drawn, and their duration is not subtracted from the
                // capacity; every other presence is shown under its caption with its Duration.
                if (!presence.equals("Present")) {
                    // There is something special to display - holiday, sick, etc...
                    presence = application.getCaption("Chart", presence);
                    getColor(presence);
                    sheet.set(2 * day, row, new Cell(presence));
                    double workTime = work.doubleValue("Duration");
                    sheet.set(2 * day + 1, row, new Cell(workTime));
                    dayTime += workTime;
                    row++;
                }
            }
            // holiday
            byte holidayType = calendar.isHoliday(actual);
            // A holiday type of 2 blocks the full scaled day; any other non-zero type blocks half
            // of it, for example 2 hours of a 4-hour day.
            if (holidayType != 0) {
                if (holidayType == 2) {
                    getColor(application.getCaption("Chart", "Holiday"));
                    sheet.set(2 * day, row, new Cell(application.getCaption("Chart", "Holiday")));
                    sheet.set(2 * day + 1, row, new Cell(hoursDay));
                    dayTime += hoursDay;
                } else {
                    getColor(application.getCaption("Chart", "Half Holiday"));
                    sheet.set(2 * day, row, new Cell(application.getCaption("Chart", "Half Holiday")));
                    sheet.set(2 * day + 1, row, new Cell(hoursDay / 2.0));
                    dayTime += (hoursDay / 2.0);
                }
                row++;
            }
            // weekend
            if ((dayOfWeek % 7) < 2 || ((dayOfWeek % 7) > (daysWeek + 2.0))) {
                // weekend, so we skip all working times
            } else {
                // no weekend, but jobs are stopped
                if (stopped != null) {
                } else {
                    if (allPlanned) {
                        continue;
                    }
                    // no weekend, nothing special, so we assign the remaining capacity to the jobs
                    double timeLeft = hoursDay - dayTime;
                    while (timeLeft > 0) {
                        // have to go on planning, if we still have time left
                        if (actualJobs == null) {
                            // getting the next collection of jobs by priority
                            actualJobs = getNextJobs(projectPriority);
                            if (actualJobs == null) {
                                // nothing to do
                                allPlanned = true;
                                break;
                            }
                        }
                        if (actualJob == null) {
                            // find the most urgent job from this collection
                            DateTime jobTime = null;
                            // With a null day, getNextDay returns the earliest EndDatePlanning in
                            // the bucket; the first job with exactly that date is planned next.
                            Helper h = getNextDay(jobTime, actualJobs, "EndDatePlanning");
                            jobTime = h.date;
                            CollectionDocument nextJobs = getAllEntries(jobTime, actualJobs, "EndDatePlanning");
                            actualJob = nextJobs.getDocument(0);
                            // checking if information for computing time is available
                            Job jobUtil = new Job(actualJob);
                            // Remaining work is the estimated time minus the time already spent,
                            // floored at 0. For example, an estimate of 20 with 12 spent leaves 8
                            // hours, which at 4 hours a day fills two days.
                            Status jobState = jobUtil.getActualTime();
                            if (jobState.getTime() == null || jobState.getTime().isNull()) {
                                // we have no data for this project, so we abort
                                return new DocumentLink(actualJob);
                            } else if (jobState.getEstimatedTime() == null || jobState.getEstimatedTime().isNull()) {
                                // we have no data for this project, so we abort
                                return new DocumentLink(actualJob);
                            }
                            // A job already past its estimate gets 0 here and is removed straight
                            // away below, though it still gets a 0-hour cell for the day.
                            remainingTime = Math.max(0, jobState.getEstimatedTime().doubleValue() - jobState.getTime().doubleValue());
                        }
                        // now we have daytime left in the employee's calendar and remainingTime on the actual job
                        double timeAdded = 0;
                        // Kept for labelling because actualJob may be set to null below once the
                        // job is finished.
                        Document displayJob = actualJob;
                        // With 4 hours free and 10 remaining, 4 are booked and 6 carry over to the
                        // next day. With 6 free and 2 remaining, 2 are booked, the job is removed,
                        // and the loop goes on with 4 hours free.
                        if (remainingTime > timeLeft) {
                            // we still have to plan on this job for today
                            timeAdded = timeLeft;
                            remainingTime -= timeLeft;
                            timeLeft = 0;
                        } else {
                            timeAdded = remainingTime;
                            timeLeft -= remainingTime;
                            remainingTime = 0;
                            // Removing the job from the shared bucket is what keeps it from being
                            // planned again and lets getNextJobs skip the bucket once it is empty.
                            actualJobs.removeDocument(actualJob);
                            actualJob = null;
                            if (actualJobs.getDocumentCount() == 0) {
                                // no jobs left in this priority, so we look for a new one
                                actualJobs = null;
                            }
                        }
                        // now we have to add these data into the spreadsheet
                        // first we have to find out if this job already has been entered
                        boolean newRow = true;
                        int oldLineIndex = -1;
                        String colorName = getColorName(displayJob);
                        // Only today's rows are searched, so two jobs that map to the same label
                        // (for example, the same project under COLOR_PROJECT) are added together
                        // into one cell for the day.
                        for (int i = 0; i < row; i++) {
                            // for each line among these of today
                            Cell c = sheet.get(2 * day, i);
                            if (c != null) {
                                if (c.getString().equals(colorName)) {
                                    // we found a match
                                    newRow = false;
                                    oldLineIndex = i;
                                    break;
                                }
                            }
                        }
                        if (newRow) {
                            sheet.set(2 * day, row, new Cell(colorName));
                            getColor(colorName);
                            sheet.set(2 * day + 1, row, new Cell(timeAdded));
                            row++;
                        } else {
                            double previousTime = 0;
                            Cell c = sheet.get(2 * day + 1, oldLineIndex);
                            // Adds to the existing hours cell instead of writing a new row, so the
                            // label appears once per day.
                            c.setValue(c.getNumber() + timeAdded);
                        }
                    } // end of the while (stop when no jobs left or no time free)
                }
            } // end of else(no weekend) ...
        } while (actual.compare(end) == -1);
        return stopped;
    }

    /**
* finds the earliest date in the document list for this field
*/
    protected Helper getNextDay(DateTime day, CollectionDocument all, String field) {
        DateTime next = null;
        DateTime last = null;
        for (int i = 0; i < all.getDocumentCount(); i++) {
            Document entry = null;
            try {
                entry = application.getDocument(all.getDocumentLink(i));
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
            DateTime actual = entry.dateTimeValue(field);
            if (day == null || actual.compare(day) == 1) {
                if (next == null || actual.compare(next) == -1) {
                    next = actual;
                }
                if (last == null || actual.compare(last) == 1) {
                    last = actual;
                }
            }
        }
        day = next;
        return new Helper(day.compare(last) == 0, day);
    }

    /**
* returns all documents of this collection where date = field
*/
    protected CollectionDocument getAllEntries(DateTime day,
            CollectionDocument all, String field) {
        CollectionDocument retV = new CollectionDocumentImpl(application, "");
        for (int i = 0; i < all.getDocumentCount(); i++) {
            Document entry = null;
            try {
                entry = application.getDocument(all.getDocumentLink(i));
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
            DateTime actual = entry.dateTimeValue(field);
            if (actual.compare(day) == 0) {
                retV.addDocument(entry);
            }
        }
        return retV;
    }

    /**
* returns the next CollectionDocument of jobs by priority
*/
    protected CollectionDocument getNextJobs(Hashtable projectPriority) {
        if (projectPriority == null) {
            return null;
        }
        // getting the valid prioirties
        ServerCollectionManager collectionManager = Server.getServerCollectionManager();
        Collection priority = collectionManager.getCollection("Priority");
        Vector priorityList = new Vector();
        int prioritySize = priority.size();
        for (int priorityIndex = prioritySize; priorityIndex > 0; priorityIndex--) {
            priorityList.addElement(priority.get(priorityIndex - 1).stringValue());
        }
        priorityList.addElement("null");
        // now checking the priorities

        for (int p = 0; p < prioritySize + 1; p++) {
            Hashtable jobPriority = (Hashtable) projectPriority.get((String) priorityList.elementAt(p));
            CollectionDocument c;
            if (jobPriority != null) {
                // The inner bound leaves out the "null" entry, since job priorities always default
                // to a real value in evaluate.
                for (int j = 0; j < prioritySize; j++) {
                    c = (CollectionDocument) jobPriority.get((String) priorityList.elementAt(j));
                    if (c != null) {
                        if (c.getDocumentCount() != 0) {
                            return c;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depends on evaluate having run, because the image is built from the stored parameters and
     * the filled spreadsheet.
     */
    public void format(DocumentWriter output) {
        Text title = new Text(getTitle());
        title.setBold(true);

        output.add(title);
        output.add(new DocumentWriter.Space());

        String filename = ChartUtils.getDefaultImageFileName(parameters);
        // The file is created before the Image element refers to it by the same name.
        setImage(createImage(filename));
        output.add(new Image(filename));

        ChartUtils.addDefaultParameterInfo(this, output);
    }

    public File createImage(String filename) {
        int width = parameters.intValue("Width");
        int rowHeight = 2 * parameters.intValue("LineHeight");
        int textHeight = parameters.intValue("LineHeight");

        SpreadSheet sheet = spreadSheet;
        ImageMaker imageMaker = new ImageMaker();

        int lineCount = 0;
        Collection sortedList = new Collection(application);
        // Worksheet names are sorted so employees appear in a stable order; "default" and
        // "message" hold the date range and the failure lines, so they are skipped.
        for (int i = 0; i < sheet.getWorksheetCount(); i++) {
            String name = sheet.getWorksheetName(i);
            sortedList.add(new Value(name));
        }
        Sorting s = new Sorting(application);
        sortedList.sort(s);

        for (int i = 0; i < sortedList.size(); i++) {
            String name = sortedList.get(i).stringValue();
            if (!(name.equals("default") || name.equals("message"))) {
                sheet.selectWorksheet(name);
                // border around each worksheet
                sheet.setWorksheetProperty("BORDER", "1");
                // Each employee takes one image line per worksheet row, that is, getMaxY()+1
                // lines.
                lineCount += sheet.getMaxY() + 1;
            }
        }
        DateTime begin = new Value(sheet.get("default", 0, 0).getString()).dateTimeValue();
        DateTime end = new Value(sheet.get("default", 1, 0).getString()).dateTimeValue();

        // The height is four text lines for the scale, 2*colors+1 lines for the legend, and one
        // line per bar row. With textHeight 10, 3 colors and 6 rows this gives 40+70+60 = 170
        // pixels.
        int timeScaleHeight = 4 * textHeight;
        int legendHeight = (2 * colors.size() + 1);
        legendHeight *= textHeight;
        if (addExplanationsToLegend) {
            legendHeight += 4 * textHeight;
        }
        imageMaker.createImage(width, timeScaleHeight + legendHeight + lineCount * textHeight, filename);

        TimeLegend employeeList = new TimeLegend(imageMaker, 0, timeScaleHeight, lineCount * textHeight);
        // The name goes on an employee's first line and blank labels fill the rest, so labels stay
        // aligned with the bar rows drawn below.
        int lineCount2 = 0;
        for (int i = 0; i < sortedList.size(); i++) {
            String name = sortedList.get(i).stringValue();
            if (!(name.equals("default") || name.equals("message"))) {
                lineCount2++;
                sheet.selectWorksheet(name);
                employeeList.add(lineCount2, name, -1, 1);
                for (int j = 1; j <= sheet.getMaxY(); j++) {
                    lineCount2++;
                    employeeList.add(lineCount2, "", -1, 1);
                }
            }
        }
        // The label column's width sets the left offset and remaining width of both the time scale
        // and the bars.
        int employeeListWidth = employeeList.calculateWidth();

        // Time Scale
        new TimeScale(application, imageMaker, begin, end, employeeListWidth, -1, width - employeeListWidth, timeScaleHeight);

        // Lines
        TimeLines dataLines = new TimeLines(imageMaker, begin, end,
                employeeListWidth, timeScaleHeight, width - employeeListWidth,
                lineCount * textHeight, false);
        DateTime date, date2;
        Cell cell;
        int line = 0;
        for (int i = 0; i < sortedList.size(); i++) {
            String name = sortedList.get(i).stringValue();
            if (!(name.equals("default") || name.equals("message"))) {
                sheet.selectWorksheet(name);
                for (int y = 0; y <= sheet.getMaxY(); y++) {
                    // for each line
                    line++;
                    date = new DateTime(begin);
                    // The zero-length symbol at begin makes each line exist even when it has no
                    // bars.
                    dataLines.add(new TimeLines.Symbol(null, line,
                            date, 0, 0));
                    // Only the even label columns are read, and each step of 2 advances one day,
                    // matching column 2*day in addToSheet. Each bar spans the whole day, whatever
                    // the hours in the odd column.
                    for (int x = 0; x <= sheet.getMaxX(); x += 2) {
                        // for all days
                        if (x != 0) {
                            date.add(java.util.Calendar.DATE, 1);
                        }
                        date2 = new DateTime(date);
                        date2.add(java.util.Calendar.DATE, 1);
                        // one line
                        cell = sheet.get(x, y);
                        if (cell != null) {
                            dataLines.add(new TimeLines.Line(null, line,
                                    new DateTime(date), date2,
                                    getColor(cell.getString()), 0));
                        }
                    }
                }
            }
        }
        dataLines.draw();
        employeeList.draw();

        // The legend is drawn below the bar rows and lined up with the start of the time scale.
        drawLegend(imageMaker, employeeListWidth, timeScaleHeight + lineCount * textHeight, textHeight);

        // A failed save is only logged, and the File for the name is returned anyway.
        try {
            imageMaker.save();
        } catch (IOException ex) {
            application.log(ex);
        }
        return new File(filename);
    }

    /**
* draws the little rectangle area of the image with colours and explanations
* @param imageMaker the ImageMaker object
* @param x top left corner of the rectangle
* @param y top left corner of the rectangle
*/
    protected void drawLegend(ImageMaker imageMaker, int x, int y,
            int textHeight) {
        // colors
        NiceColors niceColors = new NiceColors();
        // Helpers Text
        for (int i = 0; i < colors.size(); i++) {
            // Each entry moves down two text lines; its square swatch sits one text height above
            // the baseline to the left of its text, and the swatch color index matches the bar
            // color index.
            y += 2 * textHeight;
            imageMaker.setColor(Color.black);
            String color = (String) colors.elementAt(i);
            imageMaker.drawString(color + " " + application.getCaption("Chart", getNote(color)), x + 2 * textHeight, y);
            imageMaker.setColor(niceColors.getColor(i));
            imageMaker.fillRect(x, y - textHeight, textHeight, textHeight);
        }
        // The two footnote lines use the four extra text lines reserved in createImage when this
        // flag is on.
        if (addExplanationsToLegend) {
            y += 2 * textHeight;
            imageMaker.setColor(Color.black);
            imageMaker.drawString("(*1) " + application.getCaption("Chart", "Worked on, but could not be finished in time"), x, y);
            y += 2 * textHeight;
            imageMaker.drawString("(*2) " + application.getCaption("Chart", "Not worked on, could not be finished in time"), x, y);
        }
    }

    /**
* method to get the top project of a project link (recursive)
*/
    protected DocumentLink getTopProject(DocumentLink project) {
        if (project == null) {
            return null;
        }
        if (topProjects.get(project) != null) {
            return (DocumentLink) topProjects.get(project);
        }
        try {
            Document projectDoc = application.getDocument(project);
            if (projectDoc.documentLinkValue("ParentProject") != null) {
                DocumentLink topProject = getTopProject(projectDoc.documentLinkValue("ParentProject"));
                topProjects.put(project, topProject);
            } else {
                topProjects.put(project, project);
            }
        } catch (Exception ex) {
            topProjects.put(project, project);
        }
        return (DocumentLink) topProjects.get(project);
    }

    protected String getNote(String color) {
        return (String) notes.get(color);
    }

    protected void setNote(String color, String note) {
        notes.put(color, note);
    }

    /**
     * Chooses the bar label: the job's display name, the caption of its project, or the caption of
     * its top project. A job without a project is labelled "No Project" in both project modes.
     */
    protected String getColorName(Document job) {
        String colorName = "";
        switch (colorCode) {
            case COLOR_JOB:
                colorName = job.getDisplayName();
                break;
            case COLOR_PROJECT:
                DocumentLink projectLink = job.documentLinkValue("Project");
                if (projectLink == null) {
                    colorName = application.getCaption("Chart", "No Project");
                } else {
                    colorName = application.getCaption(projectLink, true);
                }
                break;
            case COLOR_TOPPROJECT:
                projectLink = getTopProject(job.documentLinkValue("Project"));
                if (projectLink == null) {
                    colorName = application.getCaption("Chart", "No Project");
                } else {
                    colorName = application.getCaption(projectLink, true);
                }
                break;
            default:
                colorName = job.getDisplayName();
                break;
        }
        return colorName;
    }

    /**
     * Registers the runtime class, so a subclass registers itself, under both the capacity and
     * employee chart groups with the same action name.
     */
    public void registerChart() {
        ChartRegistry.registerChart("CapacityChart", "PerformProducingChart", this.getClass());
        ChartRegistry.registerChart("EmployeeChart", "PerformProducingChart", this.getClass());
    }
}
