/*
 * Builds a tabular report of the time trackings recorded in a date range for each filtered
 * project, grouped by the employee's unit and then by employee, with estimated and actual values
 * summed per employee, unit and project. evaluate reads the filtered Project and Unit documents
 * and the Start and End dates, passes them to fillReportDocuments to get one ProjectDetailByUnits
 * row document per report line, then formats those rows with the stored report definition and adds
 * the generated files to the ChartResult. createTemplate defines the row type, and the application
 * constructor runs it before any row is created. Rows are appended in display order, so the order
 * of the addDocument calls is the layout of the report.
 */
package de.norvovex.charts;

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
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.MalformedDocumentLinkException;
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

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Report-based chart whose application field is inherited from the superclass, since this class
 * does not declare it.
 */
public class ProjectDetailByUnits extends AbstractReportBasedChart {

	/**
	 * The same name is written as a literal in the template, report definition and create calls
	 * below, so renaming it means changing all of them.
	 */
	private static final String chartDocumentType = "ProjectDetailByUnits";

	/**
	 * This constructor neither passes an application nor calls createTemplate.
	 */
	public ProjectDetailByUnits() {
		super();
	}

	public ProjectDetailByUnits( Application application ) {
		super( application, chartDocumentType );
		// Registering the template here lets application.create("ProjectDetailByUnits") in
		// fillReportDocuments and createReportSamples build rows with the five report fields.
		createTemplate();
	}

