/*
 * Builds a per-employee table that compares estimated and actual working time, both overall and on
 * projects, adds a capacity ratio, and can draw the figures as a graphic chart. The public
 * evaluate loads source data through a ChartInputDataFilter, sort regroups the time-tracking and
 * working-time records by employee link, and the protected evaluate writes one spreadsheet row per
 * employee and returns six numbers that are summed into a closing total row. The inherited
 * spreadSheet, column definitions and parameters are shared by all steps, so evaluate must run
 * before format or createImage. The requireEmployeeAccess flag controls access checks everywhere
 * and has to be set through setPerformingSource before evaluate.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Address;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.GraphicChart;
import com.infodesire.v20.chart.Range;
import com.infodesire.v20.chart.Selection;
import com.infodesire.v20.chart.SpreadSheet;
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
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Delta chart.
 */

public class DeltaChart extends AbstractProjectileChart {
	/**
	 * When true, Capacity is written as a percentage (ratio times 100); otherwise it is the plain
	 * ratio.
	 */
	private boolean showPercentageValues;
    /**
     * When true, employees whose document access is below 2 get no row. Every query and job link
     * gets the negation of this flag as its access-control setting.
     */
    private boolean requireEmployeeAccess;

	/**
	 * Leaves both flags at Java's default of false and sets no application.
	 */
	public DeltaChart() {
	}

	/**
	 * Requires a Projectile object registered under "Projectile" in the application data. Its
	 * "Projectile" customization may override the percentage default.
	 */
	public DeltaChart( Application application ) {
	    super( application, "DeltaChart" );
	    showPercentageValues = true;
	    Projectile projectile = (Projectile)application.getData( "Projectile" );
	    Document config = projectile.getCustomization( "Projectile" );
	    if( config.hasValue( "ChartsShowPercentageValues" ) ) {
	        showPercentageValues = config.booleanValue( "ChartsShowPercentageValues" );
	    }
        // Always starts as true here; only setPerformingSource can clear it, and nothing sets it
        // back.
        requireEmployeeAccess = true;
	}

    /**
     * Only the exact string "TimeTracker" disables the employee access requirement; null or any
     * other source leaves the flag unchanged.
     */
    public void setPerformingSource( String source ) {
        if ((source != null) && (source.equals("TimeTracker"))) {
            requireEmployeeAccess = false;
        }
    }


	protected void addColumns() {
        // x++ gives the columns consecutive indexes in call order, from Employee at 0 to Capacity
        // at 8.
        int x=0;
        addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Projects", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "EstimatedWorkingTimeTotal[h]", new DurationFormat( application ) );
		addColumn( "default", x++, "ActualWorkingTimeTotal[h]", new DurationFormat( application ) );
		addColumn( "default", x++, "DifferenceWorkingTimeTotal[h]", new DurationFormat( application ) );
		addColumn( "default", x++, "EstimatedWorkingTimeProject[h]", new DurationFormat( application ) );
		addColumn( "default", x++, "ActualWorkingTimeProject[h]", new DurationFormat( application ) );
		addColumn( "default", x++, "DifferenceWorkingTimeProject[h]", new DurationFormat( application ) );
		addColumn( "default", x++, "Capacity", new DoubleFormat() );
	}


