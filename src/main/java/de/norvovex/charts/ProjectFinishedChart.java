/*
 * Builds a report of hours and billed amounts per occupation, with one worksheet per project and
 * one total sheet. Projects marked non-external or passive are skipped, as are projects where
 * neither the project nor any subproject has commission type "Aufwand". evaluate(Document,
 * ChartResult) gets the project list from the filtered input data or from a query, can widen it
 * with subprojects, and then calls the per-project evaluate for each project. That method groups
 * jobs by occupation through sumOccupations, writes the rows and adds them to totals held in
 * instance fields. The total tables run after every project because they read those fields, and
 * format then lays the sheets out in sorted name order.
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

import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Column captions and running totals live in fields. The add*Columns methods must therefore run
 * before setFieldValue addresses columns by those captions, and the totals grow with each project
 * evaluated on this instance.
 */
public class ProjectFinishedChart extends AbstractProjectileChart {

  /**
   * Orders the project list in evaluate by its "Project" field; in this class only the Application
   * constructor assigns it.
   */
  protected Sorting sorting;


  /**
   * Builds an instance without an application; the chart name and the project sort order come only
   * from the other constructor.
   */
  public ProjectFinishedChart() {
  };

  public ProjectFinishedChart(Application app) {
    super(app, "ProjectFinishedChart");
    sorting = new Sorting(application);
    sorting.sort("Project", true);
  }

  /**
   * Writes the bold title, then each per-project worksheet, then one total sheet. Names are
   * collected from the highest index down and then sorted, so the display order comes from the
   * Sorting and not from creation order. The total sheet is Sum when showOccupationsSum is false
   * and OccupationsSum when it is true.
   */
  public void format(DocumentWriter wri) {
    Text title = new Text(getTitle());
    title.setBold(true);
    wri.add(title);
    wri.add(new DocumentWriter.Space());
    com.infodesire.v20.document.Collection orderedWorksheetNames = new com.infodesire.v20.document.Collection(application);
    Sorting s = new Sorting(application);
    for (int i = spreadSheet.getWorksheetCount() - 1; i >= 0; i--) {
      String wsName = spreadSheet.getWorksheetName(i);
      Value v = new Value(wsName);
      orderedWorksheetNames.add(v);
    }
    orderedWorksheetNames.sort(s);
    for (int i = 0; i < orderedWorksheetNames.size(); i++) {
      wri.add(new DocumentWriter.Space());
      String wn = orderedWorksheetNames.get(i).stringValue();
      // OccupationsSum needs its own test because it does not start with "Sum". Each remaining
      // name is a project sheet and is titled with the Project caption followed by the sheet name.
      if (!wn.equals("default") && !wn.startsWith("Sum") && !wn.startsWith("OccupationsSum")
          && !wn.startsWith("Parameter Infos"))
        ChartUtils.addWorksheetIfNotEmpty(this, wri,
            application.getCaption("Chart", "Project") + " " + wn, wn, false);
    }
    if (!showOccupationsSum) {
      wri.add(new DocumentWriter.Space());
      ChartUtils.addWorksheetIfNotEmpty(this, wri, application.getCaption("Chart", "Total"),
          "Sum", false);
    }
    if (showOccupationsSum)
      ChartUtils.addWorksheetIfNotEmpty(this, wri, application.getCaption("Chart", "Total"),
          "OccupationsSum", false);
    spreadSheet.selectWorksheet("Sum");
    ChartUtils.addDefaultParameterInfo(this, wri);
  };

  /**
   * Captions of the currency columns. setFieldValue finds columns by caption, so these must hold
   * the same text the matching addColumns method used.
   */
  protected String perHourCaption;
  protected String overallCaption;
  /**
   * Grand totals over every project row written by the per-project evaluate, printed by
   * createSumTable; this class only ever adds to them.
   */
  protected double plannedHoursSum = 0;
  protected double actualHoursSum = 0;
  protected double overallHoursSum = 0;
  /**
   * Set from the ShowOccupationsSum parameter when it is given. It decides whether internal prices
   * are looked up, whether the cross-project map is filled and which total sheet format shows.
   */
  protected boolean showOccupationsSum = false;
  /**
   * Maps occupation name to OccupationStruct summed over all projects and is filled by combineTM
   * only when showOccupationsSum is true. Its values are the same objects built for individual
   * projects.
   */
  protected TreeMap allProjectsOccupations = new TreeMap();
  protected String internalCaption;
  protected String externalCaption;
  /**
   * Running totals of the OccupationsSum sheet, added to row by row in createOccupationsSumTable.
   */
  protected double totalActualHoursSum = 0;
  protected double totalInternalAmountSum = 0;
  protected double totalExternalAmountSum = 0;

