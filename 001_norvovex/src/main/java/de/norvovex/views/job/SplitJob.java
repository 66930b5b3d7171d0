/*
 * Builds and handles a dialog that splits one job into a process group of jobs, one row per part,
 * each row with an employee, a duration and a percentage. The constructor loads every job sharing
 * the job's ProcessId into allJobs, sorted by display name plus key or number, and turns them into
 * the leading rows of parts, followed by blank rows. install() then rebuilds the whole form from
 * parts and the cached header fields. The actions that rebuild the form first call setValues() to
 * copy the form back. Row i below allJobs' count edits saved job i, and later rows become new
 * copies of the job. Confirm validates, checks every estimated time, saves, copies timings to new
 * jobs and notifies splitJobCaller.
 */
package de.norvovex.views.job;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.SimpleSelectorView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Displays a dialog for splitting a job into parts and delegating
 * each part to an employee and describing the part's estimated time
 * and percentage of capacity planning.
 */
public class SplitJob extends BasicView implements ExtendedActionListener {

  /**
   * Job the dialog was opened for; its values seed the header fields, it is the template copied
   * for every new row on Confirm, and its timings are copied to the new jobs.
   */
  private Document job;
  /**
   * Saved jobs of the process group, the opened job among them, sorted once in the constructor;
   * index i here matches row i of parts, and rows at or past its count are unsaved.
   */
  private CollectionDocument allJobs;
  /**
   * One in-memory document per row, wrapped in a link value, holding Job, Employee, Duration,
   * Percentage and Source; the first allJobs.getDocumentCount() entries mirror saved jobs in the
   * same order.
   */
  private Collection parts;

  /**
   * Told about changes through dataHasChanged after Confirm, Distribute and DeleteNow; every call
   * is guarded, so it may be null.
   */
  private SplitJobCaller splitJobCaller;

  /**
   * When true, the employee fields choose from the SplitJob_Employees collection with capacity
   * captions, otherwise from a query; the Capacity action flips it and rebuilds.
   */
  private boolean useCapacity;
  /**
   * Application-wide object fetched under the key Projectile and passed to Job.checkEstimatedTime
   * for every row on Confirm.
   */
  private Projectile projectile;

  /**
   * Taken from the job only when it has these values; processEstimatedTime stays null when the job
   * has none, and install() and setValues() branch on that null.
   */
  private Value processEstimatedTime, jobResponsible;

  /**
   * Checkbox state: when true, new jobs take the group's ProcessNumber and ProcessEstimatedTime,
   * otherwise each new job gets its own autonumbered ProcessNumber.
   */
  private boolean createProcessGroup;

  /**
   * Set once in the constructor from the Job template; decides whether row labels and sort keys
   * use a job's Number instead of its Job key.
   */
  private boolean showJobNumberInsteadOfKey;

  /**
   * processNumber is edited through the GroupName field; processID is read once from the job and
   * written to every job saved on Confirm.
   */
  private String processNumber, processID;
  private String description;
  private DateTime beginDatePlanning, endDatePlanning;
  private DocumentLink occupation;

  /**
   * Collects warnings from checkAndApaptAddedJobs while added jobs are previewed; addExistingJobs
   * shows them in a log view when it is not empty.
   */
  private Log messages;

  /**
   * Constructor
   * @param   application     The application
   * @param   job             The job
   * @param   useCapacity     Flag indicating whether to use capacity planning
   * @param   splitJobCaller  Caller to notify about changed data
   */
  public SplitJob( Application application, Document job, boolean useCapacity,
      SplitJobCaller splitJobCaller) throws DatastoreException {
    super( application);

    this.splitJobCaller = splitJobCaller;

    this.job = job;
    getDocument( true);
    this.parts = new Collection( application);
    this.useCapacity = useCapacity;
    this.projectile = (Projectile) application.getData("Projectile");

    messages = new Log();

    // Left null when the job lacks the value, so later code can tell the field is absent rather
    // than empty.
    if (job.hasValue("ProcessEstimatedTime"))
      this.processEstimatedTime = job.getValue("ProcessEstimatedTime");
    if (job.hasValue("JobResponsible"))
      this.jobResponsible = job.getValue("JobResponsible");
    
    this.description = job.stringValue("Description");
    this.beginDatePlanning = job.dateValue("BeginDatePlanning");
    this.endDatePlanning = job.dateValue("EndDatePlanning");
    this.occupation = job.documentLinkValue("Occupation");

    CollectionDocument otherJobs = new CollectionDocumentImpl( application,
        "");
    // Finds every other job with the same ProcessId, with access control switched off, so the
    // group is listed as a whole.
    Query q = new Query();
    q.setDocumentType("Job");
    q.setAccessControl(false);
    q.add(Query.exp("ProcessId", "=", job.getValue("ProcessId")));
    q.add(Query.exp("Job", "!=", job.getValue("Job")));

    otherJobs = application.perform(q);

    allJobs = new CollectionDocumentImpl( application, "");

    Document jobTemplate = application.getTemplate("Job");

    showJobNumberInsteadOfKey = false;

    // Defaults used when the template has no Number value: Number neither visible nor descriptive,
    // key visible and descriptive.
    boolean numberIsVisible = false;
    boolean numberIsDescriptive = false;
    boolean keyIsVisible = true;
    boolean keyIsDescriptive = true;

    // Number counts only when the template has it; its Visible property defaults to true and
    // Descriptive to false when the property is missing.
    if (jobTemplate.hasValue("Number")) {
      if (jobTemplate.getProperty("Number", "Visible") == null) {
        numberIsVisible = true;
      } else if (jobTemplate.getProperty("Number", "Visible").booleanValue()) {
        numberIsVisible = true;
      } else {
        numberIsVisible = false;
      }

      if (jobTemplate.getProperty("Number", "Descriptive") == null) {
        numberIsDescriptive = false;
      } else if (jobTemplate.getProperty("Number", "Descriptive").booleanValue()) {
        numberIsDescriptive = true;
      } else {
        numberIsDescriptive = false;
      }
    }

    // Same defaults for the Job key: visible unless set false, descriptive only when set true.
    if (jobTemplate.getProperty("Job", "Visible") == null) {
      keyIsVisible = true;
    } else if (jobTemplate.getProperty("Job", "Visible").booleanValue()) {
      keyIsVisible = true;
    } else {
      keyIsVisible = false;
    }

    if (jobTemplate.getProperty("Job", "Descriptive") == null) {
      keyIsDescriptive = false;
    } else if (jobTemplate.getProperty("Job", "Descriptive").booleanValue()) {
      keyIsDescriptive = true;
    } else {
      keyIsDescriptive = false;
    }

    // Number replaces the key when Number is visible and the key is hidden or not descriptive, or
    // when both Number and key are visible and descriptive. Example: Number visible but not
    // descriptive, key visible and descriptive: neither branch fires and the key stays.
    if (numberIsVisible) {
      if (!keyIsVisible || !keyIsDescriptive) {
        showJobNumberInsteadOfKey = true;
      }

      if (numberIsDescriptive) {
        if (keyIsVisible && keyIsDescriptive) {
          showJobNumberInsteadOfKey = true;
        }
      }
    }

    // Sort key is the display name followed by Number or Job key; each key is paired with the
    // map's current size, 0 for the opened job, then 1, 2 and so on for the others.
    TreeMap sortMap = new TreeMap();
    String sortKey = "";
    if (showJobNumberInsteadOfKey && !job.getValue("Number").isNull()) {
      sortKey = new StringBuffer().append(job.getDisplayName(false)).
          append(job.stringValue("Number")).toString();
    } else {
      sortKey = new StringBuffer().append(job.getDisplayName(false)).
          append(job.stringValue("Job")).toString();
    }
    sortMap.put(new SimpleCompoundComparable(sortKey, new Double(sortMap.size())),
                job);
    for (int i = 0; i < otherJobs.getDocumentCount(); i++) {
      Document loopJob = otherJobs.getDocument(i);
      if (showJobNumberInsteadOfKey && !loopJob.getValue("Number").isNull()) {
        sortKey = new StringBuffer().append(loopJob.getDisplayName(false)).append(loopJob.
            stringValue("Number")).toString();
      } else {
        sortKey = new StringBuffer().append(loopJob.getDisplayName(false)).append(loopJob.
            stringValue("Job")).toString();
      }
      sortMap.put(new SimpleCompoundComparable(sortKey, new Double(sortMap.size())),
                  loopJob);
    }

    // TreeMap yields its values in key order, so allJobs receives the group sorted; this order
    // fixes the row index of each saved job.
    for (Iterator i = sortMap.values().iterator(); i.hasNext(); ) {
      allJobs.addDocument((Document)i.next(), (byte) 1);
    }

    createProcessGroup = true;

    processNumber = job.stringValue("ProcessNumber");
    processID = job.stringValue("ProcessId");
    if (job.hasValue("JobResponsible"))
      jobResponsible = job.getValue("JobResponsible");

    // Saved jobs go first so row i matches allJobs index i; four blank rows follow for new parts.
    addJobParts();

    addPart();
    addPart();
    addPart();
    addPart();

    // Must run after parts is filled, since install() builds one form row per part.
    install();

    setActionListener( this);
  }

