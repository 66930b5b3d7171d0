/*
 * Builds a report that compares, per project, the planned time of selected jobs with the time
 * actually spent on them, and can add a chart image of the comparison. evaluate reads the filter
 * parameters and calls getData, which turns the selected units, customers, categories, employees,
 * projects and jobs into project and job queries and returns the matching jobs. groupRelevantJobs
 * then buckets those jobs by project, or by root project, and sums time trackings when a date
 * range is given. It passes each bucket to fillReportDocuments, which appends one ProjectDelta
 * line to the shared reportData collection. evaluate renders reportData into files and puts the
 * parameter summary and the optional image in the footer; the constructor must first have
 * registered the ProjectDelta template that every line is created from.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.chart.ChartReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.ItemString;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Project delta report. Compares the planned time of the projects with the
 * actual (tracked) time.
 */
public class ProjectDelta extends AbstractReportBasedChart {

  /**
   * Largest number of project expressions that getData puts into one job query; it is read from
   * Projectile when the chart is constructed.
   */
  private int maxPackageSize;

  /**
   * Public string constants for other code; three hold the display text "n/a" and the rest hold
   * key names.
   */
  public final static String unableToGetDifference = "n/a";
  public final static String noEstimatedTimeComment = "noEstimatedTimeComment";
  public final static String noEstimatedTime = "n/a";
  public final static String noJobTimeButJobState = "noJobTimeButJobState";
  public final static String noActualTime = "n/a";
  public final static String timeIsEstimatedComment = "timeIsEstimatedComment";

  /**
   * Defines whether the top project column should be shown
   */
  private boolean useTopProject;
  /**
   * When false, fillReportDocuments drops every project whose actual time is zero or less.
   * evaluate only ever switches it on.
   */
  private boolean showProjectsWithoutTrackedTime = false;
  /**
   * Read from the customization in the constructor, before createTemplate runs, so it decides both
   * whether the template gets the two caption fields and whether lines fill them.
   */
  protected boolean showCaptionFields = false;
  /**
   * Receives one line per reported project; its first line also serves as the template of both
   * report definitions in evaluate.
   */
  private CollectionDocument reportData;
  /**
   * Names the template of the report lines, the key the template is stored under, and the base
   * name of the report definitions.
   */
  private final static String chartDocumentType = "ProjectDelta";

  /**
   * Leaves reportData null and registers no template, so evaluate and fillReportDocuments need an
   * instance built by the other constructor.
   */
  public ProjectDelta() {
  }

  /**
   * Date range for the planned-time calculation; evaluate sets each bound only when the matching
   * parameter is present.
   */
  private DateTime begin = null;
  private DateTime end = null;

  /**
   * Creates a new <CODE>ProjectDelta</CODE> instance.
   * @param application
   */
  public ProjectDelta(Application application) {
    super(application, chartDocumentType);

    // Created empty here; groupRelevantJobs fills it during evaluate.
    reportData = new CollectionDocumentImpl(application);

    Projectile projectile = (Projectile)application.getData("Projectile");

    maxPackageSize = projectile.getMaxQueryExpressions();

    useTopProject = false;
    // The customization may be missing. In that case both the top-project column and the caption
    // fields stay off.
    Document config = projectile.getCustomization("Projectile");
    if (config != null
        && config.hasValue("ShowTopProjectInChart")
        && config.booleanValue("ShowTopProjectInChart")) {
      useTopProject = true;
    }

    if (config != null && config.hasValue("ShowCaptionFieldsInReportCharts")
	      && config.booleanValue("ShowCaptionFieldsInReportCharts"))
	      showCaptionFields = true;
    
    // Called last because the template's field set depends on useTopProject and showCaptionFields,
    // which are both settled above.
    createTemplate(useTopProject);
  }

