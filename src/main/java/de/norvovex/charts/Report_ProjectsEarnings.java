/*
 * Builds a downloadable report with one line per top-level project, showing its status, first
 * manager, planned time span, customer and first product, sales person, latest-sorted offer date,
 * earnings and planned effort in person days. evaluate takes projects from the chart input filter,
 * or queries all root projects when the filter yields none, and turns them into "ProjectsEarnings"
 * documents via fillReportDocuments. It then loads the stored report definition, picks the output
 * format and writes the files. The one-argument constructor registers the line template through
 * createTemplate, so that template exists before any lines are created. A per-call cache in
 * fillReportDocuments lets getHoursPerDay look up each employee's daily working hours only once.
 */
package de.norvovex.charts;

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
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * Prints a report about the top level projects with their earnings, planned effort
 * and some project-specific data like customer, product and offer date.
 * 
 *
 */
public class Report_ProjectsEarnings extends AbstractReportBasedChart {

	/**
	 * Document type of the generated report lines and of the template registered by createTemplate
	 * and returned by getTemplateName.
	 */
	private final static String chartDocumentType = "ProjectsEarnings";
	/**
	 * This class's own reference to the application; it hides the inherited one and is set only by
	 * the one-argument constructor, so the registry constructor leaves it null.
	 */
	private Application application;

	/**
	 * Default constructor for the chart registy.
	 */
	public Report_ProjectsEarnings() {
		// Leaves application unset and creates no template; registerChart does not need either.
		super();
	}

	/**
	 * Default constructor.
	 * 
	 * @param application
	 */
	public Report_ProjectsEarnings(Application application) {
		super(application, "Report_ProjectsEarnings");
		this.application = application;
		// Must run after the field is assigned, because createTemplate reads the template
		// container through application.
		createTemplate();
	}

