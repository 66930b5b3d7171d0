package de.norvovex.charts.capacityCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportColumn;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * <b>This class calculates the employee capacity chart.</b>
 * <p/>
 */

public class PeriodicCapacityChart extends AbstractReportBasedChart {

	/**
	 * Each type name is used both as a template document type and as the caption key for the
	 * report title.
	 */
	private static final String chartDocumentType = "PeriodicCapacityChart_Total";
	private static final String chartDocumentTypePast = "PeriodicCapacityChart_Past";
	private static final String chartDocumentTypeFuture = "PeriodicCapacityChart_Future";

	/**
	 * Each period has four numeric fields: project time and working time in person days, then
	 * utilization and free capacity in percent.
	 */
	private final int subColumns = 4;
	private final int subColumnProjectTime = 0;
	private final int subColumnWorkTime = 1;
	private final int subColumnUtilization = 2;
	private final int subColumnCapacity = 3;

	public PeriodicCapacityChart() {
	}

	public PeriodicCapacityChart( Application application ) {
		super( application, "PeriodicCapacityChart" );
	}

	/**
	 * Builds and registers a template with an Employee link and four fields per period. Each
	 * period is appended to columnDates, which the caller must pass empty so that list index and
	 * periodIndex match.
	 */
	public DocumentTemplate createTemplate( DateTime begin, DateTime end, String period, List columnDates, String type ) {

		//create empty document helper
		DocumentHelper dh = new DocumentHelper();

		//prepare the document helper
		dh.put( "DocumentType=" + type );
		dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );

		//create the document from the document helper
		Document templateDocument = dh.getDocument( application );

		//prepare dates for columns
		DateTime rangeDate = new DateTime( begin );
		// Columns always start on the 1st of begin's month, so a mid-month begin still gets a full
		// first period. The loop stops once a period start reaches end, so the last period may run
		// past end.
		rangeDate.set( Calendar.DATE, 1 );
		int periodIndex = 0;

		//walk through the period range
		while ( rangeDate.compare( end ) < 0 ) {

			//value columns by month
			for ( int i = 0; i < subColumns; i++ ) {

				// Fields follow Employee in period order and then in subcolumn order, so a field's
				// index is periodIndex * subColumns + sub + 1. Both evaluate and
				// fillReportDocuments rely on this layout. For example, period 2, utilization
				// gives 2 * 4 + 2 + 1 = 11.
				String monthColumn1 = "MonthColumn_" + periodIndex + "_" + i;

				//add fields to the document
				templateDocument.addValue( monthColumn1, new Value( ( byte ) 2 ), false );

				//add precision to field
				templateDocument.setProperty( monthColumn1, "Precision", new Value( "2" ) );

			}

			//safe begin of a period
			DateTime beginPeriod = new DateTime( rangeDate );

			//go to the end of the current period
			rangeDate.add( CapacityChart.periodString2Constant( period ), CapacityChart.periodString2Factor( period ) );

			//safe end of a period
			DateTime endPeriod = new DateTime( rangeDate );

			//add time period to the result list
			columnDates.add( new TimePeriod( beginPeriod, endPeriod ) );

			//go to the next period
			periodIndex++;
		}

		//create template from the document
		DocumentTemplate template = createChartTemplate( templateDocument );

		//register the built template
		application.getCurrentDatastore().getTemplateContainer().add( template );