  /**
   * Defines the five per-project columns and rebuilds both currency captions from the default
   * currency's PrintConstant. For example, a currency printed as EUR gives the Per Hour caption
   * followed by " [EUR]".
   */
  protected void addColumns(String workSheetName) {

    Projectile projectile = (Projectile) application.getData("Projectile");
    String currency = projectile.getDefaultCurrency().stringValue("PrintConstant");
    perHourCaption = application.getCaption("Chart", "Per Hour") + " [" + currency + "]";
    overallCaption = application.getCaption("Chart", "Overall") + " [" + currency + "]";

    int x = 0;

    // x counts from 0 to 4 and gives each column its position, so the order of these calls is the
    // column order.
    addColumn(workSheetName, x++, "Occupation", new TemplateBasedValueFormat());
    addColumn(workSheetName, x++, "Planned Hours", new DurationFormat(application));
    addColumn(workSheetName, x++, "Actual Hours", new DurationFormat(application));
    addColumn(workSheetName, x++, perHourCaption, new DoubleFormat());
    addColumn(workSheetName, x++, overallCaption, new DoubleFormat());
  }

  /**
   * Sum sheet columns: a label column with a blank caption, then the totals, with no per-hour
   * column. overallCaption is rebuilt here, so it matches even when no project sheet was created.
   */
  protected void addColumnsSum(String workSheetName) {

    Projectile projectile = (Projectile) application.getData("Projectile");
    String currency = projectile.getDefaultCurrency().stringValue("PrintConstant");
    overallCaption = application.getCaption("Chart", "Overall") + " [" + currency + "]";

    int x = 0;

    addColumn(workSheetName, x++, " ", new TemplateBasedValueFormat());
    addColumn(workSheetName, x++, "Planned Hours", new DurationFormat(application));
    addColumn(workSheetName, x++, "Actual Hours", new DurationFormat(application));
    addColumn(workSheetName, x++, overallCaption, new DoubleFormat());
  }

  /**
   * internalCaption and externalCaption are set only here, so createOccupationsSumTable calls this
   * before writing rows. The blank-captioned first column holds the Total label.
   */
  protected void addColumnsOccupationsSum(String workSheetName) {

    Projectile projectile = (Projectile) application.getData("Projectile");
    String currency = projectile.getDefaultCurrency().stringValue("PrintConstant");
    internalCaption = application.getCaption("Chart", "InternalCosts") + " [" + currency + "]";
    externalCaption = application.getCaption("Chart", "ExternalCosts") + " [" + currency + "]";

    int x = 0;

    addColumn(workSheetName, x++, " ", new TemplateBasedValueFormat());
    addColumn(workSheetName, x++, "Occupation", new DurationFormat(application));
    addColumn(workSheetName, x++, "Actual Hours", new DurationFormat(application));
    addColumn(workSheetName, x++, internalCaption, new DoubleFormat());
    addColumn(workSheetName, x++, externalCaption, new DoubleFormat());
  }