  /**
   * Install this dialog
   */
  private void install() {

    // prepare list of employees
    try {
      // The named collection is fetched from the collection manager and cleared on every install,
      // then refilled only when capacity planning is on; employee fields refer to it by name.
      Collection employees = application.getCollectionManager().
          getCollection("SplitJob_Employees");
      employees.clear();
      if (useCapacity) {
        Job jobUtil = new Job(job);
        // Each suitable employee gets a caption of name, capacity over the job's begin and end,
        // then estimated capacity; e.g. 40.0 and 25.0 give "<name>: 40.0% | 25.0% ".
        CollectionDocument suitableEmployees = jobUtil.getSuitableEmployees();
        for (int i = 0; i < suitableEmployees.getDocumentCount(); i++) {
          try {
            Document actual = suitableEmployees.getDocument(i);
            Employee employeeUtil = new Employee(actual);
            DateTime begin = jobUtil.begin();
            DateTime end = jobUtil.end();
            double capacity = employeeUtil.getCapacity(begin, end, false, job);
            double estCapacity = employeeUtil.getEstimatedCapacity(begin, end, job);
            employeeUtil.getMaxCapacity(begin);
            String caption = employeeUtil.getName() + ": " + capacity + "% ";
            caption += "| " + estCapacity + "% ";
            DocumentLink link = new DocumentLink(actual);
            link.setCaption(caption);
            employees.add(new Value(link));
          } catch (Exception ex) {
            // A failure for one employee is reported and the loop goes on with the remaining ones.
            application.handleException(ex);
          }
        }
      }
    } catch (DatastoreException ex1) {
      application.log(ex1);
    }

    // install dialog components
    clear();
    document.clear();
    removeLog();

    // Header values come from the cached fields, not from the job, so edits survive a rebuild once
    // setValues() has run; a DuplicateValueException silently skips the remaining header values.
    try {
      document.addValue("GroupName", new Value(processNumber), false);
      document.addValue("Description", new Value(description), false);
      document.addValue("BeginDatePlanning", new Value(beginDatePlanning, (byte) 4), false);
      document.addValue("EndDatePlanning", new Value(endDatePlanning, (byte) 4), false);

      document.addValue("CreateProcessGroup", new Value(createProcessGroup), false);

      // disable the checkbox if the process already has jobs
      try {
        // Once the job's process already lists jobs the checkbox is disabled; if following the
        // link fails it is only logged and the checkbox stays enabled.
        Document process = job.followLink("Process", false);
        if (process.collectionValue("Jobs").size() > 0) {
          document.setProperty("CreateProcessGroup", "Enabled",
                               new Value(false));
        }
      } catch (BaseException ex2) {
        application.log(ex2);
      }

      // Without a process estimate the field shows "N/A" and is disabled. setValues() then leaves
      // processEstimatedTime null.
      if (processEstimatedTime != null) {
        document.addValue("ProcessEstimatedTime",
                          new Value(processEstimatedTime), false);
        document.setProperty("ProcessEstimatedTime", "SubType",
                             new Value("DURATION"));
      } else {
        document.addValue("ProcessEstimatedTime",
                          new Value("N/A"), false);
        document.setProperty("ProcessEstimatedTime", "Enabled",
                             new Value(false));
      }

      // The occupation picker is bound to the Occupations query with pasting switched off.
      document.addValue("Occupation", new Value(occupation, (byte) 8), false);
      document.setProperty("Occupation", "Query", new Value("Occupations"));
      document.setProperty("Occupation", "ShowPaste", new Value("0"));

      // The responsible field exists only when the job carries JobResponsible, the same condition
      // that picks the alternate layout below.
      if (job.hasValue("JobResponsible")) {
        document.addValue("JobResponsible", new Value( (byte) 8), false);
        document.setProperty("JobResponsible", "Query", new Value("Employees"));
        document.setProperty("JobResponsible", "ShowNew", new Value(false));
        document.setProperty("JobResponsible", "AllowedDocumentType",
                             new Value("Employee"));
        document.setValue("JobResponsible", new Value(jobResponsible));
      }
    } catch (DuplicateValueException ex) {
    }

    // SplitJob.rav is always loaded, and a load failure ends construction with a RuntimeException.
    RapidView rapidView = null;
    try {
      rapidView = new RapidView(application, this, "SplitJob.rav");
    } catch (IOException ex3) {
      application.log(ex3);
      throw new RuntimeException("Cannot load rav file: SplitJob.rav. Reason: " +
                                 ex3.getMessage());
    }

    // When the job has a responsible, SplitJobResponsible.rav replaces the first layout, so only
    // one of the two is installed.
    if (job.hasValue("JobResponsible"))
      try {
      rapidView = new RapidView(application, this, "SplitJobResponsible.rav");
    } catch (IOException ex3) {
      application.log(ex3);
      throw new RuntimeException("Cannot load rav file: SplitJobResponsible.rav. Reason: " +
                                 ex3.getMessage());
    }

    rapidView.install(this);

    // Header row 0 of the EmployeeList grid has nine columns alternating spacers and captions; the
    // cell columns added per row below must keep these positions.
    int listHeaderColor = application.getSystemProperty("ListHeader").intValue();
    addLabel(new Geometry(1, 1, 0, 0), " ", "EmployeeList").setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 1, 0), "Job", "EmployeeList").setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 2, 0), " ", "EmployeeList").setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 3, 0), "Employee", "EmployeeList").
        setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 4, 0), " ", "EmployeeList").
        setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 5, 0), "Duration", "EmployeeList").
        setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 6, 0), " ", "EmployeeList").setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 7, 0), "Percentage", "EmployeeList").
        setBackgroundColor(
        listHeaderColor);
    addLabel(new Geometry(1, 1, 8, 0), " ", "EmployeeList").
        setBackgroundColor(
        listHeaderColor);

    // colored flips before each row, so row 0 uses Shaded1, row 1 Shaded2, row 2 Shaded1 again.
    boolean colored = true;
    for (int i = 0; i < parts.size(); i++) {

      try {
        colored = !colored;
        int bgColor = application.getSystemProperty("Shaded1").intValue();
        if (colored) {
          bgColor = application.getSystemProperty("Shaded2").intValue();
        }

        // Form value names carry the row index, e.g. Employee_2, Duration_2 and Percentage_2;
        // setValues() reads them back by the same index, so parts must not be reordered in
        // between.
        document.addValue("Employee_" + i,
                          parts.get(i).documentLinkValue().getDocument().
                          getValue("Employee"), false);

        // With capacity on, the choices come from the prepared collection; otherwise the Job
        // template's Employee query is used when set, else the Employees query.
        if (useCapacity) {
          document.setProperty("Employee_" + i, "Collection",
                               new Value("SplitJob_Employees"));
        } else {
          String query = "Employees";
          if (application.getTemplate("Job").getProperty("Employee",
              "Query") != null) {
            document.setProperty("Employee_" + i, "Query",
                                 application.getTemplate("Job").
                                 getProperty("Employee", "Query"));
          } else {
            document.setProperty("Employee_" + i, "Query",
                                 new Value(query));
          }
        }
        document.setProperty("Employee_" + i, "ShowGoto", new Value(false));
        document.setProperty("Employee_" + i, "ShowPaste", new Value(false));
        document.setProperty("Employee_" + i, "ShowRemove",
                             new Value(false));

        // A saved job with ActualTime above zero keeps its employee: the row shows a label instead
        // of a field, while the Employee_i value still exists, so setValues() keeps the employee.
        boolean employeeEnabled = true;
        if ( (i < allJobs.getDocumentCount())) {
          if (allJobs.getDocument(i).doubleValue("ActualTime") > 0) {
            employeeEnabled = false;
          }
        }

        String jobLabel = "";
        jobLabel = parts.get(i).documentLinkValue().getDocument().
            stringValue("Job");

        // Rows with a label get Delete and Open buttons whose command carries the row index before
        // Delete or Open; other rows get spaces in columns 0 and 2.
        if (jobLabel != null) {
          addButton(new Geometry(1, 1, 0, i + 1), "", "remove_b1_lightgray_22.gif",
                    application.getCaption("ProjectPlanning", "Delete ProcessGroup"),
                    "actionEvent:" + i + "Delete", "EmployeeList").
              setBackgroundColor(bgColor);
          addButton(new Geometry(1, 1, 2, i + 1), "", "goto_b1_lightgray_22.gif",
                    application.getCaption("ProjectPlanning", "Open Job"),
                    "actionEvent:" + i + "Open", "EmployeeList").
              setBackgroundColor(bgColor);
        } else {
          addSpace(new Geometry(1, 1, 0, i + 1), "EmployeeList").
              setBackgroundColor(bgColor);
          addSpace(new Geometry(1, 1, 2, i + 1), "EmployeeList").
              setBackgroundColor(bgColor);
        }

        addLabel(new Geometry(1, 1, 1, i + 1), jobLabel, "EmployeeList").
            setBackgroundColor(bgColor);
        if (employeeEnabled) {
          addField(new Geometry(1, 1, 3, i + 1),
                   "Employee_" + i, "EmployeeList").
                   setBackgroundColor(bgColor);
        } else {
          addLabel(new Geometry(1, 1, 3, i + 1),
                   application.getCaption(parts.get(i).documentLinkValue().
              getDocument().documentLinkValue("Employee"), false),
                   "EmployeeList").setBackgroundColor(bgColor);
        }

        addSpace(new Geometry(1, 1, 4, i + 1), "EmployeeList").
            setBackgroundColor(bgColor);
        // Duration uses the DURATION subtype in a five-column field; Percentage is shown with two
        // decimals, followed by a % label.
        document.addValue("Duration_" + i,
                          parts.get(i).documentLinkValue().getDocument().getValue(
            "Duration"), false);
        document.setProperty("Duration_" + i, "SubType", new Value("DURATION"));
        document.setProperty("Duration_" + i, "Columns", new Value("5"));
        addField(new Geometry(1, 1, 5, i + 1), "Duration_" + i, "EmployeeList").
            setBackgroundColor(bgColor);
        addSpace(new Geometry(1, 1, 6, i + 1), "EmployeeList").
            setBackgroundColor(bgColor);
        document.addValue("Percentage_" + i,
                          parts.get(i).documentLinkValue().getDocument().getValue(
            "Percentage"), false);
        document.setProperty("Percentage_" + i, "Precision", new Value("2"));
        addField(new Geometry(1, 1, 7, i + 1), "Percentage_" + i, "EmployeeList").
            setBackgroundColor(bgColor);
        addLabel(new Geometry(1, 1, 8, i + 1), "%", "EmployeeList").
            setBackgroundColor(bgColor);
      } catch (DuplicateValueException ex) {
      }
    }

    redisplay();
  }

  /**
   * Adds a new part
   */
  private void addPart() {
    // Blank row: no employee, zero duration, 100 percent and an empty Source, so DeleteNow and
    // Open do nothing for it and Confirm ignores it until an employee is chosen.
    Document document = new DocumentImpl( application);

    try {
      document.addValue("Job", new Value((byte)0), false);
      document.addValue("Employee", new Value((byte)8), true);
      document.addValue("Duration", new Value(0.0), false);
      document.addValue("Percentage", new Value(100.0), false);
      document.addValue("Source", new Value((byte) 8), true);
    } catch (DuplicateValueException ex) {
    }

    parts.add(new Value(new DocumentLink(document)));
  }

  /**
   * Appends one row per document in allJobs, in the same order, with Number or Job as label, the
   * job's employee link, its EstimatedTime as Duration, Percentage 100 and Source linking back to
   * the saved job; callers rely on row i matching allJobs index i.
   */
  private void addJobParts() {
    Document document = new DocumentImpl( application);

    for (int i = 0; i < allJobs.getDocumentCount(); i++) {
      Document otherJob = allJobs.getDocument(i);

      document = new DocumentImpl(application);
      try {
        if (showJobNumberInsteadOfKey && !otherJob.getValue("Number").isNull()) {
          document.addValue("Job", new Value(otherJob.stringValue("Number")), false);
        } else {
          document.addValue("Job", new Value(otherJob.stringValue("Job")), false);
        }

        document.addValue("Employee", new Value(otherJob.
                                                documentLinkValue("Employee")), true);
        document.addValue("Duration", new Value(otherJob.doubleValue("EstimatedTime")), false);
        document.addValue("Percentage", new Value(100.0), false);
        // Source lets DeleteNow and Open load the saved job behind the row.
        document.addValue("Source", new Value(new DocumentLink(otherJob)), true);
      }
      catch (DuplicateValueException ex) {
      }

      parts.add(new Value(new DocumentLink(document)));
    }

  }

  /**
   * Method for doing the part planning. Adds new jobs as appropriate.
   * @param   e The action event fired
   * @throws Exception
   */
  public void actionPerformed(ActionEvent e) throws Exception {

    // The source matters for OK and Cancel, which come from the selector view and close that view
    // instead of this dialog.
    View view = (View) e.getSource();

    if (e.getActionCommand().equals("CancelSplit")) {
      application.close(this);
    } else if (e.getActionCommand().equals("Confirm")) {
      // Pulls the form into the fields and parts before anything is checked.
      setValues();

      // check correct values
      if (processNumber == null) {
        showMessage(application.getCaption("SplitJob",
                                           "ProcessNumber is required"));
        return;
      }

      // Only rows of saved jobs are checked here: clearing the employee of a saved job is refused,
      // whereas blank new rows are simply skipped later.
      for (int i = 0; i < parts.size() && i < allJobs.getDocumentCount(); i++) {
        Document part = parts.get(i).documentLinkValue().getDocument();
        if (part.documentLinkValue("Employee") == null) {
          showMessage(application.getCaption("Error", "cannot remove employee from already saved job; job has to be deleted manually!"));
          return;
        }
      }

      // A changed group number must not be used by any job, searched without access control;
      // keeping the job's current number skips the search.
      if (!processNumber.equals(job.stringValue("ProcessNumber"))) {
        // check if the proposed process number is already in use
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Job");
        q.add(Query.exp("ProcessNumber", "=", new Value(processNumber)));
        if (application.performQuery(q).getDocumentCount() > 0) {
          showMessage(application.getCaption("SplitJob",
                                             "ProcessNumber already in use"));
          return;
        }
      }
      if (description == null) {
        showMessage(application.getCaption("SplitJob",
                                           "Empty description not allowed"));
        return;
      }
      // Both dates are required and begin must not lie after end; the job's project then bounds
      // them on both sides.
      if (beginDatePlanning == null || endDatePlanning == null ||
          beginDatePlanning.compare(endDatePlanning) > 0) {
        showMessage(application.getCaption("SplitJob", "Date values incorrect"));
        return;
      }

      DocumentLink projectLink = job.documentLinkValue("Project");
      if (projectLink != null) {
        projectLink.setAccessControl(false);
        Document project = application.getDocument(projectLink);

        if (beginDatePlanning.compare(project.dateValue("ProjectBeginDatePlanning")) < 0) {
          showMessage(application.getCaption("SplitJob",
                                             "Job begin before project begin"));
          return;
        }

        if (endDatePlanning.compare(project.dateValue("ProjectEndDatePlanning")) > 0) {
          showMessage(application.getCaption("SplitJob",
                                             "Job end after project end"));
          return;
        }
      }

      int partCount = 0;
      double estimatedTimeBefore = 0.0;
      double estimatedTimeAfter = 0.0;
      for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++) {
        Document processJob = allJobs.getDocument(jobIndex);
        estimatedTimeBefore += processJob.doubleValue("EstimatedTime");
      }

      // First pass is a dry run: each row with an employee is applied in memory to its saved job,
      // or to a copy of the opened job for new rows, and validated with Job.checkEstimatedTime;
      // nothing is saved until every row passes.
      for (int i = 0; i < parts.size(); i++) {
        Document part = parts.get(i).documentLinkValue().getDocument();
        if (part.documentLinkValue("Employee") != null) {
          partCount++;
          if (i < allJobs.getDocumentCount()) {
            Document oldJob = allJobs.getDocument(i);
            DocumentLink empLink = part.documentLinkValue("Employee");
            empLink.setCaption(null);
            oldJob.setValue("Employee", empLink);
            oldJob.setValue("EstimatedTime", part.doubleValue("Duration"));
            oldJob.setValue( "BeginDatePlanning", beginDatePlanning);
            oldJob.setValue( "EndDatePlanning", endDatePlanning);
            // On failure the form is rebuilt from the fields read above and the row is reported
            // 1-based, e.g. row index 2 is reported as job 3.
            if (!Job.checkEstimatedTime(oldJob, projectile)) {
              install();
              String message = application.getCaption("Error", "Cannot save jobs: job");
              message += ": " + (i + 1) + ": ";
              message += application.getCaption("Error", "time exceeds possible time in duration");
              showMessage(message);
              // Reloading drops the in-memory values written above for the saved jobs.
              for (int k = 0; k < allJobs.getDocumentCount(); k++) {
                allJobs.getDocument(k).reload();
              }
              return;
            }
          } else {
            // This copy only serves the check and is never saved.
            Document newJob = new DocumentImpl(job);
            DocumentLink empLink = part.documentLinkValue("Employee");
            empLink.setCaption(null);
            newJob.setValue("Employee", empLink);
            newJob.setValue("EstimatedTime", part.doubleValue("Duration"));
            if (!Job.checkEstimatedTime(newJob, projectile)) {

              for (int k = 0; k < allJobs.getDocumentCount(); k++) {
                Document changedJob = allJobs.getDocument(k);
                changedJob.reload();
              }

              install();
              String message = application.getCaption("Error", "Cannot save jobs: job ");
              message += ": " + (i + 1) + ": ";
              message += application.getCaption("Error", "time exceeds possible time in duration");
              showMessage(message);
              return;
            }
          }
        }
      }

      // The opened job is among allJobs, so these changes are saved by the loop below when its row
      // has an employee.
      job.setValue("ProcessNumber", processNumber);
      if (job.hasValue("JobResponsible"))
        job.setValue("JobResponsible", jobResponsible);

      // find the job's timings
      Query q = new Query();
      q.setAccessControl(false);
      q.setDocumentType("ProjectTiming");
      q.add(Query.exp("JobA", "=", new Value(new DocumentLink(job))));
      CollectionDocument timingsA = application.perform(q);

      q = new Query();
      q.setAccessControl(false);
      q.setDocumentType("ProjectTiming");
      q.add(Query.exp("JobB", "=", new Value(new DocumentLink(job))));
      CollectionDocument timingsB = application.perform(q);

      for (int i = 0; i < parts.size(); i++) {
        Document part = parts.get(i).documentLinkValue().getDocument();
        if (part.documentLinkValue("Employee") != null) {
          if (i < allJobs.getDocumentCount()) {
            Document oldJob = allJobs.getDocument(i);
            // check added jobs...
            if (!oldJob.getValue("ProcessId").compareTo((byte)0,
                job.getValue("ProcessId"))) {
              checkAndApaptAddedJobs(oldJob, true);
            }
            DocumentLink empLink = part.documentLinkValue("Employee");
            empLink.setCaption(null);
            oldJob.setValue("Employee", empLink);
            oldJob.setValue("EstimatedTime", part.doubleValue("Duration"));
            estimatedTimeAfter += part.doubleValue("Duration");

            // copy values to existing job
            oldJob.setValue("ProcessGroup", true);
            oldJob.setValue("ProcessNumber", job.getValue("ProcessNumber"));
            oldJob.setValue("ProcessEstimatedTime", processEstimatedTime);
            
            if (oldJob.hasValue("JobResponsible"))
              oldJob.setValue("JobResponsible", job.getValue("JobResponsible"));

            oldJob.setValue("ProcessId", processID);

            oldJob.setValue("Occupation", occupation);
            oldJob.setValue("Description", description);

            oldJob.save(true);
          } else {
            // New rows become a copy of the opened job with the row's employee and duration;
            // activity values are reset so the copy starts with no recorded work.
            Document newJob = new DocumentImpl(job);
            DocumentLink empLink = part.documentLinkValue("Employee");
            empLink.setCaption(null);
            newJob.setValue("Employee", empLink);
            newJob.setValue("EstimatedTime", part.doubleValue("Duration"));
            estimatedTimeAfter += part.doubleValue("Duration");
            // With the checkbox on, the new job joins the group's number and estimate; with it
            // off, it gets its own autonumbered ProcessNumber.
            if (createProcessGroup) {
              newJob.setValue("ProcessNumber", job.getValue("ProcessNumber"));
              newJob.setValue("ProcessEstimatedTime",
                              processEstimatedTime);
            } else {
              newJob.autoNumber("ProcessNumber");
            }
            newJob.setValue("ProcessGroup", true);
            if (newJob.hasValue("JobResponsible"))
              newJob.setValue("JobResponsible", job.getValue("JobResponsible"));
            // reset any activity values
            newJob.setValue("ActualTime", 0.0);
            newJob.setValue("State", 0.0);
            newJob.setValue("TimeToCompletion", 0.0);
            newJob.setValue("BilledTime", 0.0);
            newJob.setValue("Closed", new Value((byte) 4));

            newJob.setValue("Description", description);
            newJob.setValue("BeginDatePlanning", beginDatePlanning);
            newJob.setValue("EndDatePlanning", endDatePlanning);

            newJob.setValue("ProcessId", processID);
            newJob.setValue("Occupation", occupation);

            // Saved before timings are copied, since each timing copy links to the new job.
            newJob.save(true);

            // Each timing is copied with new DocumentImpl(doc, true) and pointed at the new job;
            // datastore actions are off around the save and switched back on afterwards, and a
            // failed save is only logged so the other timings still go through.
            for (int timingAID = 0; timingAID < timingsA.getDocumentCount();
                 timingAID++) {
              Document timing = new DocumentImpl(timingsA.getDocument(
                  timingAID), true);
              timing.setValue("JobA", new DocumentLink(newJob));

              timing.getDatastore().activateActions(false);
              try {
                timing.save(true);
              } catch (Exception ex) {
                application.log(ex);
              }
              timing.getDatastore().activateActions(true);

            }
            for (int timingBID = 0; timingBID < timingsB.getDocumentCount();
                 timingBID++) {
              Document timing = new DocumentImpl(timingsB.getDocument(
                  timingBID), true);
              timing.setValue("JobB", new DocumentLink(newJob));
              timing.getDatastore().activateActions(false);
              try {
                timing.save(true);
              } catch (Exception ex) {
                application.log(ex);
              }
              timing.getDatastore().activateActions(true);
            }

          }

        }
      }

      // Project jobs are re-sorted by caption once all saves are done.
      if (projectLink != null) {
        projectLink.setAccessControl(false);
        new Project(application.getDocument(projectLink)).sortJobsByCaption();
      }

      // update process views
      if (splitJobCaller != null) {
        splitJobCaller.dataHasChanged();
      }

      // This dialog closes, then any view still showing the opened job, which may hold values
      // changed here.
      application.close(this);
      // close any view showing the job
      if (application.getViewManager().getViewForDocument(new DocumentLink(job)) != null) {
        application.close(application.getViewManager().getViewForDocument(new
          DocumentLink(job)));
      }

    } else if (e.getActionCommand().equals("More")) {
      // Adds five blank rows; setValues() runs first so typed values survive the rebuild.
      setValues();
      addPart();
      addPart();
      addPart();
      addPart();
      addPart();
      install();
    } else if (e.getActionCommand().equals("Distribute")) {
      // Spreads the total duration of rows with an employee over them by percentage and scales
      // percentages to sum 100. Example: durations 6 and 4 with percentages 50 and 150 give 10
      // hours and 200 percent, so the rows get 2.5 hours at 25% and 7.5 hours at 75%.
      setValues();
      double hoursSum = 0;
      double percentageSum = 0;
      for (int i = 0; i < parts.size(); i++) {
        Document part = parts.get(i).documentLinkValue().getDocument();
        if (part.documentLinkValue("Employee") != null) {
          hoursSum += part.doubleValue("Duration");
          percentageSum += part.doubleValue("Percentage");
        }
      }
      for (int i = 0; i < parts.size(); i++) {
        Document part = parts.get(i).documentLinkValue().getDocument();
        if (part.documentLinkValue("Employee") != null) {
          // A row with zero percentage, or every row when the sum is not positive, gets duration
          // and percentage 0.
          if (percentageSum > 0 && part.doubleValue("Percentage") > 0) {
            part.setValue("Duration", hoursSum * part.doubleValue("Percentage") /
                          percentageSum);
            part.setValue("Percentage",
                          part.doubleValue("Percentage") / percentageSum * 100.0);
          } else {
            part.setValue("Duration", 0.0);
            part.setValue("Percentage", 0.0);
          }
        }
      }

      if (splitJobCaller != null) {
        splitJobCaller.dataHasChanged();
      }
      install();
    } else if (e.getActionCommand().equals("Capacity")) {
      useCapacity = !useCapacity;
      setValues();
      install();
    } else if (e.getActionCommand().endsWith("Delete")) {
      // The text before Delete is the row index; it is reused in the yes option's command, so
      // confirming fires the DeleteNow branch for the same row.
      String jobIndex = e.getActionCommand();
      jobIndex = jobIndex.substring(0, jobIndex.lastIndexOf("Delete"));
      String[] options = new String[2];
      options[0] = "actionEvent:" + jobIndex + "DeleteNow";
      options[1] = "actionEvent:DontRemove";

      showDialog(new ViewDialog( (byte) 4,
                                application.getCaption("Question", "REALLY_DELETE"),
                                null, options, ViewDialog.yesNoCaptions(application)));
    } else if (e.getActionCommand().endsWith("DeleteNow")) {
      String jobIndex = e.getActionCommand();
      jobIndex = jobIndex.substring(0, jobIndex.lastIndexOf("DeleteNow"));
      // The row index from the command picks the row in parts.
      int index = new Value(jobIndex).intValue();

      Document listJob = parts.get(index).documentLinkValue().getDocument();

      Document nextExistingJob = null;

      // only delete job if already saved
      if (listJob.hasValue("Source") && !listJob.getValue("Source").isNull()) {

        // The saved job is loaded without access control; a load failure is reported and nothing
        // is deleted.
        Document deleteJob = null;
        DocumentLink link = listJob.documentLinkValue("Source");
        link.setAccessControl(false);
        try {
          deleteJob = application.getDocument(link);
        } catch (AccessException ex) {
          application.handleException(ex);
        } catch (DataNotFoundException ex) {
          application.handleException(ex);
        }

        if (deleteJob != null) {
          // The next job is picked from allJobs before deleting, so the dialog can reopen on a
          // surviving member of the group.
          nextExistingJob = getNextExistingJob(deleteJob);

          if (application.getViewManager().getViewForDocument(new DocumentLink(deleteJob)) != null) {
            application.close(application.getViewManager().getViewForDocument(new DocumentLink(deleteJob)));
          }

          deleteJob.delete();
        }
      }

      // This dialog closes in any case, and reopens with fresh rows from the datastore only when
      // another job was found; unsaved edits are dropped.
      application.close(this);
      if (nextExistingJob != null) {
        job = nextExistingJob;
        application.showView(new SplitJob(application, job, useCapacity, splitJobCaller));
      }

      if (splitJobCaller != null) {
        splitJobCaller.dataHasChanged();
      }
    } else if (e.getActionCommand().endsWith("Open")) {

      String jobIndex = e.getActionCommand();
      jobIndex = jobIndex.substring(0, jobIndex.lastIndexOf("Open"));
      int index = new Value(jobIndex).intValue();

      Document listJob = parts.get(index).documentLinkValue().getDocument();

      Document nextExistingJob = null;

      // only open job if already saved
      if (listJob.hasValue("Source") && !listJob.getValue("Source").isNull()) {

        // Rows without Source are blank rows and have nothing to open.
        Document openJob = null;
        DocumentLink link = listJob.documentLinkValue("Source");
        link.setAccessControl(false);
        try {
          openJob = application.getDocument(link);
        } catch (AccessException ex) {
          application.handleException(ex);
        } catch (DataNotFoundException ex) {
          application.handleException(ex);
        }

        if (openJob != null) {
          application.show(openJob);
        }
      }

    } else if (e.getActionCommand().endsWith("SelectJobs")) {
      // Candidates: with a project, all jobs under its top project via Project.getJobs; without
      // one, a query for jobs with another key and ProcessId and the same Project value. The
      // selector reports back to this listener with OK or Cancel.
      String caption = application.getCaption("SplitJob",
                                              "Select jobs to add to process");

      Collection foundJobs = new Collection( application);
      Document projectDoc = null;
      if (job.getValue("Project").isNull()) {
        Query jobQuery = new Query();
        jobQuery.setDocumentType("Job");
        jobQuery.add(Query.exp("Job", "!=", job.getValue("Job")));
        jobQuery.add(Query.exp("ProcessId", "!=", job.getValue("ProcessId")));
        jobQuery.add(Query.exp("Project", "=", job.getValue("Project")));
        foundJobs = application.performQuery(jobQuery).getCollection();
      } else {
        DocumentLink projectLink = job.documentLinkValue("Project");
        projectLink.setAccessControl(false);
        // An access failure is ignored and a datastore failure logged; either way projectDoc stays
        // null and the selector shows an empty list.
        try {
          projectDoc = application.getDocument(projectLink);
        } catch (AccessException ex1) {
        } catch (DatastoreException ex2) {
          application.log(ex2);
        }

        if (projectDoc != null) {
          Project projectUtil = new Project(projectDoc);

          Document topProject = projectUtil.getTopProject(false);
          if (topProject != null) {
            projectUtil = new Project(topProject);
            foundJobs = projectUtil.getJobs(true, false).getCollection();
          }
        }

      }

      application.show( new SimpleSelectorView( application, foundJobs, caption, this));

    } else if (e.getActionCommand().equals("OK")) {
      // The selector view closes and its selected jobs are added as rows.
      application.close(view);

      Collection selectedJobs = ( (SimpleSelectorView) view).getCollection().
          getSelected();

      addExistingJobs(selectedJobs);

    } else if (e.getActionCommand().equals("Cancel")) {
      application.close(view);
    } else if (e.getActionCommand().endsWith("PasteJobs")) {

      // Only clipboard links of type Job are kept, others are dropped silently, and the rest is
      // handled as for selected jobs.
      Collection pasteCollection = application.getClipboard();
      Collection pastedJobs = new Collection( application);

      for (int i = 0; i < pasteCollection.size(); i++) {
        DocumentLink link = pasteCollection.get(i).documentLinkValue();
        link.setAccessControl(false);
        if (link.getType().equals("Job")) {
          pastedJobs.add(new Value(link), (byte)1);
        }
      }

      addExistingJobs(pastedJobs);
    }

  }


  /**
   * Adds saved jobs to the group: each loaded job is appended to allJobs and previewed by
   * checkAndApaptAddedJobs without changes, collecting warnings; rows are then rebuilt with
   * earlier saved rows keeping their edits, the new saved rows next, the unsaved rows after them
   * and three blank rows at the end.
   */
  private void addExistingJobs(Collection jobsToAdd) {

    setValues();
    // Rows from savedCount on are unsaved and kept aside, because the rebuilt list places the new
    // saved rows before them.
    int savedCount = allJobs.getDocumentCount();
    Collection unsavedParts = new Collection( application);
    for (int i = allJobs.getDocumentCount(); i < parts.size(); i++) {
      Value part = parts.get(i);
      unsavedParts.add( part, (byte) 1);
    }

    for (int i = 0; i < jobsToAdd.size(); i++) {

      DocumentLink link = jobsToAdd.get(i).documentLinkValue();
      link.setAccessControl(false);
      Document addJobDoc = null;
      try {
        // A job the user may not read is skipped without a message; a datastore failure is logged.
        addJobDoc = application.getDocument(link);
      } catch (AccessException ex1) {
      } catch (DatastoreException ex2) {
        application.log(ex2);
      }

      if (addJobDoc != null) {
        allJobs.addDocument(addJobDoc, (byte) 1);
        checkAndApaptAddedJobs(addJobDoc, false);
      }
    }

    Collection oldParts = parts;
    parts = new Collection( application);
    addJobParts();
    // Example: with 3 saved rows and 2 added jobs, rows 0 to 2 keep their edited employee,
    // duration and percentage, while rows 3 and 4 take values from the added jobs.
    for (int i = 0; i < savedCount; i++) {
      Document oldPart = oldParts.get(i).documentLinkValue().getDocument();
      Document newPart = parts.get(i).documentLinkValue().getDocument();
      newPart.setValue("Employee", oldPart.documentLinkValue("Employee"));
      newPart.setValue("Duration", oldPart.getValue("Duration"));
      newPart.setValue("Percentage", oldPart.getValue("Percentage"));
    }

    parts.add( unsavedParts, false, (byte) 1);

    addPart();
    addPart();
    addPart();

    install();

    // Warnings gathered by the preview are shown in a log view.
    if (messages.size() > 0)
      createLogView( messages, false);
  }