	public boolean evaluate( Document parameters, ChartResult result ) {
		addColumns();
		ChartInputDataFilter filter = new ChartInputDataFilter(
				application,
				new OccupationChartFilter( application ),
				application.fullname( "./config/charts/OccupationChart.xml" ) );
		// The second argument is the inverse of requireEmployeeAccess, matching how the flag is
		// passed to queries elsewhere.
		Hashtable data = filter.getSourceData( parameters, ! requireEmployeeAccess );
		SpreadSheet s = spreadSheet;
		s.setWorksheetProperty( "BORDER", "1" );

		// The result maps employee DocumentLinks to collections holding that employee's working
		// times and job time-tracking records.
		Hashtable sorted = sort( data );
		Enumeration employees = sorted.keys();

		/*
		 * get employee list
		 */

		Collection employeeCollection = null;
		// An "Employee" entry from the filter supplies the base list, so listed employees get a
		// row even without any recorded time.
		if ( data.containsKey( "Employee" ) ) {
			employeeCollection =
					( (CollectionDocument)data.get( "Employee" ) ).getCollection();
		}

		/*
		 * if empty, create new
		 */
		if ( employeeCollection == null ) {
			employeeCollection = new Collection( application );
		}

		double sum[] = new double[ 6 ];
		double lineSum[] = new double[ 6 ];

		/*
		 * if employee has tracking data but is not in list, add to list
		 */
		while ( employees.hasMoreElements() ) {
			DocumentLink employeeLink = (DocumentLink)employees.nextElement();
			employeeCollection.add( new Value( employeeLink ), (byte)1 );
		}

		/*
		 * sort list by employee name
		 */
		employeeCollection.sort( application.getDescriptiveSorting() );

		/*
		 * process employee list
		 */
		for ( int empIndex = 0; empIndex < employeeCollection.size(); empIndex++ ) {
			DocumentLink employeeLink =
					employeeCollection.get( empIndex ).documentLinkValue();

			// An employee with no grouped records gets an empty collection. If access allows, that
			// yields a row with zero actual times.
			CollectionDocument employeeData = new CollectionDocumentImpl( application );
			if ( sorted.containsKey( employeeLink ) ) {
				employeeData = (CollectionDocument)sorted.get( employeeLink );
			}

			// Each call appends one row below the sheet's current last row and returns six values.
			// The values are all zeros when the employee is skipped for access reasons.
			lineSum = evaluate( employeeLink,
								employeeData,
								s,
								parameters.dateTimeValue( "Start" ),
								parameters.dateTimeValue( "End" ),
								(CollectionDocument)data.get( "Job" ) );

			// Accumulates column totals. For example, estimated totals of 160 and 120 for two
			// employees give sum[0] = 280.
			for ( int i = 0; i < 6; i++ ) {
				sum[ i ] += lineSum[ i ];
			}
		}

		// The total row is placed directly below the last employee row.
		int y = s.getMaxY();
		y++;

		Cell cell = new Cell(  application.getCaption( "Chart", "Total" ) );
		s.set( 0, y, cell );

		// Each column index is -1 when that column is not defined, and the matching total is then
		// not written.
		int sum1 = ( getColumn( "EstimatedWorkingTimeTotal[h]" ) == null
					 ? -1
					 : getColumn( "EstimatedWorkingTimeTotal[h]" ).index );
		int sum2 = ( getColumn( "ActualWorkingTimeTotal[h]" ) == null
					 ? -1
					 : getColumn( "ActualWorkingTimeTotal[h]" ).index );
		int sum3 = ( getColumn( "DifferenceWorkingTimeTotal[h]" ) == null
					 ? -1
					 : getColumn( "DifferenceWorkingTimeTotal[h]" ).index );
		int sum4 = ( getColumn( "EstimatedWorkingTimeProject[h]" ) == null
					 ? -1
					 : getColumn( "EstimatedWorkingTimeProject[h]" ).index );
		int sum5 = ( getColumn( "ActualWorkingTimeProject[h]" ) == null
					 ? -1
					 : getColumn( "ActualWorkingTimeProject[h]" ).index );
		int sum6 = ( getColumn( "DifferenceWorkingTimeProject[h]" ) == null
					 ? -1
					 : getColumn( "DifferenceWorkingTimeProject[h]" ).index );

		if ( sum1 > -1 ) {
			cell = new Cell( sum[ 0 ] );
			setFieldValue( "EstimatedWorkingTimeTotal[h]", y, cell );
		}

		if ( sum2 > -1 ) {
			cell = new Cell( sum[ 1 ] );
			setFieldValue( "ActualWorkingTimeTotal[h]", y, cell );
		}

		if ( sum3 > -1 ) {
			cell = new Cell( sum[ 2 ] );
			setFieldValue( "DifferenceWorkingTimeTotal[h]", y, cell );
		}

		if ( sum4 > -1 ) {
			cell = new Cell( sum[ 3 ] );
			setFieldValue( "EstimatedWorkingTimeProject[h]", y, cell );
		}

		if ( sum5 > -1 ) {
			cell = new Cell( sum[ 4 ] );
			setFieldValue( "ActualWorkingTimeProject[h]", y, cell );
		}

		if ( sum6 > -1 ) {
			cell = new Cell( sum[ 5 ] );
			setFieldValue( "DifferenceWorkingTimeProject[h]", y, cell );
		}

		// Column headers are generated only after all data rows and the total row exist.
		finish( s );

		return true;
	}


