/*
 * Builds an employee report comparing actual, normalized and estimated hours per period interval.
 * evaluate resolves the project, unit, employee, job and time tracking filters and derives a
 * project date range from the planned dates of the top projects. It then calls fillReportDocuments
 * once or twice to get per-interval detail rows and per-employee sum rows, stacks these sections
 * with separator lines, and generates report files into the chart download directory.
 * fillReportDocuments puts time trackings into buckets keyed by interval and employee and joins
 * them with job estimates from getEstimatedJobTimeInInterval. getEmployee and getJob share
 * per-call caches keyed by job.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Report-based chart whose report rows are documents of the type built in createTemplate, each
 * holding a period name, an employee link and four duration values.
 */
public class NormalizedTimesChart extends AbstractReportBasedChart {

  /**
   * Type name used for the template, the report definition and every row created; createTemplate
   * stores the template under the literal "NormalizedTime", which matches this value.
   */
  private final static String chartDocumentType = "NormalizedTime";

  /**
   * Creates the chart without an application and without building the template.
   */
  public NormalizedTimesChart() {
  }

  public NormalizedTimesChart(Application application) {
    super(application, "ProjectOverview");

    // The template is registered here so that later application.create(chartDocumentType) calls
    // yield documents with the six chart fields.
    createTemplate();
  }
  
  /**
   * Chart range from the Start and End parameters. These fields are not cleared at the start of
   * evaluate, so on a reused instance a value from an earlier call stays when the parameter is now
   * empty.
   */
  private DateTime chartBegin = null;
  private DateTime chartEnd = null;
  
  /**
   * Earliest planned begin and latest planned end over the top projects; when both are set they
   * become the range for the detail rows.
   */
  private DateTime projectsBegin = null;
  private DateTime projectsEnd = null;

