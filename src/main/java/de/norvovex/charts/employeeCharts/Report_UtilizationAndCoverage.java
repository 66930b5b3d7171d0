/*
 * Builds an employee utilization and coverage report for a date interval, with one report section
 * per unit. evaluate reads the Start and End parameters and takes the employee collection from the
 * chart filter, or queries all active employees if the filter gives none. fillReportDocuments
 * groups those employees by their first unit key, in sorted key order, and builds one line
 * document per employee holding planned, absent and tracked hours plus three coverage amounts.
 * When there is more than one unit it also adds a summary section. evaluate then gives each
 * section its own report definition, joins them into a compound report and writes it to the charts
 * download directory. The chart template must be registered first, which the application
 * constructor does through createTemplate, because every line document is created from that
 * document type.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.CalendarDocument;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.UnitDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Report_UtilizationAndCoverage extends AbstractReportBasedChart {
	
	/**
	 * Single name shared by the template, the report definition lookup and every line document
	 * created in fillReportDocuments.
	 */
	private static final String chartDocumentType = "Report_UtilizationCoverage";
	
	/**
	 * Map key for employees without a unit link, and also the caption key for that section; a real
	 * unit whose key equals this text would join that group and its unit document would not be
	 * read.
	 */
	private static final String NO_UNIT = "Zero no unit membership";
	/**
	 * Key and caption key of the summary section appended after all unit sections.
	 */
	private static final String SUM_UNITS = "Sum of all units";

	/**
	 * Pairs a unit key with its display caption and its collection of report lines; evaluate uses
	 * the caption as the section title and the collection as the section data.
	 */
	private class UnitData {
		
		private String unitKey;
		private String unitCaption;
		private CollectionDocument unitEmployees;
		
		public UnitData(String unitKey, String unitCaption, CollectionDocument unitEmployees) {
			
			this.setUnitKey(unitKey);
			this.setUnitCaption(unitCaption);
			this.setUnitEmployees(unitEmployees);
			
		}

		public String getUnitKey() {
			return unitKey;
		}

		public void setUnitKey(String unitKey) {
			this.unitKey = unitKey;
		}

		public String getUnitCaption() {
			return unitCaption;
		}

		public void setUnitCaption(String unitCaption) {
			this.unitCaption = unitCaption;
		}

		public CollectionDocument getUnitEmployees() {
			return unitEmployees;
		}

		public void setUnitEmployees(CollectionDocument unitEmployees) {
			this.unitEmployees = unitEmployees;
		}
		
	}	
	
	
	/**
	 * Does not call createTemplate, so the chart document type may not exist yet when this
	 * instance is used.
	 */
	public Report_UtilizationAndCoverage() {
		
	}

	
	public Report_UtilizationAndCoverage( Application application ) {
		super( application, ""+chartDocumentType );
		
		// Runs before any evaluate, so that application.create with the chart document type can
		// succeed later.
		createTemplate();
	}
	

	/**
	 * Registers the template only when none exists under the document type name, so repeated
	 * construction adds it once. The fields are an employee link, four duration fields, a
	 * percentage with two decimals and three money fields. A DuplicateValueException is logged and
	 * the template is then not added.
	 */
	public void createTemplate() {
		if ( application.getTemplate( "" + chartDocumentType ) == null)  {
			try {
				DocumentHelper dh = new DocumentHelper();
				
				dh.put( "DocumentType="+chartDocumentType );
				
				dh.put( "FieldName=UnitEmployee Type=DOCUMENT_LINK AllowedDocumentType=Employee" );

				dh.put( "FieldName=PlannedWorkHours Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=VacationSicknessHours Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=UtilizationPlannedHours Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=UtilizationActualHours Type=FLOAT SubType=DURATION" );
				dh.put( "FieldName=UtilizationActualPercent Type=FLOAT Precision=2" );
				
				dh.put( "FieldName=CoverageAmount1 Type=FLOAT SubType=MONEY" );
				dh.put( "FieldName=CoverageAmount2 Type=FLOAT SubType=MONEY" );
				dh.put( "FieldName=CoverageAmount3 Type=FLOAT SubType=MONEY" );
		
				Document template = dh.getDocument( application );
				// The helper's document is wrapped by createChartTemplate before it is stored in
				// the current datastore's template container.
				application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
			} catch (DuplicateValueException ex) {
				application.log( ex );
			}
		}
	}
	
	
	/**
	 * Every path returns true. Failures are reported only through result, which is set invalid
	 * with the exception message. A missing Start or End returns at once and leaves result
	 * untouched.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		
		DateTime begin = parameters.dateValue("Start");
		DateTime end = parameters.dateValue("End");
		
		if( begin == null || end == null )
			// cancelled or incomplete interval
			return true;
		
		// The filter reads the chart configuration file and returns source data by document type;
		// the "Employee" entry holds the employees the user selected.
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new EmployeeChartFilter( application ), application.fullname( "./config/charts/EmployeeChart.xml" ) );
		Hashtable data = filter.getSourceData( parameters, false );

		CollectionDocument employees = (CollectionDocument) data.get( "Employee" );
		// Both branches use the same DescriptiveSorting, which matters because fillReportDocuments
		// keeps this order for the lines inside each unit.
		if ( employees == null ) {
			Query q = new Query();
			
			q.setDocumentType("Employee");
			q.add( Query.exp( "Active", "=", new Value( true )));
			q.setSorting(new DescriptiveSorting( application ));
			employees = application.performQuery( q ); 
		} 
		else
			employees.getCollection().sort( new DescriptiveSorting( application ) );
		
		// Array order is the sorted unit key order, with the summary section last when there is
		// one.
		UnitData[] unitData = fillReportDocuments( employees, begin, end );
		int unitCount = unitData.length;
		
		// report data per unit:
		CollectionDocument[] reportData = new CollectionDocument[ unitCount ];
		for ( int unitIndex = 0; unitIndex < unitCount; unitIndex++ ) {
			reportData[ unitIndex ] = unitData[ unitIndex ].getUnitEmployees();
		}
		
		ReportDefinition[] reportDefinition = new BasicReportDefinition[ unitCount ];
		for( int i = 0; i < unitCount; i++ ) {
			
			// Each section gets its own definition from getReportDefinition, so setting a
			// section's title or template does not touch the others.
			reportDefinition[ i ] = this.getReportDefinition( "" + chartDocumentType, chartParameters );
			
			// The first line's template becomes the section template; a line without one gets a
			// template built from the line itself.
			if ( reportData[ i ].getDocumentCount()> 0 ) {
				
				Document line = reportData[ i ].getDocument( 0 );
				DocumentTemplate template = line.getTemplate();
				if ( template == null )  
					template = createChartTemplate( line );
				
				reportDefinition[ i ].setTemplate( template );
				
			}
			
			reportDefinition[ i ].setTitle( unitData[ i ].getUnitCaption() );
			
		}
		
		// A missing Display value keeps DEFAULT, CHART is mapped back to DEFAULT, and an unknown
		// format name raises ClassNotFoundException, which is logged before falling back to
		// DEFAULT.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if ( !parameters.getValue("Display").isNull() ) {
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				if ( format == OutputFormat.CHART )
					format = OutputFormat.DEFAULT;
			}
		} catch ( ClassNotFoundException ex ) {
			application.log( ex );
			
			format = OutputFormat.DEFAULT;
		}
		
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		// Only the first directory returned is used as the output location.
		String outputDirectory = fileNames[ 0 ];
		
		String urlBase = null;
		if ( application instanceof ServletApplication )
			urlBase = ( (ServletApplication) application ).getServletURL();
		else
			urlBase = ""+application.getSystemProperty( "ApplicationURL" );

		try {
			// With no employees there are no units, so no report is generated and no files are
			// added to result.
			if ( unitCount > 0 ) {
				
				CompoundReport compoundReport = new CompoundReport( application.getCaption( "Document", this.getName() ) );
				
				for( int i = 0; i < unitCount; i++ ) {
					FormatingReport report = (FormatingReport) Report.createReport( reportDefinition[ i ], reportData[ i ], format, urlBase, parameters );
					
					compoundReport.add( report, false );
				}
				
				// The default parameter description is written first and any existing compound
				// footer is evaluated and appended after it, so the final footer shows the
				// parameters followed by the original footer text.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

				Block reportFooter = compoundReport.getReportFooter();
				if ( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				
				compoundReport.setReportFooter( parameterInfo ); 
				
				result.addFiles( compoundReport.generate( outputDirectory ) );
			}
		} catch ( ParseException ex ) {
			application.log( ex );

			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch( ApplicationException ex ) {
			application.log( ex );

			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch ( IOException ex ) {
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
	 * Works in two passes: first employees are grouped by unit key, then each group is turned into
	 * line documents while running totals are kept for the summary. One computation cache and one
	 * time tracking cache are shared by all employees. Returns one entry per unit, plus one
	 * summary entry when there are at least two units.
	 */
	protected UnitData[] fillReportDocuments( CollectionDocument employees, DateTime begin, DateTime end ) {

		Date beginDate = begin.getTime();
		Date endDate = end.getTime();
		
		ComputationCache computationCache = ComputationCache.getInstance( application );
		TimeTrackingCache timeTrackingCache = new TimeTrackingCache();

		// ordered map: unit key -> employees of the unit
		SortedMap unitEmployeeMap = new TreeMap();

		// first, we collect the employees:
		for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
			Document employeeDoc = employees.getDocument( employeeIndex );

			String unitKey = getUnitKey( employeeDoc );
			
			// The fresh list is used only for the first employee of a unit; later employees are
			// appended to the stored list, and put then stores the same list again.
			List unitEmployees = new ArrayList();
			if ( unitEmployeeMap.containsKey( unitKey ) ) { 
				unitEmployees = (List) unitEmployeeMap.get( unitKey );
			}
			
			unitEmployees.add( employeeDoc );
			unitEmployeeMap.put( unitKey, unitEmployees );
		}
		
		int unitCount = unitEmployeeMap.size();
		int unitIndex = 0;
		// Sizing example: three units give four entries, with the summary at index 3; one unit
		// gives one entry and no summary; no employees give an empty array.
		UnitData[] result = new UnitData[ unitCount ];
		
		// one extra entry for the summary unit
		if ( unitCount > 1 )
			result = new UnitData[ unitCount + 1 ];

		// Running totals over every employee of every unit, read only by the summary line.
		double plannedTimeSum = 0.0;
		double absentTimeSum = 0.0;
		double utilizationPlannedHoursSum = 0.0;
		double trackedTimeSum = 0.0;
		double utilizationActualPercentSum = 0.0;
		double coverageAmount1Sum = 0.0;
		double coverageAmount2Sum = 0.0;
		double coverageAmount3Sum = 0.0;
		
		for (Iterator iteratorUnit = unitEmployeeMap.keySet().iterator(); iteratorUnit.hasNext();) {

			String unitKey = (String) iteratorUnit.next();
			
			// unit caption:
			String unitCaption = application.getCaption( "Application", NO_UNIT );
			// The unit document is read without access control. A non-empty ShortName replaces the
			// display name with the "Unit: " prefix. If the read fails, or no document is found,
			// the section keeps the no-unit caption.
			if ( !unitKey.equals( NO_UNIT ) ) {
				DocumentLink unitLink = new DocumentLink( ".", "Default", "Unit", new Value( unitKey ) );  
				// the unit is read without access control
				unitLink.setAccessControl( false );
				try {
					Document unitDoc = application.getDocument( unitLink );  
					if ( unitDoc != null ) {
						unitCaption = unitDoc.getDisplayName();
						if ( unitDoc.hasValue( "ShortName" ) && !unitDoc.getValue( "ShortName" ).isNull() ) {
							unitCaption = "Unit: " + unitDoc.stringValue( "ShortName" );
						}
					}
				} catch (DatastoreException ex) {
					application.log( ex );
				} catch (AccessException ex) {
					// ignored, the default caption is kept
				}
			}
			
			// The UnitData is created before its lines exist and holds the same collection the
			// loop below fills.
			CollectionDocument unitEmployeeLines = new CollectionDocumentImpl( application );
			result[ unitIndex ] = new UnitData( unitKey, unitCaption, unitEmployeeLines );
			
			List unitEmployees = (List) unitEmployeeMap.get( unitKey );
			for( Iterator iteratorEmp = unitEmployees.iterator(); iteratorEmp.hasNext(); ) {
				Document employeeDoc = (Document) iteratorEmp.next();	
				Employee employeeEntity = new EmployeeDocument( employeeDoc );
				
				double plannedTime = 0.0;
				double absentTime = 0.0;
				double trackedTime = 0.0;
				double trackedCost = 0.0;
				
				double utilizationPlannedHours = 0.0;
				double utilizationActualPercent = 0.0;
				double coverageAmount1 = 0.0;
				double coverageAmount2 = 0.0;
				double coverageAmount3 = 0.0;
				
				double employeeSalary = 0.0;
				double[] surchargesArray = new double[3]; 
				
				// get planned work hours, absence hours:
				DateList plannedTimesList = employeeEntity.findPlannedWorkingTimes( beginDate, endDate, computationCache );
				// Planned hours are the sum of the employee's planned working times within the
				// interval.
				plannedTime = plannedTimesList.sum( beginDate, endDate );
				
				// Absence hours are the summed Duration of this employee's WorkingTime documents
				// dated from begin to end inclusive, excluding PRESENT and every preliminary type.
				// Access control is off, so the result does not depend on the user running the
				// report.
				Query query = new Query();
				query.setAccessControl( false );
				query.setDocumentType("WorkingTime");
				query.add(Query.exp("Employee", "=", new Value(employeeDoc.createDocumentLink())));
				// absences: all working times except presence
				query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));
				query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
				query.add(Query.exp("Date", "<=", new Value(end)));
				// preliminary absences are not counted
				List preliminaryAbsences = WorkingTimeType.getAllPreliminary( true );
				for ( Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {
					WorkingTimeType type = (WorkingTimeType) iterator.next();
					query.add(Query.exp("Presence", "!=", new Value(type.toString())));
				}
					
				CollectionDocument absences = application.performQuery( query );
				for( int absenceIndex = 0; absenceIndex < absences.getDocumentCount(); absenceIndex++ ) {
					Document absentDoc = (Document)absences.getDocument( absenceIndex );
					absentTime += absentDoc.doubleValue( "Duration" );
				}
				
				// Only jobs flagged relevant for utilization count. Each job adds its tracked
				// hours, and those hours times its external hourly price. If the price lookup
				// fails, the price stays 0, so the hours still count but add no cost.
				Set jobs = employeeEntity.getJobs();
				
				// get tracked time/cost:
				for ( Iterator iteratorJobs = jobs.iterator(); iteratorJobs.hasNext(); ) {
					Job job = (Job) iteratorJobs.next();

					if ( job.getIsRelevantForUtilization() ) {
						double trackedTimeJob = job.findTrackedTime( beginDate, endDate, timeTrackingCache );

						// The cast to JobDocument assumes every Job from getJobs is
						// document-backed, since the price comes from a wrapper around its
						// document.
						de.norvovex.project.Job jobUtil = new de.norvovex.project.Job( ((JobDocument) job).getDocument() );
						double externalPrice = 0.0;

						try {
							externalPrice = jobUtil.getHourlyPriceExternal( computationCache );
						} catch ( DatastoreException ex ) {
							application.log( ex );
						}

						trackedTime += trackedTimeJob;
						trackedCost += trackedTimeJob * externalPrice;
					}
				}
				
				// Example: 160 planned hours minus 16 absent hours gives 144 hours; with 108
				// tracked hours the percentage is 100 * 108 / 144 = 75.0. Zero net hours leave the
				// percentage at 0, and absences above planned hours make the net value negative.
				utilizationPlannedHours = plannedTime - absentTime;
				
				if ( utilizationPlannedHours != 0.0 ) 
					utilizationActualPercent= 100 * ( trackedTime / utilizationPlannedHours );
				
				// create report document:
				Document lineDoc = application.create( "" + chartDocumentType );
									
				lineDoc.setValue( "UnitEmployee", employeeDoc.createDocumentLink() );
				lineDoc.setValue( "PlannedWorkHours", plannedTime );
				lineDoc.setValue( "VacationSicknessHours", absentTime );
				lineDoc.setValue( "UtilizationPlannedHours", utilizationPlannedHours );
				lineDoc.setValue( "UtilizationActualHours", trackedTime );
				lineDoc.setValue( "UtilizationActualPercent", utilizationActualPercent );
				
				// coverage amounts:
				// 1: tracked cost - salary
				// 2: 1 - planned time * ( unit surcharge + total surcharge )
				// 3: 2 - planned time * personnel surcharge
				
				// employee salary related to report interval
				employeeSalary = calculateIntervalSalary( begin, end, employeeEntity );
				
				// get surcharges
				surchargesArray = getSurcharges( employeeEntity );
				
				// Example: tracked cost 10000 minus salary 6000 gives 4000; 160 planned hours
				// times unit and total surcharges of 5 and 3 gives 1280, so amount 2 is 2720; a
				// personnel surcharge of 2 takes another 320, leaving 2400. Surcharges are applied
				// to gross planned hours, not to net hours.
				coverageAmount1 = trackedCost - employeeSalary;

				double plannedSurcharges1 = plannedTime * (surchargesArray[0] + surchargesArray[1]); 
				coverageAmount2 = coverageAmount1 - plannedSurcharges1;
				
				double plannedSurcharges2 = plannedTime * surchargesArray[2];
				coverageAmount3 = coverageAmount2 - plannedSurcharges2;
				
				lineDoc.setValue("CoverageAmount1", coverageAmount1 );
				lineDoc.setValue("CoverageAmount2", coverageAmount2 );
				lineDoc.setValue("CoverageAmount3", coverageAmount3 );
	
				// The line joins the unit's collection here, and the same object is set again on
				// the UnitData after the loop.
				unitEmployeeLines.addDocument(lineDoc);
				
				// prepare for summary: collect data
				plannedTimeSum += plannedTime;
				absentTimeSum += absentTime;
				utilizationPlannedHoursSum += utilizationPlannedHours;
				trackedTimeSum += trackedTime;
				utilizationActualPercentSum += utilizationActualPercent;
				coverageAmount1Sum += coverageAmount1;
				coverageAmount2Sum += coverageAmount2;
				coverageAmount3Sum += coverageAmount3;
			}
			
			// fill data for unit:
			result[ unitIndex ].setUnitEmployees( unitEmployeeLines );
			
			unitIndex++;
		}
		
		
		// fill data for summary unit, only when there is more than one unit:
		if ( unitEmployeeMap.size() > 1 ) {
			CollectionDocument unitEmployeeLines = new CollectionDocumentImpl( application );
			
			// unit caption:
			String unitCaption = application.getCaption( "Application", SUM_UNITS );
			
			result[ unitIndex ] = new UnitData( SUM_UNITS, unitCaption, unitEmployeeLines );

			// create report document:
			Document lineDoc = application.create( "" + chartDocumentType );
								
			// The summary line has no employee link. Each value is the plain sum of the employee
			// values, except the percentage, which is computed from the summed hours.
			lineDoc.setValue( "PlannedWorkHours", plannedTimeSum );
			lineDoc.setValue( "VacationSicknessHours", absentTimeSum );
			lineDoc.setValue( "UtilizationPlannedHours", utilizationPlannedHoursSum );
			lineDoc.setValue( "UtilizationActualHours", trackedTimeSum );
			// Example: sections with 100 net and 80 tracked hours and with 50 net and 50 tracked
			// hours give 130 / 150 = 86.67 percent, not the 90 percent average of 80 and 100.
			lineDoc.setValue( "UtilizationActualPercent", utilizationPlannedHoursSum != 0.0 ? 100 * ( trackedTimeSum / utilizationPlannedHoursSum ) : 0.0 );
			lineDoc.setValue( "CoverageAmount1",  coverageAmount1Sum );
			lineDoc.setValue( "CoverageAmount2", coverageAmount2Sum );
			lineDoc.setValue( "CoverageAmount3",coverageAmount3Sum );

			unitEmployeeLines.addDocument(lineDoc);
			
			// fill data for summary unit
			result[ unitIndex ].setUnitEmployees( unitEmployeeLines );
		}
		
								
		return result;
	}

	
	
	
	
	/**
	 * An employee with several units is counted only under the first; the key is the first key of
	 * that unit's link, and an empty Unit list yields NO_UNIT.
	 */
	private String getUnitKey( Document employeeDoc ) {
		// the first unit of the employee is used
		
		String unitKey = NO_UNIT;
		
		ValueList units = employeeDoc.collectionValue( "Unit" );
		if ( units.size() > 0 ) {
			DocumentLink unitLink = units.get( 0 ).documentLinkValue();   
			unitLink.setAccessControl( false );
			unitKey = unitLink.getKey( 0 );
		} 
		
		return unitKey;
	}
	
	
	/**
	 * Adds, for each contract, one twelfth of its yearly salary for every calendar month in which
	 * the contract overlaps the interval. An open contract end is replaced by a date one hundred
	 * years from now. Example: a yearly salary of 60000 with an overlap from mid-January to early
	 * March counts three months, giving 15000. A contract outside the interval has latestBegin on
	 * or after earliestEnd and adds 0.
	 */
	private double calculateIntervalSalary( DateTime begin, DateTime end, Employee employee ) {
		double salarySum = 0.0;
		TimePeriod employmentPeriod = new TimePeriod( begin, end );
		
		DateTime maxEnd = new DateTime();
		maxEnd.add(java.util.Calendar.YEAR, 100);
		
		EntityList contracts = employee.getContracts();
		for(int i = 0; i <  contracts.size(); i++)
		{
			EmployeeContract contract = (EmployeeContract) contracts.getEntity( i );
			Date contractBegin = contract.getBegin();
			Date contractEnd = contract.getEnd();
			
			if( contractEnd == null )
				contractEnd = maxEnd.getTime();
			
			double yearlySalary = contract.getYearlySalary();
			
			TimePeriod contractPeriod = new TimePeriod( contractBegin, contractEnd );
			
			double proRata = 1.0;
			
			DateTime latestBegin = null;
			DateTime earliestEnd = null;
			
			// get latest begin date:
			if ( begin.compare(new DateTime( contractBegin )) < 0 )
				latestBegin = new DateTime( contractBegin );
			else 
				latestBegin = new DateTime( begin );

			// get earliest end date:
			if ( contractEnd == null )
				earliestEnd = new DateTime( end );
			else {
				// The earlier of the interval end and the contract end closes the overlap.
				if ( end.compare( new DateTime( contractEnd ) ) < 0 ) 
					earliestEnd = new DateTime( end );
				else
					earliestEnd = new DateTime( contractEnd );
			}
			
			// monthly salary for every calendar month touched by the overlap
			proRata = getFullMonths(latestBegin, earliestEnd );
			
			salarySum = salarySum + ((yearlySalary/12) * proRata);
		}
		
		return salarySum;		
	}
	
	
	/**
	 * Counts calendar months from begin's month through end's month inclusive, so partial months
	 * count in full. Example: November of one year to February of the next gives 12 + (1 - 10) + 1
	 * = 4, using zero-based Calendar months. If begin is not before end, the result is 0.
	 */
	private double getFullMonths( DateTime begin, DateTime end ) {
		double fullMonths = 0.0;
		
		if ( begin.compare( end ) < 0 ) {
			int firstMonth = begin.get( java.util.Calendar.MONTH );
			int lastMonth = end.get( java.util.Calendar.MONTH );
			
			int firstYear = begin.get( java.util.Calendar.YEAR );
			int lastYear = end.get( java.util.Calendar.YEAR );
			
			fullMonths = ( lastYear - firstYear ) * 12;
			fullMonths = fullMonths + lastMonth-firstMonth + 1;
		}
		
		return fullMonths;
	}

	
	/**
	 * Returns the unit surcharge, total surcharge and personnel surcharge at indexes 0 to 2. Each
	 * value is taken separately from the employee's first unit if it is set and non-null there,
	 * otherwise from the employee's calendar, otherwise it stays 0. The result can therefore mix
	 * values from the unit and from the calendar.
	 */
	private double[] getSurcharges( Employee employee ) {
		double[] surcharges = new double[3];
		
		boolean surchargeUnitFound = false;
		boolean surchargeTotalFound = false;
		boolean surchargePersonnelFound = false;
		
		EntityList units = employee.getUnits();
		// the surcharges of the first unit take precedence over the calendar
		if ( units.size() > 0 ) {
			Unit unit = (Unit) units.getEntity( 0 );
			// The cast assumes the unit entity is document-backed, since its surcharge fields are
			// read from the document.
			Document unitDoc = ((UnitDocument) unit).getDocument();
			
			// get UnitSurcharge of the Unit:
			if ( unitDoc.hasValue( "SurchargeUnit" ) && !unitDoc.getValue( "SurchargeUnit" ).isNull() ) {
				surcharges[ 0 ] = unitDoc.doubleValue( "SurchargeUnit" );
				surchargeUnitFound = true;
			}
				
			// get TotalSurcharge of the Unit:
			if ( unitDoc.hasValue( "SurchargeTotal" ) && !unitDoc.getValue( "SurchargeTotal" ).isNull() ) {
				surcharges[ 1 ] = unitDoc.doubleValue( "SurchargeTotal" );
				surchargeTotalFound = true;
			}
			
			// get PersonnelSurcharge of the Unit:
			if ( unitDoc.hasValue( "SurchargePersonnel" ) && !unitDoc.getValue( "SurchargePersonnel" ).isNull() ) {
				surcharges[ 2 ] = unitDoc.doubleValue( "SurchargePersonnel" );
				surchargePersonnelFound = true;
			}
			
		}
		
			
		Calendar calendar = employee.getCalendar();  
		// The calendar fills only the values the unit left unset; without a calendar those stay 0.
		if ( calendar != null ) {		
				
			Document calendarDoc = ((CalendarDocument) calendar).getDocument();
			
			// get UnitSurcharge of the Calendar:
			if ( !surchargeUnitFound ) {
				if ( calendarDoc.hasValue( "SurchargeUnit" ) && !calendarDoc.getValue( "SurchargeUnit" ).isNull() ) {
					surcharges[ 0 ] = calendarDoc.doubleValue( "SurchargeUnit" );
					surchargeUnitFound = true;
				}
			}
			
			// get TotalSurcharge of the Calendar:
			if ( !surchargeTotalFound ) {
				if ( calendarDoc.hasValue( "SurchargeTotal" ) && !calendarDoc.getValue( "SurchargeTotal" ).isNull() ) {
					surcharges[ 1 ] = calendarDoc.doubleValue( "SurchargeTotal" );
					surchargeTotalFound = true;
				}
			}
			
			// get PersonnelSurcharge of the Calendar:
			if ( !surchargePersonnelFound ) {
				if ( calendarDoc.hasValue( "SurchargePersonnel" ) && !calendarDoc.getValue( "SurchargePersonnel" ).isNull() ) {
					surcharges[ 2 ] = calendarDoc.doubleValue( "SurchargePersonnel" );
					surchargePersonnelFound = true;
				}
			}
			
		}
		
		return surcharges;
	}
	

	@Override
	public void registerChart() {
		// Makes the chart available under the EmployeeChart group with the
		// PerformReportUtilizationAndCoverage action, mapped to this class.
		ChartRegistry.registerChart( "EmployeeChart", "PerformReportUtilizationAndCoverage", this.getClass() );
	}

	
	public byte getType() {
		return 2;
	}


	@Override
	public DocumentTemplate[] createReportSamples() {
		// The one sample is the registered chart template, or null if none is registered under the
		// document type name.
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[ 0 ] = application.getTemplate( "" + chartDocumentType );
		
		return samples;
	}


	@Override
	public boolean isDesigneableReport() {
		return true;
	}
	
}