	/**
	 * Adds the generated report files to result. A parse, application, IO or other BaseException
	 * is logged and marks result invalid with the exception message, yet true is returned in every
	 * case, so callers must check result, not the return value.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// The filter resolves the chart parameters into source documents, keyed by document type,
		// using the Empty.xml configuration.
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
			new Filter( application ),
			application.fullname( "./config/charts/Empty.xml" ) );
		Hashtable data = filter.getSourceData( parameters );

		DateTime begin = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );

		// fillReportDocuments reads the document count of this collection directly, so the filter
		// must supply a Project entry.
		CollectionDocument projects = (CollectionDocument) data.get( "Project" );

		// Alle selektierten Units in einer Collection ablegen
		CollectionDocument units = (CollectionDocument) data.get( "Unit" );
		// Links of the chosen units. The collection stays empty when there is no Unit entry, and
		// fillReportDocuments treats an empty collection as no unit restriction.
		Collection selectedUnits = new Collection( application );
		if ( units != null ) {
			for ( int unitIndex = 0; unitIndex < units.getDocumentCount(); unitIndex++ ) {
				selectedUnits.add( new Value( new DocumentLink( units.getDocument( unitIndex ) ) ) );
			}
		}

		// begin and end become inclusive bounds on TimeTracking.Date.
		CollectionDocument reportData = fillReportDocuments( projects, selectedUnits, begin, end );

		// Report nach einem ReportDefinition Document formatieren
		ReportDefinition reportDefinition = getReportDefinition( "ProjectDetailByUnits" );
		// The rows built by fillReportDocuments already contain per-employee, per-unit and
		// per-project sum lines.
		reportDefinition.setShowTotals( false );

		// Template ersetzen
		if ( reportData.getDocumentCount() > 0 ) {
			Document line = reportData.getDocument( 0 );
			// The first row is the project header row. It becomes the template only when at least
			// one project produced rows; otherwise the definition keeps its own template.
			reportDefinition.setTemplate( line );
		}

		// The Display parameter selects the output format.
		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
		String[] fileNames = application.getDownloadableDirectories( "./charts",
			"$charts",
			true );
		// Index 0 is the local directory that generate writes into; index 1 is the download
		// location.
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];

		String urlBase = null;

		// The servlet URL is used when running as a servlet; otherwise the ApplicationURL system
		// property is turned into a string by concatenation.
		if ( application instanceof ServletApplication ) {

			urlBase = ( (ServletApplication) application ).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		try {
			Report report = Report.createReport( reportDefinition,
				reportData,
				format,
				urlBase );

			// The default parameter description is formatted first and the existing footer is
			// flushed after it. The new footer therefore shows the parameters ahead of the
			// definition's own footer content.
			TokenStream parameterInfo = new TokenStream();
			ChartUtils.createDefaultParameterInfo( this ).
				format( application, parameterInfo );
			Block reportFooter = report.getReportFooter();
			if ( reportFooter != null ) {
				reportFooter.evaluate( null ).flush( parameterInfo );
			}
			report.setReportFooter( parameterInfo );

			// The files produced in outputDirectory are added to the result.
			result.addFiles( report.generate( outputDirectory ) );
		} catch ( ParseException ex ) {
			// All four handlers do the same thing: log the exception, mark the result invalid and
			// set the message.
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
		} catch ( BaseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}

		return true;
	}

	/**
	 * Defines the row type only when no template of that name exists yet, so constructing the
	 * chart again does not redefine it. Date is a string field because rows put formatted dates,
	 * project display names or unit names into it. Estimated and Actual are float duration fields
	 * that hold sums. A DuplicateValueException is only logged.
	 */
	public void createTemplate() {
		Document template = application.getTemplate( "ProjectDetailByUnits" );
		if ( template == null ) {
			try {
				DocumentHelper dh;
				dh = new DocumentHelper();
				dh.put( "DocumentType=ProjectDetailByUnits" );
				dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Date IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Estimated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=Actual IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );

				template = dh.getDocument( application );
				// The template is bound to the template datastore before it is stored there under
				// the row type name.
				template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
				application.getCurrentDatastore().getTemplateDatastore().put( "ProjectDetailByUnits",
					template );
			} catch ( DuplicateValueException ex ) {
				application.log( ex );
			}
		}
	}

	/**
	 * Baut die Reportzeilen pro Projekt, Unit und Employee auf.
	 * 
	 * @param begin Filterkriterium
	 * @param end Filterkriterium
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects, Collection selectedUnits, DateTime begin, DateTime end ) {
		// result collects rows in output order. line is the row being filled. After each
		// addDocument it is replaced by a fresh document, because the added one stays in result
		// and any later setValue would change it.
		CollectionDocument result = new CollectionDocumentImpl( application );
		Document line = application.create( "ProjectDetailByUnits" );

		// Maps unit links to employee links. It is declared outside the project loop, so entries
		// build up over all projects and each project appends its employees again.
		Hashtable employeesForUnitHT = new Hashtable();

		// laeuft durch alle Projekte
		for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {

			CollectionDocument jobs;
			// Both maps are keyed by the employee link string. This one holds each employee's
			// nonzero trackings within the range for the current project.
			TreeMap employeeTTMap = new TreeMap(); // Employee ; Map mit TimeTrackings
			// Holds the running sum of job estimates for each employee as a Value.
			TreeMap employeeTimeMap = new TreeMap(); // Employee ; Sum Estimated
			double projectSumEstimated = 0;
			double projectSumActual = 0;

			Document project = projects.getDocument( projectIndex );
			Project projectUtil = new Project( project );
			jobs = projectUtil.getJobs( true, true );

			Collection employees = new Collection( application );

			// Iteriert die Aufgaben
			for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
				// Fuellt die employees map mit Sum Estimated
				Document job = jobs.getDocument( jobIndex );

				// 1. Alle TimeTrackings, die dem Job zugeordnet sind, in
				// Employee-Map speichern

				Query qTimeTracking = new Query();
				// Runs one query per job for its trackings with begin <= Date <= end.
				qTimeTracking.setDocumentType( "TimeTracking" );
				qTimeTracking.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				qTimeTracking.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
				qTimeTracking.add( Query.exp( "Date", ">=", new Value( begin ) ) );
				qTimeTracking.add( Query.exp( "Date", "<=", new Value( end ) ) );
				CollectionDocument resultTimeTrackings = application.performQuery( qTimeTracking );

				// Every tracking found for the job is filed under the job's Employee link.
				DocumentLink employeeLink = job.documentLinkValue( "Employee" );

				for ( int ttIndex = 0; ttIndex < resultTimeTrackings.getDocumentCount(); ttIndex++ ) {
					Document timeTracking = resultTimeTrackings.getDocument( ttIndex );
					// A fresh collection is used only for an employee's first tracking; later
					// trackings are appended to the collection already in employeeTTMap.
					CollectionDocument timeTrackings = new CollectionDocumentImpl( application );

					// Nur wenn die Time != 0 ist
					if ( timeTracking.doubleValue( "Time" ) != 0 ) {

						if ( (employeeTTMap.containsKey( employeeLink.toString() )) && ( !employeeTTMap.isEmpty() ) )
							timeTrackings = (CollectionDocument) employeeTTMap.get( employeeLink.toString() );

						timeTrackings.addDocument( timeTracking );

						employeeTTMap.put( employeeLink.toString(), timeTrackings );
					}
				}

				// 2. Sum Estimated pro Employee speichern, wenn Stunden
				// vergeben oder TimeTrackings vorhanden sind

				Value estimated = job.getValue( "EstimatedTime" );
				// An employee enters employeeTimeMap when the job has a positive estimate or when
				// they already have trackings in this project. This check runs after the job's
				// trackings are filed, so every employeeTTMap key is also an employeeTimeMap key.
				// Example: job A estimates 4 with no trackings, and job B estimates 0 with two
				// trackings for the same employee. After A the sum is 4; after B it is 4 + 0 = 4.
				if ( ( estimated.doubleValue() > 0 ) || ( employeeTTMap.containsKey( employeeLink.toString() ) ) ) {
					if ( employeeTimeMap.containsKey( employeeLink.toString() ) ) {
						Value oldEstimated = (Value) employeeTimeMap.get( employeeLink.toString() );
						estimated = new Value( oldEstimated.doubleValue() + estimated.doubleValue() );
					}
					employeeTimeMap.put( employeeLink.toString(), estimated );
				}
			}

			// A project in which no employee qualified adds no rows at all.
			if ( !employeeTimeMap.isEmpty() ) {

				Collection units = new Collection( application );

				// Gibt alle Employees
				for ( Iterator i = employeeTimeMap.keySet().iterator(); i.hasNext(); ) {
					// Only the first entry of the employee's Unit collection counts. Employees
					// without a unit are left out of the report.
					String employeeKey = (String) i.next();
					try {
						Document employee = application.getDocument( new DocumentLink( employeeKey ) );
						Collection employeeUnits = employee.collectionValue( "Unit" );

						if ( employeeUnits.size() > 0 ) {
							DocumentLink unitLink = employeeUnits.get( 0 ).documentLinkValue();

							// With a unit selection, only selected units are listed; without one,
							// every employee's unit is listed. Either way the employee is recorded
							// in employeesForUnitHT.
							if ( selectedUnits.size() > 0 ) {
								// Wenn Unit entaehlt ist, aber nicht selektiert
								// ist, wird sie uebersprungen
								if ( ( selectedUnits.contains( new Value( unitLink ) ) )
									&& !units.contains( new Value( unitLink ) ) ) {
									units.add( new Value( unitLink ) );
								}
							} else {
								if ( !units.contains( new Value( unitLink ) ) ) {
									units.add( new Value( unitLink ) );
								}
							}

							// Aktualisiert eine Hashtable mit Employees pro
							// Unit
							Collection employeesForUnit = new Collection( application );
							if ( employeesForUnitHT.containsKey( unitLink ) )
								employeesForUnit = (Collection) employeesForUnitHT.get( unitLink );

							employeesForUnit.add( new Value( new DocumentLink( employee ) ) );

							employeesForUnitHT.put( unitLink, employeesForUnit );
						}
					} catch ( AccessException ex ) {
						application.handleException( ex );
					} catch ( DatastoreException ex ) {
						application.handleException( ex );
					} catch ( MalformedDocumentLinkException ex ) {
						application.handleException( ex );
					}
				}
				// Fixes the order in which units claim employees in the loop below.
				units.sort();

				TreeMap unitMap = new TreeMap();

				// alle Employee ohne Timetracking pro Unit speichern
				TreeMap employeeNoTT = new TreeMap();
				// Each employee is placed under the first unit, in sorted order, whose employee
				// list contains them, and never under another.
				Collection alreadyInsertedEmployees = new Collection( application );
				for ( int unitIndex = 0; unitIndex < units.size(); unitIndex++ ) {
					DocumentLink unitLink = units.get( unitIndex ).documentLinkValue();

					TreeMap employeeTTMapNew = new TreeMap();
					// Gibt alle Employees
					for ( Iterator i = employeeTimeMap.keySet().iterator(); i.hasNext(); ) {
						String employeeKey = (String) i.next();

						// fuegt nur die noch nicht eingefuegten Employees
						// ein
						if ( !alreadyInsertedEmployees.contains( new Value( employeeKey ) ) ) {
							try {
								Document unit = application.getDocument( unitLink );

								// Employees nach Units sortiert mit Sum
								// Estimated
								// Time
								Collection employeesInUnit = new Collection( application );
								if ( employeesForUnitHT.containsKey( unitLink ) )
									employeesInUnit = (Collection) employeesForUnitHT.get( unitLink );

								if ( employeesInUnit.contains( new Value( employeeKey ) ) ) {
									// Employees with trackings go into this unit's map. Employees
									// with only an estimate go into employeeNoTT, which is shared
									// by all units of the project.
									if ( employeeTTMap.containsKey( employeeKey ) ) {
										employeeTTMapNew.put( employeeKey,
											employeeTTMap.get( employeeKey ) );
									} else if ( employeeTimeMap.containsKey( employeeKey ) ) {
										employeeNoTT.put( employeeKey, employeeTimeMap.get( employeeKey ) );
									}
									alreadyInsertedEmployees.add( new Value( employeeKey ) );
								}
							} catch ( AccessException ex ) {
								application.handleException( ex );
							} catch ( DatastoreException ex ) {
								application.handleException( ex );
							}
						}
					}

					// Macht ein TreeMap mit allen Mappings der einzelnen
					// TT's,
					// sortiert nach Units
					if ( !employeeTTMapNew.isEmpty() ) {
						// unitMap is keyed by the unit link string, so it is iterated in string
						// order, not in the order of units. A unit without tracked employees still
						// gets an empty entry once employeeNoTT holds any employee, so its
						// estimate-only employees can be printed under it.
						unitMap.put( unitLink.toString(), employeeTTMapNew );

					} else {
						if ( !employeeNoTT.isEmpty() ) {
							unitMap.put( unitLink.toString(), new TreeMap() );
						}
					}
				}

				// Project header row: the Project caption plus a colon in Employee and the project
				// display name in Date, followed by a blank row.
				line.setValue( "Employee", new Value( application.getCaption( "Chart", "Project" ) + ":" ) );
				line.setValue( "Date", new Value( project.getDisplayName( false ) ) );
				result.addDocument( line );
				line = application.create( "ProjectDetailByUnits" );
				// Freizeile
				result.addDocument( application.create( "ProjectDetailByUnits" ) );

				for ( Iterator iteratorUnit = unitMap.keySet().iterator(); iteratorUnit.hasNext(); ) {
					double totalActual = 0;
					double totalEstimated = 0;

					String unitMapKey = (String) iteratorUnit.next();

					// Empty placeholder that lets the unit sum row still be written if the unit
					// cannot be loaded; in that case the unit header rows are skipped.
					Document unit = new DocumentImpl( application );
					Collection employeesInUnit = new Collection( application );
					try {
						unit = application.getDocument( new DocumentLink( unitMapKey ) );
						// employeesForUnitHT is looked up with a link built from the loaded unit.
						if ( employeesForUnitHT.containsKey( new DocumentLink( unit ) ) )
							employeesInUnit = (Collection) employeesForUnitHT.get( new DocumentLink( unit ) );

						line.setValue( "Employee",
							new Value( application.getCaption( "Chart", "leistende Unit" ) + ":" ) );
						line.setValue( "Date", unit.getValue( "Unit" ) );
						result.addDocument( line );
						line = application.create( "ProjectDetailByUnits" );
						result.addDocument( application.create( "ProjectDetailByUnits" ) );

					} catch ( AccessException ex ) {
						application.handleException( ex );
					} catch ( DatastoreException ex ) {
						application.handleException( ex );
					} catch ( MalformedDocumentLinkException ex ) {
						application.handleException( ex );
					}

					line.setValue( "Employee",
						new Value( application.getCaption( "Chart", "Employee" ) + ":" ) );
					result.addDocument( line );
					line = application.create( "ProjectDetailByUnits" );

					// Inhalt von UnitMap
					TreeMap employeesMap = (TreeMap) unitMap.get( unitMapKey );
					// Only employees who have trackings under this unit are listed here.
					for ( Iterator iteratorEmployee = employeesMap.keySet().iterator(); iteratorEmployee.hasNext(); ) {
						String employeeKey = (String) iteratorEmployee.next();

						String employeeName = "";
						try {
							Document employee = application.getDocument( new DocumentLink( employeeKey ) );

							String employeeFirstName = "";
							if ( !employee.getValue( "FirstName" ).isNull() )
								employeeFirstName = employee.stringValue( "FirstName" ) + " ";
							// The name reads "First Last:" or, when FirstName is null, "Last:".
							employeeName = employeeFirstName + employee.stringValue( "Name" ) + ":";

							line.setValue( "Employee", new Value( employeeName ) );
						} catch ( AccessException ex ) {
							application.handleException( ex );
						} catch ( DatastoreException ex ) {
							application.handleException( ex );
						} catch ( MalformedDocumentLinkException ex ) {
							application.handleException( ex );
						}

						// alle TT's eines Mitarbeiters
						CollectionDocument resultTimeTrackings = (CollectionDocument) employeesMap.get( employeeKey );

						// Fuegt die TT chronologisch in einer TreeMap ein
						TreeMap sortedTTs = new TreeMap();
						for ( int ttIndex = 0; ttIndex < resultTimeTrackings.getDocumentCount(); ttIndex++ ) {
							Document timeTracking = resultTimeTrackings.getDocument( ttIndex );
							// Trackings are bucketed under the decimal string of their date in
							// milliseconds. The TreeMap orders these keys as strings, and
							// trackings with the same timestamp share one bucket in their original
							// order.
							String ttKey = "" +
								timeTracking.dateTimeValue( "Date" ).getTime().getTime();

							CollectionDocument tts = new CollectionDocumentImpl( application );
							if ( sortedTTs.containsKey( ttKey ) ) {
								tts = (CollectionDocument) sortedTTs.get( ttKey );
							}
							tts.addDocument( timeTracking );
							sortedTTs.put( ttKey, tts );
						}

						double sumActual = 0;
						for ( Iterator ttIterator = sortedTTs.values().iterator(); ttIterator.hasNext(); ) {
							CollectionDocument timeTrackings = (CollectionDocument) ttIterator.next();

							// One row per tracking, holding the formatted date, its Time in Actual
							// and its Note. The Time values add up to sumActual.
							for ( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {
								Document timeTracking = timeTrackings.getDocument( ttIndex );
								line.setValue( "Date",
									new Value( timeTracking.dateTimeValue( "Date" ).getDateString() ) );
								line.setValue( "Actual", new Value( timeTracking.doubleValue( "Time" ) ) );
								line.setValue( "Note", new Value( timeTracking.stringValue( "Note" ) ) );
								result.addDocument( line );
								line = application.create( "ProjectDetailByUnits" );
								sumActual += timeTracking.doubleValue( "Time" );
							}
						}

						// Always present, because every employee with trackings is also in
						// employeeTimeMap.
						Value estimatedTime = (Value) employeeTimeMap.get( employeeKey );
						line.setValue( "Employee",
							new Value( application.getCaption( "Chart", "Sum" ) + " " +
								employeeName ) );
						line.setValue( "Estimated", estimatedTime );
						line.setValue( "Actual", new Value( sumActual ) );
						result.addDocument( line );
						line = application.create( "ProjectDetailByUnits" );

						// The employee's estimate and tracked time are added to the unit totals.
						totalEstimated += estimatedTime.doubleValue();
						totalActual += sumActual;
					}

					// Estimate-only employees are checked for every unit but printed only under a
					// unit whose employee list contains their link.
					for ( Iterator iteratorNoTT = employeeNoTT.keySet().iterator(); iteratorNoTT.hasNext(); ) {
						String employeeNoTTKey = (String) iteratorNoTT.next();

						try {
							if ( employeesInUnit.contains( new Value( new DocumentLink( employeeNoTTKey ) ) ) ) {
								String employeeName = "";
								Document employee = application.getDocument( new DocumentLink( employeeNoTTKey ) );

								String employeeFirstName = "";
								if ( !employee.getValue( "FirstName" ).isNull() ) {
									employeeFirstName = employee.stringValue( "FirstName" ) + " ";
								}

								employeeName = employeeFirstName + employee.stringValue( "Name" ) +
									":";

								line.setValue( "Employee", new Value( employeeName ) );

								Value estimatedTime = (Value) employeeTimeMap.get( employeeNoTTKey );

								line.setValue( "Employee",
									new Value( application.getCaption( "Chart", "Sum" ) + " " +
										employeeName ) );
								line.setValue( "Estimated", estimatedTime );
								// A row is written only for a positive estimate, but the estimate
								// is added to the unit total in every case.
								if ( estimatedTime.doubleValue() > 0 )
									result.addDocument( line );
								line = application.create( "ProjectDetailByUnits" );

								totalEstimated += estimatedTime.doubleValue();
							}
						} catch ( AccessException ex ) {
							application.handleException( ex );
						} catch ( DatastoreException ex ) {
							application.handleException( ex );
						} catch ( MalformedDocumentLinkException ex ) {
							application.handleException( ex );
						}
					}

					// Freizeile
					result.addDocument( application.create( "ProjectDetailByUnits" ) );
					// Unit sum row with the unit name and both totals, with a blank row before and
					// after it.
					line.setValue( "Employee",
						new Value( application.getCaption( "Chart", "Sum" ) + " Unit" ) );
					line.setValue( "Date", unit.getValue( "Unit" ) );
					line.setValue( "Estimated", new Value( totalEstimated ) );
					line.setValue( "Actual", new Value( totalActual ) );
					result.addDocument( line );
					line = application.create( "ProjectDetailByUnits" );

					// Freizeile
					result.addDocument( application.create( "ProjectDetailByUnits" ) );

					// The unit totals are added to the project totals, which reset for each
					// project.
					projectSumEstimated += totalEstimated;
					projectSumActual += totalActual;
				}

				// Project sum row: the Sum caption, a space and the Project caption in Employee,
				// with the display name and both project totals.
				line.setValue( "Employee",
					new Value( application.getCaption( "Chart", "Sum" ) + " " +
						application.getCaption( "Chart", "Project" ) ) );
				line.setValue( "Date", new Value( project.getDisplayName( false ) ) );
				line.setValue( "Estimated", new Value( projectSumEstimated ) );
				line.setValue( "Actual", new Value( projectSumActual ) );
				result.addDocument( line );
				line = application.create( "ProjectDetailByUnits" );

				// A blank row separates projects only when more than one project is reported.
				if ( projects.getDocumentCount() > 1 )
					// Freizeile
					result.addDocument( application.create( "ProjectDetailByUnits" ) );
			}
		}
		return result;
	}

	/**
	 * Registers this class under the CostCenterChart category with the name
	 * PerformProjectDetailByUnits.
	 */
	public void registerChart() {
		ChartRegistry.registerChart( "CostCenterChart",
			"PerformProjectDetailByUnits",
			getClass() );
	}

	public byte getType() {
		return 2;
	}

	/**
	 * The single sample is an empty row of the report's document type.
	 */
	public Document[] createReportSamples() {
		Document[] samples = new Document[1];
		samples[0] = application.create( "ProjectDetailByUnits" );
		return samples;
	}

}