		return template;

	}

	/**
	 * Builds one report, or with SeparatePastFuture one or two reports, from the employee and job
	 * selection, and writes the files into result. The return value is always true; failures are
	 * visible only through result.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		boolean splitPastFuture = false;

		if ( parameters.hasValue( "SeparatePastFuture" ) ) {
			splitPastFuture = parameters.booleanValue( "SeparatePastFuture" );
		}

		//create empty filter for data access
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
				new PeriodicCapacityChartFilter( application ),
				application.fullname( "./config/charts/Empty.xml" ) );

		//get list of source inputdata
		Hashtable data = filter.getSourceData( parameters );

		DateTime begin = null;
		if ( !parameters.getValue( "Start" ).isNull() )
			begin = parameters.dateValue( "Start" );

		DateTime end = null;
		if ( !parameters.getValue( "End" ).isNull() )
			end = parameters.dateValue( "End" );

		CollectionDocument employees = ( CollectionDocument ) data.get( "Employee" );
		CollectionDocument jobs = ( CollectionDocument ) data.get( "Job" );

		//refresh employees from jobs connected to specified employees

		if ( jobs != null ) {
			// Jobs given as input add their active employees to the selection. A job whose
			// document or employee the user may not see is skipped, because the AccessException
			// leaves employeeDoc null.
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {

				//get jobs
				DocumentLink jobLink = jobs.getDocumentLink( i );
				jobLink.setAccessControl( false );
				Document jobDoc = null;
				Document employeeDoc = null;
				try {
					jobDoc = application.getDocument( jobLink );
					employeeDoc = jobDoc.followLink( "Employee" );
				} catch ( AccessException e ) {
					//the user is not allowed to see the employees of these jobs
					//(or even to see one of them)
				} catch ( DatastoreException e ) {
					application.handleException( e );
				}
				if ( employeeDoc != null && employeeDoc.booleanValue( "Active" ) ) {
					if ( employees == null )
						employees = new CollectionDocumentImpl( application );
					employees.addDocument( employeeDoc, ( byte ) 1 );
				}
			}
		}

		//if no employees: use all active employees
		if ( employees == null ) {
			// An Employee input that exists but is empty is not null, so it does not reach this
			// fallback to all active employees.
			Query query = new Query();
			query.setDocumentType( "Employee" );
			query.add( Query.exp( "Active", "=", new Value( true ) ) );
			employees = application.performQuery( query );
		}

		//sort employees into descriptive order
		employees.sort( new DescriptiveSorting( application ) );

		//get period from parameters
		List columnDates = new ArrayList();
		List columnDates2 = new ArrayList();
		String period = "Monthly";
		if ( !parameters.getValue( "Period" ).isNull() ) {
			period = parameters.stringValue( "Period" );
			//weekly period is mapped to monthly
			if ( period.equals( "Weekly" ) ) {
				period = "Monthly";
			}
		}

		// These three lists are filled in step. Index i in reportTemplates, reportDataList and
		// reportDefinitionsList belongs to the same sub-report, and the later loops rely on that.
		List reportTemplates = new ArrayList();
		List reportDataList = new ArrayList();
		List reportDefinitionsList = new ArrayList();

		if ( !splitPastFuture ) {
			//only one report

			//create needed document template
			DocumentTemplate reportTemplate = createTemplate( begin, end, period, columnDates, chartDocumentType );
			reportTemplates.add( reportTemplate );

			//fill report document (total)
			CollectionDocument reportData = fillReportDocuments( employees, begin, end, columnDates, chartDocumentType );
			reportDataList.add( reportData );

		} else {
			//two reports (past & future)

			DateTime today = application.now();
			today.setMidnight( false );

			// end is dereferenced here, so SeparatePastFuture needs an End parameter; a null end
			// throws NullPointerException. A range ending before today is charted as past only,
			// and one starting after today as future only.
			if ( end.compare( today ) < 0 ) {
				//only past
				DocumentTemplate reportTemplate = createTemplate( begin, end, period, columnDates, chartDocumentTypePast );
				reportTemplates.add( reportTemplate );
				CollectionDocument reportData = fillReportDocuments( employees, begin, end, columnDates, chartDocumentTypePast );
				reportDataList.add( reportData );
			} else if ( today.compare( begin ) < 0 ) {
				//only future
				DocumentTemplate reportTemplate = createTemplate( begin, end, period, columnDates, chartDocumentTypeFuture );
				reportTemplates.add( reportTemplate );
				CollectionDocument reportData = fillReportDocuments( employees, begin, end, columnDates, chartDocumentTypeFuture );
				reportDataList.add( reportData );
			} else {
				//past and future

				//create needed document template - past
				DocumentTemplate reportTemplate1 = createTemplate( begin, today, period, columnDates, chartDocumentTypePast );
				// In this branch the past list runs from begin's month through today's month, and
				// the future list runs from today's month on. So the current month gets a column
				// in both reports: only tracked time counts in the past report, and only planned
				// time counts in the future report.
				reportTemplates.add( reportTemplate1 );

				//create needed document template - future
				DocumentTemplate reportTemplate2 = createTemplate( today, end, period, columnDates2, chartDocumentTypeFuture );
				reportTemplates.add( reportTemplate2 );

				//fill report document - past
				CollectionDocument reportData = fillReportDocuments( employees, begin, end, columnDates, chartDocumentTypePast );
				reportDataList.add( reportData );

				//fill report document - future
				CollectionDocument reportData2 = fillReportDocuments( employees, begin, end, columnDates2, chartDocumentTypeFuture );
				reportDataList.add( reportData2 );
			}
		}

		//configure columns of report
		for ( int templateIndex = 0; templateIndex < reportTemplates.size(); templateIndex++ ) {

			//get template
			DocumentTemplate chartDocumentDoc = ( DocumentTemplate ) reportTemplates.get( templateIndex );

			//get count of columns
			int templateSize = chartDocumentDoc.size();

			//create empty report definition
			ReportDefinition reportDefinition = new BasicReportDefinition( chartDocumentType, application );

			//create default report definition from template
			reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );

			//safe definition
			reportDefinitionsList.add( reportDefinition );

			//fill report definition
			for ( int fieldIndex = 1; fieldIndex < templateSize; fieldIndex++ ) {

				//set title on column
				ReportColumn rc = reportDefinition.get( fieldIndex );

				// Field 0 is the Employee link, so value fields start at 1. Example: field 7
				// belongs to period (7 - 1) / 4 = 1, subcolumn (7 - 1) % 4 = 2, the utilization.
				int periodIndex = ( fieldIndex - 1 ) / subColumns;
				int subPeriodIndex = ( fieldIndex - 1 ) % subColumns;

				TimePeriod columnPeriod = null;
				// Template index 0 always pairs with columnDates, and a second template with
				// columnDates2, matching the order the templates were added above.
				if ( templateIndex == 0 ) {
					columnPeriod = ( TimePeriod ) columnDates.get( periodIndex );
				} else {
					columnPeriod = ( TimePeriod ) columnDates2.get( periodIndex );
				}

				//generate statement
				String columnCaption = CapacityChart.getPeriodStatementString( period,
						columnPeriod.getStart(),
						columnPeriod.getEnd(),
						application,
						true );

				//append subcolumn type
				switch ( subPeriodIndex ) {
					case subColumnProjectTime:
						columnCaption = columnCaption + " " + application.getCaption( "Document", "Project time total [pd]" );
						break;
					case subColumnWorkTime:
						columnCaption = columnCaption + " " + application.getCaption( "Document", "Working time total [pd]" );
						break;
					case subColumnUtilization:
						columnCaption = columnCaption + " " + application.getCaption( "Document", "Max. utilization [%]" );
						// Only the two percent columns change the aggregate setting; the
						// person-day columns keep what StandardReport set.
						rc.setAggreagate( ( byte ) 0 );
						break;
					case subColumnCapacity:
						columnCaption = columnCaption + " " + application.getCaption( "Document", "Max. capacity [%]" );
						rc.setAggreagate( ( byte ) 0 );
						break;
				}

				rc.setCaption( columnCaption );

			}

		}

		for ( int dataIndex = 0; dataIndex < reportDataList.size(); dataIndex++ ) {

			//get report documents CD
			CollectionDocument reportData = ( CollectionDocument ) reportDataList.get( dataIndex );

			//adjust template
			if ( reportData.getDocumentCount() > 0 ) {

				Document line = reportData.getDocument( 0 );
				DocumentTemplate template = line.getTemplate();
				if ( template == null ) {
					template = createChartTemplate( line );
				}

				//set template and heading in report definition
				ReportDefinition reportDefinition = ( ReportDefinition ) reportDefinitionsList.get( dataIndex );
				reportDefinition.setTemplate( template );
				reportDefinition.setTitle( application.getCaption( "Chart", line.getType() ) );
			}

		}

		//get user selected display/output format
		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

		//get target for generated output
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		// Output goes to the first of the downloadable chart directories.
		String outputDirectory = fileNames[ 0 ];

		//get servlet-url
		String urlBase = null;
		if ( application instanceof ServletApplication ) {
			urlBase = ( ( ServletApplication ) application ).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		//create and fill the report
		try {

			//create compound report
			CompoundReport compoundReport = new CompoundReport( application.getCaption( "Document", getName() ) );
			// Sub-reports are added in list order, so the past report comes before the future
			// report.
			for ( int e = 0; e < reportDataList.size(); e++ ) {

				//get report definition
				ReportDefinition reportDefinition = ( ReportDefinition ) reportDefinitionsList.get( e );

				//get report data
				CollectionDocument reportData = ( CollectionDocument ) reportDataList.get( e );

				//paint report
				FormatingReport report =
						( FormatingReport ) Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

				//add subreport to compound report
				compoundReport.add( report, false );

			}

			//add general information block (first block of reportfooter)
			try {

				//create empty TokenStream
				TokenStream parameterInfo = new TokenStream();

				//fill TokenStream with generic parameterdata based on section from properties
				ChartUtils.createDefaultParameterInfo( this )
						.format( application, parameterInfo );

				//get original reportfooter
				Block reportFooter = compoundReport.getReportFooter();

				// The parameter info is written first and the existing footer is flushed after it.
				// The new footer therefore shows the parameters above the original content.
				if ( reportFooter != null ) {
					//append TokenStream to footer, changes reportfooter of report

					reportFooter.evaluate( null ).flush( parameterInfo );
				}

				//finally reset safed information as new reportfooter
				compoundReport.setReportFooter( parameterInfo );

			} catch ( BaseException ex ) {
				// A footer failure is only logged, and the report is still generated below.
				application.log( ex );
			}

			//generate compound report
			result.addFiles( compoundReport.generate( outputDirectory ) );

		} catch ( ParseException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch ( ApplicationException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch ( IOException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		}

		// This is reached after caught ParseException, ApplicationException and IOException too;
		// callers must check result for validity.
		return true;

	}

	protected CollectionDocument fillReportDocuments( CollectionDocument employees, DateTime begin, DateTime end, List columnDates, String type ) {

		//create computation cache for better speed
		ComputationCache computationCache = ComputationCache.getInstance( application );
		// The time tracking cache is new for each call and reused across all employees and periods
		// of that call.
		TimeTrackingCache timeTrackingCache = new TimeTrackingCache();

		//create result CD
		CollectionDocument result = new CollectionDocumentImpl( application );

		//first second of today
		DateTime now = application.now();
		now.setMidnight( false );

		//walk through employees
		for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {

			//get employee document
			Document employeeDoc = employees.getDocument( empIndex );

			//create line document
			Document lineDoc = application.createDocument( type );
			// Line documents are created by type name, so the template for that type has to be
			// registered before this runs.
			lineDoc.setValue( "Employee", employeeDoc.createDocumentLink() );
			Employee employeeEntity = new EmployeeDocument( employeeDoc );
			double hoursPerDay = employeeEntity.getCalendar().getWorkingHoursDay();
			// Without this, a calendar with no daily hours would make the person-day columns
			// divide by zero. With the 8 hour default, 160 h shows as 20 pd.
			if ( hoursPerDay == 0.0 ) {
				hoursPerDay = 8; //assume 8 hours
			}

			//walk through periods to create columns of the report
			for ( int periodIndex = 0; periodIndex < columnDates.size(); periodIndex++ ) {

				//get period
				TimePeriod columnPeriod = ( TimePeriod ) columnDates.get( periodIndex );
				Date periodBeginDate = columnPeriod.getStart().getTime();
				Date periodEndDate = columnPeriod.getEnd().getTime();
				DateTime periodEndExclusive = new DateTime( periodEndDate );
				// A period's end is the start of the next period; a monthly column ends on the 1st
				// of the following month. The day before that is handed to the planned-time and
				// remaining-time calls. The sum and the queries use the period end itself, and the
				// queries compare it with '<'.
				periodEndExclusive.add( Calendar.DATE, -1 );
				DateTime periodEndDateTime = new DateTime( periodEndDate );

				//compute the total available working time for this period based on calendar and working times
				DateList dateList = employeeEntity.findPlannedWorkingTimes( periodBeginDate, periodEndExclusive.getTime(), computationCache );
				double estimatedTime = dateList.sum( periodBeginDate, periodEndDate );

				//subtract absences
				double absenceTime = getAbsences( employeeDoc, periodBeginDate, periodEndDate );
				// Absence hours may exceed planned hours, which leaves estimatedTime negative.
				estimatedTime -= absenceTime;

				//set value in column 1
				lineDoc.setValue( periodIndex * subColumns + subColumnWorkTime + 1, estimatedTime / hoursPerDay );

				//compute the worked project time for this period
				double jobTrackedTime = 0;
				if ( !type.equals( chartDocumentTypeFuture ) ) {
					jobTrackedTime = getJobTrackedTime( employeeDoc, periodBeginDate, periodEndDate, parameters() );
				}

				//compute the plannedfor project time of the future
				double jobPlannedTime = 0;
				// Planned remaining time counts only outside past reports and only for periods
				// that end after now, the first second of today. A period that has already ended
				// contributes tracked time alone.
				if ( !type.equals( chartDocumentTypePast ) && now.compare( periodEndDateTime ) < 0 ) {

					//get all jobs of this employee for the period
					CollectionDocument employeeJobs = getJobs( employeeDoc, periodBeginDate, periodEndDate, parameters() );

					for ( int jobIndex = 0; jobIndex < employeeJobs.getDocumentCount(); jobIndex++ ) {

						Document jobDoc = employeeJobs.getDocument( jobIndex );
						Job jobBean = new Job( jobDoc );
						de.norvovex.pmkernel.Job jobEntity = new JobDocument( jobDoc );
						double plannedTime = JobUtils.calculateEstimatedRemainingTime( jobEntity, periodBeginDate, periodEndExclusive.getTime(), computationCache, timeTrackingCache, false );
						jobPlannedTime += plannedTime;

					}

				}

				//set value in column 0
				lineDoc.setValue( periodIndex * subColumns + subColumnProjectTime + 1, ( jobTrackedTime + jobPlannedTime ) / hoursPerDay );

				//compute utilization as percentage a = source of the calculation / source of the capacity
				double utilization = 0;
				// When no time is available, or absences exceed planned time, utilization stays 0
				// instead of dividing by zero or going negative.
				if ( estimatedTime > 0 ) {
					// Example: 160 h available, 100 h tracked and 20 h planned give (120 / 160) *
					// 100 = 75 %.
					utilization = ( ( ( jobTrackedTime + jobPlannedTime ) / estimatedTime ) * 100 );
				}

				//set value in column 2
				lineDoc.setValue( periodIndex * subColumns + subColumnUtilization + 1, utilization );

				//calculate free cpacity
				double maxCapacity = employeeEntity.getMaxCapability();
				// The max capability is subtracted straight from the utilization percentage, e.g.
				// 100 - 75 = 25. The result goes negative when an employee is booked above the
				// max.
				double freeCapacity = maxCapacity - utilization;

				//set value in column 3
				lineDoc.setValue( periodIndex * subColumns + subColumnCapacity + 1, freeCapacity );

			}

			//add line to result
			result.addDocument( lineDoc );

		}

		return result;

	}

	//return the collection of jobs connected to the given employee in the period
	protected CollectionDocument getJobs( Document employee, Date begin, Date end, Document parameters ) {

		//create collection document to result the jobdocuments
		CollectionDocument employeeJobs = new CollectionDocumentImpl( application );

		//create filter query to get all jobs of the employee in the time period
		Query query = new Query();
		query.setDocumentType( "Job" );
		// Access control is off, so the sums cover all jobs of the employee whatever the viewer
		// may open.
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );

		//consider begin/end of period in filter if exists
		if ( begin != null && end != null ) {

			// A job is taken when its planning range contains begin, contains end, or lies between
			// both. Each group needs both of its comparisons (true), and the outer expression
			// (false) accepts any group, as in the any-of filters below. A job spanning past both
			// ends matches the first two groups.
			QueryExpression[] qes1 = new QueryExpression[ 2 ];
			QueryExpression[] qes2 = new QueryExpression[ 2 ];
			QueryExpression[] qes3 = new QueryExpression[ 2 ];
			QueryExpression[] qesCompound = new QueryExpression[ 3 ];

			qes1[ 0 ] = Query.exp( "EndDatePlanning", ">=", new Value( new DateTime( begin ) ) );
			qes1[ 1 ] = Query.exp( "BeginDatePlanning", "<=", new Value( new DateTime( begin ) ) );
			qesCompound[ 0 ] = new QueryExpression( true, qes1 );

			qes2[ 0 ] = Query.exp( "EndDatePlanning", ">=", new Value( new DateTime( end ) ) );
			qes2[ 1 ] = Query.exp( "BeginDatePlanning", "<=", new Value( new DateTime( end ) ) );
			qesCompound[ 1 ] = new QueryExpression( true, qes2 );

			qes3[ 0 ] = Query.exp( "EndDatePlanning", "<=", new Value( new DateTime( end ) ) );
			qes3[ 1 ] = Query.exp( "BeginDatePlanning", ">=", new Value( new DateTime( begin ) ) );
			qesCompound[ 2 ] = new QueryExpression( true, qes3 );

			query.add( new QueryExpression( false, qesCompound ) );

		}

		//add filter params from jobfilter if exists

		boolean useProjectFilter = false;

		//create filter for special project fields
		QueryExpression costCenterExpr = null;
		QueryExpression categoryProjectExpr = null;
		QueryExpression externalProjectExpr = null;
		QueryExpression activityProjectExpr = null;

		//get cost centers of parameters
		ValueList costCenters = parameters.hasValue( "CostCenter" ) ? parameters.collectionValue( "CostCenter" ) : null;

		//generate costcenter filter for the project
		if ( costCenters != null && costCenters.size() > 0 ) {

			// Any project-level filter needs the Job-to-Project join added further down. One value
			// gives a plain comparison, and several give an any-of expression. The same pattern
			// repeats for category, external and activity.
			useProjectFilter = true;

			if ( costCenters.size() == 1 ) {

				//simple query for only one costcenter
				costCenterExpr = Query.exp( "Project.CostCenter", "=", costCenters.get( 0 ) );

			} else {

				//compoundquery for more then one costcenter
				QueryExpression[] expressions = new QueryExpression[ costCenters.size() ];
				for ( int i = 0; i < costCenters.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.CostCenter", "=", costCenters.get( i ) );
				}
				costCenterExpr = new QueryExpression( false, expressions );

			}

		}

		//get project categories of parameters
		ValueList categoryProjects = parameters.hasValue( "CategoryProject" ) ? parameters.collectionValue( "CategoryProject" ) : null;

		//generate categoryProject filter for the project
		if ( categoryProjects != null && categoryProjects.size() > 0 ) {

			useProjectFilter = true;

			if ( categoryProjects.size() == 1 ) {

				//simple query for only one categoryProject
				categoryProjectExpr = Query.exp( "Project.Category", "=", categoryProjects.get( 0 ) );

			} else {

				//compoundquery for more then one categoryProject
				QueryExpression[] expressions = new QueryExpression[ categoryProjects.size() ];
				for ( int i = 0; i < categoryProjects.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.Category", "=", categoryProjects.get( i ) );
				}
				categoryProjectExpr = new QueryExpression( false, expressions );

			}

		}

		//get external property of parameters
		ValueList externalProjects = parameters.hasValue( "External" ) ? parameters.collectionValue( "External" ) : null;

		//generate external filter for the project
		if ( externalProjects != null && externalProjects.size() > 0 ) {

			useProjectFilter = true;

			if ( externalProjects.size() == 1 ) {

				//simple query for only one external
				externalProjectExpr = Query.exp( "Project.External", "=", externalProjects.get( 0 ) );

			} else {

				//compoundquery for more then one external
				QueryExpression[] expressions = new QueryExpression[ externalProjects.size() ];
				for ( int i = 0; i < externalProjects.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.External", "=", externalProjects.get( i ) );
				}
				externalProjectExpr = new QueryExpression( false, expressions );

			}

		}

		//get active property of parameters
		ValueList activityProjects = parameters.hasValue( "RelevantProjectActivities" ) ? parameters.collectionValue( "RelevantProjectActivities" ) : null;

		//generate active filter for the project
		if ( activityProjects != null && activityProjects.size() > 0 ) {

			useProjectFilter = true;

			if ( activityProjects.size() == 1 ) {

				//simple query for only one Active
				activityProjectExpr = Query.exp( "Project.Active", "=", activityProjects.get( 0 ) );

			} else {

				//compoundquery for more then one Active
				QueryExpression[] expressions = new QueryExpression[ activityProjects.size() ];
				for ( int i = 0; i < activityProjects.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.Active", "=", activityProjects.get( i ) );
				}
				activityProjectExpr = new QueryExpression( false, expressions );

			}

		}

		//generate relationfilter if project related filter is set

		if ( useProjectFilter ) {
			//generate connection between tables
			query.add( Query.exp( "Job.Project", "->", "Project.Project" ) );
		}

		//add filters to query
		if ( costCenterExpr != null ) {
			query.add( costCenterExpr );
		}
		if ( categoryProjectExpr != null ) {
			query.add( categoryProjectExpr );
		}
		if ( externalProjectExpr != null ) {
			query.add( externalProjectExpr );
		}
		if ( activityProjectExpr != null ) {
			query.add( activityProjectExpr );
		}

		//define filter for occupations
		//create list for occupations
		ValueList inputData = parameters.collectionValue( "Inputdata" );
		// Only Occupation links among the input data restrict the jobs, and other input values are
		// ignored here. Several occupations are combined as any-of, and the Occupation join is
		// added only when at least one is present.
		ValueList occupations = new ValueListImpl( application );

		//walk through values to get type of value
		for ( int i = 0; i < inputData.size(); i++ ) {

			//only consider document link values
			if ( inputData.get( i ).getType() == 8 ) {

				DocumentLink link = inputData.get( i ).documentLinkValue();

				//if the documentlink is a occupation
				if ( link.getType().equals( "Occupation" ) ) {
					//adds the occupation to the list
					occupations.add( inputData.get( i ) );
				}

			}

		}

		//generate filter expression
		QueryExpression occupationExpression = null;

		//if occupations exists
		if ( occupations.size() > 0 ) {

			//only one occupation
			if ( occupations.size() == 1 ) {
				//usual standard projectfilter
				occupationExpression = Query.exp( "Job.Occupation", "=", occupations.get( 0 ) );
			} else {
				//more then one occupation
				QueryExpression[] expressionsJoin = new QueryExpression[ occupations.size() ];

				//walk through occupations
				for ( int i = 0; i < occupations.size(); i++ ) {
					//use usual standardfilter in an array
					expressionsJoin[ i ] = Query.exp( "Job.Occupation", "=", occupations.get( i ) );
				}

				//join the filters for the occupations
				occupationExpression = new QueryExpression( false, expressionsJoin );
			}

		}

		//if occupation filter is not empty
		if ( occupationExpression != null ) {
			//generate connection between both tables
			query.add( Query.exp( "Job.Occupation", "->", "Occupation.Occupation" ) );
			//add the occupationexpression to query
			query.add( occupationExpression );
		}

		//execute query and return result
		employeeJobs = application.performQuery( query );
		return employeeJobs;

	}

	//return the worked hours of the jobs connected to the given employee in the period
	protected double getJobTrackedTime( Document employee, Date begin, Date end, Document parameters ) {

		//initialize the hour sum
		double jobTime = 0;

		//get all timetrackings of the employee in the time period
		Query query = new Query();
		query.setDocumentType( "TimeTracking" );
		query.setAccessControl( false );
		// Only positive booked times count. The date range includes begin and excludes end, and a
		// null bound leaves that side open.
		query.add( Query.exp( "Time", ">", new Value( 0.0d ) ) );
		// TimeTracking is joined to Job so that the employee, project and occupation filters apply
		// to the job the time was booked on.
		query.add( Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
		query.add( Query.exp( "Job.Employee", "=", new Value( employee.createDocumentLink() ) ) );
		if ( begin != null ) {
			query.add( Query.exp( "Date", ">=", new Value( new DateTime( begin ) ) ) );
		}
		if ( end != null ) {
			query.add( Query.exp( "Date", "<", new Value( new DateTime( end ) ) ) );
		}

		boolean useProjectFilter = false;

		//create filter for special project fields
		QueryExpression costCenterExpr = null;
		QueryExpression categoryProjectExpr = null;
		QueryExpression externalProjectExpr = null;
		QueryExpression activityProjectExpr = null;

		//get cost centers of parameters
		ValueList costCenters = parameters.hasValue( "CostCenter" ) ? parameters.collectionValue( "CostCenter" ) : null;

		//generate costcenter filter for the project
		if ( costCenters != null && costCenters.size() > 0 ) {

			useProjectFilter = true;

			if ( costCenters.size() == 1 ) {

				//simple query for only one costcenter
				costCenterExpr = Query.exp( "Project.CostCenter", "=", costCenters.get( 0 ) );

			} else {

				//compoundquery for more then one costcenter
				QueryExpression[] expressions = new QueryExpression[ costCenters.size() ];
				for ( int i = 0; i < costCenters.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.CostCenter", "=", costCenters.get( i ) );
				}
				costCenterExpr = new QueryExpression( false, expressions );

			}

		}

		//get project categories of parameters
		ValueList categoryProjects = parameters.hasValue( "CategoryProject" ) ? parameters.collectionValue( "CategoryProject" ) : null;

		//generate categoryProject filter for the project
		if ( categoryProjects != null && categoryProjects.size() > 0 ) {

			useProjectFilter = true;

			if ( categoryProjects.size() == 1 ) {

				//simple query for only one categoryProject
				categoryProjectExpr = Query.exp( "Project.Category", "=", categoryProjects.get( 0 ) );

			} else {

				//compoundquery for more then one categoryProject
				QueryExpression[] expressions = new QueryExpression[ categoryProjects.size() ];
				for ( int i = 0; i < categoryProjects.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.Category", "=", categoryProjects.get( i ) );
				}
				categoryProjectExpr = new QueryExpression( false, expressions );

			}

		}

		//get external property of parameters
		ValueList externalProjects = parameters.hasValue( "External" ) ? parameters.collectionValue( "External" ) : null;

		//generate external filter for the project
		if ( externalProjects != null && externalProjects.size() > 0 ) {

			useProjectFilter = true;

			if ( externalProjects.size() == 1 ) {

				//simple query for only one external
				externalProjectExpr = Query.exp( "Project.External", "=", externalProjects.get( 0 ) );

			} else {

				//compoundquery for more then one external
				QueryExpression[] expressions = new QueryExpression[ externalProjects.size() ];
				for ( int i = 0; i < externalProjects.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.External", "=", externalProjects.get( i ) );
				}
				externalProjectExpr = new QueryExpression( false, expressions );

			}

		}

		//get active property of parameters
		ValueList activityProjects = parameters.hasValue( "RelevantProjectActivities" ) ? parameters.collectionValue( "RelevantProjectActivities" ) : null;

		//generate active filter for the project
		if ( activityProjects != null && activityProjects.size() > 0 ) {

			useProjectFilter = true;

			if ( activityProjects.size() == 1 ) {

				//simple query for only one Active
				activityProjectExpr = Query.exp( "Project.Active", "=", activityProjects.get( 0 ) );

			} else {

				//compoundquery for more then one Active
				QueryExpression[] expressions = new QueryExpression[ activityProjects.size() ];
				for ( int i = 0; i < activityProjects.size(); i++ ) {
					expressions[ i ] = Query.exp( "Project.Active", "=", activityProjects.get( i ) );
				}
				activityProjectExpr = new QueryExpression( false, expressions );

			}

		}

		//generate relationfilter if project related filter is set

		if ( useProjectFilter ) {
			//generate connection between tables
			query.add( Query.exp( "Job.Project", "->", "Project.Project" ) );
		}

		//add filters to query
		if ( costCenterExpr != null ) {
			query.add( costCenterExpr );
		}
		if ( categoryProjectExpr != null ) {
			query.add( categoryProjectExpr );
		}
		if ( externalProjectExpr != null ) {
			query.add( externalProjectExpr );
		}
		if ( activityProjectExpr != null ) {
			query.add( activityProjectExpr );
		}

		//create list for occupations
		ValueList inputData = parameters.collectionValue( "Inputdata" );
		// The occupation selection must match getJobs, so that tracked and planned time cover the
		// same jobs.
		ValueList occupations = new ValueListImpl( application );

		//walk through values to get type of value
		for ( int i = 0; i < inputData.size(); i++ ) {

			//only consider document link values
			if ( inputData.get( i ).getType() == 8 ) {

				DocumentLink link = inputData.get( i ).documentLinkValue();

				// if the documentlink is a occupation
				if ( link.getType().equals( "Occupation" ) ) {
					//adds the occupation to the list
					occupations.add( inputData.get( i ) );
				}

			}

		}

		//generate filter expression
		QueryExpression occupationExpression = null;

		//if occupations exists
		if ( occupations.size() > 0 ) {
			//only one occupation

			if ( occupations.size() == 1 ) {
				//usual standard projectfilter
				occupationExpression = Query.exp( "Job.Occupation", "=", occupations.get( 0 ) );
			} else {
				//more then one occupation
				QueryExpression[] expressionsJoin = new QueryExpression[ occupations.size() ];

				//walk through occupations
				for ( int i = 0; i < occupations.size(); i++ ) {
					//use usual standardfilter in an array
					expressionsJoin[ i ] = Query.exp( "Job.Occupation", "=", occupations.get( i ) );
				}

				//join the filters for the occupations
				occupationExpression = new QueryExpression( false, expressionsJoin );
			}

		}

		//if occupation filter is not empty
		if ( occupationExpression != null ) {
			//generate connection between both tables
			query.add( Query.exp( "Job.Occupation", "->", "Occupation.Occupation" ) );
			//add the occupationexpression to query
			query.add( occupationExpression );
		}

		//Sum up found TimeTrackings
		CollectionDocument tts = application.performQuery( query );
		for ( int i = 0; i < tts.getDocumentCount(); i++ ) {

			//add TimeTracking to sum
			jobTime += tts.getDocument( i ).doubleValue( "Time" );

		}

		return jobTime;

	}

	//return the reported absence in the period
	protected double getAbsences( Document employee, Date begin, Date end ) {

		//initialize the hour sum
		double absences = 0;

		//get all WorkingTime Objects of the employee in the time period
		Query query = new Query();
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		query.setType( "WorkingTime" );
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
		// Same half-open range as the tracked time: begin is included and end is excluded.
		query.add( Query.exp( "Date", ">=", new Value( new DateTime( begin ) ) ) );
		query.add( Query.exp( "Date", "<", new Value( new DateTime( end ) ) ) );

		//ignore Presence, Overtime & Special time
		query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
		query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.OVERTIME.toString() ) ) );
		query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.SPECIAL_TIME.toString() ) ) );
		//ingore preliminary types
		List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
		// Every preliminary type adds one more exclusion, so preliminary entries never reduce the
		// available time.
		Iterator iterator = preliminaryAbsences.iterator();
		while ( iterator.hasNext() ) {

			//get next typ
			WorkingTimeType type = ( WorkingTimeType ) iterator.next();

			query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );

		}

		//Sum up found WorkingTime entries
		CollectionDocument wts = application.performQuery( query );
		// The sum is subtracted from planned working time in fillReportDocuments, so Duration has
		// to be in the same unit.
		for ( int i = 0; i < wts.getDocumentCount(); i++ ) {

			//add absences to sum
			absences += wts.getDocument( i ).doubleValue( "Duration" );

		}

		return absences;

	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart( "CapacityChart", "PerformPeriodicCapacityChart", this.getClass() );
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[ 0 ] = application.getTemplate( chartDocumentType );
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return false;
	}

}
