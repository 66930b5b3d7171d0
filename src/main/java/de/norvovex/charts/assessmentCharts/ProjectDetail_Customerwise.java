/*
 * Builds a two-part report of booked time, grouped by customer, project and job, from
 * time-tracking documents. evaluate gets the bookings, either from the chart's input filter or by
 * loading every TimeTracking document, and sorts them by date. sortTimeTrackings then splits each
 * booking into periods and files one TimeEntry per period into nested instance tables.
 * fillReportDocuments walks customerTable in sorted order twice: first for summary lines with
 * group, project, customer and grand totals, then for one detail line per entry. evaluate turns
 * both collections into reports, merges them into one compound report and writes it to the chart
 * output directory, while job, employee and customer-description lookups are cached in
 * per-instance tables.
 */
package de.norvovex.charts.assessmentCharts;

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
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.AssessmentChart_ProjectDetail_Filter;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/** Generates a project time list, sorted by customer, with subtotals and totals.
  * This class generates data from TimeTracking documents. It generates two reports: an overview report for each project,
  * and a TimeTracking list for each individual project, merged into one compound report.
**/
public class ProjectDetail_Customerwise extends AbstractReportBasedChart
{

  /**
   * Key used in timeTable in place of a customer or project link when a period has no resolved
   * customer or project.
   */
  protected static final String system = "System";

  /** Temporary table to store all times ordered by customer, project, and job */
	protected Hashtable customerTable = new Hashtable();
  
	protected Hashtable projectTable = new Hashtable();
  
  /** Temporary table to store all times ordered by date, customer, project, and job */
	protected Hashtable timeTable = new Hashtable();
  
  /** A cache for this.getJob() */
  protected Hashtable jobCache = new Hashtable();
  
  /** A cache for this.getEmployeeName() */
  protected Hashtable employeeCache = new Hashtable();
  
  /** A table for the assessed times of jobs. */
  protected Hashtable assessedTimes;
  
  /** A cache for the description fields of customers. */
  protected Hashtable customerDescriptions = new Hashtable();
  
  /** The start of the period used for the estimated working times. */
  private DateTime introBegin = null;
  
  /** The end of the period used for the estimated working times. */
  private DateTime introEnd = null;



  private static final String chartDocumentType = "Report_ProjectDetail_Customerwise";

	
	/** Constructs an uninitialized object. */
	public ProjectDetail_Customerwise ()
	{
		super ();
	}
	
	/**
	 * Registers the chart name and creates both report document types at once. Later
	 * application.create calls for those types depend on them existing.
	 */
	public ProjectDetail_Customerwise (Application application)
	{
		super (application, "ProjectDetail_Customerwise");
    this.createTemplate();
	}
  
  /**
   * Defines two document types in the template datastore: a summary type with link fields, a Type
   * label and three duration fields, and a detail type that adds Employee, Note and Date. Each
   * type is built in its own try block, so a DuplicateValueException on the first still lets the
   * second be created.
   */
  public void createTemplate() {
    try {
      DocumentHelper dh = new DocumentHelper();
      dh.put("DocumentType=Report_ProjectDetail_CustomerwiseCustomer");
      
      dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
      
      dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
      
      dh.put("FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process");
      
      dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
      
      // Holds label text such as "Sum for jobs of ..." on subtotal and total lines; it is empty on
      // group lines.
      dh.put("FieldName=Type IsKey=0 Type=STRING Descriptive=0");
      
      dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      
      dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      
      dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      
      Document template = dh.getDocument(application);
      // The template is bound to the template datastore before it is registered under its type
      // name.
      template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
      application.getCurrentDatastore().getTemplateDatastore().put("Report_ProjectDetail_CustomerwiseCustomer",template);
    } catch (DuplicateValueException ex) {
      application.log(ex);
    }
    
    try {
      DocumentHelper dh = new DocumentHelper();
      dh.put("DocumentType=Report_ProjectDetail_CustomerwiseDetail");
      
      dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
      
      dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
      
      dh.put("FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process");
      
      dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
      
      // Only the detail type carries Employee, Note and Date, because summary lines aggregate over
      // many entries.
      dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
      
      dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");
      
      dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
      
      dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      
      dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      
      dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      
      Document template = dh.getDocument(application);
      template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
      application.getCurrentDatastore().getTemplateDatastore().put("Report_ProjectDetail_CustomerwiseDetail",template);
    } catch (DuplicateValueException ex) {
      application.log(ex);
    }
    
  }
  
