/*
 * Builds an editable grid of tracked work for a date range and lets the user change the assessable
 * (billable) hours that are stored on time tracking documents. The constructor queries time
 * trackings for the selected projects, their sub-projects and, optionally, the chosen employees,
 * and merges the results into one collection. It then builds one of two layouts. In SINGLE mode
 * each tracked period gets its own row. In SUM mode, prepareSum groups trackings by job and each
 * job gets one row of totals. Each layout adds a Save listener that writes the edited fields back,
 * refreshes the affected job and project fields through updateJobs, and rebuilds the grid. Field
 * names encode row indices, so the save methods must walk the data in exactly the order the
 * install methods used.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.AllTab;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Tabs;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.ExtendedNote;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * View which represents the time tracking data of projectile time tracking documents
 * which shall be used for payment. It shows the total hours for each time span which was tracked,
 * and allows to modify it.
 */
public class TrackAssessableTimeView extends BasicView {
	/**
	 * Every period query result merged into one collection, sorted by Date then Job. The install,
	 * save and prepare methods all iterate it, and its contents stay fixed after the constructor.
	 */
	protected CollectionDocument timeTrackings;
	/**
	 * Selects the layout in install: SUM goes to installSum, and any other value goes to
	 * installSingle.
	 */
	protected int type;
	/**
	 * Row limit per tab. It is used as a modulo divisor once tabs exist, so it must be positive
	 * whenever the row count can exceed it.
	 */
	protected int maxElementsPerTab;
	/**
	 * Index of the tab to reselect after a Save rebuilds the view; the Save listeners store the
	 * selected tab here before rebuilding.
	 */
	protected int currentTab = 0;
	/**
	 * Filled by prepareSum: maps each job's DocumentLink to a Collection of links to that job's
	 * time trackings, sorted by Date. updateSum spreads changes over these trackings.
	 */
	protected Hashtable timeTrackingsForJob;
	/**
	 * Distinct job descriptions in the application's descriptive sorting. In SUM mode, a
	 * description's position here is the first index in every row field name.
	 */
	protected Collection jobNames;
	/**
	 * Filled by prepareSum: maps a job link to a double[3] holding the tracked time total, the
	 * assessable time total and the estimated time, in that order.
	 */
	protected Hashtable jobData;
	/**
	 * Maps a job description to a Vector of job Documents. Several jobs can share one description,
	 * and each of them still gets its own row.
	 */
	protected Hashtable jobsForName;
	/**
	 * Obtained from the application's "Projectile" data; it supplies the current user, the
	 * customization documents and the project tree helpers.
	 */
	protected Projectile projectile;
	public static final int SUM = 1;
	public static final int SINGLE = 2;
	/**
	 * First grid row used for data. The rows above it hold the tab strip (row 0), the Save button
	 * (row 1) and the column labels (row 2).
	 */
	public static final int START_ROW = 4;
	/**
	 * Caches employee display names by the tracking's job key. It lives for the whole view, so
	 * names survive every rebuild done after a Save.
	 */
	protected Hashtable employeeForTimeTracking;