	/**
	 * Generates the report
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		// Get necessary resources
		Projectile projectile       = (Projectile)application.getComponentOfType(Projectile.class);
		// The cache is handed to every Job price lookup in fillReportDocuments.
		ComputationCache recalculateCache = projectile.getComputationCache();
		ChartInputDataFilter filter = new ChartInputDataFilter
			(application,
			 new ProjectStructureChartFilter(application),
			 application.fullname("./config/charts/ProjectChart.xml")
			);
		// The filter reads the request parameters with the ProjectChart.xml configuration; its
		// result maps document type names to collections.
		Hashtable data             = filter.getSourceData(parameters);
		CollectionDocument projects = (CollectionDocument)data.get ("Project");

		// If no projects are found, pick all root projects
		if (projects==null) {
			Query q = new Query();
			q.setDocumentType("Project");
			// Root projects are those whose ParentProject is the empty value.
			q.add(Query.exp("ParentProject","=", new Value("")));
			projects = application.performQuery (q);
		} else {
			// If any projects are found, remove all not-top-high projects
			projects = projectile.getTopProjects(projects);
		}

		// assign project-data to Reportvalues
		CollectionDocument reportData = fillReportDocuments(projects, recalculateCache);
		
		// find Reportdefinition
		Document reportDefinitionDocument = null;
		try {
			// Get Report definition
			DocumentLink defiLink = new DocumentLink (".", "Reports", "Report", new Value("ProjectsEarnings"));
			// Access control is switched off so the definition loads regardless of the current
			// user's rights.
			defiLink.setAccessControl(false);
			reportDefinitionDocument = application.getDocument(defiLink);
		} catch (DataNotFoundException ex) {
			// A missing definition is only logged, and an AccessException is ignored; both fall
			// through to the default definition below.
			application.log(ex.toString());
		} catch (AccessException ex) {}
		// The default definition, built from the name alone, is kept unless a stored
		// "ProjectsEarnings" report document was found.
		BasicReportDefinition reportDefinition =
			new BasicReportDefinition("ProjectsEarnings", application);
		if (reportDefinitionDocument!=null) {
			reportDefinition = new BasicReportDefinition (reportDefinitionDocument);
		}
		
		// Tell Report template and sorting fields
		if (reportData.getDocumentCount () > 0) {
			// Every line comes from the same "ProjectsEarnings" type, so the first line's template
			// stands for all; with zero lines neither template nor sorting is set.
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template==null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);
			sort(parameters, reportData);
		}

		// Run the report
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			// Without a Display parameter the format stays DEFAULT.
			if (! parameters.getValue("Display").isNull()) {		
				String displayName = parameters.stringValue("Display");
				format = OutputFormat.forName (displayName);
				// Convert CHART to DEFAULT, because the report really
				// wants either a file or a section. It will create
				// the chart as a part of its logic.
				if (format==OutputFormat.CHART) {
					// CHART is mapped to DEFAULT because the report itself builds the chart and
					// needs a file or section target.
					format = OutputFormat.DEFAULT;
				}
			}
		} catch (java.lang.ClassNotFoundException ex) {
			application.log (ex);
			// An unresolvable display name falls back to DEFAULT as well.
			format = OutputFormat.DEFAULT;
		}
		
		// Tell Report where to save the generated files.
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
		// Only the first returned directory is used as the target for the generated files.
		String outputDirectory = fileNames[0];

		// Determine the URL base for the report
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication)application).getServletURL();
		} else {
			// String concatenation turns the property into text even if it is not a string.
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}
		try {
			Report report = Report.createReport (reportDefinition, reportData, format, urlBase, parameters);

			// Generate the report footer with the parameter info
			TokenStream parameterInfo = new TokenStream();
			// The footer is assembled in order: parameter info first, then the definition's own
			// footer flushed after it.
			ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
			Block reportFooter = report.getReportFooter();
			if (reportFooter!=null) {
				reportFooter.evaluate(null).flush(parameterInfo);
			}
			// Replaces the original footer with the combined stream.
			report.setReportFooter (parameterInfo);

			// Generate the report and add resulting file to result object
			result.addFiles (report.generate (outputDirectory));
		} catch (ParseException ex) {
			application.log (ex);
			// Each failure type is handled alike: logged, the result marked invalid and the
			// exception message passed on.
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		} catch (ApplicationException ex) {
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		} catch (IOException ex) {
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		} catch (BaseException ex) {
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		}

		// Always true; failures are reported only through result.setValid(false) and its error
		// message.
		return true;
	}
	
	/**
	 * Creates template if necessary
	 */
	public void createTemplate() {
		// Create chart template if necessary
		if (application.getTemplate(chartDocumentType) == null) {
			try {
				// Builds the template as text lines: Name is the only key field and defaults to
				// "Default"; the link fields are restricted to Project, Customer and Employee
				// documents.
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=ProjectsEarnings");
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
				dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
				dh.put("FieldName=ProjectStatus IsKey=0 Type=STRING Size=50 Descriptive=0");
				dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Size=50 Descriptive=0");
				dh.put("FieldName=Product IsKey=0 Type=STRING Size=50 Descriptive=0");
				dh.put("FieldName=Earnings IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=PlannedEffort IsKey=0 Type=FLOAT Size=0 Descriptive=0");
				dh.put("FieldName=ProjectTime IsKey=0 Type=STRING Size=50 Descriptive=0");
				dh.put("FieldName=SalesPerson IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Size=50 Descriptive=0");
				dh.put("FieldName=PlannedManagers IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=OfferCreationDate IsKey=0 Type=STRING Descriptive=0");

				Document template = dh.getDocument(application);
				// The definition is wrapped by createChartTemplate before it is added to the
				// current datastore's template container.
				application.getCurrentDatastore().getTemplateContainer().add
					(createChartTemplate(template));
			} catch (DuplicateValueException ex) {
				// A duplicate template is only logged.
				application.log(ex);
			}
		}
	}
	
	/**
	 * Fills the Reportvalues
	 * 
	 * @param projects CollectionDocument, in which of the toplevel-projects are saved
	 * @param recalculateCache ComputationCache
	 * @return CollectionDocument, in which the Projects are saved as Reportdata
	 */
	
