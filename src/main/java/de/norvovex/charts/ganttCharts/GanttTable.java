/*
 * Builds a tabular Gantt report of projects, milestones, jobs and process groups, with planned
 * hours, actual hours and costs. evaluate turns the filter parameters into a set of root projects,
 * optionally pre-caches time trackings, and calls addProjectData for each project. addProjectData
 * recurses through subprojects, appends rows to one shared row collection and sums the
 * TimeAndEffort figures returned by addJobData and addProcessData, which take per-job numbers from
 * getTimeAndEffort. relevantJobsVector, useUnitsOrJobs and calculateCosts are set in evaluate and
 * read by the row builders. Rows use the template from createTemplate and end up in a generated
 * report.
 */
package de.norvovex.charts.ganttCharts;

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
import com.infodesire.v20.util.StringUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobEndDeviationStatus;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.pmkernel.util.TimeTrackingUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Holds state between the calls of one evaluation: evaluate fills the job filter and cost switch,
 * and the add methods read them while they build rows. The memo maps keep their entries for the
 * lifetime of the instance.
 */
public class GanttTable extends AbstractReportBasedChart {


	/**
	 * Document type of every report row. createTemplate registers the row template under this
	 * name, application.createDocument uses it to create rows, and registerChart registers the
	 * chart with it.
	 */
	private static final String chartDocumentType = "GanttTable";

	/**
	 * Largest number of Job expressions that getActualProjectBegin puts into one combined query.
	 * It is read from Projectile in the constructor and stays 0 with the no-argument constructor.
	 */
	private int maxPackageSize;
	/**
	 * Memo of actual hours per job, keyed by the job's Job string and filled by getCurrentTime.
	 * The key does not include the chart window, so an entry is reused for any later window on the
	 * same instance.
	 */
	private Map jobTimes = new HashMap();
	/**
	 * Memo of summed actual hours per project, keyed by the Project string and filled by
	 * currentProjectTime. Like jobTimes, its key does not include the chart window.
	 */
	private Map projectTimes = new HashMap();
	/**
	 * Hours in one working day and the divisor for every Pd column. For example, 20 hours with 8
	 * hours per day give 2.5 person days.
	 */
	private double workTimeDay = 8;

	/**
	 * Turns on the salary and hourly-price lookups in getTimeAndEffort. While it is false,
	 * hourlyPriceInternal stays 0, so every cost figure is 0. evaluate only ever sets it to true.
	 */
	private boolean calculateCosts = false;

	/**
	 * Links of the jobs named by the Job filter or found through unit members. While
	 * useUnitsOrJobs is set, only jobs whose link is contained here add figures; the check relies
	 * on DocumentLink equality.
	 */
	private Vector relevantJobsVector = new Vector();
	
	/**
	 * Set from the TakeEmployeeUnit parameter. When true, the selected units are expanded to all
	 * jobs of their members instead of restricting the root projects by unit.
	 */
	private boolean takeEmployeeUnit = false;
	
	/**
	 * Wird gesetzt, wenn Units oder Jobs als Filter die angezeigten Jobs 
	 * auf die in relevantJobsVector gesammelten einschränken.
	 */	 
	private boolean useUnitsOrJobs = false;
	
	/**
	 * True when the Projectile customization has an AheadThreshold value. The template then gets
	 * the deviation columns, and job and process rows fill them.
	 */
	private boolean showDeviationState;

	/**
	 * Counts the getTimeAndEffort calls made on this instance.
	 */
	private int counter = 0;
	
	/**
	 * Sets up a chart for the application. The row template is registered first, then the
	 * query-expression limit, the memo maps, the user's day length and the deviation switch are
	 * read from Projectile.
	 */
	public GanttTable(Application application) {
		super(application, "Chart_Gantt_Delta");
		
		// createTemplate runs before anything else, because rows can only be created once a
		// template is registered under chartDocumentType.
		createTemplate();
		Projectile projectile = (Projectile)application.getData("Projectile");
		maxPackageSize = projectile.getMaxQueryExpressions();
		jobTimes = new Hashtable();
		projectTimes = new Hashtable();

		Document employee = projectile.getUser();

		if (employee != null) {

			// The current user's calendar gives the day length. With no user the default of 8
			// stays, and a value of zero or less is replaced by 8, so the Pd divisions never
			// divide by zero.
			Calendar calendar = new Employee(employee).getCalendar();
			if (calendar != null) {
				workTimeDay = calendar.getWorkingHoursDay();
			}
			if (workTimeDay <= 0)
				workTimeDay = 8;
		}
		
		showDeviationState = false;
		// Repeats the AheadThreshold check from createTemplate, which only runs that check while
		// it builds a new template. Without this line, an already registered template would leave
		// showDeviationState false.
		Document config = projectile.getCustomization("Projectile");
		if (config.hasValue("AheadThreshold")) {
			showDeviationState = true;
		}
		
	} /*  constructor */

	/**
	 * Creates an instance without a template, user calendar or query limit. workTimeDay keeps its
	 * default of 8 and maxPackageSize stays 0.
	 */
	public GanttTable() {
		super();
	}