	/**
	 * Construct a TrackAssessableTimeView.
	 * @param app The application to show this view in
	 * @param begin The start of the time range to be shown
	 * @param end The end of the time range to be shown
	 * @param projects A list of Projects which have to be considered. The list will be
	 * extended with sub projects. If this parameter is empty, all projects for which the
	 * user is project manager will be considered.
	 * @param type The type of this view, may be SINGLE or SUM
	 * @param maxElementsPerTab The maximum number of elements to display on one tab
	 */
	public TrackAssessableTimeView( Application app, DateTime begin, DateTime end, CollectionDocument projects, 
		CollectionDocument employees, int type, int maxElementsPerTab ) {

		super( app );
		this.type = type;
		this.maxElementsPerTab = maxElementsPerTab;

		employeeForTimeTracking = new Hashtable();

		// Must be read before the project query below, because that query needs the current user.
		projectile = (Projectile)app.getData( "Projectile" );
		// With no projects given, the view falls back to every project whose ProjectManagers field
		// links to the current user.
		if( projects.getDocumentCount() == 0 ) {
			Query q = new Query();
			q.setDocumentType( "Project" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.add( new QueryExpression( "ProjectManagers", (byte)8, new Value( new DocumentLink( projectile.getUser() ) ) ) );
			projects = app.performQuery( q );
		}
		// The selection is first reduced with getTopProjects, then addSubProjects expands it
		// again, so the trackings of child projects are included.
		projects = projectile.getTopProjects( projects );
		projects = projectile.addSubProjects( projects );
		timeTrackings = new CollectionDocumentImpl( app, "" );

		// Fetch time trackings for each project and add them
		for( int i = 0; i < projects.getDocumentCount(); i++ ) {
			Query ttQuery = new Query();
			// Access control is turned off so that trackings of other employees on the project are
			// returned as well.
			ttQuery.setAccessControl( false );
			ttQuery.setDocumentType( "TimeTracking" );
			// Only trackings with positive Time are fetched. The Job join ties each tracking to
			// its job's project and employee.
			ttQuery.add( Query.exp( "TimeTracking.Time", ">", new Value( 0.0 ) ) );
			ttQuery.add( Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
			ttQuery.add( Query.exp( "Job.Project", "=", new Value( projects.getDocumentLink( i ) ) ) );
			// With no employees selected, no employee restriction is added. Otherwise each
			// selected employee becomes one expression, and all of them are added as a single
			// grouped expression.
			if( employees.getDocumentCount() > 0 ) {
				int empSize = employees.getDocumentCount();
				QueryExpression[] qes1 = new QueryExpression[ empSize ];
				for( int empIndex = 0; empIndex < empSize; empIndex++ ) {
					Value empValue = new Value( new DocumentLink( employees.getDocument( empIndex ) ) );
					qes1[ empIndex ] = Query.exp( "Job.Employee", "=", empValue );
				}
				ttQuery.addQueryExpression( new QueryExpression( false, qes1 ) );
			}
			// Both bounds are inclusive, so trackings dated exactly on begin or end are included.
			ttQuery.add( Query.exp( "TimeTracking.Date", ">=", new Value( begin ) ) );
			ttQuery.add( Query.exp( "TimeTracking.Date", "<=", new Value( end ) ) );
			timeTrackings.getCollection().add( app.performQuery( ttQuery ).getCollection(), false );
		}

		// Date then Job order fixes the sequence in which prepareSum meets trackings and in which
		// installSingle counts them; SINGLE rows are reordered later by period start.
		Sorting s = new Sorting( app );
		s.sort( "Date", true );
		s.sort( "Job", true );
		timeTrackings.sort( s );

		// prepareSum has to run before install in SUM mode, because installSum reads jobNames,
		// jobsForName and jobData.
		if( type == TrackAssessableTimeView.SUM ) prepareSum();
		getDocument( true );
		install();
	}

	protected void install() {
		// Clearing both the field values and the components lets install run again after each Save
		// without field names colliding.
		document.clear();
		clear();
		setProperty( "Caption", new Value( application.getCaption( "TrackAssessableTimeView", "TrackAssessableTimeView" ) ) );

		// When nothing was found, only a message label is shown, and no Save button or listener is
		// created.
		if( timeTrackings.getDocumentCount() == 0 ) {
			ViewComponent component = null;
			component = createViewComponent( (byte)1, "msg", 0, 0, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "No data found" ) );
		} else if( type == TrackAssessableTimeView.SUM ) {
			installSum();
		} else {
			installSingle();
		}

		redisplay();
	}

	/**
	 * Builds one row per valid period in start-time order, with editable AssessableTime and Note
	 * fields and, when detailed data is enabled, an InternalNote field. Ends with per-tab headers,
	 * a total and the Save listener.
	 */
	private void installSingle() {
		ViewComponent component = null;
		int row = START_ROW;

		// Take number of elements into account
		int elementCounter = 0;
		// This first pass counts every period, including the ones later skipped for a null start
		// or name, so the tab decision can count a few more rows than are shown.
		for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
                        Document timeTracking = timeTrackings.getDocument( i );
                        TimeTracking util = new TimeTracking( timeTracking );

			// Add periods
                        for( int j = 0; j < util.getPeriodCount(); j++ ) {
				elementCounter++;
			}
		}

		String tab = null;
		String tabCaption = null;
		// Tabs are created only when the rows overflow. Example: with a limit of 50 and 120
		// periods, the first tab "a" is captioned "Elements 1-50".
		if( elementCounter > maxElementsPerTab ) {
			tab = "a";
			tabCaption = new StringBuffer().append( application.getCaption( "TrackAssessableTimeView", "Elements" ) ).append( " 1-" ).append( maxElementsPerTab ).toString();
			tabs = new Tabs( new com.infodesire.v20.document.DocumentImpl( application ), AllTab.NONE );
			tabs.addTab( tab, tabCaption );
		}
		int actualElement = 0;

		// Do the work
		Hashtable jobForTimeTracking = new Hashtable();
		// The Projectile customization switches on two optional features: appending the job
		// description and showing the project, begin, end and internal note columns.
		Document config = projectile.getCustomization( "Projectile" );
		boolean showJobDescription = false;
		if( config != null && config.hasValue( "AssessableTime_Job_Description" ) && config.booleanValue( "AssessableTime_Job_Description" ) ) {
			showJobDescription = true;
		}
		boolean showTTDetailedData = false;
		if( config != null && config.hasValue( "AssessableTime_TT_DetailedData" ) && config.booleanValue( "AssessableTime_TT_DetailedData" ) ) {
			showTTDetailedData = true;
		}

		Document ttConfig = projectile.getCustomization( "TimeTracker" );
		// Defaults to 100, and a configured value below 20 is raised to 20. Captions longer than
		// the limit minus 5 are cut, so with 100 only the first 95 characters stay, followed by
		// "... ".
		int maxDescriptionLength = 100;
		if( ttConfig != null && ttConfig.hasValue( "MaxDescriptionLength" ) ) {
			maxDescriptionLength = ttConfig.intValue( "MaxDescriptionLength" );
			if( maxDescriptionLength < 20 ) maxDescriptionLength = 20;
		}

		// Variables needed for sum
		double totalAssessableTime = 0.0;

		// Sort periods
		Hashtable timeTrackingForPeriod = new Hashtable();
		Hashtable indexForPeriod = new Hashtable();
		TreeMap sortingMap = new TreeMap();
		// Maps a tab count, as a string, to the row reached on the previous tab, so the total can
		// be placed under that tab's last row.
		Hashtable tabRows = new Hashtable();
		for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
                        Document timeTracking = timeTrackings.getDocument( i );
                        TimeTracking util = new TimeTracking( timeTracking );

			// Sort periods
                        for( int j = 0; j < util.getPeriodCount(); j++ ) {
				// The same skip rule appears in saveSingle, so both methods produce the same key
				// sequence.
				DependentTimePeriod dtPeriod = util.getDependentPeriod( j );

				// Skip invalid ones
				if( dtPeriod.getStart() == null || dtPeriod.getName() == null ) continue;

				// Remember
				SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName(), new Integer( sortingMap.size() ) );
				// The key is start time plus period name, then the count of periods already put.
				// Two periods with the same start and name, even in different trackings, keep
				// their own keys, the later one after the earlier.
				timeTrackingForPeriod.put( key, timeTracking );
				indexForPeriod.put( key, new Integer( j ) );
				sortingMap.put( key, dtPeriod );
			}
		}

		// ttIndex is the row's position in sorted order and j is the period's index inside its
		// tracking. For example, "AssessableTime_3_1" is the fourth row, and it edits period 1 of
		// its tracking.
		int ttIndex = 0;
		int j = 0;
		for( Iterator i = sortingMap.keySet().iterator(); i.hasNext(); /* empty */ ) {
			SimpleCompoundComparable key = (SimpleCompoundComparable)i.next();
			DependentTimePeriod dtPeriod = (DependentTimePeriod)sortingMap.get( key );
			Document timeTracking = (Document)timeTrackingForPeriod.get( key );
			// j comes from the map rather than a counter, so calls such as
			// util.getAssessableTime(j) address the right period of that tracking.
			j = ((Integer)indexForPeriod.get( key )).intValue();

			TimeTracking util = new TimeTracking( timeTracking );

			// Add values to document
			// Date
			int column = 0;
			// Counts the rows actually placed; the tab break test below uses it.
			actualElement++;
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "Date_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			component.setCaption( timeTracking.stringValue( "Date" ) );

			// Filler
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "DateSpace_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			component.setCaption( "   " );

			// Project
			if( showTTDetailedData ) {
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "Project_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				Document job = null;
				// Shares jobForTimeTracking with the Job column below, so each job key is resolved
				// at most once per build.
				job = getJob( timeTracking, jobForTimeTracking );

				// If no job was found - this should never happen
				if( job != null && !job.getValue( "Project" ).isNull() ) {
					DocumentLink projectLink = job.documentLinkValue( "Project" );
					projectLink.setAccessControl( false );
					String projectCaption = application.getCaption( projectLink, false );
					// Example: with maxDescriptionLength 30, a 40-character project caption
					// becomes its first 25 characters followed by "... ".
					if( projectCaption.length() > ( maxDescriptionLength - 5 ) ) {
						projectCaption = new StringBuffer().append( projectCaption.substring( 0, maxDescriptionLength - 5 ) ).append( "... " ).toString();
					}
					component.setCaption( projectCaption );
				}

				// Filler
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "ProjectSpace_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( " " );
			}

			// Job
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "Job_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			// Starts from the tracking's Job value. If the job is found, it is replaced by the
			// job's Job field, or by its Number when Number is set.
			String jobDescription = timeTracking.stringValue( "Job" );
			Document job = null;
			job = getJob( timeTracking, jobForTimeTracking );
			if( job != null ) {
				jobDescription = job.stringValue( "Job" );
				if( !job.getValue( "Number" ).isNull() ) {
					jobDescription = job.stringValue( "Number" );
				}
			}

			// The description is appended only when the option is on and the job was found.
			// Newlines become spaces so that the label stays on one line before it is cut to
			// length.
			if( showJobDescription && job != null ) {
				// If no job was found - this should never happen
				if( !job.getValue( "Description" ).isNull() ) {
					jobDescription = new StringBuffer().append( jobDescription ).append( " " ).append( job.stringValue( "Description" ) ).toString();
				}
				jobDescription = StringUtils.change( "\n", " ", jobDescription );
				if( jobDescription.length() > ( maxDescriptionLength - 5 ) ) {
					jobDescription = new StringBuffer().append( jobDescription.substring( 0, maxDescriptionLength - 5 ) ).append( "... " ).toString();
				}
			}
			component.setCaption( jobDescription );

			// Filler
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "JobSpace_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			component.setCaption( "   " );

			// Employee
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "Employee_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			// Looked up through the job's Employee link and cached per job key in
			// employeeForTimeTracking.
			String employeeName = getEmployeeName( timeTracking );

			component.setCaption( employeeName );

			// Filler
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "EmployeeSpace_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			component.setCaption( "   " );

			// Begin and End
			if( showTTDetailedData ) {
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "Begin_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				// Begin and end come from getPeriod(j). Single-digit parts get a leading zero, so
				// 9 hours and 5 minutes show as "09:05".
				DateTime start = util.getPeriod( j ).getStart();
				if( start != null ) {
					String hours = new StringBuffer().append( "" ).append( start.get( Calendar.HOUR_OF_DAY ) ).toString();
					if( hours.length() < 2 ) hours = new StringBuffer().append( "0" ).append( hours ).toString();
					String minutes = new StringBuffer().append( "" ).append( start.get( Calendar.MINUTE ) ).toString();
					if( minutes.length() < 2 ) minutes = new StringBuffer().append( "0" ).append( minutes ).toString();
					component.setCaption( new StringBuffer().append( hours ).append( ":" ).append( minutes ).toString() );
				}

				// Filler
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "BeginSpace_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( " " );

				component = createViewComponent( (byte)1,
					new StringBuffer().append( "End_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				DateTime end = util.getPeriod( j ).getEnd();
				if( end != null ) {
					String hours = new StringBuffer().append( "" ).append( end.get( Calendar.HOUR_OF_DAY ) ).toString();
					if( hours.length() < 2 ) hours = new StringBuffer().append( "0" ).append( hours ).toString();
					String minutes = new StringBuffer().append( "" ).append( end.get( Calendar.MINUTE ) ).toString();
					if( minutes.length() < 2 ) minutes = new StringBuffer().append( "0" ).append( minutes ).toString();
					component.setCaption( new StringBuffer().append( hours ).append( ":" ).append( minutes ).toString() );
				}

				// Filler
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "EndSpace_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( " " );
			}

			// Time
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "Time_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			// Rounds the period's hours to two decimals and formats them as HH:MM.
			Value timeValue = new Value( dtPeriod.getHours() );
			timeValue.round( 2 );
			String timeString = StringUtils.formatDuration( timeValue.doubleValue(), 2, "HH:MM" );
			component.setCaption( timeString );

			// Filler
			component = createViewComponent( (byte)1,
				new StringBuffer().append( "JobTimeSpace_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			component.setCaption( " h " );

			// AssessableTime
			double assessableTime = 0.0;
			// install cleared the document and ttIndex is unique per row, so these names are
			// normally new. assessableTime is assigned before addValue, so it counts toward the
			// total even if the add fails.
			try {
				assessableTime = util.getAssessableTime( j );
				document.addValue( new StringBuffer().append( "AssessableTime_" ).append( ttIndex ).append( "_" ).append( j ).toString(), new Value( assessableTime ), false );
				document.setProperty( new StringBuffer().append( "AssessableTime_" ).append( ttIndex ).append( "_" ).append( j ).toString(), "SubType", new Value( "DURATION" ) );
				document.setProperty( new StringBuffer().append( "AssessableTime_" ).append( ttIndex ).append( "_" ).append( j ).toString(), "ShowDays", new Value( false ) );
				document.addValue( new StringBuffer().append( "Note_" ).append( ttIndex ).append( "_" ).append( j ).toString(), new Value( util.getNote( j ) ), false );
			} catch( DuplicateValueException ex ) { }
			// The editable components bind to the value names created above; saveSingle reads back
			// the same names.
			component = createViewComponent( (byte)3,
				new StringBuffer().append( "AssessableTime_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );
			component = createViewComponent( (byte)3,
				new StringBuffer().append( "Note_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
				column++, row, 1, 1, tab );

			// Internal Note
			if( showTTDetailedData ) {
				try {
					document.addValue( new StringBuffer().append( "InternalNote_" ).append( ttIndex ).append( "_" ).append( j ).toString(), new Value( util.getInternalNote( j ) ), false );
				} catch( DuplicateValueException ex ) { }
				component = createViewComponent( (byte)3,
					new StringBuffer().append( "InternalNote_" ).append( ttIndex ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
			}

			// The row advances once per period, whatever columns were shown.
			row++;

			// New tab?
			if( ( tab != null ) && ( ( actualElement % maxElementsPerTab ) == 0 ) ) {
				tab = new StringBuffer().append( "" ).append( actualElement ).toString();
				tabCaption = new StringBuffer().append( application.getCaption( "TrackAssessableTimeView", "Elements" ) ).append( " " ).append( actualElement + 1 ).append( "-" ).append( actualElement + maxElementsPerTab ).toString();
				tabs.addTab( tab, tabCaption );
				tabRows.put( new StringBuffer().append( "" ).append( tabs.getTabCount() ).toString(), new Integer( row ) );
				row = START_ROW;
			}

			// A single total over all rows; every tab shows this same grand total.
			totalAssessableTime += assessableTime;
			ttIndex++;
		}

		// Sum labels
		if( tabs != null ) {
			// Header labels, the Save button and the sum are created once per tab after selecting
			// it, using the same component names on each tab.
			for( int i = 0; i < tabs.getTabCount(); i++ ) {
				int column = 0;
				// Label columns step by 2 over a label and its filler column, and by 1 for the
				// note fields, matching the data rows. Without details: Date 0, Job 2, Employee 4,
				// Time 6, AssessableTime 8, Note 9.
				int assColumn = 0;
				tabs.select( i );

				component = createViewComponent( (byte)6, "Tabs", 0, 0, 9, 1 );
				component.setBackgroundColor( 0xebebeb );

				component = createViewComponent( (byte)1, "DateLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Date" ) );
				column += 2;

				if( showTTDetailedData ) {
					component = createViewComponent( (byte)1, "ProjectLabel", column, 2, 1, 1 );
					component.setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );
					column += 2;
				}

				component = createViewComponent( (byte)1, "JobLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
				column += 2;

				component = createViewComponent( (byte)1, "EmployeeLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
				column += 2;

				if( showTTDetailedData ) {
					component = createViewComponent( (byte)1, "BeginLabel", column, 2, 1, 1 );
					component.setCaption( application.getCaption( "TrackAssessableTimeView", "Begin" ) );
					column += 2;

					component = createViewComponent( (byte)1, "EndLabel", column, 2, 1, 1 );
					component.setCaption( application.getCaption( "TrackAssessableTimeView", "End" ) );
					column += 2;
				}

				component = createViewComponent( (byte)1, "TimeLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );
				column += 2;

				component = createViewComponent( (byte)1, "AssessableTimeLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "AssessableTime" ) );
				assColumn = column;
				column++;

				component = createViewComponent( (byte)1, "NoteLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Note" ) );
				column++;

				if( showTTDetailedData ) {
					component = createViewComponent( (byte)1, "InternalNoteLabel", column, 2, 1, 1 );
					component.setCaption( application.getCaption( "TrackAssessableTimeView", "InternalNote" ) );
					column++;
				}

				component = createViewComponent( (byte)2, "Save", 0, 1, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
				component.setOnAction( "actionEvent:Save" );

				// For tab i the key is i+2, the count of tabs after its successor was added, which
				// gives the row where tab i ended. The last tab has no entry and uses the current
				// row.
				int tabRow = row;
				if( tabRows.containsKey( new StringBuffer().append( "" ).append( i + 2 ).toString() ) ) {
					tabRow = ((Integer)tabRows.get( new StringBuffer().append( "" ).append( i + 2 ).toString() )).intValue();
				}
				component = createViewComponent( (byte)1, "Sum", 0, tabRow + 1, 1, 1 );
				component.setCaption( application.getCaption( "Chart", "TotalSum" ) );

				component = createViewComponent( (byte)1, "AssessableTime", assColumn, tabRow + 1, 1, 1 );
				String assessableTimeString = StringUtils.formatDuration( totalAssessableTime, 2, "HH:MM" );
				component.setCaption( new StringBuffer().append( "     " ).append( assessableTimeString ).append( " h" ).toString() );
			}
			// Puts the user back on the tab they were on when they pressed Save.
			tabs.select( currentTab );
		} else {
			// Without tabs the layout is the same, on a single page; the sum goes one row below
			// the last data row, leaving an empty row between them.
			int column = 0;
			int assColumn = 0;
			component = createViewComponent( (byte)1, "DateLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Date" ) );
			column += 2;

			if( showTTDetailedData ) {
				component = createViewComponent( (byte)1, "ProjectLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );
				column += 2;
			}

			component = createViewComponent( (byte)1, "JobLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
			column += 2;

			component = createViewComponent( (byte)1, "EmployeeLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
			column += 2;

			if( showTTDetailedData ) {
				component = createViewComponent( (byte)1, "BeginLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Begin" ) );
				column += 2;

				component = createViewComponent( (byte)1, "EndLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "End" ) );
				column += 2;
			}

			component = createViewComponent( (byte)1, "TimeLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );
			column += 2;

			component = createViewComponent( (byte)1, "AssessableTimeLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "AssessableTime" ) );
			assColumn = column;
			column++;

			component = createViewComponent( (byte)1, "NoteLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Note" ) );
			column++;

			if( showTTDetailedData ) {
				component = createViewComponent( (byte)1, "InternalNoteLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "InternalNote" ) );
				column++;
			}

			component = createViewComponent( (byte)2, "Save", 0, 1, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
			component.setOnAction( "actionEvent:Save" );

			component = createViewComponent( (byte)1, "Sum", 0, row + 1, 1, 1, tab );
			component.setCaption( application.getCaption( "Chart", "TotalSum" ) );

			component = createViewComponent( (byte)1, "AssessableTime", assColumn, row + 1, 1, 1, tab );
			String assessableTimeString = StringUtils.formatDuration( totalAssessableTime, 2, "HH:MM" );
			component.setCaption( new StringBuffer().append( "     " ).append( assessableTimeString ).append( " h" ).toString() );
		}

		// Create an action listener
		setActionListener( new com.infodesire.v20.application.ExtendedActionListener() {
			public void actionPerformed( ActionEvent e ) throws Exception {
				if( e.getActionCommand().equals( "Save" ) ) {
					if( tabs != null ) currentTab = tabs.getSelectedTabNumber();
					saveSingle();
					install();
				}
			}
		} );
	}


	/**
	 * Rebuilds the same sorted period sequence as installSingle, so counter i matches the ttIndex
	 * in the field names. Saves changed assessable times, notes and internal notes, then refreshes
	 * the jobs whose assessable time changed.
	 */
	private void saveSingle() throws DatastoreException, ApplicationException {
		// Keep track of the jobs which have been changed
		Set changedJobs = new HashSet();

		Hashtable timeTrackingForPeriod = new Hashtable();
		Hashtable indexForPeriod = new Hashtable();
		TreeMap sortingMap = new TreeMap();
		// Saving a period's assessable time or notes does not change its start or name, so this
		// key order matches the order used when the grid was built.
		for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
                        Document timeTracking = timeTrackings.getDocument( i );
                        TimeTracking util = new TimeTracking( timeTracking );

			// Sort periods
                        for( int j = 0; j < util.getPeriodCount(); j++ ) {
				DependentTimePeriod dtPeriod = util.getDependentPeriod( j );

				// Skip invalid ones
				if( dtPeriod.getStart() == null || dtPeriod.getName() == null ) continue;

				// Remember
				SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName(), new Integer( sortingMap.size() ) );
				timeTrackingForPeriod.put( key, timeTracking );
				indexForPeriod.put( key, new Integer( j ) );
				sortingMap.put( key, dtPeriod );
			}
		}

		int i = 0;
		int j = 0;
		for( Iterator iterator = sortingMap.keySet().iterator(); iterator.hasNext(); /* empty */ ) {
			SimpleCompoundComparable key = (SimpleCompoundComparable)iterator.next();
			DependentTimePeriod dtPeriod = (DependentTimePeriod)sortingMap.get( key );
			Document timeTracking = (Document)timeTrackingForPeriod.get( key );
			j = ((Integer)indexForPeriod.get( key )).intValue();

			TimeTracking util = new TimeTracking( timeTracking );

			// Do we have changes?
			boolean changes = false;
			boolean noteChanges = false;
			boolean intNoteChanges = false;
			// Writes only when the field differs from the stored value. A negative entry is stored
			// as 0.
			if( document.doubleValue( new StringBuffer().append( "AssessableTime_" ).append( i ).append( "_" ).append( j ).toString() ) != util.getAssessableTime( j ) ) {
				if( document.doubleValue( new StringBuffer().append( "AssessableTime_" ).append( i ).append( "_" ).append( j ).toString() ) < 0.0 ) {
					TimeTracking.updateAssessableTime( timeTracking, j, 0.0 );
				} else {
					TimeTracking.updateAssessableTime( timeTracking, j, document.doubleValue( new StringBuffer().append( "AssessableTime_" ).append( i ).append( "_" ).append( j ).toString() ) );
				}
				changes = true;
			}

			String entryNote = document.stringValue( new StringBuffer().append( "Note_" ).append( i ).append( "_" ).append( j ).toString() );
			// Counts as a change when exactly one side is null or when the texts differ.
			if( ( entryNote != null && !entryNote.equals( util.getNote( j ) ) ) || ( entryNote == null && util.getNote( j ) != null ) ) {
				noteChanges = true;
			}

			// The InternalNote field exists only if detailed data was shown, so otherwise internal
			// notes are never compared.
			if( document.hasValue( new StringBuffer().append( "InternalNote_" ).append( i ).append( "_" ).append( j ).toString() ) ) {
				String entryIntNote = document.stringValue( new StringBuffer().append( "InternalNote_" ).append( i ).append( "_" ).append( j ).toString() );
				if( ( entryIntNote != null && !entryIntNote.equals( util.getInternalNote( j ) ) ) || ( entryIntNote == null && util.getInternalNote( j ) != null ) ) {
					intNoteChanges = true;
				}
			}

			// Save changes
			if( changes ) {
				// Only assessable time changes add the job to changedJobs; note changes are saved
				// without refreshing the job.
				timeTracking.save( true );
				changedJobs.add( timeTracking.stringValue( "Job" ) );
			}
			if( noteChanges ) {
				String notePeriod = document.stringValue( new StringBuffer().append( "Note_" ).append( i ).append( "_" ).append( j ).toString() );
				if( notePeriod == null ) notePeriod = "";
				// Backslashes are escaped before newlines. Example: a typed "a\b" becomes "a\\b"
				// and a line break becomes "\n". In the opposite order, the backslash added for
				// each newline would be doubled.
				notePeriod = StringUtils.change( "\\", "\\\\", notePeriod );
				notePeriod = StringUtils.change( "\n", "\\n", notePeriod );

				// New note OK?
				String extendedNoteString = null;
				String noteString = notePeriod;
				// When the tracking links a FurtherNote, Note keeps at most Size characters
				// (default 50) and the rest goes to an extended note. Example: a 70-character note
				// with size 50 keeps 50 and sends 20 onward.
				if( timeTracking.hasValue( "FurtherNote" ) ) {
					int size = 50;
                                        if( timeTracking.getProperty( "Note", "Size" ) != null ) size = timeTracking.getProperty( "Note", "Size" ).intValue();
					if( noteString.length() > size ) {
						String notePart = noteString.substring( 0, size );
						extendedNoteString = noteString.substring( size );
                                        	// The tracking's Note holds all period notes joined by
                                        	// newlines. Each entry is taken from its period, and
                                        	// entry j is replaced with the new text.
                                        	ItemString oldNote = new ItemString( "\n" );
                        	                for( int pc = 0; pc < util.getPeriodCount(); pc++ ) {
							if( pc != j ) {
                	                                	oldNote.add( util.getDependentPeriod( pc ).getNote() );
							} else {
								oldNote.add( notePart );
							}
                                        	}
                                        	timeTracking.setValue( "Note", oldNote.toString() );
					} else {
                                        	ItemString oldNote = new ItemString( "\n" );
                        	                for( int pc = 0; pc < util.getPeriodCount(); pc++ ) {
							if( pc != j ) {
                	                                	oldNote.add( util.getDependentPeriod( pc ).getNote() );
							} else {
								oldNote.add( noteString );
							}
                                        	}
                                        	timeTracking.setValue( "Note", oldNote.toString() );
					}
				} else {
                                        ItemString oldNote = new ItemString( "\n" );
                                        for( int pc = 0; pc < util.getPeriodCount(); pc++ ) {
						if( pc != j ) {
                                                	oldNote.add( util.getDependentPeriod( pc ).getNote() );
						} else {
							oldNote.add( noteString );
						}
                                        }
                                        timeTracking.setValue ( "Note", oldNote.toString() );
				}

				// Store extended note
				if( extendedNoteString != null ) {
                        		ExtendedNote.createNote( application, new DocumentLink( timeTracking ), timeTracking.documentLinkValue( "FurtherNote" ), extendedNoteString, "ExtendedNote", "FurtherNote" );
				} else if( timeTracking.hasValue( "FurtherNote" ) ) {
					// So why no longer then?
                        		DocumentLink extendedNote = timeTracking.documentLinkValue( "FurtherNote" );
                        		if( extendedNote != null ) {
						extendedNote.setAccessControl( false );
						try {
                            				application.getDocument( extendedNote ).delete( true, true );
						} catch( AccessException ex ) {
							// Access failures are rethrown as ApplicationException, so the save
							// stops for this and all later periods.
							throw new ApplicationException( ex );
                        			}
                        		}
				}
				// This is a separate save from the one above, so a period with both kinds of
				// change saves its tracking twice.
				timeTracking.save( true );
			}
			if( intNoteChanges ) {
				// New note OK?
				ItemString oldNote = new ItemString( "\n" );
				String notePeriod = document.stringValue( new StringBuffer().append( "InternalNote_" ).append( i ).append( "_" ).append( j ).toString() );
				if( notePeriod == null ) notePeriod = "";
				notePeriod = StringUtils.change( "\\", "\\\\", notePeriod );
				notePeriod = StringUtils.change( "\n", "\\n", notePeriod );

				// The joined text is rebuilt only if the tracking already has an InternalNote
				// value; the tracking is still saved either way.
				if( timeTracking.hasValue( "InternalNote" ) ) {
					oldNote = new ItemString( "\n" );
					for( int pc = 0; pc < util.getPeriodCount(); pc++ ) {
						if( pc != j ) {
                                                	oldNote.add( util.getDependentPeriod( pc ).getInternalNote() );
						} else {
							oldNote.add( notePeriod );
						}
                                        }
					timeTracking.setValue( "InternalNote", oldNote.toString() );
				}
				timeTracking.save( true );
			}

			// Advances once per key, in step with ttIndex during installation.
			i++;
		}
		// Update Projectile fields of all changed Jobs
		updateJobs( changedJobs );
	}


	/**
	 * Installs the view.
	 */
	private void installSum() {
		// One row per job, grouped under the sorted descriptions. Row field names use the
		// description index i and the job's index j within that description, and saveSum walks the
		// same two loops.
		ViewComponent component = null;
		int row = START_ROW;

		boolean showTTDetailedData = false;
		Document config = projectile.getCustomization( "Projectile" );
		if( config != null && config.hasValue( "AssessableTime_TT_DetailedData" ) && config.booleanValue( "AssessableTime_TT_DetailedData" ) ) {
			showTTDetailedData = true;
		}

		// Take number of elements into account
		int elementCounter = 0;
		// Each description in jobNames has a Vector in jobsForName, because prepareSum adds both
		// together.
		for( int i = 0; i < jobNames.size(); i++ ) {
			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector)jobsForName.get( jobName );
			elementCounter += jobs.size();
                }

		String tab = null;
		String tabCaption = null;
		if( elementCounter > maxElementsPerTab ) {
			tab = "a";
			tabCaption = new StringBuffer().append( application.getCaption( "TrackAssessableTimeView", "Elements" ) ).append( " 1-" ).append( maxElementsPerTab ).toString();
			tabs = new Tabs( new com.infodesire.v20.document.DocumentImpl( application ), AllTab.NONE );
			tabs.addTab( tab, tabCaption );
		}
		int actualElement = 0;

		Document ttConfig = projectile.getCustomization( "TimeTracker" );
		int maxDescriptionLength = 100;
		if( ttConfig != null && ttConfig.hasValue( "MaxDescriptionLength" ) ) {
			maxDescriptionLength = ttConfig.intValue( "MaxDescriptionLength" );
			if( maxDescriptionLength < 20 ) maxDescriptionLength = 20;
		}


		for( int i = 0; i < jobNames.size(); i++ ) {
			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector)jobsForName.get( jobName );
			for( int j = 0; j < jobs.size(); j++ ) {
				actualElement++;
				Document job = (Document)jobs.elementAt( j );
				DocumentLink jobLink = new DocumentLink( job );
				int column = 0;

				// Project
				if( showTTDetailedData ) {
					component = createViewComponent( (byte)1,
						new StringBuffer().append( "Project_" ).append( i ).append( "_" ).append( j ).toString(),
						column++, row, 1, 1, tab );
					if( job != null && !job.getValue( "Project" ).isNull() ) {
						DocumentLink projectLink = job.documentLinkValue( "Project" );
						projectLink.setAccessControl( false );
						String projectCaption = application.getCaption( projectLink, false );
						if( projectCaption.length() > ( maxDescriptionLength - 5 ) ) {
							projectCaption = new StringBuffer().append( projectCaption.substring( 0, maxDescriptionLength - 5 ) ).append( "... " ).toString();
						}
						component.setCaption( projectCaption );
					}

					component = createViewComponent( (byte)1,
						new StringBuffer().append( "ProjectSpace_" ).append( i ).append( "_" ).append( j ).toString(),
						column++, row, 1, 1, tab );
					component.setCaption( " " );
				}

				// Job
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "JobLabel_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( jobName );

				// Filler
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "JobSpace_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( "  " );

				// Employee
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "EmployeeLabel_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				String employeeName = "";
				// The employee name is read directly from the job's Employee link and is not
				// cached.
				if( !job.getValue( "Employee" ).isNull() ) {
					DocumentLink employeeLink = job.documentLinkValue( "Employee" );
					employeeLink.setAccessControl( false );
					employeeName = application.getCaption( employeeLink, false );
				}
				component.setCaption( employeeName );

				// Filler
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "EmployeeSpace_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( "  " );

				// Time
				double[] times = (double[])jobData.get( jobLink );
				try {
					Value timeValue = new Value( times[ 1 ] );
					timeValue.round( 2 ); 
					// The field holds the assessable total rounded to two decimals; saveSum
					// compares against that same rounding.
					document.addValue( new StringBuffer().append( "JobAssessableTime_" ).append( i ).append( "_" ).append( j ).toString(), timeValue, false );
					document.setProperty( new StringBuffer().append( "JobAssessableTime_" ).append( i ).append( "_" ).append( j ).toString(), "SubType", new Value( "DURATION" ) );
					document.setProperty( new StringBuffer().append( "JobAssessableTime_" ).append( i ).append( "_" ).append( j ).toString(), "ShowDays", new Value( false ) );
				} catch( DuplicateValueException ex ) { }

				// Planned time
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "JobPlannedTimeLabel_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				// times[2] stays 0.0 when the job has no EstimatedTime, because a new double array
				// starts zeroed.
				Value plannedTimeValue = new Value( times[ 2 ] );
				plannedTimeValue.round( 2 );
				String plannedTimeString = StringUtils.formatDuration( plannedTimeValue.doubleValue(), 2, "HH:MM" );
				component.setCaption( plannedTimeString );

				// Filler
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "JobPlannedTimeSpace_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( " h " );

				// Time
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "JobTimeLabel_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				Value timeValue = new Value( times[ 0 ] );
				timeValue.round( 2 );
				String timeString = StringUtils.formatDuration( timeValue.doubleValue(), 2, "HH:MM" );
				component.setCaption( timeString );

				// Filler
				component = createViewComponent( (byte)1,
					new StringBuffer().append( "JobTimeSpace_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setCaption( " h " );

				// AssessableTime
				component = createViewComponent( (byte)3,
					new StringBuffer().append( "JobAssessableTime_" ).append( i ).append( "_" ).append( j ).toString(),
					column++, row, 1, 1, tab );
				component.setTextColumns( 7 );

				row++;

				// New tab?
				if( ( tab != null ) && ( ( actualElement % maxElementsPerTab ) == 0 ) ) {
					tab = new StringBuffer().append( "" ).append( actualElement ).toString();
					tabCaption = new StringBuffer().append( application.getCaption( "TrackAssessableTimeView", "Elements" ) ).append( " " ).append( actualElement + 1 ).append( "-" ).append( actualElement + maxElementsPerTab ).toString();
					tabs.addTab( tab, tabCaption );
					row = START_ROW;
				}
			}

		}

		// Sum labels
		if( tabs != null ) {
			// SUM mode has no Date column, so its tab strip spans 5 columns instead of 9.
			for( int i = 0; i < tabs.getTabCount(); i++ ) {
				tabs.select( i );

				int column = 0;
				component = createViewComponent( (byte)6, "Tabs", 0, 0, 5, 1 );
				component.setBackgroundColor( 0xebebeb );

				if( showTTDetailedData ) {
					component = createViewComponent( (byte)1, "ProjectLabel", column, 2, 1, 1 );
					component.setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );
					column += 2;
				}

				component = createViewComponent( (byte)1, "JobLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
				column += 2;

				component = createViewComponent( (byte)1, "EmployeeLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
				column += 2;

				component = createViewComponent( (byte)1, "PlannedTimeLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "PlannedTime" ) );
				column += 2;

				component = createViewComponent( (byte)1, "TrackedTimeLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "TrackedTime" ) );
				column += 2;

				component = createViewComponent( (byte)1, "AssessableTimeLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "AssessableTime" ) );
				column += 2;

				component = createViewComponent( (byte)2, "Save", 0, 1, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
				component.setOnAction( "actionEvent:Save" );
			}
			tabs.select( currentTab );
		} else {
			int column = 0;
			if( showTTDetailedData ) {
				component = createViewComponent( (byte)1, "ProjectLabel", column, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );
				column += 2;
			}

			component = createViewComponent( (byte)1, "JobLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
			column += 2;

			component = createViewComponent( (byte)1, "EmployeeLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
			column += 2;

			component = createViewComponent( (byte)1, "PlannedTimeLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "PlannedTime" ) );
			column += 2;

			component = createViewComponent( (byte)1, "TimeLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );
			column += 2;

			component = createViewComponent( (byte)1, "AssessableTimeLabel", column, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "AssessableTime" ) );
			column += 2;

			component = createViewComponent( (byte)2, "Save", 0, 1, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
			component.setOnAction( "actionEvent:Save" );
		}

		// Create an action listener.
		setActionListener( new com.infodesire.v20.application.ExtendedActionListener() {
			public void actionPerformed( ActionEvent e ) throws Exception {
				if( e.getActionCommand().equals( "Save" ) ) {
					if( tabs != null ) currentTab = tabs.getSelectedTabNumber();				
					saveSum();
					prepareSum();
					install();
				}
			}
		} );
	}


	/**
	 * Compares each edited job total with its stored total, walking the same loops as installSum
	 * so the i_j field names match, and hands every real change to updateSum.
	 */
	private void saveSum() throws DatastoreException, ApplicationException {
		for( int i = 0; i < jobNames.size(); i++ ) {
			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector)jobsForName.get( jobName );
			for( int j = 0; j < jobs.size(); j++ ) {
				Document job = (Document)jobs.elementAt( j );
				DocumentLink jobLink = new DocumentLink( job );
				double[] times = (double[])jobData.get( jobLink );

				// Get new value in the job
				double assessableTime = document.doubleValue( new StringBuffer().append( "JobAssessableTime_" ).append( i ).append( "_" ).append( j ).toString() );
				// An untouched field equals the rounded stored value, so it is mapped back to the
				// exact value. Example: a stored 2.3333 shows as 2.33; if the field still reads
				// 2.33, no update happens.
				Value storedValue = new Value( times[ 1 ] );
				storedValue.round( 2 );
				if( assessableTime == storedValue.doubleValue() ) assessableTime = times[ 1 ];

				// Save changes
				if( assessableTime != times[ 1 ] ) {					
					updateSum( jobLink, assessableTime, times[ 1 ] );
				}
			}
		}
	}

	/**
	 * Spreads the difference between a job's new and old assessable total over every period of the
	 * job's trackings, saving each tracking, then applies a correction pass so the total matches
	 * the target.
	 */
	private void updateSum( DocumentLink jobLink, double assessableTime, double assessableTimeOld ) 
                throws DatastoreException, ApplicationException {

		// Keep track of the jobs which get modified by the changes
		Set changedJobs = new HashSet();

		// Get all time trackings for this job
		Collection tts = (Collection)timeTrackingsForJob.get( jobLink );

		// Do not allow negative assessable time
		if( assessableTime < 0.0 ) {
			assessableTime = 0.0;
		}

		// Calculate delta
		double modifier = assessableTime - assessableTimeOld;

		int counter = 0;

		// Change is negative? Must find periods which are large enough to subtract at least a part
		// of the needed time
		if( modifier < 0.0 ) {
			// Change to a positive value
			modifier *= -1;

			// Map of time trackings: time -> amount
			Hashtable timeMap = new Hashtable();

			// Analyse time size distribution and count time trackings
			for( int i = 0; i < tts.size(); i++ ) {
				Document timeTracking = (Document)tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );

				// Iterate on the time trackings periods
				for( int j = 0; j < util.getPeriodCount(); j++ ) {
					counter++;
					Double timeIndex = new Double( util.getAssessableTime( j ) );
					Integer timeCounter = (Integer)timeMap.get( timeIndex );
					if( timeCounter == null ) {
						timeMap.put( timeIndex, new Integer( 1 ) );
					} else {
						timeMap.put( timeIndex, new Integer( timeCounter.intValue() + 1 ) );
					}
				}
			}

			// Find too small periods
			boolean insufficientTimesFound = false;
			// Each pass removes at most one value, the first one that Hashtable enumeration finds
			// below the current share, and then starts over. Example with 0.5, 4, 4 and delta 3:
			// the share is 1, 0.5 is removed, and 2.5 is left over 2 periods.
			while( true ) {
				insufficientTimesFound = false;
				double localModifier = (double)modifier / (double)counter;

				// Look for a too small time
				for( Enumeration timeAmounts = timeMap.keys(); timeAmounts.hasMoreElements(); /* empty */ ) {					
					Double time = (Double)timeAmounts.nextElement();

					// This time is too small
					if( time < localModifier ) {
						// Get amount
						int localCounter = ((Integer)timeMap.get( time )).intValue();

						// Adjust values
						counter -= localCounter;
						modifier -= ( (double)localCounter * (double)time );
						localModifier = (double)modifier / (double)counter;
						insufficientTimesFound = true;

						// Remove from list and continue
						timeMap.remove( time );
						break;
					}
				}

				// If no more too small times are found, we have our positive modifier value
				if( !insufficientTimesFound ) {
					// Continuing the example, the final share is 1.25. Removing a value below the
					// share always raises the share, so every removed period is below the final
					// share.
					modifier = (double)modifier / (double)counter;
					break;
				}
			}

			// Set new adjusted time for tts
			for( int i = 0; i < tts.size(); i++ ) {
				Document timeTracking = (Document)tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );
				for( int j = 0; j < util.getPeriodCount(); j++ ) {
					// In the example, the 0.5 period is set to 0 and each 4 becomes 2.75, giving
					// 5.5 in total.
					if( util.getAssessableTime( j ) < modifier ) {
						TimeTracking.updateAssessableTime( timeTracking, j, 0.0 );
					} else {
						TimeTracking.updateAssessableTime( timeTracking, j, util.getAssessableTime( j ) - modifier );
					}
				}

				timeTracking.save( true );
				changedJobs.add( timeTracking.stringValue( "Job" ) );
			}
		} else {
			// Count time trackings periods
			for( int i = 0; i < tts.size(); i++ ) {
				Document timeTracking = (Document)tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );
				counter += util.getPeriodCount();
			}

			// Calculate part of the change which applies for one time tracking period
			modifier = (double)modifier / (double)counter;

			// Set new adjusted time for tts
			for( int i = 0; i < tts.size(); i++ ) {
				Document timeTracking = (Document)tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );
				for( int j = 0; j < util.getPeriodCount(); j++ ) {
					TimeTracking.updateAssessableTime( timeTracking, j, util.getAssessableTime( j ) + modifier );
				}

				timeTracking.save( true );
				changedJobs.add( timeTracking.stringValue( "Job" ) );
			}
		}

		// Calculate the assessable time now
		double assessableTimeNow = 0.0;
		for( int i = 0; i < tts.size(); i++ ) {
			Document timeTracking = (Document)tts.get( i ).documentLinkValue().getDocument();
			TimeTracking util = new TimeTracking( timeTracking );
			assessableTimeNow += util.getAssessableTime();
		}

		// Adjust now to give the time correct value
		if( assessableTimeNow != assessableTime ) {

			// Adjust
			modifier = assessableTime - assessableTimeNow;
			// The gap is divided by counter, which after a decrease counts only the periods left
			// in the pool. A negative correction is applied only to periods holding at least that
			// much; a positive one is applied to every period.
			modifier = (double)modifier / (double)counter;

			// Set new adjusted time for tts
			for( int i = 0; i < tts.size(); i++ ) {
				Document timeTracking = (Document)tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );
				for( int j = 0; j < util.getPeriodCount(); j++ ) {
					// No assessable time may get negative
					if( modifier < 0.0 && util.getAssessableTime( j ) >= -modifier ) {
						TimeTracking.updateAssessableTime( timeTracking, j, util.getAssessableTime( j ) + modifier );
						timeTracking.save( true );
						changedJobs.add( timeTracking.stringValue( "Job" ) );
					} else if( modifier > 0.0 ) {
						TimeTracking.updateAssessableTime( timeTracking, j, util.getAssessableTime( j ) + modifier );
						timeTracking.save( true );
						changedJobs.add( timeTracking.stringValue( "Job" ) );
					}
				}
			}
		}

		// Update Projectile fields of all changed Jobs
                updateJobs( changedJobs );
	}


	/**
	 * Gets the relevant data by dividing the time trackings into jobs. Job names and
	 * jobs for each job name will be remembered.
	 */
	private void prepareSum() {
		// Remember the time trackings for each job
		timeTrackingsForJob = new Hashtable();

		// Remember all jobs for one name
		jobsForName = new Hashtable();

		// Relevant job information
		jobData = new Hashtable();

		// Job names, sorted.
		jobNames = new Collection( application );
		// The sorting is set before any names are added, so jobNames keeps descriptions in that
		// order.
		jobNames.sort( application.getDescriptiveSorting() );
		Hashtable jobDocuments = new Hashtable();

		// Something to work with?
		if( timeTrackings == null ) return;

		for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document timeTracking = timeTrackings.getDocument( i );

			// Devide the time trackings for each job
			String jobName = timeTracking.stringValue( "Job" );
			// Each job key is queried only until it resolves. If the query does not return exactly
			// one job, the error is reported and the tracking is skipped, and the next tracking
			// with that key queries again.
			if( jobDocuments.get( jobName ) == null ) {
				Query q = new Query();
				q.setDocumentType( "Job" );
				q.add( Query.exp( "Job", "=", new Value( jobName ) ) );
				CollectionDocument jobs = application.performQuery( q );
				if( jobs.getDocumentCount() != 1 ) {
					application.handleException( new ApplicationException( new LocalizedString( "Error", "No Job '$0' found", jobName ) ) );
					continue;
				}
				Document job = jobs.getDocument( 0 );
				jobDocuments.put( jobName, job );
				// By default the job's display name is used. With the description option on, it is
				// the Job key plus Description, with newlines as spaces, cut only when
				// MaxDescriptionLength is configured.
				String jobDescription = job.getDisplayName( false );

				Document config = projectile.getCustomization( "Projectile" );
				if( config != null && config.hasValue( "AssessableTime_Job_Description" ) && config.booleanValue( "AssessableTime_Job_Description" ) ) {
					jobDescription = job.stringValue( "Job" );
					if( !job.getValue( "Description" ).isNull() ) {
						jobDescription = new StringBuffer().append( jobDescription ).append( " " ).append( job.stringValue( "Description" ) ).toString();
					}
					jobDescription = StringUtils.change( "\n", " ", jobDescription );

					Document ttConfig = projectile.getCustomization( "TimeTracker" );
					if( ttConfig != null && ttConfig.hasValue( "MaxDescriptionLength" ) ) {
						int maxDescriptionLength = ttConfig.intValue( "MaxDescriptionLength" );
						if( maxDescriptionLength < 20 ) maxDescriptionLength = 20;
						if( jobDescription.length() > ( maxDescriptionLength - 5 ) ) {
							jobDescription = new StringBuffer().append( jobDescription.substring( 0, maxDescriptionLength - 5 ) ).append( "... " ).toString();
						}
					}
				}
				// The first job seen with a description adds that description to jobNames. Later
				// jobs with the same description share its Vector and get their own rows.
				Vector jobList = (Vector)jobsForName.get( jobDescription );
				if( jobList == null ) {
					jobNames.add( new Value( jobDescription ) );
					jobList = new Vector();
					jobsForName.put( jobDescription, jobList );
				}
				jobList.addElement( job );
			}
			// Reached only for keys that resolved above; each tracking is added to its job's
			// date-sorted collection.
			Document job = (Document)jobDocuments.get( jobName );
			DocumentLink jobLink = new DocumentLink( job );
			Collection tts = (Collection)timeTrackingsForJob.get( jobLink );
			if( tts == null ) {
				tts = new Collection( application );
				Sorting s = new Sorting( application );
				s.sort( "Date", true );
				tts.sort( s );
				timeTrackingsForJob.put( jobLink, tts );
			}
			tts.add( new Value( new DocumentLink( timeTracking ) ) );
		}

		// Get some job related info
		for( Enumeration jobs = timeTrackingsForJob.keys(); jobs.hasMoreElements(); /* empty */ ) {
			DocumentLink jobLink = (DocumentLink)jobs.nextElement();
			Collection tts = (Collection)timeTrackingsForJob.get( jobLink );
			double[] time = new double[ 3 ];
			time[ 0 ] = 0.0;
			time[ 1 ] = 0.0;
			for( int i = 0; i < tts.size(); i++ ) {
				Document timeTracking = (Document)tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );
				// Sum tracked time
				time[ 0 ] += timeTracking.doubleValue( "Time" );
				time[ 1 ] += util.getAssessableTime();
			}
			Document jobDoc = jobLink.getDocument();
			if( jobDoc != null && !jobDoc.getValue( "EstimatedTime" ).isNull() ) {
				time[ 2 ] = jobDoc.doubleValue( "EstimatedTime" );
			}
			jobData.put( jobLink, time );
		}
	}

	/**
	 * Get the name of the employee which is relevant for this timeTracking
	 * @param timeTracking The time tracking document
 	 * @return String with the employee name
	 */
	protected String getEmployeeName( Document timeTracking ) {
		String employeeName = "";
		Document employee = null;
		// Results are cached per job key. When no employee is resolved, nothing is cached, so the
		// lookup is tried again for the next row with that key.
		String jobKey = timeTracking.stringValue( "Job" );

		// Die geladenen Mitarbeiter in einer Hashtable halten, um sie nicht für jeden Eintrag neu zu laden.
		if( employeeForTimeTracking.containsKey( jobKey ) ) {
			employeeName = (String)employeeForTimeTracking.get( jobKey );
		} else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking( timeTracking );
			Document job = null;
			job = ttUtil.getJob();

			// If no job was found - this should never happen
			if( job != null ) {
				temp = job.getValue( "Employee" );
			}
			if( temp != null && !temp.isNull() ) {
				try {
					// Access or not-found errors are reported through the application, and the
					// name stays empty.
					employee = application.getDocument( temp.documentLinkValue() );
				} catch( AccessException ex ) {
					application.handleException( ex );
				} catch( DataNotFoundException ex ) {
					application.handleException( ex );
				}
				if( employee != null ) {
					employeeName = employee.getDisplayName( false );
					employeeForTimeTracking.put( jobKey, employeeName );
				}
			}
		}
		return employeeName;
	}

	/**
	 * Get the job which is relevant for this timeTracking. This information is needed for
	 * project and employee.
	 * @param timeTracking The time tracking document
	 * @param jobForTimeTracking A Hashtable where job keys of the time trackings (as String) are the
	 * keys, and the values are job documents
	 * @return Document with the job
	 */
	protected Document getJob( Document timeTracking, Hashtable jobForTimeTracking ) {
		Document job = null;
		// The map belongs to one installSingle build; the first row with a job key resolves the
		// job, and later rows reuse it.
		String jobKey = timeTracking.stringValue( "Job" );

		// Just use the map
		if( jobForTimeTracking.containsKey( jobKey ) ) {
			job = (Document)jobForTimeTracking.get( jobKey );
		} else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking( timeTracking );
			job = ttUtil.getJob();
			jobForTimeTracking.put( jobKey, job );
		}

		return job;
	}


	/**
	 * Updates a Set of jobs.
	 */
	protected void updateJobs( Set changedJobs ) {
		// Refresh the changed jobs
                for( Iterator i = changedJobs.iterator(); i.hasNext(); /* empty */ ) {
			// Each entry is a job key taken from a tracking's Job value; the job document is
			// loaded through a link built from that key.
			String jobKey = (String)i.next();
			Document jobDoc = null;
			DocumentLink jobLink = new DocumentLink( ".", "Default", "Job", new Value ( jobKey ) );
			jobLink.setAccessControl( false );
			try {
				// An AccessException leaves jobDoc null without logging; a datastore error is
				// logged. In either case the job is skipped.
				jobDoc = application.getDocument( jobLink );
			} catch( AccessException ex ) {
			} catch( DatastoreException ex ) {
				application.log( ex );
			}
			if( jobDoc != null ) {
                        	try {
                                	// Workflow information is updated both before and after the
                                	// field recomputation below.
                                	Job.updateWorkflowInformation( jobDoc );
                        	} catch( ApplicationException ex ) {
                                	application.log( ex );
                        	} catch( DatastoreException ex ) {
                                	application.log( ex );
                        	}

				// Update the job fields
				if( jobDoc.hasValue( "ModifiedTime" ) && jobDoc.hasValue( "ActualTimeRest" ) && jobDoc.hasValue( "ExternalPrice" ) && jobDoc.hasValue( "ModificationDate" ) ) {

					// Don't process datastore actions
					jobDoc.getDatastore().activateActions( false );

					// The rest values are zeroed and the modification date is set to now on the
					// job and on its project chain.
					jobDoc.setValue( "ActualTimeRest", new Value( 0 ) );
					jobDoc.setValue( "ActualCostRest", new Value( 0 ) );
					jobDoc.setValue( "ModificationDate", new Value( new DateTime() ) );
					setProjectModificationDate( jobDoc );
					// setProjectModificationDate turns datastore actions back on when it finishes,
					// so they are switched off again here before the job itself is saved.
					jobDoc.getDatastore().activateActions( false );

					double actualTimeEmployee = jobDoc.doubleValue( "ActualTime" );
					double assessableTime = jobDoc.doubleValue( "AssessableTime" );
					// Example: assessable 12 and actual 10 give a modified time of 2; with
					// external prices 80 and 20, ModifiedCost is 200.
					double modifiedTime = assessableTime - actualTimeEmployee;
					jobDoc.setValue( "ModifiedTime", new Value( modifiedTime ) );

					if( !jobDoc.getValue( "ExternalPrice" ).isNull() && !jobDoc.getValue( "ExternalPriceResource" ).isNull() ) {
						double externalPrice = jobDoc.doubleValue( "ExternalPrice" );
						double externalPriceResource = jobDoc.doubleValue( "ExternalPriceResource" );
						double modifiedCost = modifiedTime * ( externalPrice + externalPriceResource );
						jobDoc.setValue( "ModifiedCost", new Value( modifiedCost ) );
					}
					try {
						jobDoc.save( true ); 
					} catch( ApplicationException ex ) {
						application.log( ex );
					} catch( DatastoreException ex ) {
						application.log( ex );
					}
					// Actions are re-enabled after the job save, whether or not that save
					// succeeded.
					jobDoc.getDatastore().activateActions( true );
				}
				try {
					Job.updateWorkflowInformation( jobDoc );
				} catch( ApplicationException ex ) {
					application.log( ex );
				} catch( DatastoreException ex ) {
					application.log( ex );
				}
			}
		}
	}

	/**
	 * Stamps today's date on the job's project and then on each parent project up the chain. It
	 * does nothing when the Project template lacks ModificationDate or the job has no project.
	 */
	private void setProjectModificationDate( Document jobDoc ) {
		if( jobDoc == null ) return;

		Document projectTemplate = application.getTemplate( "Project" );
		if( !projectTemplate.hasValue( "ModificationDate" ) ) return;

		if( jobDoc.getValue( "Project" ).isNull() ) return;

		// Don't process datastore actions
		jobDoc.getDatastore().activateActions( false );

		// Set the Project of this Job to be modified
                DateTime today = new DateTime();
                Job jobUtil = new Job( jobDoc );
                // A failed save is only logged, and the walk still continues to the parents.
                Document projectDoc = jobUtil.getProject( false );

                if( projectDoc != null ) {
                	try {
                        	projectDoc.setValue( "ModificationDate", today );
                        	projectDoc.save( true );
                	} catch( ApplicationException ex ) {
                        	application.log( ex );
                	} catch( DatastoreException ex ) {
                        	application.log( ex );
                	}
                }
                // set the parent project to be modified
		Project projectUtil = new Project( projectDoc );
                Document parentDoc = projectUtil.getParent( false );
                while( parentDoc != null ) {
                	try {
                        	parentDoc.setValue( "ModificationDate", today );
                        	parentDoc.save( true );
                	} catch( ApplicationException ex ) {
                        	application.log( ex );
                	} catch( DatastoreException ex ) {
                        	application.log( ex );
                	}
			projectUtil = new Project( parentDoc );
			// The walk ends when getParent returns null for the current project.
			parentDoc = projectUtil.getParent( false );
                }
		// Turning actions back on here is why updateJobs switches them off again after calling
		// this method.
		jobDoc.getDatastore().activateActions( true );
        }

}