	protected CollectionDocument fillReportDocuments(CollectionDocument projects, ComputationCache recalculateCache) {
		// Lines are collected in input order; one line is added per project, even when its
		// document cannot be reloaded.
		CollectionDocument result = new CollectionDocumentImpl(application);
		// Shared across all projects in this call, so each employee's hours per day is looked up
		// at most once.
		Hashtable employeeHoursHT = new Hashtable();
		for (int projectIndex=0; projectIndex < projects.getDocumentCount(); projectIndex++) {
			Document line = application.create("ProjectsEarnings");
			Document project = projects.getDocument(projectIndex);
			Project projectUtil = new Project(project);
			DocumentLink projectLink = null;
			DocumentLink customerLink = null;
			DocumentLink salesPersonLink = null;
			String projectStatus = "";
			String product = "";
			double earnings = 0.0;
			double effortPd = 0.0;
			String projectTimeSpan = "";
			ValueList projectManagers = new ValueListImpl();
			String managerNames = "";
			String offerCreationDate = "";
			
			// The project is reloaded through a link with access control off, so fields are read
			// from the stored document.
			projectLink = new DocumentLink(project);
			projectLink.setAccessControl(false);
			Document projectDoc = null;  
			try {
				projectDoc = application.getDocument(projectLink);
			} catch (AccessException ex){
				application.log(ex);
			} catch (DataNotFoundException ex)  {
				application.log(ex);
			}
			// If reloading failed, status, managers, time span, customer, product and sales person
			// stay empty or null, but earnings, effort and offer date are still computed.
			if (projectDoc != null) {
				if (! projectDoc.getValue("Active").isNull()) {
					String active = projectDoc.stringValue("Active");
					// Display caption of active-value
					projectStatus = application.getCaption("Value.Active", active);
				}
				
				// Fill project manager name (only the first one is shown)
				projectManagers = projectUtil.getProjectManagers();
				// Every manager is loaded, but only index 0 sets managerNames; if that first
				// manager cannot be loaded the column stays empty.
				for (int manIndex=0; manIndex < projectManagers.size(); manIndex++) {
					DocumentLink managerLink = projectManagers.get(manIndex).documentLinkValue();
					Document manager = null;
					managerLink.setAccessControl(false);
					try {
						manager = application.getDocument(managerLink);
					} catch (AccessException e) {
					} catch (DatastoreException e) {
						application.handleException(e);
					}
					if (manager != null) {
						String managerName = "";
						// The name is FirstName plus a space and Name; a missing FirstName gives a
						// leading space.
						if (manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {
							managerName += manager.stringValue("FirstName");
						}
						if (manager.hasValue("Name") && !manager.getValue("Name").isNull()) {
							managerName += " "+manager.stringValue("Name");
						}
						if (manIndex < 1) {
							managerNames = managerName;
						}
					}
				}

				// Display time span of project-planning
				DateTime projectBegin = null;
				if (! projectDoc.getValue("ProjectBeginDatePlanning").isNull()) {
					projectBegin = projectDoc.dateValue("ProjectBeginDatePlanning");
				}
				DateTime projectEnd = null;
				if (! projectDoc.getValue("ProjectEndDatePlanning").isNull()) {
					projectEnd = projectDoc.dateValue("ProjectEndDatePlanning");
				}
				if (projectBegin != null) {
					// Yields "begin - end"; with only an end date the text starts with " - ", and
					// with neither it stays empty.
					projectTimeSpan += projectBegin.getDateString();
				}
				if (projectEnd != null) {
					projectTimeSpan += " - "+ projectEnd.getDateString();
				}

				// Display customer information
				if (! project.getValue("Customer").isNull()) {
					// Customer and SalesPerson are read from the passed project document, not from
					// the reloaded projectDoc.
					customerLink = project.documentLinkValue("Customer");
					customerLink.setAccessControl(false);
					Document customerDoc = null;
					try {
						customerDoc = application.getDocument(customerLink);
					} catch (AccessException ex){
						application.log(ex);
					} catch (DataNotFoundException ex)  {
						application.log(ex);
					}
					
					if (customerDoc != null) {
						if (customerDoc.hasValue("Products")) {
							ValueList products = customerDoc.collectionValue("Products");
							for (int productIndex=0; productIndex < products.size(); productIndex++) {
								// Only the customer's first product is kept; an empty list leaves
								// product empty.
								if (productIndex==0) {
									product = products.get(productIndex).stringValue();
								}
							}
						}
					}
				}
				
				if (project.hasValue("SalesPerson")  && !project.getValue("SalesPerson").isNull()) {			
					salesPersonLink = project.documentLinkValue("SalesPerson");
				}
			}
			
			// The collected jobs supply both earnings and effort.
			CollectionDocument jobs = projectUtil.getJobs(true, false);
			for(int jobIndex=0; jobIndex<jobs.getDocumentCount(); jobIndex++){
				Document jobDoc = jobs.getDocument(jobIndex);
				double hours = 0.0;
				if (! jobDoc.getValue("EstimatedTime").isNull()) {
					// A job without EstimatedTime counts as zero hours and adds nothing.
					hours = jobDoc.doubleValue("EstimatedTime");
				}
				Job jobUtil = new Job(jobDoc);
				double hourlyPriceExternal = 0.0;
				try {
					// A failed price lookup is logged and leaves the price at 0, so that job adds
					// no earnings.
					hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);
				} catch (DatastoreException ex) {
					application.log(ex);
				}
				// Earnings sum hours times external hourly price, for example 16 h at 90 gives
				// 1440.
				earnings += hours * hourlyPriceExternal;

				// Find manhours per day of the employee. If not there, fall back to 8
				double hoursPerDay = getHoursPerDay(jobDoc, employeeHoursHT);
				// convert effort to person days
				hours = hours/hoursPerDay;
				// Effort adds the job's hours divided by its employee's daily hours, for example
				// 16 h / 8 = 2 person days.
				effortPd += hours;
				
			}

			// calculate offer creation date 
			Vector queryExpressions = new Vector();
			// Offers are filtered by an OfferStatus expression against "Offer Cancelled", built
			// with operator code 1.
			QueryExpression queryExpression1 =
				new QueryExpression("OfferStatus", (byte)1, new Value("Offer Cancelled"));
			queryExpressions.addElement(queryExpression1);
			CollectionDocument offers = projectUtil.getActualOfType(true, false, "OfferHeader", new Vector(), queryExpressions);
			int offerCount = offers.getDocumentCount();
			if (offerCount > 0) {
				Sorting sorting = new Sorting (application);
				sorting.sort ("OfferDate", true);
				offers.sort (sorting);
				// After sorting by OfferDate, the last offer supplies the date; without offers the
				// field stays empty.
				Document offerDoc = offers.getDocument(offerCount-1);
				if (! offerDoc.getValue("OfferDate").isNull()) {
					DateTime offerDate = offerDoc.dateValue("OfferDate");
					offerCreationDate = offerDate.getDateString();
				}
			}
			
			
			line.setValue("Project", new DocumentLink(project));
			line.setValue("ProjectStatus", new Value(projectStatus));
			// customerLink and salesPersonLink may still be null here and are wrapped in a Value
			// either way.
			line.setValue("Customer", new Value(customerLink));
			line.setValue("Product", new Value(product));
			line.setValue("Earnings", new Value(earnings));
			line.setValue("PlannedEffort", new Value(effortPd));
			line.setValue("ProjectTime", new Value(projectTimeSpan));
			line.setValue("SalesPerson", new Value(salesPersonLink));
			line.setValue("PlannedManagers", new Value(managerNames));
			line.setValue("OfferCreationDate", new Value(offerCreationDate));
			
			result.addDocument(line);
		}
		return result;
	}
	
	
	/**
	 * Register the chart in the Chartregistry
	 */
	@Override
	public void registerChart () {
		// Registers this class under the "SalesChart" group with the name
		// "Report_ProjectsEarnings".
		ChartRegistry.registerChart ("SalesChart", "Report_ProjectsEarnings", this.getClass());
	}

