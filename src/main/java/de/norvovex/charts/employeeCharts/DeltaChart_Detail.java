/*
 * Compares each employee's expected working time with the project time they tracked over a date
 * range and renders the result as a report. evaluate takes the filter's source data and passes it
 * through sort, which groups time trackings and working times by employee link. It then orders the
 * employees and has fillReportDocuments build one summary line per employee, followed by one line
 * per project with positive tracked time. The constructor calls createTemplate first, because
 * application.create("DeltaChart_Detail") for lines and samples depends on that document type
 * being registered. getTimes is static and reads only the Projectile customization, so other
 * charts can reuse it.
 */
package de.norvovex.charts.employeeCharts;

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
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.OccupationChartFilter;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 *
 * A delta chart of the employee occupation.
 *
 */
public class DeltaChart_Detail
  extends AbstractReportBasedChart
{
  /**
   * The same literal names the chart type passed to the base class, the template document type,
   * the report definition and every line document created below.
   */
  private final static String chartDocumentType = "DeltaChart_Detail";

  /**
   * Default constructor.
   */
  public DeltaChart_Detail()
  {
  }

  /**
   * Constructor to make a new chart instance.
   */
  public DeltaChart_Detail( Application application )
  {
    super( application, chartDocumentType );

    // Registers the line document type when the chart is built, so evaluate and
    // createReportSamples can create lines without checking first.
    createTemplate();
  }


  /**
   * Builds the report in a fixed order: source data, grouping by employee, sorting, line
   * documents, then report generation. Any failure during generation is logged and written into
   * result as invalid with the exception message, but the method still returns true.
   */
  public boolean evaluate(Document parameters, ChartResult result)
  {
    Projectile projectile = (Projectile)application.getData("Projectile");
    ChartInputDataFilter filter = new ChartInputDataFilter(application,
                                        new OccupationChartFilter(application),
                                        application.fullname("./config/charts/OccupationChart.xml"));

    // The table holds named collections such as "TimeTracking", "WorkingTime", "Job" and
    // "Project". Any of them may be absent, in which case sort and fillReportDocuments query the
    // datastore themselves.
    Hashtable     data   = filter.getSourceData( parameters );
    // Yields employee link to a collection of that employee's time trackings and working times. An
    // employee whose trackings match no unique job gets no entry and so no line.
    Hashtable     sorted = sort(data);

    Enumeration    employees;
    Collection     employeeCollection;



    // Hashtable enumeration order is undefined, so the keys are copied into a Collection that can
    // be ordered by the application's descriptive sorting.
    employees = sorted.keys();
    employeeCollection = new Collection( application );
    while (employees.hasMoreElements() ) {
        DocumentLink employeeLink = (DocumentLink) employees.nextElement();
        employeeCollection.add(new Value(employeeLink));
    }

    employeeCollection.sort(application.getDescriptiveSorting());


    // Start and End bound both the contract-based estimate and the job working times summed in
    // fillReportDocuments.
    DateTime  begin    = parameters.dateValue( "Start" );
    DateTime  end      = parameters.dateValue( "End"   );

    // "Job" may be null, and fillReportDocuments then queries each employee's jobs. A non-empty
    // "Project" collection makes all jobs count under its first project.
    CollectionDocument reportData = fillReportDocuments( employeeCollection, begin, end, sorted, (CollectionDocument)data.get("Job"),
                                                         (CollectionDocument)data.get("Project"));


    ReportDefinition reportDefinition = getReportDefinition( "DeltaChart_Detail" );

    // The first generated line (the first employee's summary) acts as the field template for the
    // report definition. With no employees the definition keeps whatever template it already had.
    if ( reportData.getDocumentCount() > 0 )
    {
      Document line = reportData.getDocument( 0 );



      reportDefinition.setTemplate( line );
    }

    // The "Display" parameter selects the output format through Report.outputFormat.
    byte    format              = Report.outputFormat(parameters.stringValue("Display"));
    String[]  fileNames           = application.getDownloadableDirectories(
        "./charts", "$charts", true);
    // Index 0 is the file-system directory the report files are written to; index 1 is the
    // matching download path.
    String  outputDirectory     = fileNames[0];
    String  downloadDirectory   = fileNames[1];

    String  urlBase = null;
    // Links in the report are built from the servlet URL when running in a servlet, otherwise from
    // the ApplicationURL system property converted to text.
    if(application instanceof ServletApplication)
        urlBase = ((ServletApplication)application).getServletURL();
    else
        urlBase = ""+application.getSystemProperty( "ApplicationURL" );

    try
    {
      Report report = Report.createReport( reportDefinition,
                                           reportData,
                                           format,
                                           urlBase           );
      // Default parameter info is written first so that the old footer's output, flushed
      // afterwards, appears after it in the new footer.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this ).format( application,
                                                            parameterInfo );
      // flush the existing report footer into the parameter info token
      // stream, then use that token stream as the new report footer
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
          reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );

      // generate writes into outputDirectory, and the files it returns become part of the chart
      // result.
      result.addFiles( report.generate( outputDirectory ) );
    }
    catch ( ParseException ex )
    {
      // Every catch below does the same thing: it logs the exception and marks the result invalid
      // with its message as an unlocalized string (null key).
      application.log( ex );

      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( ApplicationException ex )
    {
      application.log( ex );

      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( IOException ex )
    {
      application.log( ex );

      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( BaseException ex )
    {
      application.log( ex );

      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }

    // Success or failure is reported only through result.setValid; callers cannot tell from the
    // return value.
    return true;
  }


  public void createTemplate()
  {
    // The template is created only when none is registered yet, so repeated constructor calls do
    // not redefine the type.
    Document template = application.getTemplate( "DeltaChart_Detail" );
    if ( template == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=DeltaChart_Detail");
        // GroupByLink is set on both the employee summary line and its project lines, which lets
        // the report group them under one employee.
        dh.put("FieldName=GroupByLink IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
        dh.put("FieldName=EmployeeLink IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
        dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=LevelNumber IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
        // Time fields are FLOAT with DURATION subtype. The Capacity fields further down are
        // percentages with two decimals.
        dh.put("FieldName=EstimatedWorkingTimeTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=EstimatedWorkingTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=TrackedProjectTimeTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=TrackedProjectTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=TrackedProjectTimeOther IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=DifferenceWorkingTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=CapacityTotal IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh.put("FieldName=Capacity IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh.put("FieldName=CapacityProject IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        template = dh.getDocument(application);
        // The template is tied to the template datastore before being stored there, so documents
        // created from it belong to that datastore.
        template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
        application.getCurrentDatastore().getTemplateDatastore().put( "DeltaChart_Detail", template );
      }
      catch (DuplicateValueException ex)
      {
        // A duplicate field definition is only logged; the type then stays unregistered and later
        // create calls for it have no template.
        application.log( ex );
      }
    }
  }


  /**
   * For each employee, in collection order, adds a summary line and then one line per project in
   * ascending project-key order. For example, an estimate of 160h with 16h of absence and 120h
   * tracked gives EstimatedWorkingTime 144, DifferenceWorkingTime -24 and CapacityTotal about
   * 83.33.
   */
  protected CollectionDocument fillReportDocuments(Collection employeeCollection,
                                                  DateTime begin, DateTime end,
                                                  Hashtable sorted,
                                                  CollectionDocument allProjectJobs,
                                                  CollectionDocument selectedProjects)
  {
    CollectionDocument result = new CollectionDocumentImpl( application );

    for ( int  empIndex   = 0;
               empIndex  < employeeCollection.size();
             ++empIndex)
    {
        DocumentLink employeeLink = employeeCollection.get(empIndex).documentLinkValue();
        // Every employee in the collection came from the keys of sorted, so a collection exists
        // for each one.
        CollectionDocument employeeData = (CollectionDocument)
                             sorted.get(employeeLink);


        //sort employee data by date
        Sorting sorting = new Sorting(application);
        sorting.sort("Date", true);
        // Sorts the employee's trackings and working times by ascending Date in place.
        employeeData.sort(sorting);

        Document employee = null;
        try {
            // If access is denied, employee stays null and the following steps work with a null
            // document.
            employee = application.getDocument(employeeLink);
        }
        catch (AccessException ex) {
            // ignore;
        }
        catch (DatastoreException ex) {
            application.handleException(ex);
        }

        // fill working time documents into working time list for this employee
        // only add working times which represent off (like vacation or illness)
        CollectionDocument absentTimes = new CollectionDocumentImpl(application, "");
        // Always empty; it is passed to getTimes so that only absences make up the first returned
        // value.
        CollectionDocument emptyTimeTracking = new CollectionDocumentImpl(application, "");

        for ( int   dataIndex   = 0;
                    dataIndex  < employeeData.getDocumentCount();
                  ++dataIndex )
        {
            Document data = employeeData.getDocument(dataIndex);
            // Only WorkingTime entries whose Presence is not "Present" count as absence; time
            // trackings in the same collection are skipped.
            if (data.getType().equals("WorkingTime") &&
                !data.stringValue("Presence").equals("Present")) {
                absentTimes.addDocument(data);
            }
        }

        // get the working hours of the employee for this time span.
        SortedMap contractsCache = new TreeMap();
        DateTime localEnd = new DateTime(end);
        // The estimate uses a new DateTime one day past end, so the whole end day is covered; end
        // itself stays unchanged for the job-time sums.
        localEnd.add(Calendar.DAY_OF_YEAR, 1);

        double workingHoursSumEmployee  = 0.0;

        try {
            Employee employeeUtil = new Employee(employee);
            CollectionDocument contracts = new CollectionDocumentImpl(application);

                try {
                    contracts = employeeUtil.getContracts();
                }
                catch (DatastoreException ex) {
                    application.log(ex);
                }

            for (int contractIndex = 0; contractIndex < contracts.getDocumentCount(); contractIndex++) {

                Document contractDoc = contracts.getDocument(contractIndex);
                DateTime  contractStart = contractDoc.dateTimeValue("ContractBegin");
                // The TreeMap orders contracts by ContractBegin. Two contracts with the same begin
                // overwrite each other, and only the later one in the list is kept.
                contractsCache.put(contractStart, contractDoc );
            }

            // When there are no contracts, null is passed instead of an empty map.
            if (contractsCache.size() > 0)
                workingHoursSumEmployee =
                	employeeUtil.getEstimatedWorkingTime(begin, localEnd, contractsCache);
            else
                workingHoursSumEmployee =
                    employeeUtil.getEstimatedWorkingTime(begin, localEnd, null);

        }
        catch (DatastoreException ex1) {
            application.handleException(ex1);
        }

        //get all absent times of the employee
        double[] employeeTimes = getTimes(emptyTimeTracking, absentTimes, application);

        // Because the tracking collection is empty, index 0 is the summed Duration of absences
        // whatever the ProjectTimeIsWorkingTime setting.
        double absentTimeActual = employeeTimes[0];

        //sum up the tracked project time over all jobs of this employee
        Query jobQuery = new Query();
        jobQuery.setDocumentType("Job");
        jobQuery.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employeeLink)));
        jobQuery.setAccessControl(false);

        CollectionDocument allJobs = application.performQuery( jobQuery );
        double projectTimeTotal = 0.0;

        for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ ) {
            Document job = allJobs.getDocument(jobIndex);
            Job jobUtil = new Job(job);
            // Each job adds its working time between begin and end, with both bounds passed as
            // inclusive flags.
            projectTimeTotal += jobUtil.getWorkingTime(begin, true, end, true, new Hashtable(), true);
        }


        Document lineDocument = application.create( "DeltaChart_Detail" );
        lineDocument.setValue( "GroupByLink",                employeeLink );
        lineDocument.setValue( "EmployeeLink",               employeeLink );
        lineDocument.setValue( "Employee",                   application.getCaption( employeeLink, false ) );
        lineDocument.setValue( "EstimatedWorkingTimeTotal",  workingHoursSumEmployee );
        // Net expected time is the estimate minus absences, for example 160 - 16 = 144. The
        // difference and capacity below use this figure.
        lineDocument.setValue( "EstimatedWorkingTime",       workingHoursSumEmployee - absentTimeActual );
        lineDocument.setValue( "TrackedProjectTimeTotal",    projectTimeTotal );
        lineDocument.setValue( "DifferenceWorkingTime",      projectTimeTotal - (workingHoursSumEmployee - absentTimeActual) );
        // Percentage of net expected time actually tracked: 120 / 144 * 100 is about 83.33.
        lineDocument.setValue( "CapacityTotal",              projectTimeTotal / (workingHoursSumEmployee - absentTimeActual) * 100);

        result.addDocument( lineDocument );

        //now get the actual tracked project time per project to display the tracked
        //time for different projects as well

        CollectionDocument jobs = null;

        new Sorting(application);
        sorting.sort("Project", true);
        // When the filter supplied jobs, this employee's jobs are picked from them in memory;
        // otherwise they are queried with access control off.
        if (allProjectJobs != null) {
            Query empJobs = new Query();
            empJobs.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employeeLink)));
            jobs = allProjectJobs.filterDocuments(empJobs);
        }
        else {
            Query empJobs = new Query();
            empJobs.setDocumentType("Job");
            empJobs.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employeeLink)));
            empJobs.setAccessControl(false);
            jobs = application.performQuery( empJobs );
        }

        // empProjects holds top-project keys so the project lines come out in ascending key order;
        // projectJobs collects job documents per top-project link.
        TreeMap empProjects = new TreeMap();
        Hashtable   projectJobs = new Hashtable();

        for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
            DocumentLink  jobLink = jobs.getDocumentLink(jobIndex);
            DocumentLink  projectLink = null;
            Document job = null;
            Document project = null;
            Document topProject = null;
            DocumentLink topProjectLink = null;

            try {
                job = application.getDocument(jobLink);
                // Jobs with no Project value are ignored for the per-project lines, though they
                // still count in projectTimeTotal.
                if (!job.getValue("Project").isNull()) {
                    projectLink = job.documentLinkValue("Project");
                    project = application.getDocument(projectLink);
                    Project projectUtil = new Project(project);
                    // With selected projects, every job is booked to the first selected project
                    // rather than to its own top project.
                    if (selectedProjects != null && selectedProjects.getDocumentCount() > 0) {
                        topProjectLink = selectedProjects.getDocumentLink(0);
                    }
                    else {
                        topProject = projectUtil.getTopProject();
                        topProjectLink = new DocumentLink(topProject);
                    }

                    if (!projectJobs.containsKey(topProjectLink)) {
                        Vector vector = new Vector();
                        vector.addElement(job);
                        projectJobs.put(topProjectLink, vector);
                    }
                else {
                    Vector vector = (Vector)projectJobs.get(topProjectLink);
                    vector.addElement(job);
                    projectJobs.put(topProjectLink, vector);
                    }
                    // Only the first key value is stored, which the loop below turns back into a
                    // project link.
                    empProjects.put(topProjectLink.getKey(0), " ");
                }
            }
            catch (AccessException ex2) {
                // ignore;
            }
            catch (DatastoreException ex3) {
                application.log(ex3);
            }
        }

        Iterator iterator = empProjects.keySet().iterator();

        while (iterator.hasNext() ) {
            String projectKey = (String) iterator.next();
            // Rebuilds the link from the stored key using datastore ".", collection "Default" and
            // type "Project"; projectJobs is then looked up with this rebuilt link.
            DocumentLink projectLink = new DocumentLink(".",
                                                        "Default",
                                                        "Project",
                                                new Value(projectKey));
            Document project = null;
            try {
                project = application.getDocument(projectLink);
            }
            catch (DataNotFoundException ex) {
                application.handleException(ex);
                // A missing or inaccessible project is reported and its line skipped; the other
                // projects still get lines.
                continue;
            }
            catch (AccessException ex) {
                 application.handleException(ex);
                 continue;
            }
            String projectName = " ";
            String projectNumber = " ";
            if (project.getValue("Description") != null) {
                projectName = project.stringValue("Description");
            }
            if (project.getValue("Number") != null) {
                projectNumber = project.stringValue("Number");
            }

            double trackedProjectTime = 0.0;

            Vector jobTimes = (Vector)projectJobs.get(projectLink);
            if (jobTimes.size() > 0) {
                for (int jobIndex = 0; jobIndex < jobTimes.size(); jobIndex++) {
                    Document  job = (Document) jobTimes.elementAt(jobIndex);
                    Job jobUtil = new Job(job);
                    trackedProjectTime += jobUtil.getWorkingTime(begin, true, end, true, new Hashtable(), true);
                }
                // Projects with zero tracked time in the range get no line. As an example, 30h out
                // of 120h tracked and 144h net gives TrackedProjectTimeOther 90, Capacity about
                // 20.83 and CapacityProject 25.
                if (trackedProjectTime > 0.0) {
                    Document projectLine = application.create("DeltaChart_Detail");
                    projectLine.setValue("GroupByLink", employeeLink);
                    projectLine.setValue("LevelNumber", projectNumber);
                    projectLine.setValue("Description", projectName);
                    projectLine.setValue("Project", projectLink);
                    projectLine.setValue("TrackedProjectTime", trackedProjectTime);
                    projectLine.setValue("TrackedProjectTimeOther", projectTimeTotal - trackedProjectTime);
                    projectLine.setValue("Capacity", trackedProjectTime /
                                         (workingHoursSumEmployee - absentTimeActual) * 100);
                    projectLine.setValue("CapacityProject", trackedProjectTime / projectTimeTotal
                                         * 100);
                    result.addDocument(projectLine);
                }
            }
          }
      }
      return result;
    }


 /**
  * Recursively maps each project link to its depth: the given project gets level, its subprojects
  * level+1, theirs level+2. containsKey keeps the first depth recorded when a project is reached
  * twice, and the same table is filled and returned.
  */
 protected Hashtable getProjectLevels(Document project, int level, Hashtable projectLevel)
 {
     Project projectUtil = new Project(project);
     CollectionDocument subProjects = projectUtil.getSubprojects(false);

     DocumentLink projectLink = new DocumentLink(project);
     if (!projectLevel.containsKey(projectLink)) {
         projectLevel.put(projectLink, new Integer(level));
     }

     level++;

     for (int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++) {
         Document subProject = subProjects.getDocument(subIndex);
         DocumentLink subProjectLink = new DocumentLink(subProject);
         if (!projectLevel.containsKey(subProjectLink)) {
             projectLevel.put(subProjectLink, new Integer(level));
         }
         // The subproject was already recorded at this level, so the recursive call leaves its
         // entry as it is and only adds deeper ones.
         getProjectLevels(subProject, level, projectLevel);
     }
     return projectLevel;
 }

  /**
   * Returns a time summary.
   *
   * @param timeTrackings time trackings to sum up as project time
   * @param workingTimes all working times of the employee
   *
   * @return new double[] = { normalWorkingTime, projectTime };
   */
  public static double[] getTimes( CollectionDocument   timeTrackings,
                                   CollectionDocument   workingTimes,
                                   Application   application )
  {

      Projectile projectile = (Projectile) application.getData("Projectile");
      Document config = projectile.getCustomization("Projectile");
      boolean projectTimeIsWorkingTime = false;
      // The customization flag is true only when the Projectile customization exists, has the
      // value and that value is true.
      if (config != null && config.hasValue( "ProjectTimeIsWorkingTime" ) &&
          config.booleanValue( "ProjectTimeIsWorkingTime" ) ) {
              projectTimeIsWorkingTime = true;
      }
    double workingTime      = 0.0;
    double jobTime          = 0.0;

    // jobTime is the plain sum of the "Time" values of all given time trackings.
    for ( int j = 0; j < timeTrackings.getDocumentCount(); ++j )
    {
      jobTime += timeTrackings.getDocument( j ).doubleValue( "Time" );
    }

    for ( int j = 0; j < workingTimes.getDocumentCount(); ++j )
    {
      Document  document = workingTimes.getDocument( j );
      String    presence = document.stringValue( "Presence" );

      // With ProjectTimeIsWorkingTime set, every working time's Duration counts; otherwise only
      // entries that are not "Present". For example, 8h Present plus 8h vacation gives 8 without
      // the flag and 16 with it.
      if ( projectTimeIsWorkingTime ||
          ! presence.equals( "Present" ) )
      {
        workingTime += document.doubleValue( "Duration" );
      }
    }

    if ( projectTimeIsWorkingTime )
    {
      // With the flag, tracked project time also counts toward working time, so index 0 is the
      // working-time sum plus jobTime.
      workingTime += jobTime;
    }

    double[]  times           = new double[2];
              times[0]        = workingTime;
              times[1]        = jobTime;

    return times;
  }


  /**
   * Sorts the content of the given hashtable.
   *
   * @return empoyee document link |-> working times
   */
  protected Hashtable sort( Hashtable   raw )
  {
    // The result maps employee link to that employee's trackings and working times; jobs is a
    // temporary map from job name to its trackings.
    Hashtable         sorted                = new Hashtable();

    Hashtable       jobs                  = new Hashtable();

    CollectionDocument        timetracking          = (CollectionDocument)raw.get( "TimeTracking" );
    if ( timetracking == null )
    {
      // Without filter data, all TimeTracking documents are loaded, with SQL_LoadAll set to true.
      Query query = new Query();
      query.setDocumentType( "TimeTracking" );
      query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      timetracking = application.performQuery( query );
    }

    CollectionDocument        workingTime           = (CollectionDocument)raw.get( "WorkingTime" );
    if ( workingTime == null )
    {
      Query query = new Query();
      query.setDocumentType( "WorkingTime" );
      query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      workingTime = application.performQuery( query );
    }

    // job name |-> time tracking
    for (int i = 0; i < timetracking.getDocumentCount(); i++ )
    {
      DocumentLink trackingLink = timetracking.getDocumentLink( i );
      Document  tracking      = null;

      try
      {
        tracking = application.getDocument( trackingLink );
      }
      catch ( AccessException e )
      {
        continue;
      }
      catch ( DatastoreException e )
      {
        application.handleException( e );
        continue;
      }

      String    job             = tracking.stringValue( "Job" );

      CollectionDocument   trackingJob     = (CollectionDocument)jobs.get( job );
      if ( trackingJob == null )
      {
          trackingJob = new CollectionDocumentImpl( application, "" );
        jobs.put( job, trackingJob );
      }

      trackingJob.addDocument( tracking );
    }

    // employee -> time tracking (grouped by job)
    Enumeration   jobList    = jobs.keys();
    while ( jobList.hasMoreElements() )
    {
      String    jobName  = (String)jobList.nextElement();
      {

        // In the unlikely case that a job is not existing or ambiguous,
        // we cannot display this job.
        Query q = new Query();
        q.setDocumentType( "Job" );
        q.addQueryExpression(
            new QueryExpression( "Job", (byte) 0, new Value( jobName ) ) );
        q.setAccessControl( false );
        CollectionDocument   localJobs      = application.performQuery( q );
        if ( localJobs.getDocumentCount() != 1 ) continue;

        Document job = localJobs.getDocument(0);
        {
          DocumentLink          empLink  = job.documentLinkValue( "Employee" );
          CollectionDocument           trackingEmployee = (CollectionDocument)sorted.get( empLink );
          if ( trackingEmployee == null )
          {
              trackingEmployee = new CollectionDocumentImpl( application, "" );
            sorted.put( empLink, trackingEmployee );
          }
            trackingEmployee.add( (CollectionDocument)jobs.get( jobName ), false );
        }
      }
    }

    // employee document link | -> working time (not sorted by job)
    for (int i = 0; i < workingTime.getDocumentCount(); i++ )
    {
      DocumentLink workingLink = workingTime.getDocumentLink( i );
      Document working = null;

      try
      {
        working =  application.getDocument( workingLink );
      }
      catch ( AccessException e )
      {
        continue;
      }
      catch ( DatastoreException e )
      {
        application.handleException( e );
        continue;
      }

      DocumentLink              empLink          = working.documentLinkValue( "Employee" );
      CollectionDocument               trackingEmployee = (CollectionDocument)sorted.get( empLink );
      if ( trackingEmployee != null )
      {
        trackingEmployee.addDocument( working );
      }
    }

    return sorted;
  }

  /**
   * Registers the employee chart.
   */
  public void registerChart()
  {
    // Registers this class in the "EmployeeChart" group under the action name
    // "PerformDeltaChart_Detail".
    ChartRegistry.registerChart( "EmployeeChart",
                                 "PerformDeltaChart_Detail",
                                 getClass() );
  }


  /**
   * Returns the chart type.
   */
  public byte getType()
  {
    return 2;
  }


  public Document[] createReportSamples()
  {
    // A single empty line document of the chart's type serves as the report sample.
    Document[] samples = new Document[1];
    samples[0] = application.create( "DeltaChart_Detail" );
    return samples;
  }
}
