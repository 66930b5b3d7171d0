/*
 * Draws each top-level project as an indented tree of project and job cells, with line images as
 * connectors, and merges all trees into one worksheet. evaluate picks the top projects, and
 * evaluateProject gives each its own worksheet, sizes the job column with countDepht and calls the
 * recursive evaluate. The recursive evaluate puts project cells one column deeper per level and
 * job cells in a shared job column, and passes down in drawAlso the columns that still need
 * vertical lines. writeToOne then stacks the worksheets, sorted by name, into the default
 * worksheet and aligns all job cells in one column, telling project cells from job cells by
 * projectColor.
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
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart to display the different hierarchical layers of projects.
 *
 */
public class ProjectStructureChart extends AbstractProjectileChart  {

  /**
   * Connector image tags, built once in the constructor from the ImageAlias system property, and
   * the background colors of project and job cells; writeToOne compares cell colors against
   * projectColor to recognise project cells.
   */
  protected String imgTopBottom, imgTopRight, imgTopRightBottom, imgLeftRight, projectColor, jobColor;

  protected Document parameters;

  public ProjectStructureChart() {
    super();
  }

  public ProjectStructureChart(Application application) {
    super(application, "ProjectStructureChart");
    NiceColors n = new NiceColors();
    // Colors are stored as "#" plus hex, the same string form later compared with a cell's BGCOLOR
    // property.
    projectColor = "#" + Value.toHex(n.getColor(0));
    jobColor = "#" + Value.toHex(n.getColor(1));

	String imageAlias = application.getSystemProperty("ImageAlias").stringValue();
	imgTopBottom =
		"<img src=\"/" + imageAlias + "/line1.jpg\" border=\"0\"></img>";
	imgTopRight =
		"<img src=\"/" + imageAlias + "/line2.jpg\" border=\"0\"></img>";
	imgTopRightBottom =
		"<img src=\"/" + imageAlias + "/line3.jpg\" border=\"0\"></img>";
	imgLeftRight =
		"<img src=\"/" + imageAlias + "/line4.jpg\" border=\"0\"></img>";
  }

  public void format(DocumentWriter output) {
    String name;
    Text title = new Text(getTitle());
    format(title, (byte) 3);
    output.add(title);
    output.add(new DocumentWriter.Space());

    // Sort Worksheet names
    Collection sortedList = new Collection(application);
    Sorting s = new Sorting(application);
    // Names are collected and sorted so the per-project worksheets are rendered in sort order, not
    // creation order.
    for (int i = spreadSheet.getWorksheetCount() -1 ; i >=  0; i--) {
      name = spreadSheet.getWorksheetName(i);
      sortedList.add(new Value(name));
    }

    sortedList.sort(s);

    // Every listed name adds a space, including the sheets that are then skipped.
    for (int i =0; i < sortedList.size(); i++) {
      output.add(new DocumentWriter.Space());
      name = sortedList.get(i).stringValue();

      // Don't print the default, sum and parameter info worksheets
      if ((name.equals("default")) || (name.startsWith("Sum")) ||(name.startsWith("Parameter Infos"))){}
      else {
        spreadSheet.selectWorksheet(name);
        output.add(spreadSheet);
      }
    }

    ChartUtils.addDefaultParameterInfo(this, output);
  }

  /**
   * Only format code 0 is reported as supported; every other code returns false.
   */
  public boolean supportsFormat(byte format) {
    if (format == 0)
      return true;
    else
      return false;
  }

  public boolean evaluate(Document parameters, ChartResult result) {
    this.parameters = parameters;

    // get all relevant projects from the given parameters or by executing a query
    ChartInputDataFilter filter = new ChartInputDataFilter(
        application,
        new ProjectStructureChartFilter(application),
        application.fullname("./config/charts/ProjectStructureChart.xml"));

    Hashtable data = filter.getSourceData(parameters);
    CollectionDocument projects = (CollectionDocument) data.get("Project");

    // parameters are without source data
    if (projects == null) {
      // Without source data every Project document is queried; getTopProjects then narrows the set
      // to top projects, and subprojects are reached through the recursion.
      Query q = new Query();
      q.setDocumentType("Project");
      projects = application.performQuery(q);
    }

    // here we get only the top projects
    Projectile projectile = (Projectile) application.getData("Projectile");
    CollectionDocument topProjects = projectile.getTopProjects(projects);

    for (int i = 0 ; i < topProjects.getDocumentCount(); i++) {
      try {
        // A project that cannot be loaded is reported and skipped, and the other trees are still
        // drawn.
        evaluateProject(application.getDocument(
            topProjects.getDocumentLink(i)));
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }
      catch (DataNotFoundException ex) {
        application.handleException(ex);
      }
    }

    // The merge runs after all trees are drawn because it needs the widest sheet to place the
    // common job column.
    writeToOne(spreadSheet);
    return true;
  }

