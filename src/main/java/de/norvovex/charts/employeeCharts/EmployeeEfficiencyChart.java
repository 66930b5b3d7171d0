/*
 * Builds a per-employee efficiency report for a date range by turning filtered chart input into
 * one report row per employee and handing the rows to the report engine. evaluate reads the
 * selection, reduces projects to their top projects and calls fillReportDocuments. That method
 * gathers jobs with getJobs, marks each job external or internal by its project, loads the
 * matching time trackings, and sums actual, assessable and billed time per employee link. The
 * projectJobType table is shared and must be filled before createTimesCache, which extends it, and
 * before createBilledTimes, which reads it. The template from createTemplate must exist before
 * rows can be created.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.Filter;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectBilledTimeChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Report with efficiency data of all employees.
 * Assessable Time: assessable time of the time trackings on jobs whose project is external
 * Billed Time: Trackings filled by sum of job.BilledTime where job is owned by current (virtual) employee and the project behind the job is NOT internal (External = true)
 */
public class EmployeeEfficiencyChart extends AbstractReportBasedChart
{
	/**
	 * Used both as the key of the registered template and as the document type of every report row
	 * and sample.
	 */
	private static final String chartDocumentType = "EmployeeEfficiencyChart";

	/**
	 * Does no setup; unlike the other constructor it does not call createTemplate.
	 */
	public EmployeeEfficiencyChart()
	{
	}
	
	/**
	 * Registers the row template right away, so later calls to application.create with this type
	 * find its field layout.
	 */
	public EmployeeEfficiencyChart(Application application)
	{
		super(application, chartDocumentType);
		createTemplate();
	}
	
	/**
	 * Always returns true; a failure while building or generating the report is only visible
	 * through result.setValid(false) and the error message. Exceptions thrown before the try block
	 * are not caught here.
	 */
	public boolean evaluate(Document parameters, ChartResult result)
	{
		Projectile projectile = (Projectile) application.getData("Projectile");
	  // filter data
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new Filter(application),
																													 application.fullname("./config/charts/Empty.xml"));
		
		// The filtered data is keyed by document type; a missing "Project" or "Employee" entry
		// means no such selection and arrives as null.
		Hashtable data = filter.getSourceData(parameters);
		
		// get start and end from parameters
		DateTime begin = parameters.dateValue("Start");
		DateTime end = parameters.dateValue("End");
		// The same end object is mutated here and then passed on to the tracking query, the
		// working-time estimate and the billed-time lookup.
		end.setMidnight(true);

		CollectionDocument projects = (CollectionDocument)data.get("Project");
		if (projects != null) {
			// A null project selection stays null, which getJobs treats as no project filter.
			projects = projectile.getTopProjects(projects);
		}
		
		CollectionDocument employees = (CollectionDocument)data.get("Employee");
		CollectionDocument reportData = fillReportDocuments(projects, employees, begin, end);

