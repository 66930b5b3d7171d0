/*
 * Builds a compound report of time-tracking periods, with one detail report and one summary report
 * for each employee and top-project pair. evaluate loads filtered time trackings and hands them to
 * sortTimeTrackings, which fills the shared projectTable (project, then customer, then a list of
 * TimeEntry). fillReportDocuments turns that table into one collection of line documents per
 * employee and top-project pair. groupReportDocuments then sums each collection per job. Each
 * collection gets a header from createHeader, and the two report document types used for the lines
 * are registered by createTemplate.
 */
package de.norvovex.charts.assessmentCharts;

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
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.AssessmentChart_ProjectDetail_Filter;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This chart generates a report from time tracking documents. Entries are grouped by employee, project and job.
 * The chart uses an input data filter to get the needed time tracking documents. An assessable time value is assigned to every used time tracking.
 */
public class ProjectDetail_GroupedEmployeeProject extends AbstractReportBasedChart {
	protected static final String system = "System";
	/**
	 * Keyed by project link; each value is a Hashtable from customer link to a Vector of
	 * TimeEntry. sortTimeTrackings writes it and fillReportDocuments reads it, so it must be
	 * filled before the reports are built.
	 */
	protected Hashtable projectTable = new Hashtable();
	/**
	 * Taken from the Start and End parameters in evaluate. They bound the estimated working time
	 * of each job and appear as the time frame in every report header.
	 */
	private DateTime introBegin = null;
	private DateTime introEnd = null;
	/**
	 * The summary line type has the detail type's link and duration fields but lacks Note, Date
	 * and InternalNote.
	 */
	private static final String chartDocumentTypeSum = "Report_ProjectDetail_GroupedEmployeeProjectSum";
	private static final String chartDocumentType = "Report_ProjectDetail_GroupedEmployeeProject";

	/**
	 * Calls neither super(application, ...) nor createTemplate, so no report document types are
	 * registered through this constructor.
	 */
	public ProjectDetail_GroupedEmployeeProject(){
	}

	/**
	 * Registers both report document types right away, so createReportSamples and
	 * application.create can find them.
	 */
	public ProjectDetail_GroupedEmployeeProject( Application application ) {
		super( application, "ProjectDetail_GroupedEmployeeProject");
		createTemplate();
	}
	