  /**
   * Perform the chart
   * @return
   */
  @Override
  public boolean evaluate(Document parameters, ChartResult result) {
    Projectile projectile = (Projectile)application.getData("Projectile");
    new ChartInputDataFilter(application,
        new ProjectChartFilter(application),
        application.fullname("./config/charts/ProjectChart.xml"));

    // Either bound switches the mode. Planned time then comes from each job's estimated working
    // time inside the range, and actual time comes from TimeTracking records. Without a bound, the
    // jobs' own EstimatedTime and ActualTime fields are summed.
    boolean useTimeTrackings = false;

    // check begin startdate
    if (parameters.dateTimeValue("Start") != null) {
      useTimeTrackings = true;
      begin = parameters.dateValue("Start");
    }

    // check end date
    if (parameters.dateTimeValue("End") != null) {
    	useTimeTrackings = true;
        end = parameters.dateValue("End");
    }
    
    // check TopProjects only button
    boolean topOnly = false;
    // Makes groupRelevantJobs report jobs under their root project instead of their direct
    // project.
    if (parameters.hasValue("TopProjectsOnly")
        && parameters.booleanValue("TopProjectsOnly")) {
      topOnly = true;
    }

    // check if project without tracked time will be shown
    if (parameters.hasValue("ShowDocumentsWithoutTrackedTime")
        && parameters.booleanValue("ShowDocumentsWithoutTrackedTime")) {
      showProjectsWithoutTrackedTime = true;
    }

    // The order matters: getData returns the filtered, sorted jobs, and groupRelevantJobs turns
    // them into the lines in reportData that the report below renders.
    CollectionDocument relevantJobs = getData(parameters, useTimeTrackings,
        topOnly, begin, end);
    
    groupRelevantJobs(relevantJobs, topOnly, useTimeTrackings,
        begin, end);

    // fill report template:
    ReportDefinition reportDefinition = getReportDefinition(chartDocumentType);
    // With no lines the report definition keeps its own template, because there is no line to copy
    // it from.
    if (reportData.getDocumentCount() > 0) {
      Document line = reportData.getDocument(0);
      reportDefinition.setTemplate(line);
    }

    // Second definition, used only for the chart image. It is built here but filled only when
    // WithImage is set.
    ReportDefinition reportDefinition2 = new ReportDefinition(chartDocumentType
        + "Image");
    if (parameters.hasValue("WithImage")
        && parameters.booleanValue("WithImage")) {

      // * Width
      int width = parameters.intValue("Width");

      // * Height
      int height = 600;
      if (parameters.hasValue("Height")
          && !parameters.getValue("Height").isNull()) {
        height = parameters.intValue("Height");
      }

      // * ChartType
      int chartType = 2;
      if (parameters.hasValue("ChartType")
          && !parameters.getValue("ChartType").isNull()) {
        // ChartType arrives as text and is converted through Value before being narrowed to a
        // byte.
        chartType = new Value(parameters.stringValue("ChartType")).intValue();
      }

      reportDefinition2.setDocumentType(chartDocumentType);
      reportDefinition2.setChartType((byte)chartType);
      reportDefinition2.setChartFileFormat((byte)0);
      reportDefinition2.setChartHeight(height);
      reportDefinition2.setChartWidth(width);

      // Adds four columns: the project caption, which carries 1 in the slot where the three time
      // columns carry -1, and planned time, actual time and difference, which each carry 1 in the
      // following slot.
      reportDefinition2.add(application.getCaption("Document", "Project"), true,
          (byte)0, false, null, application.getCaption("Document", "Project"),
          1, -1, -1, -1, false);
      reportDefinition2.add(application.getCaption("Document", "PlannedTime"),
          true, (byte)0, false, null, application.getCaption("Document",
              "PlannedTime"), -1, 1, -1, -1, false);
      reportDefinition2.add(application.getCaption("Document", "ActualTime"),
          true, (byte)0, false, null, application.getCaption("Document",
          "ActualTime"), -1, 1, -1, -1, false);
      reportDefinition2.add(application.getCaption("Document", "Difference"),
          true, (byte)0, false, null, application.getCaption("Document",
          "Difference"), -1, 1, -1, -1, false);

      if (reportData.getDocumentCount() > 0) {
        Document line = reportData.getDocument(0);
        reportDefinition2.setTemplate(line);
      }
    }

    // Maps the Display parameter to the report output format.
    byte format = Report.outputFormat(parameters.stringValue("Display"));

    // Element 0 is the directory the report and image files are written to.
    String[] fileNames = application.getDownloadableDirectories("./charts",
        "$charts", true);
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];