  public boolean evaluate(Document parameterInfo, ChartResult result) {
    
    // Each bound is read only when its parameter holds a value; otherwise the field keeps its
    // current content.
    if(!parameterInfo.getValue("Start").isNull()) {
      chartBegin = parameterInfo.dateValue("Start");
    }
    if(!parameterInfo.getValue("End").isNull()) {
      chartEnd = parameterInfo.dateValue("End");
    }

    Projectile projectile = (Projectile) application.getData("Projectile");
    projectile.getRecalculateCache();
    
    CollectionDocument projects = CostCenterChart.getProjects(application,
        parameterInfo, false);

    // The project filter is passed through getTopProjects and then addSubProjects before jobs are
    // looked up for it.
    if (projects != null) {
      projects = projectile.getTopProjects(projects);
      projects = projectile.addSubProjects(projects);
    }

    CollectionDocument units = CostCenterChart.getUnits(application,
        parameterInfo);

    CollectionDocument employees = CostCenterChart.getEmployees(application,
        parameterInfo, units, true);
    
    CollectionDocument jobs = CostCenterChart.getJobs(application, parameterInfo,
        projects, employees);
    
    // Widens the project range over all top projects: the smallest begin and the largest end win.
    // Example: begins on day 5 and day 3 and ends on day 20 and none give a range from day 3 to
    // day 20.
    if (projects != null) {
      CollectionDocument topProjects = projectile.getTopProjects(projects);
      
      for (int p = 0; p < topProjects.getDocumentCount(); p++) {
        Document topProjectDoc = topProjects.getDocument(p);
        
        DateTime localBegin = topProjectDoc.dateValue("ProjectBeginDatePlanning");
        DateTime localEnd = topProjectDoc.dateValue("ProjectEndDatePlanning");

        // A top project without a planned begin leaves the range alone; if none has one,
        // projectsBegin stays null and evaluate uses the chart range instead.
        if (localBegin == null) {
          // no planned begin, nothing to compare
        } else if (projectsBegin == null) {
          projectsBegin = new DateTime(localBegin);
        } else if (localBegin.compare(projectsBegin) < 0) {
          projectsBegin = new DateTime(localBegin);
        }

        if (localEnd == null) {
          // no planned end, nothing to compare
        } else if (projectsEnd == null) {
          projectsEnd = new DateTime(localEnd);
        } else {
          // compare returning a negative value means the current end lies before this project's
          // end, so the later end replaces it.
          if (projectsEnd.compare(localEnd) < 0) {
            projectsEnd = new DateTime(localEnd);
          }
        }
      }
      
    }
    
    // Without project and job filter all jobs are used
    if (projects == null && jobs == null) {

      // Access control is switched off, so every Job document is returned regardless of the user's
      // rights.
      Query query = new Query();
      query.setAccessControl(false);
      query.setDocumentType("Job");

      jobs = application.performQuery(query);

    }

    // Collect the employees of the jobs if no employee filter is given
    if (jobs.getDocumentCount() > 0 && employees == null) {
      employees = new CollectionDocumentImpl(application);
    }

    for (int i = 0; i < jobs.getDocumentCount(); i++) {
      Document jobDoc = jobs.getDocument(i);

      if (!jobDoc.getValue("Employee").isNull()) {
        DocumentLink empLink = jobDoc.documentLinkValue("Employee");
        // The link is read without access control; documents the user may not see are skipped
        // silently, while datastore errors are logged and the loop continues with the next job.
        empLink.setAccessControl(false);

        try {
          Document empDoc = application.getDocument(empLink);

          employees.addDocument(empDoc, (byte) 1);
        } catch (AccessException ex) {
          // ignore this
        } catch (DatastoreException ex) {
          application.log(ex);
        }
      }
    }

    // If no employees have been found select all active employees
    if (employees == null) {

      Query q = new Query();
      q.setDocumentType("Employee");
      q.add(Query.exp("Active", "=", new Value(true)));

      employees = application.performQuery(q);

    }

    String period = parameterInfo.stringValue("Period");
    
    CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(
        application, parameterInfo, jobs);

    // Report Temporaries
    CollectionDocument detailedLines = new CollectionDocumentImpl(application);
    // Sum rows over the detail range; the next collection gets the extra sum rows over the chart
    // range when both ranges exist.
    CollectionDocument projectIntervalLines = new CollectionDocumentImpl(application);
    CollectionDocument chartIntervalLines = new CollectionDocumentImpl(application);

    // With a known project range, detail rows and sums come from that range, and the chart range
    // adds only a second sum section. Without it, the chart range supplies both detail and sums.
    if (projectsBegin != null && projectsEnd != null) {
      CollectionDocumentImpl[] projectResults = fillReportDocuments(timeTrackings, employees,
          jobs, period, projectsBegin, projectsEnd, true);
      
      detailedLines = projectResults[0];
      projectIntervalLines = projectResults[1];
      
      if (chartBegin != null && chartEnd != null) {
        CollectionDocumentImpl[] chartResults = fillReportDocuments(timeTrackings, employees,
            jobs, period, chartBegin, chartEnd, false);
        chartIntervalLines = chartResults[1];
      }
      
    } else {
      CollectionDocumentImpl[] chartResults = fillReportDocuments(timeTrackings, employees,
          jobs, period, chartBegin, chartEnd, true);
      detailedLines = chartResults[0];
      projectIntervalLines = chartResults[1];
    }
    
    CollectionDocument reportData = new CollectionDocumentImpl(application);
    
    // One empty row is added after each section as a separator; the same instance is reused for
    // every separator.
    Document emptyLine = application.create(chartDocumentType);
    
    reportData.add(detailedLines, true, (byte) 3);
    reportData.addDocument(emptyLine);

    // The chart-range section and its separator appear only when the second fillReportDocuments
    // call produced sum rows.
    if (chartIntervalLines.getDocumentCount() > 0) {
      reportData.add(chartIntervalLines, true, (byte) 3);
      reportData.addDocument(emptyLine);
    }
    
    reportData.add(projectIntervalLines, true, (byte) 3);
    reportData.addDocument(emptyLine);
    
    ReportDefinition reportDefinition = getReportDefinition(chartDocumentType);
    // Per-employee sums are already rows in the data, so report totals are switched off.
    reportDefinition.setShowTotals(false);

    // The first row serves as the report template; when there are no detail rows this is the
    // separator row, which carries the same fields.
    if (reportData.getDocumentCount() > 0) {
      Document line = reportData.getDocument(0);
      reportDefinition.setTemplate(line);
    }

    // Report Output
    byte format = Report.outputFormat(parameterInfo.stringValue("Display"));
    String[] fileNames = application.getDownloadableDirectories("./charts",
        "$charts", true);

    // Index 0 is the directory the files are written to and index 1 the path used for download.
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];

