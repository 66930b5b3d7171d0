/*
 * Builds a per-cost-center table of employee hours for the period given by the "Start" and "End"
 * parameters. evaluate(Document, ChartResult) gathers projects, units, employees, jobs, time
 * trackings and working times through CostCenterChart. classifyTimeTrackings and
 * classifyWorkingTimes then sum booked project hours and presence hours into costCenterMap, and
 * determineRelevantEmployees adds zero-hour rows for active employees who have no bookings.
 * evaluate(SpreadSheet) writes one block per cost center with a row per employee, a cost center
 * total and a closing grand total, and format renders the sheet. The maps are filled during
 * evaluate and never cleared in this class, so a second evaluate on the same instance adds to the
 * earlier sums.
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
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * All intermediate results live in the instance fields below, so the methods must run in the order
 * evaluate(Document, ChartResult) calls them.
 */
public class CostCenterChart_EmployeeAccounting_Sum extends AbstractProjectileChart {

	
  /**
   * Captions for project and planned time. They are keys in each employee's time map next to the
   * presence captions written by classifyWorkingTimes, so they must differ from those captions for
   * the sums to stay apart.
   */
  protected String PROJECT_TIMES;
  protected String PLANNED_TIMES;

  /**
   * start and end come from the parameter document. endInclusive is the day after end and is the
   * upper bound passed to every getAvailableTime call.
   */
  protected DateTime start, end, endInclusive;
  /**
   * Maps each cost center name to a TreeMap[3]: [0] employee name to a time map (caption to Value
   * hours), [1] employee name to hours per project or presence caption, [2] employee name to a map
   * of date to Vector of Entry. Because these are TreeMaps, cost centers and employees are printed
   * in sorted name order.
   */
  protected TreeMap costCenterMap;

	/**
	 * Both caches are keyed by the time tracking's "Job" string value, including
	 * employeeForTimeTracking, so every tracking on the same job reuses one lookup.
	 */
	protected Hashtable jobForTimeTracking, employeeForTimeTracking;
	/**
	 * projectForJob uses the same job key. holidayHashtable maps a date string to a placeholder.
	 * employeePlannedTimes maps getDisplayName() to a Value of planned hours and is filled only by
	 * classifyTimeTrackings.
	 */
	protected Hashtable projectForJob, holidayHashtable, employeePlannedTimes;
	/**
	 * Links to employees taken from the project managers, the project teams and the employee
	 * parameter. determineRelevantEmployees fills it.
	 */
	protected Collection relevantEmployees;

  /**
   * Set in the constructor and read by addColumns to decide whether the spare time compensation
   * column exists.
   */
  protected boolean hasSpareTimeComp;

  /**
   * Leaves every map, caption and the employee collection unset. On such an instance, only code
   * that needs none of them, such as registerChart, which uses only getClass(), can run.
   */
  public CostCenterChart_EmployeeAccounting_Sum () {

  }

  /**
   * Captions are resolved once here, so every later put and get on the time maps uses identical
   * key strings.
   */
  public CostCenterChart_EmployeeAccounting_Sum (Application application) {

    super (application, "CostCenterChart_EmployeeAccounting_Sum");
    costCenterMap = new TreeMap();
    jobForTimeTracking = new Hashtable();
    employeeForTimeTracking = new Hashtable();
    projectForJob = new Hashtable();
		holidayHashtable = new Hashtable();
    employeePlannedTimes = new Hashtable();

    PROJECT_TIMES = application.getCaption ("Chart", "Project times");
    PLANNED_TIMES = application.getCaption ("Chart", "Planned Time(h)");
    relevantEmployees = new Collection (application);
    Collection presence = application.getCollectionManager().getCollection ("Presence");
    // True only when the "Presence" collection offers the value "SpareTimeCompensation".
    hasSpareTimeComp = presence.contains (new Value ("SpareTimeCompensation"));
  }

 	/**
 	 * Column indexes come from x++ in call order. The optional spare time column therefore shifts
 	 * the later columns: with it, "Further Education" is index 6, and without it, index 5.
 	 */
 	protected void addColumns() {

		int x=0;
		addColumn("default", x++, "Employee", new TemplateBasedValueFormat());
		addColumn("default", x++, "Planned Time", new DurationFormat(application));
		addColumn("default", x++, "Project Times (h)", new DurationFormat(application));
		addColumn("default", x++, "Sickness (h)", new DurationFormat(application));
		addColumn("default", x++, "Vacation (h)", new DurationFormat(application));
    if (hasSpareTimeComp) addColumn("default", x++, "SpareTimeCompensation (h)", new TemplateBasedValueFormat());
		addColumn("default", x++, "Further Education", new DurationFormat(application));
		addColumn("default", x++, "Time Unaccounted For (h)", new DurationFormat(application));
		addColumn("default", x++, "Tracking Quota", new DoubleFormat());
		addColumn("default", x++, "Project Quota", new DoubleFormat());
	}