	/**
	 * Describes each line type field by field with DocumentHelper and adds the resulting chart
	 * template to the current datastore's template container.
	 */
	public void createTemplate() {
		DocumentHelper dh;
		Document template;
		try {
			dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentTypeSum);
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
			dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			template = dh.getDocument( application );
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template) );

			// Detail line type: one line per tracked period, carrying its note, date and internal
			// note.
			dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentType);
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
			dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=InternalNote IsKey=0 Type=STRING Descriptive=0");
			template = dh.getDocument( application );
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template) );
		} catch ( DuplicateValueException ex ) {
			// Both adds share one try block. If the first add throws DuplicateValueException, the
			// detail type is never built in this call; the exception is only logged.
			application.log( ex );
		}
	}
	
	/**
	 * Returns true on every path. Failures are reported by marking result invalid with the
	 * exception message, not through the return value.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		boolean takeEmployeeUnit = false;
		if ( parameters.hasValue("TakeEmployeeUnit") ) {
			takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
		}
		// The filter is configured from a fixed XML file under ./config/charts. Its source data
		// map supplies the TimeTracking collection and, optionally, a Customer collection that
		// restricts which customers are reported.
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
				new AssessmentChart_ProjectDetail_Filter( application,takeEmployeeUnit),
				application.fullname( "./config/charts/AssessmentChart_ProjectDetail.xml" ));
		Hashtable   data = filter.getSourceData( parameters, false );
		
		// These must be set before sortTimeTrackings, because the estimated working time it
		// computes per job reads introBegin and introEnd.
		this.introBegin  = parameters.dateValue("Start");
		this.introEnd    = parameters.dateValue("End");
		CollectionDocument timeTrackings  = (CollectionDocument)data.get( "TimeTracking" );
		CollectionDocument customers      = (CollectionDocument)data.get( "Customer" );
		
		Sorting s = new Sorting(application);
		s.sort( "Date" , true );
		
		// Without filtered data, every TimeTracking document is queried, sorted by date ascending
		// like the filtered branch.
		if ( timeTrackings == null ){
			Query q = new Query();
			q.setDocumentType( "TimeTracking" );
			q.setSpecialProperty( "SQL_LoadAll" , new Value( true ));
		    q.setSorting(s);
			timeTrackings = application.performQuery( q );
		}else
			timeTrackings.sort(s);

		// Fills projectTable from the periods. The Customer collection, when present, acts as a
		// whitelist of customer links.
		sortTimeTrackings( timeTrackings, customers );
		
		DateTime begin = null;
		DateTime end   = null;
		// Because the collection is sorted by date ascending, the first and last documents give
		// the earliest and latest tracking dates; with no documents both stay null.
		if ( timeTrackings.getDocumentCount() != 0 ){
			begin = timeTrackings.getDocument(0).dateTimeValue("Date");
			end   = timeTrackings.getDocument(timeTrackings.getDocumentCount()-1).dateTimeValue("Date");
		}

		// reportData[i] and sumData[i] describe the same employee and top-project pair, so all
		// later arrays share one index.
		CollectionDocument[] reportData     = fillReportDocuments( begin, end );
		CollectionDocument[] sumData        = groupReportDocuments(reportData);
		 
		int max = reportData.length;
		ReportDefinition reportDefinitionSum[] = new ReportDefinition[max];
		ReportDefinition reportDefinition[] = new ReportDefinition[max];
		
		// Two fresh definitions are made per block, so each block's detail and summary report can
		// carry its own template and title.
		for ( int i=0; i < max; i++ ) {
			reportDefinitionSum[i] = getReportDefinition( chartDocumentTypeSum, chartParameters );
			reportDefinition[i] = getReportDefinition( chartDocumentType, chartParameters );

			String title1  = application.getCaption( "Chart", "Sum assessable time grouped");
			String title2  = application.getCaption( "Chart", "Assessable time grouped");
			
			// The template comes from the block's first line document and is created from that
			// line if it has none. An empty block keeps the definition's default template.
			if ( reportData[i].getDocumentCount() > 0 ){
				Document line = reportData[i].getDocument(0);
				DocumentTemplate template = line.getTemplate();
				if (template == null)
					template = createChartTemplate(line);
				reportDefinition[i].setTemplate( template );
			}
	
			if ( sumData[i].getDocumentCount() > 0 ){
				Document line = sumData[i].getDocument(0);
				DocumentTemplate template = line.getTemplate();
				if (template == null)
					template = createChartTemplate(line);
				reportDefinitionSum[i].setTemplate( template );
			}
					
			reportDefinitionSum[i].setTitle(title1);
			reportDefinition[i].setTitle(title2);
		}
		
		// A CHART display value is turned into DEFAULT because this chart only produces formatted
		// reports. An unknown format name that throws ClassNotFoundException also falls back to
		// DEFAULT.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if ( !parameters.getValue( "Display" ).isNull() ) {
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				if ( format == OutputFormat.CHART ) {
					format = OutputFormat.DEFAULT;
				}
			}
		}
		catch ( ClassNotFoundException ex ) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}

		// Generated files go to the first directory returned for ./charts.
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts" , true );
		String outputDirectory = fileNames[0];
		String urlBase = null;
		// urlBase is passed to every report created below: the servlet URL when running as a
		// servlet application, otherwise the ApplicationURL system property turned into a string.
		if ( application instanceof ServletApplication ) {
			urlBase = ((ServletApplication)application).getServletURL();
		}else
			urlBase ="" + application.getSystemProperty( "ApplicationURL" );

		try {
			// The compound report's name is the localized caption of this chart's name, and its
			// own title is left empty.
			CompoundReport compoundReport = new CompoundReport( application.getCaption( "Document", getName(   ) ) );
			compoundReport.setTitle( "" );

			// With no blocks nothing is generated and no files are added, yet result stays valid.
			if ( reportData.length > 0 ){
				for ( int reportIndex=0; reportIndex < reportData.length; reportIndex++ ){
					// An empty block gets a freshly created, unfilled detail line, so createHeader
					// finds null links and prints blank names.
					Document line = application.create(chartDocumentType);
					if (reportData[reportIndex].getDocumentCount() > 0 ){
						line = reportData[reportIndex].getDocument(0);
					}
					
					// Each block's header table shows the employee, customer and project of its
					// first line, plus the Start to End parameter range rather than the tracked
					// date range.
					TokenStream header = createHeader( line, introBegin, introEnd);
					FormatingReport report  = (FormatingReport)Report.createReport( reportDefinition[reportIndex], reportData[reportIndex], format,urlBase,parameters);
				
					// The definition's own header block, if any, is evaluated and appended after
					// the generated table; a FormatterException there is ignored and only the
					// table is kept.
					Block reportHeader = report.getReportHeader();
					if (reportHeader != null)
						try {
							reportHeader.evaluate(null).flush(header);
						} catch (FormatterException ex) {
						}
					report.setReportHeader(header);
	
	
					compoundReport.add( report, true );
	
					// The summary report is added right after its detail report, so the output
					// alternates detail and summary per block.
					FormatingReport reportSum = (FormatingReport)Report.createReport( reportDefinitionSum[reportIndex], sumData[reportIndex], format,urlBase,parameters);
					compoundReport.add( reportSum, false);
	
				}
				
				// The footer is the chart's default parameter info followed by any footer block
				// the compound report already has. A failure here is logged and the report is
				// still generated.
				try {
					TokenStream parameterInfo = new TokenStream();
					ChartUtils.createDefaultParameterInfo( this ).format( application,parameterInfo );
					Block reportFooter = compoundReport.getReportFooter();
					if (reportFooter != null)
						reportFooter.evaluate(null).flush(parameterInfo);
					compoundReport.setReportFooter(parameterInfo);
				}
				catch ( BaseException ex ) {
					application.log( ex );
				}
	
	
				
				// Only the file list returned by generate is reported back through result.
				result.addFiles(compoundReport.generate( outputDirectory	));
			}
		}
		catch ( ParseException ex ) {
			// The three catch blocks handle their exceptions identically: log, mark invalid, store
			// the message.
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage(	) ) );
		}
		catch ( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage(	) ) );
		}
		catch ( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage(	) ) );
		}

		return true;
	}

	
	/**
	 * Grouping for separate reports
	 * @param reportData Report Documents for each page.
	 * @return Returns one collection of summed lines per job for each report
	 */
	protected CollectionDocument[] groupReportDocuments( CollectionDocument[] reportData ){
		// Returns an array parallel to reportData, with one summary collection per block.
		int max = reportData.length;
		CollectionDocument[] sumData = new CollectionDocument[max];
		
		for ( int blockIndex=0; blockIndex<max; blockIndex++ ){
			CollectionDocument data = reportData[blockIndex];
			
			// Keyed by the first key of the line's Job link. For example, lines (Job A, 2h use,
			// 1.5h assessable), (Job A, 3h, 3h) and (Job B, 1h, 0h) give two summary lines: A with
			// 5h and 4.5h, and B with 1h and 0h.
			Map groupMap = new HashMap();
			
			for ( int lineIndex=0; lineIndex < data.getDocumentCount(); lineIndex++ ){
				Document lineDoc = data.getDocument(lineIndex);
				String jobKey = lineDoc.documentLinkValue("Job").getKey(0);
				
				// Project, Job, Employee, Customer and EstimatedTime are copied from the first
				// line seen for a job; later lines of that job only add to the two sums.
				Document groupLineDoc = application.create("Report_ProjectDetail_GroupedEmployeeProjectSum");
				groupLineDoc.setValue("Project", lineDoc.getValue("Project"));
				groupLineDoc.setValue("Job", lineDoc.getValue("Job"));
				groupLineDoc.setValue("Employee", lineDoc.getValue("Employee"));
				groupLineDoc.setValue("Customer", lineDoc.getValue("Customer"));
				groupLineDoc.setValue("EstimatedTime", lineDoc.getValue("EstimatedTime"));
				
				/* lines with the same job become one line in the report*/
				if ( groupMap.containsKey(jobKey)){
					// For a job already seen, the candidate created above is discarded and the
					// stored summary line is accumulated instead.
					groupLineDoc = (Document)groupMap.get(jobKey);
				}
				
				/* sum of values */
				groupLineDoc.setValue("DurationOfUse", groupLineDoc.doubleValue("DurationOfUse") + lineDoc.doubleValue("DurationOfUse")  );
				groupLineDoc.setValue("AssessableTime", groupLineDoc.doubleValue("AssessableTime") + lineDoc.doubleValue("AssessableTime")  );
				
				// Putting the same document back is harmless for an existing key and stores the
				// new summary line for a first occurrence.
				groupMap.put(jobKey, groupLineDoc);
			}
			
			// HashMap order is arbitrary, so the lines are sorted by Job afterwards to get a
			// stable order.
			sumData[blockIndex] = new CollectionDocumentImpl(application);
			
			Iterator iterator = groupMap.keySet().iterator();
			while ( iterator.hasNext() )
				sumData[blockIndex].addDocument((Document)groupMap.get(iterator.next()));
			
			Sorting s = new Sorting(application);
			s.sort( "Job" , true );
			sumData[blockIndex].sort(s);
		}
		
		return sumData;
	}
	
	
	/**
	 * creates one collection for each employee and project containing a row for every time entry. One document contains all information of a row.<br>
	 * schema:<br> 
	 * | Job | DurationOfUse | AssessableTime | EstimatedTime <br>
	 * | Job_1 | 				<br>
	 * | Job_2 | 				<br>
	 * @return Returns an Array of report documents which contain all data for each employee and project
	 */
	protected CollectionDocument[] fillReportDocuments( DateTime begin, DateTime end ){
		// Walks projectTable in descriptive order (projects, then customers, then jobs) and
		// creates one detail line per TimeEntry. Each line is filed under a key made of the
		// employee's display name and the caption of the project's TopProject link.
		Document line = null;
		Enumeration projectNames = projectTable.keys();
		ValueList projects = new ValueListImpl( application );
		while ( projectNames.hasMoreElements() ) {
			DocumentLink projectName = (DocumentLink)projectNames.nextElement();
			projects.add( new Value( projectName ) );
		}
		// Hashtable keys come out in no fixed order, so projects, customers and jobs are each
		// collected into a ValueList and sorted with DescriptiveSorting.
		projects.sort( new DescriptiveSorting( application ) );
		
		// A TreeMap, so the result array follows the ordering of the compound keys rather than the
		// project walk.
		SortedMap employeeProjectsMap = new TreeMap();
		for ( int i=0; i<projects.size(); i++ ) {
			DocumentLink project = projects.get( i ).documentLinkValue();

			Hashtable customerTable	= (Hashtable)projectTable.get( project );
			Enumeration customerNames	= customerTable.keys();
			ValueList customers	= new ValueListImpl( application );
			while ( customerNames.hasMoreElements(	) ) {
				DocumentLink customer = (DocumentLink)customerNames.nextElement(	);
				customers.add( new Value( customer ) );
			}
			customers.sort( new DescriptiveSorting( application ) );

			for ( int j=0; j<customers.size(	); j++ ) {
				DocumentLink customer  = customers.get( j ).documentLinkValue();
				Vector elements	= (Vector)customerTable.get( customer	);

				// Regroups one customer's entries by job link while keeping each job's entries in
				// insertion order, which is the date order of the time trackings.
				Hashtable jobs	= new Hashtable();
				for ( int k=0; k<elements.size(); k++ ) {
					TimeEntry entry   = (TimeEntry)elements.elementAt(k);
					DocumentLink jobLink = new DocumentLink( entry.job );
					Vector jobEntries = (Vector)jobs.get( jobLink );
					if ( jobEntries == null ) {
						jobEntries = new Vector();
						jobs.put( jobLink, jobEntries );
					}
					jobEntries.addElement( entry );
				}

				//
				// Jobs
				//
				Enumeration jobNames = jobs.keys();
				ValueList jobList = new ValueListImpl( application );
				while ( jobNames.hasMoreElements(	) ) {
					DocumentLink job = (DocumentLink)jobNames.nextElement();
					jobList.add( new Value( job ) );
				}
				jobList.sort( new DescriptiveSorting( application ) );

				for ( int k=0; k<jobList.size(); k++ ) {
					DocumentLink job = (DocumentLink)jobList.get( k ).documentLinkValue();

					Document jobDoc = null;
					try {
						jobDoc = application.getDocument( job );
					}catch (Exception ex ) {
						application.handleException( ex );
					}
					// Looked up by the same link value that came from the jobs table's keys, so
					// the entry list is always found.
					Vector timeEntries = (Vector)jobs.get( job );

					for ( int m=0; m<timeEntries.size(	); m++ ) {
						TimeEntry entry = (TimeEntry)timeEntries.elementAt( m	);

						// The block key uses names, so different employees with equal display
						// names, or projects whose TopProject captions match, share a block.
						String employeeName = entry.employee.getDisplayName( false );
						String projectName  = application.getCaption( entry.project.
								documentLinkValue( "TopProject" ) );

						// The Project field holds the tracked project itself, while the block key
						// uses its TopProject caption, so one block can mix several subprojects.
						line = application.create( chartDocumentType );
						line.setValue( "Project", new Value( project ) );
						line.setValue( "Customer", new Value( customer	) );
						line.setValue( "Job", new Value( job ) );
						// The Employee field comes from the time tracking's employee, which the
						// block key also uses.
						line.setValue( "Employee", new Value( new DocumentLink( entry.employee ) ) );
						line.setValue( "DurationOfUse", new Value( entry.time ) );
						line.setValue( "AssessableTime", new Value( entry.assessableTime ) );
						line.setValue( "Note", new Value( entry.note ) );
						line.setValue( "Date", new Value( entry.date ) );
						// EstimatedTime is a per-job figure, so it is written only on the first
						// entry of each job under a customer; that keeps it from repeating on
						// every line of the job.
						if (m == 0)
							line.setValue( "EstimatedTime", new Value( entry.estimatedTime ) );
						line.setValue( "InternalNote", new Value( entry.internalNote ) );

						List entriesList	= new ArrayList( );
						// Existing lists are reused, so lines pile up per key in the order
						// project, customer, job and date.
						SimpleCompoundComparable scc	= new SimpleCompoundComparable( employeeName, projectName );
						if (employeeProjectsMap.containsKey(scc))
							entriesList	= (List)employeeProjectsMap.get(scc);
						entriesList.add(line);
						employeeProjectsMap.put(scc,entriesList );
					}
				}
			}
		}

		// Converts each map entry into one CollectionDocumentImpl, indexed in key order from zero.
		int size = employeeProjectsMap.size(	);
		int reportIndex = 0	;
		CollectionDocument result[] = new CollectionDocument[size]		;
		Iterator iterator = employeeProjectsMap.keySet(	).iterator();
		while ( iterator.hasNext(	) ) {
			SimpleCompoundComparable scc	= (SimpleCompoundComparable)iterator.next(	);
			List val = (List)employeeProjectsMap.get( scc );
			result[reportIndex] = new CollectionDocumentImpl( application );
			Iterator iter = val.iterator(	);
			while ( iter.hasNext() )
				result[reportIndex].addDocument((Document)iter.next(	));
			reportIndex++;
		}
		return result;
	}

	
	/**
	 * Retrieves data from time tracking documents and stores the information in the projectTable
	 * @param timeTrackings The filtered collection of timeTracking documents
	 * @param customers  The filter collection
	 */
	protected void sortTimeTrackings( CollectionDocument timeTrackings, CollectionDocument customers ) {

		// Turns each time tracking into one TimeEntry per period with positive hours. The caches
		// are local to one call and avoid repeated lookups of projects, employees, jobs, customers
		// and estimated times.
		Map projectCache = new HashMap();
		Map employeeCache = new HashMap();
		Map customerCache = new HashMap();
		Map estimatedTimeMap = new HashMap();
		Map jobCache = new HashMap();

		for ( int i=0; i < timeTrackings.getDocumentCount(	); i++ ) {
			DocumentLink timeTrackingLink = timeTrackings.getDocumentLink( i );
			Document timeTracking		  = timeTrackings.getDocument( i );

			// If the collection holds only a link, the document is loaded with access control
			// switched off. A failed load is passed to handleException and timeTracking stays
			// null.
			if ( timeTracking == null ){
				try {
					timeTrackingLink.setAccessControl(false);
					timeTracking  = application.getDocument(timeTrackingLink);
				} catch (Exception ex) {
					application.handleException(ex);
				}
			}
			
			TimeTracking ttUtil = new TimeTracking( timeTracking );
			// The Job field's string value keys the job, estimate and customer caches, so all
			// periods of trackings for the same job share one lookup.
			String jobKey  = timeTracking.stringValue( "Job" );
			Document project  = TimeTracking.getProject( timeTracking, projectCache );
			Document job	  = getJob( timeTracking, jobCache	);
			Document employee = TimeTracking.getEmployee( timeTracking, employeeCache );
			double estimatedTime = 0;
			
			// Computed once per job over introBegin to introEnd. If a DatastoreException occurs,
			// the estimate stays 0 and nothing is cached, so the next tracking of that job tries
			// again.
			try	{	
				if ( estimatedTimeMap.containsKey(jobKey) )
					estimatedTime = ((Double)estimatedTimeMap.get( jobKey )).doubleValue();
				else{
					estimatedTime = new Job(job).getEstimatedWorkingTime(introBegin,introEnd);
					estimatedTimeMap.put(jobKey,new Double(estimatedTime));
				}
			} catch (DatastoreException ex) {
				application.handleException( ex );
			}
			
			
			// A tracking can hold several periods; each one becomes its own entry with its own
			// note and assessable time.
			for ( int period=0; period	< ttUtil.getPeriodCount(); period++	) {

				double time = ttUtil.getPeriod( period	).getHours(	);
				// Periods with zero or negative hours are skipped entirely, so they appear in
				// neither the detail nor the summary report.
				if ( time <= 0.0 )
					continue;

				//
				// Tracking Time
				//
				double assessableTime = ttUtil.getAssessableTime( period );
				String note			  = ttUtil.getNote( period );
				String internalNote	  = ttUtil.getInternalNote( period );

				//
				// Assessed Time
				//
				double assessedTime = 0;

				//
				// Customer
				//
				DocumentLink customerLink = ttUtil.getCustomer( period );
				Document customer = null;
				// Without a customer on the period, the project's Customer link is used and cached
				// per job key. A lookup that finds nothing caches null, and an AccessException
				// silently leaves the customer null.
				if ( customerLink == null ) {
					if ( customerCache.containsKey( jobKey )	) {
						customer = (Document)customerCache.get( jobKey );			
					} else {
						if ( project != null ) {
							try {
								customer = project.followLink( "Customer", false );
							} catch ( AccessException ex ) {
							} catch ( DatastoreException ex ) {
								application.log( ex );
							}
						}
						customerCache.put( jobKey, customer );
					}
					customerLink = new DocumentLink( customer );
				}
				else {
					// An explicit customer on the period wins over the project's customer; a
					// failed load leaves customer null but keeps the link for filtering.
					try {
						customer = application.getDocument( customerLink );
					}
					catch ( Exception ex ) {
						application.handleException( ex );
					}
				}

				//
				// Filter
				//
				if ( customers == null || customers.getCollection(	).contains( new Value( customerLink ) ) ) {

					//
					// Fill project table
					//
					TimeEntry entry = new TimeEntry(
							customer,
							project,
							job,
							employee,
							time,
							assessableTime,
							estimatedTime,
							assessedTime,
							note,
							timeTracking.dateTimeValue( "Date" ),
							internalNote
							);
					// Only periods whose customer link is in the filter collection get here; a
					// null collection lets every period through. Entries without a resolvable
					// project are dropped, since projectTable is keyed by project.
					if ( project != null ) {
						DocumentLink projectLink = new DocumentLink( project );

						// The nested tables are created on first use, giving the project to
						// customer to entries hierarchy that fillReportDocuments walks.
						Hashtable	customerTable = (Hashtable)projectTable.get( projectLink );
						if ( customerTable == null	) {
							customerTable = new Hashtable(	);
							projectTable.put( projectLink, customerTable );
						}

						Vector entries = (Vector)customerTable.get( customerLink );
						if ( entries == null	) {
							entries = new Vector(	);
							customerTable.put( customerLink, entries );
						}

						// Entries are appended in time-tracking order, which evaluate has sorted
						// by date.
						entries.add( entry	);
					}
				}
			}
		}
	}

	/**
	 * Resolves a job by the string in the tracking's Job field, querying Job documents whose Job
	 * field equals it and taking the first match.
	 */
	protected Document getJob( Document timeTracking, Map jobCache ) {
		String jobName = timeTracking.stringValue( "Job" );
		Document job   = (Document)jobCache.get( jobName	);
		if ( job == null ) {
			Query q = new Query();
			q.setSpecialProperty( "SQL_LoadAll", new Value(true));
			q.setDocumentType( "Job" );
			// The query loads full documents (SQL_LoadAll), so the cached job needs no further
			// fetching.
			q.addQueryExpression( new QueryExpression( "Job", (byte) 0, new Value( jobName	) )	);
			CollectionDocument allJobs = application.performQuery( q	);
			// A name with no matching job returns null and is not cached, so every tracking with
			// that name queries again.
			if ( allJobs.getDocumentCount(	) == 0 ) {
				return null;
			}
			else {
				job = allJobs.getDocument( 0 );
				jobCache.put( jobName, job );
			}
		}
		return job;
	}
	
	
	/**
	 * Creates a table for documentInformation. Information is shown in the report header.<br>
	 * Schema:<br>
	 * Employee: <br>
	 * time Frame: <br>
	 * Customer: <br>
	 * Project: <br> 
	 * @param line The document that was followed to get information.
	 * @return Returns the TokenStream containing the formatted table
	 */
	public TokenStream createHeader( Document line, DateTime begin, DateTime end ) {
		// Any FormatterException is logged and the stream is returned as far as it got, so callers
		// always receive a stream.
		TokenStream stream = new TokenStream();

		// Two columns, so cells pair up as label and value in the order they are written.
		Table footerInfo = new Table( 2 );
		footerInfo.setAlign( (byte) 1 );
		try {
			stream.write( footerInfo );
			SimpleCell cell = new SimpleCell( application.getCaption( "Document", "ProjectDetail_GroupedEmployeeProject") );
			cell.setFontSize( 14 );
			cell.setBold( true );
			stream.write( cell );
			// These three blank cells fill the title row's second column and a full empty row,
			// separating the title from the label rows.
			cell = new SimpleCell( " ");
			stream.write( cell );

			cell = new SimpleCell( " ");
			stream.write( cell );

			cell = new SimpleCell( " ");
			stream.write( cell );

			cell = new SimpleCell( application.getCaption( "Document", "Employee" ) + ":" );
			cell.setFontSize( 12 );
			cell.setBold( true );
			stream.write( cell );
			String employeeName = "";
			// A missing or unreadable employee link leaves the value cell empty instead of failing
			// the header; customer and project below follow the same pattern.
			if ( !line.getValue( "Employee" ).isNull( ) ) {
				try {
					Document employeeDoc = line.followLink( "Employee", false	);
					if ( employeeDoc != null )
						employeeName = employeeDoc.getDisplayName(	false );
				} catch (DatastoreException ex) {
				} catch (AccessException ex) {
				}
			}
			cell = new SimpleCell( employeeName );
			cell.setFontSize( 12 );
			stream.write( cell );

			
			cell = new SimpleCell( application.getCaption( "Document", "Time frame" ) + ":" );
			cell.setFontSize( 12 );
			cell.setBold( true );
			stream.write( cell );
			// Shows "begin - end"; with only an end it starts with " - ", and with neither it is
			// empty.
			String timeFrame = "";
			if ( begin != null )
				timeFrame += begin.getDateString( );
			if ( end != null )
				timeFrame += " - " + end.getDateString( );
			cell = new SimpleCell( timeFrame );
			cell.setFontSize( 12 );
			stream.write( cell );

			
			cell = new SimpleCell( application.getCaption( "Chart", "Customer" ) + ":" );
			cell.setFontSize( 12 );
			cell.setBold( true );
			stream.write( cell );
			String customerName = "";
			if ( !line.getValue( "Customer" ).isNull( ) ) {
				try {
					Document customerDoc = line.followLink( "Customer", false	);
					if ( customerDoc != null )
						customerName = customerDoc.getDisplayName(	false );
				} catch (DatastoreException ex) {
				} catch (AccessException ex) {
				}
			}
			cell = new SimpleCell( customerName );
			cell.setFontSize( 12 );
			stream.write( cell );

			
			cell = new SimpleCell( application.getCaption( "Document", "Project" ) + ":" );
			cell.setFontSize( 12 );
			cell.setBold( true );
			stream.write( cell );
			String projectName = "";
			if ( !line.getValue( "Project" ).isNull( ) ) {
				try {
					Document projectDoc = line.followLink( "Project", false	);
					if ( projectDoc != null )
						projectName = projectDoc.getDisplayName(	false );
				} catch (DatastoreException ex) {
				} catch (AccessException ex) {
				}
			}
			cell = new SimpleCell( projectName );
			cell.setFontSize( 12 );
			stream.write( cell );

			// Closing the table ends it in the stream; cells written after this would fall outside
			// it.
			stream.close( footerInfo );
		}
		catch ( FormatterException ex ) {
			application.log( ex );
		}
		return stream;
	}
	

	/**
	 * helper class
	 *
	 */
	protected class TimeEntry {
		/**
		 * One tracked period, holding the resolved documents and values that fillReportDocuments
		 * copies onto a detail line.
		 */
		public Document customer;
		public Document project;
		public Document job;
		public Document employee;
		/**
		 * Hours of the period, always greater than zero here.
		 */
		public double time;
		public double assessableTime;
		/**
		 * The job's estimated working time over introBegin to introEnd, identical for all entries
		 * of one job.
		 */
		public double estimatedTime;
		public String note;
		public DateTime date;
		public String internalNote;

		/**
		 * The assessedTime argument is accepted but no field receives it.
		 */
		public TimeEntry(
				Document customer,
				Document project,
				Document job,
				Document employee,
				double time,
				double assessableTime,
				double estimatedTime,
				double assessedTime,
				String note,
				DateTime date,
				String internalNote
		) {
			this.customer		= customer;
			this.project		= project;
			this.job			= job;
			this.employee		= employee;
			this.time			= time;
			this.assessableTime	= assessableTime;
			this.estimatedTime	= estimatedTime;
			this.note			= note;
			this.date			= date;
			this.internalNote	= internalNote;
		}
	}

	@Override
	public void registerChart() {
		// Registers this class under the AssessmentChart group with the
		// PerformProjectDetail_GroupedEmployeeProject key.
		ChartRegistry.registerChart( "AssessmentChart", "PerformProjectDetail_GroupedEmployeeProject", getClass() );
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		// Sample templates in the order summary then detail, looked up by the type names that
		// createTemplate registers.
		DocumentTemplate result[] = new DocumentTemplate[2];
		result[0] = application.getTemplate(chartDocumentTypeSum);
		result[1] = application.getTemplate(chartDocumentType);
		return result;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}
}