    String urlBase = null;
    
    // Outside a servlet the URL comes from the ApplicationURL system property; the string
    // concatenation turns a missing property into the text "null".
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication) application).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }

    try {
      Report report = Report.createReport(reportDefinition, reportData, format,
          urlBase);

      // The new footer starts with the chart's default parameter info; the existing footer, if
      // any, is evaluated and appended after it before the footer is replaced.
      TokenStream parameterInfo2 = new TokenStream();
      ChartUtils.createDefaultParameterInfo(this).format(application,
          parameterInfo2);

      Block reportFooter = report.getReportFooter();
      if (reportFooter != null) {
        reportFooter.evaluate(null).flush(parameterInfo2);
      }

      report.setReportFooter(parameterInfo2);

      result.addFiles(report.generate(outputDirectory));
    } catch (ParseException ex) {
      application.log(ex);

      result.setValid(false);

      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    } catch (ApplicationException ex) {
      application.log(ex);

      result.setValid(false);

      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    } catch (IOException ex) {
      application.log(ex);

      result.setValid(false);

      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    } catch (BaseException ex) {
      application.log(ex);

      result.setValid(false);

      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    }

    return true;
  }

  /**
   * Returns two collections: index 0 holds one row per interval and employee, filled only when
   * detailed is true, and index 1 holds one sum row per employee. Intervals and estimates are
   * computed first, empty buckets are created for every employee and interval, trackings are
   * sorted into them, and each bucket then adds to its employee's sum row.
   */
  protected CollectionDocumentImpl[] fillReportDocuments(CollectionDocument timeTrackings,
      CollectionDocument employees, CollectionDocument jobs, String period,
      DateTime begin, DateTime end, boolean detailed) {
    
    CollectionDocumentImpl[] result = new CollectionDocumentImpl[2];
    result[0] = new CollectionDocumentImpl(application);
    result[1] = new CollectionDocumentImpl(application);
    
    Projectile projectile = (Projectile) application.getData("Projectile");

    // Create working maps used during the main loop
    Map jobForTimeTracking = new HashMap();
    Map employeeForTimeTracking = new HashMap();
    
    // Splits the range into intervals using the constant and factor that CapacityChart derives
    // from the period string.
    Vector periodIntervals = Projectile.createPeriodIntervals(begin,
        end, CapacityChart.periodString2Constant(period), CapacityChart
            .periodString2Factor(period));

    Map employeeEstimatedTimes = getEstimatedJobTimeInInterval(projectile,
        employees, jobs, periodIntervals, begin, end);
    
    //maps (SimpleCompoundComparable (DateTime begin - String Interval Name -
    //Value employee link) to List<Document> TimeTracking for each interval
    SortedMap subIntervalEmployeeMap = new TreeMap();
    //add a summarizing document for each employee
    Map employeeSumLineMap = new HashMap(); 

    //create a sum line for each employee and an empty time tracking list for each interval
    for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {

      Document employeeDoc = employees.getDocument(empIndex);
      DocumentLink link = new DocumentLink(employeeDoc);

      Document empSumLine = application.create(chartDocumentType);
      
      // For the non-detailed range the label spans the first and last interval names, e.g.
      // intervals named A, B and C give "A - C"; this needs at least one interval.
      if(detailed) {
        empSumLine.setValue("PeriodName", application.getCaption("Application",
            "Total sum"));
      } else {
        TimePeriod firstInterval = (TimePeriod) periodIntervals.get(0);
        String firstIntervalName = CapacityChart.getPeriodStatement(
            period, firstInterval.getStart(), firstInterval.getEnd(), true);
        
        TimePeriod lastInterval = (TimePeriod) periodIntervals.get(periodIntervals.size() - 1);
        String lastIntervalName = CapacityChart.getPeriodStatement(
            period, lastInterval.getStart(), lastInterval.getEnd(), true);
        empSumLine.setValue("PeriodName", firstIntervalName + " - " + lastIntervalName);
      }
      
      empSumLine.setValue("Employee", new Value(link));

      // Sum rows are found again through employeeLink.documentLinkValue(), so that lookup depends
      // on equal links being equal map keys.
      employeeSumLineMap.put(link, empSumLine);

      for (int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++) {
        TimePeriod interval = (TimePeriod) periodIntervals.get(periodIndex);
        String intervalName = CapacityChart.getPeriodStatement(
            period, interval.getStart(), interval.getEnd(), true);

        SimpleCompoundComparable key = new SimpleCompoundComparable(interval
            .getStart(), intervalName, new Value(link));
        // Pre-created empty buckets give every employee a row for every interval, with zero actual
        // time when nothing was tracked.
        subIntervalEmployeeMap.put(key, new ArrayList());
      }
    }
    
    //assign each time tracking to its interval and employee; job and employee
    //lookups are cached per job
    for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {

      Document ttDoc = timeTrackings.getDocument(ttIndex);
      // The employee is resolved through the tracking's job; trackings whose job or employee
      // cannot be resolved are not placed in any bucket.
      Document employeeDoc = getEmployee(ttDoc, employeeForTimeTracking, jobForTimeTracking);
      DateTime ttDate = ttDoc.dateValue("Date");
      
      //find the interval the time tracking belongs to
      SimpleCompoundComparable key = null;
      
      for (int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++) {
        TimePeriod ttInterval = (TimePeriod) periodIntervals.get(periodIndex);

        if (employeeDoc != null) {
          DateTime subBegin = ttInterval.getStart();
          DateTime subEnd = ttInterval.getEnd();

          String ttIntervalName = CapacityChart.getPeriodStatement(
              period, subBegin, subEnd, true);
          
          key = new SimpleCompoundComparable(ttInterval.getStart(),
              ttIntervalName, new Value(new DocumentLink(employeeDoc)));

          // A tracking is added to every interval whose isInside check accepts its date; a bucket
          // missing from the map is created on first use.
          if(ttInterval.isInside(ttDate)) {
            List subIntervalTTList = new ArrayList();

            if(subIntervalEmployeeMap.containsKey(key)) {
              subIntervalTTList = (List) subIntervalEmployeeMap.get(key);
            }

            subIntervalTTList.add(ttDoc);
            subIntervalEmployeeMap.put(key, subIntervalTTList);
          }
        }
      }
    }
    
    //create rows for period + employee

      Document line = application.create(chartDocumentType);

      Iterator iterator = subIntervalEmployeeMap.keySet().iterator();

      while (iterator.hasNext()) {
        SimpleCompoundComparable key = (SimpleCompoundComparable) iterator
            .next();

        line = application.create(chartDocumentType);

        DateTime intervalBegin = (DateTime) key.getComparable(0);
        String intervalName = (String) key.getComparable(1);
        Value employeeLink = (Value) key.getComparable(2);
        
        line.setValue("PeriodName", intervalName);
        line.setValue("Employee", new Value(employeeLink));

        // Sums the raw Time field and the normalized time computed by TimeTracking for every
        // tracking in the bucket.
        double actualTimeSum = 0;
        double normTimeSum = 0;

        List ttList = (List) subIntervalEmployeeMap.get(key);

        for (int ttIndex = 0; ttIndex < ttList.size(); ttIndex++) {
          Document ttDoc = (Document) ttList.get(ttIndex);
          TimeTracking ttUtil = new TimeTracking(ttDoc);

          actualTimeSum += ttDoc.doubleValue("Time");
          normTimeSum += ttUtil.getNormalizedTime();
        }

        // Built from the employee's first key component and the interval start date string,
        // exactly as getEstimatedJobTimeInInterval builds its keys.
        SimpleCompoundKey keyEst = new SimpleCompoundKey(employeeLink.documentLinkValue().getKey(0),
            intervalBegin.getDateString());

        double estimatedTime = 0;
        
        if (employeeEstimatedTimes.containsKey(keyEst)) {
          estimatedTime = ((Double) employeeEstimatedTimes.get(keyEst))
              .doubleValue();
          // EstimatedTime is written only when an estimate exists for this employee and interval;
          // otherwise the local estimate stays 0 for the sums.
          line.setValue("EstimatedTime", estimatedTime);
        }

        line.setValue("ActualTime", actualTimeSum);
        line.setValue("NormalizedTime", normTimeSum);
        // Deviation is normalized minus estimated time, e.g. 7.5 normalized and 8 estimated give
        // -0.5.
        line.setValue("Deviation", line.doubleValue("NormalizedTime") - line.doubleValue("EstimatedTime"));

        //update the Sums
        Document empSubTotalLine = (Document)employeeSumLineMap.get(employeeLink.documentLinkValue());
        // The sum row's deviation is recomputed after every bucket, so it ends as total normalized
        // minus total estimated. Example: buckets with 4 normalized and 5 estimated, then 6 and 4,
        // give sums 10 and 9 and a deviation of 1.
        empSubTotalLine.setValue("EstimatedTime", empSubTotalLine.doubleValue("EstimatedTime")
            + estimatedTime);
        empSubTotalLine.setValue("ActualTime", empSubTotalLine.doubleValue("ActualTime")
            + actualTimeSum);
        empSubTotalLine.setValue("NormalizedTime", empSubTotalLine.doubleValue("NormalizedTime")
            + normTimeSum);
        empSubTotalLine.setValue("Deviation", empSubTotalLine.doubleValue("NormalizedTime")
            - empSubTotalLine.doubleValue("EstimatedTime"));
        
        // Rows are still computed when not detailed because the sums need them; only the detailed
        // call keeps them.
        if (detailed) {
          result[0].addDocument(line);  
        }
      }

    //create total sum lines by employee
    Iterator iterator1 = employeeSumLineMap.keySet().iterator();
    
    while (iterator1.hasNext()) {
      DocumentLink key = (DocumentLink) iterator1.next();

      Document empSubTotalLine = (Document) employeeSumLineMap.get(key);
      
      result[1].addDocument(empSubTotalLine);
    }
    
    return result;
  }

  /**
   * Returns the employee linked from the tracking's job, cached by the job value. Access and
   * not-found errors go to handleException and yield null; only found employees are cached, so a
   * failing lookup is repeated for each tracking of that job.
   */
  protected Document getEmployee(Document timeTracking, Map employeeForTimeTracking, Map jobForTimeTracking) {

    Document employee = null;

    String jobKey = timeTracking.stringValue("Job");

    if (employeeForTimeTracking.containsKey(jobKey)) {
      employee = (Document) employeeForTimeTracking.get(jobKey);
    } else {
      Value temp = null;

      Document job = getJob(timeTracking, jobForTimeTracking);

      if (job != null) {
        temp = job.getValue("Employee");
      }

      if (temp != null && !temp.isNull()) {
        try {
          employee = application.getDocument(temp.documentLinkValue());
        } catch (AccessException ex) {
          application.handleException(ex);
        } catch (DataNotFoundException ex) {
          application.handleException(ex);
        }

        if (employee != null) {
          employeeForTimeTracking.put(jobKey, employee);
        }
      }
    }

    return employee;
  }

  /**
   * Returns the tracking's job through TimeTracking, cached by the job value. Trackings without a
   * job look up the null key, which is never stored, so their job is resolved anew each time.
   */
  protected Document getJob(Document timeTracking, Map jobForTimeTracking) {
    Document job = null;

    String jobKey = null;

    if (!timeTracking.getValue("Job").isNull()) {
      jobKey = timeTracking.stringValue("Job");
    }

    if (jobForTimeTracking.containsKey(jobKey)) {
      job = (Document) jobForTimeTracking.get(jobKey);
    } else {
      Value temp = null;

      TimeTracking ttUtil = new TimeTracking(timeTracking);
      job = ttUtil.getJob();

      if (job != null && jobKey != null) {
        jobForTimeTracking.put(jobKey, job);
      }
    }

    return job;
  }
  
  /**
   * Maps employee key plus interval start date to the estimated working time of all that
   * employee's jobs within the interval; e.g. two jobs estimating 3 and 5 in one interval give 8.
   * Jobs without an employee are skipped, and a datastore error drops only that job for that
   * interval.
   */
  private HashMap getEstimatedJobTimeInInterval(Projectile projectile, CollectionDocument employees,
      CollectionDocument jobs, Vector periodIntervals, DateTime begin, DateTime end) {
    
    HashMap employeeEstimatedTimes = new HashMap();

    Vector employeeLinks = new Vector();
    for (int i = 0; i < employees.getDocumentCount(); i++) {
      DocumentLink empLink = employees.getCollection().get(i).documentLinkValue();
      employeeLinks.add(empLink);
    }

    for (int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++) {
      TimePeriod ttInterval = (TimePeriod) periodIntervals.get(periodIndex);

    
      for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {

          Document currentJob = jobs.getDocument(jobIndex);

          if (currentJob.getValue("Employee").isNull()) {
            continue;
          }

          Job jobUtil = new Job(currentJob);
          try {
            double estimatedWorkingTime = jobUtil.getEstimatedWorkingTime(ttInterval.getStart(), ttInterval.getEnd());
            double sum = 0;        
            
            SimpleCompoundKey key = new SimpleCompoundKey(
              currentJob.documentLinkValue("Employee").getKey(0), ttInterval.getStart().getDateString());
  
            if (employeeEstimatedTimes.containsKey(key)) {
                sum = ((Double) employeeEstimatedTimes.get(key)).doubleValue();
            }         
            sum += estimatedWorkingTime;            
            employeeEstimatedTimes.put(key, new Double(sum));          
          }
          catch (DatastoreException ex) {
            application.log(ex);
          }
        }
    }
    return employeeEstimatedTimes;
  }  
  
  /**
   * Builds the row type with a string period name, an employee link and four float duration
   * fields, and stores it in the template datastore. A DuplicateValueException is logged and the
   * template is left unregistered.
   */
  public void createTemplate() {
    Document template = application.getTemplate(chartDocumentType);
    
    try {
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + chartDocumentType);
        dh.put("FieldName=PeriodName IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
        dh.put("FieldName=ActualTime IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");
        dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");        
        dh.put("FieldName=NormalizedTime IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");
        dh.put("FieldName=Deviation IsKey=0 Type=FLOAT Descriptive=0 SubType=DURATION");

        template = dh.getDocument(application);
        template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
        application.getCurrentDatastore().getTemplateDatastore().put("NormalizedTime", template);
    }
    catch (DuplicateValueException ex) {
        application.log(ex);
    }
    
  }

  /**
   * Registers the class under the employee chart group with its own entry name.
   */
  public void registerChart() {
    ChartRegistry.registerChart("EmployeeChart", "PerformNormalizedTimeChart",
        this.getClass());
  }

  public byte getType() {
    return 2;
  }

  /**
   * One empty row of the chart type serves as the report sample.
   */
  public Document[] createReportSamples() {
    Document[] samples = new Document[1];
    samples[0] = application.create(chartDocumentType);

    return samples;
  }

}