	/**
	 * Writes one employee's row and returns, in order, estimated total, actual total, total
	 * difference, estimated project, actual project and project difference.
	 */
	protected double[] evaluate( DocumentLink employeeLink, CollectionDocument employeeData,
							  SpreadSheet sheet, DateTime begin, DateTime end,
							  CollectionDocument allJobs ) {

	    double sum[] = new double[ 6 ];
	    for ( int i = 0; i < 6; i++ ) {
	        sum[ i ] = 0.0;
	    }

		Sorting sorting = new Sorting( application );
		sorting.sort( "Date", true );
		employeeData.sort( sorting );
		Document employee = null;
		try {
			employee = application.getDocument( employeeLink );
		} catch ( AccessException ex ) {
			return sum;
		} catch ( DatastoreException ex ) {
			application.handleException( ex );
			return sum;
		}
		/*
		 * skip employees without read access
		 */
        if (requireEmployeeAccess) {
            if (employee.getAccess() < 2) {
                return sum;
            }
        }

		// Taking the row from getMaxY() at call time means each call appends below the previous
		// employee's row.
		int row = sheet.getMaxY() + 1;
		CollectionDocument workingTimes = new CollectionDocumentImpl( application, "" );
		CollectionDocument timeTracking = new CollectionDocumentImpl( application, "" );
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		String spareTimeCompensation = projectile.getSpareTimeCompensation();

		// Splits the employee's records: WorkingTime documents are attendance, and all other types
		// are job time tracking.
		for ( int i = 0; i < employeeData.getDocumentCount(); i++ ) {
			Document data = employeeData.getDocument( i );
			if ( data.getType().equals( "WorkingTime" ) ) {
				// Working times whose Presence equals the spare-time-compensation value are
				// excluded from actual attendance. When that value is null, all working times
				// count.
				if ((spareTimeCompensation == null) || ! data.stringValue( "Presence" ).equals( spareTimeCompensation ) ) {
					workingTimes.addDocument( data );
				}
			} else {
				timeTracking.addDocument( data );
			}
		}

		CollectionDocument jobs = null;
		new Sorting( application );
		sorting.sort( "Project", true );

		// Jobs already loaded by the filter are narrowed to this employee. Otherwise the
		// employee's Job documents are queried directly with the access setting.
		if ( allJobs != null ) {
			Query q = new Query();
			q.addQueryExpression( new QueryExpression( "Employee", (byte)0,
													   new Value( employeeLink ) ) );

			jobs = allJobs.filterDocuments( q );
		} else {
			Query q = new Query();
			q.addQueryExpression( new QueryExpression( "Employee", (byte)0,
													   new Value( employeeLink ) ) );
			q.setDocumentType( "Job" );
            q.setAccessControl( ! requireEmployeeAccess );
			jobs = application.performQuery( q );
		}

		// Keying by project caption removes duplicate projects across jobs and orders them
		// alphabetically; the " " value is only a placeholder.
		TreeMap projects = new TreeMap();
		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			DocumentLink jobLink = jobs.getDocumentLink( i );
			jobLink.setAccessControl( ! requireEmployeeAccess );
			Document job = null;
			try {
				job = application.getDocument( jobLink );
			} catch ( AccessException ex ) {
				continue;
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
				continue;
			}

			// Jobs without a Project value add nothing to the project list. Unreadable jobs are
			// skipped.
			if ( job.getValue( "Project" ).isNull() == false ) {
				projects.put( application.getCaption( job.documentLinkValue( "Project" ), false ), " " );
			}
		}