  /**
   * Runs one chart calculation and always returns true. In the main loop, an access or not-found
   * failure for a project goes to the application's handler and that project is skipped.
   */
  public boolean evaluate(Document parameters, ChartResult chartResult) {

    ComputationCache recalculateCache = projectile.getRecalculateCache();

    // Applies the project filter and the ChartCost.xml configuration to the parameters. The
    // resulting table is read below under the key "Project".
    ChartInputDataFilter filter =
        new ChartInputDataFilter(application, new ProjectChartFilter(application), application
            .fullname("./config/charts/ChartCost.xml"));

    Hashtable data = filter.getSourceData(parameters);

    SpreadSheet xls = new SpreadSheet();
    xls.setWorksheetProperty("BORDER", "1");

    // The field changes only when the parameter is present; otherwise the earlier value, initially
    // false, stays.
    if (parameters.hasValue("ShowOccupationsSum"))
      showOccupationsSum = parameters.booleanValue("ShowOccupationsSum");

    Projectile projectile = (Projectile) application.getData("Projectile");
    // When the input data holds no "Project" entry, every project from the query below is used,
    // and the subproject expansion does not run.
    CollectionDocument projects = (CollectionDocument) data.get("Project");

    // If necessary then create all finished projects myself.
    if (projects == null) {
      Query q = new Query();
      q.setDocumentType("Project");
      q.addQueryExpression(new QueryExpression("Active", (byte) 1, new Value(
          "Passive")));
      projects = application.performQuery(q);
    }
    // If subprojects are needed, expand the project list.
    else if (parameters.booleanValue("TopProjectsOnly") != true) {
      // getDocumentCount is read on every pass, so subprojects appended below are visited by this
      // loop too and get their own subprojects appended in turn.
      for (int x = 0; x < projects.getDocumentCount(); x++) {
        Document project = null;
        try {
          project = application.getDocument(projects.getDocumentLink(x));
        } catch (AccessException e) {
          application.handleException(e);
        } catch (DataNotFoundException e) {
          application.handleException(e);
        }
        Project projectUtil = projectile.createProject(project);
        CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
        for (int y = 0; y < subprojects.getDocumentCount(); y++)
          projects.addDocument(subprojects.getDocument(y), (byte) 1);
      }
    }

    // Sorting by Project fixes the order in which worksheets are created and totals accumulate;
    // format sorts the sheet names again for display.
    projects.sort(sorting);

    // Start and End may be absent. sumOccupations uses a job's whole assessable time only when
    // both are null.
    for (int x = 0; x < projects.getDocumentCount(); x++) {
      try {
        evaluate(application.getDocument(projects.getDocumentLink(x)), parameters
            .booleanValue("TopProjectsOnly"), data, parameters.dateTimeValue("Start"), parameters
            .dateTimeValue("End"), recalculateCache);
      } catch (AccessException e) {
        application.handleException(e);
      } catch (DataNotFoundException e) {
        application.handleException(e);
      }
    }

    // Both total tables are written after the loop because they read the fields that every project
    // added to.
    if (showOccupationsSum)
      createOccupationsSumTable();

    createSumTable();

    return true;
  }

  /**
   * Writes one worksheet for a project that passes the filters and has at least one occupation
   * with jobs: one row per occupation, then a subtotal row. Each row is also added to the grand
   * totals. The topProjects flag both restricts which projects are summed and is passed on to
   * getJobs.
   */
  protected void evaluate(Document project, boolean topProjects, Hashtable data, DateTime start,
      DateTime end, ComputationCache recalculateCache) {

    Projectile projectile = (Projectile) application.getData("Projectile");
    projectile.getDefaultCurrency().intValue("CurrencyPrecision");

    TreeMap allOccupations = new TreeMap();

    // Returns only when External is set to false; a project without an External value is kept.
    if (project.getValue("External") != null && project.booleanValue("External") == false)
      return;
    // Passive projects return here, as the query for all projects leaves them out as well;
    // projects without an Active value and every other state go on.
    if (!(project.getValue("Active") == null || project.stringValue("Active").equals("Passive") == false))
      return;

    // fetch all jobs of a project
    if (topProjects) {
      // ParentProject must exist as a field and be empty, so in this mode only top-level projects
      // are summed. A project without that field is skipped.
      if (project.getValue("ParentProject") != null
          && project.getValue("ParentProject").isNull() && hasFinishedParts(project))
      {
        allOccupations = sumOccupations(project, start, end, topProjects, recalculateCache);
        // For occupations new to the shared map, combineTM stores this project's struct objects by
        // reference, and later projects then add into those objects.
        if (showOccupationsSum)
          allProjectsOccupations = combineTM(allProjectsOccupations, allOccupations);

      }
    } else {
      if (hasFinishedParts(project)) {
        allOccupations = sumOccupations(project, start, end, topProjects, recalculateCache);
        if (showOccupationsSum)
          allProjectsOccupations = combineTM(allProjectsOccupations, allOccupations);
      }
    }

    // No worksheet is created when no job of the project has an occupation document.
    if (allOccupations.size() > 0) {
      String name = project.stringValue("Project");
      // The sheet name prefers Number over Project. For example, Number "P-12" and Description
      // "Website" give "P-12 - Website".
      if (!project.getValue("Number").isNull())
        name = project.stringValue("Number");
      name = name + " - " + project.stringValue("Description");
      spreadSheet.selectWorksheet(name);

      // Columns and headers are added each time the sheet is selected, which also refreshes the
      // currency captions before setFieldValue uses them below.
      addColumns(name);
      generateColumnHeaders();

      // Rows start just below the current last row, which after the headers is the first free
      // line.
      int y = spreadSheet.getMaxY() + 1;

      double plannedHoursSubTotal = 0;
      double actualHoursSubTotal = 0;
      double overallSubTotal = 0;

      Set tmKeySet = allOccupations.keySet();
      // TreeMap iteration follows the natural String order, so rows are sorted by occupation name.
      for (java.util.Iterator tmIt = tmKeySet.iterator(); tmIt.hasNext();) {
        String occupation = (String) tmIt.next();
        OccupationStruct occStruct = (OccupationStruct) allOccupations.get(occupation);

        double plannedHours = 0;
        double actualHours = 0;
        double externalAmount = 0;

        if (occStruct != null) {
          plannedHours = occStruct.plannedHours;
          actualHours = occStruct.actualHours;
          externalAmount = occStruct.externalAmount;
        }

        setFieldValue("Occupation", y, occupation);
        setFieldValue("Planned Hours", y, plannedHours);
        setFieldValue("Actual Hours", y, actualHours);

        // Per-hour price is the external amount divided by hours, so 850 over 10 hours gives 85.
        // With zero hours the cell gets a blank instead of an infinite or NaN value.
        if (actualHours != 0)
          setFieldValue(perHourCaption, y, externalAmount / actualHours);
        else
          setFieldValue(perHourCaption, y, " ");
        setFieldValue(overallCaption, y, externalAmount);

        plannedHoursSubTotal += plannedHours;
        actualHoursSubTotal += actualHours;
        overallSubTotal += externalAmount;

        // These fields persist across projects, so every row also feeds the Sum sheet.
        plannedHoursSum += plannedHours;
        actualHoursSum += actualHours;
        overallHoursSum += externalAmount;

        y++;

      }
      // In the subtotal row the per-hour cell is left blank because no average is computed.
      setFieldValue("Occupation", y, application.getCaption("Chart", "Subtotal"));
      setFieldValue("Planned Hours", y, plannedHoursSubTotal);
      setFieldValue("Actual Hours", y, actualHoursSubTotal);

      setFieldValue(perHourCaption, y, " ");
      setFieldValue(overallCaption, y, overallSubTotal);

      y++;
    }
  }