  protected void evaluateProject(Document project) {
    spreadSheet.selectWorksheet(project.getDisplayName());
    // The depth becomes the job column. A project with one subproject that itself has one
    // subproject gives 3, so project cells use columns 0 to 2 and every job cell goes in column 3.
    int i = countDepht(project);
    evaluate(project, 0, 0, i, new Vector());
  }


  /**
   * Draws project at (x, y), its jobs in the rows below, then each subproject recursively one
   * column to the right, and returns the first row after everything drawn. drawAlso holds the
   * columns of ancestor levels that still have later siblings, which need a vertical line on every
   * row drawn here.
   */
  protected int evaluate(Document project, int x, int y, int jobX, Vector drawAlso) {
    int row = y;

    Cell cell = new Cell(generateProjectField(project));
    cell.setProperty("BGCOLOR", projectColor);
    // Write Project Field
    spreadSheet.set(x,row, cell);

    // Vertical lines of the levels that still have siblings below
    drawLines(spreadSheet, row, drawAlso);

    // Line, if we are not in the first level
    if (x != 0) {
      // A nested project first gets the branch-continuing image on its left; the parent replaces
      // it with the corner image when this is its last subproject.
      spreadSheet.set(x - 1,row,new Cell(imgTopRightBottom));
    }

    row++;

    Value subProjectValue = project.getValue("Subprojects");
    Collection subProjects = null;
    if (subProjectValue != null && !subProjectValue.isNull())
      subProjects = subProjectValue.collectionValue();

    Value jobValue = project.getValue("Jobs");
    Collection jobs = null;
    if (jobValue != null && !jobValue.isNull())
      jobs = jobValue.collectionValue();

    boolean haveJobs = false;

    // haveJobs is true when subprojects follow, so the last job then keeps the continuing branch
    // image instead of the corner.
    if ((subProjects != null) && (subProjects.size() != 0)) {
      haveJobs = true;
    }

    // iterate jobs
    if (jobs != null) {
      for (int i = 0; i < jobs.size(); i++) {

    	Document job = null;
        try {
          // A job that cannot be loaded is reported and takes no row.
          job = application.getDocument(jobs.get(i).documentLinkValue());
        }
        catch (AccessException ex) {
          application.handleException(ex);
          continue;
        }
        catch (DataNotFoundException ex) {
          application.handleException(ex);
          continue;
        }

        // This is for the vertical line of jobs in the same level
        drawLines(spreadSheet, row, drawAlso);

        // Last job on this level?
        if ((i == jobs.size() - 1) && !haveJobs)
          spreadSheet.set(x, row, new Cell(imgTopRight));
        else
          spreadSheet.set(x, row, new Cell(imgTopRightBottom));

        // Line to the job field
        for (int temp = x + 1;temp < jobX;temp++)
          spreadSheet.set(temp, row, new Cell(imgLeftRight));

        // Add the job field
        Cell jobCell = new Cell(generateJobField(job));
        // By now the row holds the ancestor lines, a corner or branch image at column x, and
        // horizontal pieces from x+1 to jobX-1. For example, x 1 and jobX 3 put one horizontal
        // piece in column 2 and the job in column 3.
        jobCell.setProperty("BGCOLOR", jobColor);
        spreadSheet.set(jobX, row, jobCell);

        row++;
      }
    }

    // lastRow is the start row of the next subproject; when the last subproject is reached it
    // holds that subproject's first row, where the corner image is placed.
    int lastRow = row;

    // Evaluate Subprojects
    if (subProjects != null) {
      // Column x is pushed for every subproject but the last, so its vertical line runs beside
      // their subtrees down to the next sibling. The entry is removed right after the recursive
      // call, which restores drawAlso for the next sibling.
      for (int counter = 0; counter < subProjects.size(); counter++) {

    	Document subProject = null;
        try {
          subProject = application.getDocument(
              subProjects.get(counter).documentLinkValue());
        }
        catch (AccessException ex) {
          application.handleException(ex);
          continue;
        }
        catch (DataNotFoundException ex) {
          application.handleException(ex);
          continue;
        }
        // This is for the vertical line of subprojects in the same level
        if (counter != (subProjects.size() - 1))
          drawAlso.addElement(new Integer(x));

        row = evaluate(subProject, x + 1, row,jobX, drawAlso);

        if (counter != (subProjects.size() - 1))
          drawAlso.removeElement(drawAlso.lastElement());

        // Last project on this level?
        if (counter == (subProjects.size() - 1))
          spreadSheet.set(x,lastRow, new Cell(imgTopRight));

        lastRow = row;
      }
    }

    // The returned row is the caller's next free row, which is how sibling subtrees stack without
    // overlapping.
    return row;
  }

