/*
 * Builds a priced effort table of jobs and turns it into a report. createReport reads the filter
 * and the Start/End window from the chart document, then collects projects. fillReportDocuments
 * then turns every job with positive assessable time into one line document with hour, rate and
 * volume columns. evaluate writes the resulting report into the chart output directory. The fields
 * begin, end, report and sumTable are shared state: begin and end must be set before lines are
 * filled, report is built only on the first evaluate, and sumTable is reset only in the
 * constructor.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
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
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.io.IOException;
import java.util.Hashtable;

public class Report_EffortJobs extends AbstractReportBasedChart {

	/**
	 * One name serves as the template document type for every line, as the sample type and as the
	 * key for the report definition.
	 */
	private static final String chartDocumentType = "EffortJobsChart";

	private Application application;
	/**
	 * Both are set from the chart document's Start and End in createReport and bound both
	 * assessable time and tracked resource time.
	 */
	private DateTime begin, end;
	/**
	 * Running total of every VolumeTotal written by fillReportDocuments since construction, so
	 * repeated fills keep adding to it.
	 */
	private double sumTable;
	/**
	 * Built lazily on the first evaluate and reused afterwards, so later evaluations regenerate
	 * from the same line data.
	 */
	private Report report;

	/**
	 * Leaves application null, so only the one-argument constructor yields an instance whose
	 * evaluate and createTemplate can run.
	 */
	public Report_EffortJobs() {
	}

	public Report_EffortJobs(Application a) {
		super(a, "Report_EffortJobs");
		application = a;
		// The template must exist before application.create(chartDocumentType) is called for lines
		// and samples.
		createTemplate();
		sumTable = 0;
	}

	@Override
	public boolean evaluate(Document p, ChartResult result) {
		// Index 0 is where generated files are written; createReport reads index 1 as the download
		// directory.
		String[] fileNames = application.getDownloadableDirectories(
				"./charts", "$charts", true);
		String outputDirectory = fileNames[0];

		// Each failure is logged, marks the result invalid and copies the exception message; true
		// is returned in every case.
		try {
			if (report == null) {
				createReport(p);
			}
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
		}
		return true;
	}

	public double getEffortTableSum() {
		return sumTable;
	}

	/**
	 * Creates the document template for the chart lines if it is not defined
	 * yet and stores it in the template datastore.
	 */
	public void createTemplate() {
		Document template = application.getTemplate(chartDocumentType);
		// An already registered template is kept as is; only a missing one is built.
		if (template == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=" + chartDocumentType);
				// Name is the only key field and defaults to Default.
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
				dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0" );
				dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0" );
				dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Size=50 Descriptive=0" );
				dh.put( "FieldName=NumberHours IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=HourlyPriceMan IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
				dh.put( "FieldName=NumberHoursHW IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=HourlyPriceRes IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
				dh.put( "FieldName=VolumeMan IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
				dh.put( "FieldName=VolumeHW IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
				dh.put( "FieldName=VolumeTotal IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
				template = dh.getDocument(application);
				// The template is bound to the template datastore before being stored there under
				// chartDocumentType.
				template.setDatastore(
						application.getCurrentDatastore().getTemplateDatastore()
								.getDatastore());
				application.getCurrentDatastore().getTemplateDatastore().put(
						chartDocumentType, template);
			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

	protected CollectionDocument fillReportDocuments(CollectionDocument projects,
			RecalculateCache recalculateCache) {
		CollectionDocument result = new CollectionDocumentImpl(application);

		// This first line is replaced for each qualifying job and is never added when no job
		// qualifies.
		Document line = application.create(chartDocumentType);

		for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
			Document project = projects.getDocument( projectIndex );
			Project projectUtil = new Project( project );
			CollectionDocument allJobs = projectUtil.getJobs( true, true );
			for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ ) {
				Document job = allJobs.getDocument( jobIndex );
				Job jobUtil = new Job( job );
				double amount = jobUtil.getAssessableTime( begin, end );
				// Only jobs with positive assessable time produce a line: 0 or -1 hours are
				// skipped, 2.5 hours is kept.
				if ( !( amount <= 0 ) ) {
					line = application.create( chartDocumentType );
					Document topProject = projectUtil.getTopProject();
					DocumentLink topProjectLink = new DocumentLink( topProject );
					topProjectLink.setCaption( topProject.getDisplayName( false ) );
					line.setValue( "TopProject", topProjectLink );
					DocumentLink projectLink = job.documentLinkValue( "Project" );
					if ( projectLink != null ) {
						projectLink.setCaption( null );
						projectLink.setCaption( application.getCaption( projectLink, false ) );
						line.setValue( "Project", projectLink );
					}
					DocumentLink jobLink = new DocumentLink( job );
					jobLink.setCaption( job.getDisplayName( false ) );
					line.setValue( "Job", jobLink );
					line.setValue( "NumberHours", amount );
					DocumentLink resourceItemLink = null;
					double employeePrice = 0, resourcePrice = 0;
					// A resource link is taken only when the field exists and is non-null;
					// otherwise null is passed to pricing and the resource columns stay unset.
					if ( job.hasValue( "ResourceItem" ) && !job.getValue( "ResourceItem" ).isNull() ) {
						resourceItemLink = job.documentLinkValue( "ResourceItem" );
					}
					try {
						Job.PricingInformation pricing = Job.getDetailedHourlyPriceExternal(
								application,
								job.documentLinkValue( "Project" ),
								job.documentLinkValue( "Occupation" ),
								job.documentLinkValue( "Employee" ),
								resourceItemLink, null, recalculateCache );
						line.setValue( "HourlyPriceMan", pricing.workPrice );
						// Example: 4 assessable hours at a work price of 80 gives VolumeMan 320.
						employeePrice = amount * pricing.workPrice;
						line.setValue( "VolumeMan", employeePrice );
						if ( resourceItemLink != null ) {
							// Resource hours come from tracked resource time, not assessable time,
							// so NumberHoursHW can differ from NumberHours; 2 hours at 30 gives
							// VolumeHW 60 and, with the example above, VolumeTotal 380.
							double trackedResourceTime = Job.getTrackedResourceTime( job, begin, end );
							line.setValue( "NumberHoursHW", trackedResourceTime );
							line.setValue( "HourlyPriceRes", pricing.resourcePrice );
							resourcePrice = trackedResourceTime * pricing.resourcePrice;
							line.setValue( "VolumeHW", resourcePrice );
						}
						double total = employeePrice + resourcePrice;
						sumTable += total;
						line.setValue( "VolumeTotal", total );
					} catch ( DatastoreException ex ) {
						application.log( ex );
					}
					result.addDocument( line );
				}
			}
		}

		return result;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("OrderChart", "PerformReport_EffortJobs",
				getClass());
	}

	@Override
	public byte getType() {
		return 4;
	}

	@Override
	public String getTemplateName() {
		return chartDocumentType;
	}

	@Override
	public Report getReport() {
		return report;
	}

	@Override
	public Document[] createReportSamples() {
		// Create a single empty sample record
		Document[] samples = new Document[1];

		// One empty line of the chart type is the only sample record.
		samples[0] = application.create(chartDocumentType);

		return samples;
	}

	@Override
	public void createReport(Document p) throws ParseException {
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		RecalculateCache recalculateCache = projectile.getRecalculateCache();

		ChartInputDataFilter filter = new ChartInputDataFilter(
				application,
				new ProjectStructureChartFilter(application),
				application.fullname( "./config/charts/ProjectChart.xml" ));
		// The source data is keyed by document type, and the Project entry may be absent.
		Hashtable data = filter.getSourceData( p );

		begin = p.dateValue( "Start" );
		end = p.dateValue( "End" );

		CollectionDocument projects = (CollectionDocument) data.get( "Project" );
		// Without filtered projects, the query takes Project documents whose ParentProject equals
		// an empty Value; filtered projects are instead reduced to their top projects.
		if ( projects == null ) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.add(Query.exp("ParentProject", "=", new Value("")));
			projects = application.performQuery(q);
		} else {
			projects = projectile.getTopProjects( projects );
		}

		// begin and end must already be assigned here, since line filling reads them.
		CollectionDocument reportData = fillReportDocuments( projects, recalculateCache );

		Document reportDefinitionDocument = null;
		try {
			DocumentLink defiLink = new DocumentLink(".", "Reports", "Report",
					new Value(chartDocumentType));
			defiLink.setAccessControl(false);
			reportDefinitionDocument = application.getDocument(defiLink);
		} catch (DataNotFoundException ex) {
			application.log(ex.toString());
		} catch (AccessException ex) {
		}

		ReportDefinition reportDefinition = getReportDefinition(getTemplateName());

		// Only a non-empty result sets the definition's template to the first line and sorts the
		// lines by the chart document's settings.
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			reportDefinition.setTemplate(line);

			sort( p, reportData );
		}
		reportDefinition.setShowAutoringInformation(false);

		// The output format comes from the chart document's Display value.
		byte format = Report.outputFormat(p.stringValue("Display"));

		String[] fileNames = application.getDownloadableDirectories("./charts",
				"$charts", true);
		String downloadDirectory = fileNames[1];

		// The link base is the servlet URL when running as a servlet, otherwise the ApplicationURL
		// property, and an empty string when that property is absent.
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			Object applicationUrl = application.getSystemProperty("ApplicationURL");
			urlBase = applicationUrl == null ? "" : "" + applicationUrl;
		}

		report = Report.createReport(reportDefinition, reportData, format,
				urlBase);
	}

}