  /**
   * Always returns true. Failures while building or writing the reports are reported through
   * result.setValid(false) and an error message instead.
   */
  public boolean evaluate (Document parameters, ChartResult result)
  {
    Projectile projectile = (Projectile)application.getData("Projectile");
    
    boolean jobDetail = parameters.booleanValue("JobDetail");
    
    //get query documents
    ChartInputDataFilter filter = new ChartInputDataFilter(application,
      new AssessmentChart_ProjectDetail_Filter(application),
      application.fullname("./config/charts/AssessmentChart_ProjectDetail.xml")
    );
    // Returns the filtered documents keyed by document type name. A "TimeTracking" entry may be
    // absent when the parameters hold no query documents.
    Hashtable data = filter.getSourceData(parameters);
    
    // Stored in fields because sortTimeTrackings reads them when it computes each job's estimated
    // working time. They must therefore be set before sortTimeTrackings runs.
    this.introBegin = parameters.dateValue("Start");
    this.introEnd = parameters.dateValue("End");
    
    // Defaults to false when the parameter is absent, so each booking stays under its job's own
    // project rather than its top-level project.
    boolean topProjectsOnly = false;
    if (parameters.hasValue("TopProjectsOnly"))
      topProjectsOnly = parameters.booleanValue("TopProjectsOnly");
    
    CollectionDocument timeTrackings = (CollectionDocument)data.get("TimeTracking");
    // May be null. In that case sortTimeTrackings applies no customer filter.
    CollectionDocument customers = (CollectionDocument)data.get("Customer");
    
    //sort document by date
    Sorting sorting = new Sorting(application);
    // The begin and end dates below are read from the first and last documents in this order.
    sorting.sort("Date",true);
    
    if (timeTrackings == null) //parameters did not contain any query documents
    {
      // With no query documents, every TimeTracking document is loaded, sorted the same way.
      Query q = new Query();
      q.setDocumentType("TimeTracking");
      q.setSpecialProperty("SQL_LoadAll",new Value(true));
      q.setSorting(sorting);
      timeTrackings = application.performQuery(q);
    } else {
      timeTrackings.sort(sorting);
    }
		
    //invoke sorting
    this.sortTimeTrackings(timeTrackings,customers,topProjectsOnly);
    
    // Both stay null when there are no bookings.
    DateTime begin = null;
    DateTime end = null;
    
    if (timeTrackings.getDocumentCount() != 0) {
      begin = timeTrackings.getDocument(0).dateTimeValue("Date");
      end = timeTrackings.getDocument(timeTrackings.getDocumentCount()-1).dateTimeValue("Date");
    }
    
    //create reports
		CollectionDocument reportData[] = fillReportDocuments(begin,end,jobDetail);
    
		// Index 0 is the summary report and index 1 is the detail report. This matches the order
		// of the collections returned by fillReportDocuments and of createReportSamples.
		ReportDefinition[] reportDefinition = new ReportDefinition[2];
    reportDefinition[0] = getReportDefinition("Report_ProjectDetail_CustomerwiseCustomer");
    reportDefinition[1] = getReportDefinition("Report_ProjectDetail_CustomerwiseDetail");
		// The summary data already holds its own project, customer and grand total lines, so
		// built-in totals are turned off for it.
		reportDefinition[0].setShowTotals(false);
		
    // A template is set from the first line only when data exists. Otherwise the definition keeps
    // its own template.
    if (reportData[0].getDocumentCount() > 0) {
			Document line = reportData[0].getDocument(0);
			reportDefinition[0].setTemplate(line);
		}
    
    if (reportData[1].getDocumentCount() > 0) {
			Document line = reportData[1].getDocument(0);
			reportDefinition[1].setTemplate(line);
		}
    
		// Output format comes from the "Display" parameter.
		byte format = Report.outputFormat(parameters.stringValue("Display"));
    
    // Element 0 is the local output directory that the compound report is written to.
    String[] fileNames = application.getDownloadableDirectories("./charts","$charts",true);
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];
    