		// Project names end up newline-separated in the Projects cell.
		ItemString projectString = new ItemString( "\n" );
		Iterator iterator = projects.keySet().iterator();
		while ( iterator.hasNext() ) {
			projectString.add( (String)iterator.next() );
		}

		// The branch calendar, chosen by the employee's "Filiale" value, supplies the hours per
		// working day used to convert hours into [Pd] values.
		Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
		double workingHoursDayBranch = calendar.getWorkingHoursDay();
		Employee employeeUtil = projectile.createEmployee( employee );
		employeeUtil.getWorkingTimeDay( begin );
		// The total estimate uses a copy of end moved by add( DAY_OF_YEAR, 1 ), so the per-job estimates
		// below still use the unmodified end.
		DateTime localEnd = new DateTime( end );
		localEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		calendar.getWorkingDays( begin, localEnd );
		double workingHoursSumEmployee = 0.0;
		// If the estimate cannot be computed, the total estimate stays 0.0 and the error is
		// reported.
		try {
			workingHoursSumEmployee = employeeUtil.getEstimatedWorkingTime( begin, localEnd, null );
		} catch (DatastoreException ex) {
			application.handleException( ex );
		}

		setFieldValue( "Employee", row, application.getCaption( employeeLink, false ) );
		setFieldValue( "Projects", row, projectString.toString() );

