/*
 * Builds a worksheet that accounts for employees' hours over a date range, grouped by cost center
 * and then by employee. evaluate(Document, ChartResult) gathers projects, units, employees, jobs,
 * time trackings and working times through CostCenterChart. classifyTimeTrackings and
 * classifyWorkingTimes then fold them into costCenterMap, determineRelevantEmployees adds active
 * employees who have no bookings, and fetchHolidays fills holidayHashtable. evaluate(SpreadSheet)
 * writes three blocks per cost center from that shared state: a summary, hours per project or
 * absence, and a day-by-day detail. The fields start and endInclusive must be set before any
 * classification, because planned time is computed from them.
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
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * All the tracked Times sorted by Costcenter and employee.
 */

public class CostCenterChart_EmployeeAccounting
  extends AbstractProjectileChart {

  /**
   * Localized caption used as the key for an employee's summed project hours in the per-employee
   * sum map, so the key text depends on the application's language.
   */
  protected String PROJECT_TIMES;
  /**
   * Localized caption used as the key for an employee's planned hours in the same sum map as
   * PROJECT_TIMES.
   */
  protected String PLANNED_TIMES;
  /**
   * Read from the "Start" parameter; first day of the range and the starting point of the daily
   * detail loop.
   */
  protected DateTime start;
  protected DateTime end;
  /**
   * End plus one day, used as an exclusive upper bound both for getAvailableTime and for the daily
   * loop, so the End day itself is still included.
   */
  protected DateTime endInclusive;
  /**
   * Sorted by cost center string; each value is a TreeMap[3]: [0] employee name to a TreeMap of
   * caption to summed Value, [1] employee name to a TreeMap of project or absence name to hours,
   * [2] employee name to a TreeMap of date to a Vector of Entry.
   */
  protected TreeMap costCenterMap;
  /**
   * Cache from a time tracking's "Job" string to the job Document, filled by getJob.
   */
  protected Hashtable jobForTimeTracking;
  /**
   * Cache from a time tracking's "Job" string to the job's employee Document, filled by
   * getEmployee.
   */
  protected Hashtable employeeForTimeTracking;
  /**
   * Cache from a time tracking's "Job" string to the job's project Document, filled by getProject.
   */
  protected Hashtable projectForJob;
  /**
   * Key : Date string of a holiday.
   * Value : Arbitrary.
   */
  protected Hashtable holidayHashtable;
  /**
   * Cache of planned hours keyed by employee.getDisplayName(); only classifyTimeTrackings reads or
   * fills it.
   */
  protected Hashtable employeePlannedTimes;
  /**
   * Accumulates project managers, team members and selected employees in
   * determineRelevantEmployees.
   */
  protected Collection relevantEmployees;
  /**
   * True when the "Presence" collection holds the value "SpareTimeCompensation"; it adds a column
   * in addColumns and an extra line per employee in the project block.
   */
  protected boolean hasSpareTimeComp;

  /**
   * Constructor.
   */
  public CostCenterChart_EmployeeAccounting() {
  }

  /**
   * Constructor.
   */
  public CostCenterChart_EmployeeAccounting(Application application) {

    // Passes the chart's name to the base class.
    super(application, "CostCenterChart_EmployeeAccounting");

    // Only this constructor creates the containers and captions; the no-argument constructor
    // leaves every field at its default.
    costCenterMap = new TreeMap();
    jobForTimeTracking = new Hashtable();
    employeeForTimeTracking = new Hashtable();
    projectForJob = new Hashtable();
    holidayHashtable = new Hashtable();
    employeePlannedTimes = new Hashtable();

    // These captions are used as map keys both when the maps are filled and when they are read, so
    // both sides depend on getCaption returning the same strings.
    PROJECT_TIMES = application.getCaption("Chart", "Project times");
    PLANNED_TIMES = application.getCaption("Chart", "Planned Time(h)");

    relevantEmployees = new Collection(application);

    // The optional spare-time column exists only when the installation's Presence collection
    // defines that value.
    Collection presence = application.getCollectionManager().getCollection("Presence");
    hasSpareTimeComp = presence.contains(new Value("SpareTimeCompensation"));
  }

  /**
   * Sets up the columns of the chart.
   */
  protected void addColumns() {

    /*
     * The order of the lines determines the order in which they appear in the rendered
     * worksheet.
     */
    int x = 0;
    // The column names given here are the keys later passed to setFieldValue, so any rename must
    // be made in both places.
    addColumn("default", x++, "Employee", new TemplateBasedValueFormat());
    addColumn("default", x++, "Planned Time", new TemplateBasedValueFormat());
    addColumn("default", x++, "Project Times (h)", new TemplateBasedValueFormat());
    addColumn("default", x++, "Sickness (h)", new TemplateBasedValueFormat());
    addColumn("default", x++, "Vacation (h)", new TemplateBasedValueFormat());
    // With spare-time compensation the columns run 0 to 7; without it "Time Unaccounted For (h)"
    // moves to index 5 and "Project Quota" to index 6.
    if (hasSpareTimeComp) {
      addColumn("default", x++, "SpareTimeCompensation (h)", new TemplateBasedValueFormat());
    }
    addColumn("default", x++, "Time Unaccounted For (h)", new TemplateBasedValueFormat());
    // The quota cells are filled with preformatted strings that end in "%".
    addColumn("default", x++, "Project Quota", new DoubleFormat());
  }

  /**
   * Evaluates the chart for the given parameters.
   */
  public boolean evaluate(Document parameters, ChartResult result) {

    // Shared Projectile helper, used below to widen the project selection to whole project trees.
    Projectile projectile = (Projectile)application.getData("Projectile");

    // Columns must exist before evaluate(SpreadSheet) writes any field values.
    addColumns();

    // Retrieve parameters and add one day to the end
    start = parameters.dateValue("Start");
    end = parameters.dateValue("End");
    // A copy, so that end keeps the day that was entered; an End of day D gives endInclusive D+1.
    endInclusive = new DateTime(end);
    endInclusive.add(Calendar.DAY_OF_YEAR, 1);

    SpreadSheet s = spreadSheet;
    s.setWorksheetProperty("BORDER", "1");

    // Project selection from the parameters; the two expansion steps below are skipped when it is
    // null.
    CollectionDocument projects = CostCenterChart.getProjects(
        application, parameters, false);

    if (projects != null) {
      // Reduces the selection to top projects, and the next step adds their sub-projects, so every
      // project in each selected tree is covered.
      projects = projectile.getTopProjects(projects);
    }
    if (projects != null) {
      projects = projectile.addSubProjects(projects);
    }

    CollectionDocument units = CostCenterChart.getUnits(
        application, parameters);

    // Employees are narrowed by the selected units.
    CollectionDocument employees = CostCenterChart.getEmployees(
        application, parameters, units, true);

    // Jobs link the selected projects and employees; only time trackings on these jobs are
    // fetched.
    CollectionDocument jobs = CostCenterChart.getJobs(
        application, parameters, projects, employees);

    CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(
        application, parameters, jobs);

    // Working times carry the absences (presence values) of the selected employees.
    CollectionDocument workingTimes = CostCenterChart.getWorkingTimes(
        application, parameters, employees);

    // Order matters: both classify steps must run before determineRelevantEmployees, which adds an
    // employee only when no sum entry exists yet, so it never overwrites booked totals.
    classifyTimeTrackings(timeTrackings);

    classifyWorkingTimes(workingTimes);

    determineRelevantEmployees(projects, employees);

    // Holidays must be loaded before the worksheet is written, because the daily loop reads
    // holidayHashtable.
    fetchHolidays(start, end);

    evaluate(s);

    // Headers are generated after all rows have been written.
    generateColumnHeaders();

    return true;
  }

  /**
   * Writes the collected data per cost center into the worksheet.
   */
  protected void evaluate(SpreadSheet sheet) {

    sheet.selectWorksheet("default");
    // Writing continues below whatever rows the worksheet already holds.
    int row = sheet.getMaxY();

    // Iterate through CostCenters
    for (Iterator iteratorCost = costCenterMap.keySet().iterator(); iteratorCost.hasNext();) {
      String costCenterName = (String)iteratorCost.next();

      Cell cell = new Cell(application.getCaption("Chart", "CostCenter") +
                           ": " + costCenterName);
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Employee", row, cell);

      // Leaves one empty row between the cost center heading and the summary rows.
      row++;
      row++;

      // All the information for a certain cost center
      TreeMap[] map = (TreeMap[]) (costCenterMap.get(costCenterName));
      // Index 0 feeds the summary block, 1 the project block and 2 the daily detail block.
      TreeMap employeeSumMap = map[0];
      TreeMap employeeProjectMap = map[1];
      TreeMap employeeDetailMap = map[2];

      // The sums for a costcenter
      double plannedTimeSum = 0.0;
      double projectTimeSum = 0.0;
      double holidaySum = 0.0;
      double sicknessSum = 0.0;
      double spareTimeCompSum = 0.0;
      double timeUnaccountedForSum = 0.0;

      // Iterate through the sums for a costcenter
      for (Iterator iteratorGen = employeeSumMap.keySet().iterator(); iteratorGen.hasNext();) {
        String employeeName = (String)iteratorGen.next();

        // the defaults for the employee
        double plannedTime = 0.0;
        double projectTime = 0.0;
        double holiday = 0.0;
        double sickness = 0.0;
        double spareTimeComp = 0.0;

        TreeMap times = (TreeMap) (employeeSumMap.get(employeeName));
        if (times != null) {
          if (times.containsKey(PLANNED_TIMES)) {
            plannedTime = ((Value) times.get(PLANNED_TIMES)).doubleValue();
          }
          if (times.containsKey(PROJECT_TIMES)) {
            projectTime = ((Value) times.get(PROJECT_TIMES)).doubleValue();
          }
          // These keys match only when classifyWorkingTimes produced the same caption from the
          // Presence values "Holyday", "Sickness" or "SpareTimeCompensation"; any other absence
          // does not appear in these columns.
          String holidayName = application.getCaption("Value.Presence", "Holyday");
          if (times.containsKey(holidayName)) {
            holiday = ((Value) times.get(holidayName)).doubleValue();
          }
          String sicknessName = application.getCaption("Value.Presence", "Sickness");
          if (times.containsKey(sicknessName)) {
            sickness = ((Value) times.get(sicknessName)).doubleValue();
          }
          String spareTimeCompName =
            application.getCaption("Value.Presence", "SpareTimeCompensation");
          if (times.containsKey(spareTimeCompName)) {
            spareTimeComp = ((Value) times.get(spareTimeCompName)).doubleValue();
          }
        }
        setFieldValue("Employee", row, employeeName);
        cell = new Cell(StringUtils.printPrecision(plannedTime, 2));
        plannedTimeSum = plannedTimeSum + plannedTime;
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Planned Time", row, cell);
        cell = new Cell(StringUtils.printPrecision(projectTime, 2));
        projectTimeSum = projectTimeSum + projectTime;
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Project Times (h)", row, cell);
        cell = new Cell(StringUtils.printPrecision(sickness, 2));
        holidaySum = holidaySum + holiday;
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Sickness (h)", row, cell);
        cell = new Cell(StringUtils.printPrecision(holiday, 2));
        sicknessSum = sicknessSum + sickness;
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Vacation (h)", row, cell);
        cell = new Cell(StringUtils.printPrecision(spareTimeComp, 2));
        spareTimeCompSum = spareTimeCompSum + spareTimeComp;
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("SpareTimeCompensation (h)", row, cell);
        // Spare-time compensation is not subtracted. Example: planned 160, project 120, sickness
        // 8, holiday 16 gives 16; booking more than planned gives a negative value.
        double timeUnaccounted = plannedTime - (projectTime + sickness + holiday);
        cell = new Cell(StringUtils.printPrecision(timeUnaccounted, 2));
        timeUnaccountedForSum = timeUnaccountedForSum + timeUnaccounted;
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Time Unaccounted For (h)", row, cell);
        // Quota defaults to 100% when no time is planned, which avoids division by zero; for
        // example, project 120 of planned 160 gives 75.00%.
        double percent = 100.0;
        if (plannedTime > 0) {
          percent = (projectTime * 100.0) / plannedTime;
        }
        cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Project Quota", row, cell);
        row++;
      }

      // Bold total row for the cost center, built from the sums accumulated in the loop above.
      cell = new Cell(application.getCaption("Chart", "Total"));
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Employee", row, cell);
      cell = new Cell(StringUtils.printPrecision(plannedTimeSum, 2));
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("ALIGN", "RIGHT");
      setFieldValue("Planned Time", row, cell);
      cell = new Cell(StringUtils.printPrecision(projectTimeSum, 2));
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("ALIGN", "RIGHT");
      setFieldValue("Project Times (h)", row, cell);
      cell = new Cell(StringUtils.printPrecision(sicknessSum, 2));
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("ALIGN", "RIGHT");
      setFieldValue("Sickness (h)", row, cell);
      cell = new Cell(StringUtils.printPrecision(holidaySum, 2));
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Vacation (h)", row, cell);
      cell = new Cell(StringUtils.printPrecision(spareTimeCompSum, 2));
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("SpareTimeCompensation (h)", row, cell);
      cell = new Cell(StringUtils.printPrecision(timeUnaccountedForSum, 2));
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("ALIGN", "RIGHT");
      setFieldValue("Time Unaccounted For (h)", row, cell);
      // The total quota comes from the summed hours, not from an average of quotas: 80 of 160 plus
      // 160 of 160 gives 240 of 320, so 75%, not the 75% average by chance for other inputs.
      double percent = 100.0;
      if (plannedTimeSum > 0) {
        percent = (projectTimeSum * 100.0) / plannedTimeSum;
      }
      cell = new Cell(StringUtils.printPrecision(percent, 2) + "%");
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Project Quota", row, cell);
      row++;

      // Project block: for each employee, one line per project, then holiday, sickness and
      // (optionally) spare time, then a total, all in the "Planned Time" column.
      row++;
      String holidayName = application.getCaption("Value.Presence", "Holyday");
      String sicknessName = application.getCaption("Value.Presence", "Sickness");
      String spareTimeCompName = application.getCaption("Value.Presence", "SpareTimeCompensation");
      // Only employees with entries in map[1] appear here; determineRelevantEmployees adds to
      // map[1] only when it creates a new cost center.
      for (Iterator iteratorGen1 = employeeProjectMap.keySet().iterator(); iteratorGen1.hasNext();) {
        String employeeName = (String)iteratorGen1.next();
        cell = new Cell(employeeName);
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Employee", row, cell);
        row++;

        double holiday = 0.0;
        double sickness = 0.0;
        double spareTimeComp = 0.0;
        double sum = 0.0;

        // The map can be empty for an employee who has no bookings, in which case only zero lines
        // and a zero total are written.
        TreeMap times = (TreeMap) (employeeProjectMap.get(employeeName));
        if (times.containsKey(holidayName)) {
          holiday = ((Value) times.get(holidayName)).doubleValue();
        }
        if (times.containsKey(sicknessName)) {
          sickness = ((Value) times.get(sicknessName)).doubleValue();
        }
        if (times.containsKey(spareTimeCompName)) {
          spareTimeComp = ((Value) times.get(spareTimeCompName)).doubleValue();
        }
        // The employee total adds holiday, sickness and every project, but not spare-time
        // compensation.
        sum = sum + holiday;
        sum = sum + sickness;

        // this is for all the projects of an employee
        for (Iterator iteratorPro = times.keySet().iterator(); iteratorPro.hasNext();) {
          String projectName = (String)iteratorPro.next();
          if (!projectName.equals(holidayName) &&
              !projectName.equals(sicknessName) &&
              !projectName.equals(spareTimeCompName)) {

            double hours = ((Value) times.get(projectName)).doubleValue();
            sum = sum + hours;
            setFieldValue("Employee", row, projectName);
            cell = new Cell(StringUtils.printPrecision(hours, 2));
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue("Planned Time", row, cell);
            row++;
          }
        }

        // Holiday and sickness lines are written even when they are zero, so each employee's block
        // has the same shape.
        setFieldValue("Employee", row, holidayName);
        cell = new Cell(StringUtils.printPrecision(holiday, 2));
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Planned Time", row, cell);
        row++;
        setFieldValue("Employee", row, sicknessName);
        cell = new Cell(StringUtils.printPrecision(sickness, 2));
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Planned Time", row, cell);
        row++;
        if (hasSpareTimeComp) {
          setFieldValue("Employee", row, spareTimeCompName);
          cell = new Cell(StringUtils.printPrecision(spareTimeComp, 2));
          cell.setProperty("ALIGN", "RIGHT");
          setFieldValue("Planned Time", row, cell);
          row++;
        }
        cell = new Cell(application.getCaption("Chart", "Total") + " " + employeeName);
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Employee", row, cell);
        cell = new Cell(StringUtils.printPrecision(sum, 2));
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Planned Time", row, cell);

        row++;
        row++;
      }

      // Daily detail block; its header reuses columns: "Planned Time" holds the date, "Sickness
      // (h)" the tracked time and "Vacation (h)" the note.
      for (Iterator iteratorGen2 = employeeDetailMap.keySet().iterator(); iteratorGen2.hasNext();) {
        String employeeName = (String)iteratorGen2.next();


        String sheetName = application.getCaption("Chart",
                                                  "Weekly/(monthly) overview");
        cell = new Cell(sheetName + " " + employeeName);
        cell.setProperty("FONT.STYLE", "BOLD");

        setFieldValue("Employee", row, cell);

        cell = new Cell(application.getCaption("Chart", "Date"));
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Planned Time", row, cell);
        // Spaces keep this header cell from being empty.
        setFieldValue("Project Times (h)",row,"           ");
        cell = new Cell(application.getCaption("Chart", "Tracked Time"));
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Sickness (h)", row, cell);
        cell = new Cell(application.getCaption("Chart", "Note"));
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Vacation (h)", row, cell);

        row++;
        row++;

        double daysSum = 0.0;
        TreeMap days = (TreeMap) (employeeDetailMap.get(employeeName));

        // Walks every calendar day from start to end inclusive; with Start on day 1 and End on day
        // 7 there are seven rows, weekends included.
        DateTime step = new DateTime(start);
        while (step.compare(endInclusive) < 0) {
          setFieldValue("Employee", row, getWeekDay(step));
          setFieldValue("Planned Time", row, step.getDateString());

          // Holiday dates are matched by date string, in the same form that fetchHolidays stores.
          if (holidayHashtable.containsKey(step.getDateString())) {
            setFieldValue("Project Times (h)", row,
                          application.getCaption("Chart", "Holiday"));
            cell = new Cell(StringUtils.printPrecision(0.0, 2));
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue("Sickness (h)", row, cell);
          }

          // Entries are found only when the stored date compares equal to step in the TreeMap.
          if (days.containsKey(step)) {

            Vector entries = (Vector) days.get(step);
            // Reset per day so that each day gets its own total.
            daysSum = 0.0;
            for (int index = 0; index < entries.size(); index++) {
              Entry entry = (Entry) entries.elementAt(index);
              String name = entry.name;
              double time = entry.time;
              String note = entry.note;
              // Spare-time compensation is listed but left out of the day total, as in the
              // employee total.
              if (!name.equals(application.getCaption("Value.Presence", "SpareTimeCompensation"))) {
                daysSum = daysSum + time;
              }
              // The first entry shares the row with the weekday and date; each further entry takes
              // a new row.
              if (index > 0) {
                row ++;
              }
              setFieldValue("Project Times (h)", row, name);
              cell = new Cell(StringUtils.printPrecision(time, 2));
              cell.setProperty("ALIGN", "RIGHT");
              setFieldValue("Sickness (h)", row, cell);
              setFieldValue("Vacation (h)", row, note);
            }

            // Bold day-total row follows the entries of that day.
            row++;
            cell = new Cell(application.getCaption("Chart", "Total") + ": " +
                            step.getDateString());
            cell.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Project Times (h)", row, cell);
            cell = new Cell(StringUtils.printPrecision(daysSum, 2));
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Sickness (h)", row, cell);
          }
          row++;
          // Advances step in place; the loop ends once step reaches endInclusive.
          step.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Blank row between employees' detail blocks.
        row++;
      }
    }
  }

  /**
   * Filling the dataStructures and generating all the sub-dataStructures.
   */
  protected void classifyTimeTrackings(CollectionDocument timeTrackings) {

    // Each link is resolved to a document; access or lookup failures are reported and that
    // tracking is skipped.
    for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
      Value ttValue = timeTrackings.getCollection().get(ttIndex);
      Document timeTracking = null;
      try {
        timeTracking = application.getDocument(ttValue.documentLinkValue());
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }
      catch (DataNotFoundException ex) {
        application.handleException(ex);
      }
      if (timeTracking != null) {
        Document employee = null;
        Document job = null;
        Document project = null;

        // The three lookups share caches keyed by the tracking's "Job" string, so each job is
        // resolved only once per chart instance.
        employee = getEmployee(timeTracking);
        job = getJob(timeTracking);
        project = getProject(timeTracking);

        // determine Strings for all the times needed
        String projectName = null;
        if (project != null) {
          projectName = project.getDisplayName(false);
        }
        // The employee name falls back to an empty string, but a missing employee fails the check
        // below anyway.
        String employeeName = "";
        if (employee != null) {
          employeeName = employee.getDisplayName(false);
        }
        // Stays null when the employee has no cost center, which excludes the tracking from the
        // chart.
        String costCenterName = null;
        if (employee != null && !employee.getValue("CostCenter").isNull()) {
          costCenterName = employee.stringValue("CostCenter");
        }

        DateTime date = new DateTime(timeTracking.dateValue("Date"));
        double time = getTime(timeTracking);

        // the normal case -> there is enough data
        if (employee != null &&
            job != null &&
            project != null &&
            costCenterName != null &&
            time > 0.0) {

          // a cache for availableTimes
          // we add the planned time from the whole EmployeeTimePeriod
          double plannedTime = 0.0;
          // Planned time is computed once per employee over start..endInclusive and cached,
          // because getAvailableTime would otherwise run for every tracking.
          Value plannedTimeValue =
            (Value) (employeePlannedTimes.get(employee.getDisplayName()));
          if ( plannedTimeValue == null) {
            Employee empUtil = new Employee(employee);
            plannedTime = empUtil.getAvailableTime(start, endInclusive);
            employeePlannedTimes.put(employee.getDisplayName(),
                                     new Value(plannedTime));
          }
          else {
            plannedTime = plannedTimeValue.doubleValue();
          }

          // The detail line shows the project name, the hours and the tracking's note.
          Entry entry = new Entry(projectName, time, timeTracking.stringValue("Note"));

          // The first tracking for a cost center creates all three maps and seeds them with this
          // tracking.
          if (!costCenterMap.containsKey(costCenterName)) {
            TreeMap[] map = new TreeMap[3];
            TreeMap employeeSumMap = new TreeMap();
            TreeMap employeeProjectMap = new TreeMap();
            TreeMap employeeDetailMap = new TreeMap();
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;

            TreeMap times = new TreeMap();
            times.put(PROJECT_TIMES, new Value(time));
            times.put(PLANNED_TIMES, new Value(plannedTime));
            employeeSumMap.put(employeeName, times);

            times = new TreeMap();
            times.put(projectName, new Value(time));
            employeeProjectMap.put(employeeName, times);

            Vector entries = new Vector();
            entries.addElement(entry);
            TreeMap days = new TreeMap();
            days.put(date, entries);
            employeeDetailMap.put(employeeName, days);

            costCenterMap.put(costCenterName, map);
          }
          // costcenter is already there
          else {
            TreeMap[] map = (TreeMap[]) (costCenterMap.get(costCenterName));
            TreeMap employeeSumMap = map[0];
            TreeMap employeeProjectMap = map[1];
            TreeMap employeeDetailMap = map[2];

            // is employee already there ?
            if (!employeeSumMap.containsKey(employeeName)) {
              TreeMap times = new TreeMap();
              times.put(PROJECT_TIMES, new Value(time));
              times.put(PLANNED_TIMES, new Value(plannedTime));
              employeeSumMap.put(employeeName, times);
            }
            // employee is already there
            else {
              TreeMap times = (TreeMap) (employeeSumMap.get(employeeName));
              if (!times.containsKey(PROJECT_TIMES)) {
                times.put(PROJECT_TIMES, new Value(time));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              }
              else {
                // Adds the hours to the running total; for example, 3.5 stored plus 4 gives 7.5.
                double sum = ((Value) times.get(PROJECT_TIMES)).doubleValue();
                sum = sum + time;
                times.put(PROJECT_TIMES, new Value(sum));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              }
            }

            // Sums hours per project for the project block, using the same pattern as the sum map.
            if (!employeeProjectMap.containsKey(employeeName)) {
              TreeMap times = new TreeMap();
              times.put(projectName, new Value(time));
              employeeProjectMap.put(employeeName, times);
            }
            else {
              TreeMap times = (TreeMap) (employeeProjectMap.get(employeeName));
              if (!times.containsKey(projectName)) {
                times.put(projectName, new Value(time));
                employeeProjectMap.put(employeeName, times);
              }
              else {
                double sum = ((Value) times.get(projectName)).doubleValue();
                sum = sum + time;
                times.put(projectName, new Value(sum));
                employeeProjectMap.put(employeeName, times);
              }
            }

            // Adds the entry to the list for its date, keeping the order in which trackings
            // arrive.
            if (!employeeDetailMap.containsKey(employeeName)) {
              Vector entries = new Vector();
              entries.addElement(entry);
              TreeMap days = new TreeMap();
              days.put(date, entries);
              employeeDetailMap.put(employeeName, days);
            }
            else {
              TreeMap days = (TreeMap) (employeeDetailMap.get(employeeName));
              if (!days.containsKey(date)) {
                Vector entries = new Vector();
                entries.addElement(entry);
                days.put(date, entries);
                employeeDetailMap.put(employeeName, days);
              }
              else {
                Vector entries = (Vector) (days.get(date));
                entries.addElement(entry);
                days.put(date, entries);
                employeeDetailMap.put(employeeName, days);
              }
            }
            // The maps were changed in place; storing them again leaves the same objects in
            // costCenterMap.
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;
            costCenterMap.put(costCenterName, map);
          }
        }
      }
    }
  }

  /**
   * Adds the absences recorded in the working times to the dataStructures.
   */
  protected void classifyWorkingTimes(CollectionDocument workingTimes) {

    // Works like classifyTimeTrackings, but the key in the sum and project maps is the absence
    // caption instead of PROJECT_TIMES or a project name.
    for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++) {
      Value wtValue = workingTimes.getCollection().get(wtIndex);
      Document workingTime = null;
      try {
        workingTime = application.getDocument(wtValue.documentLinkValue());
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }
      catch (DataNotFoundException ex) {
        application.handleException(ex);
      }

      if (workingTime != null) {
        Document employee = null;
        Document job = null;
        Document project = null;

        // Working times link the employee directly, so no job is involved.
        employee = employeeFromWorkingTime(workingTime);

        if (employee != null) {

          // determine Strings for all the times needed
          String employeeName = "";
          if (employee != null) {
            employeeName = employee.getDisplayName(false);
          }

          String costCenterName = null;
          // Working times whose employee has no cost center are skipped by the check below.
          if (!employee.getValue("CostCenter").isNull()) {
            costCenterName = employee.stringValue("CostCenter");
          }

          String absenceName = null;
          // The stored Presence value is turned into its caption; working times without a Presence
          // value are ignored.
          if (!workingTime.getValue("Presence").isNull()) {
            absenceName = application.getCaption("Value.Presence",
                                                 workingTime.stringValue("Presence"));
          }

          DateTime date = new DateTime(workingTime.dateValue("Date"));
          // Unlike trackings, durations are not filtered for being positive.
          double time = workingTime.doubleValue("Duration");

          // the normal case -> there is enough data
          if (employee != null &&
              absenceName != null &&
              costCenterName != null) {

            Employee empUtil = new Employee(employee);
            // Planned time is recomputed for each working time here instead of being read from
            // employeePlannedTimes.
            double plannedTime = empUtil.getAvailableTime(start, endInclusive);

            Entry entry = new Entry(absenceName, time, "");

            if (!costCenterMap.containsKey(costCenterName)) {
              TreeMap[] map = new TreeMap[3];
              TreeMap employeeSumMap = new TreeMap();
              TreeMap employeeProjectMap = new TreeMap();
              TreeMap employeeDetailMap = new TreeMap();
              map[0] = employeeSumMap;
              map[1] = employeeProjectMap;
              map[2] = employeeDetailMap;

              TreeMap times = new TreeMap();
              times.put(absenceName, new Value(time));
              times.put(PLANNED_TIMES, new Value(plannedTime));
              employeeSumMap.put(employeeName, times);

              times = new TreeMap();
              times.put(absenceName, new Value(time));
              employeeProjectMap.put(employeeName, times);

              Vector entries = new Vector();
              entries.addElement(entry);
              TreeMap days = new TreeMap();
              days.put(date, entries);
              employeeDetailMap.put(employeeName, days);

              costCenterMap.put(costCenterName, map);
            }
            // costcenter is already there
            else {
              TreeMap[] map = (TreeMap[]) (costCenterMap.get(costCenterName));
              TreeMap employeeSumMap = map[0];
              TreeMap employeeProjectMap = map[1];
              TreeMap employeeDetailMap = map[2];

              // is employee already there ?
              if (!employeeSumMap.containsKey(employeeName)) {
                TreeMap times = new TreeMap();
                times.put(absenceName, new Value(time));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              }
              // employee is already there
              else {
                TreeMap times = (TreeMap) (employeeSumMap.get(employeeName));
                // PLANNED_TIMES is rewritten each time with the value for the same range, so it
                // stays the same.
                if (!times.containsKey(absenceName)) {
                  times.put(absenceName, new Value(time));
                  times.put(PLANNED_TIMES, new Value(plannedTime));
                  employeeSumMap.put(employeeName, times);
                }
                else {
                  double sum = ((Value) times.get(absenceName)).doubleValue();
                  sum = sum + time;
                  times.put(absenceName, new Value(sum));
                  times.put(PLANNED_TIMES, new Value(plannedTime));
                  employeeSumMap.put(employeeName, times);
                }
              }

              // Absences are stored next to projects in map[1]; the project block later separates
              // them by caption.
              if (!employeeProjectMap.containsKey(employeeName)) {
                TreeMap times = new TreeMap();
                times.put(absenceName, new Value(time));
                employeeProjectMap.put(employeeName, times);
              }
              else {
                TreeMap times = (TreeMap) (employeeProjectMap.get(employeeName));
                if (!times.containsKey(absenceName)) {
                  times.put(absenceName, new Value(time));
                  employeeProjectMap.put(employeeName, times);
                }
                else {
                  double sum = ((Value) times.get(absenceName)).doubleValue();
                  sum = sum + time;
                  times.put(absenceName, new Value(sum));
                  employeeProjectMap.put(employeeName, times);
                }
              }

              // Absences show up in the daily detail with an empty note.
              if (!employeeDetailMap.containsKey(employeeName)) {
                Vector entries = new Vector();
                entries.addElement(entry);
                TreeMap days = new TreeMap();
                days.put(date, entries);
                employeeDetailMap.put(employeeName, days);
              }
              else {
                TreeMap days = (TreeMap) (employeeDetailMap.get(employeeName));
                if (!days.containsKey(date)) {
                  Vector entries = new Vector();
                  entries.addElement(entry);
                  days.put(date, entries);
                  employeeDetailMap.put(employeeName, days);
                }
                else {
                  Vector entries = (Vector) (days.get(date));
                  entries.addElement(entry);
                  days.put(date, entries);
                  employeeDetailMap.put(employeeName, days);
                }
              }
              map[0] = employeeSumMap;
              map[1] = employeeProjectMap;
              map[2] = employeeDetailMap;
              costCenterMap.put(costCenterName, map);
            }
          }
        }
      }
    }
  }

  //=============================================================================================
  // The getXXX-helper-methods
  //=============================================================================================

  /**
   * Returns the employee of the time tracking's job, cached per job key.
   */
  protected Document getEmployee(Document timeTracking) {

    Document employee = null;
    // The "Job" string serves as the cache key.
    String jobKey = timeTracking.stringValue("Job");

    // in cache ?
    if (jobKey != null && employeeForTimeTracking.containsKey(jobKey)) {
      employee = (Document) (employeeForTimeTracking.get(jobKey));
    }

    // not in cache ?
    else {

      Value temp = null;
      // On a cache miss, the TimeTracking helper resolves the job, and the employee is read from
      // the job's "Employee" link.
      TimeTracking ttUtil = new TimeTracking(timeTracking);
      Document job = null;
      job = ttUtil.getJob();
      if (job != null) {
        temp = job.getValue("Employee");
      }

      if (temp != null && !temp.isNull()) {
        try {
          employee = application.getDocument(temp.documentLinkValue());
        }
        catch (AccessException ex) {
          application.handleException(ex);
        }
        catch (DataNotFoundException ex) {
          application.handleException(ex);
        }
        // Only successful lookups are cached, so a failed lookup is tried again for the next
        // tracking on the same job.
        if (employee != null) {
          employeeForTimeTracking.put(jobKey, employee);
        }
      }
    }
    return employee;
  }

  /**
   * Returns the job of the time tracking, cached per job key.
   */
  protected Document getJob(Document timeTracking) {

    Document job = null;
    String jobKey = null;
    // The key stays null when "Job" is empty; the job is then resolved each time and never cached.
    if (!timeTracking.getValue("Job").isNull()) {
      jobKey = timeTracking.stringValue("Job");
    }
    if (jobKey != null && jobForTimeTracking.containsKey(jobKey)) {
      job = (Document) (jobForTimeTracking.get(jobKey));
    }
    else {
      Value temp = null;
      TimeTracking ttUtil = new TimeTracking(timeTracking);
      job = ttUtil.getJob();
      // Caches the job only when it was found and a key exists.
      if (job != null && jobKey != null) {
        jobForTimeTracking.put(jobKey, job);
      }
    }
    return job;
  }

  /**
   * Returns the project of the time tracking's job, cached per job key.
   */
  protected Document getProject(Document timeTracking) {

    String jobKey = null;

    if (!timeTracking.getValue("Job").isNull()) {
      jobKey = timeTracking.stringValue("Job");
    }
    Document project = null;

    // in cache ?
    if (jobKey != null && projectForJob.containsKey(jobKey)) {
      project = (Document) (projectForJob.get(jobKey));
    }

    // not in cache ?
    else {
      // Goes through getJob, so the job cache is shared.
      Document job = getJob(timeTracking);
      if (job == null) {
        // The problem is reported without throwing, and null is returned, so classifyTimeTrackings
        // drops this tracking.
        application.handleException(new NullPointerException(
            "TimeTracking "
            + timeTracking + " has no job"));

        return null;
      }
      // A job without a "Project" link yields null, and that result is not cached.
      DocumentLink projectLink = job.documentLinkValue("Project");
      if (projectLink == null) {
        return null;
      }
      try {
        project =
          application.getDocument(projectLink);
      }
      catch (Exception ex) {
        // Any failure to load the project is reported, and the project stays null.
        application.handleException(ex);
      }
      if (project != null && jobKey != null) {
        projectForJob.put(jobKey, project);
      }
    }

    return project;
  }

  /**
   * Returns the employee linked in the working time, or null.
   */
  protected Document employeeFromWorkingTime(Document workingTime) {

    Document employee = null;

    // Returns null when the "Employee" link is missing or empty, or when loading the document
    // fails.
    Value temp = workingTime.get("Employee");

    if (temp != null && !temp.isNull()) {
      try {
        employee = application.getDocument(temp.documentLinkValue());
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }
      catch (DataNotFoundException ex) {
        application.handleException(ex);
      }
    }
    return employee;
  }

  /**
   * Returns the tracked time of the time tracking.
   */
  protected double getTime(Document timeTracking) {

    // The tracking's "Time" value, read as hours; classifyTimeTrackings ignores results that are
    // not positive.
    Value temp = timeTracking.getValue("Time");
    return temp.doubleValue();
  }

  //=============================================================================================
  // Internal classes
  //=============================================================================================

  /**
   * A single detail line of a day: name, time and note.
   */
  protected class Entry {

    /**
     * Project name or absence caption, shown in the "Project Times (h)" column of the daily
     * detail.
     */
    public String name;
    /**
     * Hours, added to the day total unless the name is the spare-time caption.
     */
    public double time;
    /**
     * Tracking note, or empty for absences.
     */
    public String note;

    public Entry(String name, double time, String note) {

      this.name = name;
      this.time = time;
      this.note = note;
    }
  }

  /**
   * Returns the caption of the week day of the given date.
   */
  protected String getWeekDay(DateTime date) {
    // Maps the Calendar day constant to an English name, which is then looked up as a caption key;
    // any other value falls back to "unknown day".
    int day = date.get(Calendar.DAY_OF_WEEK);

    String dayString = "";

    switch (day) {
      case Calendar.SUNDAY:
        dayString = "Sunday"; break;
      case Calendar.MONDAY:
        dayString = "Monday"; break;
      case Calendar.TUESDAY:
        dayString = "Tuesday"; break;
      case Calendar.WEDNESDAY:
        dayString = "Wednesday"; break;
      case Calendar.THURSDAY:
        dayString = "Thursday"; break;
      case Calendar.FRIDAY:
        dayString = "Friday"; break;
      case Calendar.SATURDAY:
        dayString = "Saturday"; break;
      default:
        dayString = "unknown day";
    }

    return application.getCaption("Document", dayString);
  }

  /**
   * Collects the holidays beginning between start and end.
   */
  protected void fetchHolidays(DateTime start, DateTime end) {

    Query query = new Query();
    // Access control is switched off so that every holiday document is found.
    query.setAccessControl(false);
    query.setDocumentType("Holyday");
    // Matches holidays whose DateBegin lies between start and end inclusive; only the begin day is
    // recorded, so a holiday spanning several days marks just its first day.
    query.addQueryExpression(Query.exp("Holyday.DateBegin", ">=", new Value(start)));
    query.addQueryExpression(Query.exp("Holyday.DateBegin", "<=", new Value(end)));

    CollectionDocument result = application.performQuery(query);
    for (int i = 0; i < result.getDocumentCount(); i++) {
      Document holiday = result.getDocument(i);
      // Only the key is read later, by date string; the stored value is never used.
      holidayHashtable.put(holiday.dateValue("DateBegin").getDateString(), "  ");
    }
  }

  /**
   * Collects the project managers, project teams and selected employees and
   * adds every active employee with a cost center to the map, with its planned time.
   */
  protected void determineRelevantEmployees(CollectionDocument projects,
                                            CollectionDocument employees) {

    // Collect all the relevant employees
    if (projects != null) {
      for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {

        Document currentProject = projects.getDocument(projectIndex);
        Collection managers = currentProject.collectionValue("ProjectManagers");
        Collection team = currentProject.collectionValue("ProjectTeam");
        // Managers and team members of every selected project count as relevant, whether or not
        // they booked time.
        relevantEmployees.add(managers, false, (byte) 1);
        relevantEmployees.add(team, false, (byte) 1);
      }
    }

    if (employees != null) {
      for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {

        Document currentEmployee = employees.getDocument(employeeIndex);
        // Selected employees are added as links.
        relevantEmployees.add(new Value(new DocumentLink(currentEmployee)), (byte) 1);
      }
    }

    // Iterate over all employees and initialize map
    for (int employeeIndex = 0; employeeIndex < relevantEmployees.size(); employeeIndex++) {

      DocumentLink employeeLink = relevantEmployees.get(employeeIndex).documentLinkValue();
      // Access control is disabled on the link before the name and document are read.
      employeeLink.setAccessControl(false);
      // Names here come from the link caption, while the classify methods use
      // getDisplayName(false); an employee merges with a booked row only when both give the same
      // string.
      String employeeName = application.getCaption(employeeLink, false);

      Document currentEmployee = null;
      try {
        // Employees that cannot be loaded are silently skipped.
        currentEmployee = application.getDocument(employeeLink);
      }
      catch (DataNotFoundException ex) {
      }
      catch (AccessException ex) {
      }

      // Inactive employees are skipped even when they are listed on a project.
      if (currentEmployee != null && currentEmployee.booleanValue("Active")) {
        String costCenterName = null;

        Employee empUtil = new Employee(currentEmployee);
        double plannedTime = empUtil.getAvailableTime(start, endInclusive);

        if (!currentEmployee.getValue("CostCenter").isNull()) {
          costCenterName = currentEmployee.stringValue("CostCenter");
          if (costCenterName != null) {
            // A cost center seen for the first time gets empty project and detail maps as well, so
            // the employee also appears in the project and daily blocks with zero values.
            if (!costCenterMap.containsKey(costCenterName)) {
              TreeMap[] map = new TreeMap[3];
              TreeMap employeeSumMap = new TreeMap();
              TreeMap employeeProjectMap = new TreeMap();
              TreeMap employeeDetailMap = new TreeMap();
              map[0] = employeeSumMap;
              map[1] = employeeProjectMap;
              map[2] = employeeDetailMap;

              TreeMap times = new TreeMap();
              times.put(PROJECT_TIMES, new Value(0.0));
              times.put(PLANNED_TIMES, new Value(plannedTime));
              employeeSumMap.put(employeeName, times);

              times = new TreeMap();
              employeeProjectMap.put(employeeName, times);

              Vector entries = new Vector();
              TreeMap days = new TreeMap();
              employeeDetailMap.put(employeeName, days);

              costCenterMap.put(costCenterName, map);
            }
            // costcenter is already there
            else {
              TreeMap[] map = (TreeMap[]) (costCenterMap.get(costCenterName));
              TreeMap employeeSumMap = map[0];
              TreeMap employeeProjectMap = map[1];
              TreeMap employeeDetailMap = map[2];

              // is employee already there ?
              if (!employeeSumMap.containsKey(employeeName)) {
                TreeMap times = new TreeMap();
                times.put(PROJECT_TIMES, new Value(0.0));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Writes the title, the worksheet and the parameter info to the output.
   */
  public void format(DocumentWriter output) {

    // Output uses the same "default" worksheet that evaluate filled.
    spreadSheet.selectWorksheet("default");

    Text title = new Text(getTitle());
    // The title is written before the sheet, separated from it by a space element.
    format(title, (byte) 3);
    output.add(title);
    output.add(new DocumentWriter.Space());
    spreadSheet.setWorksheetProperty("BORDER", "1");
    // The first column and the first row get their own formatting levels before the sheet is
    // added.
    format(spreadSheet.selectColumn(0), (byte) 2);
    format(spreadSheet.selectRow(0), (byte) 1);
    output.add(spreadSheet);
    output.add(new DocumentWriter.Space());

    // Appends the standard description of the chart's parameters after the sheet.
    ChartUtils.addDefaultParameterInfo(this, output);
  }

  /**
   * Registers this class in the "CostCenterChart" group under the name
   * "PerformEmployeeAccountingChart".
   */
  public void registerChart() {
    ChartRegistry.registerChart("CostCenterChart",
                                "PerformEmployeeAccountingChart",
                                getClass());
  }
}