	/**
	 * Legt das Template für die Berichtszeilen an, falls es noch nicht existiert.
	 */
	public void createTemplate() {
		// Only a missing template is built. If one is already registered under chartDocumentType,
		// the field list below is not applied again, so changes to it only affect a fresh template
		// datastore.
		Document template = application.getTemplate(chartDocumentType);
		// The Project template decides whether the optional EstimatedTimeTwo and Escalation
		// columns are added.
		Document projectTemplate = application.getTemplate("Project");

		if (template == null) {
			try {
				DocumentHelper dh = new DocumentHelper();

				dh.put("DocumentType=" + chartDocumentType);
				// Key holds each row's position. The add methods set it to reportData.size() just
				// before appending, which gives 0, 1, 2 and so on in insertion order.
				dh.put("FieldName=Key IsKey=1 Type=INTEGER Descriptive=0");
				dh.put("FieldName=HierarchyLevel IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=LevelKey IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=LevelNumber IsKey=0 Type=STRING Descriptive=0");
				//Separates Feld für Prozesse
				dh.put("FieldName=LevelProcess IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Document IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
				dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Employee IsKey=0 Type=COLLECTION AllowedDocumentType=Employee Descriptive=0");
				dh.put("FieldName=EmployeeNames IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=From IsKey=0 Type=DATE Descriptive=0");
				dh.put("FieldName=Till IsKey=0 Type=DATE Descriptive=0");
				dh.put("FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
				dh.put("FieldName=Phase IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Type IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=JobActivity IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=JobClosedDate IsKey=0 Type=DATE Descriptive=0");
				dh.put("FieldName=Release IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=ReleaseHeads IsKey=0 Type=COLLECTION Descriptive=0");
				dh.put("FieldName=ReleaseHeadNames IsKey=0 Type=STRING Descriptive=0");				
				dh.put("FieldName=ReleaseVersions IsKey=0 Type=COLLECTION Descriptive=0");
				dh.put("FieldName=ReleaseVersionNames IsKey=0 Type=STRING Descriptive=0");
				
				// Figures come in pairs: the Pd column is the H column divided by workTimeDay. For
				// example, EstimatedTimeH 16 goes with EstimatedTimePd 2 at eight hours per day.
				dh.put("FieldName=EstimatedTimePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=EstimatedTimeH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				
				// The two EstimatedTimeTwo columns exist only when Project documents carry
				// EstimatedTimeTwo. The row builders write them only when their source document
				// has that field.
				if (projectTemplate.hasValue("EstimatedTimeTwo")) {
					dh.put("FieldName=EstimatedTimeTwoPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
					dh.put("FieldName=EstimatedTimeTwoH IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				}
				
				dh.put("FieldName=ActualTimePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=ActualTimeH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=DifferencePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=DifferenceH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=TimeToCompletionPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=TimeToCompletionH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=TotalEstimatedTimePd IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=TotalEstimatedTimeH IsKey=0 Type=FLOAT SubType=DURATION"
						+ " Descriptive=0");
				dh.put("FieldName=ExternalEffordEstimatedPd IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=ExternalEffordEstimatedH IsKey=0 Type=FLOAT SubType=DURATION"
						+ " Descriptive=0");
				dh.put("FieldName=ExternalEffordCurrentPd IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=ExternalEffordCurrentH IsKey=0 Type=FLOAT SubType=DURATION"
						+ " Descriptive=0");
				dh.put("FieldName=ExternalEffordDifferencePd IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=ExternalEffordDifferenceH IsKey=0 Type=FLOAT SubType=DURATION"
						+ " Descriptive=0");
				dh.put("FieldName=ExternalEffordEstimatedTotalPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=ExternalEffordEstimatedTotalH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=InternalEffordEstimatedTotalPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=InternalEffordEstimatedTotalH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=InternalEffordEstimatedPd IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=InternalEffordEstimatedH IsKey=0 Type=FLOAT SubType=DURATION"
						+ " Descriptive=0");
				dh.put("FieldName=InternalEffordCurrentPd IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=InternalEffordCurrentH IsKey=0 Type=FLOAT SubType=DURATION"
						+ " Descriptive=0");
				dh.put("FieldName=InternalEffordDifferencePd IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=InternalEffordDifferenceH IsKey=0 Type=FLOAT SubType=DURATION"
						+ " Descriptive=0");
				
				// CompletionGradeJobBased holds the progress state times 100. CompletionGrade
				// holds the latest State document of a project inside the chart window.
				dh.put("FieldName=CompletionGradeJobBased IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=CompletionGrade IsKey=0 Type=FLOAT Descriptive=0");
				dh.put("FieldName=EmployeeSalary IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=RatioActualEstimated IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=RatioActualTotalEstimated IsKey=0 Type=FLOAT Precision=2"
						+ " Descriptive=0");
				dh.put("FieldName=InternalCostTarget IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=ExternalCostTarget IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=InternalCostActual IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=ExternalCostActual IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=TotalCostTarget IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
				dh.put("FieldName=TotalCostActual IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");				
				
				// State holds a day difference on job rows and a percentage of planned working
				// days on process rows.
				dh.put("FieldName=State IsKey=0 Type=FLOAT Precision=2 Descriptive=0");	
				
				if(projectTemplate.hasValue("Escalation")) {
					dh.put("FieldName=Escalation IsKey=0 Type=STRING Descriptive=0");
				}
				
				// Setting showDeviationState here too keeps it in step with the deviation columns
				// added next. projectile is the inherited field here, because the constructor's
				// local variable is not in scope.
				Document config = projectile.getCustomization("Projectile");
				
				if (config.hasValue("AheadThreshold")) {
					showDeviationState = true;
				}
				
				if (showDeviationState) {									
					// The deviation fields are added without Descriptive=0, unlike the columns
					// above.
					dh.put("FieldName=TimeDeviationState1 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING");
					dh.put("FieldName=TimeDeviationState2 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING");
					dh.put("FieldName=PrognosedEarliestEnd IsKey=0 Type=DATE");
					dh.put("FieldName=PrognosedPlannedEnd IsKey=0 Type=DATE");
					dh.put("FieldName=TimeDeviationPercent1 IsKey=0 Type=FLOAT Precision=2");
					dh.put("FieldName=TimeDeviationPercent2 IsKey=0 Type=FLOAT Precision=2");
				}
				// Builds the template, binds it to the template datastore and registers it under
				// chartDocumentType. After that, application.createDocument(chartDocumentType) can
				// create row documents.
				template = dh.getDocument(application);
				template.setDatastore(
				application.getCurrentDatastore().getTemplateDatastore().getDatastore());
				application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
								
			} /*  try */
			catch (DuplicateValueException ex) {
				// If a field definition is rejected as a duplicate, the error is only logged and
				// the template is not registered.
				application.log(ex);
			}

		} /*  if */
	} /*  createTemplate() */

	/**
	 * Builds the report for the given filter parameters and adds the generated files to result.
	 * Report errors are logged and marked on result as invalid with the exception message, but the
	 * method still returns true.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		Projectile projectile = (Projectile)application.getData("Projectile");
		// Passed down unchanged to the price lookup in getTimeAndEffort.
		ComputationCache recalculateCache = projectile.getRecalculateCache();

		// The filter yields a Hashtable of collections keyed by document type. This method reads
		// Project, Unit, Job and Milestone from it, and any of them may be absent.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
			new Chart_GanttFilter(application),
			application.fullname("./config/charts/Empty.xml"));
		Hashtable data = filter.getSourceData(parameters);
		// These flags only decide which kinds of row are written. Figures are summed into the
		// project rows whatever the flags say.
		boolean showProcesses = parameters.booleanValue("ShowProcesses");
		boolean showMilestones = parameters.booleanValue("ShowMilestones");
		boolean showJobs = parameters.booleanValue("ShowJobs");
		boolean showProjects = parameters.booleanValue("ShowProjects");
		takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
		// With process grouping, single job rows are suppressed; the jobs still contribute through
		// the process rows.
		if (showProcesses) {
			showJobs = false; //Only Groups
			} //if
			// Start and End bound the window for planned and actual hours. Either may be null,
			// which leaves that side open.
			DateTime chartBegin = parameters.dateTimeValue("Start");
			DateTime chartEnd = parameters.dateTimeValue("End");
			// CalculateCosts must be present and true to turn costs on. This line never sets the
			// field back to false.
			if (parameters.hasValue("CalculateCosts") && parameters.booleanValue("CalculateCosts"))
				calculateCosts = true;
			CollectionDocument projects = (CollectionDocument)data.get("Project");
			
			// A missing Project entry becomes an empty collection, so the counts and adds below
			// need no null checks.
			if (projects == null) {
				projects = new CollectionDocumentImpl(application);
			}

			  CollectionDocument units =  (CollectionDocument)data.get("Unit"); 
			  // Same for a missing Unit entry.
			  if (units == null) { 	  
				  units = new CollectionDocumentImpl(application); 
				  }
			  // jobs stays null when no Job filter was given. That leaves useUnitsOrJobs off
			  // unless units are expanded below.
			  CollectionDocument jobs = (CollectionDocument)data.get("Job");
			  // Ohne Ende-Datum endet das Chart mit dem letzten Meilenstein
			  DateTime lastMSDate = null;
			  if (chartEnd == null) {
				  CollectionDocument milestones = (CollectionDocument)data.get("Milestone"); 
				  if (milestones != null) {
					  // Milestones without a Date are skipped. If none has a date, chartEnd stays
					  // null and the chart has no upper bound. For example, dates A before B make
					  // chartEnd B.
					  for (int msi = 0; msi < milestones.getDocumentCount(); msi++) {				  
						  Document msDoc = milestones.getDocument(msi); 
						  if (!msDoc.getValue("Date").isNull()) {				 
							  DateTime msDate = msDoc.dateValue("Date");
							  if (lastMSDate == null) {
								  lastMSDate = new DateTime(msDate); }
							  else if (lastMSDate.compare(msDate)<0) {
								  lastMSDate = new DateTime(msDate); }
							  }
						  }
					  }
				  if (lastMSDate != null) {
					  chartEnd= new DateTime(lastMSDate); }
				  }
			  
			  
			  
			  // Gathers every member of the selected units once, then replaces any Job filter data
			  // with all jobs of those members.
			  if (takeEmployeeUnit && units!=null) {
			  	
			  	Vector unitEmployeesVector = new Vector();
	
			  	CollectionDocument unitEmployees = new CollectionDocumentImpl(application);
			  	for (int unitIndex = 0; unitIndex < units.getDocumentCount(); unitIndex++) {
			  		Document unitDoc = units.getDocument(unitIndex);
			  		Unit unitUtil = new Unit(unitDoc);
			  		CollectionDocument unitMembers = unitUtil.getMembers(true, true);
			  		unitEmployees.add(unitMembers, false, (byte)1);
					
					}
				
				for (int employeeIndex = 0; employeeIndex < unitEmployees.getDocumentCount(); employeeIndex++) {
					
					Document employee = unitEmployees.getDocument(employeeIndex);
					DocumentLink employeeLink = new DocumentLink(employee);

					// Members who belong to several units enter the vector once.
					if (!unitEmployeesVector.contains(employeeLink)) {
						unitEmployeesVector.add(employeeLink);
						}
					
					}
				
				// Access control is off for this load. The collected employee links are handed to
				// getQueryPackages together with the Employee field and the = operator.
				Query jobQuery = new Query();
				jobQuery.setDocumentType("Job");
				jobQuery.setAccessControl(false);
				jobs = projectile.bulkLoad(jobQuery, projectile.getQueryPackages(
						"Employee", "=", unitEmployeesVector
						));
				useUnitsOrJobs = true;
			  	
			  } 
			  
			// Each filtered job adds its project to the project set and its link to
			// relevantJobsVector. A project that cannot be loaded goes to handleException, and the
			// job link is still recorded.
			if (jobs != null) {
				// Wenn Jobs vorhanden sind, werden auch ihre Projekte aufgenommen
				for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
					
					Document jobDoc = jobs.getDocument(jobIndex); 
					
					DocumentLink jobLink = new DocumentLink(jobDoc);
					
				 	if (!jobDoc.getValue("Project").isNull()) { 
						DocumentLink projectLink = 	jobDoc.documentLinkValue("Project");
						try { projects.addDocument(application.getDocument(projectLink),(byte)1); }
						catch (AccessException ex) { application.handleException(ex); }
						catch (DataNotFoundException ex) { application.handleException(ex); }
					 	} 				 
				 	if (!relevantJobsVector.contains(jobLink)) {
						relevantJobsVector.add(jobLink);
						}
					} 
				// This is set even when the job collection is empty. relevantJobsVector then gains
				// no links, so only links collected earlier on this instance let jobs contribute.
				useUnitsOrJobs = true;
				}
			
			
			// Explicit or job-derived projects, or no units at all, lead to the top projects of
			// that set. Units without projects lead to a query for root projects. With
			// TakeEmployeeUnit and no member jobs found, that query has no unit restriction and
			// returns all root projects.
			if (projects.getDocumentCount() > 0 || units.getDocumentCount()==0) {
				projects = projectile.getTopProjects(projects);
				projects.sort(application.getDescriptiveSorting());
			}
			else {
				Query q = new Query();
				q.setDocumentType("Project");
				q.setSpecialProperty("SQL_LoadAll", 
						new Value(true));
				q.add(Query.exp("ParentProject", "=", 
					  new Value((byte)8) //auf Wurzel
					  ));
				
				// Each unit becomes one Unit expression, and all of them go into one combined
				// expression. With TakeEmployeeUnit this is skipped, because the units already
				// acted through their members' jobs.
				if (!takeEmployeeUnit && units.getDocumentCount() > 0) {
					QueryExpression[] unitExpressions = new QueryExpression[units.getDocumentCount()];
					for (int unitIndex = 0; unitIndex < units.getDocumentCount(); unitIndex++) {
						unitExpressions[unitIndex] = new QueryExpression("Unit", 
								(byte)8, 
								new Value(units.getDocumentLink(unitIndex))); }
					q.add(new QueryExpression(false, unitExpressions));					
				}
				
				q.setSorting(application.getDescriptiveSorting());
				projects = application.performQuery(q);
			}

			// One cache serves the pre-caching below and the progress and deviation lookups in the
			// add methods.
			TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
			boolean preCaching = true;

			if (preCaching) {

				// Flattens each project into its jobs. Every list element is cast to Job below, so
				// this configuration must yield jobs only.
				FlatListConfiguration GET_ALL_JOBS = new FlatListConfiguration();
				GET_ALL_JOBS.setIncludeRoot(true);
				
				GET_ALL_JOBS.addJobs();
				GET_ALL_JOBS.addProjects();
				GET_ALL_JOBS.setIncludeProjects(false);
				
				Map jobsById = new HashMap();

				for (int i=0; i<projects.getDocumentCount(); i++) {
				
					Project project = new ProjectDocument(
							projects.getDocument( i )
					);

					List jobList = project.flatten(GET_ALL_JOBS);
					
					for (Iterator j = jobList.iterator(); j.hasNext(); ) {
						Job job = (Job)j.next();
						// Keyed by job id, so a job reached through two projects is held once.
						jobsById.put( job.getId(), job );
					}
				
				}
								
				// Pre-caching runs only for more than 20 jobs; with 20 or fewer the cache starts
				// empty.
				if( jobsById.size() > 20 ) {
					
					// Hands the job map and the current date to the pre-caching helper, which
					// fills timeTrackingCache.
					TimeTrackingUtils.preCacheTimeTrackings( 
							application.getDefaultDatastore(), timeTrackingCache, 
							jobsById, new java.util.Date());
					
				}	

			}

			// Rows are appended depth first: each project row, then its milestones, then its jobs
			// or process groups, then its subprojects. Root projects sit at level 1.
			CollectionDocument reportData = new CollectionDocumentImpl(application);
			for (int i = 0; i < projects.getDocumentCount(); i++) {
				addProjectData(reportData, projects.getDocumentLink(i),
					chartBegin, chartEnd, 1, showProcesses, showMilestones, showJobs,
					showProjects, recalculateCache, timeTrackingCache);
			}

			// Loads the report layout named GanttTable.
			ReportDefinition reportDefinition = getReportDefinition(
				"GanttTable"); 
			// A project's row carries the sums of its jobs and subprojects; the report's totals
			// would count them again.
			reportDefinition.setShowTotals(false);

			// The first row, which carries the template's fields, becomes the report's field
			// template. With no rows, the definition keeps its own template.
			if (reportData.getDocumentCount() > 0) {
				Document line = reportData.getDocument(0);
				reportDefinition.setTemplate(line);
			}

			// The Display parameter selects the output format.
			byte format = Report.outputFormat(parameters.stringValue("Display"));
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			
			// The first entry is the directory the report files are written to.
			String outputDirectory = fileNames[ 0 ];
			String downloadDirectory = fileNames[ 1 ];

			String urlBase = null;
			// Links in the report are built from the servlet URL or, outside a servlet, from the
			// ApplicationURL property.
			if (application instanceof ServletApplication) {
				urlBase = ( ( ServletApplication) application ).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {
				Report report = Report.createReport(reportDefinition, reportData,
					format, urlBase);

				// The footer becomes the default parameter summary followed by the evaluated
				// original footer, if the report has one.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application,
					parameterInfo);

				Block reportFooter = report.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}

				report.setReportFooter(parameterInfo);
				
				// The files generated into the output directory are added to the result.
				result.addFiles(report.generate(outputDirectory));

			}
			catch (ParseException ex) {
				// Each failure is handled the same way: it is logged, the result is marked
				// invalid, and the exception message becomes the error text.
				application.log(ex);

				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (ApplicationException ex) {
				application.log(ex);

				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex) {
				application.log(ex);

				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (BaseException ex) {
				application.log(ex);

				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}

			return true;
	} /*  evaluate(Document parameters, ChartResult result) */

	/**
	 * Unter-Projekte folgen der Hierarchie ihres Wurzel-Projekts 
	 * und werden nicht nach der Beschreibung einsortiert
	 */
	private TimeAndEffort addProjectData(CollectionDocument reportData, DocumentLink projectLink,
			DateTime chartBegin, DateTime chartEnd, int level, boolean showProcesses, boolean showMilestones,
			boolean showJobs, boolean showProjects, ComputationCache recalculateCache, 
			TimeTrackingCache timeTrackingCache) {
		// Accumulates the figures of all jobs, process groups and subprojects below this project.
		// It is returned even when no row is written, so ancestors still include these figures.
		TimeAndEffort figures = new TimeAndEffort();

		try {
			Document project = application.getDocument(projectLink);
			project.doubleValue("ProjectTimePlanning");
			// Two spaces per level go in front of the name and the number, for example four spaces
			// at level 2.
			String indent = StringUtils.repeat("  ", level);
			String levelKey = indent + project.stringValue("Project");
			String levelNumber = indent + project.stringValue("Number");
			Document row = null;
			
			// Subprojects get a row only with showProjects, while root projects always get one.
			// The same test guards the figure block below, so row is set there.
			if (showProjects || project.documentLinkValue("ParentProject") == null) {

				row = application.createDocument(chartDocumentType);

				// The row is appended now, but its figures are only filled after all children are
				// processed.
				row.setValue("Key", reportData.size());
				row.setValue("Document", projectLink);
				reportData.addDocument(row);
				// HierarchyLevel is the recursion depth, 1 for root projects.
				row.setValue("HierarchyLevel", level);
				row.setValue("LevelKey", levelKey);
				row.setValue("LevelNumber", levelNumber);
				row.setValue("Description", project.getValue("Description"));
				row.setValue("Employee", project.getValue("ProjectManagers"));

				project.collectionValue("ProjectManagers");
				// Reads the Employee field just copied into the row, so that copy must come first.
				String managerNames = convertCollectionToString(row, "Employee");
				row.setValue("EmployeeNames", new Value(managerNames));
				
				// From and Till show the planned project period.
				row.setValue("From", project.getValue("ProjectBeginDatePlanning"));
				row.setValue("Till", project.getValue("ProjectEndDatePlanning"));
				row.setValue("Type", application.getCaption("Document", "Project"));
				
			}

			// Milestone rows follow the project row directly, ahead of the jobs.
			if (showMilestones) {
				Collection milestones = project.collectionValue("Milestones");

				// Milestones keep the project's level; addMilestoneData indents them one step
				// deeper.
				for (int i = 0; i < milestones.size(); i++) {
					addMilestoneData(reportData,
							 milestones.get(i).documentLinkValue(), level, showMilestones);
				}
			}

			Collection jobs = project.collectionValue("Jobs");

			// Without process grouping, each job is added on its own; otherwise the jobs are
			// grouped by ProcessId.
			if (!showProcesses) {
				for (int i = 0; i < jobs.size(); i++) {
					figures.add(addJobData(reportData,
						 jobs.get(i).documentLinkValue(),
					
						level + 1, showJobs, recalculateCache, timeTrackingCache,
						chartBegin, chartEnd));
				}
			}

			//Jobs nach Prozessen zusammengefasst auflisten
			else {
				//Liste für die Processes, die schon da sind
				Set displayedProcesses = new HashSet();
				for (int i = 0; i < jobs.size(); i++) {
					
					DocumentLink jobLink =  jobs.get(i).documentLinkValue();
					// Access control is switched off on the link before loading, so that the job
					// can be read for its ProcessId.
					jobLink.setAccessControl(false);

					Document job = application.getDocument(jobLink);

					// Only the first job of each ProcessId triggers addProcessData. That method
					// itself queries every job with the ProcessId, so the remaining jobs are not
					// added again.
					if (!displayedProcesses.contains(job.stringValue("ProcessId"))) {
						
						displayedProcesses.add(job.stringValue("ProcessId"));

						figures.add(addProcessData(reportData,
							 jobs.get(i).documentLinkValue(),
						
							level +1, showProcesses, recalculateCache, timeTrackingCache,
							chartBegin, chartEnd));
					}
				}
			}
			
			Collection subProjects = project.collectionValue(
				"Subprojects");

			// Subproject figures are added into this project's figures, so a project row shows
			// totals over its whole subtree. For example, jobs of 10 and 6 planned hours plus a
			// subproject with 4 give EstimatedTimeH 20.
			for (int i = 0; i < subProjects.size(); i++) {
				figures.add(addProjectData(reportData,
					subProjects.get(i).documentLinkValue(), chartBegin, chartEnd,
					level + 1, showProcesses, showMilestones, showJobs, showProjects,
					recalculateCache, timeTrackingCache));
			}

			// The sums are filled only now, after every child has been processed.
			if (showProjects || project.documentLinkValue("ParentProject") == null) {

				//gesamte geplante Zeit
				row.setValue("TotalEstimatedTimePd",
					project.doubleValue("ProjectTimePlanning") / workTimeDay);
				// Effort sums come from the children. TotalEstimatedTimeH and TotalEstimatedTimePd
				// come from the project's own ProjectTimePlanning instead, for example 40 hours
				// giving 5 person days.
				row.setValue("ExternalEffordEstimatedTotalPd",
					figures.data[TimeAndEffort.ExternalEffordEstimatedTotal] / workTimeDay);
				row.setValue("ExternalEffordEstimatedPd",
					figures.data[TimeAndEffort.ExternalEffordEstimated] / workTimeDay);
				row.setValue("ExternalEffordCurrentPd",
					figures.data[TimeAndEffort.ExternalEffordCurrent] / workTimeDay);
				row.setValue("InternalEffordEstimatedTotalPd",
					figures.data[TimeAndEffort.InternalEffordEstimatedTotal] / workTimeDay);
				row.setValue("InternalEffordEstimatedPd",
					figures.data[TimeAndEffort.InternalEffordEstimated] / workTimeDay);
				row.setValue("InternalEffordCurrentPd",
					figures.data[TimeAndEffort.InternalEffordCurrent] / workTimeDay);

				//Geplante Gesamtzeit
				row.setValue("TotalEstimatedTimeH",
					project.getValue("ProjectTimePlanning"));
				row.setValue("ExternalEffordEstimatedTotalH",
					figures.data[TimeAndEffort.ExternalEffordEstimatedTotal]);
				row.setValue("ExternalEffordEstimatedH",
					figures.data[TimeAndEffort.ExternalEffordEstimated]);
				row.setValue("ExternalEffordCurrentH",
					figures.data[TimeAndEffort.ExternalEffordCurrent]);
				row.setValue("InternalEffordEstimatedTotalH",
					figures.data[TimeAndEffort.InternalEffordEstimatedTotal]);
				row.setValue("InternalEffordEstimatedH",
					figures.data[TimeAndEffort.InternalEffordEstimated]);
				row.setValue("InternalEffordCurrentH",
					figures.data[TimeAndEffort.InternalEffordCurrent]);

				row.setValue("EstimatedTimeH",
					figures.data[TimeAndEffort.EstimatedTime]);
				row.setValue("ActualTimeH",
					figures.data[TimeAndEffort.CurrentTime]);
				// Planned minus actual, so an overrun is negative: 10 planned and 12 actual hours
				// give -2 hours, or -0.25 person days at 8 hours.
				row.setValue("DifferenceH",
					figures.data[TimeAndEffort.EstimatedTime]-figures.data[TimeAndEffort.CurrentTime]);

				row.setValue("EstimatedTimePd",
					figures.data[TimeAndEffort.EstimatedTime] / workTimeDay);
					
				// EstimatedTimeTwo is taken from the project document itself, not summed from its
				// jobs.
				if (project.hasValue("EstimatedTimeTwo") && !project.getValue("EstimatedTimeTwo").isNull()) {
					row.setValue("EstimatedTimeTwoH", project.doubleValue("EstimatedTimeTwo"));
					row.setValue("EstimatedTimeTwoPd", project.doubleValue("EstimatedTimeTwo")/ workTimeDay);					
				}
				
				row.setValue("ActualTimePd",
					figures.data[TimeAndEffort.CurrentTime] / workTimeDay);
				row.setValue("DifferencePd",
					 (figures.data[TimeAndEffort.EstimatedTime]-figures.data[TimeAndEffort.CurrentTime])
					/ workTimeDay);

				//Feldnamen heißen leider irreführend Target, sind aber Planzahlen
				row.setValue("InternalCostTarget",
					figures.data[TimeAndEffort.InternalCostTarget]);
				row.setValue("InternalCostActual",
					figures.data[TimeAndEffort.InternalCostActual]);

				row.setValue("ExternalCostTarget",
					figures.data[TimeAndEffort.ExternalCostTarget]);
				row.setValue("ExternalCostActual",
					figures.data[TimeAndEffort.ExternalCostActual]);
				row.setValue("TotalCostTarget",
					figures.data[TimeAndEffort.CostTarget]);
				row.setValue("TotalCostActual",
					figures.data[TimeAndEffort.CostActual]);

				row.setValue("InternalEffordDifferenceH",
					figures.data[TimeAndEffort.InternalEffordEstimated]
					-figures.data[TimeAndEffort.InternalEffordCurrent]);
				row.setValue("InternalEffordDifferencePd",
					 (figures.data[TimeAndEffort.InternalEffordEstimated]
					 -figures.data[TimeAndEffort.InternalEffordCurrent]) / workTimeDay);
				row.setValue("ExternalEffordDifferenceH",
					figures.data[TimeAndEffort.ExternalEffordEstimated]
					-figures.data[TimeAndEffort.ExternalEffordCurrent]);
				row.setValue("ExternalEffordDifferencePd",
					 (figures.data[TimeAndEffort.ExternalEffordEstimated]
					 -figures.data[TimeAndEffort.ExternalEffordCurrent]) / workTimeDay);
				// timeToCompletion is null as soon as any contributing job lacked a remaining
				// time, and both columns then stay empty.
				if (figures.timeToCompletion != null) {
					row.setValue("TimeToCompletionH",
						figures.timeToCompletion.doubleValue());
					row.setValue("TimeToCompletionPd",
						 figures.timeToCompletion.doubleValue() / workTimeDay);
					}

				//Letzter Fertigstellungsgrad des Projekts im Zeitraum
				Query e = new Query();
				e.setAccessControl(false);
				e.setType("State");
				e.add(
					Query.exp("Project", "=",
					new Value(new DocumentLink(project))));

				if (chartBegin != null) {
					e.add(Query.exp("ReportDate", ">=",
					new Value(chartBegin)));
				}

				if (chartEnd != null) {
					e.add(Query.exp("ReportDate", "<=",
					new Value(chartEnd)));
				}

				// Sorted descending by ReportDate, so the first State document is the latest one
				// inside the window. Without any, CompletionGrade stays empty.
				e.descend("ReportDate");

				CollectionDocument states = application.perform(e);

				if (states.getDocumentCount() > 0)
					row.setValue("CompletionGrade",
						states.getDocument(0).doubleValue("State"));

				// The hour ratios below use the summed figures of the subtree.
				double actualHours = figures.data[TimeAndEffort.CurrentTime];
				double estimatedHours = figures.data[TimeAndEffort.EstimatedTime];
				double totalEstimatedHours = project.doubleValue("ProjectTimePlanning");

				// Percent of actual to planned hours; for example, 12 actual and 10 planned give
				// 120. A zero plan gives 0 instead of dividing by zero.
				if (estimatedHours > 0)
					row.setValue("RatioActualEstimated",
						actualHours / estimatedHours * 100.0);
				else
					row.setValue("RatioActualEstimated", 0.0);

				// The second ratio divides by the project's own ProjectTimePlanning instead of the
				// summed plan.
				if (totalEstimatedHours > 0) {
					row.setValue("RatioActualTotalEstimated",
						actualHours / totalEstimatedHours * 100.0);
				}
				else
					row.setValue("RatioActualTotalEstimated", 0.0);

				if (project.hasValue("Release") 
						&& !project.getValue("Release").isNull()) {
					row.setValue("Release", project.getValue("Release"));
				}

				if (project.hasValue("ReleaseHeads")) {
					row.setValue("ReleaseHeads", project.getValue("ReleaseHeads"));
					// The copied collection is sorted on the row before its names are joined.
					row.collectionValue("ReleaseHeads").sort();
					String releaseHeadNames = convertCollectionToString(row, "ReleaseHeads");
					row.setValue("ReleaseHeadNames", new Value(releaseHeadNames));
				}
				
				if (project.hasValue("ReleaseVersions")) {
					row.setValue("ReleaseVersions", project.getValue("ReleaseVersions"));
					row.collectionValue("ReleaseVersions").sort();
					String releaseVersionNames = convertCollectionToString(row, "ReleaseVersions");
					row.setValue("ReleaseVersionNames", new Value(releaseVersionNames));
				}
				
				if (project.hasValue("Escalation") 
						&& !project.getValue("Escalation").isNull()) {
					// The row shows the caption of the escalation value, not the raw value.
					row.setValue("Escalation", 
							new Value(application.getCaption(
									"Value.Escalation", 
										project.stringValue("Escalation"))));					
				}				
				
		} /*  if */
	} catch (AccessException ex) {
		//nichts
	} catch (DatastoreException ex) {
		// Datastore errors are logged, and the figures gathered so far are returned; rows already
		// appended stay in reportData.
		application.log(ex);
	}

		// On an access error the project adds nothing further, and no log entry is written.
		return figures;
	} /*  addProjectData */
	
	
	/**
	 * addProcessData
	 * Summiert die Zeiten aller Jobs des Prozesses zu einer Zeile
	 */
	private TimeAndEffort addProcessData(CollectionDocument reportData,
		 DocumentLink jobLink,
		 int level,
		boolean showProcesses, ComputationCache recalculateCache,
		TimeTrackingCache timeTrackingCache,
		 DateTime chartBegin,
		 DateTime chartEnd) {

		// Becomes true once at least one job of the process passes the job filter. Without such a
		// job, no process row is written.
		boolean showLine = false;
		try {

				// The job passed in stands for the whole process. Its ProcessId selects the jobs,
				// and its Description, planned dates, Phase, Occupation and Employee fill the row.
				Document job = application.getDocument(jobLink);
			
			//Flags für den allg Status des Subprozess
			boolean hasActualEnd = true;
			// Latest Closed date over the process's jobs. Together with allClosed, it decides
			// whether a State percentage is computed.
			DateTime lastClosedDate = null;
			boolean allClosed = true;

			//Alle Employees, die zu diesen Jobs gehören
			Collection employees = new Collection( );

			//Release Collection und Versions-Collection
			Collection releaseHeads = new Collection();
			Collection releaseVersions = new Collection();
			
			// Selects jobs by ProcessId alone, so the group covers every job of the process that
			// the query returns, not only those of the current project.
			Query e = new Query();
			e.setType("Job");
			
			e.add(Query.exp("ProcessId", "=", 
							job.getValue("ProcessId")));
			
			e.setSpecialProperty("SQL_LoadAll", 
					new Value(true));
			
			
			CollectionDocument allJobs = application.perform(e);
			
			//Summe aller Zustandsübergänge der JobStatus
			JobStatus processStatus = JobStatus.PLANNED;
			
			JobEndDeviationStatus processEndDeviationState1 = null;
			JobEndDeviationStatus processEndDeviationState2 = null;

			// Spätestes prognostiziertes Ende aller Jobs
			DateTime earliestJobEnd = null;
			DateTime plannedEnd = null;
			
			double deviationPercentage1 = 0.0;
			double deviationPercentage2 = 0.0;
			
			//Summe der Geplanten Zeiten der untergeordneten Jobs
			double estimatedTime = 0.0;
			//Geplante Zweitschätzung
			double estimatedTimeTwo = 0.0;
						
			TimeAndEffort figures = new TimeAndEffort();
			
			
			
			for (int i = 0; i < allJobs.getDocumentCount(); i++) {
					
				Document doc = allJobs.getDocument(i);
						
				// Sums the full EstimatedTime of every job of the process, whether it passes the
				// filter or not. The sum feeds TotalEstimatedTimeH and TotalEstimatedTimePd.
				estimatedTime += doc.doubleValue("EstimatedTime");
				if (doc.hasValue("EstimatedTimeTwo") && !doc.getValue("EstimatedTimeTwo").isNull()) {
					estimatedTimeTwo += doc.doubleValue("EstimatedTimeTwo");		
				}
				
				// Each job's status is taken at the current time.
				Job jobEntity = new JobDocument( doc );
						
				if (i == 0)
					processStatus = jobEntity.getStatus(new DateTime().getTime());
				else 
					processStatus = JobStatus.add(processStatus, 
						jobEntity.getStatus(new DateTime().getTime()));

				employees.add(doc.getValue("Employee"));		
				
				if (doc.hasValue("ReleaseHeads")) {
					releaseHeads.add(doc.collectionValue("ReleaseHeads"), false, (byte)1);
				}
				
				if (doc.hasValue("ReleaseVersions")) {
					releaseVersions.add(doc.collectionValue("ReleaseVersions"), false, (byte)1);
				}
				
				//Wenn einer nicht geschlossen ist, ist der Gruppen-Job auch nicht auto-geschlossen
				if (!doc.getValue("Closed").isNull()) {
					if (lastClosedDate==null||
					(lastClosedDate.compare(doc.dateTimeValue("Closed")) < 0)) {
						lastClosedDate =  doc.dateTimeValue("Closed");
						}
					}
				else {
					allClosed = false; }
				
				// With a unit or job filter, only listed jobs contribute; without one, every job
				// does.
				if (useUnitsOrJobs && relevantJobsVector.contains(new DocumentLink(doc))) {
					figures.add(getTimeAndEffort(doc, recalculateCache, chartBegin, chartEnd));
					showLine = true;
					}
				else if (!useUnitsOrJobs) {										
					figures.add(getTimeAndEffort(doc, recalculateCache, chartBegin, chartEnd));
					showLine = true;
					}			
				
				// The first job's deviation results are taken as they are. Each later job merges
				// states with JobEndDeviationStatus.add, keeps the later of each prognosed end,
				// and updates the mean percentages.
				if (showDeviationState) {
													
					JobEndDeviations deviations = jobEntity.findJobEndDeviations(
							new java.util.Date(), timeTrackingCache);

					double dev1 = deviations.getEarliestDeviation();
					double dev2 = deviations.getPlannedDeviation();
					
					JobEndDeviationStatus jobEndDeviationState1 = JobEndDeviationStatus.getStatusForPercent(
							dev1, projectile);
					
					JobEndDeviationStatus jobEndDeviationState2 = JobEndDeviationStatus.getStatusForPercent(
							dev2, projectile);
							
					if (i == 0) {
						processEndDeviationState1 = jobEndDeviationState1;
						processEndDeviationState2 = jobEndDeviationState2;
						earliestJobEnd = new DateTime(deviations.getEarliestEnd());
						plannedEnd = new DateTime(deviations.getPlannedEnd());
						
						deviationPercentage1 = dev1;
						deviationPercentage2 = dev2;						
							
						}				
					else {
						processEndDeviationState1 = JobEndDeviationStatus.add(
								processEndDeviationState1, jobEndDeviationState1);
						processEndDeviationState2 = JobEndDeviationStatus.add(
								processEndDeviationState2, jobEndDeviationState2);
						
						DateTime earliestJobEndLocal = new DateTime(deviations.getEarliestEnd());
						DateTime plannedEndLocal = new DateTime(deviations.getPlannedEnd());
						
						if(earliestJobEnd.compare(earliestJobEndLocal) < 0) {
							earliestJobEnd = earliestJobEndLocal;
							}
						
						if (plannedEnd.compare(plannedEndLocal) < 0) {
							plannedEnd = plannedEndLocal;
						}												
						
						// laufender Mittelwert über die Jobs
						deviationPercentage1 = (deviationPercentage1 * i + dev1) / (double)(i+1);
						deviationPercentage2 = (deviationPercentage2 * i + dev2) / (double)(i+1);						
					}
					
					
					
				}			
			}
				
			// The row is written only when some job contributed figures.
			if (showLine && showProcesses) {
				Document row = application.createDocument(chartDocumentType);
				
				row.setValue("Key", reportData.size());
				reportData.addDocument(row);
				// HierarchyLevel is level - 1 because the caller passes the project level plus
				// one. For example, a process under a level-1 project gets HierarchyLevel 1 and
				// six spaces of indent.
				String name = StringUtils.repeat("  ", level+1)
				+ job.stringValue("ProcessNumber");
				row.setValue("HierarchyLevel", level -1);
				row.setValue("LevelKey", name);
				row.setValue("LevelProcess", name);
				row.setValue("LevelNumber", name);
				
				row.setValue("Description",job.getValue("Description"));
				// Document links the process itself, taken from the job's Process field, not the
				// job.
				row.setValue("Document", job.getValue("Process"));
				
				// Employees are sorted before their names are joined.
				employees.sort();
				row.setValue("Employee", employees);
				
				String employeeNames = convertCollectionToString(row, "Employee");
				row.setValue("EmployeeNames", new Value(employeeNames));
				
				
				row.setValue("From",job.getValue("BeginDatePlanning") );
				row.setValue("Till",job.getValue("EndDatePlanning") );
				
				row.setValue("ExternalEffordEstimatedTotalH",
					figures.data[TimeAndEffort.ExternalEffordEstimatedTotal]);
				row.setValue("ExternalEffordEstimatedH",
					figures.data[TimeAndEffort.ExternalEffordEstimated]);
				row.setValue("ExternalEffordCurrentH",
					figures.data[TimeAndEffort.ExternalEffordCurrent]);
				row.setValue("InternalEffordEstimatedTotalH",
					figures.data[TimeAndEffort.InternalEffordEstimatedTotal]);
				row.setValue("InternalEffordEstimatedH",
					figures.data[TimeAndEffort.InternalEffordEstimated]);
				row.setValue("InternalEffordCurrentH",
					figures.data[TimeAndEffort.InternalEffordCurrent]);

				//geplante Gesamtzeit
				row.setValue("TotalEstimatedTimeH", estimatedTime);
				
				//geplante Zeit
				row.setValue("EstimatedTimeH",
					figures.data[TimeAndEffort.EstimatedTime]);
				
				// EstimatedTimeTwoH is the sum over all jobs of the process, not only the filtered
				// ones.
				if (job.hasValue("EstimatedTimeTwo")) {
					row.setValue("EstimatedTimeTwoH",
							estimatedTimeTwo);
					row.setValue("EstimatedTimeTwoPd",
							estimatedTimeTwo/ workTimeDay);					
				}
								
				//Ist-Zeit
				row.setValue("ActualTimeH",
					figures.data[TimeAndEffort.CurrentTime]);
				row.setValue("DifferenceH",
					figures.data[TimeAndEffort.EstimatedTime]-figures.data[TimeAndEffort.CurrentTime]);

				row.setValue("InternalEffordDifferenceH",
					figures.data[TimeAndEffort.InternalEffordEstimated]
					-figures.data[TimeAndEffort.InternalEffordCurrent]);
				row.setValue("InternalEffordDifferencePd",
					 (figures.data[TimeAndEffort.InternalEffordEstimated]
					 -figures.data[TimeAndEffort.InternalEffordCurrent]) / workTimeDay);

				row.setValue("ExternalEffordDifferenceH",
					figures.data[TimeAndEffort.ExternalEffordEstimated]
					-figures.data[TimeAndEffort.ExternalEffordCurrent]);
				row.setValue("ExternalEffordDifferencePd",
					 (figures.data[TimeAndEffort.ExternalEffordEstimated]
					 -figures.data[TimeAndEffort.ExternalEffordCurrent]) / workTimeDay);
				
				row.setValue("EstimatedTimePd",
					figures.data[TimeAndEffort.EstimatedTime] / workTimeDay);
				row.setValue("TotalEstimatedTimePd",
					estimatedTime / workTimeDay);
				row.setValue("ActualTimePd",
					figures.data[TimeAndEffort.CurrentTime] / workTimeDay);
				row.setValue("DifferencePd",
					 (figures.data[TimeAndEffort.EstimatedTime]-figures.data[TimeAndEffort.CurrentTime])
					 / workTimeDay);
				row.setValue("Type", application.getCaption(
						"Document", "ProcessGroup"));				
				// JobActivity shows the merged status of all jobs in the process.
				row.setValue("JobActivity", processStatus.toString(application));
				
				if (showDeviationState) {
				
					// These values come from the loop above, which sets them whenever
					// showDeviationState is on and the query returned at least one job.
					row.setValue("TimeDeviationState1", new Value(processEndDeviationState1.toString(application)));
					row.setValue("TimeDeviationState2", new Value(processEndDeviationState2.toString(application)));
					row.setValue("PrognosedEarliestEnd", earliestJobEnd);
					row.setValue("PrognosedPlannedEnd",  plannedEnd);

					row.setValue("TimeDeviationPercent1", deviationPercentage1);
					row.setValue("TimeDeviationPercent2", deviationPercentage2);
				
				}
				
				row.setValue("ExternalEffordEstimatedTotalPd",
						figures.data[TimeAndEffort.ExternalEffordEstimatedTotal] / workTimeDay);
				row.setValue("ExternalEffordEstimatedPd",
					figures.data[TimeAndEffort.ExternalEffordEstimated] / workTimeDay);
				row.setValue("ExternalEffordCurrentPd",
					figures.data[TimeAndEffort.ExternalEffordCurrent] / workTimeDay);
				row.setValue("InternalEffordEstimatedTotalPd",
						figures.data[TimeAndEffort.InternalEffordEstimatedTotal] / workTimeDay);
				row.setValue("InternalEffordEstimatedPd",
					figures.data[TimeAndEffort.InternalEffordEstimated] / workTimeDay);
				row.setValue("InternalEffordCurrentPd",
					figures.data[TimeAndEffort.InternalEffordCurrent] / workTimeDay);

				//Feldnamen heißen leider irreführend Target, sind aber Planzahlen
				row.setValue("InternalCostTarget",
					figures.data[TimeAndEffort.InternalCostTarget]);
				row.setValue("InternalCostActual",
					figures.data[TimeAndEffort.InternalCostActual]);

				row.setValue("ExternalCostTarget",
					figures.data[TimeAndEffort.ExternalCostTarget]);
				row.setValue("ExternalCostActual",
					figures.data[TimeAndEffort.ExternalCostActual]);
				row.setValue("TotalCostTarget",
					figures.data[TimeAndEffort.CostTarget]);
				row.setValue("TotalCostActual",
					figures.data[TimeAndEffort.CostActual]);

				// Progress comes from the process entity, not from summing job rows; a state of
				// 0.4 gives CompletionGradeJobBased 40.
				JobDocument jobEntity = new JobDocument( job );
					de.norvovex.pmkernel.Process processEntity = jobEntity.getProcess();

					Progress progress = processEntity.findProgress(new Date(), timeTrackingCache);

					row.setValue("CompletionGradeJobBased" , progress.getState().doubleValue()*100.0);

					double timeToCompletion = progress.getTimeToCompletion();

					row.setValue("TimeToCompletionH", timeToCompletion);

					row.setValue("TimeToCompletionPd",
						timeToCompletion / workTimeDay);
				
				if (job.hasValue("Phase")) {
					row.setValue("Phase", job.getValue("Phase"));
					}
				
				// Occupation, like Phase, is taken from the representative job.
				row.setValue("Occupation", job.getValue("Occupation"));
				
				//Berechnung der Planabweichung
				double actualHours = figures.data[TimeAndEffort.CurrentTime];
				double estimatedHours = figures.data[TimeAndEffort.EstimatedTime];
				// The total ratio divides by the unfiltered estimatedTime sum.
				double totalEstimatedHours = estimatedTime;

				if (estimatedHours > 0) 
					row.setValue("RatioActualEstimated",
						actualHours / estimatedHours * 100.0);
				else 
					row.setValue("RatioActualEstimated", 0.0);
				if (totalEstimatedHours > 0) 
					row.setValue("RatioActualTotalEstimated",
						actualHours / totalEstimatedHours * 100.0);
				else 
					row.setValue("RatioActualTotalEstimated", 0.0);

				// Release heads and versions are merged from all jobs of the process.
				row.setValue("ReleaseHeads", releaseHeads);
				String releaseHeadNames = convertCollectionToString(row, "ReleaseHeads");
				row.setValue("ReleaseHeadNames", new Value(releaseHeadNames));
				
				row.setValue("ReleaseVersions", releaseVersions);
				String releaseVersionNames = convertCollectionToString(row, "ReleaseVersions");
				row.setValue("ReleaseVersionNames", new Value(releaseVersionNames));			
				
				//Alle abgeschlossen: Abweichung vom geplanten Ende in Arbeitstagen
				if (allClosed&&lastClosedDate!=null) {
					
					// State compares the last close with the planned end, in working days of the
					// calendar for the employee's Filiale. For example, 20 planned working days
					// and a close 2 working days late give 10; 3 days early give -15.
					DateTime jobBegin = job.dateTimeValue("BeginDatePlanning");
					DateTime jobEnd = job.dateTimeValue("EndDatePlanning");
					
					double estimatedDays = 0.0;
					
					double differenceDays = 0.0;
					
					try {
						Document employee = application.getDocument(
								job.documentLinkValue("Employee"));
					
						Calendar calendar = projectile.getCalendar(
								employee.stringValue("Filiale"));
					
						estimatedDays = calendar.getWorkingDays(
								jobBegin, jobEnd);
					
						DateTime beginDate = new DateTime(jobEnd);
						DateTime endDate = lastClosedDate;

						if (endDate != null) {
								
							//Vor dem geplanten Ende abgeschlossen
							if (beginDate.compare(endDate)>0) {
								
								endDate = beginDate;
								beginDate = lastClosedDate;
								
								// getWorkingDays is called with the earlier date first, and the
								// sign is restored afterwards.
								differenceDays = -(calendar.getWorkingDays(beginDate, endDate));
								}
							else {
							differenceDays = calendar.getWorkingDays(beginDate, endDate); }
							}					
					} /*  try */
					catch (AccessException ex) {
							// If the employee or the calendar cannot be read, estimatedDays stays
							// 0 and State is not set, but JobClosedDate still is.
							application.handleException(ex);
							}
					catch (DatastoreException ex) {
								application.handleException(ex);
							}
							
							if (estimatedDays > 0) {
							row.setValue("State", 
									new Value(differenceDays*100/estimatedDays));
							}
							
							row.setValue("JobClosedDate", lastClosedDate);
					}
			}
			// The figures are returned whether or not a row was written, so the project still sums
			// them.
			return figures;
		} catch (AccessException ex) {
			//nichts
		} catch (DatastoreException ex) {
			application.log(ex);
		}

		// After an error an empty accumulator is returned; its remaining time of 0 leaves the
		// parent's sum unchanged.
		return new TimeAndEffort();
		
	} /* end addProcessData */

	/**
	 * Appends one row for a milestone under a project. Inaccessible milestones are skipped
	 * silently and datastore errors are logged.
	 */
	private void addMilestoneData(CollectionDocument reportData, 
		 DocumentLink milestoneLink,
		int level,
		boolean showMilestones) {

		try {

				Document milestone = application.getDocument(milestoneLink);
				Collection deadlines = milestone.collectionValue("Deadlines");
			
			  DateTime date = milestone.dateValue("Date");
			  
			  DateTime actualBegin = null;
			  DateTime actualEnd = null;
			  
			  if (deadlines.size( ) > 0) {
			  	actualBegin = application.getDocument(deadlines.get(0).documentLinkValue())
			  			.dateTimeValue("MilestoneDate");
			  	actualEnd = application.getDocument(deadlines.get(deadlines.size( )-1).documentLinkValue())
			  			.dateTimeValue("MilestoneDate");
			  }
			  
			if (showMilestones) {
				Document row = application.createDocument(chartDocumentType);
				row.setValue("Key", reportData.size());
				row
					.setValue("Document", milestoneLink);
				reportData.addDocument(row);
				// HierarchyLevel equals the project level, while the text is indented one step
				// deeper, as for job rows.
				row.setValue("HierarchyLevel", level);
				String indent = StringUtils.repeat("  ", level + 1);
				row.setValue("LevelKey",
					indent
					+ milestone.stringValue("Milestone"));
				
				row.setValue("LevelNumber",
					indent
					+ milestone.stringValue("Number"));
				
					row.setValue("Description", milestone.getValue("Description"));

					// The milestone's Employee value is added to the row's empty Employee
					// collection so that its name can be joined below.
					row
						.collectionValue("Employee")
						.add(milestone.getValue("Employee"));
					
					String employeeName = convertCollectionToString(row, "Employee");
					row.setValue("EmployeeNames", new Value(employeeName));
					
					// From and Till are both the milestone date, a span of a single day.
					if (date != null) {
					row.setValue("From", date.getDateString());				
					row.setValue("Till", date.getDateString());
					}
				
					row.setValue("Type", application.getCaption(
						"Document", "Milestone"));
			} /*  if */
		} /*  try */
		    catch (AccessException ex) {
		      	//nichts
		    } 
		    catch (DatastoreException ex) {
		    	application.log(ex);
		    }
	} /*  addMilestoneData */

	/**
	 * Takes one job's figures and, when showJobs is set and the job passes the filter, appends a
	 * row for it. A job that is filtered out or cannot be read yields an empty accumulator, which
	 * adds zero hours and costs to the project sums.
	 */
	private TimeAndEffort addJobData(CollectionDocument reportData,
			 DocumentLink jobLink,
		int level, boolean showJobs, ComputationCache recalculateCache,
		TimeTrackingCache timeTrackingCache,
		 DateTime chartBegin,
		 DateTime chartEnd) {

		boolean showLine = false;
		try {

				Document job = application.getDocument(jobLink);
			TimeAndEffort figures = new TimeAndEffort();
			
			/**
			 * Relevante Jobfilterung bei Nutzung von Units oder Jobs;
			 * ohne diese Filter ist useUnitsOrJobs false und alle Jobs werden berücksichtigt
			 */
			if (useUnitsOrJobs && relevantJobsVector.contains(jobLink)) {
				
				figures = getTimeAndEffort(job, recalculateCache, chartBegin, chartEnd);
				showLine = true;				
			}
			else if (!useUnitsOrJobs) {
				
				figures = getTimeAndEffort(job, recalculateCache, chartBegin, chartEnd);
				showLine = true;	
			}

			// A job that passes the filter while showJobs is off still contributes its figures to
			// the project.
			if (showLine && showJobs) {
				Document row = application.createDocument(chartDocumentType);

				row.setValue("Key", reportData.size());
				row.setValue("Document", jobLink);
				reportData.addDocument(row);
				// As with processes, the caller passes the project level plus one, so the job's
				// HierarchyLevel equals its project's.
				row.setValue("HierarchyLevel", level -1);
				String indent = StringUtils.repeat("  ", level +1);
				row.setValue("LevelKey",
				indent + job.stringValue("Job"));

				// LevelNumber uses the job's Number when it is set, otherwise its Job value.
				String number = job.stringValue("Job");

				if ( job.hasValue("Number")
						&& !job.getValue( "Number" ).isNull()){
					number = job.stringValue("Number");

				}

				row.setValue("LevelNumber", indent + number);
				
				row.setValue("LevelProcess",
						indent + job.stringValue("ProcessNumber"));
				
					row.setValue("Description", job.getValue("Description"));
					row
						.collectionValue("Employee")
						.add(job.getValue("Employee"));
					
					String employeeName = convertCollectionToString(row, "Employee");
					row.setValue("EmployeeNames", new Value(employeeName));
					
					// Planned dates are written only when present, and only as date strings.
					if (!job.getValue("BeginDatePlanning").isNull())
					row.setValue("From",
						job.dateValue("BeginDatePlanning").getDateString());
					
					if (!job.getValue("EndDatePlanning").isNull())
					row.setValue("Till",
						job.dateValue("EndDatePlanning").getDateString());
					row.setValue("ExternalEffordEstimatedTotalH",
						figures.data[TimeAndEffort.ExternalEffordEstimatedTotal]);
					row.setValue("ExternalEffordEstimatedH",
						figures.data[TimeAndEffort.ExternalEffordEstimated]);
					row.setValue("ExternalEffordCurrentH",
						figures.data[TimeAndEffort.ExternalEffordCurrent]);
					row.setValue("InternalEffordEstimatedTotalH",
						figures.data[TimeAndEffort.InternalEffordEstimatedTotal]);
					row.setValue("InternalEffordEstimatedH",
						figures.data[TimeAndEffort.InternalEffordEstimated]);
					row.setValue("InternalEffordCurrentH",
						figures.data[TimeAndEffort.InternalEffordCurrent]);

					//geplante Gesamtzeit
					row.setValue("TotalEstimatedTimeH", 
						job.doubleValue("EstimatedTime"));
					//geplante Zeit
					row.setValue("EstimatedTimeH",
						figures.data[TimeAndEffort.EstimatedTime]);
					//Ist-Zeit
					row.setValue("ActualTimeH",
						figures.data[TimeAndEffort.CurrentTime]);
					row.setValue("DifferenceH",
						figures.data[TimeAndEffort.EstimatedTime]-figures.data[TimeAndEffort.CurrentTime]);

					row.setValue("InternalEffordDifferenceH",
						figures.data[TimeAndEffort.InternalEffordEstimated]
						-figures.data[TimeAndEffort.InternalEffordCurrent]);
					row.setValue("InternalEffordDifferencePd",
						 (figures.data[TimeAndEffort.InternalEffordEstimated]
						 -figures.data[TimeAndEffort.InternalEffordCurrent]) / workTimeDay);

					row.setValue("ExternalEffordDifferenceH",
						figures.data[TimeAndEffort.ExternalEffordEstimated]
						-figures.data[TimeAndEffort.ExternalEffordCurrent]);
					row.setValue("ExternalEffordDifferencePd",
						 (figures.data[TimeAndEffort.ExternalEffordEstimated]
						 -figures.data[TimeAndEffort.ExternalEffordCurrent]) / workTimeDay);
					
					row.setValue("EstimatedTimePd",
						figures.data[TimeAndEffort.EstimatedTime] / workTimeDay);
					if (job.hasValue("EstimatedTimeTwo") && !job.getValue("EstimatedTimeTwo").isNull()) {
						row.setValue("EstimatedTimeTwoH", job.doubleValue("EstimatedTimeTwo"));
						row.setValue("EstimatedTimeTwoPd", job.doubleValue("EstimatedTimeTwo")/ workTimeDay);					
					}					 
					// TotalEstimatedTimePd uses the job's full EstimatedTime, while
					// EstimatedTimePd uses only the part that falls into the chart window.
					row.setValue("TotalEstimatedTimePd",
							job.doubleValue("EstimatedTime") / workTimeDay);					
					row.setValue("ActualTimePd",
						figures.data[TimeAndEffort.CurrentTime] / workTimeDay);
					row.setValue("DifferencePd",
						(figures.data[TimeAndEffort.EstimatedTime]
							-figures.data[TimeAndEffort.CurrentTime])
						/ workTimeDay);
					row.setValue("ExternalEffordEstimatedTotalPd",
							figures.data[TimeAndEffort.ExternalEffordEstimatedTotal] / workTimeDay);
					row.setValue("ExternalEffordEstimatedPd",
						figures.data[TimeAndEffort.ExternalEffordEstimated] / workTimeDay);
					row.setValue("ExternalEffordCurrentPd",
						figures.data[TimeAndEffort.ExternalEffordCurrent] / workTimeDay);
					row.setValue("InternalEffordEstimatedTotalPd",
							figures.data[TimeAndEffort.InternalEffordEstimatedTotal] / workTimeDay);
					row.setValue("InternalEffordEstimatedPd",
						figures.data[TimeAndEffort.InternalEffordEstimated] / workTimeDay);
					row.setValue("InternalEffordCurrentPd",
						figures.data[TimeAndEffort.InternalEffordCurrent] / workTimeDay);
					//Feldnamen heißen leider irreführend Target, sind aber Planzahlen
					
					row.setValue("InternalCostTarget",
						figures.data[TimeAndEffort.InternalCostTarget]);
					row.setValue("InternalCostActual",
						figures.data[TimeAndEffort.InternalCostActual]);

					row.setValue("ExternalCostTarget",
						figures.data[TimeAndEffort.ExternalCostTarget]);
					row.setValue("ExternalCostActual",
						figures.data[TimeAndEffort.ExternalCostActual]);
					row.setValue("TotalCostTarget",
						figures.data[TimeAndEffort.CostTarget]);
					row.setValue("TotalCostActual",
						figures.data[TimeAndEffort.CostActual]);

					JobDocument jobEntity = new JobDocument( job );

					// The TimeToCompletion columns on job rows come from findProgress with the
					// shared cache, not from the figures' own timeToCompletion.
					Progress progress = jobEntity.findProgress(new Date(), timeTrackingCache);

					row.setValue("CompletionGradeJobBased" , progress.getState().doubleValue()*100.0);

					double timeToCompletion = progress.getTimeToCompletion();

					row.setValue("TimeToCompletionH", timeToCompletion);

					row.setValue("TimeToCompletionPd",
						timeToCompletion / workTimeDay);


				row.setValue("Type", application.getCaption(
						"Document", "Job"));

					if (job.hasValue("Phase")) {
						row.setValue("Phase", job.getValue("Phase"));
					}				
					row.setValue("Occupation", job.getValue("Occupation"));
					
					// JobClosedDate is set only for closed jobs.
					if (figures.jobClosedDate!=null) { 
						row.setValue("JobClosedDate", figures.jobClosedDate.getDateString()); } 
					
					row.setValue("JobActivity", figures.jobActivity);
					
					//Gehalt aus den Mitarbeiter-Verträgen
					row.setValue("EmployeeSalary", figures.employeeSalary);
					
					//Berechnung der Planabweichung
					double actualHours = figures.data[TimeAndEffort.CurrentTime];
					double estimatedHours = figures.data[TimeAndEffort.EstimatedTime];
					double totalEstimatedHours = job.doubleValue("EstimatedTime");

					if (estimatedHours > 0) 
						row.setValue("RatioActualEstimated",
							actualHours / estimatedHours * 100.0);
					else 
						row.setValue("RatioActualEstimated", 0.0);
					
					if (totalEstimatedHours > 0) 
						row.setValue("RatioActualTotalEstimated",
							actualHours / totalEstimatedHours * 100.0);
					else 
						row.setValue("RatioActualTotalEstimated", 0.0);

					if (job.hasValue("Release") 
							&& !job.getValue("Release").isNull()) {
						row.setValue("Release", job.getValue("Release"));
					}

					if (job.hasValue("ReleaseHeads")) {
						row.setValue("ReleaseHeads", job.getValue("ReleaseHeads"));
						String releaseHeadNames = convertCollectionToString(row, "ReleaseHeads");
						row.setValue("ReleaseHeadNames", new Value(releaseHeadNames));
					}
					
					if (job.hasValue("ReleaseVersions")) {
						row.setValue("ReleaseVersions", job.getValue("ReleaseVersions"));
						String releaseVersionNames = convertCollectionToString(row, "ReleaseVersions");
						row.setValue("ReleaseVersionNames", new Value(releaseVersionNames));

					}	
					
					// Only closed jobs get a State, the day difference computed by the project Job
					// helper.
					if (!job.getValue("Closed").isNull()) {
						de.norvovex.project.Job jobUtil = new de.norvovex.project.Job(job);
						row.setValue("State", new Value(jobUtil.getDayDifference()));
					}
					
					if (showDeviationState) {
									
						// Unlike process rows, job rows show this single job's deviation values
						// directly.
						JobEndDeviations deviations = jobEntity.findJobEndDeviations(new java.util.Date(), timeTrackingCache);
						
						double dev1 = deviations.getEarliestDeviation();
						double dev2 = deviations.getPlannedDeviation();
						
						JobEndDeviationStatus jobEndDeviationState1 = JobEndDeviationStatus.getStatusForPercent(
								dev1, projectile);
						
						JobEndDeviationStatus jobEndDeviationState2 = JobEndDeviationStatus.getStatusForPercent(
								dev2, projectile);
						
						row.setValue("TimeDeviationState1", new Value(jobEndDeviationState1.toString(application)));
						row.setValue("TimeDeviationState2", new Value(jobEndDeviationState2.toString(application)));
					
						DateTime earliestJobEnd = new DateTime(deviations.getEarliestEnd());
						DateTime plannedEnd = new DateTime(deviations.getPlannedEnd());
						
						double deviationPercentage1 = dev1;
						double deviationPercentage2 = dev2;
						
						row.setValue("PrognosedEarliestEnd", earliestJobEnd);
						row.setValue("PrognosedPlannedEnd",  plannedEnd);

						row.setValue("TimeDeviationPercent1", deviationPercentage1);
						row.setValue("TimeDeviationPercent2", deviationPercentage2);
					}
			  } /*  if */
			return figures;
		} catch (AccessException ex) {
			//nichts
		} catch (DatastoreException ex) {
			application.log(ex);
		}

	return new TimeAndEffort();
	} /*  addJobData */

	/**
	 * Returns the earliest TimeTracking Date over the project's jobs, or null when the project has
	 * no jobs or none of them has a tracking.
	 */
	private DateTime getActualProjectBegin(Document project) {
		CollectionDocument allJobs = new de.norvovex.project.Project(project).getJobs(false, false);

		if (allJobs.getDocumentCount() == 0)
			return null;

		// A single job needs only one query, sorted by Date and limited to one result.
		if (allJobs.getDocumentCount() == 1) {
			Query q = new Query();
			q.setDocumentType("TimeTracking");
			q.add(
				Query.exp("Job", "=",
				allJobs.getDocument(0).getValue("Job")));

			Sorting s = new Sorting(application);
			s.sort("Date", true);
			q.setSorting(s);
			q.setSpecialProperty("MaxResultSize",
				new Value(1));

			CollectionDocument tts = application.performQuery(q);

			if (tts.getDocumentCount() == 0)
				return null;

			return tts.getDocument(0).dateTimeValue("Date");
		}
		else {
			Vector queryPackages = new Vector();
			Vector actualQueryPackage = new Vector();

			// Expressions are grouped into packages of maxPackageSize; with a limit of 3 and 7
			// jobs, the packages hold 3, 3 and 1 expressions.
			for (int j = 0; j < allJobs.getDocumentCount(); j++) {
				Document job = allJobs.getDocument(j);
				actualQueryPackage.addElement(
					Query.exp("Job", "=",
					job.getValue("Job")));

				if (actualQueryPackage.size() == maxPackageSize) {
					QueryExpression[] expressions = new QueryExpression[maxPackageSize];

					for (int i = 0; i < maxPackageSize; i++) {
						expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
					}

					queryPackages.addElement(
						new QueryExpression(false, expressions));
					actualQueryPackage = new Vector();
				}
			}

			if (actualQueryPackage.size() != 0) {
				// A lone remaining expression is used as it is instead of being wrapped in a
				// combined expression.
				if (actualQueryPackage.size() == 1) {
					queryPackages.addElement(actualQueryPackage.elementAt(0));
				}
				else {
					QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

					for (int i = 0; i < actualQueryPackage.size(); i++) {
						expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
					}

					queryPackages.addElement(
						new QueryExpression(false, expressions));
				}
			}

			DateTime first = null;

			// Each package is queried for its first tracking, and the earliest of these across all
			// packages is kept.
			for (int i = 0; i < queryPackages.size(); i++) {
				Query q = new Query();
				q.setDocumentType("TimeTracking");
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
				q.add((QueryExpression)queryPackages.elementAt(i));

				Sorting s = new Sorting(application);
				s.sort("Date", true);
				q.setSorting(s);
				q.setSpecialProperty("MaxResultSize",
					new Value(1));

				CollectionDocument tts = application.performQuery(q);

				if (tts.getDocumentCount() == 0)
					continue;

				if (first == null)
					first = tts.getDocument(0).dateTimeValue("Date");
				else {
					DateTime actual = tts.getDocument(0).dateTimeValue("Date");

					if (first.compare(actual) > 0)
						first = actual;
				}
			} /*  for */

			return first;
		}
	} /* end getActualProjectBegin */

	/**
	 * Only projects whose Active value is ClosedLive get an end; otherwise the result is null. The
	 * end is the Closed value of the first job returned when the project's jobs are sorted on
	 * Closed with the flag false and limited to one result.
	 */
	private DateTime getActualProjectEnd(Document project) {
		if (!project.stringValue("Active").equals("ClosedLive"))
			return null;

		Query q = new Query();
		q.setDocumentType("Job");
		q.add(
			Query.exp("Project", "=",
			new Value(new DocumentLink(project))));
		q.add(Query.exp("Closed", "!=", new Value((byte)5)));

		Sorting s = new Sorting(application);
		s.sort("Closed", false);
		q.setSorting(s);
		q.setSpecialProperty("MaxResultSize",
			new Value(1));

		CollectionDocument jobs = application.performQuery(q);

		if (jobs.getDocumentCount() == 0)
			return null;

		return jobs.getDocument(0).dateTimeValue("Closed");
	} /*  getActualProjectEnd(Document project) */

	/**
	 * Sums the actual hours of a project's jobs and of all its subprojects recursively, keeping
	 * the total per project in projectTimes. The memo key ignores chartBegin and chartEnd.
	 */
	private double currentProjectTime(Document project, 
		DateTime chartBegin,
		DateTime chartEnd) {
		double acProjectTime = 0;
		CollectionDocument subProjects = (new de.norvovex.project.Project(
			project)).getSubprojects(false, true);

		// The memo check comes after the subproject list is loaded, so a cached project still
		// costs that load.
		if (projectTimes.get(project.stringValue("Project")) != null)
			return ((Double)projectTimes.get(project.stringValue("Project"))).doubleValue();

		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			acProjectTime += currentProjectTime(subProjects.getDocument(i),
				chartBegin, chartEnd);
		}

		CollectionDocument jobs = (new de.norvovex.project.Project(project)).getJobs(false,
			true);

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			acProjectTime += getCurrentTime(jobs.getDocument(i), chartBegin, chartEnd);
		}

		projectTimes.put(project.stringValue("Project"),
			new Double(acProjectTime));

		return acProjectTime;
	} /*  currentProjectTime(Document project) */

	private double getCurrentTime(Document job,
		 DateTime chartBegin,
		 DateTime chartEnd) {
		// Without a chart window, the job's ActualTime field is used. With one, Time is summed
		// over the TimeTracking documents whose Date lies in the window, bounds included.
		if (jobTimes.get(job.stringValue("Job")) != null)
			return ((Double)jobTimes.get(job.stringValue("Job"))).doubleValue();

		double acTime = 0;

		if (chartBegin == null && chartEnd == null)
			acTime = job.doubleValue("ActualTime");
		else {
			Query e = new Query();
			e.setAccessControl(false);
			e.setDocumentType("TimeTracking");
			e.add(
				Query.exp("Job", "=",
				job.getValue("Job")));
			e.setSpecialProperty("SQL_LoadAll", new Value(true));

			if (chartBegin != null) {
				e.add(Query.exp("Date", ">=",
				new Value(chartBegin)));
			}

			if (chartEnd != null) {
				e.add(Query.exp("Date", "<=",
				new Value(chartEnd)));
			}

			CollectionDocument actualEstimatedTime = application.performQuery(e);

			for (int i = 0; i < actualEstimatedTime.getDocumentCount(); i++) {
				Document a = actualEstimatedTime.getDocument(i);
				acTime += a.doubleValue("Time");
			}
		}

		// A job without trackings is cached as 0.0 as well, so it is not queried again.
		jobTimes.put(job.stringValue("Job"), new Double(acTime));

		return acTime;
	} /*  getCurrentTime(Document job) */

	/*
	 * Ermittlung der geplanten Zeit für den angegebenen Zeitraum
	 */
	private double getEstimatedTime(double estimatedTime, DateTime planBegin,
		DateTime planEnd,  DocumentLink employeeLink,
		 DateTime chartBegin,  DateTime chartEnd)
		throws DatastoreException {
		// The interval is the plan period clipped to the chart window; a missing window bound
		// leaves that side unclipped.
		DateTime intervalStart = new DateTime(planBegin);

		if (chartBegin != null && intervalStart.compare(chartBegin) < 0) {
			intervalStart = new DateTime(chartBegin);
		}

		DateTime intervalEnd = new DateTime(planEnd);

		if (chartEnd != null && intervalEnd.compare(chartEnd) > 0) {
			intervalEnd = new DateTime(chartEnd);
		}

		// One day is added so that the interval's last day counts, matching the plan-end handling
		// below.
		intervalEnd.add(GregorianCalendar.DATE, 1);

		employeeLink.setAccessControl(false);

		try {
			Document employee = application.getDocument(employeeLink);
			Calendar calendar = projectile.getCalendar(employee.stringValue(
				"Filiale"));

			// Planende inklusive des letzten Tages
			DateTime planEndCalculation = new DateTime(planEnd);
			 
			planEndCalculation.add(GregorianCalendar.DATE, 1);
			double planDays = calendar.getWorkingDays(planBegin, planEndCalculation);

			double intervalDays = calendar.getWorkingDays(intervalStart, intervalEnd);

			// No overlap between plan and window yields 0 hours.
			if (intervalDays <= 0)
				return 0;

			// For example, a 40-hour plan over 10 working days with 5 of them inside the window
			// gives 5 / 10 * 40 = 20 hours.
			return (intervalDays / planDays) * estimatedTime;
		} /*  try */
		catch (AccessException ex) {
			// If the employee cannot be read, the job counts no planned hours.
			return 0;
		}
	} /*  getEstimatedTime */

	/**
	 * Computes one job's figures: planned hours prorated to the window, actual hours, remaining
	 * time, state, status text, closed date and salary text, plus costs when calculateCosts is
	 * set. Effort and cost go into the external or the internal slots of TimeAndEffort, depending
	 * on the employee's status.
	 */
	private TimeAndEffort getTimeAndEffort(Document job, 
		ComputationCache recalculateCache,
		 DateTime chartBegin,
		 DateTime chartEnd)
		throws DatastoreException {
		counter++;
		
		boolean effortExternal = false;
		Document employee = null;
		
		DocumentLink employeeLink = job.documentLinkValue("Employee");
		employeeLink.setAccessControl(false);
		
		try {
			employee = application.getDocument(employeeLink);
			// Freelancer, External and AbstractExternal count as external. Any other status, or an
			// employee that cannot be read, counts as internal.
			if (employee.stringValue("Status").equals("Freelancer")
			|| employee.stringValue("Status").equals("External") ||
			employee.stringValue("Status").equals("AbstractExternal") )
				effortExternal = true;
		} catch (AccessException ex) {}

		// Planned hours are prorated to the chart window by getEstimatedTime.
		double estimatedTime = getEstimatedTime(job.doubleValue("EstimatedTime"),
				job.dateTimeValue("BeginDatePlanning"),
				job.dateTimeValue("EndDatePlanning"),
				job.documentLinkValue("Employee"), chartBegin, chartEnd);

		double currentTime = 0;
		Double timeToCompletion = null;
		Double state = null;
		DateTime jobClosedDate = null;
		
		if (!job.getValue("Closed").isNull()) {
			jobClosedDate = job.dateValue("Closed");
			}
		
		DateTime today = new DateTime();
		
		//Wird immer berechnet, egal ob als Spalte angefordert
		JobStatus jobStatus = new JobDocument(job).getStatus( today.getTime());
		
		String jobActivity = jobStatus.toString(application);
		
		String employeeSalary = "";

		String contractSalaries = "";
			
		// The salary text starts from the employee's Salary. With both planned dates, salaries of
		// contracts overlapping the job are collected instead; without them, the salary of the
		// current or next contract is used.
		if (calculateCosts && employee != null) {
			//Zunächst das Gehalt, das im Mitarbeiter hinterlegt ist
			if (!employee.getValue("Salary").isNull()) {
				employeeSalary = 
					StringUtils.printPrecision(
							employee.doubleValue("Salary"), 2);
				}
						
			Employee employeeUtil = new Employee(employee);
			
			DateTime jobBegin = new DateTime();
			DateTime jobEnd = new DateTime();
			
			if (!job.getValue("BeginDatePlanning").isNull() && !job.getValue("EndDatePlanning").isNull()) {
				jobBegin = job.dateValue("BeginDatePlanning");
				jobEnd = job.dateValue("EndDatePlanning");
				Collection contracts = employee.collectionValue("Contracts");
				//Schleifenzähler
				for (int contractIndex = 0; contractIndex < contracts.size(); contractIndex++) {
					// Contracts that cannot be loaded are logged and skipped.
					DocumentLink contractLink = contracts.get(contractIndex).documentLinkValue();
					contractLink.setAccessControl(false);
					Document contractDoc = null;
					try {
						contractDoc = application.getDocument(contractLink);
						} 
					catch (AccessException ex) {
						application.log(ex);
					} catch (DataNotFoundException ex) {
						application.log(ex);
						}
					//Wenn Arbeitsvertrag gefunden
					if (contractDoc != null) {
						DateTime contractBegin = null;
						DateTime contractEnd = null;
						String contractSalary = "";
				
						if (!contractDoc.getValue("ContractBegin").isNull()) {
							contractBegin = contractDoc.dateValue("ContractBegin");
							}
				
						if (!contractDoc.getValue("ContractEnd").isNull()) {
							contractEnd = contractDoc.dateValue("ContractEnd");
							}
				
						if (!contractDoc.getValue("Salary").isNull()) {
							contractSalary = StringUtils.printPrecision(contractDoc.doubleValue("Salary"), 2);
							}
				
						if (!contractSalary.equals("")) {
							// A contract without an end counts when it begins on or before the
							// planned job end.
							if (contractBegin != null && contractEnd == null) {
								if ((contractBegin.compare(jobEnd)) <= 0.0d) {
									if (contractSalaries.equals("")) {
										contractSalaries = contractSalary;
										}
									else {
										contractSalaries =contractSalaries+"; "+ contractSalary;
										}
									} //Vertrag im Zeitraum
							} //Kein Ende-Datum im Vertrag
							else if (contractBegin != null && contractEnd != null) {								
								// A contract with both dates matches when it spans the job end,
								// spans the job begin, spans the whole job, or lies wholly inside
								// the job period.
								// Matching salaries are joined with "; ", for example "3000.00;
								// 3200.00".
								if (((contractEnd.compare(jobEnd)>= 0.0d)&&(contractBegin.compare(jobEnd)<= 0.0d))
								  ||((contractEnd.compare(jobBegin)>= 0.0d)&&(contractBegin.compare(jobBegin)<= 0.0d))
								  ||((contractEnd.compare(jobEnd)>= 0.0d)&&(contractBegin.compare(jobBegin)<= 0.0d))
								  ||((contractBegin.compare(jobBegin)>= 0.0d)&&(contractEnd.compare(jobEnd)<= 0.0d))) {
									if (contractBegin.compare(jobEnd)<= 0.0d) {
										if (contractSalaries.equals("")) {
											contractSalaries = contractSalary;
											}
										else {
											contractSalaries =contractSalaries+"; "+contractSalary;
											}	
										}
									}			
								}									
							} //Es gibt einen Vertrag und ein Gehalt
						} //Vertrag muss existieren
					} //alle Arbeitsverträge
				} /* Planungszeitraum des Jobs vorhanden */
			else {
				
				//Ermitteln des aktuellen Arbeitsvertrages
				Document currentContract = employeeUtil.getContract(today);
				
				if (currentContract == null) {
					//wenn kein aktueller gefunden wurde, Ermittlung des nächst-gelegenen Vertrages
					currentContract = employeeUtil.getContractAfter(today);
					}
				
				//Gehalt des gefundenen Vertrags
				if (currentContract != null) {
					employeeSalary =
						StringUtils.printPrecision(currentContract.doubleValue("Salary"), 2);
					}
			 	}	
			}			

		//Gehälter aus den Verträgen haben Vorrang
		if (!contractSalaries.equals("")) {
			employeeSalary = contractSalaries;
			}
		
		// Without a window, the job's own ActualTime, State and TimeToCompletion are used.
		if (chartBegin == null && chartEnd == null) {
			currentTime = job.doubleValue("ActualTime");

			if (!job.getValue("State").isNull())
				state = new Double(job.doubleValue("State"));

			if (!job.getValue("TimeToCompletion").isNull())
				timeToCompletion = new Double(job.doubleValue("TimeToCompletion"));
		}
		else {
			// With a window, trackings up to chartEnd are read in Date order. Time and State count
			// only from chartBegin on, but TimeToCompletion comes from the last tracking that has
			// one, even if it lies before chartBegin.
			Query q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("TimeTracking");
			q.add(
				Query.exp("Job", "=",
				job.getValue("Job")));
			q.setSpecialProperty("SQL_LoadAll", new Value(true));

			if (chartEnd != null) {
				q.add(Query.exp("Date", "<=",
				new Value(chartEnd)));
			}

			Sorting s = new Sorting(application);
			s.sort("Date", true);
			q.setSorting(s);

			CollectionDocument tts = application.performQuery(q);

			for (int i = 0; i < tts.getDocumentCount(); i++) {
				Document tt = tts.getDocument(i);

				if ((chartBegin == null)
						|| (tt.dateValue("Date").compare(chartBegin) >= 0)) {
					currentTime += tt.doubleValue("Time");

					if (!tt.getValue("State").isNull())
						state = new Double(tt.doubleValue("State"));
				}

				if (!tt.getValue("TimeToCompletion")
						.isNull()) {
					timeToCompletion = new Double(tt.doubleValue("TimeToCompletion"));
				}
			} /*  for */
		} /*  else */
		// A negative remaining time is shown as 0.
		if (timeToCompletion != null && timeToCompletion.doubleValue() < 0)
			timeToCompletion = new Double(0);

		/*  Kalkulation */
		de.norvovex.project.Job jobUtil = new de.norvovex.project.Job(job);
		
		double hourlyPriceInternal = 0.0;
		
		// Without calculateCosts the price stays 0, so every cost below is 0.
		if (calculateCosts) {
			hourlyPriceInternal= jobUtil.getPricingInformationInternal(recalculateCache).getHourlyPriceInternalPartial(new DateTime(),  recalculateCache).doubleValue();
			}
		
		// For example, with 40 planned hours, 20 of them in the window, 15 actual and a price of
		// 50, an external job gets ExternalEffordEstimatedTotal 40, ExternalEffordEstimated 20,
		// ExternalEffordCurrent 15, ExternalCostTarget 1000, ExternalCostActual 750, CostTarget
		// 2000 and CostActual 750, with all internal slots 0. The internal branch fills the
		// internal slots the same way and leaves the external ones 0.
		if (effortExternal) 
			return new TimeAndEffort(job.doubleValue("EstimatedTime"), estimatedTime,
				currentTime, estimatedTime * hourlyPriceInternal, currentTime * hourlyPriceInternal, // auch * 0, wenn kein Preis
																						// vorhanden
			0, 0, 0, 0, 0, currentTime,
				estimatedTime, job.doubleValue("EstimatedTime") * hourlyPriceInternal,
				 currentTime * hourlyPriceInternal, timeToCompletion, state, jobActivity, jobClosedDate, 
				 employeeSalary);
		else
			return new TimeAndEffort(0, 0, 0, 0, 0,
				job.doubleValue("EstimatedTime"), estimatedTime,
				currentTime, estimatedTime * hourlyPriceInternal,  currentTime * hourlyPriceInternal, currentTime, estimatedTime,
				job.doubleValue("EstimatedTime") * hourlyPriceInternal,  currentTime * hourlyPriceInternal, timeToCompletion,
				state, jobActivity, jobClosedDate, employeeSalary);
	}

	/**
	 * Accumulator for the figures of a job or a group. It holds 14 sums addressed by the index
	 * constants below, plus a single job's remaining time, state, status text, closed date and
	 * salary text.
	 */
	public class TimeAndEffort {
		/**
		 * Indexes into data. A row's Pd values are these hour sums divided by workTimeDay.
		 */
		public static final int ExternalEffordEstimatedTotal = 0;
		public static final int ExternalEffordEstimated = 1;
		public static final int ExternalEffordCurrent = 2;
		public static final int ExternalCostTarget = 3;
		public static final int ExternalCostActual = 4;
		public static final int InternalEffordEstimatedTotal = 5;
		public static final int InternalEffordEstimated = 6;
		public static final int InternalEffordCurrent = 7;
		public static final int InternalCostTarget = 8;
		public static final int InternalCostActual = 9;
		public static final int CurrentTime = 10;
		public static final int EstimatedTime = 11;
		public static final int CostTarget = 12;
		public static final int CostActual = 13;
		/**
		 * The loops in the copy constructor and in add assume exactly 14 entries.
		 */
		public double[] data = new double[14];

		public Double state;
		public Double timeToCompletion;
		public String jobActivity;
		public DateTime jobClosedDate;
		public String employeeSalary;

		public TimeAndEffort(double externalEffordEstimatedTotal,  
			double externalEffordEstimated, 
			double externalEffordCurrent, 
			double externalCostTarget, 
			double externalCostActual, 
			double internalEffordEstimatedTotal, 
			double internalEffordEstimated, 
			double internalEffordCurrent, 
			double internalCostTarget, 
			double internalCostActual, 
			double currentTime, 
			double estimatedTime, 
			double targetCost, double actualCost, 
			 Double timeToCompletion, 
			 Double state, 
			 String jobActivity, 
			 DateTime jobClosedDate,
			 String employeeSalary) {
			data[ExternalEffordEstimatedTotal] = externalEffordEstimatedTotal;
			data[ExternalEffordEstimated] = externalEffordEstimated;
			data[ExternalEffordCurrent] = externalEffordCurrent;
			data[ExternalCostTarget] = externalCostTarget;
			data[ExternalCostActual] = externalCostActual;
			data[InternalEffordEstimatedTotal] = internalEffordEstimatedTotal;
			data[InternalEffordEstimated] = internalEffordEstimated;
			data[InternalEffordCurrent] = internalEffordCurrent;
			data[InternalCostTarget] = internalCostTarget;
			data[InternalCostActual] = internalCostActual;
			data[CurrentTime] = currentTime;
			data[EstimatedTime] = estimatedTime;
			data[CostTarget] = targetCost;
			data[CostActual] = actualCost;
			this.timeToCompletion = timeToCompletion;
			this.state = state;
			this.jobActivity = jobActivity;
			this.jobClosedDate = jobClosedDate;
			this.employeeSalary = employeeSalary;
		}

		/**
		 * Copies the sums, state and remaining time; jobActivity, jobClosedDate and employeeSalary
		 * are not carried over.
		 */
		public TimeAndEffort(TimeAndEffort original) {
			for (int i = 0; i < 14; i++)
				data[i] += original.data[i];

			if (original.state != null)
				state = new Double(original.state.doubleValue());

			if (original.timeToCompletion != null) {
				timeToCompletion = new Double(original.timeToCompletion.doubleValue());
			}
		}

		/**
		 * An empty accumulator starts with remaining time 0, so that remaining times can be summed
		 * into it, and with state null.
		 */
		public TimeAndEffort() {
			timeToCompletion = new Double(0);
		}

		/**
		 * Adds all 14 sums. The remaining time becomes null as soon as one added value lacks it
		 * and then stays null. state is only ever cleared here, never taken from other.
		 */
		public void add(TimeAndEffort other) {
			for (int i = 0; i < 14; i++)
				data[i] += other.data[i];

			if (timeToCompletion != null) {
				if (other.timeToCompletion == null)
					timeToCompletion = null;
				else
					timeToCompletion = new Double(timeToCompletion.doubleValue() 
					+ other.timeToCompletion.doubleValue());
			}

			if (other.state == null)
				state = null;
		}

		/**
		 * Cost entries are left out of this text.
		 */
		public String toString() {
			return "EET=" +  data[ExternalEffordEstimatedTotal] + ", " + "EE=" + 
			data[ExternalEffordEstimated] + ", " + "EC=" + data[ExternalEffordCurrent] + ", " + 
			"IET=" + data[InternalEffordEstimatedTotal] + ", " + "IE=" + 
			data[InternalEffordEstimated] + ", " + "IC=" + data[InternalEffordCurrent] + ", " + 
			"C=" + data[CurrentTime] + ", " + "E=" + data[EstimatedTime] + ", " + "TTC=" + 
			timeToCompletion + ", " + "S=" + state;
		}
	} /* TimeAndEffort */

	@Override
	public void registerChart() {
		// Registers this class as a GanttChart implementation under the row document type.
		ChartRegistry.registerChart("GanttChart", chartDocumentType, getClass());
	}

	@Override
	public byte getType() {		
		return 2;
	}

	@Override
	public Document[] createReportSamples() {
		// A single empty row document serves as the report sample.
		Document[] samples = new Document[1];
		
		samples[0] = application.create(chartDocumentType);
		
		return samples;
	}


	/**
	 * Konvertierung von DocumentCollections in Strings 
	 */
	private String convertCollectionToString(Document document, String field) {
		// Joins the display names of the linked documents with ", ", so X and Y give "X, Y". A
		// null document or an absent field gives an empty string.
		String result = "";
		
		if (document == null) return result;
		
		// Documents are loaded through the row's own application, which shadows the field here.
		Application application = document.getApplication();
		
		if (!document.hasValue(field)) return result;
		
		Collection collection = document.collectionValue(field);

		for (int i=0; i<collection.size(); i++) {
			
			
			DocumentLink link = collection.get(i).documentLinkValue();
			// Entries that cannot be loaded go to handleException and are left out of the text.
			link.setAccessControl(false);
			Document collectionEntryDoc = null;
			try {
				collectionEntryDoc = application.getDocument(link);
			} 
			catch (AccessException ex) {
				application.handleException(ex);
			} 
			catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			
			if (collectionEntryDoc != null) {	
				if (result.equals("")) { result = collectionEntryDoc.getDisplayName(false); }
				else { result = result + ", " + collectionEntryDoc.getDisplayName(false); }
				}	
			}
		return result;
	}
	
} /* end GanttTable */