  /**
   * Always returns true. Load failures inside the classify steps are passed to
   * application.handleException, and the affected record is skipped.
   */
  public boolean evaluate (Document parameters, ChartResult result) {

    Projectile projectile = (Projectile)application.getData("Projectile");
  	addColumns();
    start = parameters.dateValue ("Start");
    end = parameters.dateValue ("End");
    // endInclusive starts from end and is moved one day forward. For example, End 31 Jan gives 1
    // Feb as the bound for getAvailableTime.
    endInclusive = new DateTime (end);

    // the day after the end date
    endInclusive.add (Calendar.DAY_OF_YEAR, 1);

    SpreadSheet s = spreadSheet;

    CollectionDocument timeTrackings;

    CollectionDocument employees, projects, units, jobs, workingTimes;
    // If getProjects returns null, the top-project and sub-project steps are skipped and the null
    // goes on to getJobs and determineRelevantEmployees.
    projects = CostCenterChart.getProjects (application, parameters, false);
    if (projects != null) projects = projectile.getTopProjects (projects);
    if (projects != null) projects = projectile.addSubProjects (projects);
    units = CostCenterChart.getUnits (application, parameters);
    employees = CostCenterChart.getEmployees (application, parameters, units, true);
    jobs = CostCenterChart.getJobs (application, parameters, projects, employees);
    timeTrackings = CostCenterChart.getTimeTrackings (application, parameters, jobs);
    workingTimes = CostCenterChart.getWorkingTimes (application, parameters, employees);
    // Time trackings are classified first and working times second, then relevant employees are
    // added. determineRelevantEmployees only inserts employees still missing from costCenterMap,
    // so booked values are kept. All three steps need start and endInclusive, which are set above.
    classifyTimeTrackings (timeTrackings);
    classifyWorkingTimes (workingTimes);
    determineRelevantEmployees (projects, employees);
    fetchHolidays (start, end);
    // Rows are written before generateColumnHeaders runs.
    evaluate (s);
    generateColumnHeaders();

    return true;
  }

  /**
   * Renders the "default" worksheet as a level-3 title, a space, the bordered sheet with column 0
   * and row 0 given their own format levels, another space, and the default parameter info.
   */
  public void format(DocumentWriter output) {

    spreadSheet.selectWorksheet("default");

    Text title = new Text(getTitle());
		format(title, (byte) 3);
		output.add(title);

		output.add( new DocumentWriter.Space() );

    spreadSheet.setWorksheetProperty ("BORDER", "1");

		format( spreadSheet.selectColumn(0), (byte) 2 );
		format( spreadSheet.selectRow(0), (byte) 1 );

		output.add( spreadSheet );

		output.add( new DocumentWriter.Space() );

    ChartUtils.addDefaultParameterInfo (this, output);
  }