    // A servlet application links to its servlet URL; otherwise the ApplicationURL system property
    // is used, and the string concatenation turns a missing property into the text "null".
    String urlBase = null;
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication)application).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }

    try {
      // create Report stream
      Report report = Report.createReport(reportDefinition, reportData, format,
          urlBase);

      // Collects the new footer in order: the optional image between two blank one-cell tables,
      // then the default parameter summary, then the report's original footer content.
      TokenStream parameterInfo = new TokenStream();

      if (parameters.hasValue("WithImage")
          && parameters.booleanValue("WithImage")) {
        // produce Image report
        Report report2 = new ChartReport(application, reportData,
            reportDefinition2);
        // The chart report's first generated file is taken as the image to embed.
        Fileset fileset2 = report2.generate(outputDirectory);
        File file2 = fileset2.get(0);
        // embed Image into report
        Image image = new Image(file2.getAbsolutePath());
        // * image between empty table lines

        Table tableHeader = new Table(1);
        parameterInfo.write(tableHeader);
        parameterInfo.write(new SimpleCell(" "));
        parameterInfo.close(tableHeader);
        parameterInfo.write(image);
        parameterInfo.write(tableHeader);
        parameterInfo.write(new SimpleCell(" "));
        parameterInfo.close(tableHeader);
      }

      // * write the parameter info into the report footer
      ChartUtils.createDefaultParameterInfo(this).format(application,
          parameterInfo);
      // add this to the report footer
      Block footer = report.getReportFooter();
      // The original footer is evaluated and appended after the parameter info; setReportFooter
      // then replaces the footer with the combined stream.
      if (footer != null) {
        footer.evaluate(null).flush(parameterInfo);
      }
      report.setReportFooter(parameterInfo);
      // * generate
      result.addFiles(report.generate(outputDirectory));
    } catch (ParseException e) {
      // All four exception types are handled the same way: logged, the result marked invalid, and
      // the message passed on as an unlocalized string.
      application.log(e);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, e.getMessage()));
    } catch (ApplicationException e2) {
      application.log(e2);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, e2.getMessage()));
    } catch (IOException e3) {
      application.log(e3);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, e3.getMessage()));
    } catch (BaseException e3) {
      application.log(e3);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, e3.getMessage()));
    }
    // Returns true even after a failure; errors reach the caller only through result.
    return true;
  }

  /**
   * Creates the template of the ProjectDelta document type if it does not
   * exist yet.
   * @param useTopProject
   */
  public void createTemplate(boolean useTopProject) {
    // Does nothing when a ProjectDelta template already exists, so a stored template keeps its
    // fields even if the flags have changed since it was built.
    Document template = application.getTemplate(chartDocumentType);
    Document projectTemplate = application.getTemplate("Project");
    if (template == null) {
      try {
        // Each put adds one field from a "FieldName=... Type=..." spec. TopProject and the
        // optional caption fields come before Project so that they appear first in the line.
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + chartDocumentType);
        if (useTopProject) {
          dh
              .put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
          if (showCaptionFields)
            dh.put("FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0");
        }
        dh
            .put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
        if (showCaptionFields)
          dh.put("FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=ProjectManagers IsKey=0 Type=STRING Descriptive=0");
        dh
            .put("FieldName=PlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh
            .put("FieldName=TotalEstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh
            .put("FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh
            .put("FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=Begin IsKey=0 Type=DATE Descriptive=0");
        dh.put("FieldName=End IsKey=0 Type=DATE Descriptive=0");
        dh.put("FieldName=Active IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=PercentCompleted IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

        // Escalation is added only when the Project template has that field; the project template
        // is expected to exist here.
        if (projectTemplate.hasValue("Escalation"))
          dh.put("FieldName=Escalation IsKey=0 Type=STRING Descriptive=0");

        // The finished template is bound to the template datastore and stored under the document
        // type, so application.create and getTemplate can find it from then on.
        template = dh.getDocument(application);
        template.setDatastore(application.getCurrentDatastore()
            .getTemplateDatastore().getDatastore());
        application.getCurrentDatastore().getTemplateDatastore()
            .put(chartDocumentType, template);
      } catch (DuplicateValueException e) {
        // On a duplicate field value the error is logged and no template is stored.
        application.log(e);
      }
    }
  }

  /**
   * Creates the report line of a project and adds it to the report data.
   * @param project project document of the line
   * @param relevantJobs job documents of the project
   */
  protected void fillReportDocuments(Document project,
      Vector relevantJobs, boolean topProjectsOnly, boolean useTimeTrackings,
      double projectActualTime, DateTime begin, DateTime end) {
    // The line is created before the totals are known and is discarded by the early return below
    // when the project has no tracked time.
    Document line = application.create(chartDocumentType);

    // Manager display names are joined with "; ", so two managers give "first; second".
    ItemString projectLeaders = new ItemString("; ");

    Collection projectManagers = project
        .collectionValue("ProjectManagers");

    // The links are resolved with access control turned off. A manager that cannot be loaded is
    // left out of the list without stopping the line.
    for (int j = 0; j < projectManagers.size(); j++) {
      Document projectManager = null;
      // If the lookup throws, projectManager stays null. The null check below therefore skips
      // both a failed lookup and a null return from getDocument.
      try {
        DocumentLink dl = projectManagers.get(j).documentLinkValue();
        dl.setAccessControl(false);
        projectManager = application.getDocument(dl);
      } catch (AccessException e1) {
        application.handleException(e1);
      } catch (DataNotFoundException e1) {
        application.handleException(e1);
      }
      if (projectManager != null) {
        projectLeaders.add(projectManager.getDisplayName(false));
      }
    }

    // Supplies the full job list for TotalEstimatedTime and the completion percentage.
    Project projectUtil = projectile.createProject(project);

    // calculate actual time of relevantJobs
    double actualTime = 0.0;
    double plannedTime = 0.0;
    // In the tracking mode the loop only sums planned time, and a job whose estimate throws adds
    // nothing. Actual time is the total already summed by groupRelevantJobs for this project.
    if (useTimeTrackings) {
      for (int j = 0; j < relevantJobs.size(); j++) {
        Document job = (Document)relevantJobs.get(j);
        Job jobUtil = new Job(job);
        try {
          plannedTime += jobUtil.getEstimatedWorkingTime(begin, end,
              false, false, null, null);
        } catch (DatastoreException e) {
          application.log(e);
        }
      }
      actualTime = projectActualTime;
    } else {
      // Without a date range both totals come from the jobs' fields: jobs with 10/4 and 5/6 give
      // planned 15 and actual 10.
      for (int j = 0; j < relevantJobs.size(); j++) {
        Document job = (Document)relevantJobs.get(j);
        plannedTime += job.doubleValue("EstimatedTime");
        actualTime += job.doubleValue("ActualTime");
      }
    }

    // Positive means less time was used than planned, and negative means the plan was exceeded:
    // planned 15 and actual 10 give 5.
    double difference = plannedTime - actualTime;
    // A project with actual time 0 is skipped unless ShowDocumentsWithoutTrackedTime was set, so
    // it never reaches reportData.
    if ((actualTime <= 0.0) && (!showProjectsWithoutTrackedTime))
      return;
    
    DocumentLink pr = new DocumentLink(project);
    Document topProject = null;
    // The TopProject column shows the project's TopProject link when set, and otherwise the
    // project itself. Lookup errors are passed to handleException.
    if (useTopProject) {
      DocumentLink dlproject = project.documentLinkValue("TopProject");
      try {
        topProject = application.getDocument(dlproject);
      } catch (AccessException e1) {
        application.handleException(e1);
      } catch (DataNotFoundException e1) {
        application.handleException(e1);
      }
      if (dlproject != null) {
        line.setValue("TopProject", new Value(dlproject));
        if (showCaptionFields) {
            dlproject.setAccessControl(false);
            line.setValue("TopProjectCaption", application.getCaption(dlproject, false));
        }
      } else {
        line.setValue("TopProject", new Value(pr));
        if (showCaptionFields) {
            pr.setAccessControl(false);
            line.setValue("TopProjectCaption", application.getCaption(pr, false));
        }
      }
    }

    // Unlike PlannedTime, which covers only the filtered jobs passed in, this sums EstimatedTime
    // over all jobs of the project.
    double estimatedTime = 0.0;
    CollectionDocument jobs = projectUtil.getJobs(false, false);
    for (int j = 0; j < jobs.getDocumentCount(); j++) {
      estimatedTime += jobs.getDocument(j).doubleValue("EstimatedTime");
    }

    line.setValue("Project", pr);
    if (showCaptionFields) {
        pr.setAccessControl(false);
        line.setValue("ProjectCaption", application.getCaption(pr, false));
    }
    line.setValue("ProjectManagers", new Value(projectLeaders.toString()));
    line.setValue("PlannedTime", new Value(plannedTime));
    line.setValue("TotalEstimatedTime", new Value(estimatedTime));
    line.setValue("ActualTime", new Value(actualTime));
    line.setValue("Difference", new Value(difference));
    line.setValue("Begin", project.getValue("ProjectBeginDatePlanning"));
    line.setValue("End", project.getValue("ProjectEndDatePlanning"));
    // Active and Escalation are stored as captions looked up from the raw value, not as the raw
    // value.
    line.setValue("Active", new Value(application.getCaption(
            "Value.Active", project.stringValue("Active"))));
    line.setValue("PercentCompleted", new Value(projectUtil.getCompletion()));
    // Escalation is set only for projects with a non-null value, which fits the template's
    // conditional Escalation field.
    if(project.hasValue("Escalation") && !project.getValue("Escalation").isNull())
      line.setValue("Escalation", new Value(application.getCaption("Value.Escalation", project.stringValue("Escalation"))));
    reportData.addDocument(line);
  }

  /**
   * Returns the jobs that match all filters, sorted with the application's descriptive sorting.
   * Selected projects, customers, units and categories narrow the projects, and priority,
   * employees and units narrow the jobs.
   */
  private CollectionDocument getData(Document parameters,
      boolean getTimeTrackings, boolean topOnly, DateTime begin,
      DateTime end) {
    Collection inputData = parameters.collectionValue("Inputdata");

    // Maps a document type name, such as "Unit" or "Job", to a collection of the selected links of
    // that type.
    Hashtable documents = new Hashtable();
    CollectionDocument project;

    boolean takeEmployeeUnit = false;
    if (parameters.hasValue("TakeEmployeeUnit")) {
      takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
    }

    // sorting documents by type for further evaluation
    for (int i = 0; i < inputData.size(); i++) {
      //       Inputdata kann alle Typen enthalten.
        DocumentLink link = inputData.get(i).documentLinkValue();
      // The bucket for a type is created the first time a link of that type appears.
      CollectionDocument items = (CollectionDocument)documents.get(link.getType());
      if (items == null) {
        items = new CollectionDocumentImpl(application, "");

        documents.put(link.getType(), items);
      }
      items.addDocumentLink(link);
    }
    // checking project-specific limitations
    Query query = new Query();
    query.setDocumentType("Project");
    
    // load all fields of the result, so no additional SQL queries are necessary
    Document template = application.getTemplate("Project");
    // Each field is listed as "SQL_FieldRequired_" plus its template position, for example
    // SQL_FieldRequired_3; fields whose value type is 7 are left out.
    for (int i = 0; i < template.size(); i++) {
    	Value v = template.getValue(i);
    	if (v.getType() != 7)
    	query.setSpecialProperty("SQL_FieldRequired_" + i, new Value(template.getName(i)));
    }

    // Units restrict projects only when TakeEmployeeUnit is off; otherwise they are turned into
    // employee restrictions on jobs further down.
    if (!takeEmployeeUnit && documents.get("Unit") != null) {
      CollectionDocument unit = (CollectionDocument)documents.get("Unit");

      // A single selection becomes a plain equality. Several become one QueryExpression built with
      // false from all the equalities, and every multi-value filter below uses the same form.
      if (unit.getDocumentCount() == 1) {
        query.add(Query.exp("Unit", "=", new Value(unit.getDocumentLink(0))));
      } else {
        QueryExpression[] expressons = new QueryExpression[unit
            .getDocumentCount()];
        for (int i = 0; i < unit.getDocumentCount(); i++) {
          expressons[i] = Query.exp("Unit", "=", new Value(
              unit.getDocumentLink(i)));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // Customer links restrict the project query in the same single-or-grouped form.
    if (documents.get("Customer") != null) {
      CollectionDocument customer = (CollectionDocument)documents.get("Customer");

      if (customer.getDocumentCount() == 1) {
        query
            .add(Query.exp("Customer", "=", new Value(customer.getDocumentLink(0))));
      } else {
        QueryExpression[] expressons = new QueryExpression[customer
            .getDocumentCount()];
        for (int i = 0; i < customer.getDocumentCount(); i++) {
          expressons[i] = Query.exp("Customer", "=", new Value(
              customer.getDocumentLink(i)));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // Unlike units and customers, these filters compare against the parameter's collection values
    // directly, not against document links.
    if (parameters.collectionValue("CostCenter").size() != 0) {
      if (parameters.collectionValue("CostCenter").size() == 1) {
        query.add(Query.exp("CostCenter", "=", parameters.collectionValue(
            "CostCenter").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("CostCenter").size()];
        for (int i = 0; i < parameters.collectionValue("CostCenter").size(); i++) {
          expressons[i] = Query.exp("CostCenter", "=", parameters
              .collectionValue("CostCenter").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // The CategoryProject parameter is matched against the project field named Category.
    if (parameters.collectionValue("CategoryProject").size() != 0) {
      if (parameters.collectionValue("CategoryProject").size() == 1) {
        query.add(Query.exp("Category", "=", parameters.collectionValue(
            "CategoryProject").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("CategoryProject").size()];
        for (int i = 0; i < parameters.collectionValue("CategoryProject").size(); i++) {
          expressons[i] = Query.exp("Category", "=", parameters
              .collectionValue("CategoryProject").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // The Activity parameter is matched against the project field Active.
    if (parameters.collectionValue("Activity").size() != 0) {
      if (parameters.collectionValue("Activity").size() == 1) {
        query.add(Query.exp("Active", "=", parameters
            .collectionValue("Activity").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("Activity").size()];
        for (int i = 0; i < parameters.collectionValue("Activity").size(); i++) {
          expressons[i] = Query.exp("Active", "=", parameters
              .collectionValue("Activity").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // External, Category2, Category3, Category4 and Category5 all follow the same pattern, each on
    // its own project field.
    if (parameters.collectionValue("External").size() != 0) {
      if (parameters.collectionValue("External").size() == 1) {
        query.add(Query.exp("External", "=", parameters.collectionValue(
            "External").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("External").size()];
        for (int i = 0; i < parameters.collectionValue("External").size(); i++) {
          expressons[i] = Query.exp("External", "=", parameters
              .collectionValue("External").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    if (parameters.collectionValue("Category2").size() != 0) {
      if (parameters.collectionValue("Category2").size() == 1) {
        query.add(Query.exp("Category2", "=", parameters.collectionValue(
            "Category2").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("Category2").size()];
        for (int i = 0; i < parameters.collectionValue("Category2").size(); i++) {
          expressons[i] = Query.exp("Category2", "=", parameters
              .collectionValue("Category2").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    if (parameters.collectionValue("Category3").size() != 0) {
      if (parameters.collectionValue("Category3").size() == 1) {
        query.add(Query.exp("Category3", "=", parameters.collectionValue(
            "Category3").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("Category3").size()];
        for (int i = 0; i < parameters.collectionValue("Category3").size(); i++) {
          expressons[i] = Query.exp("Category3", "=", parameters
              .collectionValue("Category3").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    if (parameters.collectionValue("Category4").size() != 0) {
      if (parameters.collectionValue("Category4").size() == 1) {
        query.add(Query.exp("Category4", "=", parameters.collectionValue(
            "Category4").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("Category4").size()];
        for (int i = 0; i < parameters.collectionValue("Category4").size(); i++) {
          expressons[i] = Query.exp("Category4", "=", parameters
              .collectionValue("Category4").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    if (parameters.collectionValue("Category5").size() != 0) {
      if (parameters.collectionValue("Category5").size() == 1) {
        query.add(Query.exp("Category5", "=", parameters.collectionValue(
            "Category5").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("Category5").size()];
        for (int i = 0; i < parameters.collectionValue("Category5").size(); i++) {
          expressons[i] = Query.exp("Category5", "=", parameters
              .collectionValue("Category5").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // Explicitly selected projects are filtered by the query. Without them the datastore is
    // queried, but only when a constraint exists; with no constraints and no selection, project
    // stays null and jobs are not limited by project.
    project = (CollectionDocument)documents.get("Project");
    if (query.size() > 0) {
      if (project != null) {
        project = project.filterDocuments(query);
      } else {
        project = application.performQuery(query);
      }
    }
    // The job queries below use this top-project and sub-project set, not the raw selection.
    if (project != null) {
      Projectile projectile = (Projectile)application.getData("Projectile");
      project = projectile.getTopProjects(project);
      project = projectile.addSubProjects(project);
    }

    // checking the remaining job-specific limitations
    query = new Query();
    query.setDocumentType("Job");
    template = application.getTemplate("Job");
    // load all fields of the result, so no additional SQL queries are necessary
    for (int i = 0; i < template.size(); i++) {
    	Value v = template.getValue(i);
    	if (v.getType() != 7)
    	query.setSpecialProperty("SQL_FieldRequired_" + i, new Value(template.getName(i)));
    }

    // Priority is the only parameter filter applied directly to jobs.
    if (parameters.collectionValue("Priority").size() != 0) {
      if (parameters.collectionValue("Priority").size() == 1) {
        query.add(Query.exp("Priority", "=", parameters.collectionValue(
            "Priority").get(0)));
      } else {
        QueryExpression[] expressons = new QueryExpression[parameters
            .collectionValue("Priority").size()];
        for (int i = 0; i < parameters.collectionValue("Priority").size(); i++) {
          expressons[i] = Query.exp("Priority", "=", parameters
              .collectionValue("Priority").get(i));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // When TakeEmployeeUnit is set, each selected unit is loaded if needed and its members are
    // merged into the Employee selection. A unit that cannot be loaded is skipped.
    CollectionDocument unitEmployees = new CollectionDocumentImpl(application);
    if (takeEmployeeUnit && documents.get("Unit") != null) {
      CollectionDocument unit = (CollectionDocument)documents.get("Unit");
      for (int ui = 0; ui < unit.getDocumentCount(); ui++) {
          Document unitDoc = unit.getDocument(ui);
          if (unitDoc == null) {
        	  DocumentLink udl = unit.getDocumentLink(ui); 
        	  udl.setAccessControl(false);
        	  try {
            	  unitDoc = application.getDocument(udl);
        	  }
        	  catch (AccessException e) {;}
        	  catch (DatastoreException e) {
        		  application.log(e);
        	  }  
          }
          if (unitDoc!= null)
          {
          Unit unitUtil = new Unit(unitDoc);
          CollectionDocument employees = unitUtil.getMembers(true, true);
          unitEmployees.add(employees, false, (byte)1);
          }
        }
      // Add unitEmployees to Employee documents
      if (documents.get("Employee") == null) {
        // With no explicit employees the unit members become the Employee selection; otherwise
        // they are added to it.
        documents.put("Employee", unitEmployees);
      } else {
    	  CollectionDocument employees = (CollectionDocument)documents.get("Employee");
    	  employees.add(unitEmployees, false, (byte)1);
    	  documents.put("Employee", employees);
      }
    }

    // Restricts jobs to the selected employees, whether they were given directly or came from
    // units.
    if (documents.get("Employee") != null) {
      CollectionDocument employees = (CollectionDocument)documents.get("Employee");

      if (employees.getDocumentCount() == 1) {
        query.add(Query.exp("Employee", "=", new Value(employees.getDocumentLink(0))));
      } else {
        QueryExpression[] expressons = new QueryExpression[employees
            .getDocumentCount()];
        for (int i = 0; i < employees.getDocumentCount(); i++) {
          expressons[i] = Query.exp("Employee", "=", new Value(
              employees.getDocumentLink(i)));
        }
        query.add(new QueryExpression(false, expressons));
      }
    }

    // There are three ways to get the jobs: explicitly selected jobs filtered in memory, jobs of
    // the selected projects queried in packages, or all jobs matching the remaining constraints.
    CollectionDocument jobs = (CollectionDocument)documents.get("Job");
    CollectionDocument allJobs = new CollectionDocumentImpl(application);
    if (jobs != null) {
      jobs = jobs.filterDocuments(query);
      for (int i = 0; i < jobs.getDocumentCount(); i++) {
        Document jobDoc = jobs.getDocument(i);
        // When the project set is null, every filtered job is kept; otherwise only jobs whose
        // Project link is in that set are kept.
        if (project == null
            || project.getCollection().contains(new Value(jobDoc.documentLinkValue("Project")))) {
          allJobs.addDocument(jobDoc);
        }
      }
    } else if (project != null) {
      // query the jobs of the projects in packages of at most maxPackageSize
      // expressions
      Vector queryPackages = new Vector();
      Vector currentPackage = new Vector();
      for (int p = 0; p < project.getDocumentCount(); p++) {
        DocumentLink projectLink = project.getDocumentLink(p);
        currentPackage.addElement(Query.exp("Job.Project", "=", new Value(projectLink)));
        if (currentPackage.size() == maxPackageSize) {
          QueryExpression[] expressons = new QueryExpression[maxPackageSize];
          for (int i = 0; i < maxPackageSize; i++) {
            expressons[i] = (QueryExpression)currentPackage.elementAt(i);
          }
          queryPackages.addElement(new QueryExpression(false, expressons));
          currentPackage = new Vector();
        }
      }
      if (currentPackage.size() != 0) {
        if (currentPackage.size() == 1) {
          queryPackages.addElement(currentPackage.elementAt(0));
        } else {
          QueryExpression[] expressons = new QueryExpression[currentPackage.size()];
          for (int i = 0; i < currentPackage.size(); i++) {
            expressons[i] = (QueryExpression)currentPackage.elementAt(i);
          }
          queryPackages.addElement(new QueryExpression(false, expressons));
        }
      }
      // Each package gets its own copy of the job query, with document type, special properties
      // and filters, so packages do not pile up in the shared query. The results of all packages
      // are appended to allJobs.
      for (int i = 0; i < queryPackages.size(); i++) {
        // copy the job query and add the project package
        Query packageQuery = new Query();
        packageQuery.setDocumentType("Job");
        Enumeration specialProperties = query.getSpecialPropertyNames();
        while (specialProperties.hasMoreElements()) {
          String name = (String)specialProperties.nextElement();
          packageQuery.setSpecialProperty(name, query.getSpecialProperty(name));
        }
        for (int j = 0; j < query.size(); j++) {
          packageQuery.add(query.get(j));
        }
        packageQuery.add((QueryExpression)queryPackages.elementAt(i));
        jobs = application.performQuery(packageQuery);
        for (int j = 0; j < jobs.getDocumentCount(); j++) {
          Document jobDoc = jobs.getDocument(j);
          allJobs.addDocument(jobDoc);
        }
      }
    } else {
      // No projects and no jobs were selected, so only the remaining job constraints apply.
      jobs = application.performQuery(query);
      for (int i = 0; i < jobs.getDocumentCount(); i++) {
        Document jobDoc = jobs.getDocument(i);
        allJobs.addDocument(jobDoc);
      }
    }

    allJobs.sort(application.getDescriptiveSorting());
    return allJobs;
  }

  // groups the jobs by their project (or top project) and creates one report
  // line per project
  protected void groupRelevantJobs(CollectionDocument jobs, boolean topOnly, 
      final boolean useTimeTrackings, DateTime begin, DateTime end) {
    CollectionDocument projects = new CollectionDocumentImpl(application);
    Map projectJobsMap = new HashMap();
    Map projectJobKeysMap = new HashMap();
    for (int i = 0; i < jobs.getDocumentCount(); i++) {
      Document jobDoc = jobs.getDocument(i);
      // Jobs without a Project link are ignored and appear in no line.
      if (!jobDoc.getValue("Project").isNull()) {
        DocumentLink pr = jobDoc.documentLinkValue("Project");

        Job job = new Job(jobDoc);
        Document project = job.getProject(false);

        // search the top level project
        Document parentProject = null;
        // Follows ParentProject up to the root: a job in C, where C's parent is B and B's parent
        // is A, is grouped under A. Any lookup error stops the walk and keeps the job's own
        // project.
        if (topOnly && project != null) {
          DocumentLink topProjectLink = project
              .documentLinkValue("ParentProject");
          while (topProjectLink != null) {
            topProjectLink.setAccessControl(false);
            
            try {
              parentProject = application.getDocument(topProjectLink);
              topProjectLink = parentProject.documentLinkValue("ParentProject");
            } catch (Exception e) {
              application.handleException(e);
              parentProject = null;
              break;
            }
          }
          if (parentProject != null) {
            project = parentProject;
            pr = new DocumentLink(parentProject); // link to the top level project
          }
        }

        // Collects each project to be reported; the list is sorted below before the lines are
        // built.
        projects.addDocument(project, (byte)1);

        // Job keys per project feed the TimeTracking bulk load below.
        Vector projectJobKeys = new Vector();
        if (projectJobKeysMap.containsKey(pr))
          projectJobKeys = (Vector)projectJobKeysMap.get(pr);
        projectJobKeys.add(jobDoc
            .stringValue("Job"));
        projectJobKeysMap.put(pr, projectJobKeys);

        // same for job documents to avoid bulkload for not-time-tracking-charts
        Vector projectJobs = new Vector();
        if (projectJobsMap.containsKey(pr))
          projectJobs = (Vector)projectJobsMap.get(pr);
        projectJobs.add(jobDoc);
        projectJobsMap.put(pr, projectJobs);
      }
    }
    projects.sort(application.getDescriptiveSorting());

    // initializing report documents
    Vector projectJobsVector = null;
    // Accumulates one project's tracked time and is reset to zero after each line is built.
    double projectActualTime = 0.0;
    for (int i = 0; i < projects.getDocumentCount(); i++) {
      Document projectDoc = projects.getDocument(i);
      DocumentLink pr = new DocumentLink(projectDoc);

      if (projectJobsMap.containsKey(pr))
        projectJobsVector = (Vector)projectJobsMap.get(pr);

      // Tracking time is loaded only in the date-range mode. The query takes entries with Time >=
      // 0 whose date lies inclusively between the Start and End parameters, and the job keys are
      // split into query packages by bulkLoad. Entries of 2.5 and 1.5 give a projectActualTime of
      // 4.0.
      if (useTimeTrackings && projectJobKeysMap.containsKey(pr)) {
        Vector jobKeysVector = (Vector)projectJobKeysMap.get(pr);

        Query timeTrackingQuery = new Query();
        timeTrackingQuery.setDocumentType("TimeTracking");
        timeTrackingQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
        timeTrackingQuery.add(Query.exp("Time", ">=", new Value(0.0)));

        //check begin startdate
        if (parameters.dateTimeValue("Start") != null)
          timeTrackingQuery.add(Query.exp("TimeTracking.Date", ">=", parameters.getValue("Start")));

        //check end date
        if (parameters.dateTimeValue("End") != null)
          timeTrackingQuery.add(Query.exp("TimeTracking.Date", "<=", parameters.getValue("End")));


        CollectionDocument result = projectile.bulkLoad(timeTrackingQuery,
            projectile.getQueryPackagesString("TimeTracking.Job", "=",
                jobKeysVector));
        for (int TTi = 0; TTi < result.getDocumentCount(); TTi++) {
          Document timeTracking = result.getDocument(TTi);
          projectActualTime += timeTracking.doubleValue("Time");
        }
      }

      // create the report line of the project
      fillReportDocuments(projectDoc, projectJobsVector, topOnly,
          useTimeTrackings, projectActualTime, begin, end);

      // reset measured time for next project
      projectActualTime = 0.0;
    }
  }

  /**
   * Register the chart, to be listed in available chart generator.
   */
  public void registerChart() {
    // Registers this class with the chart registry under "ProjectChart" and "PerformProjectDelta".
    ChartRegistry.registerChart("ProjectChart", "PerformProjectDelta",
        this.getClass());
  }

  public byte getType() {
    return 2;
  }

  /**
   * Returns one empty line created from the ProjectDelta template, so the template must already
   * exist, which the constructor ensures.
   */
  public Document[] createReportSamples() {
    Document[] result = new Document[1];

    result[0] = application.create(chartDocumentType);
    return result;
  }

}