	/**
	 * Return document type of this chart.
	 */
	public byte getType () {
		return 2;
	}

	public String getTemplateName () {
		// Ties the report to the template created by createTemplate.
		return chartDocumentType;
	}
	
	protected double getHoursPerDay (Document jobDoc, Hashtable employeeHoursHT) {
		// 8 hours is the fallback whenever no employee, employee document, Filiale or positive
		// calendar value is available.
		double hoursPerDay = 8.0;
		if ( jobDoc != null && !jobDoc.getValue("Employee").isNull() ) {
			DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");
			if (employeeHoursHT.containsKey(employeeLink)) {
				// A cache hit skips the document and calendar lookup.
				hoursPerDay = ((Value)employeeHoursHT.get(employeeLink)).doubleValue();
			} else {					
				employeeLink.setAccessControl(false);
				Document employeeDoc = null;
				// if employeeLink is not correct the try{} will throw DataNotFoundex
				try {
					employeeDoc = application.getDocument(employeeLink);
				} catch (AccessException ex)  {
					application.log(ex);
				} catch (DataNotFoundException ex)  {
					application.log(ex);
				}
				// Only when the employee's Filiale is set is its calendar consulted.
				if (employeeDoc != null && !employeeDoc.getValue("Filiale").isNull()) {
					String filiale = employeeDoc.stringValue("Filiale");
					Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
					Calendar calendar = projectile.getCalendar(filiale);
					hoursPerDay = calendar.getWorkingHoursDay ();
					if (hoursPerDay <= 0.0) {
						// A non-positive calendar value is replaced by 8, which also keeps the
						// division in fillReportDocuments from using zero or a negative number.
						hoursPerDay = 8.0;
					}
					// Only values from a calendar are cached; fallback results are recomputed for
					// each job.
					employeeHoursHT.put(employeeLink, new Value (hoursPerDay));
				}
			}
		}
		return hoursPerDay;
	}

	@Override
	public DocumentTemplate[] createReportSamples () {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The single sample is the registered "ProjectsEarnings" template.
		samples[0] = application.getTemplate("ProjectsEarnings");
		return samples;
	}
	
	@Override
	public boolean isDesigneableReport () {
		return true;
	}
	
}