	/**
	 * For each cost center it writes a bold heading, a blank row, an "Employee:" label row, one
	 * row per employee, a bold total row and a blank row. A bold grand total row follows the last
	 * cost center.
	 */
	protected void evaluate (SpreadSheet sheet) {

		 sheet.selectWorksheet("default");

     // Writing starts at the sheet's current maximum row, so the table continues below anything
     // already in the worksheet.
     int row = sheet.getMaxY();

		 Cell cost;

     // resulting values needed for the total line
    double plannedTimeOverallSum 				 = 0.0;
    double projectTimeOverallSum         = 0.0;
    double holidayOverallSum             = 0.0;
    double sicknessOverallSum            = 0.0;
    double spareTimeCompOverallSum       = 0.0;
    double educationOverallSum 		   	   = 0.0;
    double timeUnaccountedForOverallSum  = 0.0;

    for (Iterator iteratorCost = costCenterMap.keySet().iterator(); iteratorCost.hasNext();) {

// writing the cost center name and respective columns
      String costCenterName = (String)iteratorCost.next();
      cost = new Cell (application.getCaption ("Chart", "CostCenter") + ": " + costCenterName);
      cost.setProperty ("FONT.STYLE", "BOLD");
      setFieldValue ("Employee", row, cost);
      row++;

      // This second increment leaves an empty row between the heading and the label.
      row++;
      cost = new Cell (application.getCaption ("Chart", "Employee") + ":");
      setFieldValue ("Employee", row, cost);
      row++;

//sets evaluation for respective cost center and individual values
      TreeMap[] map = (TreeMap[])costCenterMap.get(costCenterName);
      TreeMap employeeSumMap 			  = map[0];
      TreeMap employeeProjectMap 			= map[1];
      TreeMap employeeDetailMap 			= map[2];

// resulting values needed for cost center line
      double plannedTimeSum 				 	 = 0.0;
      double projectTimeSum         = 0.0;
      double holidaySum             = 0.0;
      double sicknessSum            = 0.0;
      double spareTimeCompSum       = 0.0;
      double educationSum 		   	   = 0.0;
      double timeUnaccountedForSum  = 0.0;


		  for (Iterator iteratorGen = employeeSumMap.keySet().iterator(); iteratorGen.hasNext();) {

        Cell content;
//gets collected values, sets them to the table and calculates the sums
        String employeeName = (String)iteratorGen.next();

        // Categories without hours keep 0.0, so an employee with no bookings prints 0.00 in each
        // hour column.
        double plannedTime = 0.0;
        double projectTime = 0.0;
        double holiday = 0.0;
        double sickness = 0.0;
        double spareTimeComp = 0.0;
        double education = 0.0;

        TreeMap times = (TreeMap) employeeSumMap.get (employeeName);
        if (times != null) {
          if (times.containsKey(PLANNED_TIMES)) plannedTime = ((Value)times.get(PLANNED_TIMES)).doubleValue();
          if (times.containsKey(PROJECT_TIMES)) projectTime = ((Value)times.get(PROJECT_TIMES)).doubleValue();
          // Captions are looked up under "Value.Presence", the same group classifyWorkingTimes
          // uses for its keys. Presence types with any other caption are summed there but appear
          // in no column here.
          String holidayName = application.getCaption ("Value.Presence", "Holyday");
          if (times.containsKey(holidayName)) holiday = ((Value)times.get(holidayName)).doubleValue();
          String sicknessName = application.getCaption ("Value.Presence", "Sickness");
          if (times.containsKey(sicknessName)) sickness = ((Value)times.get(sicknessName)).doubleValue();
          String educationName = application.getCaption ("Value.Presence", "FurtherEducation");
          if (times.containsKey(educationName)) education = ((Value)times.get(educationName)).doubleValue();
          String spareTimeCompName = application.getCaption ("Value.Presence", "SpareTimeCompensation");
          if (times.containsKey(spareTimeCompName)) spareTimeComp = ((Value)times.get(spareTimeCompName)).doubleValue();
        }

        // The employee cell holds the plain name string, while the numeric cells are right-aligned
        // Cells with two decimals.
        setFieldValue ("Employee", row, employeeName);

        content = new Cell (StringUtils.printPrecision(plannedTime,2));
        plannedTimeSum += plannedTime;
        plannedTimeOverallSum += plannedTime;
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("Planned Time", row, content);
        content = new Cell (StringUtils.printPrecision(projectTime,2));
        projectTimeSum += projectTime;
        projectTimeOverallSum += projectTime;
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("Project Times (h)", row, content);
        content = new Cell (StringUtils.printPrecision(holiday,2));
        holidaySum += holiday;
        holidayOverallSum += holiday;
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("Vacation (h)", row, content);
        content = new Cell (StringUtils.printPrecision(sickness,2));
        sicknessSum += sickness;
        sicknessOverallSum += sickness;
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("Sickness (h)", row, content);
        content = new Cell (StringUtils.printPrecision(spareTimeComp,2));
        spareTimeCompSum += spareTimeComp;
        spareTimeCompOverallSum += spareTimeComp;
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("SpareTimeCompensation (h)", row, content);
        content = new Cell (StringUtils.printPrecision(education,2));
        educationSum += education;
        educationOverallSum += education;
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("Further Education", row, content);
				// Spare time compensation is not subtracted. For example, planned 160, project
				// 120, sickness 8, vacation 16 and education 0 gives 16 unaccounted hours.
				double timeUnaccounted = plannedTime - (projectTime + sickness + holiday + education);
				content = new Cell (StringUtils.printPrecision(timeUnaccounted,2));
        timeUnaccountedForSum += timeUnaccounted;
        timeUnaccountedForOverallSum += timeUnaccounted;
        content.setProperty( "ALIGN", "RIGHT");
				setFieldValue("Time Unaccounted For (h)", row, content);

        // Quota defaults to 100% when planned time is zero or negative, which avoids dividing by
        // zero. With the numbers above, tracked 144 of 160 gives 90.00%.
        double percent = 100.0;
        double allTimeTracked = projectTime + sickness + holiday + education;

        if (plannedTime > 0) percent = (allTimeTracked * 100.0) / plannedTime;
        content = new Cell (StringUtils.printPrecision(percent,2) + "%");
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("Tracking Quota", row, content);

        // The project quota counts project hours only. In the same example, 120 of 160 gives
        // 75.00%.
        percent = 100.0;
        if (plannedTime > 0) {
          percent = (projectTime * 100.0) / plannedTime;
        }
        content = new Cell (StringUtils.printPrecision(percent,2) + "%");
        content.setProperty( "ALIGN", "RIGHT");
        setFieldValue("Project Quota", row, content);

        row++;
      }

// writing the line "total" and the results of the cost center
      cost = new Cell (application.getCaption ("Chart", "Total") + " " + costCenterName);
      cost.setProperty( "FONT.STYLE", "BOLD");
      setFieldValue("Employee", row, cost);
      cost = new Cell (StringUtils.printPrecision(plannedTimeSum, 2));
      cost.setProperty( "FONT.STYLE", "BOLD");
      cost.setProperty( "ALIGN", "RIGHT");
		  setFieldValue("Planned Time", row, cost);
      cost = new Cell (StringUtils.printPrecision(projectTimeSum, 2));
      cost.setProperty( "FONT.STYLE", "BOLD");
      cost.setProperty( "ALIGN", "RIGHT");
		  setFieldValue("Project Times (h)", row, cost);
      cost = new Cell (StringUtils.printPrecision(holidaySum, 2));
      cost.setProperty( "FONT.STYLE", "BOLD");
      cost.setProperty( "ALIGN", "RIGHT");
		  setFieldValue("Vacation (h)", row, cost);
      cost = new Cell (StringUtils.printPrecision(sicknessSum, 2));
      cost.setProperty( "ALIGN", "RIGHT");
      cost.setProperty( "FONT.STYLE", "BOLD");
		  setFieldValue("Sickness (h)", row, cost);
			cost = new Cell (StringUtils.printPrecision(spareTimeCompSum, 2));
      cost.setProperty( "ALIGN", "RIGHT");
      cost.setProperty( "FONT.STYLE", "BOLD");
		  setFieldValue("SpareTimeCompensation (h)", row, cost);
      cost = new Cell (StringUtils.printPrecision(educationSum, 2));
      cost.setProperty( "ALIGN", "RIGHT");
      cost.setProperty( "FONT.STYLE", "BOLD");
		  setFieldValue("Further Education", row, cost);
			cost = new Cell (StringUtils.printPrecision(timeUnaccountedForSum, 2));
      cost.setProperty( "FONT.STYLE", "BOLD");
      cost.setProperty( "ALIGN", "RIGHT");
		  setFieldValue("Time Unaccounted For (h)", row, cost);

      // Same zero-planned rule as the employee rows: the quota stays at 100 unless plannedTimeSum
      // is positive.
      double percent = 100;
      double allTimeTrackedSum = projectTimeSum + sicknessSum + holidaySum + educationSum ;
      if (plannedTimeSum > 0) percent = (allTimeTrackedSum * 100.0) / plannedTimeSum;
      cost = new Cell (StringUtils.printPrecision(percent,2) + "%");
      cost.setProperty( "ALIGN", "RIGHT");
      cost.setProperty( "FONT.STYLE", "BOLD");
      setFieldValue("Tracking Quota", row, cost);

      percent = 100.0;
      if (plannedTimeSum > 0) {
        percent = (projectTimeSum * 100.0) / plannedTimeSum;
      }

      cost = new Cell (StringUtils.printPrecision(percent,2) + "%");
      cost.setProperty( "ALIGN", "RIGHT");
      cost.setProperty( "FONT.STYLE", "BOLD");
      setFieldValue("Project Quota", row, cost);


      // Two increments leave one blank row before the next cost center block or the grand total.
      row++;
      row++;
    }
// writing the "total list report" line
    cost = new Cell (application.getCaption ("Chart", "Total list report"));
    cost.setProperty( "FONT.STYLE", "BOLD");
    setFieldValue("Employee", row, cost);
    cost = new Cell (StringUtils.printPrecision(plannedTimeOverallSum, 2));
    cost.setProperty( "FONT.STYLE", "BOLD");
    cost.setProperty( "ALIGN", "RIGHT");
		setFieldValue("Planned Time", row, cost);
    cost = new Cell (StringUtils.printPrecision(projectTimeOverallSum, 2));
    cost.setProperty( "FONT.STYLE", "BOLD");
    cost.setProperty( "ALIGN", "RIGHT");
		setFieldValue("Project Times (h)", row, cost);
    cost = new Cell (StringUtils.printPrecision(holidayOverallSum, 2));
    cost.setProperty( "FONT.STYLE", "BOLD");
    cost.setProperty( "ALIGN", "RIGHT");
		setFieldValue("Vacation (h)", row, cost);
    cost = new Cell (StringUtils.printPrecision(sicknessOverallSum, 2));
    cost.setProperty( "ALIGN", "RIGHT");
    cost.setProperty( "FONT.STYLE", "BOLD");
		setFieldValue("Sickness (h)", row, cost);
    cost = new Cell (StringUtils.printPrecision(spareTimeCompOverallSum, 2));
    cost.setProperty( "ALIGN", "RIGHT");
    cost.setProperty( "FONT.STYLE", "BOLD");
		setFieldValue("SpareTimeCompensation (h)", row, cost);
    cost = new Cell (StringUtils.printPrecision(educationOverallSum, 2));
    cost.setProperty( "ALIGN", "RIGHT");
    cost.setProperty( "FONT.STYLE", "BOLD");
		setFieldValue("Further Education", row, cost);
    cost = new Cell (StringUtils.printPrecision(timeUnaccountedForOverallSum, 2));
    cost.setProperty( "FONT.STYLE", "BOLD");
    cost.setProperty( "ALIGN", "RIGHT");
		setFieldValue("Time Unaccounted For (h)", row, cost);

    double percent = 100;
    double allTimeTrackedOverallSum = projectTimeOverallSum + sicknessOverallSum + holidayOverallSum + educationOverallSum ;
    if (plannedTimeOverallSum > 0) percent = (allTimeTrackedOverallSum * 100.0) / plannedTimeOverallSum;
    cost = new Cell (StringUtils.printPrecision(percent,2) + "%");
    cost.setProperty( "ALIGN", "RIGHT");
    cost.setProperty( "FONT.STYLE", "BOLD");
    setFieldValue("Tracking Quota", row, cost);

    percent = 100;
    if (plannedTimeOverallSum > 0) percent = (projectTimeOverallSum * 100.0) / plannedTimeOverallSum;
    cost = new Cell (StringUtils.printPrecision(percent,2) + "%");
    cost.setProperty( "ALIGN", "RIGHT");
    cost.setProperty( "FONT.STYLE", "BOLD");
    setFieldValue("Project Quota", row, cost);

    row++;
    row++;

	}