  /**
   * Writes one row per occupation across all summed projects, then an Overall row with the totals.
   * Planned hours are carried in the structs but have no column here. With an empty map only the
   * headers are written.
   */
  protected void createOccupationsSumTable() {
    Projectile projectile = (Projectile) application.getData("Projectile");
    projectile.getDefaultCurrency().intValue("CurrencyPrecision");

    spreadSheet.selectWorksheet("OccupationsSum");
    addColumnsOccupationsSum("OccupationsSum");
    generateColumnHeaders();

    int y = spreadSheet.getMaxY() + 1;

    if (allProjectsOccupations.size() > 0) {
      Set tmKeySet = allProjectsOccupations.keySet();

      for (Iterator tmIt = tmKeySet.iterator(); tmIt.hasNext();) {
        String occupation = (String) tmIt.next();
        OccupationStruct occStruct = (OccupationStruct) allProjectsOccupations.get(occupation);

        double plannedHours = 0;
        double actualHours = 0;
        double externalAmount = 0;
        double internalAmount = 0;

        if (occStruct != null) {
          plannedHours = occStruct.plannedHours;
          actualHours = occStruct.actualHours;
          externalAmount = occStruct.externalAmount;
          internalAmount = occStruct.internalAmount;
        }
        // Every row repeats the Total caption in the first column, and the Occupation column takes
        // the occupation name.
        setFieldValue(" ", y, application.getCaption("Chart", "Total"));
        setFieldValue("Occupation", y, occupation);
        setFieldValue("Actual Hours", y, actualHours);
        setFieldValue(internalCaption, y, internalAmount);
        setFieldValue(externalCaption, y, externalAmount);
        totalActualHoursSum += actualHours;
        totalInternalAmountSum += internalAmount;
        totalExternalAmountSum += externalAmount;

        y++;
      }

      setFieldValue(" ", y, application.getCaption("Chart", "Total"));
      setFieldValue("Occupation", y, application.getCaption("Chart", "Overall"));
      setFieldValue("Actual Hours", y, totalActualHoursSum);
      setFieldValue(internalCaption, y, totalInternalAmountSum);
      setFieldValue(externalCaption, y, totalExternalAmountSum);

      y++;
    }
  }

