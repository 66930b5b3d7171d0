/*
 * Builds a per-employee utilization report. For each selected employee it compares the estimated
 * working time in a date range with booked time, split by the Category5 of each job's top project
 * (P, I, A, V) and by absences (holiday, sickness). A and V time is further split by the project's
 * Category. evaluate gathers projects, units, employees, jobs, time trackings and absence times,
 * then builds a report template with a time and percentage column pair per A and V category. It
 * fills the three Hashtable fields as lookup tables; fillReportDocuments reads them to turn each
 * employee's bookings into one report line, so the mapping steps must run first. Column positions
 * in createTemplate, the caption loops and fillReportDocuments all depend on the same sorted
 * category order and on offset.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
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
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class UtilizationTimesChart extends AbstractReportBasedChart {
	/**
	 * Type name shared by the report definition, the template registered in the template datastore
	 * and every line document created by application.create.
	 */
	private static final String chartDocumentType = "UtilizationTimesChart";
	protected final int offset = 7;
	private DateTime chartBegin, chartEnd;
	/**
	 * Maps the string value of a time tracking's Job field to the job document; filled by
	 * fillJobForTTAndTTForEmployeeMappings and read in fillReportDocuments.
	 */
	protected Hashtable jobForTimeTracking = new Hashtable();
	/**
	 * Maps a job's Job string value to the top project of the job's Project; filled by
	 * fillProjectForJobMapping.
	 */
	protected Hashtable projectForJob = new Hashtable();
	/**
	 * Maps an employee DocumentLink, taken from the job's Employee field, to a CollectionDocument
	 * of that employee's time trackings.
	 */
	protected Hashtable timeTrackingsForEmployee = new Hashtable();
	/**
	 * Category key used when a project has no Category value; in column captions it is replaced by
	 * the localized "No project category set" caption.
	 */
	protected static final String NO_CATEGORY = "no category";

	public UtilizationTimesChart() {
	}

	public UtilizationTimesChart(Application application) {
		super( application, chartDocumentType );
	}
	
	/**
	 * Always returns true; a failure while creating or generating the report is reported only
	 * through result.setValid(false) and an error message. If Start or End is null, chartBegin or
	 * chartEnd keeps whatever value this instance already held.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		
		projectile.getRecalculateCache();

		if( !parameters.getValue( "Start" ).isNull() ) {
			chartBegin = parameters.dateValue( "Start" );
		}

		if( !parameters.getValue( "End" ).isNull() ) {
			chartEnd = parameters.dateValue( "End" );
			// Marks the end date as midnight before it is used for the working-time range in
			// fillReportDocuments.
			chartEnd.setMidnight( true );
		}
		
		// get projects and subprojects
		CollectionDocument projects = getProjects( application, parameters ); // whole list
		// getProjects returns null when neither projects nor customers were selected, so tree
		// expansion is skipped and the project list is later rebuilt from the jobs.
		if ( projects != null ) {
			// fill projectTree up to highest parent projects
			projects = projectile.getTopProjects( projects );
			// fill projectTree down to last child project
			projects = projectile.addSubProjects( projects );
		}
		
		// get (sub)units...
		CollectionDocument units = CostCenterChart.getUnits( application, parameters );
		
		// get (applicable) employees...
		// pass projects (incl. parent ones) here since there might be scope in management
		CollectionDocument employees = getEmployees( application, parameters, units, projects );
		
		// get jobs
		CollectionDocument jobs = CostCenterChart.getJobs( application, parameters, projects, employees );
		
		// fill projects with the top projects of all selected jobs if no project or customer was selected
		if ( projects == null && jobs != null ) {
			// Without a project or customer selection, the project list holds the top project of
			// every job that has a Project link. Jobs whose project cannot be read are skipped; a
			// missing document is logged and an access error is ignored.
			projects = new CollectionDocumentImpl( application );
			Document project, topProject, job;
			for( int jobID = 0; jobID < jobs.getDocumentCount(); jobID ++ ) {
				job = jobs.getDocument( jobID );
				
				if( !job.getValue( "Project" ).isNull() ) {
					try {
						project = application.getDocument( job.documentLinkValue( "Project" ) );
						Project projectUtil = new Project( project );
						topProject = projectUtil.getTopProject( false );
						projects.addDocument( topProject, (byte) 1 );
					} catch( AccessException ex ) { }
					catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			}
		}
		
		// get timetrackings associated with the jobs
		CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );

		// get worktimes (holiday, sickness, ...
		CollectionDocument allAbsenceTimes = getAbsenceTimes( application, parameters, employees );
		
		// fill list with a-projects, v-projects
		CollectionDocument aProjects = new CollectionDocumentImpl( application );
		CollectionDocument vProjects = new CollectionDocumentImpl( application );
		
		// add top projects of category A or V without time planning
		projects.add( getEmptyProjects( application ), false, (byte) 1 );
		
		// put all top projects of a category in a separate CollectionDocument
		Project projectUtil;
		// Splits the top projects into A and V lists by Category5. Projects with no Category5 or
		// another value are left out, and so get no category columns.
		Document project, topProject;
		if ( projects != null ) {
			for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex ++ ) {
				project = projects.getDocument( projectIndex );
				projectUtil = new Project( project );
				topProject = projectUtil.getTopProject( false );

				// Category5 is read from the top project, not from the listed project itself, so a
				// subproject counts under its root's category.
				if ( !topProject.getValue( "Category5" ).isNull() ) {
					if ( topProject.stringValue( "Category5" ).equals( "A" ) ) {
						aProjects.addDocument( topProject, (byte) 1 );
					}
					else if ( topProject.stringValue( "Category5" ).equals( "V" ) ) {
						vProjects.addDocument( topProject, (byte) 1 );
					}
				}
			}
		}
		
		// build mapping table [job_key - project]
		fillProjectForJobMapping( application, jobs, projectForJob );
		
		// build mapping table [timetracking - job] + [employee_documentlink - ttrackings]
		fillJobForTTAndTTForEmployeeMappings( application, timeTrackings, jobForTimeTracking, timeTrackingsForEmployee );

		// get different project categories
		SortedMap aProjectColumnMap = new TreeMap();
		SortedMap vProjectColumnMap = new TreeMap();
		// create report template/report definition
		Document chartDocumentDoc = createTemplate( aProjects, vProjects, aProjectColumnMap, vProjectColumnMap );
		ReportDefinition reportDefinition = new ReportDefinition( chartDocumentType, chartDocumentDoc );

		// set sortkey for autosummation
		ReportDefinition.ReportColumn unitColumn = (ReportDefinition.ReportColumn) reportDefinition.get( 0 );
		unitColumn.setSortKey( "1" );
		ReportDefinition.ReportColumn empColumn = (ReportDefinition.ReportColumn) reportDefinition.get( 1 );
		empColumn.setSortKey( "2" );

		// Example: A categories {Admin, Dev} and V category {Ops} give column pairs 7/8 "A Admin",
		// 9/10 "A Dev" and 11/12 "V Ops". Iteration is in the TreeMap's sorted key order, which
		// matches the indexes createTemplate assigned.
		int aProjectsSize = aProjectColumnMap.size();
		int vProjectsSize = vProjectColumnMap.size();
		int column = offset;
		String category, projectNameTime, projectNamePerc;
		for( Iterator i = aProjectColumnMap.keySet().iterator(); i.hasNext(); ) {
			category = (String) i.next();
			if ( category.equals( NO_CATEGORY ) ) category = application.getCaption( "Chart", "No project category set" );
			ReportDefinition.ReportColumn rcTime = (ReportDefinition.ReportColumn) reportDefinition.get( column );
			projectNameTime = "A "+ category + " "+ application.getCaption( "Document", "Time" );
			rcTime.setCaption( projectNameTime );
			ReportDefinition.ReportColumn rcPerc = (ReportDefinition.ReportColumn) reportDefinition.get( column + 1 );
			projectNamePerc = "A "+ category + " "+ application.getCaption( "Document", "Percentage" );
			rcPerc.setCaption( projectNamePerc );
			column = column + 2;
		}
		// The V captions start right after the A pairs, at offset plus two columns per A category.
		column = offset + ( aProjectsSize * 2 );
		for( Iterator i = vProjectColumnMap.keySet().iterator(); i.hasNext(); ) {
			category = (String) i.next();
			if ( category.equals( NO_CATEGORY ) ) category = application.getCaption( "Chart", "No project category set" );
			ReportDefinition.ReportColumn rcTime = (ReportDefinition.ReportColumn) reportDefinition.get( column );
			projectNameTime = "V "+ category + " "+ application.getCaption( "Document", "Time" );
			rcTime.setCaption( projectNameTime );
			ReportDefinition.ReportColumn rcPerc = (ReportDefinition.ReportColumn) reportDefinition.get( column + 1 );
			projectNamePerc = "V "+ category + " "+ application.getCaption( "Document", "Percentage" );
			rcPerc .setCaption( projectNamePerc );
			column = column + 2;
		}
		
		// load report documents (data)
		CollectionDocument reportData = fillReportDocuments( timeTrackings, employees, allAbsenceTimes, chartBegin, chartEnd, aProjectColumnMap, vProjectColumnMap );
		
		// set template to report definition
		if( reportData.getDocumentCount() > 0 ) {
			Document line = reportData.getDocument( 0 );
			reportDefinition.setTemplate( line );
		}
		
		// set output format
		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
		
		// create report
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		// getDownloadableDirectories returns the output directory at index 0 and the download
		// directory at index 1.
		String outputDirectory = fileNames[ 0 ];
		String downloadDirectory = fileNames[ 1 ];
		String urlBase = null;
		// The URL base comes from the servlet when running as a ServletApplication, otherwise from
		// the ApplicationURL system property converted to a String.
		if( application instanceof ServletApplication ) {
			urlBase = ( (ServletApplication) application ).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}
		
		try {
			Report report = Report.createReport( reportDefinition, reportData, format, urlBase );
			
			// Parameter info is written to the stream first and any existing footer is appended
			// after it; the combined stream then replaces the footer, so the parameter summary
			// appears above the original footer content.
			TokenStream parameterInfo = new TokenStream();
			ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
			Block reportFooter = report.getReportFooter();
            if( reportFooter != null ) {
                reportFooter.evaluate( null ).flush( parameterInfo );
            }
            report.setReportFooter( parameterInfo );
			
			result.addFiles( report.generate( outputDirectory ) );
		} catch( ParseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch( BaseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		
		return true;
	}

	/**
	 * Builds and registers the report template. Fixed fields come first, then one time (DURATION)
	 * and one percentage (MONEY) field per sorted A category and then per V category, named
	 * AProject<i>Time/Perc and VProject<i>Time/Perc. The absence fields come last. The two map
	 * arguments are outputs that receive category to index entries. On DuplicateValueException the
	 * error is logged and the template reached so far is returned, null if it was never created.
	 */
	public Document createTemplate( CollectionDocument aProjects, CollectionDocument vProjects, Map aProjectColumnMap, Map vProjectColumnMap ) {
		Document template = null;
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType="+ chartDocumentType );
			dh.put( "FieldName=Unit IsKey=1 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=1 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
			dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			
			dh.put( "FieldName=PProjectsTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=PProjectsPerc IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=IProjectsTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=IProjectsPerc IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			
			
			template = dh.getDocument( application );

			// Index i is the category's position in sorted order. For example, A categories Dev
			// and Admin give Admin index 0 (AProject0Time/AProject0Perc) and Dev index 1.
			TreeMap aProjectCategories = groupProjectsToCategory( aProjects );
			int columnIndex = 0;
			String category, projectColumnTime, projectColumnPerc;
			for( Iterator i = aProjectCategories.keySet().iterator(); i.hasNext(); ) {
				category = (String) i.next();

				projectColumnTime = "AProject"+ columnIndex + "Time";
				template.addValue( projectColumnTime, new Value( (byte) 2 ), false );
				template.setProperty( projectColumnTime, "SubType", new Value( "DURATION" ) );
				template.setValue( projectColumnTime, new Value( 0.0 ) );
				
				aProjectColumnMap.put( category, new Integer( columnIndex ) );

				projectColumnPerc = "AProject"+ columnIndex + "Perc";
				template.addValue( projectColumnPerc, new Value( (byte) 2 ), false );
				template.setProperty( projectColumnPerc, "SubType", new Value( "MONEY" ) );
				template.setValue( projectColumnPerc, new Value( 0.0 ) );

				columnIndex++;
			}
			TreeMap vProjectCategories = groupProjectsToCategory( vProjects );
			columnIndex = 0;
			for( Iterator i = vProjectCategories.keySet().iterator(); i.hasNext(); ) {
				category = (String) i.next();

				projectColumnTime = "VProject"+ columnIndex + "Time";
				template.addValue( projectColumnTime, new Value( (byte) 2 ), false );
				template.setProperty( projectColumnTime, "SubType", new Value( "DURATION" ) );
				template.setValue( projectColumnTime, new Value( 0.0 ) );
				
				vProjectColumnMap.put( category, new Integer( columnIndex ) );

				projectColumnPerc = "VProject"+ columnIndex + "Perc";
				template.addValue( projectColumnPerc, new Value( (byte) 2 ), false );
				template.setProperty( projectColumnPerc, "SubType", new Value( "MONEY" ) );
				template.setValue( projectColumnPerc, new Value( 0.0 ) );

				columnIndex++;
			}

			// absence columns
			template.addValue( "HolidayTime", new Value( 0.0 ), false );
			template.setProperty( "HolidayTime", "SubType", new Value( "DURATION" ) );
			template.addValue( "HolidayPerc", new Value( 0.0 ), false );
			template.setProperty( "HolidayPerc", "SubType", new Value( "MONEY" ) );
			template.addValue( "SicknessTime", new Value( 0.0 ), false );
			template.setProperty( "SicknessTime", "SubType", new Value( "DURATION" ) );
			template.addValue( "SicknessPerc", new Value( 0.0 ), false );
			template.setProperty( "SicknessPerc", "SubType", new Value( "MONEY" ) );
			
			// The template is bound to the template datastore and stored under the chart type
			// name, before fillReportDocuments creates line documents of that type.
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType, template );
		} catch( DuplicateValueException ex ) {
			application.log(ex);
		}

		return template;
	}

	/**
	 * Returns the distinct Category values of the given projects as TreeMap keys in natural String
	 * order; projects without a Category count as NO_CATEGORY. Only the keys are used; each value
	 * equals its key.
	 */
	protected TreeMap groupProjectsToCategory( CollectionDocument projects ) {
		TreeMap categoryMap = new TreeMap();
		
		for ( int i = 0; i < projects.getDocumentCount(); i++) {
			Document projectDoc = projects.getDocument(i);
			String category = NO_CATEGORY;
			if ( !projectDoc.getValue( "Category" ).isNull() ) {
				category = projectDoc.stringValue( "Category" );
			}
			categoryMap.put( category, category );
		}
		
		return categoryMap;
	}

	/**
	 * Creates one line per employee whose estimated working time in the range is not zero. It sums
	 * that employee's time trackings into the P, I, A and V buckets through the two job mappings,
	 * and sums matching absences. Each time value is also stored as a percentage of the working
	 * time. It relies on jobForTimeTracking, projectForJob and timeTrackingsForEmployee being
	 * filled beforehand.
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument timeTrackings, CollectionDocument employees, CollectionDocument allAbsenceTimes, DateTime chartBegin, DateTime chartEnd, Map aProjectColumnMap, Map vProjectColumnMap ) {
		CollectionDocument result = new CollectionDocumentImpl( application );

		Document employeeDoc, lineDocument;
		DocumentLink employeeLink;
		DocumentLink unitLink;
		Employee employeeUtil;
		double workingTime;
		for ( int index = 0; index < employees.getDocumentCount(); index++) {
			employeeDoc = employees.getDocument( index );
			employeeLink = new DocumentLink( employeeDoc );
			// The unit column takes the first entry of the employee's Unit collection; any further
			// units are ignored.
			unitLink = new Value( (byte) 8 ).documentLinkValue();
			if ( employeeDoc.collectionValue( "Unit" ).size() > 0 ) {
				unitLink = employeeDoc.collectionValue( "Unit" ).get( 0 ).documentLinkValue();
			}
			employeeUtil = new de.norvovex.project.Employee( employeeDoc );
			workingTime = 0;

			// Default values
			int aProjectColumns = aProjectColumnMap.size() + 1;
			int vProjectColumns = vProjectColumnMap.size() + 1;
			double timePProjects = 0, timeIProjects = 0;
			double[] timeAProjects = new double[aProjectColumns];
			double[] timeVProjects = new double[vProjectColumns];
			
			// employee estimated time in date range
			try {
				// If the estimated time cannot be computed, the error is logged and workingTime
				// stays 0, which drops this employee from the report.
				workingTime = employeeUtil.getEstimatedWorkingTime( chartBegin, chartEnd, null );
			} catch( DatastoreException ex ) {
				application.log( ex );
			}
			
			// get project informations for each timetracking
			CollectionDocument employeeTTs = new CollectionDocumentImpl( application );
			// Employees with no mapped time trackings use an empty collection, so they still get a
			// line with zero project times when their working time is not zero.
			if ( timeTrackingsForEmployee.containsKey( employeeLink ) ) {
				employeeTTs = (CollectionDocument) timeTrackingsForEmployee.get( employeeLink );
			}
			for ( int ttID = 0; ttID < employeeTTs.getDocumentCount(); ttID ++ ) {
				Document timeTracking = employeeTTs.getDocument( ttID );
				String jobKey;
				Document job = null, topProject = null;
				
				// First lookup: time tracking Job string to job document, then the job's own Job
				// string to its top project. If either lookup fails, topProject stays null and the
				// booking is not counted.
				if ( !timeTracking.getValue( "Job" ).isNull() ) {
					jobKey = timeTracking.stringValue( "Job" );
					if ( jobForTimeTracking.containsKey( jobKey ) ) {
						job = (Document) jobForTimeTracking.get( jobKey );
					}
				}
				
				if ( job != null ) {
					jobKey = job.stringValue( "Job" );
					if ( projectForJob.containsKey( jobKey ) ) {
						topProject = (Document) projectForJob.get( jobKey );
					}
				}
				
				// Bookings whose top project has no Category5, or a value other than P, I, A or V,
				// are dropped. The P, I, A and V percentages therefore need not add up to 100.
				if ( topProject != null && !topProject.getValue( "Category5" ).isNull() ) {
					String projectTopCategory = topProject.stringValue( "Category5" );
					String projectSubCategory = NO_CATEGORY;
					if ( !topProject.getValue( "Category" ).isNull() ) {
						projectSubCategory = topProject.stringValue( "Category" );
					}
					
					if ( projectTopCategory.equals( "P" ) ) {
						timePProjects = timePProjects + timeTracking.doubleValue( "Time" );
					}
					else if ( projectTopCategory.equals( "I" ) ) {
						timeIProjects = timeIProjects + timeTracking.doubleValue( "Time" );
					}
					else if ( projectTopCategory.equals( "A" ) ) {
						// The column index comes from the map createTemplate built from the A top
						// projects, keyed by the top project's Category or NO_CATEGORY.
						Integer aIndex = (Integer) aProjectColumnMap.get( projectSubCategory );
						timeAProjects[aIndex.intValue()] = timeAProjects[aIndex.intValue()] + timeTracking.doubleValue( "Time" );
					}
					else if ( projectTopCategory.equals( "V" ) ) {
						Integer vIndex = (Integer) vProjectColumnMap.get( projectSubCategory );
						timeVProjects[vIndex.intValue()] = timeVProjects[vIndex.intValue()] + timeTracking.doubleValue( "Time" );
					}
				}
			}

			// get vacation/sickness times for every employee individually
			double holidayTime = 0; 
			double sicknessTime = 0;
			Document absenceTime;
			for (int wtIndex = 0; wtIndex < allAbsenceTimes.getDocumentCount(); wtIndex++) {
				absenceTime = allAbsenceTimes.getDocument( wtIndex );
				// An absence with no Employee counts for every employee, and one linked to this
				// employee counts only here. Absences without a Presence value, or with a Presence
				// other than the holiday or sickness value, are ignored.
				if ( (absenceTime.getValue( "Employee" ).isNull() || absenceTime.documentLinkValue( "Employee" ).equals( employeeLink )) && !absenceTime.getValue( "Presence" ).isNull() ) {
					if ( absenceTime.stringValue( "Presence" ).equals( "Holyday" ) ) {
						holidayTime = holidayTime + absenceTime.doubleValue( "Duration" ); 
					}
					else if( absenceTime.stringValue( "Presence" ).equals( "Sickness" ) ) {
						sicknessTime = sicknessTime + absenceTime.doubleValue( "Duration" ); 
					}
				}
			}

			// write timetrackings entries to line document
			if( workingTime != 0 ) {
				lineDocument = application.create( chartDocumentType );
				lineDocument.setValue( "Unit", unitLink );
				lineDocument.setValue( "Employee", employeeLink );
				lineDocument.setValue( "EstimatedTime", workingTime );
				// P and I projects
				lineDocument.setValue( "PProjectsTime", timePProjects );			
				lineDocument.setValue( "PProjectsPerc", ( timePProjects / workingTime ) * 100 );
				lineDocument.setValue( "IProjectsTime", timeIProjects );			
				lineDocument.setValue( "IProjectsPerc", ( timeIProjects / workingTime ) * 100 );
				// A projects
				int aOffset = offset;
				for ( int aProject = 0; aProject < aProjectColumns; aProject++) {
					lineDocument.setValue( aOffset, timeAProjects[aProject] );
					lineDocument.setValue( aOffset+1, ( timeAProjects[aProject] / workingTime ) * 100 );
					aOffset = aOffset + 2;
				}
				// V projects
				int vOffset = (offset + ( ( aProjectColumns - 1 ) * 2 ));
				for ( int vProject = 0; vProject < vProjectColumns; vProject++) {
					lineDocument.setValue( vOffset, timeVProjects[vProject] );
					lineDocument.setValue( vOffset+1, ( timeVProjects[vProject] / workingTime ) * 100 );
					vOffset = vOffset + 2;
				}

				// absence times
				lineDocument.setValue( "HolidayTime", holidayTime );
				lineDocument.setValue( "HolidayPerc", (holidayTime / workingTime) * 100 );
				lineDocument.setValue( "SicknessTime", sicknessTime );
				lineDocument.setValue( "SicknessPerc", (sicknessTime / workingTime) * 100 );
				
				result.addDocument( lineDocument );
			}
		}
		return result;
	}

	/**
	 * Loads all Project documents that match the
	 * criteria defined by the parameters.
	 * <p>
	 * Important keys to look for in parameters:
	 * <ul>
	 * <li>{@code "Inputdata"}</li>
	 * </ul>
	 *
	 * @param application Application instance to be used for loading
	 *        the data.
	 * @param parameters Chart parameters from the user.
	 */
	public static CollectionDocument getProjects( Application application, Document parameters ) {
		CollectionDocument projects = new CollectionDocumentImpl( application, "" );
		Collection customers = new Collection( application );
		
		// project and customer form of inputdata
		Collection parameterDocs = parameters.collectionValue( "Inputdata" );
		for( int i = 0; i < parameterDocs.size(); i++ ) {
			DocumentLink link = parameterDocs.get( i ).documentLinkValue();
			if( link.getType().equals( "Project" ) ) {
				projects.addDocumentLink( link );
			}
			if( link.getType().equals( "Customer" ) ) {
				customers.add( new Value( link ), (byte) 1 );
			}
		}
		
		Query q = new Query();
		q.setDocumentType( "Project" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		// add customer expression
		if( customers.size() > 0 ) {
			// The customer filter is built from every selected Customer link; the query runs only
			// when at least one customer was selected.
			CostCenterChart.addExpression( q, "Customer", (byte) 0, customers );
		}
		if ( projects.getDocumentCount() < 1 && customers.size() < 1 ) {
			return null;
		}
		else if ( projects.getDocumentCount() < 1 && customers.size() > 0 ) {
			CollectionDocument result = application.perform( q );
			return result;
		}
		else if ( projects.getDocumentCount() > 0 && customers.size() < 1 ) {
			return projects;
		}
		
		CollectionDocument filteredDocuments = application.perform( q );
		filteredDocuments.add( projects, false, (byte) 1 );
		return filteredDocuments;
	}

	/**
	 * Queries top projects of Category5 A or V whose ProjectTimePlanning matches either of the two
	 * values in subExp2. evaluate adds these so that their categories get columns even without
	 * other matches.
	 */
	private CollectionDocument getEmptyProjects( Application application ) {
		Query qEmpty = new Query();
		qEmpty.setDocumentType( "Project" );
		qEmpty.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		// only top projects
		qEmpty.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
		// category A or V 
		QueryExpression subExp1[] = new QueryExpression[2];
		subExp1[0] = Query.exp( "Category5", "=", new Value( "A" ) );
		subExp1[1] = Query.exp( "Category5", "=", new Value( "V" ) );
		qEmpty.addQueryExpression( new QueryExpression( false, subExp1 ) );
		// TimePlanning = null or 0.0
		QueryExpression subExp2[] = new QueryExpression[2];
		subExp2[0] = Query.exp( "ProjectTimePlanning", "=", new Value( (byte) 2 ) );
		subExp2[1] = Query.exp( "ProjectTimePlanning", "=", new Value( 0.0 ) );
		qEmpty.addQueryExpression( new QueryExpression( false, subExp2 ) );
		
		CollectionDocument emptyProjects = (CollectionDocument) application.performQuery( qEmpty );
		return emptyProjects;
	}

	/**
	 * Loads all Employee documents that match the
	 * criteria defined by the parameters.
	 * <p>
	 * Important keys to look for in parameters:
	 * <ul>
	 * <li>{@code "Inputdata"}</li>
	 * </ul>
	 *
	 * @param application Application instance to be used for loading
	 *        the data.
	 * @param parameters Chart parameters from the user.
	 */
	public static CollectionDocument getEmployees( Application application, Document parameters, CollectionDocument units, CollectionDocument projects ) {
		CollectionDocument employees = new CollectionDocumentImpl( application, "" );
		
		// employee's form of inputdata
		Collection parameterDocs = parameters.collectionValue( "Inputdata" );
		for( int i = 0; i < parameterDocs.size(); i++ ) {
			DocumentLink link = parameterDocs.get( i ).documentLinkValue();
			if( link.getType().equals( "Employee" ) ) {
				try {
					employees.addDocument( application.getDocument( link ) );
				} catch( DatastoreException ex ) {
					application.log( ex );
				} catch( AccessException ex ) {
				}
			}
		}
		
		// project managers and employees in project team
		Document project;
		// The projects passed in already include parent and child projects, so their managers and
		// teams also count as applicable employees.
		if ( projects != null && projects.getDocumentCount() > 0 ){
			for ( int projectID = 0; projectID < projects.getDocumentCount(); projectID ++ ) {
				project = projects.getDocument( projectID );
				
				// project managers...
				if( project.collectionValue( "ProjectManagers" ).size() > 0 ) {
					Collection projectManagers = project.collectionValue( "ProjectManagers" );
					DocumentLink employeeLink;
					for( int managerID = 0; managerID < projectManagers.size(); managerID ++ ) {
						employeeLink = projectManagers.get( managerID ).documentLinkValue();
						try {
							employees.addDocument( application.getDocument( employeeLink ), (byte) 1 );
						} catch( AccessException ex ) { }
						catch( DataNotFoundException ex ) {
							application.log( ex );
						}
					}
				}

				// project team...
				if( project.collectionValue( "ProjectTeam" ).size() > 0 ) {
					Collection projectTeam = project.collectionValue( "ProjectTeam" );
					DocumentLink employeeLink;
					for( int teamID = 0; teamID < projectTeam.size(); teamID ++ ) {
						employeeLink = projectTeam.get( teamID ).documentLinkValue();
						try {
							employees.addDocument( application.getDocument( employeeLink ), (byte) 1 );
						} catch( AccessException ex ) { }
						catch( DataNotFoundException ex ) {
							application.log( ex );
						}
					}
				}
			}
		}

		Query q = new Query();
		
		q.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
		q.add( Query.exp( "Active", "=", new Value( true ) ) );
		
		if ( units.getDocumentCount() < 1 && employees.getDocumentCount() > 0 ) {
			// no Unit filter but Employee filter
			return employees;
		}
		else if ( units.getDocumentCount() > 0 && employees.getDocumentCount() < 1 ) {
			// Unit filter but no Employee filter
			q.setDocumentType( "Employee" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			CostCenterChart.addExpression( q, "Unit", (byte) 8, units );
			
			return application.perform(q);
		}
		else if ( units.getDocumentCount() > 0 && employees.getDocumentCount() > 0 ) {
			// Unit + Employee filter
			CostCenterChart.addExpression( q, "Unit", (byte) 8, units );
			
			return employees.filterDocuments( q );
		}
		
		q.setDocumentType( "Employee" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		return (CollectionDocument) application.perform( q );
	}

	// mapping table [job_key - top project]
	public static void fillProjectForJobMapping( Application application, CollectionDocument jobs, Hashtable projectForJob ) {
		Document project, job, topProject;
		String jobKey;
		if ( jobs != null ) {
			for( int jobID = 0; jobID < jobs.getDocumentCount(); jobID ++ ) {
				job = jobs.getDocument( jobID );
				jobKey = job.stringValue( "Job" );
				
				if( !job.getValue( "Project" ).isNull() ) {
					try {
						project = application.getDocument( job.documentLinkValue( "Project" ) );
						Project projectUtil = new Project( project );
						topProject = projectUtil.getTopProject( false );
						if( !projectForJob.containsKey( jobKey ) ) {
							projectForJob.put( jobKey, topProject );
						}
					} catch( AccessException ex ) {
					}
					catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			}
		}
	}
	
	// 1. connect timetrackings with job_keys to compare jobforTT = projectforJob in "Abgrenzung nach A und V"
	// 2. connect employees with timetrackings to get summed DocumentLink-list of employees
	public static void fillJobForTTAndTTForEmployeeMappings( Application application, CollectionDocument timeTrackings, Hashtable jobForTimeTracking, Hashtable timeTrackingsForEmployee ) {
		Document timeTracking, job;
		DocumentLink employeeLink;
		String jobKey;
		if ( timeTrackings != null ) {
			for ( int ttID = 0; ttID < timeTrackings.getDocumentCount(); ttID ++ ) {
				timeTracking = timeTrackings.getDocument( ttID );
				job = null;
				jobKey = null;
				
				if ( !timeTracking.getValue( "Job" ).isNull() ) {
					jobKey = timeTracking.stringValue( "Job" );
				}
				
				TimeTracking ttUtil = new TimeTracking( timeTracking );
				job = ttUtil.getJob();
				
				// Both the key and the job must be present; an already mapped key keeps its first
				// job.
				if ( !jobForTimeTracking.containsKey( jobKey ) && job != null && jobKey != null ) {
					jobForTimeTracking.put( jobKey, job );
				}
				
				employeeLink = null;
				if ( job != null ) {
					if ( job != null && !job.getValue( "Employee" ).isNull() ) {
						employeeLink = job.documentLinkValue( "Employee" );
					}
				}
				
				if( employeeLink != null ) {
					if ( !timeTrackingsForEmployee.containsKey( employeeLink ) ) {
						CollectionDocument ttsColl = new CollectionDocumentImpl( application );
						ttsColl.addDocument( timeTracking, (byte) 1 );
						timeTrackingsForEmployee.put( employeeLink, ttsColl );
					}
					else {
						CollectionDocument ttsColl = (CollectionDocument) timeTrackingsForEmployee.get( employeeLink );
						ttsColl.addDocument( timeTracking, (byte) 1 );
						timeTrackingsForEmployee.put( employeeLink, ttsColl );
					}
				}
			}
		}
	}
	
	/**
	 * Loads all WorkingTime documents with an absence that match the
	 * criteria defined by the parameters.
	 * <p>
	 * Important keys to look for in parameters:
	 * <ul>
	 * <li>{@code "Start"}</li>
	 * <li>{@code "End"}</li>
	 * </ul>
	 *
	 * @param application
	 *            Application instance to be used for loading the data.
	 * @param parameters
	 *            Chart parameters from the user.
	 */
	
	public static CollectionDocument getAbsenceTimes( Application application, Document parameters, CollectionDocument employees ) {
		Query q = new Query();
		q.setDocumentType( "WorkingTime" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( (boolean) true ) );
		if( parameters.dateTimeValue( "Start" ) != null ) {
			q.add( "Date", ">=", parameters.getValue( "Start" ) );
		}
		if( parameters.dateTimeValue( "End" ) != null ) {
			q.add( "Date", "<=", parameters.getValue( "End" ) );
		}
		q.add( Query.exp( "Presence", "!=", new Value( "Present" ) ) );
		q.add( Query.exp( "Duration", ">", new Value( 0.0 ) ) );
		if ( employees != null ){
			Vector employeeVector = new Vector();
			for (int i = 0; i < employees.getDocumentCount(); i++ ) {
				employeeVector.addElement( employees.getDocumentLink( i ) );
			}
			Projectile projectile = (Projectile) application.getData( "Projectile" );
			return projectile.bulkLoad( q, projectile.getQueryPackages( "Employee", "=", employeeVector ) );
		}
		
		return (CollectionDocument) application.performQuery( q );
	}
	
	public byte getType() {
		return 2;
	}

	public void registerChart() {
		// Registers this class under the EmployeeChart group with the action name
		// PerformUtilizationTimesChart.
		ChartRegistry.registerChart( "EmployeeChart", "PerformUtilizationTimesChart", this.getClass() );
	}

	/**
	 * @return One sample document of type {@code UtilizationTimesChart}.
	 */
	public Document[] createReportSamples() {
		// The sample is created from the type's registered template, so it only has the category
		// fields once createTemplate has run for this type.
		Document[] samples = new Document[ 1 ];
		samples[0] = application.create( chartDocumentType );

		return samples;
	}
}