	/**
	 * Loads each time tracking and resolves its employee, job and project through the cached
	 * helpers. It adds the tracking's hours to the employee's PROJECT_TIMES sum, to the
	 * per-project sum and to the per-day entry list of the employee's cost center.
	 */
	protected void classifyTimeTrackings (CollectionDocument timeTrackings) {

    for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {

      Value ttValue = timeTrackings.getCollection().get(ttIndex);
      Document timeTracking = null;

      try {
        // A failed load is reported to the application and leaves timeTracking null, so that
        // record is skipped.
        timeTracking = application.getDocument (ttValue.documentLinkValue());
      } catch (AccessException ex) {
        application.handleException (ex);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      }

      if (timeTracking != null) {

        Document employee = null;
        Document job = null;
        Document project = null;

        employee = getEmployee (timeTracking);
        job 	 = getJob (timeTracking);
        // getProject calls getJob again, but that call finds the job already cached by the line
        // above.
        project  = getProject (timeTracking);

        String projectName = null;
	if (project != null) projectName = project.getDisplayName (false);

				// The empty default is never stored, because records without an employee are
				// rejected below.
				String employeeName = "";

				if (employee != null) employeeName = employee.getDisplayName (false);

  	  	String costCenterName = null;

	    	// An employee whose CostCenter is empty gets no cost center name, so none of their
	    	// trackings are counted.
	    	if (employee != null && !employee.getValue("CostCenter").isNull()) {
		  	   costCenterName = employee.stringValue("CostCenter");
		    }

        DateTime date = new DateTime (timeTracking.dateValue("Date"));

        double time = getTime (timeTracking);

        // A record is dropped unless employee, job, project and cost center are all present.
        if ((employee != null) && (job != null) && (project != null) && (costCenterName != null)) {

// sets planned time, computed once per employee
          double plannedTime =  0.0;
          // Planned time is computed once per employee and cached under getDisplayName(). The maps
          // themselves are keyed by getDisplayName(false).
          Value plannedTimeValue = (Value)employeePlannedTimes.get (employee.getDisplayName());
          if (plannedTimeValue == null)  {
            Employee empUtil = new Employee (employee);
            plannedTime = empUtil.getAvailableTime (start, endInclusive);
            employeePlannedTimes.put (employee.getDisplayName(), new Value (plannedTime));
          }
          else plannedTime = plannedTimeValue.doubleValue();

          // The Entry carries the project name, the hours and the tracking's "Note" for the
          // day-level detail map.
          Entry entry = new Entry (projectName, time, timeTracking.stringValue("Note"));

          // The first booking of a cost center creates its three maps and seeds all of them with
          // this booking.
          if (!costCenterMap.containsKey (costCenterName))  {

            TreeMap employeeSumMap 				= new TreeMap();
            TreeMap employeeProjectMap    = new TreeMap();
            TreeMap employeeDetailMap     = new TreeMap();
            TreeMap[] map = new TreeMap[3];
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;

            TreeMap times = new TreeMap();
						times.put(PROJECT_TIMES, new Value(time));
            times.put(PLANNED_TIMES, new Value(plannedTime));
						employeeSumMap.put (employeeName, times);

            times =  new TreeMap();
            times.put(projectName, new Value (time));
            employeeProjectMap.put (employeeName, times);

            Vector entries = new Vector();
            entries.addElement (entry);

            TreeMap days = new TreeMap();
            days.put (date, entries);

            employeeDetailMap.put(employeeName, days);
            costCenterMap.put (costCenterName, map);

          }
          else  {

            TreeMap[] map = (TreeMap[]) costCenterMap.get (costCenterName);

            TreeMap employeeSumMap 			  = map[0];
            TreeMap employeeProjectMap  = map[1];
            TreeMap employeeDetailMap 	= map[2];

            // The sums are kept as new Value objects. For example, bookings of 2.5 h and 3.0 h
            // give PROJECT_TIMES 5.5, and PLANNED_TIMES is rewritten with the same cached value
            // each time.
            if (!employeeSumMap.containsKey(employeeName)) {

              TreeMap times = new TreeMap();
						 	times.put(PROJECT_TIMES, new Value(time));
              times.put(PLANNED_TIMES, new Value(plannedTime));
							employeeSumMap.put (employeeName, times);
						}
						else {
							TreeMap times = (TreeMap)employeeSumMap.get (employeeName);

              // This branch covers a time map that exists but has no PROJECT_TIMES yet, as the
              // maps created by classifyWorkingTimes do.
              if (!times.containsKey(PROJECT_TIMES)) {
						 		times.put(PROJECT_TIMES, new Value(time));
                times.put(PLANNED_TIMES, new Value(plannedTime));
								employeeSumMap.put (employeeName, times);
							}
							else {
					 			double sum = ((Value) times.get(PROJECT_TIMES)).doubleValue();
	  		 			sum += time;
 					 		times.put(PROJECT_TIMES, new Value(sum));
                times.put(PLANNED_TIMES, new Value(plannedTime));

							  employeeSumMap.put (employeeName, times);

            }
          }

          // Hours are also summed per project name. Two projects with the same display name share
          // one sum.
          if (!employeeProjectMap.containsKey(employeeName)) {
				 		TreeMap times = new TreeMap();
				 		times.put(projectName, new Value(time));
              		employeeProjectMap.put (employeeName, times);
		  			}
					else {
						TreeMap times = (TreeMap)employeeProjectMap.get (employeeName);

						if (!times.containsKey (projectName)) {
							times.put (projectName, new Value (time));
	   						employeeProjectMap.put (employeeName, times);
						}
						else {
							double sum = ((Value) times.get(projectName)).doubleValue();
		  					sum += time;
		  					times.put(projectName, new Value (sum));
	  		 				employeeProjectMap.put (employeeName, times);
						}
					}

          // Bookings on the same date are appended to one Vector in processing order.
          if (!employeeDetailMap.containsKey(employeeName))  {

            Vector entries = new Vector();
            entries.addElement (entry);

            TreeMap days = new TreeMap();
						days.put (date, entries);

            employeeDetailMap.put(employeeName, days);
	       	}
          else {

            TreeMap days = (TreeMap)employeeDetailMap.get (employeeName);
            if (!days.containsKey (date)) {
		 					Vector entries = new Vector();
				 			entries.addElement (entry);

							days.put (date, entries);
							employeeDetailMap.put (employeeName, days);
						}
          	else {
		 				Vector entries = (Vector)days.get (date);
		 				entries.addElement (entry);

          	days.put (date, entries);
          	employeeDetailMap.put (employeeName, days);
          	}
        	}

          map[0] = employeeSumMap;
          map[1] = employeeProjectMap;
          map[2] = employeeDetailMap;

          costCenterMap.put (costCenterName, map);
          }
        }
      }
    }
  }