		// create a new report
		ReportDefinition reportDefinition = getReportDefinition("EmployeeEfficiencyChart");
		reportDefinition.setShowTotals(false);
		// The first row becomes the report template; with no rows the definition keeps its own
		// template.
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			reportDefinition.setTemplate(line);
		}

		byte format = Report.outputFormat(parameters.stringValue("Display"));
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
		// Only the first of the downloadable chart directories receives the generated files.
		String outputDirectory = fileNames[0];

		// check for a servlet application
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication)application).getServletURL();
		} else {
			// assume we are running command line based reporting
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}

		try {
			// create report
			Report report = Report.createReport(reportDefinition, reportData, format, urlBase);

			// set blocks
			TokenStream parameterInfo = new TokenStream();
			// The default parameter info is written first and any existing footer content is
			// appended after it, so the new footer shows the parameters above the old footer.
			ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
			Block reportFooter = report.getReportFooter();
			if (reportFooter != null) reportFooter.evaluate(null).flush(parameterInfo);
			report.setReportFooter(parameterInfo);

			// generate report and add files to result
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
	 * Does nothing when a template for this type already exists. Otherwise it defines the row
	 * fields: Id is the only key, the time fields are durations, and the three percentage fields
	 * use the MONEY subtype. A DuplicateValueException is logged and leaves the template
	 * unregistered.
	 */
	public void createTemplate()
	{
		Document template = application.getTemplate(chartDocumentType);

		if (template == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=" + chartDocumentType);
				dh.put("FieldName=Id IsKey=1 Type=INTEGER Descriptive=0 Visible=FALSE");
				dh.put("FieldName=Name IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=FirstName IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=EstimatedWorkingTimeTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=EstimatedAssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=ActualTimeH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=PercentActualEstimated IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=PercentAssessableEstimated IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=BilledTimes IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=PercentBilledEstimated IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				template = dh.getDocument(application);
				// The template is bound to the template datastore before it is stored there under
				// the chart type name.
				template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
				application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}
	
	/**
	 * Returns one row per employee whose estimated working time is nonzero, so the result is empty
	 * when no employee qualifies.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument projects, 
			CollectionDocument employees, 
			DateTime begin, 
			DateTime end)
	{
		//create CollectionDocument and Document for Report
		CollectionDocument result = new CollectionDocumentImpl(application);

		//create needed documents and vectors
		Vector jobsVector = new Vector();		
		// Maps job name to "external" or "internal". The first classification of a name wins, and
		// jobs with no project or an unreadable project get no entry, so they count toward neither
		// assessable nor billed time.
		Hashtable projectJobType = new Hashtable();
		CollectionDocument jobs = getJobs(projects, employees, begin, end);

		//for each job fill the jobsVector and the projectJobType hashtable
		for (int jobIndex=0; jobIndex < jobs.getDocumentCount(); jobIndex++){
			Document jobDoc = jobs.getDocument(jobIndex);
			String jobName = jobDoc.stringValue("Job");
			// Duplicate names are kept when getJobs returns the same job through both an employee
			// and a project.
			jobsVector.add(jobName);
			if ( !jobDoc.getValue("Project").isNull() ) {
				DocumentLink projectLink = jobDoc.documentLinkValue("Project");
				// Access control is switched off so the project's External flag can be read even
				// when the current user may not open that project.
				projectLink.setAccessControl(false);
				Document projectDoc = null;
				try{
					projectDoc = application.getDocument(projectLink);
				}catch( AccessException ex){
				}  catch (DatastoreException ex1){
					application.log(ex1);
				}
				if(projectDoc != null && !(projectJobType.containsKey(jobName)) ){
					if(projectDoc.booleanValue("External"))
						projectJobType.put(jobName, "external");
					else
						projectJobType.put(jobName, "internal");
				}
			}
		}
		
		// An empty jobsVector makes this load every tracking in the date range.
		CollectionDocument timeTrackings = getTimeTrackings(jobsVector, begin, end);
		
		TreeMap currentTimes = new TreeMap();
		TreeMap assessableTimes = new TreeMap();
		TreeMap billedTimes = new TreeMap();
		
		// createTimesCache runs first because it classifies jobs seen only in trackings, and
		// createBilledTimes depends on those added entries.
		createTimesCache(timeTrackings, projectJobType, begin, end, currentTimes, assessableTimes);

		createBilledTimes(jobs, projectJobType, timeTrackings, begin, end, billedTimes);
		
		//if no employees were selected, load all active employees
		if(employees == null){
			Query employeeQuery = new Query(); 
			employeeQuery.setDocumentType("Employee");
			employeeQuery.add(Query.exp("Active", "=", new Value(true)));
			employees = application.performQuery(employeeQuery);
		}
		
		for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++)
		{
			Document employeeDoc = employees.getDocument(employeeIndex);
			// The link's string form is the key into all three time maps; an employee with no
			// matching entry keeps 0 for that figure.
			DocumentLink employeeLink = new DocumentLink(employeeDoc);
			Employee employeeUtil = new Employee(employeeDoc);

			String firstName = "";
			String name = "";
			if(!(employeeDoc.getValue("FirstName").isNull()))
				firstName = employeeDoc.stringValue("FirstName");
			if(!(employeeDoc.getValue("Name").isNull()))
				name = employeeDoc.stringValue("Name");
			
			double actualTime = 0;
			double assessableTime = 0;
			double billedTime = 0;
			double workingTime = 0;
			if (currentTimes.containsKey(employeeLink.toString()))
				actualTime = ((Double)(currentTimes.get(employeeLink.toString()))).doubleValue();
			if (assessableTimes.containsKey(employeeLink.toString()))
				assessableTime = ((Double)(assessableTimes.get(employeeLink.toString()))).doubleValue();
			if (billedTimes.containsKey(employeeLink.toString()))
				billedTime = ((Double)(billedTimes.get(employeeLink.toString()))).doubleValue();
			
			try {
				// On a DatastoreException workingTime stays 0, so the employee is left out of the
				// report.
				workingTime = employeeUtil.getEstimatedWorkingTime(begin, end, null);
			} catch (DatastoreException ex2) {
				application.log(ex2);
			}
			
			// Rows are made only for nonzero working time, which also keeps the divisions below
			// from dividing by zero.
			if(workingTime != 0){
				Document lineDocument = application.create(chartDocumentType);
				// Id is the employee's position in the list, so skipped employees leave gaps in
				// the numbering.
				lineDocument.setValue("Id", employeeIndex);
				lineDocument.setValue("Name", name);
				lineDocument.setValue("FirstName", firstName);
				lineDocument.setValue("EstimatedWorkingTimeTotal", workingTime);
				// The estimated assessable target is 70 percent of working time. For example, 160
				// h of working time gives 112 h; 150 h actual gives 93.75, 84 h assessable gives
				// 75, and 56 h billed gives 50.
				lineDocument.setValue("EstimatedAssessableTime", workingTime * 0.7);
				lineDocument.setValue("ActualTimeH", actualTime);
				lineDocument.setValue("PercentActualEstimated", (actualTime/workingTime)*100.0 );
				lineDocument.setValue("AssessableTime", assessableTime);
				lineDocument.setValue("PercentAssessableEstimated", (assessableTime/(workingTime*0.7))*100.0 );
				lineDocument.setValue("BilledTimes", billedTime);
				lineDocument.setValue("PercentBilledEstimated", (billedTime/(workingTime*0.7))*100.0 );
		
				result.addDocument(lineDocument);
			} 
		}

		return result;
	}
	
	/**
	 * Sums the billed time in the range of each external job into billedTimes under the job's
	 * employee link. When no jobs were selected, it first rebuilds the job list from the job names
	 * found in the trackings and adds those jobs to the caller's collection.
	 */
	private void createBilledTimes(CollectionDocument jobs, Hashtable projectJobType,
			CollectionDocument timeTrackings, DateTime begin, DateTime end, TreeMap billedTimes) {
		TreeMap relevantJobs = new TreeMap();
		new ProjectBilledTimeChart(application);
		if(jobs.getDocumentCount() == 0){
			for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
				Document ttDoc = timeTrackings.getDocument(ttIndex);
				String jobName = ttDoc.stringValue("Job");
				// The TreeMap keeps each job name once, so each job is loaded a single time no
				// matter how many trackings it has.
				if(!(relevantJobs.containsKey(jobName)))
					relevantJobs.put(jobName, jobName);
			}
			
			Iterator iterator = relevantJobs.values().iterator();
			while(iterator.hasNext()){
				String jobName = (String)iterator.next();
				try{
					// Jobs are loaded by name from the "Default" datastore; a job that fails to
					// load is logged and contributes no billed time.
					DocumentLink jobLink = new DocumentLink(".", "Default", "Job", new Value(jobName));
					Document job = application.getDocument(jobLink);
					jobs.addDocument(job);
				} catch( AccessException ex ){
					application.log(ex);
				} catch( DatastoreException ex ){
					application.log(ex);
				}
			}
		}
		
		TreeMap countedJobs = new TreeMap();
		for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++)
		{
			Document job = jobs.getDocument(jobIndex);
			DocumentLink employeeLink = job.documentLinkValue("Employee");
			String jobName = job.stringValue("Job");
			// A job that appears several times in the list is counted only once, so its billed
			// time is not added twice.
			if(countedJobs.containsKey(jobName))
				continue;
			countedJobs.put(jobName, jobName);
			// Jobs that are unclassified or internal add nothing to billed time.
			if((projectJobType.containsKey(jobName)) && (projectJobType.get(jobName).equals("external"))){
				Job jobUtil = new Job(job);
				double billedTime = jobUtil.getBilledTime(begin,end);
				
				// If the employee already has a sum, the new value is added to it; for example, 10
				// h and then 6 h gives 16 h.
				if (billedTimes.containsKey(employeeLink.toString()) && billedTimes.size() > 0){
					double newBilledTime = ((Double)(billedTimes.get(employeeLink.toString()))).doubleValue();
					newBilledTime += billedTime;
					billedTimes.put(employeeLink.toString(), new Double (newBilledTime));
				} else {
					billedTimes.put(employeeLink.toString(), new Double (billedTime));
				}
			}
		}
	}

	/**
	 * For each tracking, adds its Time to currentTimes under the employee of its job, whatever the
	 * project type. It adds the assessable time only when the job is external, and it classifies
	 * jobs not yet in projectJobType.
	 */
	private void createTimesCache(CollectionDocument timeTrackings, Hashtable projectJobType, 
			DateTime begin, DateTime end, TreeMap currentTimes,	TreeMap assessableTimes) {
		new ProjectBilledTimeChart(application);
		for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
			Document ttDoc = timeTrackings.getDocument(ttIndex);
			TimeTracking ttUtil = new TimeTracking(ttDoc);
			double currentTime = ttDoc.doubleValue("Time");
			double assessableTime = ttUtil.getAssessableTime();
			
			//Find the job of the time tracking and its employee
			String jobName = ttDoc.stringValue("Job");
			try{
				DocumentLink jobLink = new DocumentLink(".", "Default", "Job", new Value(jobName));
				Document job = application.getDocument(jobLink);
				DocumentLink employeeLink = job.documentLinkValue("Employee");
				// The loaded employee is not used, but if loading it throws, the whole tracking is
				// skipped and counted nowhere.
				application.getDocument(employeeLink);
				
				// Only jobs not yet classified are looked up, so a job shared by many trackings is
				// resolved once.
				if(!projectJobType.containsKey(jobName) && !job.getValue("Project").isNull()){
					DocumentLink projectLink = job.documentLinkValue("Project");
					projectLink.setAccessControl(false);
					try{
						Document projectDoc = application.getDocument(projectLink);
						if(projectDoc != null)
							projectJobType.put(jobName, projectDoc.booleanValue("External") ? "external" : "internal");
					}catch( AccessException ex2 ){
					}catch( DatastoreException ex3 ){
						application.log(ex3);
					}
				}
				
				// For example, trackings of 2.5 h and 1.5 h for the same employee sum to 4.0 h.
				if (currentTimes.containsKey(employeeLink.toString()) && currentTimes.size() > 0){
					double newCurrentTime = ((Double)(currentTimes.get(employeeLink.toString()))).doubleValue();
					newCurrentTime += currentTime;
					currentTimes.put(employeeLink.toString(), new Double (newCurrentTime));
				} else {
					currentTimes.put(employeeLink.toString(), new Double (currentTime));
				}
				
				//only if job is external
				if(projectJobType.containsKey(jobName) && projectJobType.get(jobName).equals("external")){
					if (assessableTimes.containsKey(employeeLink.toString()) && assessableTimes.size() > 0){
						double newAssessableTime = ((Double)(assessableTimes.get(employeeLink.toString()))).doubleValue();
						newAssessableTime += assessableTime;
						assessableTimes.put(employeeLink.toString(), new Double (newAssessableTime));
					} else {
						assessableTimes.put(employeeLink.toString(), new Double (assessableTime));
					}
				}
			} catch( AccessException ex ){
				application.log(ex);
			} catch( DatastoreException ex ){
				application.log(ex);
			}
		}		
	}

	/**
	 * @return CollectionDocument with all jobs of the selected employees and
	 * all jobs which belong to the selected projects
	 */
	private CollectionDocument getJobs(CollectionDocument projects, CollectionDocument employees, DateTime begin, DateTime end) {
		CollectionDocument jobs = new CollectionDocumentImpl(application);
		CollectionDocument allJobs = new CollectionDocumentImpl(application);
		Vector employeesVector = new Vector();
		if (employees != null)
		{
			for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++)
			{
				Document employee = employees.getDocument(employeeIndex);
				DocumentLink employeeLink = new DocumentLink(employee);
				employeesVector.add(employeeLink);
			}
			Query jobQuery = new Query();
			jobQuery.setDocumentType("Job");
			jobQuery.setAccessControl(false);
			jobs = projectile.bulkLoad(jobQuery, projectile.getQueryPackages("Employee", "=", employeesVector));	
		}
				
		if (projects != null) {
			for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
				Document project = projects.getDocument(projectIndex);
				Project projectUtil = new Project(project);
				// allJobs is replaced for each project, and only its jobs are appended to the
				// shared result.
				allJobs = projectUtil.getJobs(true, false);
				for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++){
					Document job = allJobs.getDocument(jobIndex);
					jobs.addDocument(job, (byte) 1);
				}
			}
		}
		return jobs;
	}

	/**
	 * @return a CollectionDocument which contains all TimeTrackings which are connected to
	 * any job in jobsVector and whose date is within the interval of begin and end.
	 * If no jobs are given in jobsVector, the CollectionDocument contains ALL TimeTrackings whose
	 * date is within begin and end.
	 */
	private CollectionDocument getTimeTrackings(Vector jobsVector, DateTime begin, DateTime end) {
		CollectionDocument timeTrackings = new CollectionDocumentImpl(application);
		
		Query ttQuery = new Query();
		ttQuery.setDocumentType("TimeTracking");
		ttQuery.setAccessControl(false);
		if (begin != null) {
			ttQuery.add(
					Query.exp("Date", ">=", 
							new Value(begin)));
		}
		if (end != null) {
			ttQuery.add(
					Query.exp("Date", "<=", 
							new Value(end)));
		}
		if(jobsVector.size()>0)
			timeTrackings = projectile.bulkLoad(ttQuery, projectile.getQueryPackagesString("Job", "=", jobsVector));
		else
			timeTrackings = application.performQuery(ttQuery);
		return timeTrackings;
	}


	public void registerChart()
	{
		// Makes the chart findable in ChartRegistry under these names, mapped to this class.
		ChartRegistry.registerChart("EmployeeChart", "PerformEmployeeEfficiencyChart", this.getClass());
	}

	public byte getType()
	{
		return 2;
	}
	
	/**
	 * Returns one empty row of the chart type; this depends on the template having been
	 * registered.
	 */
	public Document[] createReportSamples()
	{
		Document[] samples = new Document[1];
		samples[0] = application.create(chartDocumentType);
		return samples;
	}
}
