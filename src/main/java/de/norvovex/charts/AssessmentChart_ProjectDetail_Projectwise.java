/*
 * Builds a two-worksheet report of tracked working time grouped by project and customer: one sheet
 * has a single summed row per project and customer, the other has one row per time entry, grouped
 * further by job. evaluate drives the run. It reads the parameters, lays out the columns and loads
 * the TimeTracking documents, either filtered or all of them. It then uses sortTimeTrackings to
 * split each period into a TimeEntry stored in nested hashtables, writes both worksheets from
 * those tables in createSpreadSheet, and appends totals in createSums. Job, employee and customer
 * lookups are cached in instance tables, and those caches live across a single evaluate run.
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

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AssessmentChart_ProjectDetail_Projectwise
    extends AbstractProjectileChart {
  /**
   * Key used in place of a customer, project or job link in timeTable when a time entry has no
   * such document. addDateCustomer and addDateCustomerProject read the same literal "System".
   */
  protected static final String system = "System";

  protected Hashtable customerTable;
  /**
   * Maps a project link to a Hashtable of customer link to a Vector of TimeEntry; filled by
   * sortTimeTrackings and read by createSpreadSheet.
   */
  protected Hashtable projectTable;
  /**
   * Maps the tracking's "Date" string to customer, then project, then job, and finally a Vector of
   * TimeEntry, using the system key at any level that has no document; this is the shape the
   * addDate* methods walk.
   */
  protected Hashtable timeTable;
  /**
   * Job documents keyed by the tracking's "Job" string, so the repeated getJob calls for one
   * tracking cost only one query.
   */
  protected Hashtable jobCache;
  /**
   * Employee captions keyed by the job link's string form; only found names are stored.
   */
  protected Hashtable employeeCache;
  /**
   * Set of job links whose billed time has already been counted by getAssessed; null until
   * clearAssessedTimes runs.
   */
  protected Hashtable assessedTimes;
  /**
   * Customer link to display text, kept for the object's whole life, unlike the tables reset in
   * evaluate.
   */
  protected Hashtable customerDescriptions;
  private boolean showEstimatedTimes = false;
  /**
   * Period passed to Job.getEstimatedWorkingTime, taken from the "Start" and "End" parameters.
   */
  private DateTime introBegin = null;
  private DateTime introEnd = null;

  /**
   * Leaves customerDescriptions null, so getCustomerDescription works only on an instance built
   * with the Application constructor.
   */
  public AssessmentChart_ProjectDetail_Projectwise() {
  }

  public AssessmentChart_ProjectDetail_Projectwise(Application application) {
    super(application, "AssessmentChart_ProjectDetail_Projectwise");
    this.customerDescriptions = new Hashtable();
  }

  /**
   * Columns are numbered by a running index, so turning on estimated times inserts that column and
   * shifts Duration and Assessable Time one place right on both sheets; showEstimatedTimes must
   * therefore be set before this runs.
   */
  protected void addColumns() {
    {
      int x = 0;
      addColumn("Detail", x++, "Project", new TemplateBasedValueFormat());
      addColumn("Detail", x++, "Customer", new TemplateBasedValueFormat());
      addColumn("Detail", x++, "Job", new TemplateBasedValueFormat());
      addColumn("Detail", x++, "Employee", new TemplateBasedValueFormat());
      addColumn("Detail", x++, "Note", new TemplateBasedValueFormat());
      addColumn("Detail", x++, "Date", new TemplateBasedValueFormat());
      if (showEstimatedTimes) {
        addColumn("Detail", x++, "Estimated Time",
                  new DurationFormat(application));
      }
      addColumn("Detail", x++, "Duration", new DurationFormat(application));
      addColumn("Detail", x++, "Assessable Time",
                new DurationFormat(application));
    }

    {
      int x = 0;
      addColumn("Project", x++, "Project", new TemplateBasedValueFormat());
      addColumn("Project", x++, "Customer", new TemplateBasedValueFormat());
      if (showEstimatedTimes) {
        addColumn("Project", x++, "Estimated Time",
                  new DurationFormat(application));
      }
      addColumn("Project", x++, "Duration", new DurationFormat(application));
      addColumn("Project", x++, "Assessable Time",
                new DurationFormat(application));
    }
  }

  /**
   * Reads the parameters first, then adds the columns, loads and groups the time trackings, writes
   * both worksheets and finally appends the totals; it always reports success.
   */
  public boolean evaluate(Document parameters, ChartResult result) {
    ChartInputDataFilter filter = new ChartInputDataFilter(
        application, new AssessmentChart_ProjectDetail_Filter(application),
        application.fullname(
        "./config/charts/AssessmentChart_ProjectDetail.xml"));
    Hashtable data = filter.getSourceData(parameters);

    introBegin = parameters.dateValue("Start");
    introEnd = parameters.dateValue("End");

    // The flag keeps its previous value when the parameter is absent; it starts as false.
    if (parameters.hasValue("ShowEstimatedTimes")) {
      showEstimatedTimes = parameters.booleanValue("ShowEstimatedTimes");
    }

    // create columns before any change in chart data in the method body
    addColumns();

    // Either entry may be missing from the filter result; a null customer collection later means
    // no customer filtering.
    CollectionDocument timeTrackings = (CollectionDocument) data.get(
        "TimeTracking");
    CollectionDocument customers = (CollectionDocument) data.get("Customer");

    // Without filtered data every TimeTracking document is loaded, sorted on "Date" like the
    // filtered branch.
    if (timeTrackings == null) {
      Query q = new Query();
      q.setDocumentType("TimeTracking");
      q.setSpecialProperty("SQL_LoadAll", new Value(true));
      Sorting sorting = new Sorting(application);
      sorting.sort("Date", true);
      q.setSorting(sorting);
      timeTrackings = application.performQuery(q);
    }
    else {
      Sorting sorting = new Sorting(application);
      sorting.sort("Date", true);
      timeTrackings.sort(sorting);
    }

    // All grouping tables and the job and employee caches are rebuilt here, so a second evaluate
    // does not mix in the earlier run's data.
    customerTable = new Hashtable();
    projectTable = new Hashtable();
    timeTable = new Hashtable();
    jobCache = new Hashtable();
    employeeCache = new Hashtable();
    sortTimeTrackings(timeTrackings, customers);
    DateTime begin = null;
    DateTime end = null;
    // An empty result leaves begin and end null.
    if (timeTrackings.getDocumentCount() != 0) {
      begin = timeTrackings.getDocument(0).dateTimeValue("Date");
      end = timeTrackings.getDocument(timeTrackings.getDocumentCount() - 1).
          dateTimeValue("Date");
    }

    createSpreadSheet(begin, end);
    createSums();

    return true;
  }

  /**
   * Each ChartUtils.createSum call receives the flag returned by the previous one, and the "Total"
   * caption is written into the Project column of the last row only when the final flag is true.
   */
  protected void createSums() {
    spreadSheet.selectWorksheet("Detail");
    boolean hasSumFields = false;
    hasSumFields = ChartUtils.createSum(this, "Duration", hasSumFields);
    hasSumFields = ChartUtils.createSum(this, "Assessable Time", hasSumFields);
    if (showEstimatedTimes) {
      hasSumFields = ChartUtils.createSum(this, "Estimated Time", hasSumFields);
    }
    if (hasSumFields) {
      setFieldValue("Project", spreadSheet.getMaxY(),
                    application.getCaption("Chart", "Total"));
    }

    hasSumFields = false;
    spreadSheet.selectWorksheet("Project");
    hasSumFields = ChartUtils.createSum(this, "Duration", hasSumFields);
    hasSumFields = ChartUtils.createSum(this, "Assessable Time", hasSumFields);
    hasSumFields = ChartUtils.createSum(this, "Assessed Time", hasSumFields);
    if (showEstimatedTimes) {
      hasSumFields = ChartUtils.createSum(this, "Estimated Time", hasSumFields);
    }
    if (hasSumFields) {
      setFieldValue("Project", spreadSheet.getMaxY(),
                    application.getCaption("Chart", "Total"));
    }
    hasSumFields = false;
  }

  /**
   * Both sheets use the same order: projects sorted by the application's descriptive sorting, and
   * customers within each project sorted the same way. Data rows are numbered from 1.
   */
  protected void createSpreadSheet(DateTime begin, DateTime end) {
    spreadSheet.selectWorksheet("Project");
    generateColumnHeaders();
    int row = 1;

    Enumeration projectNames = projectTable.keys();
    Collection projects = new Collection(application);
    while (projectNames.hasMoreElements()) {
      DocumentLink projectName = (DocumentLink) projectNames.nextElement();
      projects.add(new Value(projectName));
    }
    projects.sort(application.getDescriptiveSorting());

    for (int i = 0; i < projects.size(); i++) {
      DocumentLink project = projects.get(i).documentLinkValue();
      // This local table shadows the customerTable field and holds the customer-to-entries map of
      // one project.
      Hashtable customerTable = (Hashtable) projectTable.get(project);

      Enumeration customerNames = customerTable.keys();
      Collection customers = new Collection(application);
      while (customerNames.hasMoreElements()) {
        DocumentLink customer = (DocumentLink) customerNames.nextElement();
        customers.add(new Value(customer));
      }
      customers.sort(application.getDescriptiveSorting());

      for (int j = 0; j < customers.size(); j++) {
        DocumentLink customer = customers.get(j).documentLinkValue();
        double time = 0;
        double assessableTime = 0;
        double estimatedTime = 0;
        Vector elements = (Vector) customerTable.get(customer);
        // Every entry of a job carries that job's whole estimate, so it is added only once per
        // distinct job link. For example, two entries of job A with estimate 5 and one of job B
        // with estimate 3 give 8, not 13.
        Vector noDoubleJobs = new Vector();
        for (int k = 0; k < elements.size(); k++) {
          TimeEntry entry = (TimeEntry) elements.elementAt(k);
          time += entry.time;
          assessableTime += entry.assessableTime;
          DocumentLink jobLink = new DocumentLink(entry.job);
          if (!noDoubleJobs.contains(jobLink)) {
            noDoubleJobs.addElement(jobLink);
            estimatedTime += entry.estimatedTime;
          }
        }
        setFieldValue("Project", row, application.getCaption(project, false));
        setFieldValue("Customer", row, getCustomerDescription(customer));
        setFieldValue("Duration", row, time);
        setFieldValue("Assessable Time", row, assessableTime);
        if (showEstimatedTimes) {
          setFieldValue("Estimated Time", row, estimatedTime);
        }
        row++;
      }
    }

    spreadSheet.selectWorksheet("Detail");
    generateColumnHeaders();
    row = 1;
    for (int i = 0; i < projects.size(); i++) {
      DocumentLink project = projects.get(i).documentLinkValue();
      Hashtable customerTable = (Hashtable) projectTable.get(project);

      Enumeration customerNames = customerTable.keys();
      Collection customers = new Collection(application);
      while (customerNames.hasMoreElements()) {
        DocumentLink customer = (DocumentLink) customerNames.nextElement();
        customers.add(new Value(customer));
      }
      customers.sort(application.getDescriptiveSorting());

      for (int j = 0; j < customers.size(); j++) {
        DocumentLink customer = customers.get(j).documentLinkValue();
        Vector elements = (Vector) customerTable.get(customer);
        // Entries of one project and customer are regrouped by job so that rows for the same job
        // stay together and the jobs can be listed in sorted order.
        Hashtable jobs = new Hashtable();
        for (int k = 0; k < elements.size(); k++) {
          TimeEntry entry = (TimeEntry) elements.elementAt(k);
          DocumentLink jobLink = new DocumentLink(entry.job);
          Vector jobEntries = (Vector) jobs.get(jobLink);
          if (jobEntries == null) {
            jobEntries = new Vector();
            jobs.put(jobLink, jobEntries);
          }
          jobEntries.addElement(entry);
        }

        Enumeration jobNames = jobs.keys();
        Collection jobList = new Collection(application);
        while (jobNames.hasMoreElements()) {
          DocumentLink job = (DocumentLink) jobNames.nextElement();
          jobList.add(new Value(job));
        }
        jobList.sort(application.getDescriptiveSorting());

        for (int k = 0; k < jobList.size(); k++) {
          DocumentLink job = jobList.get(k).documentLinkValue();
          // Looked up once per job; it can be null when the job has no employee.
          String employeeName = getEmployeeName(job);
          Vector timeEntries = (Vector) jobs.get(job);
          for (int m = 0; m < timeEntries.size(); m++) {
            TimeEntry entry = (TimeEntry) timeEntries.elementAt(m);
            setFieldValue("Project", row, application.getCaption(project, false));
            setFieldValue("Customer", row, getCustomerDescription(customer));
            setFieldValue("Job", row, application.getCaption(job, false));
            setFieldValue("Employee", row, employeeName);
            setFieldValue("Duration", row, entry.time);
            setFieldValue("Assessable Time", row, entry.assessableTime);
            setFieldValue("Note", row, entry.note);
            setFieldValue("Date", row, entry.date.getDateString());
            // The estimate is written only on the job's first row, so summing the column counts
            // each job once, matching the project sheet.
            if (showEstimatedTimes && m == 0) {
              setFieldValue("Estimated Time", row, entry.estimatedTime);
            }
            row++;
          }
        }
      }
    }
  }

  /**
   * Must run before getAssessed, which reads the table without a null check.
   */
  protected void clearAssessedTimes() {
    assessedTimes = new Hashtable();
  }

  /**
   * Returns the job's "BilledTime" the first time a job is seen after clearAssessedTimes and 0 on
   * every later call, so adding the results counts each job's billed time once. A null job gives
   * 0.
   */
  protected double getAssessed(Document job) {
    if (job == null) {
      return 0;
    }
    DocumentLink jobLink = new DocumentLink(job);
    if (assessedTimes.get(jobLink) != null) {
      return 0;
    }
    else {
      assessedTimes.put(jobLink, new Boolean(true));
      return job.doubleValue("BilledTime");
    }
  }

  /**
   * Writes one day's rows for one customer bucket of timeTable: first each project keyed by a
   * link, then the "System" bucket for entries without a project.
   */
  protected void addDateCustomer(SpreadSheet s, DateTime actual,
                                 Hashtable customerData) {
    if (customerData == null) {
      return;
    }

    Enumeration projects = customerData.keys();
    Collection collection = new Collection(application);
    Sorting sorting = new Sorting(application);
    collection.sort(sorting);

    while (projects.hasMoreElements()) {
      Object object = projects.nextElement();
      // Only DocumentLink keys are collected here; the string system key is handled separately
      // after the loop.
      if (object instanceof DocumentLink) {
        try {
          collection.add(new Value((DocumentLink) object));
        }
        catch (Exception ex) {
        }
      }
    }

    for (int i = 0; i < collection.size(); i++) {
      addDateCustomerProject(s, actual,
                             (Hashtable) customerData.get(collection.get(i).
          documentLinkValue()));
    }
    addDateCustomerProject(s, actual,
                           (Hashtable) customerData.get("System"));
  }

  /**
   * Same walk one level down: writes the job vectors of one project bucket, then the "System"
   * vector that holds entries without a project.
   */
  protected void addDateCustomerProject(SpreadSheet s, DateTime actual,
                                        Hashtable projectData) {
    if (projectData == null) {
      return;
    }

    Enumeration jobs = projectData.keys();
    Collection collection = new Collection(application);
    Sorting sorting = new Sorting(application);
    collection.sort(sorting);
    while (jobs.hasMoreElements()) {
      Object object = jobs.nextElement();
      if (object instanceof DocumentLink) {
        try {
          collection.add(new Value((DocumentLink) object));
        }
        catch (Exception ex) {
        }
      }
    }

    for (int i = 0; i < collection.size(); i++) {
      addDateCustomerProjectJob(s, actual,
                                (Vector) projectData.get(collection.get(i).
          documentLinkValue()));
    }
    addDateCustomerProjectJob(s, actual,
                              (Vector) projectData.get("System"));
  }

  /**
   * Appends rows after the current last row of the selected sheet. Names are written only for
   * documents that are present, while durations, note and optional estimate are written for each
   * entry.
   */
  protected void addDateCustomerProjectJob(SpreadSheet s, DateTime actualDay,
                                           Vector projectData) {
    if (projectData == null) {
      return;
    }
    int i = 0;
    int y = s.getMaxY() + 1;
    while (i < projectData.size()) {
      TimeEntry entry = (TimeEntry) projectData.elementAt(i);
      setFieldValue("Date", y, actualDay.getDateString());
      if (entry.customer != null) {
        setFieldValue("Customer", y, entry.customer.getDisplayName(false));
      }
      if (entry.project != null) {
        setFieldValue("Project", y, entry.project.getDisplayName(false));
      }
      if (entry.job != null) {
        setFieldValue("Job", y, entry.job.getDisplayName(false));
      }
      if (entry.employee != null) {
        setFieldValue("Employee", y, entry.employee.getDisplayName(false));
      }
      setFieldValue("Duration", y, entry.time);
      setFieldValue("Assessable Time", y, entry.assessableTime);
      setFieldValue("Note", y, entry.note);
      if (showEstimatedTimes) {
        setFieldValue("Estimated Time", y, entry.estimatedTime);
      }
      i++;
      y++;
    }
  }

  /**
   * Turns each period of each tracking document into a TimeEntry and files it into projectTable
   * and timeTable. Trackings that fail to load are reported and skipped. When a customer
   * collection is given, periods whose customer is not in it are dropped.
   */
  protected void sortTimeTrackings(CollectionDocument timeTrackings,
                                   CollectionDocument customers) {
    for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
      DocumentLink timeTrackingLink = timeTrackings.getDocumentLink(i);
      Document timeTracking = null;
      try {
        timeTracking = application.getDocument(timeTrackingLink);
      }
      catch (Exception ex) {
        application.handleException(ex);
        continue;
      }
      TimeTracking ttUtil = new TimeTracking(timeTracking);

      for (int period = 0; period < ttUtil.getPeriodCount(); period++) {
        double time = ttUtil.getPeriod(period).getHours();
        double assessableTime = ttUtil.getAssessableTime(period);

        String note = ttUtil.getNote(period);

        // A period without its own customer falls back to the customer of the tracking's job's
        // project.
        DocumentLink customerLink = ttUtil.getCustomer(period);
        Document customer = null;
        if (customerLink == null) {
          customer = getCustomer(timeTracking);
          customerLink = new DocumentLink(customer);
        }
        else {
          try {
            customer = application.getDocument(customerLink);
          }
          catch (Exception ex) {
            application.handleException(ex);
          }
        }
        if (customers == null ||
            customers.getCollection().contains(new Value(customerLink))) {
          // Each of these resolves the tracking's job again; jobCache keeps that to one query per
          // job name.
          Document project = getProject(timeTracking);
          Document job = getJob(timeTracking);
          Document employee = getEmployee(timeTracking);
          double assessedTime = 0;
          double estimatedTime = 0;
          // A failed estimate is reported and leaves 0.
          try {
            Job jobUtil = new Job(job);
            estimatedTime = jobUtil.getEstimatedWorkingTime(introBegin, introEnd);
          }
          catch (DatastoreException ex) {
            application.handleException(ex);
          }

          TimeEntry entry = new TimeEntry(customer, project, job, employee,
                                          time, assessableTime, estimatedTime,
                                          assessedTime,
                                          note, timeTracking.dateTimeValue("Date"));

          // Entries without a project are left out of projectTable and so appear on neither
          // worksheet; they are kept only in timeTable.
          if (project != null) {
            DocumentLink projectLink = new DocumentLink(project);
            Hashtable customerTable = (Hashtable) this.projectTable.get(
                projectLink);
            if (customerTable == null) {
              customerTable = new Hashtable();
              this.projectTable.put(projectLink, customerTable);
            }

            Vector entries = (Vector) customerTable.get(customerLink);
            if (entries == null) {
              entries = new Vector();
              customerTable.put(customerLink, entries);
            }
            entries.add(entry);
          }
          String date = timeTracking.stringValue("Date");
          Hashtable dates = (Hashtable) this.timeTable.get(date);
          if (dates == null) {
            dates = new Hashtable();
            this.timeTable.put(date, dates);
          }

          // A missing customer is filed under the system key, so entries at the date level are
          // never dropped.
          Hashtable customersDate = null;
          if (customer != null) {
            customersDate = (Hashtable) dates.get(customerLink);
            if (customersDate == null) {
              customersDate = new Hashtable();
              dates.put(customerLink, customersDate);
            }
          }
          else {
            customersDate = (Hashtable) dates.get(this.system);
            if (customersDate == null) {
              customersDate = new Hashtable();
              dates.put(this.system, customersDate);
            }
          }

          Hashtable projectsCustomerDate = null;
          if (project != null) {
            DocumentLink projectLink = new DocumentLink(project);
            projectsCustomerDate = (Hashtable) customersDate.get(projectLink);
            if (projectsCustomerDate == null) {
              projectsCustomerDate = new Hashtable();
              customersDate.put(projectLink, projectsCustomerDate);
            }
          }
          else {
            projectsCustomerDate = (Hashtable) customersDate.get(this.system);
            if (projectsCustomerDate == null) {
              projectsCustomerDate = new Hashtable();
              customersDate.put(this.system, projectsCustomerDate);
            }
          }

          Vector jobsProjectCustomerDate = null;
          // A non-null project means getProject found the job, so the job link is built only in
          // that branch; otherwise the system key is used.
          if (project != null) {
            DocumentLink jobLink = new DocumentLink(job);
            jobsProjectCustomerDate = (Vector) projectsCustomerDate.get(jobLink);
            if (jobsProjectCustomerDate == null) {
              jobsProjectCustomerDate = new Vector();
              projectsCustomerDate.put(jobLink, jobsProjectCustomerDate);
            }
          }
          else {
            jobsProjectCustomerDate = (Vector) projectsCustomerDate.get(this.
                system);
            if (jobsProjectCustomerDate == null) {
              jobsProjectCustomerDate = new Vector();
              projectsCustomerDate.put(this.system, jobsProjectCustomerDate);
            }
          }

          jobsProjectCustomerDate.add(entry);
        }
      }
    }
  }

  /**
   * Follows tracking to job, job to "Project" and project to "Customer". It gives null when there
   * is no project and reports load failures while returning null.
   */
  protected Document getCustomer(Document timeTracking) {
    Document project = getProject(timeTracking);

    if (project == null) {
      return null;
    }

    DocumentLink customerLink = project.documentLinkValue("Customer");

    Document customer = null;
    try {
      customer = application.getDocument(customerLink);
    }
    catch (Exception ex) {
      application.handleException(ex);
    }
    return customer;
  }

  /**
   * A tracking without a matching job is reported through handleException as a
   * NullPointerException and yields null rather than throwing. A job without a "Project" link also
   * yields null.
   */
  protected Document getProject(Document timeTracking) {
    Document job = getJob(timeTracking);
    if (job == null) {
      application.handleException(new NullPointerException("TimeTracking " +
          timeTracking + " has no job"));
      return null;
    }
    DocumentLink projectLink = job.documentLinkValue("Project");
    if (projectLink == null) {
      return null;
    }

    Document project = null;
    try {
      project = application.getDocument(projectLink);
    }
    catch (Exception ex) {
      application.handleException(ex);
    }
    return project;
  }

  /**
   * Resolves the job's "Employee" link in the same way as getProject; a missing job or link gives
   * null.
   */
  protected Document getEmployee(Document timeTracking) {
    Document job = getJob(timeTracking);
    if (job == null) {
      application.handleException(new NullPointerException("TimeTracking " +
          timeTracking + " has no job"));
      return null;
    }
    DocumentLink employeeLink = job.documentLinkValue("Employee");
    if (employeeLink == null) {
      return null;
    }

    Document employee = null;
    try {
      employee = application.getDocument(employeeLink);
    }
    catch (Exception ex) {
      application.handleException(ex);
    }
    return employee;
  }

  /**
   * Looks the job up by the tracking's "Job" string in the cache, or else queries Job documents by
   * that value and takes the first hit. A name with no match is not cached, so it is queried again
   * on each call.
   */
  protected Document getJob(Document timeTracking) {
    String jobName = timeTracking.stringValue("Job");
    Document job = (Document) jobCache.get(jobName);

    if (job == null) {
      Query q = new Query();
      q.setSpecialProperty("SQL_LoadAll", new Value(true));
      q.setDocumentType("Job");
      q.addQueryExpression(new QueryExpression("Job", (byte) 0,
                                               new Value(jobName)));
      CollectionDocument allJobs = application.performQuery(q);
      if (allJobs.getDocumentCount() == 0) {
        return null;
      }
      job = allJobs.getDocument(0);
      jobCache.put(jobName, job);
    }
    return job;
  }

  /**
   * Holds the values of one tracked period along with its resolved documents; the rows of both
   * worksheets and the timeTable rows are written from these fields.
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
                     Document employee,
                     double time, double assessableTime, double estimatedTime,
                     double assessedTime,
                     String note, DateTime date) {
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
   * Writes the bold title, a space, the project sums sheet, then the detail sheet, followed by the
   * chart's parameter summary.
   */
  public void format(DocumentWriter output) {
    Text title = new Text(getTitle());
    title.setBold(true);
    output.add(title);
    output.add(new DocumentWriter.Space());

    ChartUtils.addWorksheet(this, output,
                            application.getCaption("Chart", "Project Sums"),
                            "Project");
    ChartUtils.addWorksheet(this, output,
                            application.getCaption("Chart", "Details"),
                            "Detail");
    ChartUtils.addDefaultParameterInfo(this, output);
  }

  /**
   * Defaults to the link's caption and replaces it with the customer's "Customer1" field when the
   * document loads. The link's access control is switched off for the load. Whatever result is
   * reached, including the caption fallback after a failed load, is cached per link.
   */
  protected String getCustomerDescription(DocumentLink link) {
    String customerDescription = application.getCaption(link, false);
    if(customerDescriptions.containsKey(link)) {
      customerDescription = (String)customerDescriptions.get(link);
    } else {
      Document customerDoc = null;
      try {
        link.setAccessControl(false);
        customerDoc = application.getDocument(link);
      } catch(DataNotFoundException ex) {
        application.handleException(ex);
      } catch (AccessException ex) {
        application.handleException(ex);
      }
      if(customerDoc != null) {
        customerDescription = customerDoc.stringValue("Customer1");
      }
      customerDescriptions.put(link, customerDescription);
    }
    return customerDescription;
  }

  protected String getEmployeeName (DocumentLink jobLink) {
    // The cache is keyed by the link's string form, matching how names are stored below.
    String employeeName = (String)employeeCache.get(jobLink.toString());
    if(employeeName == null) {
      if(jobLink == null) {
        return "";
      } else {
        Document job = null;
        try {
          job = application.getDocument(jobLink);
        } catch(Exception ex) {
          application.handleException(ex);
        }
        // A job with no "Employee" value leaves the name null, and that null is not cached, so the
        // job is loaded again on the next call.
        if(job != null) {
          if(!job.getValue("Employee").isNull()) {
            employeeName = application.getCaption(job.documentLinkValue("Employee"), false);
            employeeCache.put(jobLink.toString(), employeeName);
          }
        }
      }
    }
    return employeeName;
  }

  /**
   * Registers this class under the "AssessmentChart" group with the name
   * "ProjectDetailChart_Projectwise".
   */
  public void registerChart() {
    ChartRegistry.registerChart("AssessmentChart",
                                "ProjectDetailChart_Projectwise",
                                this.getClass());
    }

}