    String urlBase = null;
    // Base URL for links in the output. It comes from the servlet when the application is a
    // ServletApplication, and otherwise from the ApplicationURL system property, which becomes the
    // text "null" if unset.
    if (application instanceof ServletApplication)
      urlBase = ((ServletApplication)application).getServletURL();
    else
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    
    try
    {
			//merge both reports to one to allow them to be output to a single file
			CompoundReport compoundReport = new CompoundReport(application.getCaption("Document",getName()));
			// Both reports are combined into one CompoundReport so that a single output file holds
			// the summary followed by the details.
			FormatingReport report = (FormatingReport)Report.createReport(reportDefinition[0],reportData[0],format,urlBase);
			compoundReport.add(report,false);
    
      report = (FormatingReport)Report.createReport(reportDefinition[1],reportData[1],format,urlBase);
			compoundReport.add(report,false);
      
      // The footer is rebuilt as the chart's parameter info followed by any existing footer
      // content. If this throws a BaseException, the error is logged and the report keeps its
      // original footer.
      try {
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo(this).format(application,parameterInfo);
        
        Block reportFooter = compoundReport.getReportFooter();
        if (reportFooter != null)
          reportFooter.evaluate(null).flush(parameterInfo);
        
        compoundReport.setReportFooter(parameterInfo);
      } catch (BaseException ex) {
        application.log(ex);
      }
      
			// Writes the output files and records their names in the result.
			result.addFiles(compoundReport.generate(outputDirectory));
    } catch (ParseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
    } catch (ApplicationException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
    } catch (IOException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
    } catch (BaseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
		}
    
