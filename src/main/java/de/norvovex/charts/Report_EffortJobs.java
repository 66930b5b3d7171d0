/*
 * Builds a table of tracked effort per job and turns it into a generated report. createReport
 * reads the selected projects, units and date range from the chart parameters, and
 * fillReportDocuments makes one priced line per job with tracked time. The lines go into a report
 * definition, and evaluate adds the generated files to the chart result. The report and the
 * begin/end dates are instance state, so evaluate builds the report only on its first call and
 * reuses it afterwards. sumTable accumulates totals over every fillReportDocuments run.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.orderCharts.OrderChartsUtils;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Report_EffortJobs extends AbstractReportBasedChart {

	/**
	 * Document type name used for template creation, line creation, report definition lookup and
	 * getTemplateName.
	 */
	private static final String chartDocumentType = "EffortJobsChart";

	private Application application;
	/**
	 * Set by createReport from the Start and End parameters; fillReportDocuments reads them to
	 * bound the tracked time, so they must be set first.
	 */
	private DateTime begin, end;
	/**
	 * Running sum of every line's VolumeTotal; nothing after construction resets it, so a second
	 * fill adds on top of the first.
	 */
	private double sumTable;
	/**
	 * Null until createReport runs; once set, evaluate does not rebuild it, so later parameters do
	 * not change the report.
	 */
	private Report report;

	/**
	 * Only the super constructor runs here; application, the template and the report stay unset.
	 */
	public Report_EffortJobs() {
		super();
	}

	/**
	 * The line template must exist before documents of chartDocumentType can be created, so
	 * createTemplate runs at construction.
	 */
	public Report_EffortJobs(Application application) {
		super(application, "Report_EffortJobs");
		this.application = application;
		createTemplate();
		sumTable = 0.0;
	}

	/**
	 * Files are written to the first downloadable charts directory. Each of the three exception
	 * kinds is logged and marks the result invalid with the exception message, yet the method
	 * still returns true, so callers see failure only through result.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		String filenames[] = application.getDownloadableDirectories("./charts",
				"$charts", true);
		String fname = filenames[0];
		try {
			if (report == null) {
				createReport(parameters);
			}
			result.addFiles(report.generate(fname));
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
		}
		return true;
	}

	public double getEffortTableSum() {
		return sumTable;
	}

	/**
	 * Defines the line document: a key Name, links to top project, project and job, duration
	 * fields for labor and hardware hours, and money fields for both hourly prices and the three
	 * volumes. Nothing happens if the template is already known; a DuplicateValueException is
	 * logged and no template is added.
	 */
	public void createTemplate() {
		if (application.getTemplate(chartDocumentType) == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType="
						+ chartDocumentType);
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
				dh.put("FieldName=TopProject IsKey=0 "
						+ "Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
				dh.put("FieldName=Project IsKey=0 "
						+ "Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");
				dh.put("FieldName=Job IsKey=0 "
						+ "Type=DOCUMENT_LINK AllowedDocumentType=Job Size=50 Descriptive=0");
				dh
						.put("FieldName=NumberHours IsKey=0 Type=FLOAT Size=0 SubType="
								+ "DURATION" + " Descriptive=0");
				dh
						.put("FieldName=HourlyPriceMan IsKey=0 Type=FLOAT Size=0 SubType="
								+ "MONEY" + " Descriptive=0");
				dh
						.put("FieldName=NumberHoursHW IsKey=0 Type=FLOAT Size=0 SubType="
								+ "DURATION" + " Descriptive=0");
				dh
						.put("FieldName=HourlyPriceRes IsKey=0 Type=FLOAT Size=0 SubType="
								+ "MONEY" + " Descriptive=0");
				dh
						.put("FieldName=VolumeMan IsKey=0 Type=FLOAT Size=0 SubType="
								+ "MONEY" + " Descriptive=0");
				dh
						.put("FieldName=VolumeHW IsKey=0 Type=FLOAT Size=0 SubType="
								+ "MONEY" + " Descriptive=0");
				dh
						.put("FieldName=VolumeTotal IsKey=0 Type=FLOAT Size=0 SubType="
								+ "MONEY" + " Descriptive=0");
				Document template = dh.getDocument(application);
				application.getCurrentDatastore()
						.getTemplateContainer().add(createChartTemplate(template));
			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

	/**
	 * Walks every job of every given project and adds a line for each job with positive tracked
	 * time. Example: 10 hours at workPrice 80 gives VolumeMan 800; with a resource item, 4
	 * resource hours at 25 give VolumeHW 100, so VolumeTotal is 900 and sumTable grows by 900.
	 */
	@SuppressWarnings("unchecked")
	protected CollectionDocument fillReportDocuments(
			CollectionDocument projects, ValueList units,
			ComputationCache recalculateCache) {
		CollectionDocument result = new CollectionDocumentImpl(application);
		Document line = application.create(chartDocumentType);
		// cache for contracts
		Map contractsCache = new HashMap();
		// traverse all projects
		for (int i = 0; i < projects.getDocumentCount(); i++) {
			Document project = projects.getDocument(i);
			Project projectUtil = new Project(project);

			CollectionDocument allJobs = projectUtil.getJobs(true, true);

			for (int j = 0; j < allJobs.getDocumentCount(); j++) {
				Document job = allJobs.getDocument(j);
				// temp[0] is the tracked time and temp[1] the tracked resource time, limited to
				// the given units and the begin/end range.
				double temp[] = OrderChartsUtils.getActualTimeForUnit(job, units,
						begin, end, contractsCache);
				double trackedTime = temp[0];
				double trackedResourceTime = temp[1];

				// A job with zero or negative tracked time gets no line, even if its resource time
				// is positive.
				if (trackedTime <= 0) {
					continue;
				}

				line = application.create(chartDocumentType);

				// get topProject
				Document topProject = projectUtil.getTopProject();
				DocumentLink topProjectLink = new DocumentLink(topProject);
				topProjectLink.setCaption(topProject
						.getDisplayName(false));
				line.setValue("TopProject", topProjectLink);

				// now set project link
				DocumentLink projectLink = job
						.documentLinkValue("Project");
				if (projectLink != null) {
					projectLink.setCaption(null);
					projectLink.setCaption(application.getCaption(
							projectLink, false));
					line.setValue("Project", projectLink);
				}

				// now set job
				DocumentLink jobLink = new DocumentLink(job);
				jobLink.setCaption(job.getDisplayName(false));
				line.setValue("Job", jobLink);
				line.setValue("NumberHours", trackedTime);

				DocumentLink resourceItemLink = null;
				double employeePrice = 0;
				double resourcePrice = 0;
				// The resource link is used only when the field exists and is not null; otherwise
				// the hardware columns stay empty and resourcePrice stays 0.
				if (job.hasValue("ResourceItem")
						&& !job.getValue("ResourceItem").isNull()) {
					resourceItemLink = job
							.documentLinkValue("ResourceItem");
				}
				// If pricing throws DatastoreException, the line is still added with only its
				// links and NumberHours, and sumTable is unchanged.
				try {
					Job.PricingInformation pricing = Job
							.getDetailedHourlyPriceExternal(application, job
									.createDocumentLink(), job
									.documentLinkValue("Project"), job
									.documentLinkValue("Occupation"), job
									.documentLinkValue("Employee"),
									resourceItemLink, null, recalculateCache);
					line.setValue("HourlyPriceMan", pricing.workPrice);
					employeePrice = trackedTime * pricing.workPrice;
					line.setValue("VolumeMan", employeePrice);

					if (resourceItemLink != null) {
						line.setValue("NumberHoursHW", trackedResourceTime);
						line.setValue("HourlyPriceRes", pricing.resourcePrice);
						resourcePrice = trackedResourceTime * pricing.resourcePrice;
						line.setValue("VolumeHW", resourcePrice);
					}
					// Without a resource item the total is the labor volume alone.
					double total = employeePrice + resourcePrice;
					sumTable += total;
					line.setValue("VolumeTotal", total);
				} catch (DatastoreException ex) {
					application.log(ex);
				}
				result.addDocument(line);
			}
		}
		return result;
	}

	@Override
	public void registerChart() {
		// Registers this class in the OrderChart group under the name PerformReport_EffortJobs.
		ChartRegistry.registerChart("OrderChart", "PerformReport_EffortJobs",
				this.getClass());
	}

	public byte getType() {
		return 4;
	}

	public String getTemplateName() {
		return chartDocumentType;
	}

	public Report getReport() {
		return this.report;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		// The only sample is the registered line template.
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	/**
	 * Needs a Projectile component in the application. When the filtered data has no Project
	 * entry, every project with an empty ParentProject is queried; otherwise the selection is
	 * narrowed to its top projects by the Projectile component.
	 */
	public void createReport(Document parameters) throws ParseException {

		// Get project data
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		ComputationCache recalculateCache = projectile.getComputationCache();
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new OrderChartFilter(application), application
						.getServerConfig().fullname(
								"./config/charts/ProjectChart.xml"));

		// base data list on query for project selection
		Hashtable data = filter.getSourceData(parameters);
		begin = parameters.dateValue("Start");
		end = parameters.dateValue("End");

		CollectionDocument projects = (CollectionDocument) data.get("Project");

		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.add(Query.exp("ParentProject", "=", new Value("")));
			projects = application.performQuery(q);

		} else {
			// only take top project documents
			projects = projectile.getTopProjects(projects);
		}

		CollectionDocument units = (CollectionDocument) data.get("Unit");
		ValueList unitsList = new ValueListImpl(application);
		// With no Unit entry an empty list is passed on instead of null.
		if (units != null) {
			unitsList = units.getCollection();
		}
		CollectionDocument reportData = fillReportDocuments(projects, unitsList,
				recalculateCache);

		try {
			DocumentLink defiLink = new DocumentLink(".", "Reports", "Report",
					new Value(chartDocumentType));
			defiLink.setAccessControl(false);

		} catch (Exception ex) {
			application.log(ex.toString());
		}

		// get report definition
		ReportDefinition reportDefinition = getReportDefinition(
				getTemplateName(), parameters);
		// preset template
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			// If the line has no template, one is derived from the line itself.
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			sort(parameters, reportData);
		}
		reportDefinition.setShowAutoringInformation(false);

		// get report format
		byte format = Report.outputFormat(parameters.stringValue("Display"));
		String urlBase = null;
		// A servlet application supplies its servlet URL as the link base; otherwise the
		// ApplicationURL system property is used, and an empty base if it is missing.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			// A missing property gives an empty base.
			Object applicationUrl = application.getSystemProperty("ApplicationURL");
			urlBase = applicationUrl == null ? "" : "" + applicationUrl;
		}
		// Stored so that evaluate can generate the report without rebuilding it.
		report = Report.createReport(reportDefinition, reportData, format,
				urlBase, parameters);

	}
	
	@Override
	public boolean isDesigneableReport() {
		return true;
	}
}