	    double projectTimeTotal = 0.0;
		// The project estimate is the sum of every job's estimate over begin to end. A job whose
		// estimate fails is logged and contributes 0.
		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Document job = jobs.getDocument( i );
			double estimatedWorkingTime = 0.0;
			try {
				estimatedWorkingTime = new Job( job ).getEstimatedWorkingTime( begin, end );
			} catch (DatastoreException ex) {
				application.log( ex );
			}
			projectTimeTotal += estimatedWorkingTime;
		}

		double projectTimeActual;
		double totalTimeActual;

        // Index 0 of the returned array is used as total attendance and index 1 as time spent on
        // projects.
        double employeeTimes[] = Employee.getTimes(timeTracking, workingTimes, application);
        projectTimeActual = employeeTimes[ 1 ];
        totalTimeActual = employeeTimes[ 0 ];

		// Each figure is written in hours and as a [Pd] value divided by the branch's daily hours.
		// For example, 160 h with an 8 h day gives 20.
		Cell cell = new Cell( workingHoursSumEmployee );
		setFieldValue( "EstimatedWorkingTimeTotal[h]", row, cell );
		sum[0] = workingHoursSumEmployee;
		setFieldValue( "EstimatedWorkingTimeTotal[Pd]", row, workingHoursSumEmployee / workingHoursDayBranch );

        cell = new Cell( totalTimeActual );
        setFieldValue( "ActualWorkingTimeTotal[h]", row, cell );
		sum[1] = totalTimeActual;
        setFieldValue( "ActualWorkingTimeTotal[Pd]", row, totalTimeActual / workingHoursDayBranch );

        // Positive means more attendance than estimated. For example, 150 actual minus 160
        // estimated gives -10.
        double difference = totalTimeActual - workingHoursSumEmployee;
		cell = new Cell( difference );
        setFieldValue( "DifferenceWorkingTimeTotal[h]", row, cell );
		sum[2] = difference;
        setFieldValue( "DifferenceWorkingTimeTotal[Pd]", row, difference / workingHoursDayBranch );

		cell = new Cell( projectTimeTotal );
		setFieldValue( "EstimatedWorkingTimeProject[h]", row, cell );
		sum[3] = projectTimeTotal;
		setFieldValue( "EstimatedWorkingTimeProject[Pd]", row, projectTimeTotal / workingHoursDayBranch );

        cell = new Cell( projectTimeActual );
        setFieldValue( "ActualWorkingTimeProject[h]", row, cell );
		sum[4] = projectTimeActual;
        setFieldValue( "ActualWorkingTimeProject[Pd]", row, projectTimeActual / workingHoursDayBranch );

		// For example, 110 h booked on projects against 120 h estimated gives a project difference
		// of -10.
		difference = projectTimeActual - projectTimeTotal;
		cell = new Cell( difference );
        setFieldValue( "DifferenceWorkingTimeProject[h]", row, cell );
		sum[5] = difference;
        setFieldValue( "DifferenceWorkingTimeProject[Pd]", row, difference / workingHoursDayBranch );

        // Guards the division. For example, 120 project hours out of 160 total gives 75.0 as a
        // percentage or 0.75 otherwise; zero attendance gives "N/A".
        if (totalTimeActual != 0.0) {
            if (showPercentageValues) {
		        setFieldValue( "Capacity", row, projectTimeActual / totalTimeActual * 100.0 );
            } else {
		        setFieldValue( "Capacity", row, projectTimeActual / totalTimeActual );
		    }
        } else {
		    setFieldValue( "Capacity", row, "N/A" );
		}

		return sum;
	}

    /**
     * Adds the "Time" values of all given records and returns 0.0 for an empty collection.
     */
    protected double calculateProjectTimeActual(CollectionDocument timeTracking) {
        double total = 0.0;
		for ( int i = 0; i < timeTracking.getDocumentCount(); i++ ) {
			total += timeTracking.getDocument( i ).doubleValue( "Time" );
		}

		return total;
    }

    /**
     * Adds the "Duration" values of all given records and returns 0.0 for an empty collection.
     */
    protected double calculateTotalTimeActual(CollectionDocument workingTime) {
        double total = 0.0;

		for ( int i = 0; i < workingTime.getDocumentCount(); i++ ) {
			total += workingTime.getDocument( i ).doubleValue( "Duration" );
		}

		return total;
    }

	/**
	 * Regroups raw records by employee link. Time tracking is first grouped by its Job string and
	 * then attached to the employee owning that job. Working times are grouped directly by their
	 * Employee link.
	 */
	protected Hashtable sort( Hashtable raw ) {

		Hashtable sorted = new Hashtable();
		Hashtable jobs = new Hashtable();

		/*
		 * get time tracking
		 */
		CollectionDocument timetracking = (CollectionDocument)raw.get( "TimeTracking" );
		// Without filtered input, all TimeTracking documents are loaded via the SQL_LoadAll
		// property; the same happens for WorkingTime below.
		if ( timetracking == null ) {
			Query query = new Query();
			query.setDocumentType( "TimeTracking" );
			query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			timetracking = application.performQuery( query );
		}

		/*
		 * get working times
		 */
		CollectionDocument workingTime = (CollectionDocument)raw.get( "WorkingTime" );
		if ( workingTime == null ) {
			Query query = new Query();
			query.setDocumentType( "WorkingTime" );
			query.setSpecialProperty( "SQL_LoadAll",  new Value( true) );
			workingTime = application.performQuery( query );
		}

		/*
		 * time tracking -> jobs
		 */
		for ( int i = 0; i < timetracking.getDocumentCount(); i++ ) {
			DocumentLink trackingLink = timetracking.getDocumentLink( i );
			Document tracking = null;
			try {
				tracking = application.getDocument( trackingLink );
			} catch ( AccessException ex ) {
				continue;
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
				continue;
			}

			/*
			 * job -> collection
			 */
			String job = tracking.stringValue( "Job" );
			// Records sharing the same Job string collect in one collection.
			CollectionDocument trackingJob = (CollectionDocument)jobs.get( job );

			/*
			 * if job's collection does not exist yet, create
			 */
			if ( trackingJob == null ) {
				trackingJob = new CollectionDocumentImpl( application, "" );
				jobs.put( job, trackingJob );
			}

			trackingJob.addDocument( tracking );
		}


		/*
		 * work times -> employees
		 */
		for ( int i = 0; i < workingTime.getDocumentCount(); i++ ) {
			DocumentLink workingLink = workingTime.getDocumentLink( i );
			Document working = null;
			try {
				working = application.getDocument( workingLink );
			} catch ( AccessException ex ) {
				continue;
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
				continue;
			}

			DocumentLink empLink = working.documentLinkValue( "Employee" );
			// Creates the employee's collection on first sight, so each employee link maps to
			// exactly one collection.
			CollectionDocument trackingEmployee = (CollectionDocument)sorted.get( empLink );
			if ( trackingEmployee == null ) {
				trackingEmployee = new CollectionDocumentImpl( application, "" );
				sorted.put( empLink, trackingEmployee );
			}

			trackingEmployee.addDocument( working );
		}

		/*
		 * collect jobs by employee
		 */
		Enumeration jobList = jobs.keys();
		while ( jobList.hasMoreElements() ) {
			String jobName = (String)jobList.nextElement();
			Query q = new Query();
			q.setDocumentType( "Job" );
			q.addQueryExpression( new QueryExpression( "Job", (byte)0,
													   new Value( jobName ) ) );
            q.setAccessControl(! requireEmployeeAccess);
			CollectionDocument localJobs = application.performQuery( q );
			// A job name that matches zero or several Job documents is ignored, and its time
			// tracking is dropped from the result.
			if ( localJobs.getDocumentCount() != 1 ) {
				continue;
			}

			Document job = localJobs.getDocument( 0 );
			DocumentLink empLink = job.documentLinkValue( "Employee" );
			CollectionDocument trackingEmployee = (CollectionDocument)sorted.get( empLink );
			if ( trackingEmployee == null ) {
				trackingEmployee = new CollectionDocumentImpl( application, "" );
				sorted.put( empLink, trackingEmployee );
			}
			// Merges all of the job's tracking records into the owning employee's collection. That
			// employee may have no working times at all.
			trackingEmployee.add( (CollectionDocument)jobs.get( jobName ), false );
		}

		return sorted;
	}

	public void createHTML( SpreadSheet sheet, PrintWriter writer ) {
		// Sets the border on the given sheet before it writes its HTML.
		sheet.setWorksheetProperty( "BORDER", "1" );
		sheet.createHTML( writer );
	}

	/**
	 * Only generates column headers; the sheet argument is not used.
	 */
	public void finish( SpreadSheet sheet ) {
        generateColumnHeaders();
	}

	/**
	 * Writes the bold title, the default worksheet and the parameter summary. An image is added
	 * only when WithImage is present and true.
	 */
	public void format( DocumentWriter output ) {
		Text title = new Text( getTitle() );
		title.setBold( true );

		output.add( title );
		output.add( new DocumentWriter.Space() );

		ChartUtils.addWorksheet( this, output, null, "default" );
		ChartUtils.addDefaultParameterInfo( this, output );

		if ( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) ) {
			String filename = ChartUtils.getDefaultImageFileName( parameters );
			// createImage returns null when drawing fails, and that null is passed to setImage.
			setImage( createImage( filename ) );
			output.add( new Image( filename ) );
		}
	}

	/**
	 * Width is always read from the parameters. Height defaults to 600 and the chart type to 2; a
	 * ChartType parameter is given as text and converted through Value.
	 */
	public File createImage( String filename ) {
		int width = parameters.intValue( "Width" );
		int height = 600;

		if ( parameters.hasValue( "Height" ) && ! parameters.getValue( "Height" ).isNull() ) {
			height = parameters.intValue( "Height" );
		}

		int chartType = 2;

		if ( parameters.hasValue( "ChartType" ) && ! parameters.getValue( "ChartType" ).isNull() ) {
			chartType = ( new Value( parameters.stringValue( "ChartType" ) ) ).intValue();
		}

		SpreadSheet sheet = spreadSheet;
		// Captions are written into the "util" worksheet, and "default" is selected again before
		// the data selections are built.
		sheet.selectWorksheet( "util" );
		sheet.set( 0, 0, new Cell( application.getCaption( "Chart", "WorkingTime" )) );
		sheet.set( 0, 1, new Cell( application.getCaption( "Chart", "ProjectTime" )) );
		sheet.selectWorksheet( "default" );

		// The value here is a column index from getColumn, or -1 when the column is missing. Each
		// selection runs from 1 up to getMaxY(), which after evaluate is the total row.
		int row = getColumn( "EstimatedWorkingTimeTotal[h]" ) == null
				  ? -1
				  : getColumn( "EstimatedWorkingTimeTotal[h]" ).index;
		Selection estimatedWorkingTotal = new Selection( new Range(
				new Address( "default", row, 1, false ),
				new Address( "default", row, sheet.getMaxY(), false ) ) );

        row = getColumn( "ActualWorkingTimeTotal[h]" ) == null
                ? -1
                : getColumn( "ActualWorkingTimeTotal[h]" ).index;
        Selection actualWorkingTotal = new Selection( new Range(
                new Address( "default", row, 1, false ),
                new Address( "default", row, sheet.getMaxY(), false ) ) );

        row = getColumn( "DifferenceWorkingTimeTotal[h]" ) == null
                ? -1
                : getColumn( "DifferenceWorkingTimeTotal[h]" ).index;
		Selection differenceWorkingTotal = new Selection( new Range(
				new Address( "default", row, 1, false ),
				new Address( "default", row, sheet.getMaxY(), false ) ) );

		row = getColumn( "EstimatedWorkingTimeProject[h]" ) == null
				  ? -1
				  : getColumn( "EstimatedWorkingTimeProject[h]" ).index;
		Selection estimatedWorkingProject = new Selection( new Range(
				new Address( "default", row, 1, false ),
				new Address( "default", row, sheet.getMaxY(), false ) ) );

        row = getColumn( "ActualWorkingTimeProject[h]" ) == null
                ? -1
                : getColumn( "ActualWorkingTimeProject[h]" ).index;
        Selection actualWorkingProject = new Selection( new Range(
                new Address( "default", row, 1, false ),
                new Address( "default", row, sheet.getMaxY(), false ) ) );

        row = getColumn( "DifferenceWorkingTimeProject[h]" ) == null
                ? -1
                : getColumn( "DifferenceWorkingTimeProject[h]" ).index;
		Selection differenceWorkingProject = new Selection( new Range(
				new Address( "default", row, 1, false ),
				new Address( "default", row, sheet.getMaxY(), false ) ) );

		// The Employee column supplies the labels for the chart.
		row = getColumn( "Employee" ) == null ? -1 : getColumn( "Employee" ).index;
		Selection title = new Selection( new Range(
				new Address( "default", row, 1, false ),
				new Address( "default", row, sheet.getMaxY(), false ) ) );

		GraphicChart chart = new GraphicChart( sheet, title );

		// Series are added in the same order as the six summed values.
		chart.addSeries( estimatedWorkingTotal,
						 application.getCaption( "Chart", "EstimatedWorkingTimeTotal[h]" ) );
        chart.addSeries( actualWorkingTotal,
                         application.getCaption( "Chart", "ActualWorkingTimeTotal[h]" ) );
		chart.addSeries( differenceWorkingTotal,
						 application.getCaption( "Chart", "DifferenceWorkingTimeTotal[h]" ) );
		chart.addSeries( estimatedWorkingProject,
						 application.getCaption( "Chart", "EstimatedWorkingTimeProject[h]" ) );
        chart.addSeries( actualWorkingProject,
                         application.getCaption( "Chart", "ActualWorkingTimeProject[h]" ) );
		chart.addSeries( differenceWorkingProject,
						 application.getCaption( "Chart", "DifferenceWorkingTimeProject[h]" ) );

		// Any drawing error is shown to the user and the method returns null instead of a file.
		try {
			File file = new File( filename );
			chart.draw( getTitle(), application.getCaption( "Chart", "Employee" ), "h",
						width, height, (byte)chartType, true, file, (byte)0 );
			return file;
		} catch ( Exception ex ) {
			application.show( ex );
		}

		return null;
	}

	/**
	 * Registers this class in the chart registry under "EmployeeChart" with the name
	 * "PerformDeltaChart".
	 */
	public void registerChart() {
	    ChartRegistry.registerChart( "EmployeeChart", "PerformDeltaChart", getClass() );
	}
}