  /**
   * Writes the single grand-total row of the Sum sheet from the fields filled by the per-project
   * evaluate. It runs even when no project produced rows, giving a row of zeros.
   */
  protected void createSumTable() {
    Projectile projectile = (Projectile) application.getData("Projectile");
    projectile.getDefaultCurrency().intValue("CurrencyPrecision");

    spreadSheet.selectWorksheet("Sum");
    addColumnsSum("Sum");
    generateColumnHeaders();

    int y = spreadSheet.getMaxY() + 1;

    setFieldValue(" ", y, application.getCaption("Chart", "Total"));
    setFieldValue("Planned Hours", y, plannedHoursSum);
    setFieldValue("Actual Hours", y, actualHoursSum);

    setFieldValue(overallCaption, y, overallHoursSum);

    y++;
  }

  /**
   * Groups a project's jobs by the "Occupation" value of their occupation document, summing
   * planned hours, assessable hours and hours times hourly price per group. Jobs without an
   * occupation are left out. For example, two jobs of one occupation with 3 hours at 80 and 2
   * hours at 100 give 5 actual hours and an external amount of 440.
   */
  public TreeMap sumOccupations(Document project, DateTime start, DateTime end,
      boolean topProjects, ComputationCache recalculateCache) {
    TreeMap tmOccupations = new TreeMap();
    Projectile projectile = (Projectile) application.getData("Projectile");

    Project projectUtil = projectile.createProject(project);
    // The topProjects flag is passed through as the first argument; the second is always true.
    CollectionDocument jobs = projectUtil.getJobs(topProjects, true);
    for (int x = 0; x < jobs.getDocumentCount(); x++) {
      Document job = jobs.getDocument(x);
      Job jobUtil = new Job(job);
      Document docOccupation = null;

      docOccupation = jobUtil.getOccupation(false);

      if (docOccupation != null) {
        if (!tmOccupations.containsKey(docOccupation.stringValue("Occupation"))) {
          double plannedHours = 0;
          double actualHours = 0;
          double HourlyPriceExternal = 0;
          double HourlyPriceInternal = 0;
          // The internal price needs an employee and contract lookup, so it is fetched only when
          // the OccupationsSum table will use it; otherwise the internal amount stays 0.
          if (showOccupationsSum)
            HourlyPriceInternal = getInternalPrice(job);

          // A missing or empty EstimatedTime counts as 0 planned hours.
          if (job.getValue("EstimatedTime") == null || job.getValue("EstimatedTime").isNull() == true)
            plannedHours = 0;
          else
            plannedHours = job.doubleValue("EstimatedTime");

          // The unbounded total is used only when both bounds are missing. With one bound given,
          // the ranged call receives the other bound as null.
          if (start == null && end == null)
            actualHours = jobUtil.getAssessableTime();
          else
            actualHours = jobUtil.getAssessableTime(start, end);

          // On a datastore failure the exception goes to the handler and the price stays 0. The
          // job's hours still count but add nothing to the external amount.
          try {
            HourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);
          } catch (DatastoreException e) {
            application.handleException(e);
          }

          // Amounts are hours times hourly price, so 4 hours at 90 give 360.
          OccupationStruct os =
              new OccupationStruct(docOccupation, plannedHours, actualHours, actualHours
                  * HourlyPriceExternal, actualHours * HourlyPriceInternal);
          tmOccupations.put(docOccupation.stringValue("Occupation"), os);

        } else {
          double plannedHours = 0;
          double actualHours = 0;
          double HourlyPriceExternal = 0;
          double HourlyPriceInternal = 0;
          if (showOccupationsSum)
            HourlyPriceInternal = getInternalPrice(job);

          if (job.getValue("EstimatedTime") == null || job.getValue("EstimatedTime").isNull() == true) {
            plannedHours = 0;
          } else
            plannedHours = job.doubleValue("EstimatedTime");

          if (start == null && end == null)
            actualHours = jobUtil.getAssessableTime();
          else
            actualHours = jobUtil.getAssessableTime(start, end);

          try {
            HourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);
          } catch (DatastoreException e) {
            application.handleException(e);
          }

          // The existing struct for this occupation is updated in place with this job's values.
          OccupationStruct os =
              (OccupationStruct) tmOccupations.get(docOccupation.stringValue("Occupation"));

          os.add(plannedHours, actualHours, actualHours * HourlyPriceExternal, actualHours
              * HourlyPriceInternal);

          tmOccupations.remove(docOccupation.stringValue("Occupation"));
          tmOccupations.put(docOccupation.stringValue("Occupation"), os);

        }
      }
    }
    return tmOccupations;
  }

  /**
   * Mutable per-occupation accumulator. Instances are shared between per-project maps and the
   * cross-project map, so add changes the totals seen through every map holding the object.
   */
  protected class OccupationStruct {
    /**
     * The occupation document of the job that first created this group.
     */
    private Document occupation;
    private double plannedHours;
    private double actualHours;
    private double externalAmount;
    private double internalAmount;

    public OccupationStruct(Document occupation1, double plannedHours1, double actualHours1,
        double externalAmount1, double internalAmount1) {
      occupation = occupation1;
      plannedHours = plannedHours1;
      actualHours = actualHours1;
      externalAmount = externalAmount1;
      internalAmount = internalAmount1;
    }

    /**
     * Adds hours only and leaves both amounts unchanged.
     */
    public void add(double plannedHours1, double actualHours1) {
      plannedHours += plannedHours1;
      actualHours += actualHours1;
    }

    public void add(double plannedHours1, double actualHours1, double externalAmount1,
        double internalAmount1) {
      plannedHours += plannedHours1;
      actualHours += actualHours1;
      externalAmount += externalAmount1;
      internalAmount += internalAmount1;
    }

    public double getPlannedHours() {
      return plannedHours;
    }

    public double getActualHours() {
      return actualHours;
    }

    public double getExternalAmount() {
      return externalAmount;
    }

    public double getInternalAmount() {
      return internalAmount;
    }



  }


  /**
   * Returns true when the project itself, or any subproject from getSubprojects(true, false), has
   * TypeCommision equal to "Aufwand"; missing or empty values do not match. The subproject scan
   * runs only when the project itself does not match, and it does not stop at the first hit.
   */
  protected boolean hasFinishedParts(Document project) {
    boolean finish = false;

    // Suche aktuelles Keyword in aktuellem Projekt
    if (project.hasValue("TypeCommision")
        && project.getValue("TypeCommision").isNull() == false) {
      if (project.stringValue("TypeCommision").equals("Aufwand"))
        finish = true;
    }

    // Suche in den Unterprojekten
    if (finish == false) {
      Projectile projectile = (Projectile) application.getData("Projectile");
      Project projectUtil = projectile.createProject(project);
      CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
      for (int y = 0; y < subprojects.getDocumentCount(); y++) {
        Document doc = subprojects.getDocument(y);
        if (doc.hasValue("TypeCommision")
            && doc.getValue("TypeCommision").isNull() == false) {
          if (doc.stringValue("TypeCommision").equals("Aufwand"))
            finish = true;
        }
      }
    }

    return finish;
  }

  /**
   * Merges one project's occupation map into the cross-project map and returns that same map,
   * changed in place. New occupations are stored by reference, and existing ones get the project's
   * hours and amounts added. The empty-map branch gives the same result the other branch would,
   * since every key is then new.
   */
  protected TreeMap combineTM(TreeMap allProjectsOccupations, TreeMap allOccupations) {
    if (allProjectsOccupations.size() <= 0) {
      Set tmKeySet = allOccupations.keySet();

      for (java.util.Iterator tmIt = tmKeySet.iterator(); tmIt.hasNext();) {
        String occupation = (String) tmIt.next();
        OccupationStruct os = (OccupationStruct) allOccupations.get(occupation);
        allProjectsOccupations.put(occupation, os);
      }
    } else {
      Set tmKeySet = allOccupations.keySet();

      for (java.util.Iterator tmIt = tmKeySet.iterator(); tmIt.hasNext();) {
        String occupation = (String) tmIt.next();
        OccupationStruct all = (OccupationStruct) allOccupations.get(occupation);
        if (allProjectsOccupations.containsKey(occupation)) {
          OccupationStruct ao = (OccupationStruct) allProjectsOccupations.get(occupation);
          ao.add(all.getPlannedHours(), all.getActualHours(), all.getExternalAmount(), all
              .getInternalAmount());
        } else {
          allProjectsOccupations.put(occupation, all);
        }
      }
    }
    return allProjectsOccupations;
  }

  /**
   * Starts from the employee's InternalPrice and lets a contract override it. With planned begin
   * and end dates, contracts with a positive price that overlap the planned period apply, and the
   * last match in the Contracts list wins. Without those dates, the contract valid now, or else
   * the next one after now, gives the price. Returns 0 when the employee cannot be loaded.
   */
  protected double getInternalPrice(Document job) {
    DocumentLink employeeDL = null;
    Document doc = null;
    double internalPrice = 0;
    try {
      employeeDL = job.documentLinkValue("Employee");
      doc = application.getDocument(employeeDL);
      if (doc != null) {
        if (doc.getValue("InternalPrice").isNull() != true)
          internalPrice = doc.doubleValue("InternalPrice");

        Employee employee = new Employee(doc);

        DateTime jobStart = new DateTime();
        DateTime jobEnd = new DateTime();

        if (job.getValue("BeginDatePlanning").isNull() != true
            && job.getValue("EndDatePlanning").isNull() != true) {
          jobStart = job.dateValue("BeginDatePlanning");
          jobEnd = job.dateValue("EndDatePlanning");

          Collection contracts = doc.collectionValue("Contracts");
          for (int i = 0; i < contracts.size(); i++) {
            DocumentLink contractDL = contracts.get(i).documentLinkValue();
            // Access control is turned off on each contract link before loading; a contract that
            // still fails to load is logged and skipped.
            contractDL.setAccessControl(false);
            Document contract = null;
            try {
              contract = application.getDocument(contractDL);
            } catch (com.infodesire.v20.access.AccessException e) {
              application.log(e);
            } catch (DataNotFoundException e) {
              application.log(e);
            }

            if (contract != null) {
              DateTime contractStart = null;
              DateTime contractEnd = null;
              double HourlyPriceInternalTmp = 0;

              if (!contract.getValue("ContractBegin").isNull())
                contractStart = contract.dateValue("ContractBegin");

              if (!contract.getValue("ContractEnd").isNull())
                contractEnd = contract.dateValue("ContractEnd");

              if (!contract.getValue("InternalPrice").isNull())
                HourlyPriceInternalTmp = contract.doubleValue("InternalPrice");

              // A contract overlapping the planned job period overrides the employee's price
              if (HourlyPriceInternalTmp > 0) {
                // An open-ended contract applies when it starts no later than the planned job end.
                // A contract without a start date is never used.
                if (contractStart != null && contractEnd == null) {
                  if (contractStart.compare(jobEnd) <= 0)
                    internalPrice = HourlyPriceInternalTmp;
                } else if (contractStart != null && contractEnd != null) {
                  // The three tests accept a contract that covers the job end, covers the job
                  // start, or starts before the job end and ends after the job start. For example,
                  // a contract from day 10 to day 30 matches a job planned for days 25 to 40
                  // through the job-start test.
                  if ((contractEnd.compare(jobEnd) >= 0 && contractStart.compare(jobEnd) <= 0)
                      || (contractEnd.compare(jobStart) >= 0 && contractStart.compare(jobStart) <= 0)
                      || (contractEnd.compare(jobStart) >= 0 && contractStart.compare(jobEnd) <= 0)) {
                    if (contractStart.compare(jobEnd) <= 0)
                      internalPrice = HourlyPriceInternalTmp;
                  }
                }
              }
            }
          }
        } else {
          // Without planned dates, today's contract or else the next future one is used. Its
          // InternalPrice replaces the employee's price without the positive-price check applied
          // above.
          Document contractActuell = null;
          contractActuell = employee.getContract(new DateTime());
          if (contractActuell == null) {
            try {
              contractActuell = employee.getContractAfter(new DateTime());
            } catch (DatastoreException e) {
              application.handleException(e);
            }
          }
          if (contractActuell != null)
            internalPrice = contractActuell.doubleValue("InternalPrice");
        }
      }
    } catch (com.infodesire.v20.access.AccessException e) {
      application.handleException(e);
    } catch (DataNotFoundException e) {
      application.handleException(e);
    }


    return internalPrice;

  }

  /**
   * Registers the runtime class under "AssessmentChart" and "PerformProjectFinishedChart", so a
   * subclass registers itself rather than this class.
   */
  public void registerChart() {
    ChartRegistry.registerChart("AssessmentChart", "PerformProjectFinishedChart",
        getClass());
  }

}