		return true;
	}
  
  /**
   * Returns two collections, summary lines at index 0 and one detail line per time entry at index
   * 1, both read from customerTable. Customers are ordered by ContactNumber, and projects and jobs
   * by their link fields. Within a project, jobs are grouped either per job or per ProcessId, and
   * each group produces one line. Example: jobs A (entries of 2h and 3h, estimate 10) and B (1h,
   * estimate 4) in one process give a line of 6h with an estimate of 14.
   */
  protected CollectionDocument[] fillReportDocuments(DateTime begin, DateTime end, boolean jobDetail)
  {
		CollectionDocument[] result = new CollectionDocument[2];
    result[0] = new CollectionDocumentImpl(application);
    result[1] = new CollectionDocumentImpl(application);
    
    Document line = null;
    // Grand totals across all customers, written as the last summary line.
    double totalTime=0;
    double totalAssessableTime = 0;
    double totalEstimatedTime = 0;

		Enumeration customerNames = customerTable.keys();
    Collection customers = new Collection(application);
        
		Sorting sorting = new Sorting(application);
		// Customer links are collected from customerTable and then sorted by ContactNumber, so the
		// Hashtable's key order does not affect the output.
		sorting.sort("ContactNumber",true);
		while (customerNames.hasMoreElements())
			customers.add(new Value((DocumentLink)customerNames.nextElement()));
		customers.sort(sorting);
		for (int i=0;i<customers.size();i++)
		{
			//process each customer
			DocumentLink customer = customers.get(i).documentLinkValue();
			double totalTimeCustomer=0;
			double totalAssessableTimeCustomer = 0;
			double totalEstimatedTimeCustomer = 0;
      
			// This local per-customer table of project link to job table shadows the field of the
			// same name.
			Hashtable projectTable = (Hashtable)customerTable.get(customer);
			Enumeration projectNames = projectTable.keys();
			Collection projects = new Collection(application);
      
      Sorting projectSorting = new Sorting(application);
      projectSorting.sort("Project",true);
			while (projectNames.hasMoreElements())
				projects.add(new Value((DocumentLink)projectNames.nextElement()));
			projects.sort(projectSorting);
			
      for (int j=0;j<projects.size();j++)
			{
				//process each project
				DocumentLink project = projects.get(j).documentLinkValue();
        double totalTimeProject=0;
        double totalAssessableTimeProject = 0;
        double totalEstimatedTimeProject = 0;
        
				Hashtable jobTable = (Hashtable)projectTable.get(project);
				Enumeration jobNames = jobTable.keys();
				Collection jobs = new Collection(application);
        
        Sorting jobSorting = new Sorting(application);
        jobSorting.sort("Job",true);
        while (jobNames.hasMoreElements())
          jobs.add(new Value((DocumentLink)jobNames.nextElement()));
				jobs.sort(jobSorting);
        
        //aggregate all times for all jobs of the same process
        TreeMap sorted = new TreeMap();
        // Builds a TreeMap from a group key to the collection of job links in that group.
        for (int k=0;k<jobs.size();k++) {
          Collection process = new Collection();
          
          DocumentLink jobLink = jobs.get(k).documentLinkValue();
          // By default the key is the job link's string, so each job forms its own group.
          String id = jobLink.toString();

          //use id for sorting
          if (!jobDetail) {
            // Without job detail, jobs sharing a ProcessId merge into one group. If the job cannot
            // be loaded, it is skipped, and its time appears in no summary total.
            try {
              id = application.getDocument(jobLink).stringValue("ProcessId");
            } catch (Exception ex) {
              application.handleException(ex);
              continue;
            }
            
          }
          
          //get collection of already added jobs
          if (sorted.containsKey(id))
            process = (Collection)sorted.get(id);
          
          // The collection stays in the map, so later jobs with the same key are appended to it.
          process.add(new Value(jobLink));
          sorted.put(id,process);
        }
        
        // Groups come out in the TreeMap's ascending string order of their keys.
        Iterator iSorted = sorted.keySet().iterator();
        while (iSorted.hasNext())
				{
					//process each group of jobs
          String id = (String)iSorted.next();
          
          double timeProcess = 0;
          double assessableTimeProcess = 0;
          double estimatedTimeProcess = 0;
          
          // After the inner loop this holds the group's last job. That job supplies the line's Job
          // and Process values.
          DocumentLink job = null; //last job of the current group
          String employeeName = "";
          
          // The jobs variable is reused for the current group's job links.
          jobs = (Collection)sorted.get(id);
          
          for (int l=0;l<jobs.size();l++)
					{
            double time = 0;
            double assessableTime = 0;
            double estimatedTime = 0;
            
            job = jobs.get(l).documentLinkValue();
            employeeName = application.getCaption(getEmployeeName(job),false);
            Vector elements = (Vector)jobTable.get(job);
            
            for (int m=0;m<elements.size();m++)
            {
              TimeEntry entry = (TimeEntry)elements.elementAt(m);
              time += entry.time;
              assessableTime += entry.assessableTime;
              // Overwritten on each entry, so the job's estimate is taken from its last entry
              // rather than summed. Example: entries with estimates 10, 10 and 10 give 10, not 30.
              estimatedTime = entry.estimatedTime; //take estimated time of the last time entry of the current job
            }
            
            timeProcess += time;
            assessableTimeProcess += assessableTime;
            // Unlike a single job's estimate, estimates are summed across the jobs of a group.
            estimatedTimeProcess += estimatedTime;
          }
          //output one line for current process
          line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
          line.setValue("Customer", new Value (customer));
          line.setValue("Project", new Value (project));
          
          // If the job document cannot be loaded, the exception is handled and the line is added
          // without a Process.
          try {
            Document jobDoc = application.getDocument(job);
            line.setValue("Process", new Value(jobDoc.documentLinkValue("Process")));
          } catch (Exception ex) {
            application.handleException(ex);
          }
          
          line.setValue("Job", new Value (job));   //use last job of the group
          line.setValue("DurationOfUse", new Value (timeProcess));
          line.setValue("EstimatedTime", new Value (estimatedTimeProcess));
          line.setValue("AssessableTime", new Value(assessableTimeProcess));
          
          result[0].addDocument(line);
          
          // Each group's sums go into the project, customer and grand totals at the same time, so
          // all three stay consistent.
          totalAssessableTime+=assessableTimeProcess;
          totalAssessableTimeCustomer+=assessableTimeProcess;
          totalAssessableTimeProject+=assessableTimeProcess;
          
          totalEstimatedTime+=estimatedTimeProcess;
          totalEstimatedTimeProject+=estimatedTimeProcess;
          totalEstimatedTimeCustomer+=estimatedTimeProcess;
          
          totalTime+=timeProcess;
          totalTimeCustomer+=timeProcess;
          totalTimeProject+=timeProcess;
				}
        //output one subtotal line for every project
        line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
        line.setValue("Customer", new Value (customer));
        line.setValue("Project", new Value (project));
        // The label is the localized "Sum for jobs of" caption followed by the project's caption.
        line.setValue("Type", new Value (application.getCaption("Chart","Sum for jobs of") + " " + application.getCaption(project,false)));
        
        line.setValue("DurationOfUse", new Value (totalTimeProject));
        line.setValue("AssessableTime", new Value(totalAssessableTimeProject));
        line.setValue("EstimatedTime", new Value (totalEstimatedTimeProject));
        
        result[0].addDocument(line);
        // An empty document of the summary type serves as a spacer row.
        result[0].addDocument(application.create("Report_ProjectDetail_CustomerwiseCustomer")); //blank line
        line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
      }
      line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
      line.setValue("Customer", new Value (customer));
      // Uses the customer's description, or its caption as a fallback, rather than the link
      // caption.
      line.setValue("Type", new Value (application.getCaption("Chart","Sum for projects of") + " " + getCustomerDescription(customer)));
      
      line.setValue("DurationOfUse", new Value (totalTimeCustomer));
      line.setValue("AssessableTime", new Value(totalAssessableTimeCustomer));
      line.setValue("EstimatedTime", new Value (totalEstimatedTimeCustomer));
      
      result[0].addDocument(line);
      // Two spacer rows separate one customer block from the next.
      result[0].addDocument(application.create("Report_ProjectDetail_CustomerwiseCustomer")); //blank line
      result[0].addDocument(application.create("Report_ProjectDetail_CustomerwiseCustomer")); //blank line
      line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
    }
    line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
    // The grand total line has no Customer or Project value.
    line.setValue("Type", new Value(application.getCaption("Chart","Total")));
    
    line.setValue("DurationOfUse", new Value (totalTime));
    line.setValue("AssessableTime", new Value(totalAssessableTime));
    line.setValue("EstimatedTime", new Value (totalEstimatedTime));
    
    result[0].addDocument(line);
    
    //output all times
    line = application.create("Report_ProjectDetail_CustomerwiseCustomer");
		// The second pass uses the same customer, project and job ordering as the summary pass, so
		// the detail lines follow the summary order.
		for (int i=0;i<customers.size();i++)
		{
			//process each customer
			DocumentLink customer = customers.get(i).documentLinkValue();
			Hashtable projectTable = (Hashtable)customerTable.get(customer);
			Enumeration projectNames = projectTable.keys();
			
			Collection projects = new Collection(application);
      Sorting projectSorting = new Sorting(application);
      projectSorting.sort("Project",true);
			while (projectNames.hasMoreElements())
				projects.add(new Value((DocumentLink)projectNames.nextElement()));
			projects.sort(projectSorting);
			for (int j=0;j<projects.size();j++)
			{
				//process each project
				DocumentLink project = projects.get(j).documentLinkValue();
				
				Hashtable jobTable = (Hashtable)projectTable.get(project);
				Enumeration jobNames = jobTable.keys();
				
				Collection jobs = new Collection(application);
        
        Sorting jobSorting = new Sorting(application);
        jobSorting.sort("Job",true);
        while (jobNames.hasMoreElements())
          jobs.add(new Value((DocumentLink)jobNames.nextElement()));
				jobs.sort(jobSorting);
        
        for (int k=0;k<jobs.size();k++)
				{
					//process each job
					DocumentLink job = jobs.get(k).documentLinkValue();
					Vector elements = (Vector)jobTable.get(job);
					// The employee link is read once per job through the cache and reused for all
					// of that job's entries.
					DocumentLink employeeName = getEmployeeName(job);
          for (int l=0;l<elements.size();l++)
					{
						TimeEntry entry = (TimeEntry)elements.elementAt(l);
						
						//output one line for each time entry
						line = application.create("Report_ProjectDetail_CustomerwiseDetail");
						line.setValue("Job",new Value (job));
						line.setValue("Employee",new Value(employeeName));
            
            // The Process value is looked up again for each entry. A failed lookup leaves that
            // detail line without a Process.
            try {
              Document jobDoc = application.getDocument(job);
              line.setValue("Process", new Value(jobDoc.documentLinkValue("Process")));
            } catch (Exception ex) {
              application.handleException(ex);
            }
            
						line.setValue("Project", new Value (project));
						line.setValue("Customer", new Value (customer));
						line.setValue("DurationOfUse", new Value (entry.time));
            line.setValue("AssessableTime", new Value(entry.assessableTime));
						line.setValue("Date", new Value (entry.date));
						line.setValue("Note", new Value (entry.note));
          
            // The estimate is shown only on a job's first row, so summing the column does not
            // count it once per entry.
            if (l == 0) //show estimated time only once (in first row for each job)
              line.setValue("EstimatedTime", new Value (entry.estimatedTime));
          
						result[1].addDocument(line);
					}
				}
			}
		}
    return result;
	}
  
  /** Sort all time tracking bookings, store them in customer, project, job tables */
  protected void sortTimeTrackings(CollectionDocument timeTrackings, CollectionDocument customers, boolean topProjectsOnly)
  {
    // Each booking is split into periods, and every period becomes a TimeEntry. That entry goes
    // into customerTable (customer, project, job) when a customer is resolved, and always into
    // timeTable (date, customer, project, job). Entries accumulate in these instance tables across
    // calls.
    for (int i=0;i<timeTrackings.getDocumentCount();i++) {
			DocumentLink timeTrackingLink = timeTrackings.getDocumentLink(i);
      Document timeTracking = null;
      try {
        // Bookings that cannot be loaded are handled and skipped.
        timeTracking = application.getDocument(timeTrackingLink);
      } catch (Exception ex) {
        application.handleException(ex);
        continue;
      }
      
      // Time, assessable time, note and customer come from the period. Project, job and employee
      // come from the booking itself.
      TimeTracking ttUtil = new TimeTracking(timeTracking);
      
      //add a TimeEntry to the Hashtable
      for (int period = 0; period < ttUtil.getPeriodCount(); period++) {
        double time = ttUtil.getPeriod(period).getHours();
        double assessableTime = ttUtil.getAssessableTime(period);
        String note = ttUtil.getNote(period);
        DocumentLink customerLink = ttUtil.getCustomer(period);
        
        Document customer = null;
        //if booking entry doesn't contain a customer
        if (customerLink == null) {
          // Without a customer on the period, the customer of the job's project is used. This may
          // be null.
          customer = this.getCustomer(timeTracking); //try to find customer in project data.
          customerLink = new DocumentLink(customer);
        } else
          try {
            // If loading fails, customer stays null. The entry then reaches timeTable under the
            // system key but not customerTable, so it is missing from the report.
            customer = application.getDocument(customerLink);
          } catch (Exception ex) {
            application.handleException(ex);
          }
        
        // When a customer filter exists, periods whose customer link is not in it are dropped.
        if (customers != null)
          if (!customers.getCollection().contains(new Value(customerLink)))
            continue;
        // Project, job and employee depend only on the booking, so they are the same for every
        // period of it. The job comes from jobCache.
        Document project = this.getProject(timeTracking,topProjectsOnly);
        Document job = this.getJob(timeTracking);
        Document employee = this.getEmployee(timeTracking);
        
        double assessedTime = 0;
        
        double estimatedTime = 0;
        try {
          Job jobUtil = new Job(job);	
          // Estimated working time of the job within the evaluation interval stored by evaluate. A
          // DatastoreException leaves it at 0.
          estimatedTime = jobUtil.getEstimatedWorkingTime(introBegin, introEnd);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        
        TimeEntry entry = new TimeEntry(customer,project,job,employee,time,assessableTime,estimatedTime,assessedTime,note,timeTracking.dateTimeValue("Date"));
        
        // Only entries with a resolved customer enter customerTable, which is the only table the
        // report reads.
        if (customer != null) {
          DocumentLink jobLink= new DocumentLink(job);
          DocumentLink projectLink= new DocumentLink(project);
          
          // The nested tables are created on first use. Entries of the same customer, project and
          // job end up in one Vector in booking order.
          Hashtable projectTable = (Hashtable)customerTable.get(customerLink);
          if (projectTable == null) {
            projectTable = new Hashtable();
            customerTable.put(customerLink,projectTable);
          }
          
          Hashtable jobTable = (Hashtable)projectTable.get(projectLink);
          if (jobTable == null) {
            jobTable = new Hashtable();
            projectTable.put(projectLink,jobTable);
          }
          
          Vector customerEntries = (Vector)jobTable.get(jobLink);
          if (customerEntries == null) {
            customerEntries = new Vector();
            jobTable.put(jobLink,customerEntries);
          }

          customerEntries.add(entry);
        }
        
        // timeTable is keyed by the booking's date string.
        String date = timeTracking.stringValue("Date");
        Hashtable dates = (Hashtable)timeTable.get(date);
        if (dates == null) {
          dates = new Hashtable();
          timeTable.put(date,dates);
        }
        
        Hashtable customersDate = null;
        // Entries without a customer are grouped under the system key instead of a link.
        if (customer != null) {
          customersDate = (Hashtable)dates.get(customerLink);
          if (customersDate == null) {
            customersDate = new Hashtable();
            dates.put(customerLink,customersDate);
          }
        } else {
          customersDate = (Hashtable)dates.get(system);
          if (customersDate == null) {
            customersDate = new Hashtable();
            dates.put(system,customersDate);
          }
        }
        
        Hashtable projectsCustomerDate = null;
        if (project != null) {
          DocumentLink projectLink = new DocumentLink(project);
          projectsCustomerDate = (Hashtable)customersDate.get(projectLink);
          
          if (projectsCustomerDate == null) {
            projectsCustomerDate = new Hashtable();
            customersDate.put(projectLink,projectsCustomerDate);
          }
        } else {
          projectsCustomerDate = (Hashtable)customersDate.get(system);
          if (projectsCustomerDate == null) {
            projectsCustomerDate = new Hashtable();
            customersDate.put(system,projectsCustomerDate);
          }
        }
        
        Vector jobsProjectCustomerDate = null;
        // Whether the job link or the system key is used depends on the project, not the job.
        if (project != null) {
          DocumentLink jobLink = new DocumentLink(job);
          jobsProjectCustomerDate = (Vector)projectsCustomerDate.get(jobLink);
          
          if (jobsProjectCustomerDate == null) {
            jobsProjectCustomerDate = new Vector();
            projectsCustomerDate.put(jobLink,jobsProjectCustomerDate);
          }
        } else {
          jobsProjectCustomerDate = (Vector)projectsCustomerDate.get(system);
          if (jobsProjectCustomerDate == null) {
            jobsProjectCustomerDate = new Vector();
            projectsCustomerDate.put(system,jobsProjectCustomerDate);
          }
        }
        
        jobsProjectCustomerDate.add(entry);
      }
    }
  }
  
  /** Returns the customer document that is assigned to a given timetracking booking. */
  protected Document getCustomer(Document timeTracking) {
    // Uses the job's own project, never its top-level project, and then that project's Customer
    // link.
    Document project = this.getProject(timeTracking,false);
    if (project == null)
      return null;
    
    DocumentLink customerLink = project.documentLinkValue("Customer");
    Document customer = null;
    try {
      // A failed load is handled and yields null.
      customer = application.getDocument(customerLink);
    } catch (Exception ex) {
      application.handleException(ex);
    }
    return customer;
  }
  
  /** Returns the project document that is assigned to a given timetracking booking, or its top level project if requested. */
  protected Document getProject(Document timeTracking, boolean topProjectsOnly)
  {
    // Resolves the job through the cache and then its Project link. Loading failures are passed to
    // the exception handler and result in null instead of being thrown.
    Document job = getJob(timeTracking);
    if (job == null) {
      // A missing job is reported to the handler as a NullPointerException rather than thrown.
      application.handleException(new NullPointerException("TimeTracking " + timeTracking + " has no job"));
      return null;
    }
    
    DocumentLink projectLink = job.documentLinkValue("Project");
    if (projectLink == null)
      return null;
    
    Document project = null;
    try {
      project = application.getDocument(projectLink);
    } catch (Exception ex) {
      application.handleException(ex);
    }
    
    // Climbs ParentProject links until a project has none. Example: P3 with parent P2 with parent
    // P1 returns P1. If a parent cannot be loaded, the last loaded project is returned.
    if (topProjectsOnly && project != null) {
      //walk up the project tree to the top level project
      while (project.documentLinkValue("ParentProject") != null) {
        try {
          project = application.getDocument(project.documentLinkValue("ParentProject"));
        } catch (Exception ex) {
          application.handleException(ex);
          return project;
        }
      }
    }
    
    return project;
  }
  
  /** Returns the employee that is assigned to a given timetracking booking. */
  protected Document getEmployee(Document timeTracking)
  {
    // Same job lookup as getProject, then follows the job's Employee link.
    Document job = getJob(timeTracking);
    if (job == null) {
      application.handleException(new NullPointerException("TimeTracking " + timeTracking + " has no job"));
      return null;
    }
    
    DocumentLink employeeLink = job.documentLinkValue("Employee");
    if (employeeLink == null)
      return null;
    
    Document employee = null;
    try {
      employee = application.getDocument(employeeLink);
    } catch (Exception ex) {
      application.handleException(ex);
    }
    
    return employee;
  }
  
  /** Find the job a certain booking is done for */
  protected Document getJob(Document timeTracking)
  {
    // Caches jobs by the booking's Job string value. Only a cache miss runs a query.
    String jobName = timeTracking.stringValue("Job");
    Document job = (Document)jobCache.get(jobName);
    if (job == null) {
      Query q = new Query();
      q.setSpecialProperty("SQL_LoadAll",new Value(true));
      q.setDocumentType("Job");
      // Matches the Job field against the booking's job name.
      q.addQueryExpression(new QueryExpression("Job",(byte) 0,new Value(jobName)));
      CollectionDocument allJobs = (CollectionDocument)application.performQuery(q);
      // A missing job is not cached, so the next booking with that name queries again.
      if (allJobs.getDocumentCount() == 0) {
        return null;
      }
      // If several jobs match, the first one returned is used.
      job = (Document)allJobs.getDocument(0);
      jobCache.put(jobName,job);
    }
    return job;
  }
  
  /** Fetch the employee name document link from a certain job. */
  protected DocumentLink getEmployeeName(DocumentLink jobLink)
  {
    // Cached per job link. Only non-null results are stored, so jobs without an employee are
    // reloaded on each call.
    DocumentLink employeeName = (DocumentLink)employeeCache.get(jobLink);
    if (employeeName == null) {
			
      if (jobLink == null)
        return null;
      
			Document job = null;
      try {
        job = application.getDocument(jobLink);
      } catch (Exception ex) {
        application.handleException(ex);
      }
      
			if (job != null && !(job.getValue("Employee")).isNull()) {
				employeeName = (DocumentLink)job.documentLinkValue("Employee");
        employeeCache.put(jobLink,employeeName);
      }
		}
    return employeeName;
	}
  
  /** Get a customers description field. */
  protected String getCustomerDescription(DocumentLink link)
  {
    // Defaults to the link's caption. This is replaced by the Customer1 field when the customer
    // document can be read.
    String customerDescription=application.getCaption(link,false);
    
    // The result is cached even when it is the fallback caption, so a failed read is not retried
    // for that link.
    if (customerDescriptions.containsKey(link)) {
      customerDescription = (String)customerDescriptions.get(link);
    } else {
      Document customerDoc = null;
      try {
        // Access control is switched off on the link before the read.
        link.setAccessControl(false); //read the customer without access control
        customerDoc = application.getDocument(link);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      } catch (AccessException ex) {
        application.handleException(ex);
      }
      
      if (customerDoc != null)
        customerDescription = customerDoc.stringValue("Customer1");
      
      customerDescriptions.put(link,customerDescription);
    }
    
    return customerDescription;
  }
  
	/** A small container class to hold the data of one time entry */
  protected class TimeEntry {
    public Document customer;
    public Document project;
    public Document job;
    public Document employee;
    /**
     * Hours of one booking period, from the period's getHours.
     */
    public double time;
    public double assessableTime;
    /**
     * Job's estimate for the evaluation interval. It is the same value for every period booked on
     * the same job within one evaluate call.
     */
    public double estimatedTime;
    public String note;
    public DateTime date;
    public TimeEntry(Document customer, Document project,Document job,Document employee, double time, double assessableTime, double estimatedTime, double assessedTime, String note, DateTime date) {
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
  
	/** Registers this chart with ChartRegistry. */
	public void registerChart ()
	{
		// Registers this class under the "AssessmentChart" category with the name
		// "PerformProjectDetail_Customerwise".
		ChartRegistry.registerChart ("AssessmentChart","PerformProjectDetail_Customerwise", this.getClass());
	}
	
	public byte getType ()
	{
		return 2;
	}
	
	/**
	 * Returns one empty document of each report type, in the same order as the report definitions
	 * in evaluate.
	 */
	public Document[] createReportSamples()
  {
    Document samples[] = new Document[2];
    samples[0] = application.create("Report_ProjectDetail_CustomerwiseCustomer");
    samples[1] = application.create("Report_ProjectDetail_CustomerwiseDetail");
    return samples;
  }
}