  protected void drawLines(SpreadSheet sheet, int row, Vector also) {
    for (int i = 0; i < also.size(); i++) {
      int x = ((Integer) also.elementAt(i)).intValue();
      sheet.set(x,row, new Cell(imgTopBottom));
    }
  }

  /**
   * Job cell text is newline-separated: display name, planned period, employee caption, then
   * actual hours with the estimate in parentheses or "( N/A )" plus a closed marker, and the state
   * percentage only when it is non-zero.
   */
  protected String generateJobField(Document job) {

    Job jobUtil = new Job(job);

    ItemString data = new ItemString("\n");
    data.add(job.getDisplayName());
    data.add(application.getCaption("Chart", "PlannedJobPeriod") +
    		 " " +
    		 job.stringValue("BeginDatePlanning") +
    		 " - " +
    		 job.stringValue("EndDatePlanning"));
    data.add(application.getCaption(
		job.documentLinkValue("Employee"),
        false));

    String closed = "";
    // Any non-null Closed value counts as closed, whatever its content.
    if (job.getValue("Closed") != null && (!job.getValue("Closed").isNull()))
    {
    	closed = " (" + application.getCaption("Chart", "JobClosed") + ")";
    }
    Status state = jobUtil.getActualTime();

    String actualTime = "";
    if (state.getTime() != null && !state.getTime().isNull()) {
      actualTime = StringUtils.printPrecision(state.getTime().doubleValue(), 2);
    }

    String estimatedTime = "";
    if (state.getEstimatedTime() != null &&
        !state.getEstimatedTime().isNull()) {
      estimatedTime =
          "( " +
          StringUtils.printPrecision(state.getEstimatedTime().
                                      doubleValue(), 2) + " h)";
    }
    else
      estimatedTime = "( N/A )";

    data.add(application.getCaption("Chart", "ActualJobTime")
             + " "
             + actualTime
             + " h "
             + estimatedTime
             +" "
             +closed );

    double actualState = 0;
    if (state.getState() != null && !state.getState().isNull())
      actualState = state.getState().doubleValue();

    // A zero or missing state leaves the state line out.
    if (actualState != 0){
      data.add(application.getCaption("Chart", "ActualJobState")
               + " "
               + actualState
               + " %");
    }

    return data.toString();
  }

  /**
   * Follows the job field layout but uses the project's aggregated time status: name, planned
   * dates, actual and estimated hours separated by a bar, and the state rounded to two decimals.
   */
  protected String generateProjectField(Document project) {
    Projectile projectile = (Projectile) project.getApplication().getData("Projectile");

    ItemString data = new ItemString("\n");
    data.add(application.getCaption("Chart", "Project") + " "+ project.getDisplayName(false));
    data.add(project.stringValue("ProjectBeginDatePlanning") + " - " +
             project.stringValue("ProjectEndDatePlanning"));

    // to get time + state, create a project object a query the values

    Project projectUtil = projectile.createProject(project);

    Status state = projectUtil.getTime(true, true, new Hashtable(), false);
    String actualTime = "";
    // The state line needs both a non-zero actual time and a non-zero state; for example, 12.5 h
    // booked with state 0 prints no state.
    boolean printState = false;
    if (state.getTime() != null && !state.getTime().isNull()) {
      actualTime = StringUtils.printPrecision(state.getTime().doubleValue(), 2);
      if (state.getTime().doubleValue() != 0)
        printState = true;
    }
    String estimatedTime = "";
    if (state.getEstimatedTime() != null &&
        !state.getEstimatedTime().isNull())
      estimatedTime =
          StringUtils.printPrecision(state.getEstimatedTime().
                                     doubleValue(), 2);

    data.add(application.getCaption("Chart", "ActualProjectTime") +
             " "
             + actualTime +
             " h | "
             + estimatedTime +
             " h ");

    if (printState) {
      double actualState = 0;
      if (state.getState() != null && !state.getState().isNull())
        actualState = Value.round(state.getState().doubleValue(), 2);

      if (actualState != 0){
        data.add(application.getCaption("Chart", "ActualProjectState")
                 + " "
                 + actualState
                 + " %");

      }
    }

    return data.toString();
 }