  /**
   * Works like classifyTimeTrackings, but for working-time documents that carry a "Presence"
   * value. Their "Duration" is summed under the presence caption, so vacation, sickness and
   * similar hours reach the columns read by evaluate(SpreadSheet).
   */
  protected void classifyWorkingTimes (CollectionDocument workingTimes) {

    for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++) {

      Value wtValue = workingTimes.getCollection().get(wtIndex);
      Document workingTime = null;

      try {
        // On a load failure the exception is reported and the record is skipped.
        workingTime = application.getDocument (wtValue.documentLinkValue());
      } catch (AccessException ex) {
        application.handleException (ex);
      } catch (DataNotFoundException ex) {
        application.handleException (ex);
      }

      if (workingTime != null) {

        Document employee = null;
        Document job = null;
        Document project = null;

        employee = employeeFromWorkingTime (workingTime);

        String employeeName = "";

        if (employee != null) employeeName = employee.getDisplayName (false);

  	  	String costCenterName = null;

	    	if (employee != null && !employee.getValue("CostCenter").isNull()) {
		  	   costCenterName = employee.stringValue("CostCenter");
		    }

        String absenceName = null;
        if (!workingTime.getValue ("Presence").isNull()) {
          // The caption of the Presence value becomes the map key. Working times without a
          // Presence value leave absenceName null and are skipped.
          absenceName = application.getCaption ("Value.Presence", workingTime.stringValue ("Presence"));
        }

        DateTime date = new DateTime (workingTime.dateValue("Date"));

        double time = workingTime.doubleValue ("Duration");

        // Unlike time trackings, no job or project is needed here, only the employee, the presence
        // and the cost center.
        if ((employee != null) && (absenceName != null) && (costCenterName != null)) {


          Employee empUtil = new Employee (employee);
          // Planned time is recomputed for every working time instead of being read from
          // employeePlannedTimes.
          double plannedTime = empUtil.getAvailableTime (start, endInclusive);

          // Working times have no note, so the entry carries an empty one.
          Entry entry = new Entry (absenceName, time, "");

          if (!costCenterMap.containsKey (costCenterName))  {

            TreeMap employeeSumMap 				= new TreeMap();
            TreeMap employeeProjectMap    = new TreeMap();
            TreeMap employeeDetailMap     = new TreeMap();
            TreeMap[] map = new TreeMap[3];
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;

            TreeMap times = new TreeMap();
						times.put(absenceName, new Value(time));
            times.put(PLANNED_TIMES, new Value(plannedTime));
						employeeSumMap.put (employeeName, times);

            times =  new TreeMap();
            times.put(absenceName, new Value (time));
            employeeProjectMap.put (employeeName, times);

            Vector entries = new Vector();
            entries.addElement (entry);

            TreeMap days = new TreeMap();
            days.put (date, entries);

            employeeDetailMap.put(employeeName, days);
            costCenterMap.put (costCenterName, map);
          }
          else    {

            TreeMap[] map = (TreeMap[]) costCenterMap.get (costCenterName);

            TreeMap employeeSumMap 			= map[0];
            TreeMap employeeProjectMap  = map[1];
            TreeMap employeeDetailMap 	= map[2];

            if (!employeeSumMap.containsKey(employeeName)) {

              TreeMap times = new TreeMap();
						 	times.put(absenceName, new Value(time));
              times.put(PLANNED_TIMES, new Value(plannedTime));
							employeeSumMap.put (employeeName, times);
						}
						else {
							TreeMap times = (TreeMap)employeeSumMap.get (employeeName);

              // This is the first hours of this presence type for the employee. Later ones are
              // added to it, for example 8 h and 8 h of sickness give 16.
              if (!times.containsKey(absenceName)) {
						 		times.put(absenceName, new Value(time));
                times.put(PLANNED_TIMES, new Value(plannedTime));
								employeeSumMap.put (employeeName, times);
							}
							else {
					 			double sum = ((Value) times.get(absenceName)).doubleValue();
	  		 			sum += time;
 					 		times.put(absenceName, new Value(sum));
                times.put(PLANNED_TIMES, new Value(plannedTime));

							  employeeSumMap.put (employeeName, times);
                           }
                        }

            // The per-project map also receives presence captions as keys, next to the project
            // names from time trackings.
            if (!employeeProjectMap.containsKey(employeeName)) {
				 		TreeMap times = new TreeMap();
				 		times.put(absenceName, new Value(time));
              		employeeProjectMap.put (employeeName, times);
                }
            else {
				TreeMap times = (TreeMap)employeeProjectMap.get (employeeName);

				if (!times.containsKey (absenceName)) {
					times.put (absenceName, new Value (time));
						employeeProjectMap.put (employeeName, times);
				}
				else {
					double sum = ((Value) times.get(absenceName)).doubleValue();
		  			sum += time;
		  			times.put(absenceName, new Value (sum));
   						employeeProjectMap.put (employeeName, times);
                }
            }

            // Absence entries join the same per-day lists as the project bookings of that
            // employee.
            if (!employeeDetailMap.containsKey(employeeName))  {
                Vector entries = new Vector();
                entries.addElement (entry);

                TreeMap days = new TreeMap();
						    days.put (date, entries);

                employeeDetailMap.put(employeeName, days);
	       	        }
            else {
                    TreeMap days = (TreeMap)employeeDetailMap.get (employeeName);
                if (!days.containsKey (date)) {
		 			Vector entries = new Vector();
					entries.addElement (entry);

					days.put (date, entries);
					employeeDetailMap.put (employeeName, days);
						}
          	    else {
		 				Vector entries = (Vector)days.get (date);
		 				entries.addElement (entry);

          	    days.put (date, entries);
          	    employeeDetailMap.put (employeeName, days);
          	    }
        	    }
          map[0] = employeeSumMap;
          map[1] = employeeProjectMap;
          map[2] = employeeDetailMap;

          costCenterMap.put (costCenterName, map);
          }
        }
      }
    }
  }

  /**
   * Resolves the employee through the tracking's job and caches the result under the job key. A
   * cache hit skips both the job lookup and the document load.
   */
  protected Document getEmployee (Document timeTracking) {

    Document employee = null;
    String jobKey = timeTracking.stringValue ("Job");

    // Unlike getJob, the key is read without first checking the Job value for null.
    if (jobKey != null && employeeForTimeTracking.containsKey (jobKey))
		employee = (Document)employeeForTimeTracking.get (jobKey);
	else{

    Value temp = null;
    TimeTracking ttUtil = new TimeTracking (timeTracking);
    Document job = null;
    job = ttUtil.getJob();

    if (job != null) temp = job.getValue ("Employee");

    if (temp != null) {
      if (!temp.isNull()) {
        try {
          employee = application.getDocument (temp.documentLinkValue());
        } catch (AccessException ex) {
          application.handleException (ex);
        } catch (DataNotFoundException ex) {
          application.handleException (ex);
        }

	// Only found employees are cached, so a job without an employee is looked up again on every
	// tracking.
	if (employee != null) employeeForTimeTracking.put(jobKey,employee);
      }
    }
    return employee;
    }
	return employee;
  }

  /**
   * Returns the tracking's job, from the cache when the "Job" key was seen before, otherwise
   * through TimeTracking.getJob.
   */
  protected Document getJob (Document timeTracking) {

    Document job = null;
    String jobKey = null;

    // The key stays null when the tracking has no Job value.
    if (!timeTracking.getValue ("Job").isNull()) jobKey = timeTracking.stringValue ("Job");

    if (jobKey != null && jobForTimeTracking.containsKey (jobKey))
		job = (Document)jobForTimeTracking.get (jobKey);
	else{

    Value temp = null;

    TimeTracking ttUtil = new TimeTracking (timeTracking);
    job = ttUtil.getJob ();

	// Caching needs both a job and a key, so trackings without a Job value resolve through
	// TimeTracking every time.
	if (job != null) if (jobKey != null) jobForTimeTracking.put(jobKey, job);
    }
	return job;
  }

  /**
   * Resolves the project linked from the tracking's job and caches it by job key. It returns null
   * when there is no job, no "Project" link or a failed load.
   */
  protected Document getProject (Document timeTracking) {

	String jobKey = null;

	if (!timeTracking.getValue ("Job").isNull()) jobKey = timeTracking.stringValue ("Job");

	Document project = null;
	if (jobKey != null && projectForJob.containsKey (jobKey))
		project = (Document)projectForJob.get (jobKey);
	else{
    		Document job = getJob(timeTracking);

	    if (job == null) {
               		// A missing job is reported to the application as a NullPointerException, not
               		// thrown. The caller then gets null and skips the record.
               		application.handleException (new NullPointerException ("TimeTracking " +
						     timeTracking + " has no job"));
         		return null;
	    }

	    DocumentLink projectLink = job.documentLinkValue ("Project");
	    // A job without a Project link returns null and is not cached.
	    if (projectLink == null) return null;
	    try {
            	project = application.getDocument (projectLink);
        }
        catch (Exception ex) {
            	application.handleException (ex);
        }
		if (project != null) projectForJob.put(jobKey, project);
    }

	return project;
  }

  /**
   * Loads the working time's "Employee" link without caching. It returns null for an empty link or
   * a failed load.
   */
  protected Document employeeFromWorkingTime (Document workingTime) {

    Document employee = null;

    Value temp = workingTime.getValue ("Employee");
    if (!temp.isNull()){
        try {
          employee = application.getDocument (temp.documentLinkValue());
        } catch (AccessException ex) {
          application.handleException (ex);
        } catch (DataNotFoundException ex) {
          application.handleException (ex);
        }
    }
    return employee;
  }

  /**
   * Hours of a time tracking are read from its "Time" value.
   */
  protected double getTime (Document timeTracking) {
    Value temp = timeTracking.getValue ("Time");
    return temp.doubleValue ();
  }

  /**
   * One detail line: a project name or presence caption, the hours and a note. It is stored per
   * employee and date in map[2].
   */
  protected class Entry {

    public String name;
    public double time;
    public String note;

    public Entry (String name, double time, String note) {
      this.name = name;
      this.time = time;
      this.note = note;
    }
  }

  /**
   * Maps the Calendar day-of-week constant to an English day name and returns that name's caption
   * from the "Document" group.
   */
  protected String getWeekDay (DateTime date) {

    int day = date.get (Calendar.DAY_OF_WEEK);
    String dayString = "";

    switch (day) {
      case Calendar.SUNDAY: dayString = "Sunday";break;
      case Calendar.MONDAY: dayString = "Monday";break;
      case Calendar.TUESDAY: dayString = "Tuesday";break;
      case Calendar.WEDNESDAY: dayString = "Wednesday";break;
      case Calendar.THURSDAY: dayString = "Thursday";break;
      case Calendar.FRIDAY: dayString = "Friday";break;
      case Calendar.SATURDAY: dayString = "Saturday";break;
      // A value outside Calendar's seven constants is looked up as "unknown day".
      default: dayString = "unknown day";break;
    }
    return application.getCaption ("Document", dayString);
  }

  /**
   * Collects the begin dates of "Holyday" documents between start and end, both inclusive, into
   * holidayHashtable. A holiday that begins before start is not picked up.
   */
  protected void fetchHolidays(DateTime start, DateTime end) {

			Query query;

			query = new Query();
			// Access control is switched off for this query, so holidays are found regardless of
			// the user's read rights.
			query.setAccessControl (false);
			query.setDocumentType("Holyday");

			query.addQueryExpression(Query.exp("Holyday.DateBegin",">=",new Value(start)));
			query.addQueryExpression(Query.exp("Holyday.DateBegin","<=",new Value(end)));

			CollectionDocument result = application.performQuery(query);

			for (int i = 0; i < result.getDocumentCount(); i++) {

				Document holiday = result.getDocument(i);

		// The date string is the key, so several holidays beginning on the same day leave one
		// entry.
		holidayHashtable.put(holiday.dateValue("DateBegin").getDateString(),"  ");
			}
  }

   /**
    * Gathers employees from the project manager and team collections and from the employee
    * parameter. Each active one with a cost center gets a row with zero project time, unless
    * bookings have already created one.
    */
   protected void determineRelevantEmployees (CollectionDocument projects, CollectionDocument employees) {

  // gets and adds the employees to the relevantEmployee Collection from the projects
    if (projects != null){
        for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
            Document currentProject = projects.getDocument (projectIndex);
            Collection managers = currentProject.collectionValue ("ProjectManagers");
            Collection team = currentProject.collectionValue ("ProjectTeam");

            // The same add call and arguments are used for both managers and team members.
            relevantEmployees.add (managers, false, (byte) 1);
            relevantEmployees.add (team, false, (byte) 1);
        }
      }
   //adds the employees from the employees parameter
   if (employees != null){
      for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++){
            Document currentEmployee = employees.getDocument (employeeIndex);
            // Each employee from the parameter is added as a document link Value.
            relevantEmployees.add (new Value (new DocumentLink (currentEmployee)), (byte) 1);
        }
    }
    //fills costCenterMap with the active relevant employees
     for (int employeeIndex = 0; employeeIndex < relevantEmployees.size(); employeeIndex++) {
        DocumentLink employeeLink = relevantEmployees.get(employeeIndex).documentLinkValue();
        // Access control is switched off on the link before its caption and document are fetched.
        employeeLink.setAccessControl (false);
        String employeeName = application.getCaption (employeeLink, false);

        Document currentEmployee = null;
        try {
            // Load failures are ignored silently here, and the employee is skipped.
            currentEmployee = application.getDocument (employeeLink);
        } catch (DataNotFoundException ex) {}
          catch (AccessException ex) {}

        if (currentEmployee != null){
        // Inactive employees get no zero row. They still appear when the classify methods found
        // hours for them.
        if (currentEmployee.booleanValue ("Active")) {

            String costCenterName = null;
            Employee empUtil = new Employee (currentEmployee);
            double plannedTime = empUtil.getAvailableTime (start, endInclusive);

            if (!currentEmployee.getValue("CostCenter").isNull()) {
                costCenterName = currentEmployee.stringValue("CostCenter");

                if (costCenterName != null) {
                    // A cost center seen for the first time gets empty project and detail maps, so
                    // only map[0] holds this employee's values.
                    if (!costCenterMap.containsKey (costCenterName))  {

                        TreeMap employeeSumMap          = new TreeMap();
                        TreeMap employeeProjectMap      = new TreeMap();
                        TreeMap employeeDetailMap   = new TreeMap();
                        TreeMap[] map = new TreeMap[3];
                        map[0] = employeeSumMap;
                        map[1] = employeeProjectMap;
                        map[2] = employeeDetailMap;

                        TreeMap times = new TreeMap();
                        times.put(PROJECT_TIMES, new Value(0.0));
                        times.put(PLANNED_TIMES, new Value(plannedTime));
                        employeeSumMap.put (employeeName, times);


                        times =  new TreeMap();
                        employeeProjectMap.put (employeeName, times);

                        Vector entries = new Vector();

                        TreeMap days = new TreeMap();

                        employeeDetailMap.put(employeeName, days);
                        costCenterMap.put (costCenterName, map);

                    }
                    else  {
                        TreeMap[] map = (TreeMap[]) costCenterMap.get (costCenterName);

                        TreeMap employeeSumMap              = map[0];
                        TreeMap employeeProjectMap  = map[1];
                        TreeMap employeeDetailMap       = map[2];

                        // Existing rows are left untouched, so hours summed earlier survive. The
                        // caption used as the key must match the display name the classify methods
                        // used, otherwise the employee appears twice.
                        if (!employeeSumMap.containsKey(employeeName)) {

                            TreeMap times = new TreeMap();
                            times.put(PROJECT_TIMES, new Value(0.0));
                            times.put(PLANNED_TIMES, new Value(plannedTime));
                            employeeSumMap.put (employeeName, times);
                        }
                    }
                }
            }
        }
       }
    }
   }


    /**
     * Registers this class under the "CostCenterChart" group as
     * "PerformEmployeeAccountingChartSum".
     */
    public void registerChart() {

		ChartRegistry.registerChart (
			"CostCenterChart",
			"PerformEmployeeAccountingChartSum",
			getClass() );
        
  }
}
