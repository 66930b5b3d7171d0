/*
 * Builds an attendance report with one worksheet per employee. Each worksheet lists absence totals
 * per presence type, then a row per working-time entry and day with estimated time, recorded time
 * and difference, and ends with overtime and flexible-time totals. evaluate(Document, ChartResult)
 * stores the Start/End period in allStart/allEnd, groups WorkingTime documents by employee and
 * date through getSourceDataSorted, and calls the per-employee evaluate in sorted order. That
 * method calls the per-day evaluate for each date, so the top-level evaluate must run before the
 * others. format then writes every worksheet except "default" and "message", sorted by name and
 * separated by page breaks.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DurationFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class EmployeeChart_Aventis_Anwesenheitsuebersicht
		extends AbstractProjectileChart {

	/**
	 * When true, employees whose document access level is below 2 are skipped, and every query and
	 * unit link in this class gets access control set to the negation of this flag; only
	 * setPerformingSource can clear it.
	 */
	private boolean requireEmployeeAccess;
	int maxPackageSize;
	/**
	 * Inclusive bounds of the reported period, set at the start of evaluate(Document, ChartResult)
	 * and used as the day-loop range of the per-employee pass.
	 */
	protected DateTime allStart;
	protected DateTime allEnd;

	public EmployeeChart_Aventis_Anwesenheitsuebersicht() {
	}

	/**
	 * Sets maxPackageSize from the Projectile limit for query expressions and starts with employee
	 * access required.
	 */
	public EmployeeChart_Aventis_Anwesenheitsuebersicht( Application application ) {
		super( application, "EmployeeChart_Aventis_Anwesenheitsuebersicht" );
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		maxPackageSize = projectile.getMaxQueryExpressions();
		requireEmployeeAccess = true;
	}


    /**
     * Only the exact string "TimeTracker" changes the flag, and nothing here sets it back to true,
     * so it must be called before evaluate to take effect; null or any other source leaves it
     * unchanged.
     */
    public void setPerformingSource( String source ) {
	if( source != null && source.equals( "TimeTracker" ) ) {
		requireEmployeeAccess = false;
	}
    }
    
	/**
	 * The column names double as keys for every later setFieldValue call, so renaming one here
	 * requires renaming its uses; the three hour columns are formatted as durations.
	 */
	protected void addColumns( String sheet ) {
		int x = 0;
	    addColumn( sheet, x++, "Date", new TemplateBasedValueFormat() );
	    addColumn( sheet, x++, "Times", new TemplateBasedValueFormat() );
	    addColumn( sheet, x++, "Presence", new TemplateBasedValueFormat() );
	    addColumn( sheet, x++, "EstimatedWorkingTime[h]", new DurationFormat(application) );
	    addColumn( sheet, x++, "WorkingTime[h]", new DurationFormat(application) );
	    addColumn( sheet, x++, "Difference[h]", new DurationFormat(application) );
    }


	public boolean evaluate( Document parameters, ChartResult result ) {
		allStart = parameters.dateValue( "Start" );
		allEnd = parameters.dateValue( "End" );
		SpreadSheet s = spreadSheet;
		s.setWorksheetProperty( "BORDER", "1" );
		Hashtable sorted = getSourceDataSorted( parameters );
		Projectile projectile = (Projectile)application.getData( "Projectile" ); 
		projectile.getCustomization( "Projectile" );
		Enumeration employees = sorted.keys();
		Collection employeesSorted = new Collection(application);
	    // Hashtable keys come back in no defined order, so the employee links are copied into a
	    // Collection and sorted by the application's descriptive sorting before worksheets are
	    // generated.
	    while( employees.hasMoreElements() ) {
	        DocumentLink employeeLink = (DocumentLink)employees.nextElement();
	        employeesSorted.add( new Value( employeeLink ) );
	    }
	    employeesSorted.sort( application.getDescriptiveSorting() );
	    for( int i=0;i<employeesSorted.size();i++ ) {
	        DocumentLink employeeLink = employeesSorted.get(i).documentLinkValue();
	        Hashtable employeeData = (Hashtable)sorted.get( employeeLink );
	        // The last argument is true for every employee except the last one in sorted order.
	        evaluate( employeeLink, employeeData, s, i != employeesSorted.size()-1 );
	    }
		return true;
	}

    /**
     * Loads the employee, silently skips it when access is required and its level is below 2 or
     * when loading raises AccessException, and reports other datastore errors before skipping. It
     * then writes the worksheet in two passes over allStart..allEnd: first the absence summary,
     * then one call per day to the per-day evaluate, whose returned values are summed into the
     * totals.
     */
    protected void evaluate( DocumentLink employeeLink, Hashtable employeeData,
	    SpreadSheet sheet, boolean addPageBreak ) {
	Document employee = null;
	try {
		employee = application.getDocument( employeeLink );
	    if( requireEmployeeAccess ) {
		    if( employee.getAccess() < 2 ) {
		    	return;
		    }
	    }
	} catch( AccessException ex ) {
	    return;
	} catch( DatastoreException ex ) {
	    application.handleException( ex );
	    return;
	}
	Projectile projectile = (Projectile)application.getData( "Projectile" );
	// The calendar is chosen by the employee's "Filiale" value.
	Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
	double workingHoursDayBranch = calendar.getWorkingHoursDay();
	Employee employeeUtil = projectile.createEmployee( employee );
	// The worksheet is named after the employee's display name; addColumns and
	// generateColumnHeaders then set up its columns.
	String sheetName = employee.getDisplayName( false );
	DateTime currentDate = new DateTime( allStart );
	sheet.selectWorksheet( sheetName );
	   addColumns( sheetName );
	generateColumnHeaders();
	// The employee's name goes on the first free row below existing content.
	int row = sheet.getMaxY() + 1;
	setFieldValue( "Date", row, employee.getDisplayName( false ) );
	row++;
    // Keyed by the localized presence caption, so the summary rows come out sorted alphabetically
    // by caption and entries with the same caption are summed together.
    TreeMap absences = new TreeMap();
    while( currentDate.compare( allEnd ) <= 0 ) {
		Vector[] dateData = (Vector[])employeeData.get( currentDate.getDateString() );
		Vector workingTimes = null;
		if( dateData != null ) {
			workingTimes = dateData[1];
		}
		if( workingTimes != null ) {
		    for( int i=0;i<workingTimes.size();i++ ) {
			    Document workingTime = (Document)workingTimes.elementAt(i);
			    // Present and OverTime entries are excluded; every other presence type counts as
			    // an absence. Example: Sick entries of 8 h and 4 h in the period give one summary
			    // row with 12 h.
			    if( !workingTime.stringValue( "Presence" ).equals( "Present" ) && !workingTime.stringValue( "Presence" ).equals( "OverTime" ) ) {
			    	String presenceName = application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) );
			    	double time = 0;
			    	if( absences.containsKey( presenceName ) ) {
			    		time = ((Double)absences.get( presenceName )).doubleValue();
			    	}
			    	time += workingTime.doubleValue( "Duration" );
			    	absences.put( presenceName, new Double( time ) );
			    }
		    }
		}
		currentDate.add( java.util.Calendar.DAY_OF_YEAR, 1 ); // next day
    }
    // Skips one row so the summary is separated from the name row.
    row++;
    Iterator iterator = absences.keySet().iterator();
    while( iterator.hasNext() ) {
    	String absenceName = (String)iterator.next();
    	double time = ((Double)absences.get( absenceName )).doubleValue();
	    setFieldValue( "Date", row, absenceName );
	    setFieldValue( "Difference[h]", row, time );
	    row++;
    }
    // A non-empty filler marks the separator row, since the per-day pass positions its rows at
    // sheet.getMaxY() + 1 instead of using this local row counter.
    setFieldValue( "Date", row, "  " );
    row++;
	currentDate = new DateTime( allStart );
	// sum[0] collects the daily overtime durations, sum[1] the daily flexible-time differences.
	double[] sum = new double[2];
	while( currentDate.compare( allEnd ) <= 0 ) {
		// The working time per day passed here is replaced inside the per-day evaluate by
		// getEstimatedWorkingTime unless that call fails.
		double[] times = evaluate( employeeUtil, employeeLink, employeeData, sheet, currentDate, employeeUtil.getWorkingTimeDay( currentDate ), workingHoursDayBranch, calendar );
		sum[0] += times[0];
		sum[1] += times[1];
		currentDate.add( java.util.Calendar.DAY_OF_YEAR, 1 ); // next day
	}
	// Totals are placed on the first free row after all day rows.
	row = sheet.getMaxY() + 1;
	setFieldValue( "Date", row, application.getCaption( "Chart", "Total Overtime" ) );
	setFieldValue( "Difference[h]", row, sum[0] );
	row++;
	setFieldValue( "Date", row, application.getCaption( "Chart", "Total FlexibleTime" ) );
	setFieldValue( "Difference[h]", row, sum[1] );
	row++;
    }

    /**
     * Writes the rows for one day and returns two values: [0] is the Duration of the day's
     * OverTime entry or 0, and [1] is the day's difference between recorded and estimated time,
     * which stays 0 for employees without a union contract.
     */
    protected double[] evaluate( Employee employeeUtil,
				DocumentLink employeeLink, Hashtable employeeData, SpreadSheet sheet, DateTime date,
		                                	double workingTimeDayEmployee, double workingTimeDayBranch, Calendar calendar ) {
		// Defaults to false, so if the contract lookup fails the employee is treated as under
		// union contract and the estimate and difference columns are filled.
		boolean isNoUnionContract = false;
		try {
			isNoUnionContract = !(employeeUtil.isUnionContract( date ));
		} catch (DatastoreException ex) {
			application.log( ex );
		}
		Projectile projectile = (Projectile)application.getData( "Projectile" ); 
		projectile.getCustomization( "Projectile" );
		try {
			// On failure the value passed in by the caller stays in use.
			workingTimeDayEmployee = employeeUtil.getEstimatedWorkingTime( date );
		} catch (DatastoreException ex) {
			application.handleException( ex );
		}
		Vector workingTimes = null;
		// getSourceDataSorted fills only slot 1 of the per-day array, holding that day's
		// WorkingTime documents sorted by Presence.
		Vector []dateData = (Vector[])employeeData.get( date.getDateString() );
		if( dateData != null ) {
			workingTimes = dateData[1];
		}
	    double[] dayTimes = new double[2];
	    dayTimes[0] = 0;
	    dayTimes[1] = 0;
		if( workingTimes == null ) {
		    workingTimes = new Vector();
		}
		Document presence = null;
		Document overtime = null;
		// Starts at minus the target, then each counted entry adds its hours. Example: target 8 h
		// with a vacation entry of 8 h gives 0; target 8 h with present periods of 4 h and 3.5 h
		// gives -0.5.
		double difference = workingTimeDayEmployee * -1;
    	int row = sheet.getMaxY() + 1;
	    // If a day holds several Present or several OverTime entries, only the last one of each is
	    // kept; spare-time compensation rows are listed without changing the difference, and every
	    // other absence type is listed and adds its Duration.
	    for( int i=0;i<workingTimes.size();i++ ) {
		    Document workingTime = (Document)workingTimes.elementAt(i);
		    if( workingTime.stringValue( "Presence" ).equals( "Present" ) ) {
		    	presence = workingTime;			    	
		    } else if( workingTime.stringValue( "Presence" ).equals( "OverTime" ) ) {
		    	overtime = workingTime;			    	
		    } else if( workingTime.stringValue( "Presence" ).equals( projectile.getSpareTimeCompensation() ) ) {
		       	setFieldValue( "Date", row, date.getDateString() );
		       	setFieldValue( "Times", row, workingTime.stringValue( "Times" ) );
		        setFieldValue( "Presence", row, application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) ) );
		        row++;
		    } else {
				setFieldValue( "Date", row, date.getDateString() );
			    setFieldValue( "Times", row, workingTime.stringValue( "Times" ) );
			    // A Holyday entry whose Mode is "1" is captioned as a half vacation; a null Mode
			    // falls through to the normal caption.
			    if( workingTime.stringValue( "Presence" ).equals( "Holyday" ) ) {
				    if( !workingTime.getValue( "Mode" ).isNull() && workingTime.stringValue( "Mode" ).equals( "1" ) ) {
			            setFieldValue( "Presence", row, application.getCaption( "Value.Presence", "HalfVacation" ) );			    	
				    } else {
		            	setFieldValue( "Presence", row, application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) ) );
				    }
			    } else {
		           	setFieldValue( "Presence", row, application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) ) );
			    }
		       	difference += workingTime.doubleValue( "Duration" );
		        row++;
		    }
	    }
        // Example: -0.01 becomes 0 while -0.02 stays negative.
        if( difference < 0 && difference > -0.0166 ) { // treat tiny negative differences as zero
        	difference = 0;
        }
		// Each period of the Present entry gets its own row, and its hours are added to the
		// difference.
		if( presence != null ) {
			WorkingTime presenceUtil = new WorkingTime( presence );
			for( int i=0;i<presenceUtil.getPeriodCount();i++ ) {
			    TimePeriod period = presenceUtil.getDependentPeriod(i);
			    setFieldValue( "Date", row, date.getDateString() );
			    setFieldValue( "Times", row, period.toString() );
               	setFieldValue( "Presence", row, application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) ) );
		        difference += period.getHours();
			    row++;
			}
			if( difference < 0 && difference > -0.0166 ) { // treat tiny negative differences as zero
				difference = 0;
			}
			// Steps back onto the last period row so the day's totals share that row instead of
			// opening a new one. Example: periods 8:00-12:00 and 12:30-16:30 with a target of 8 h
			// give difference 0 and working time 8 h on the second period row.
			if( presenceUtil.getPeriodCount() > 0 ) {
				row--;

				    // For employees without a union contract only the working time is shown; the
				    // estimate and difference cells stay empty.
				    if( !isNoUnionContract ) {
	    			    setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
				    }
		            setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
				    if( !isNoUnionContract ) {
	                    setFieldValue( "Difference[h]", row, difference );
				    }
				    row++;
			} else {
			    setFieldValue( "Date", row, date.getDateString() );
           	    setFieldValue( "Presence", row, application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) ) );
            	   if( !isNoUnionContract ) {
	                   setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
            	   }
	               setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
            	   if( !isNoUnionContract ) {
	                   setFieldValue( "Difference[h]", row, difference );
            	   }
		           row++;
			}
		} else if( overtime == null ) { // neither presence nor overtime entries
			if( workingTimes.size() > 0 ) {
				row--;
			}
			if( workingTimeDayEmployee > 0 ) {
			    setFieldValue( "Date", row, date.getDateString() );
            	   if( !isNoUnionContract ) {
	                   setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
            	   }
		           setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
            	   if( !isNoUnionContract ) {
	                   setFieldValue( "Difference[h]", row, difference );
            	   }
			}
		}
			// Without a Present entry the totals row is written first, stepping back onto the
			// previous row only when the day holds other entries besides the overtime one, since
			// the overtime entry itself has not written a row yet.
			if( overtime != null ) {
				if( presence == null ) {
					if( workingTimes.size() > 1 ) {
						row--;
					}
		    	    setFieldValue( "Date", row, date.getDateString() );
        			   if( !isNoUnionContract ) {
	        	           setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
        			   }
		               setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
        			   if( !isNoUnionContract ) {
	                       setFieldValue( "Difference[h]", row, difference );
        			   }
		               row++;
				}
				// Overtime periods are listed separately, and the overtime Duration goes into the
				// working-time cell of the last period row. It is not added to the difference but
				// is returned as dayTimes[0].
				WorkingTime overtimeUtil = new WorkingTime( overtime );
				for( int i=0;i<overtimeUtil.getPeriodCount();i++ ) {
				    TimePeriod period = overtimeUtil.getDependentPeriod(i);
				    setFieldValue( "Date", row, date.getDateString() );
				    setFieldValue( "Times", row, period.toString() );
		           	setFieldValue( "Presence", row, application.getCaption( "Value.Presence", overtime.stringValue( "Presence" ) ) );
				    row++;
				}
				if( overtimeUtil.getPeriodCount() > 0 ) {
					row--;
			          setFieldValue( "WorkingTime[h]", row, overtime.doubleValue( "Duration" ) );
			          row++;
				} else {
				    setFieldValue( "Date", row, date.getDateString() );
	              	setFieldValue( "Presence", row, application.getCaption( "Value.Presence", overtime.stringValue( "Presence" ) ) );
		            setFieldValue( "WorkingTime[h]", row, overtime.doubleValue( "Duration" ) );
		            row++;
				}
				dayTimes[0] += overtime.doubleValue( "Duration" );
			}
	    // Only union-contract employees contribute their difference to the flexible-time total.
	    if( !isNoUnionContract ) {
	    	dayTimes[1] = difference;
	    }
		return( dayTimes );
	}
	
	
		/**
		 * Returns a map from employee link to a map from date string to a two-slot array whose
		 * slot 1 holds that day's WorkingTime documents. Input links are grouped by document type,
		 * and the Employee and Unit groups are used. Cost centers and units, including all nested
		 * subunits, become employee filters.
		 */
		private Hashtable getSourceDataSorted( Document parameters ) {
		Hashtable allData = new Hashtable();
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		DateTime begin = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		Collection inputData = parameters.collectionValue( "Inputdata" );
		Hashtable documents = new Hashtable();
		for( int i=0;i<inputData.size();i++ ) {
		    DocumentLink link = inputData.get(i).documentLinkValue();
		    CollectionDocument typeCollection = (CollectionDocument)documents.get( link.getType() );
		    if( typeCollection == null ) {
		        typeCollection = new CollectionDocumentImpl( application, "" );
		        documents.put( link.getType(), typeCollection );
		    }
		    typeCollection.addDocumentLink( link );
		}
		Query employeeQuery = new Query();
		employeeQuery.setDocumentType( "Employee" );
		employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		employeeQuery.setAccessControl( !requireEmployeeAccess );
		boolean allEmployees = true;
		// allEmployees stays true only when neither a cost-center nor a unit filter applies, and
		// it decides below whether the employee query runs at all.
		if( parameters.hasValue( "CostCenter" ) && parameters.collectionValue( "CostCenter" ).size() != 0 ) {
		    allEmployees = false;
		    Collection costCenter = parameters.collectionValue( "CostCenter" );
		    if( costCenter.size() == 1 ) {
		        employeeQuery.add( Query.exp( "CostCenter", "=", costCenter.get(0) ) );
		    } else {
		        // Several cost centers are combined into one expression built from one comparison
		        // per cost center.
		        QueryExpression []expressions = new QueryExpression[costCenter.size()];
		        for( int i=0;i<costCenter.size();i++ ) {
			        expressions[i] = Query.exp( "CostCenter", "=", costCenter.get(i) );
		        }
		        employeeQuery.add( new QueryExpression( false, expressions ) );
		    }
		}
		// Each selected unit contributes itself and all of its subunits, collected recursively by
		// addUnit.
		if( documents.get( "Unit" ) != null ) { // Some units to filter
		    CollectionDocument units = (CollectionDocument)documents.get( "Unit" );
		    Vector allUnits = new Vector();
			for( int i=0;i<units.getDocumentCount();i++ ) {
			    addUnit( units.getDocumentLink( i ), allUnits );
		    }
		    if( allUnits.size() != 0 ) {
		        allEmployees = false;
    		    if( allUnits.size() == 1 ) {
    		        employeeQuery.add( new QueryExpression( "Unit", (byte) 8, new Value( (DocumentLink)allUnits.elementAt(0) ) ) );
    		    } else {
	        		QueryExpression[] expressions = new QueryExpression[allUnits.size()];
			        for( int i=0;i<allUnits.size();i++ ) {
				        expressions[i] = new QueryExpression( "Unit", (byte) 8, new Value( (DocumentLink)allUnits.elementAt(i) ) );
			        }
			        employeeQuery.add( new QueryExpression( false, expressions ) );
    		    }
		    }
		}
		// There are three cases. Explicitly selected employees are narrowed by the filter query.
		// Without them, a filter runs the employee query. With no filter at all, employees stays
		// null and one query below loads every WorkingTime in the period.
		CollectionDocument employees = (CollectionDocument)documents.get( "Employee" );
		if( employees == null ) {
		    if( !allEmployees ) {
		        employees = application.performQuery( employeeQuery );
		    }
		} else {
			employees = employees.filterDocuments( employeeQuery );
			allEmployees = false;
		}
		if( employees == null ) {
			Query q = new Query();
		    q.setDocumentType( "WorkingTime" );
	        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		    q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		    q.add( Query.exp( "Date", "<=", new Value( end ) ) );
			q.setAccessControl( !requireEmployeeAccess );
			// Sorting by Presence fixes the order of entries within a day, which decides which of
			// several Present or OverTime entries the per-day pass keeps.
			q.sort( "Presence", true );
			CollectionDocument wts = application.performQuery( q );
			for( int j=0;j<wts.getDocumentCount();j++ ) {
			    Document wt = wts.getDocument( j );
			    // In the unfiltered case, employees are discovered from the entries themselves, so
			    // only employees with at least one entry in the period appear.
			    DocumentLink employeeLink = wt.documentLinkValue( "Employee" );
			    Hashtable employeeData = (Hashtable)allData.get( employeeLink );
			    if( employeeData == null ) {
			        employeeData = new Hashtable();
			        allData.put( employeeLink, employeeData );
			    }
							    // Keyed by the Date field's string value; the day loops look
							    // entries up with DateTime.getDateString, so both must render a
							    // date identically or that day's entries are never found.
							    Vector []dayData = (Vector[])employeeData.get( wt.stringValue( "Date" ) );
			    if( dayData == null ) {
				    dayData = new Vector[2];
			        employeeData.put( wt.stringValue( "Date" ), dayData );
			    }
			    if( dayData[1] == null ) {
				    dayData[1] = new Vector();
			    }
			    dayData[1].addElement( wt );
			}
		} else {
			// One WorkingTime query runs per employee, restricted to that employee and the period.
			for( int i=0;i<employees.getDocumentCount();i++ ) {
				DocumentLink employeeLink = employees.getDocumentLink(i);
			    Query q = new Query();
			    q.setDocumentType( "WorkingTime" );
		        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			    q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			    q.add( Query.exp( "Date", "<=", new Value( end ) ) );
			    q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
				q.setAccessControl( !requireEmployeeAccess );
				q.sort( "Presence", true );
			    CollectionDocument wts = application.performQuery( q );
			    // An employee without entries still gets an empty map, so a worksheet is still
			    // produced with rows for days that have a positive target.
			    Hashtable employeeData = (Hashtable)allData.get( employeeLink );
			    if( employeeData == null ) {
			        employeeData = new Hashtable();
			        allData.put( employeeLink, employeeData );
			    }
			    for( int j=0;j<wts.getDocumentCount();j++ ) {
			        Document wt = wts.getDocument( j );
			              Vector []dayData = (Vector[])employeeData.get( wt.stringValue( "Date" ) );
			        if( dayData == null ) {
					    dayData = new Vector[2];
				        employeeData.put( wt.stringValue( "Date" ), dayData );
		        	}
					if( dayData[1] == null ) {
						dayData[1] = new Vector();
					}
					dayData[1].addElement( wt );
        		}
        	}
		}

		return( allData );
	    }

	/**
	 * Adds the unit before loading it, so a link that fails to load with an access or datastore
	 * error still counts as a filter, while its subunits are not collected.
	 */
	private void addUnit( DocumentLink unitLink, Vector allUnits ) {
		if( unitLink != null ) {
	    	allUnits.addElement( unitLink );
	    	unitLink.setAccessControl( !requireEmployeeAccess );
	    	try {
		    	Document unit = application.getDocument( unitLink );
		    	if( unit.hasValue( "Subunits" ) ) {
		    		Collection subUnits = unit.collectionValue( "Subunits" );
		    		for( int i=0;i<subUnits.size();i++ ) {
		    			addUnit( subUnits.get(i).documentLinkValue(), allUnits );
		    		}
		    	}
	    	} catch( AccessException ex ) {
	    	} catch( DatastoreException ex ) {
	    	}
		}
	}

    /**
     * Follows ParentProject links upward with access control disabled and returns the topmost
     * project loaded. It returns null for a null link. If a load fails, the error is reported and
     * the last successfully loaded project is returned, which is null when the first load fails.
     */
    public Document getTopProject( DocumentLink projectLink ) {
    	Document project = null;
	    while( projectLink != null ) {
		    projectLink.setAccessControl( false );
		    try {
			    project = application.getDocument( projectLink );
			    projectLink = project.documentLinkValue( "ParentProject" );
		    } catch( DataNotFoundException ex ) {
			    application.handleException( new ApplicationException( new LocalizedString( "Error", "Could not load ParentProject: '$0'", projectLink.toString() ) ) );
		    	break;
		    } catch( Exception ex ) {
			    application.handleException( ex );
		    	break;
		    }

		}
	    return( project );
	}

	/**
	 * Writes the bold chart title and a space, then the employee worksheets in name order with a
	 * page break between consecutive sheets, followed by the default parameter information.
	 */
	public void format( DocumentWriter output ) {
		SpreadSheet sheet = spreadSheet;
		Text title = new Text( getTitle() );
		title.setBold( true );
		output.add( title );
		output.add( new DocumentWriter.Space() );
		Collection sortedList = new Collection( application );
		for (int i=0; i<sheet.getWorksheetCount(); i++) {
			String name = sheet.getWorksheetName(i);
			if( !name.equals( "default" )
					&& !name.equals( "message" ) ) {
				sortedList.add( new Value(name) );
			}
		}
		Sorting s = new Sorting(application);
		sortedList.sort(s);
		for (int i=0; i<sortedList.size(); i++) {
			String name = sortedList.get(i).stringValue();
			ChartUtils.addWorksheet( this, output, null, name );
			if( i<sortedList.size()-1 ) {
				output.add( new DocumentWriter.PageBreak() );
			}
		}
		ChartUtils.addDefaultParameterInfo( this, output );
    }

	/**
	 * Registers this class under the EmployeeChart group with the name shown.
	 */
	public void registerChart() {
	    ChartRegistry.registerChart( "EmployeeChart", "PerformAventisAbwesenheitsuebersicht", getClass() );
    }

}