// check if added jobs fit this job
  private void checkAndApaptAddedJobs(Document addJobDoc, boolean performAdaption) {

    // With performAdaption false each mismatch only logs a warning to messages; with true the
    // added job is changed to match this job and saved at the end. addExistingJobs passes false,
    // Confirm passes true.
    LocalizedString message = new LocalizedString("", "");

    if (addJobDoc == null)
      return;

    if (!job.getValue("Occupation").compareTo((byte)0,
                                              addJobDoc.getValue("Occupation"))) {
      if (!performAdaption) {
        message = new LocalizedString("SplitJob",
                                      "Occupation of added job does not match that of process $0",
                                      addJobDoc.getDisplayName(true));
        messages.log((byte)1, message);
      } else {
        addJobDoc.setValue("Occupation", job.getValue("Occupation"));
      }
    }

    Document projectDoc = null;
    DocumentLink projectLink = null;
    // This job's project is loaded only to compare TopProject values; on failure projectDoc stays
    // null.
    if (!job.getValue("Project").isNull()) {
      projectLink = job.documentLinkValue("Project");
      projectLink.setAccessControl(false);
      try {
        projectDoc = application.getDocument(projectLink);
      } catch (AccessException ex1) {
      } catch (DatastoreException ex2) {
        application.log(ex2);
      }
    }

    // A job from another project is moved to this job's project; its timings are removed too when
    // the top projects differ or this job's project could not be loaded. A job without a project
    // is left as it is.
    if (!addJobDoc.getValue("Project").isNull()) {
      Value addedJobProject = addJobDoc.getValue("Project");
      if (!addedJobProject.compareTo( (byte) 0, job.getValue("Project"))) {

        Document addJobProjectDoc = null;
        DocumentLink addedJobProjectLink = addedJobProject.documentLinkValue();
        addedJobProjectLink.setAccessControl(false);
        try {
          addJobProjectDoc = application.getDocument(addedJobProjectLink);
        } catch (AccessException ex1) {
        } catch (DatastoreException ex2) {
          application.log(ex2);
        }

        if (addJobProjectDoc != null) {
          if (projectDoc == null || ! (addJobProjectDoc.getValue("TopProject").compareTo(
              (byte) 0, projectDoc.getValue("TopProject")))) {
            // find timings referencing the added job
            Query timingQuery = new Query();
            timingQuery.setDocumentType("ProjectTiming");
            timingQuery.setAccessControl(false);
            // Combines the JobA and JobB conditions on the added job into one query expression.
            timingQuery.addQueryExpression(new QueryExpression(false, new QueryExpression[] {
                Query.exp("JobA", "=", new Value(new DocumentLink(addJobDoc))), Query.exp(
                "JobB", "=", new Value(new DocumentLink(addJobDoc)))}));

            CollectionDocument timings = application.performQuery(timingQuery);
            for (int timingIndex = 0; timingIndex < timings.getDocumentCount(); timingIndex++) {
              Document timingDoc = timings.getDocument(timingIndex);
              if (!performAdaption) {
                message = new LocalizedString("SplitJob",
                                              "Project timing will be removed because job came from a different project hierarchy $0",
                                              timingDoc.getDisplayName(true));
                messages.log((byte)1, message);
              } else {
                try {
                  timingDoc.delete();
                } catch (DatastoreException ex1) {
                  application.handleException(ex1);
                } catch (AccessException ex2) {
                  application.handleException(ex2);
                } catch (ApplicationException ex3) {
                  application.handleException(ex3);
                }
              }
            }

          }
        }

        if (!performAdaption) {
          message = new LocalizedString("SplitJob",
                                        "Job will be moved to project of present job $0",
                                        addJobDoc.getDisplayName(true));
          messages.log((byte)1, message);
        } else {
          addJobDoc.setValue("Project", job.getValue("Project"));
        }
      }

    }

    // Begin and end are aligned with this job's planning dates one after the other; after each
    // change, if begin lies after end the other date is taken from the process too. Example: added
    // job from day 1 to day 5, process from day 10 to day 20: begin becomes day 10, passing the
    // end, so end becomes day 20 as well.
    DateTime processBegin = job.dateValue("BeginDatePlanning");
    DateTime processEnd = job.dateValue("EndDatePlanning");
    DateTime addJobBegin = addJobDoc.dateValue("BeginDatePlanning");
    DateTime addJobEnd = addJobDoc.dateValue("EndDatePlanning");

    if (addJobBegin.compare(processBegin) != 0) {
      if (!performAdaption) {
        message = new LocalizedString("SplitJob",
                                      "Begin of job will altered according to begin of process $0",
                                      addJobDoc.getDisplayName(true));
        messages.log((byte)1, message);
      } else {
        addJobDoc.setValue("BeginDatePlanning", processBegin);
        if (addJobDoc.dateValue("BeginDatePlanning").compare(addJobDoc.
            dateValue("EndDatePlanning")) > 0) {
          addJobDoc.setValue("EndDatePlanning", processEnd);
        }
      }
    }

    if (processEnd.compare(addJobEnd) != 0) {
      if (!performAdaption) {
        message = new LocalizedString("SplitJob",
                                      "End of job will altered according to end of process $0",
                                      addJobDoc.getDisplayName(true));
        messages.log((byte)1, message);
      } else {
        addJobDoc.setValue("EndDatePlanning", processEnd);
        if (addJobDoc.dateValue("BeginDatePlanning").compare(addJobDoc.
            dateValue("EndDatePlanning")) > 0) {
          addJobDoc.setValue("BeginDatePlanning", processBegin);
        }
      }
    }

    // Only the adapting run saves; failures are reported and the caller still goes on.
    if (performAdaption) {
      try {
        addJobDoc.save(true);
      } catch (ApplicationException ex1) {
        application.handleException(ex1);
      } catch (DatastoreException ex2) {
        application.handleException(ex2);
      }
    }
  }


  /**
   * Updates the fields and parts from the document values
   */
  private void setValues() {
    // Check values that could have been altered by user
    if (processEstimatedTime != null)
      processEstimatedTime = document.getValue("ProcessEstimatedTime");

    // Header fields are read back under the names install() gave them.
    createProcessGroup = document.booleanValue("CreateProcessGroup");
    processNumber = document.stringValue("GroupName");

    occupation = document.documentLinkValue("Occupation");
    if (document.hasValue("JobResponsible"))
      jobResponsible = document.getValue("JobResponsible");

    description = document.stringValue("Description");
    beginDatePlanning = document.dateValue("BeginDatePlanning");
    endDatePlanning = document.dateValue("EndDatePlanning");

    // Row i takes Employee_i, Duration_i and Percentage_i, so install() must have built fields for
    // every current row; callers therefore run this before adding rows, as the More action does.
    for (int i = 0; i < parts.size(); i++) {

      Document part = parts.get(i).documentLinkValue().getDocument();
      DocumentLink employeeLink = document.documentLinkValue("Employee_" + i);
      if (employeeLink != null) {
        // erase caption of employee link
        employeeLink.setCaption(null);
      }

      // An empty employee field stores null in the part, which Confirm and Distribute treat as a
      // row without an employee.
      part.setValue("Employee", employeeLink);
      part.setValue("Duration",
                    document.getValue("Duration_" + i));
      part.setValue("Percentage",
                    document.getValue("Percentage_" + i));

    }

  }

  /**
   * Scans allJobs in sorted order and returns the first job whose Job key differs from the deleted
   * job's, or null when every job shares that key, e.g. a group of only the deleted job.
   */
  private Document getNextExistingJob(Document deleteJob) {
    Document nextExistingJob = null;

    // return the first job whose key differs from the deleted one
    String deleteKey = deleteJob.stringValue("Job");

    for (int i = 0; i < allJobs.getDocumentCount(); i++) {
      Document loopJob = allJobs.getDocument(i);
      String loopJobKey = loopJob.stringValue("Job");
      if (!loopJobKey.equals(deleteKey)) {
        nextExistingJob = loopJob;
        break;
      }
    }

    return nextExistingJob;

  }

}