  /**
   * Returns 1 for a project without loadable subprojects, otherwise 1 plus the deepest
   * subproject's count, so a chain of three levels gives 3. Unloadable subprojects are reported
   * and ignored.
   */
  protected int countDepht(Document project) {
    int depht = 0;
    Value subProjectValue = project.getValue("Subprojects");
    Collection subProjects = null;
    if (subProjectValue != null && !subProjectValue.isNull()) {
      subProjects = subProjectValue.collectionValue();
    }
    if (subProjects != null) {

      for (int counter = 0; counter < subProjects.size(); counter++) {
        Document subProject = null;
        try {
          subProject = application.getDocument(subProjects.get(counter).documentLinkValue());
        }
        catch (AccessException ex) {
          application.handleException(ex);
          continue;
        }
        catch (DataNotFoundException ex) {
          application.handleException(ex);
          continue;
        }
        int subDepht = countDepht(subProject);
        if (subDepht > depht)
          depht = subDepht;
      }
    }

    return depht + 1;
  }

  /**
   * Merges every non-default worksheet into the default one, stacked one after another without
   * gaps.
   */
  protected void writeToOne(SpreadSheet sheet) {
    int row = 0;
    int jobX = 0;

    // The first pass finds the widest sheet, and its last column becomes the common job column
    // jobX.
    for (int i = 0; i < sheet.getWorksheetCount(); i++) {
      String name = sheet.getWorksheetName(i);
      if (!name.equals("default")) {
        sheet.selectWorksheet(name);
        int x = sheet.getMaxX();
        if (x > jobX)
          jobX = x;
      }
    }

    // Sorts Worksheets
    TreeMap names = new TreeMap();

    // Using a TreeMap keyed by name yields the sheets in ascending string order.
    for (int i = 0; i < sheet.getWorksheetCount(); i++) {
      String name = sheet.getWorksheetName(i);
      if (!name.equals("default")) {
        names.put(name, name);
      }
    }

    java.util.Collection sortedNames = names.values();

    Iterator namesIt = sortedNames.iterator();

    while (namesIt.hasNext()) {
      String name = (String)namesIt.next();

        sheet.selectWorksheet(name);
        int maxX = sheet.getMaxX();
        int maxY = sheet.getMaxY();

        // Columns before maxX are copied unchanged. The cell in column maxX is either a project
        // cell kept in place or a job cell moved right to jobX, with horizontal line images
        // filling the gap. For example, with maxX 2 and jobX 4, columns 2 and 3 get lines and the
        // job lands in column 4.
        for (int y = 0; y <= maxY; y++) {
          for (int x = 0; x < maxX; x++) {
            sheet.set("default", x, row, sheet.get(x, y) );
          }
          Cell cell = sheet.get(maxX, y);
          if (cell != null ) {
            if (projectColor.equals(cell.getProperty("BGCOLOR")))
              sheet.set("default", maxX, row, cell);
            else {
              for (int tempX=maxX;tempX<jobX;tempX++)
                sheet.set("default", tempX, row, new Cell(imgLeftRight));
              sheet.set("default", jobX, row, cell);
            }
          }
          // row keeps counting across sheets, so each sheet starts directly below the previous
          // one.
          row++;
        }
    }
  }

  public void registerChart() {
    ChartRegistry.registerChart("ProjectChart", "PerformProjectStructureChart",
                                getClass());
  }



}
