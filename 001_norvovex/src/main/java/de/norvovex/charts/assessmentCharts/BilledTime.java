/*
 * Builds a billed-time report: it takes the jobs chosen by a project-structure filter, or every
 * job when the filter returns none, and keeps only those whose project belongs to one of the
 * filter's customers. It then turns each job that has a project into one report line with planned,
 * actual, assessable and billed hours. The line document type is a template that is created once
 * and stored in the template datastore, and evaluate hands the lines to a report definition of
 * that type. evaluate also prepends the chart's parameter info to the report footer and adds the
 * generated files to the chart result. A job whose process has several jobs is reported as a
 * single process line unless job detail is requested.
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
import com.infodesire.v20.document.Collection;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectStructureChartFilter;
import de.norvovex.project.Job;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

public class BilledTime extends AbstractReportBasedChart {

	/**
	 * Set by evaluate to the sorted, customer-filtered job list. The local variable of the same
	 * name in evaluate shadows it until the assignment.
	 */
	CollectionDocument jobs;
	/**
	 * Names both the template created in createTemplate and the document type of every report line
	 * and sample.
	 */
	private static final String chartDocumentType = "Report_BilledTime";

	/**
	 * Creates no template; only the constructor that takes an application does.
	 */
	public BilledTime(){ }

	public BilledTime( Application application ){
		super( application, "BilledTime" );
		// Called after super so that the inherited application is set before the template lookup.
		createTemplate();
	}

	/**
	 * Defines the report line type only when no template of that name exists yet, so repeated
	 * construction keeps the stored one. The field names defined here are the ones that
	 * fillReportDocuments sets on each line.
	 */
	public void createTemplate(){
		Document template = application.getTemplate( chartDocumentType );
		if ( template == null ){
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put( "DocumentType=" + chartDocumentType );
				dh.put( "FieldName=Job Type=DOCUMENT_LINK AllowedDocumentType=Job" );
				dh.put( "FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project" );
				dh.put( "FieldName=Employee Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Employee" );
				dh.put( "FieldName=EmployeeNames Type=COLLECTION DefaultType=STRING" );
				dh.put( "FieldName=Occupation Type=DOCUMENT_LINK AllowedDocumentType=Occupation" );
				dh.put( "FieldName=CostCenter Type=STRING" );
				dh.put( "FieldName=PlannedTime[h] Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=ActualTime[h] Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=AssessableTime[h] Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=BilledTime[h] Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=PlannedBegin Type=DATE" );
				dh.put( "FieldName=PlannedEnd Type=DATE" );
				template = dh.getDocument( application );

				// The template is attached to the template datastore before it is put there under
				// the chart type name.
				template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
				application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType, template );
			}
			catch ( DuplicateValueException ex ){
				application.log( ex );
			}
		}
	}

	public boolean evaluate( Document parameters, ChartResult result ){
		Projectile projectile = (Projectile)application.getData( "Projectile" );

		boolean jobDetail = parameters.booleanValue( "JobDetail" );
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectStructureChartFilter( application ), application.fullname( "./config/charts/EmployeeOccupationChart.xml" ) );

		// The source data is keyed by document type. A missing "Job" entry means the filter
		// selected no jobs, and a missing "Customer" entry disables customer filtering.
		Hashtable data = filter.getSourceData( parameters );
		CollectionDocument jobs = (CollectionDocument)data.get( "Job" );
		CollectionDocument customers = (CollectionDocument)data.get( "Customer" );

		if ( jobs == null ){
			// No jobs by filter - query all jobs
			Query q = new Query();
			q.setDocumentType( "Job" );
			jobs = application.performQuery( q);
		}

		jobs = filterJobsForCustomers( application, jobs, customers );

		this.jobs = jobs;
		// Sorting fixes the order of the report lines. It also decides which job of a multi-job
		// process is met first and therefore produces that process's line.
		jobs.sort( application.getDescriptiveSorting() );

		CollectionDocument reportData = fillReportDocuments( jobs, jobDetail );
		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType );
		// The first generated line becomes the report definition's template; with no lines the
		// definition keeps whatever template it already had.
		if ( reportData.getDocumentCount() > 0 ){
			Document line = reportData.getDocument( 0 );
			reportDefinition.setTemplate( line );
		}

		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

		String [] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		// Index 0 is the directory the report files are written to.
		String outputDirectory = fileNames[ 0 ];
		String downloadDirectory = fileNames[ 1 ];

		String urlBase = null;
		// Links in the report are built against this base: the servlet URL when running as a
		// servlet, otherwise the ApplicationURL system property.
		if ( application instanceof ServletApplication )
			urlBase = ( (ServletApplication)application ).getServletURL();
		else urlBase = "" + application.getSystemProperty( "ApplicationURL" );

		try {

			Report report = Report.createReport( reportDefinition, reportData, format, urlBase );

			// The new footer starts with the default parameter description, and the evaluated
			// content of any existing footer is appended after it.
			TokenStream parameterInfo = new TokenStream();
			ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
			Block reportFooter = report.getReportFooter();
			if ( reportFooter != null )
				reportFooter.evaluate( null ).flush( parameterInfo );
			report.setReportFooter( parameterInfo );
			result.addFiles( report.generate( outputDirectory ) );
		}
		catch ( ParseException ex ){
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( ApplicationException ex ){
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( IOException ex ){
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( BaseException ex ){
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}

		return true;
	}

	/**
	 * Produces one line per readable job that has a project, skipping jobs already covered by an
	 * earlier process line. Example without jobDetail: sorted jobs A, B and C share one process,
	 * so A yields one process line and marks A, B and C, and B and C then add nothing.
	 */
	protected CollectionDocument fillReportDocuments(
		CollectionDocument jobs, boolean jobDetail
	){
		CollectionDocument result = new CollectionDocumentImpl( application );
		Document line = application.create( chartDocumentType );
		// Holds links of jobs already summed into a process line; the contains check below uses
		// these links.
		Collection jobsAlreadyInChart = new Collection();

		for ( int i=0; i<jobs.getDocumentCount(); i++ ){
			Document job = null;
			try {
				// A job that cannot be read is reported and left null, so it produces no line.
				job = application.getDocument( jobs.getDocumentLink( i ) );
			}
			catch ( AccessException ex ){
				application.handleException( ex );
			}
			catch ( DataNotFoundException ex ){
				application.handleException( ex );
			}

			if ( job != null ){
				if ( job.documentLinkValue( "Project" ) != null ){

					if( ! jobsAlreadyInChart.contains( new Value( new DocumentLink( job ) ) ) ){

						Document project = null;
						Document process = null;
						try {
							DocumentLink projectLink = job.documentLinkValue( "Project" );
							// Access control is turned off so the project is read regardless of
							// the user's rights. If the read fails, the project stays null and the
							// cost center becomes an empty string.
							projectLink.setAccessControl( false );
							project = application.getDocument( projectLink );
						} catch ( DatastoreException ex ) {
							application.handleException( ex );
						} catch ( AccessException ex ) {
							application.handleException( ex );
						}
						try {
							DocumentLink processLink = job.documentLinkValue( "Process" );
							if ( processLink != null ){
								processLink.setAccessControl( false );
								process = application.getDocument( processLink );
							}
						} catch ( DatastoreException ex ) {
							application.handleException( ex );
						} catch ( AccessException ex ) {
							application.handleException( ex );
						}


						Job jobUtil = new Job( job );
						// Actual hours come from the status computed by the Job helper, not from a
						// stored job field.
						Status state = jobUtil.getActualTime();

						DocumentLink jobLink = new DocumentLink( job );
						DocumentLink projectLink = job.documentLinkValue( "Project" );
						DocumentLink occupationLink = job.documentLinkValue( "Occupation" );

						double plannedTime = job.doubleValue( "EstimatedTime" );
						double actualTime = state.getTime().doubleValue();
						double assessableTime = jobUtil.getAssessableTime();
						double billedTime = job.doubleValue( "BilledTime" );

						String costCenter = project != null ? project.stringValue( "CostCenter" ) : "";

						Value plannedBegin = job.get( "BeginDatePlanning" );
						Value plannedEnd = job.get( "EndDatePlanning" );

						Collection employees = new Collection();
						Collection employeeNames = new Collection();

						employees.add( job.get( "Employee" ) );
						// A single-job line carries exactly one employee and that employee's
						// caption.
						employeeNames.add( new Value( application.getCaption( job.documentLinkValue( "Employee" ), false ) ) );

						// If the job's process has several jobs, the process totals are shown unless job detail is requested

						if ( process != null  &&  ! jobDetail ) {
							// Process totals replace the job's own values only when the process
							// lists more than one job; a single-job process keeps the job values.
							Collection jobsInProcess = process.collectionValue( "Jobs" );

							if ( jobsInProcess.size() > 1 ) {
								jobLink = new DocumentLink( process );
								plannedTime = process.doubleValue( "EstimatedTime" );
								actualTime = process.doubleValue( "ActualTime" );
								assessableTime = process.doubleValue( "AssessableTime" );
								billedTime = process.doubleValue( "BilledTime" );
								plannedBegin = process.get( "BeginDatePlanning" );
								plannedEnd = process.get( "EndDatePlanning" );
								// The employee lists are rebuilt from every member job, so one
								// process line names all of the process's employees.
								employees = new Collection();
								employeeNames = new Collection();

								for ( int j = 0; j < jobsInProcess.size(); j++ ) {
									Document job2 = null;

									try {
										DocumentLink job2Link = jobsInProcess.get( j ).documentLinkValue();
										job2 = application.getDocument( job2Link );
									} catch ( DatastoreException ex ) {
										application.handleException( ex );
									} catch ( AccessException ex ) {
										application.handleException( ex );
									}
									if ( job2 != null ) {
										Job jobUtil2 = new Job( job2 );
										jobUtil2.getActualTime();

										employees.add( job2.get( "Employee" ) );
										employeeNames.add( new Value( application.getCaption( job2.documentLinkValue( "Employee" ), false ) ) );
										// Marking each member, including the current job, stops
										// the later members from producing their own lines.
										jobsAlreadyInChart.add( new Value( new DocumentLink( job2 ) ) );
									}
								}
							}
						}

						// On a process line only Job points to the process; Project and Occupation
						// still come from the job that triggered the line.
						line.setValue( "Job", new Value( jobLink )  );
						line.setValue( "Project", new Value( projectLink ) );
						line.setValue( "Employee", new Value( employees ) );
						line.setValue( "EmployeeNames", new Value( employeeNames ) );
						line.setValue( "Occupation", new Value( occupationLink ) );
						line.setValue( "CostCenter", new Value( costCenter ) );
						line.setValue( "PlannedTime[h]", new Value( plannedTime ) );
						line.setValue( "ActualTime[h]", new Value( actualTime ) );
						line.setValue( "AssessableTime[h]", new Value( assessableTime ) );
						line.setValue( "BilledTime[h]", new Value( billedTime ) );
						line.setValue( "PlannedBegin", plannedBegin  );
						line.setValue( "PlannedEnd", plannedEnd  );

						result.addDocument( line );

						line = application.create( chartDocumentType ); // Reset line to receive new content
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the input unchanged when there are no customers. Otherwise it keeps only the jobs
	 * whose project has a Customer link that is contained in the customers collection and whose
	 * customer document loads. A job is dropped when its project link is empty, its customer link
	 * is empty, or the job, project or customer cannot be read.
	 */
	protected CollectionDocument filterJobsForCustomers(
		Application application, CollectionDocument jobs, CollectionDocument customers
	){
		if ( customers == null )
			return jobs;

		CollectionDocument filteredJobs =
			new CollectionDocumentImpl( application, " " );

		for ( int i=0; i<jobs.getDocumentCount(); i++ ){
			DocumentLink jobLink = jobs.getDocumentLink( i );
			Document job = null;
			try {
				job = application.getDocument( jobLink );
			}
			catch ( Exception ex ){
				application.handleException( ex );
			}
			// Both a missing Project value and a null one are skipped before the link is
			// dereferenced.
			if ( job == null || job.getValue( "Project" ) == null || job.getValue( "Project" ).isNull() )
				continue;

			DocumentLink projectLink = job.documentLinkValue( "Project" );
			Document project = null;
			try {
				project = application.getDocument( projectLink );
			}
			catch ( Exception ex ){
				application.handleException( ex );
			}
			if ( project == null )
				continue;

			if ( project.getValue( "Customer" ) == null || project.getValue( "Customer" ).isNull() )
				continue;

			DocumentLink customerLink = project.documentLinkValue( "Customer" );
			// Membership is tested by comparing link values against the customers' collection,
			// without loading the customer.
			if ( ! customers.getCollection().contains( new Value( customerLink ) ) )
				continue;

			Document customer = null;
			try {
				customer = application.getDocument( customerLink );
			}
			catch ( Exception e ){
				application.handleException( e );
			}

			if ( customer != null )
				filteredJobs.addDocument( job );
		}

		return filteredJobs;
	}

	public void registerChart(){
		// Makes the chart available under the AssessmentChart group with the action name
		// PerformBilledTime.
		ChartRegistry.registerChart( "AssessmentChart", "PerformBilledTime", getClass() );
	}

	public byte getType(){
		return 2;
	}

	/**
	 * Returns one empty line of the report type as the sample document.
	 */
	public Document[] createReportSamples(){
		Document[] samples = new Document[ 1 ];
		samples[ 0 ] = application.create( chartDocumentType );
		return samples;
	}
}
