package de.norvovex.modules.consulting;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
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

import de.norvovex.project.Employee;
import de.norvovex.project.ExtendedNote;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * View, die die normalisierte abrechenbare Zeit eines Angestellten darstellt und bearbeiten l‰sst.
 */
public class TrackNormalizedAssessableTimeView extends BasicView {


	protected CollectionDocument timeTrackings;

	/**
	 * Either SUM or SINGLE; it decides which layout and save logic are used.
	 */
	protected int type;



	/**
	 * Aktuell ausgew‰hlter Reiter.
	 */
	protected int currentTab = 0;

	/**
	 * Zuordnung von TimeTrackings 
	 * <p>
	 * Type: nach Job<br>
	 * Value: Collection von DocumentLinks auf TimeTrackings
	 */
	protected Hashtable timeTrackingsForJob;

	/**
	 * Liste aller Job-Namen, als Collection.
	 * <p>
	 * Wird benˆtigt f¸r andere Darstellung.
	 */
	protected Collection jobNames;

	/**
	 * Speichert die Summe der bisherigen TimeTrackings f¸r einen Job.
	 * <p>
	 * Type: nach Job<br>
	 * Value: Feld mit 2 double-Werten<br>
	 * [0] = real tracked time<br>
	 * [1] = assessable time
	 */
	protected Hashtable jobData;

	/**
	 * Speichert die Zuordnung von JobName auf alle Jobs mit diesem Namen.
	 * <p>
	 * Type: nach Job-Name<br>
	 * Value: Vector von Job-Dokumenten
	 */
	protected Hashtable jobsForName;




	public static final int SUM = 1;

	public static final int SINGLE = 2;

	/**
	 * This is the first data row. Row 0 holds the tabs, row 1 the Save button and row 2 the column
	 * labels.
	 */
	public static final int START_ROW = 4;

	/**
	 * Rows per tab; the value must be positive once there are more rows than this.
	 */
	protected int maxElementsPerTab;

	protected Projectile projectile;

	/**
	 * Employee display names, cached by the Job string of the TimeTracking.
	 */
	protected Hashtable employeeForTimeTracking;

	/**
	 * Loads the employee's TimeTrackings from begin to end, both inclusive, and builds the view in
	 * SUM or SINGLE layout.
	 */
	public TrackNormalizedAssessableTimeView( Application application, DateTime begin, DateTime end, DocumentLink employee, int type, int maxElementsPerTab ) {
		super( application );
		this.type = type;
		this.maxElementsPerTab = maxElementsPerTab;

		this.employeeForTimeTracking = new Hashtable();

		// Projektile-Dokument holen
		projectile = (Projectile) application.getData( "Projectile" );
		// TimeTracking-Dokumente suchen
		timeTrackings = new CollectionDocumentImpl( application, "" );
		// SUM groups by Job. SINGLE sorts by date and then job, though installSingle reorders the
		// rows by period start anyway.
		Sorting sorting = new Sorting( application );
		if( type == SUM ) {
			sorting.sort( "Job", true );
		}
		else {
			sorting.sort( "Date", true );
			sorting.sort( "Job", true );
		}

		Query ttQuery = new Query();
		// Access control is off so that all TimeTrackings of the employee's jobs are found. The
		// join matches TimeTracking.Job with Job.Job and filters on the job's employee.
		ttQuery.setAccessControl( false );
		ttQuery.setDocumentType( "TimeTracking" );
		ttQuery.add( Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
		ttQuery.add( Query.exp( "Job.Employee", "=", new Value( employee ) ) );
		ttQuery.add( Query.exp( "TimeTracking.Date", ">=", new Value( begin ) ) );
		ttQuery.add( Query.exp( "TimeTracking.Date", "<=", new Value( end ) ) );
		timeTrackings = application.performQuery( ttQuery );
		timeTrackings.sort( sorting );

		if( type == SUM ) {
			prepareSum();
		}

		getDocument( true );

		// estimated time f¸r den Angestellten holen
		double estimatedTime = 0.0;
		employee.setAccessControl( false );
		Document employeeDoc = null;
		try {
			employeeDoc = application.getDocument( employee );
		}
		catch( AccessException ex ) {}
		catch( DatastoreException ex ) {
			application.log( ex );
		}
		if( employeeDoc != null ) {
			Employee empUtil = new Employee( employeeDoc );
			DateTime endInclusive = new DateTime( end );
			// The query includes TimeTrackings dated on end, so the end of the estimate is moved
			// one day on to count that day as well.
			endInclusive.add(Calendar.DAY_OF_MONTH, 1);
			try {
				estimatedTime = empUtil.getEstimatedWorkingTime( begin, endInclusive, null );
			}
			catch( DatastoreException ex ) {
				application.log( ex );
			}
		}

		// The value is kept in a final field because the Save listeners rebuild the view with it.
		this.estimatedTime = estimatedTime;
		install( estimatedTime );
	}


	/**
	 * Rebuilds the whole view; it is called from the constructor and after every save.
	 */
	protected void install( double estimatedTime ) {
		// Both the data document and all components are cleared, so install can run again after a
		// save without leftover fields. timeTrackings itself is not queried again.
		document.clear();
		clear();
		setProperty( "Caption", new Value( application.getCaption( "TrackAssessableTimeView", "TrackNormalizedAssessableTimeView" ) ) );

		if( timeTrackings.getDocumentCount() == 0 ) {
			// Kein Ergebnis gefunden

			ViewComponent component = createViewComponent( (byte) 1, "msg", 0, 0, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "No data found" ) );
		}
		else if( type == SUM ) {
			installSum();
		}
		else {
			installSingle();
		}

		redisplay();
	}


	/**
	 * Installiert Ansicht, welche die abrechenbare Zeit je Periode eines TimeTrackings anzeigt.
	 */
	private void installSingle() {
		double assessableTimeSum = 0.0;

		ViewComponent component = null;
		int row = START_ROW;

		int elementCounter = 0;
		for( int i=0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document timeTracking = timeTrackings.getDocument(i);
			TimeTracking util = new TimeTracking( timeTracking );
			// This counts every period, including those skipped below for a missing start or name.
			// Paging and the position of the sum rows use this larger count.
			for( int j=0; j < util.getPeriodCount(); j++ ) elementCounter++;
		}

		String tab = null;
		String tabCaption = null;
		// Paging starts only above maxElementsPerTab, which must then be positive, since it is
		// used as a modulus below.
		if( elementCounter > maxElementsPerTab ) {
			tab = "a";
			tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" )+" 1-"+maxElementsPerTab;
			tabs = new Tabs( new DocumentImpl(application), AllTab.NONE );
			tabs.addTab( tab, tabCaption );
		}

		int actualElement = 0;

		Hashtable jobForTimeTracking = new Hashtable();
		// Max. L‰nge f¸r Description holen
		Document ttConfig = projectile.getCustomization( "TimeTracker" );
		int maxDescriptionLength = 100;
		if( ttConfig != null ) {
			if( ttConfig.hasValue( "MaxDescriptionLength" ) ) {
				maxDescriptionLength = ttConfig.intValue( "MaxDescriptionLength" );
				// A length below 20 is raised to 20, so the cut at maxDescriptionLength-5 keeps at
				// least 15 characters. Example: at the default of 100, a longer text is cut to 95
				// characters plus "... ".
				if( maxDescriptionLength < 20 ) maxDescriptionLength = 20;
			}
		}

		// Mappings f¸r Sortieren der Ergebnisse anlegen
		Hashtable timeTrackingForPeriod = new Hashtable();
		Hashtable indexForPeriod = new Hashtable();
		TreeMap sortingMap = new TreeMap();
		Hashtable timesTrackings_helper = new Hashtable();
		// And create mappings
		for( int i=0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document timeTracking = timeTrackings.getDocument(i);
			TimeTracking util = new TimeTracking( timeTracking );

			for( int j=0; j < util.getPeriodCount(); j++ ) {
				DependentTimePeriod dtPeriod = util.getDependentPeriod( j );

				// Periods without a start or name are neither shown nor saved. Two periods with
				// the same start and name keep their own keys, as the count of periods already
				// put ends the key.
				if( dtPeriod.getStart() != null && dtPeriod.getName() != null ) {
					SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName(), new Integer( sortingMap.size() ) );
					timeTrackingForPeriod.put( key, timeTracking );
					indexForPeriod.put( key, new Integer(j) );
					sortingMap.put( key, dtPeriod );
				}
			}
		}

		// i counts rows in display order, and j is the period index inside its own TimeTracking.
		// Together they make each field name unique.
		int i=0, j=0;
		// Ergebnis ausgeben
		// Dazu durch TimeTrackings und deren Perioden durchgehen
		Iterator iterator = sortingMap.keySet().iterator();
		while( iterator.hasNext() ) {
			SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
			DependentTimePeriod dtPeriod = (DependentTimePeriod) sortingMap.get( key );
			Document timeTracking = (Document) timeTrackingForPeriod.get( key );
			j = ((Integer) indexForPeriod.get( key )).intValue();

			String projectDescription = "";
			String jobDescription = timeTracking.stringValue( "Job" );

			// Job zu diesem TimeTracking holen
			Document job = null;
			job = getJob( timeTracking, jobForTimeTracking );
			if( job != null ) {
				jobDescription = job.stringValue( "Job" );
				if( ! (job.getValue( "Description" ).isNull() ) ) {
					jobDescription = jobDescription+" "+job.stringValue( "Description" );
				}
				jobDescription = StringUtils.change( "\n", " ", jobDescription );
				if( jobDescription.length() > (maxDescriptionLength-5) ) {
					jobDescription = jobDescription.substring( 0, maxDescriptionLength-5 ) + "... ";
				}

				if( !job.getValue( "Project" ).isNull() ) {
					DocumentLink projectLink = job.documentLinkValue( "Project" );
					projectLink.setAccessControl( false );
					projectDescription = application.getCaption( projectLink, false );
					if( projectDescription.length() > (maxDescriptionLength-5) ) {
						projectDescription = projectDescription.substring( 0, maxDescriptionLength-5 ) + "... ";
					}
				}
			}

			TimeTracking util = new TimeTracking( timeTracking );
			actualElement++;

			int column = 0;

			component = createViewComponent( (byte) 1, "Date_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( timeTracking.stringValue( "Date" ) );

			component = createViewComponent( (byte) 1, "DateSpace_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( "   " );

			// Project
			component = createViewComponent( (byte) 1, "Project_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( projectDescription );

			component = createViewComponent( (byte) 1, "ProjectSpace_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( "  " );

			//JobName
			component = createViewComponent( (byte) 1, "Job_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( jobDescription );
	
			component = createViewComponent( (byte) 1, "JobSpace_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( "   " );
			
			// Employee
			component = createViewComponent( (byte) 1, "Employee_"+i+"_"+j, column++, row, 1, 1, tab );

			String employeeName = getEmployeeName( timeTracking );
			component.setCaption( employeeName );

			component = createViewComponent( (byte) 1, "EmployeeSpace_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( "   " );

			// Begin
			component = createViewComponent( (byte) 1, "Begin_"+i+"_"+j, column++, row, 1, 1, tab );
			DateTime start = util.getPeriod(j).getStart();
			if (start!=null) {
				// Stunde ausgeben
				String hours = ""+start.get(Calendar.HOUR_OF_DAY);
				if( hours.length() < 2 ) hours = "0" + hours;
				// Minute
				String minutes = ""+start.get(Calendar.MINUTE);
				if( minutes.length() < 2 ) minutes = "0" + minutes;

				component.setCaption( hours + ":" + minutes );
			}

			component = createViewComponent( (byte) 1, "BeginSpace_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( " " );

			// End
			component = createViewComponent( (byte) 1, "End_"+i+"_"+j, column++, row, 1, 1, tab );
			DateTime end = util.getPeriod(j).getEnd();
			if (end!=null) {
				// Stunde ausgeben
				String hours = ""+end.get(Calendar.HOUR_OF_DAY);
				if( hours.length() < 2 ) hours = "0" + hours;
				// Minute
				String minutes = ""+end.get(Calendar.MINUTE);
				if( minutes.length() < 2 ) minutes = "0" + minutes;

				component.setCaption( hours + ":" + minutes );
			}

			component = createViewComponent( (byte) 1, "EndSpace_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( " " );

			// Tracked value
			component = createViewComponent( (byte) 1, "Time_"+i+"_"+j, column++, row, 1, 1, tab );
			Value timeValue = new Value( util.getPeriod(j).getHours() );
			String time = StringUtils.formatDuration( timeValue.doubleValue(), 2, "HH:MM" );
			component.setCaption( time );

			component = createViewComponent( (byte) 1, "JobTimeSpace_"+i+"_"+j, column++, row, 1, 1, tab );
			component.setCaption( " h " );

			// Assessable value
			try {
				// Each period's normalized time is added to the sum shown below the table.
				double assessableTime = util.getNormalizedTime(j);
				assessableTimeSum += assessableTime;
				document.addValue( "AssessableTime_"+i+"_"+j, new Value( assessableTime ), false );
				document.setProperty( "AssessableTime_"+i+"_"+j, "SubType", new Value( "DURATION" ) );
				document.setProperty( "AssessableTime_"+i+"_"+j, "ShowDays", new Value( false ) );

				// Saving data of fields
				document.addValue( "Note_"+i+"_"+j, new Value( util.getNote(j) ), false );
				document.addValue( "InternalNote_"+i+"_"+j, new Value( util.getInternalNote(j) ), false );
			}
			catch( DuplicateValueException ex ) {}

			component = createViewComponent( (byte) 3, "AssessableTime_"+i+"_"+j, column++, row, 1, 1, tab );
			
			// Field for note
			component = createViewComponent( (byte) 3, "Note_"+i+"_"+j, column++, row, 1, 1, tab );

			// Field for internal note
			component = createViewComponent( (byte) 3, "InternalNote_"+i+"_"+j, column++, row, 1, 1, tab );

			row++;

			// Tab as well as headline wechseln?
			if( tab != null ) {
				// After every maxElementsPerTab rows, a new tab named after the element count
				// starts again at START_ROW. Example: with 20 per tab, after the 20th row tab "20"
				// is added with the caption 21-40. If the total is an exact multiple, the last tab
				// added holds no rows.
				if( (actualElement % maxElementsPerTab) == 0 ) {
					// Tab wechseln
					tab = ""+actualElement;
					tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" )+" "+(actualElement+1)+"-"+(actualElement+maxElementsPerTab);
					tabs.addTab( tab, tabCaption );

					row = START_ROW;
				}
			}
			i++;
		}

		// Elemente f¸r jeden Tab speichern
		if( tabs != null ) {
			for( int t=0; t < tabs.getTabCount(); t++ ) {
				tabs.select(t);
				component = createViewComponent( (byte) 6, "Tabs", 0, 0, 9, 1 );
				component.setBackgroundColor( 0xEBEBEB ); // hellgrau

				component = createViewComponent( (byte) 1, "DateLabel", 0, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Date" ) );
	
				component = createViewComponent( (byte) 1, "ProjectLabel", 2, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );

				component = createViewComponent( (byte) 1, "JobLabel", 4, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );

				component = createViewComponent( (byte) 1, "EmployeeLabel", 6, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );

				component = createViewComponent( (byte) 1, "BeginLabel", 8, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Begin" ) );

				component = createViewComponent( (byte) 1, "EndLabel", 10, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "End" ) );

				// Label for time
				component = createViewComponent( (byte) 1, "TimeLabel", 12, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );

				// Label for assessable time
				component = createViewComponent( (byte) 1, "NormalizedTimeLabel", 14, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );

				// Label for note
				component = createViewComponent( (byte) 1, "NoteLabel", 15, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Note" ) );

				// Label for internal note
				component = createViewComponent( (byte) 1, "NoteLabel", 16, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "InternalNote" ) );

				// Save button
				component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
				component.setOnAction( "actionEvent:Save" );

				// Sum der Zeit
				int bottomRow = elementCounter;
				if( bottomRow > maxElementsPerTab ) bottomRow = maxElementsPerTab;
				bottomRow = bottomRow + 5;

				component = createViewComponent( (byte) 1, "NormalizedTimeLabel", 12, bottomRow, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) +":" );

				component = createViewComponent( (byte) 1, "EstimatedTime", 14, bottomRow, 1, 1 );
				String time = StringUtils.formatDuration( assessableTimeSum, 2, "HH:MM" );
				component.setCaption( time + " h" );

				bottomRow = bottomRow+2;
				component = createViewComponent( (byte) 1, "EstimatedTimeLabel", 12, bottomRow, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Estimated time" ) +":" );

				component = createViewComponent( (byte) 1, "EstimatedTime", 14, bottomRow, 1, 1 );
				time = StringUtils.formatDuration( estimatedTime, 2, "HH:MM" );
				component.setCaption( time + " h" );
			}
			// This reselects the tab that was open when Save was pressed; it is 0 on first
			// display.
			tabs.select( currentTab );
		}
		else {
			// One big list

			component = createViewComponent( (byte) 1, "DateLabel", 0, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Date" ) );

			component = createViewComponent( (byte) 1, "ProjectLabel", 2, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );

			component = createViewComponent( (byte) 1, "JobLabel", 4, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );

			component = createViewComponent( (byte) 1, "EmployeeLabel", 6, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );

			component = createViewComponent( (byte) 1, "BeginLabel", 8, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Begin" ) );

			component = createViewComponent( (byte) 1, "EndLabel", 10, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "End" ) );

			// Label for time
			component = createViewComponent( (byte) 1, "TimeLabel", 12, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );

			// Label for assessable time
			component = createViewComponent( (byte) 1, "NormalizedTimeLabel", 14, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );

			// Label for note
			component = createViewComponent( (byte) 1, "NoteLabel", 15, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Note" ) );

			// Label for internal note
			component = createViewComponent( (byte) 1, "NoteLabel", 16, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "InternalNote" ) );

			// Save button
			component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
			component.setOnAction( "actionEvent:Save" );

			// Sum der Zeit
			int bottomRow = elementCounter;
			if( bottomRow > maxElementsPerTab ) bottomRow = maxElementsPerTab;
			bottomRow = bottomRow + 5;	// drunter anzeigen

			component = createViewComponent( (byte) 1, "AssessableTimeLabel", 12, bottomRow, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) +":" );

			component = createViewComponent( (byte) 1, "EstimatedTime", 14, bottomRow, 1, 1 );
			String time = StringUtils.formatDuration( assessableTimeSum, 2, "HH:MM" );
			component.setCaption( time + " h" );

			bottomRow = bottomRow+2;
			component = createViewComponent( (byte) 1, "EstimatedTimeLabel", 12, bottomRow, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Estimated time" ) +":" );

			component = createViewComponent( (byte) 1, "EstimatedTime", 14, bottomRow, 1, 1 );
			time = StringUtils.formatDuration( estimatedTime, 2, "HH:MM" );
			component.setCaption( time + " h" );
		}

		// The listener is replaced on every install. On Save, the edits are written and the view
		// is rebuilt from the same TimeTracking documents.
		setActionListener( new ExtendedActionListener() {
				public void actionPerformed( ActionEvent e ) throws Exception {

					if( e.getActionCommand().equals( "Save" ) ) {

						if( TrackNormalizedAssessableTimeView.this.tabs != null ) {
							// The selected tab is remembered before the rebuild, and install
							// selects it again.
							currentTab = tabs.getSelectedTabNumber();
						}

						saveSingle();
						install( estimatedTime );
					}
				}
			});
	}



	/**
	 * Speichert f¸r die einzelne Methode der Darstellung (SINGLE).
	 */
	private void saveSingle() throws DatastoreException, ApplicationException {
		// Standard-Mappings anlegen
		Hashtable timeTrackingForPeriod = new Hashtable();
		Hashtable indexForPeriod = new Hashtable();
		TreeMap sortingMap = new TreeMap();
		// And create mappings
		for( int i=0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document timeTracking = timeTrackings.getDocument(i);
			TimeTracking util = new TimeTracking( timeTracking );

			for( int j=0; j < util.getPeriodCount(); j++ ) {
				DependentTimePeriod dtPeriod = util.getDependentPeriod( j );

				// This mapping must be built exactly as in installSingle. The field names
				// AssessableTime_i_j, Note_i_j and InternalNote_i_j are resolved by walking the
				// same sorted keys in the same order.
				if( dtPeriod.getStart() != null && dtPeriod.getName() != null ) {
					SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName(), new Integer( sortingMap.size() ) );
					timeTrackingForPeriod.put( key, timeTracking );
					indexForPeriod.put( key, new Integer(j) );
					sortingMap.put( key, dtPeriod );
				}
			}
		}

		int i=0, j=0;
		// Durch TimeTrackings und deren Perioden in Anzeigereihenfolge durchgehen
		Iterator iterator = sortingMap.keySet().iterator();
		while( iterator.hasNext() ) {
			SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
			DependentTimePeriod dtPeriod = (DependentTimePeriod) sortingMap.get( key );
			Document timeTracking = (Document) timeTrackingForPeriod.get( key );
			j = ((Integer) indexForPeriod.get( key )).intValue();

			TimeTracking util = new TimeTracking( timeTracking );


			// Normalisierte Zeit
			// Herausfinden, ob ‰ndern nˆtig ist
			boolean changes = false;

			boolean noteChanges = false;
			boolean intNoteChanges = false;

			// The edited value is compared with the stored one so that unchanged periods are not
			// saved. A negative entry is stored as zero.
			if( document.doubleValue( "AssessableTime_"+i+"_"+j ) != util.getNormalizedTime( j ) ) {
				if( document.doubleValue( "AssessableTime_"+i+"_"+j ) < 0.0 ) {
					TimeTracking.updateNormalizedTime( timeTracking, j, 0.0 );
				}
				else {
					TimeTracking.updateNormalizedTime( timeTracking, j, document.doubleValue( "AssessableTime_"+i+"_"+j ) );
				}
				changes = true;
			}

			// Note
			String entryNote = document.stringValue( "Note_"+i+"_"+j );

			// This is a null-aware comparison: a null entry counts as a change only if the period
			// currently has a note.
			if( (entryNote != null && !entryNote.equals( util.getNote( j ) ) ) || ( entryNote == null && util.getNote( j ) != null ) ) {
				noteChanges = true;
			}

			// Internal Note
			String entryIntNote = document.stringValue( "InternalNote_"+i+"_"+j );

			if( (entryIntNote != null && !entryIntNote.equals( util.getInternalNote( j ) ) ) || ( entryIntNote == null && util.getInternalNote( j ) != null ) ) {
				intNoteChanges = true;
			}


			// Soll nun etwas ge‰ndert werden?
			if( changes ) {
				timeTracking.save( true );
			}


			// ƒnderungen in Note ¸bernehmen
			if( noteChanges ) {
				String notePeriod = document.stringValue( "Note_"+i+"_"+j );
				if( notePeriod == null ) notePeriod = "";
				// Backslashes are doubled before newlines become \n, because the Note field holds
				// all period notes joined by newlines. In the other order, the backslash of each
				// new \n would be doubled too. Example: a, newline, b in the field is stored as
				// a\nb.
				notePeriod = StringUtils.change( "\\", "\\\\", notePeriod );
				notePeriod = StringUtils.change( "\n", "\\n", notePeriod );

				// Darf nicht l‰nger als die Feldgrˆfle sein (Standard: 50 Zeichen)
				// Falls doch, Rest in ExtendedNote eintragen
				String extendedNoteString = null;
				String noteString = notePeriod;

				// Only a TimeTracking that already links a FurtherNote gets an over-long note
				// split. Otherwise the whole text goes into Note.
				if( timeTracking.hasValue( "FurtherNote" ) ) {
					int size = 50;
					if( timeTracking.getProperty( "Note", "Size" ) != null ) {
						size = timeTracking.getProperty( "Note", "Size" ).intValue();
					}

					// The Size property of Note, 50 by default, caps the part kept in Note.
					// Example: with size 50, a 70-character note keeps 50 characters in Note, and
					// the other 20 go into the ExtendedNote.
					if( noteString.length() > size ) {
						String notePart = noteString.substring( 0, size );
						extendedNoteString = noteString.substring( size );

						// Note aus den Notes aller Perioden neu zusammensetzen
						ItemString oldNote = new ItemString( "\n" );
						// The field is rebuilt from the notes of all periods, with only period j
						// replaced, so the other periods keep their notes.
						for( int pc=0; pc < util.getPeriodCount(); pc++ ) {
							if( pc != j ) {
								oldNote.add( util.getDependentPeriod( pc ).getNote() );
							}
							else {
								oldNote.add( notePart );
							}
						}
						timeTracking.setValue( "Note", oldNote.toString() );
					}
					else {
						ItemString oldNote = new ItemString( "\n" );
						for( int pc=0; pc < util.getPeriodCount(); pc++ ) {
							if( pc != j ) {
								oldNote.add( util.getDependentPeriod( pc ).getNote() );
							}
							else {
								oldNote.add( noteString );
							}
						}
						timeTracking.setValue( "Note", oldNote.toString() );
					}
				}
				else {
					ItemString oldNote = new ItemString( "\n" );
					for( int pc=0; pc < util.getPeriodCount(); pc++ ) {
						if( pc != j ) {
							oldNote.add( util.getDependentPeriod( pc ).getNote() );
						}
						else {
							oldNote.add( noteString );
						}
					}
					timeTracking.setValue( "Note", oldNote.toString() );
				}

				// Does extended Note with exceeding note exist ?
				if( extendedNoteString != null ) {
					// Exceeding note speichern
					ExtendedNote.createNote( application, new DocumentLink( timeTracking ), timeTracking.documentLinkValue( "FurtherNote" ), 
							extendedNoteString, "ExtendedNote", "FurtherNote" );
				}
				else if( timeTracking.hasValue( "FurtherNote" ) ) {
					// Ist noch ein ExtendedNote-Dokument vorhanden? Muss dann gel√∂scht werden
					DocumentLink extendedNote = timeTracking.documentLinkValue( "FurtherNote" );
					// When the note now fits, a linked ExtendedNote document is deleted without
					// access control so that no old remainder stays attached. An AccessException
					// aborts the rest of the save as an ApplicationException.
					if( extendedNote != null ) {
						// Dokument lˆschen
						extendedNote.setAccessControl( false );
						try {
							application.getDocument( extendedNote ).delete( true, true );
						}
						catch( AccessException ex ) {
							throw new ApplicationException( ex );
						}
					}
				}
				
				// Abspeichern
				timeTracking.save( true );
			}

			// ƒnderungen in InternalNote ¸bernehmen
			// Keine exceeding texts etc. beachten und ¸bernehmen
			if( intNoteChanges ) {
				String notePeriod = document.stringValue( "InternalNote_"+i+"_"+j );
				if( notePeriod == null ) notePeriod = "";
				notePeriod = StringUtils.change( "\\", "\\\\", notePeriod );
				notePeriod = StringUtils.change( "\n", "\\n", notePeriod );

				// The internal note is rewritten only if the field already has a value, and it is
				// never split. The TimeTracking is saved either way.
				if( timeTracking.hasValue( "InternalNote" ) ) {
					// InternalNote aus den Notes aller Perioden neu zusammensetzen
					ItemString oldNote = new ItemString( "\n" );
					for( int pc=0; pc < util.getPeriodCount(); pc++ ) {
						if( pc != j ) {
							oldNote.add( util.getDependentPeriod( pc ).getInternalNote() );
						}
						else {
							oldNote.add( notePeriod );
						}
					}
					timeTracking.setValue( "InternalNote", oldNote.toString() );
				}

				// Abspeichern
				timeTracking.save( true );
			}
			i++;
		}
	}



	/**
	 * Installiert Ansicht, welche die abrechenbare Zeit anzeigt. Dabei wird jedoch nur die Summe pro Job angezeigt.
	 */
	private void installSum() {
		ViewComponent component = null;
		int row = START_ROW;

		// How much elements are there in all
		int elementCounter = 0;
		for( int i=0; i < jobNames.size(); i++ ) {
			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector) jobsForName.get( jobName );

			// Each name counts all jobs listed under it, one row each.
			elementCounter = elementCounter + jobs.size();
		}

		String tab = null;
		String tabCaption = null;
		if( elementCounter > maxElementsPerTab ) {
			tab = "a";
			tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" )+" 1-"+maxElementsPerTab;
			tabs = new Tabs( new DocumentImpl(application), AllTab.NONE );
			tabs.addTab( tab, tabCaption );
		}

		// Summe der abrechenbaren Zeit
		double assessableTimeSum = 0.0;
		// Which element we are at
		int actualElement = 0;
		for( int i=0; i < jobNames.size(); i++ ) {
			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector) jobsForName.get( jobName );

			for( int j=0; j < jobs.size(); j++ ) {
				actualElement++;

				Document job = (Document) jobs.elementAt( j );
				DocumentLink jobLink = new DocumentLink( job );

				// Job name
				component = createViewComponent( (byte) 1, "JobLabel_"+i+"_"+j, 0, row, 1, 1, tab );
				component.setCaption( jobName );

				component = createViewComponent( (byte) 1, "JobSpace_"+i+"_"+j, 1, row, 1, 1, tab );
				component.setCaption( "  " );

				// Employee
				component = createViewComponent( (byte) 1, "EmployeeLabel_"+i+"_"+j, 2, row, 1, 1, tab );

				String employeeName = "";
				if( !job.getValue( "Employee" ).isNull() ) {
					DocumentLink employeeLink = job.documentLinkValue( "Employee" );
					employeeLink.setAccessControl( false );
					employeeName = application.getCaption( employeeLink, false );
				}
				component.setCaption( employeeName );

				component = createViewComponent( (byte) 1, "EmployeeSpace_"+i+"_"+j, 3, row, 1, 1, tab );
				component.setCaption( "  " );

				// Erfasste und abrechenbare Zeit
				double[] times = (double[]) jobData.get( jobLink );

				// Assessable value
				try {
					assessableTimeSum += times[1];
					Value timeValue = new Value( times[1] );
					document.addValue( "JobAssessableTime_"+i+"_"+j, timeValue, false );
					document.setProperty( "JobAssessableTime_"+i+"_"+j, "SubType", new Value( "DURATION" ) );
					document.setProperty( "JobAssessableTime_"+i+"_"+j, "ShowDays", new Value( false ) );
				}
				catch( DuplicateValueException ex ) {}

				// Attributes
				component = createViewComponent( (byte) 1, "JobTimeLabel_"+i+"_"+j, 4, row, 1, 1, tab );
				// times[0] ist die erfasste Zeit
				Value timeValue = new Value( times[0] );
				String time = StringUtils.formatDuration( timeValue.doubleValue(), 2, "HH:MM" );
				component.setCaption( time );

				component = createViewComponent( (byte) 1, "JobTimeSpace_"+i+"_"+j, 5, row, 1, 1, tab );
				component.setCaption( " h " );

				// Assessable tracked time
				component = createViewComponent( (byte) 3, "JobAssessableTime_"+i+"_"+j, 6, row, 1, 1, tab );
				component.setTextColumns( 7 );

				component = createViewComponent( (byte) 1, "JobAssessableTimeSpace_"+i+"_"+j, 7, row, 1, 1, tab );

				row++;

				// Tab as well as headline wechseln?
				if( tab != null ) {
					if( (actualElement % maxElementsPerTab) == 0 ) {
						// Tab wechseln
						tab = ""+actualElement;
						tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" )+" "+(actualElement+1)+"-"+(actualElement+maxElementsPerTab);
						tabs.addTab( tab, tabCaption );

						row = START_ROW;
					}
				}
			}
		}

		// Elemente f¸r jeden Tab speichern
		if( tabs != null ) {
			for( int i=0; i < tabs.getTabCount(); i++ ) {
				tabs.select(i);
				component = createViewComponent( (byte) 6, "Tabs", 0, 0, 5, 1 );
				component.setBackgroundColor( 0xEBEBEB ); // hellgrau

				component = createViewComponent( (byte) 1, "JobLabel", 0, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );

				component = createViewComponent( (byte) 1, "EmployeeLabel", 2, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );

				component = createViewComponent( (byte) 1, "TrackedTimeLabel", 4, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "TrackedTime" ) );

				component = createViewComponent( (byte) 1, "AssessableTimeLabel", 6, 2, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );
	
				// Save button
				component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
				component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
				component.setOnAction( "actionEvent:Save" );
			}
			tabs.select( currentTab );
		}
		else {
			// One big list

			component = createViewComponent( (byte) 1, "JobLabel", 0, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );

			component = createViewComponent( (byte) 1, "EmployeeLabel", 2, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );

			component = createViewComponent( (byte) 1, "TimeLabel", 4, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );

			component = createViewComponent( (byte) 1, "AssessableTimeLabel", 6, 2, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) );

			// Save button
			component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
			component.setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
			component.setOnAction( "actionEvent:Save" );
		}

		// Sum der Zeit
		int bottomRow = elementCounter;
		if( bottomRow > maxElementsPerTab ) bottomRow = maxElementsPerTab;
		bottomRow = bottomRow + 5;

		component = createViewComponent( (byte) 1, "AssessableTimeLabel", 6, bottomRow, 1, 1 );
		component.setCaption( application.getCaption( "TrackAssessableTimeView", "NormalizedTime" ) +":" );

		// Assessable Time
		component = createViewComponent( (byte) 1, "EstimatedTime", 8, bottomRow, 1, 1 );
		// Sums are printed with precision 2 here, while the SINGLE view formats them as HH:MM.
		component.setCaption( StringUtils.printPrecision( assessableTimeSum, 2 ) + " h" );

		bottomRow = bottomRow + 2;
		component = createViewComponent( (byte) 1, "EstimatedTimeLabel", 6, bottomRow, 1, 1 );
		component.setCaption( application.getCaption( "TrackAssessableTimeView", "Estimated time" ) +":" );

		// Estimated time
		component = createViewComponent( (byte) 1, "EstimatedTime", 8, bottomRow, 1, 1 );
		component.setCaption( StringUtils.printPrecision( estimatedTime, 2 ) + " h" );



		setActionListener( new ExtendedActionListener() {
				public void actionPerformed( ActionEvent e ) throws Exception {

					if( e.getActionCommand().equals( "Save" ) ) {

						if( TrackNormalizedAssessableTimeView.this.tabs != null ) {
							currentTab = tabs.getSelectedTabNumber();
						}

						saveSum();

						// prepareSum runs again so that jobData and the displayed sums come from
						// the documents just saved, not from the values read before editing.
						prepareSum();
						install( estimatedTime );
					}
				}
			});
	}



	/**
	 * Hilfsvariable, um den gesch‰tzten Zeitaufwand f¸r einen Angestellten zu speichern. <br>
	 * Wichtig, um Vergleich mit der abrechenbaren Zeit ziehen zu k˘nnen.
	 */
	private final double estimatedTime;



	/**
	 * Speichert, die ¸ber alle TimeTrackings umgelegte ‹bernahme f¸r einen Job.
	 */
	private void saveSum() throws DatastoreException, ApplicationException {
		for( int i=0; i < jobNames.size(); i++ ) {
			String jobName = jobNames.get( i ).stringValue();
			Vector jobs = (Vector) jobsForName.get( jobName );

			for( int j=0; j < jobs.size(); j++ ) {

				Document job = (Document) jobs.elementAt( j );
				DocumentLink jobLink = new DocumentLink( job );

				// Erfasste und abrechenbare Zeit
				double[] times = (double[]) jobData.get( jobLink );

				// Assessable value
				double assessableTime = document.doubleValue( "JobAssessableTime_"+i+"_"+j );

				// Pr¸fen, ob anzupassen ist
				if( assessableTime != times[1] ) {
			
					// Eigentliche Berechnung
					updateSum( jobLink, assessableTime, times[1] );
				}
			}
		}
	}


	/**
	 * Passt alle prim‰ren Referenzdokumente f¸r einen Job an.
	 * <br>
	 * Neuer Wert wird ¸bergeben, und die umzulegende Differenz wird ¸ber alle TimeTrackings umgelegt.
	 * <p>
	 * Speichert gleich die entsprechenden TimeTrackings 
	 * @param jobLink DocumentLink auf Job
	 * @param assessableTime abrechenbare Zeit, wie sie in View eingetragen wurde
	 * @param assessableTimeOld abrechenbare Zeit, wie sie noch vor der Bearbeitung in der View vermerkt war
	 */
	private void updateSum( DocumentLink jobLink, double assessableTime, double assessableTimeOld ) throws DatastoreException, ApplicationException {
		// Erstmal alle TimeTrackings zu diesem Job holen
		Collection tts = (Collection) timeTrackingsForJob.get( jobLink );

		// Berechnen, wie viel umversteilt werden soll
		if( assessableTime < 0.0 ) assessableTime = 0.0;
		double modifier = assessableTime - assessableTimeOld;
		if( modifier < 0.0 ) {
			// Daran denken, dass Zeiten mit einem Wert kleiner als modifier nicht gemindert werden k√∂nnen
			modifier = modifier * (-1.0);
			// 1. Alle Zeiten mit einem geringeren Wert als dem, auf den der einzelne Summand abgesenkt w√ºrde, finden
			// 2. Wiederholen, falls Zeiten gefunden wurden
			// 3. Alle ¸brigen Zeiten in konstanten Schritten reduzieren

			// Alle Zeiten einlesen und counts bilden
			// reduzierte Summe und Zahl der Zeitdokumente
			Hashtable timeMap = new Hashtable();
			// The reduction is spread in equal shares, but no period may go below zero. Periods
			// whose normalized time is smaller than the current share are taken out one distinct
			// value at a time. Their whole time is subtracted from the amount still to remove, and
			// the share is recomputed over the remaining periods. Example: removing 3.0 h from
			// periods of 0.5, 2.0 and 4.0 gives a share of 1.0, so 0.5 drops out. That leaves 2.5
			// h over two periods, a share of 1.25, and the result is 0.0, 0.75 and 2.75, a total
			// of 3.5 h from 6.5 h.
			int counter = 0;

			for( int i=0; i < tts.size(); i++ ) {
				Document timeTracking = tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );

				for( int j=0; j < util.getPeriodCount(); j++ ) {
					counter++;
					// Equal normalized times are counted under one Double key, so a value that
					// cannot bear the share is removed together with all its occurrences.
					Double timeIndex = new Double( util.getNormalizedTime(j) );
					Integer timeCounter = (Integer) timeMap.get( timeIndex );
					if( timeCounter == null ) {
						timeMap.put( timeIndex, new Integer(1) );
					}
					else {
						timeMap.put( timeIndex, new Integer( timeCounter.intValue()+1 ) );
					}
				}
			}

			boolean insufficientTimesFound = false;
			do {
				insufficientTimesFound = false;
				// Wenn Durchschnittswert unterschritten wird, so wird etwas aus der Rechnung genommen
				// und alles neu verrechnet

				double localModifier = modifier / counter;

				// Schauen, ob es einen Eintrag in timeMap gibt,
				// der kleiner ist als localModifier, d. h. er kann nicht genug gesenkt werden
				Enumeration timeAmounts = timeMap.keys();
				while( timeAmounts.hasMoreElements() ) {
					Double time = (Double) timeAmounts.nextElement();
					if( time < localModifier ) {
						// Ja, time ist kleiner als Durchschnittswert

						// H√§ufigkeit ermitteln
  						int localCounter = ((Integer) timeMap.get( time )).intValue();
						// time und localCounter rechnerisch abziehen
						counter = counter - localCounter;
						modifier = modifier - localCounter * time;
						localModifier = modifier / counter;
  						// Indikator, dass diese time nicht mehr reduzierbar ist
						insufficientTimesFound = true;

						timeMap.remove( time );
						// Only one value is removed per pass. The scan then restarts with the
						// recomputed share, because removing a value below the average raises the
						// average, which can push further values below it.
						break;
					}
				}
				// Solange wiederholen, bis ohne aus der Abarbeitung gesprungen zu sein
				if( !insufficientTimesFound ) {
				
					// From here on, modifier is the share per period, not the total.
					modifier = modifier / counter;	// Ein Teil, den jede Zeit reduziert werden soll
	
					for( int i=0; i < tts.size(); i++ ) {
						Document timeTracking = tts.get( i ).documentLinkValue().getDocument();
						TimeTracking util = new TimeTracking( timeTracking );

						for( int j=0; j < util.getPeriodCount(); j++ ) {

							// Every value removed in the loop lies below this final share, since
							// the share only grew as they were removed. Those periods therefore
							// land on exactly zero and give up their full time.
							if( util.getNormalizedTime( j ) < modifier ) {
								TimeTracking.updateNormalizedTime( timeTracking, j, 0.0 );
							}
							else {
								TimeTracking.updateNormalizedTime( timeTracking, j, util.getNormalizedTime( j ) - modifier );
							}
						}
						timeTracking.save( true );
					}
					break;
				}
			} while( true );
		}
		else {
			// Anzahl ermitteln
			int counter = 0;
			for( int i=0; i < tts.size(); i++ ) {
				Document timeTracking = tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );
				counter = counter + util.getPeriodCount();
			}

			// Increases need no floor, so the difference is split equally over all periods of the
			// job. Example: raising a job by 2.0 h across four periods adds 0.5 h to each.
			modifier = modifier / counter;
			for( int i=0; i < tts.size(); i++ ) {
				Document timeTracking = tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );

				for( int j=0; j < util.getPeriodCount(); j++ ) {
					TimeTracking.updateNormalizedTime( timeTracking, j, util.getNormalizedTime( j ) + modifier );
				}
				timeTracking.save( true );
			}
		}


		// bei Rundungsfehlern nachregeln
		// Dazu muss ¸berall alles neu gelesen und verrechnet werden

		// Summe bilden
		double assessableTimeNow = 0.0;

		// The totals are summed again from the documents after saving, since equal shares of a
		// double may not add up to the entered value exactly.
		for( int i=0; i < tts.size(); i++ ) {
			Document timeTracking = tts.get( i ).documentLinkValue().getDocument();
			TimeTracking util = new TimeTracking( timeTracking );

			assessableTimeNow += util.getNormalizedTime();
		}

		if( assessableTimeNow != assessableTime ) {
			// Je nach dem bei einem Wert abziehen oder draufaddieren
			modifier = assessableTime - assessableTimeNow;
			for( int i=0; i < tts.size(); i++ ) {
				Document timeTracking = tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );

				for( int j=0; j < util.getPeriodCount(); j++ ) {
					// The remaining difference is put onto a single period, and the method returns
					// after saving it. A positive difference always goes to the first period
					// found.
					if( ( modifier < 0.0 && util.getNormalizedTime( j ) >= -modifier ) ||
							modifier > 0.0 ) {	// D.h. immer bei modifier > 0.0, d. h. die Zeit hinzurechnen
						// Nur eine Zeit anpassen und abbrechen

						TimeTracking.updateNormalizedTime( timeTracking, j, util.getNormalizedTime( j ) + modifier );
						timeTracking.save( true );
						return;
					}
				}
			}
		}


	}



	/**
	 * Bereitet die Darstellung der Ansicht vor.
	 */
	private void prepareSum() {
		// Collection aller TimeTrackings f¸r alle darzustellenden Jobs erzeugen
		timeTrackingsForJob = new Hashtable();

		// All maps are rebuilt from scratch, so a second call after saving starts clean.
		jobsForName = new Hashtable();

		// Hashtable f¸r [0] = Sum von TrackedTime, [1] = Sum von AssessableTime
		jobData = new Hashtable(); 

		// Alle Jobnamen merken und spater als Darstellungsstruktur
		jobNames = new Collection( application );
		// jobNames is sorted with the descriptive sorting, which gives the row order in
		// installSum.
		jobNames.sort( application.getDescriptiveSorting() );

		// HilfshashTable f¸r alle Job-Dokumente
		Hashtable jobDocuments = new Hashtable();

		// With no TimeTrackings, the maps are left empty.
		if( timeTrackings == null ) return;

		for( int i=0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document timeTracking = timeTrackings.getDocument(i);

			String jobName = timeTracking.stringValue( "Job" );

			// Hat der Job bereits ein bekanntes Dokument
			if( jobDocuments.get( jobName ) == null ) {
				// Job-Dokument zu Job-String suchen
				Query jobQuery = new Query();
				jobQuery.setDocumentType( "Job" );
				jobQuery.add( Query.exp( "Job", "=", new Value( jobName ) ) );
				CollectionDocument jobs = application.performQuery( jobQuery );

				// Muss nun gefunden worden sein
				if( jobs.getDocumentCount() != 1 ) {
					// Dann ist ein wichtiger Fehler auf der Datenbank
					application.handleException( new ApplicationException( new LocalizedString( "Error", "No Job '$0' found", jobName ) ) );
					continue;
				}

				Document job = jobs.getDocument(0);
				jobDocuments.put( jobName, job );

				String jobDescription = job.getDisplayName(false);
				// Job description to be used instead of job name
				Document config = projectile.getCustomization( "Projectile" );
				// Only with AssessableTime_Job_Description set to true is the row labelled with
				// job and description instead of the display name.
				if( config != null ) {
					if( config.hasValue( "AssessableTime_Job_Description" ) ) {
						if( config.booleanValue( "AssessableTime_Job_Description" ) ) {
							// Ja, dann Beschreibung anstatt Jobbezeichnung nehmen
							
							jobDescription = job.stringValue( "Job" );
							if( !(job.getValue( "Description" ).isNull()) ) {
								jobDescription = jobDescription+" "+job.stringValue( "Description" );
							}
							jobDescription = StringUtils.change( "\n", " ", jobDescription );

							// Max. L‰nge f¸r Description holen
							Document ttConfig = projectile.getCustomization( "TimeTracker" );
							// Here the length limit applies only if MaxDescriptionLength is
							// configured. There is no default of 100 as in installSingle.
							if( ttConfig != null ) {
								if( ttConfig.hasValue( "MaxDescriptionLength" ) ) {
									int maxDescriptionLength = ttConfig.intValue( "MaxDescriptionLength" );
									if( maxDescriptionLength < 20 ) maxDescriptionLength = 20;

									if( jobDescription.length() > (maxDescriptionLength-5) ) {
										jobDescription = jobDescription.substring( 0, maxDescriptionLength-5 ) + "... ";
									}
								}
							}
						}
					}
				}


				// Dokumente f¸r jede JobBeschreibung extra verwalten, damit man genauer darauf zugreifen kann

				Vector jobList = (Vector) jobsForName.get( jobDescription );
				// Several Job documents with the same label are kept under one entry, and
				// installSum lists each of them on its own row.
				if( jobList == null ) {
					// Anlegen
					jobList = new Vector();
					jobsForName.put( jobDescription, jobList );
					jobNames.add( new Value( jobDescription ) );
				}
				jobList.addElement( job );
			}

			// Alle Jobs mit derselben Jobbezeichnung dann zu jedem einzelnen Job
			Document job = (Document) jobDocuments.get( jobName );
			DocumentLink jobLink = new DocumentLink( job );

			// TimeTrackings are grouped per job DocumentLink. The lookup relies on links to the
			// same job comparing equal even when they are created separately.
			Collection tts = (Collection) timeTrackingsForJob.get( jobLink );
			if( tts == null ) {
				tts = new Collection( application );
				// Sortieren nach Datum
				Sorting sorting = new Sorting( application );
				sorting.sort( "Date", true );
				tts.sort( sorting );

				timeTrackingsForJob.put( jobLink, tts );
			}
			tts.add( new Value( new DocumentLink( timeTracking ) ) );
		}

		// Jobs durchgehen und jede Summe speichern / anpassen
		Enumeration jobs = timeTrackingsForJob.keys();
		while( jobs.hasMoreElements() ) {
			DocumentLink jobLink = (DocumentLink) jobs.nextElement();
			Collection tts = (Collection) timeTrackingsForJob.get( jobLink );

			double[] time = new double[2];
			time[0] = 0.0;
			time[1] = 0.0;
			for( int i=0; i < tts.size(); i++ ) {
				Document timeTracking = tts.get( i ).documentLinkValue().getDocument();
				TimeTracking util = new TimeTracking( timeTracking );

				// Time is the recorded time; getNormalizedTime() gives the normalized total of the
				// TimeTracking.
				time[0] += timeTracking.doubleValue( "Time" );
				time[1] += util.getNormalizedTime();
			}

			jobData.put( jobLink, time );
		}

	}

	/**
	 * Returns the display name of the employee on the TimeTracking's job, or an empty string if
	 * there is none or it cannot be read.
	 */
	protected String getEmployeeName( Document timeTracking ) {

		String employeeName = "";
		Document employee = null;

		String jobKey = timeTracking.stringValue( "Job" );
		// The cache is keyed by the Job string and kept for the life of the view, across
		// reinstalls. Only found names are stored, so jobs without an employee are looked up each
		// time.
		if( employeeForTimeTracking.containsKey( jobKey ) ) {
			// Entry contained
			employeeName = (String) employeeForTimeTracking.get( jobKey );
		}
		else {
			// Value must be read from job first

			Value temp = null;
			TimeTracking ttUtil = new TimeTracking( timeTracking );
			Document job = null;
			job = ttUtil.getJob();
			if( job != null ) {
				temp = job.getValue( "Employee" );
			}

			if( temp == null || temp.isNull() ) {
				// No employee associated
			}
			else {
				try {
					employee = application.getDocument( temp.documentLinkValue() );
				}
				catch( AccessException ex ) {
					// Access or missing-data errors are reported, and the name stays empty.
					application.handleException( ex );
				}
				catch( DataNotFoundException ex ) {
					application.handleException( ex );
				}

				if( employee != null ) {
					employeeName = employee.getDisplayName(false);
					employeeForTimeTracking.put( jobKey, employeeName );
				}
			}
		}

		return employeeName;
	}

	/**
	 * Returns the Job document of the TimeTracking, reading it once per Job string.
	 */
	protected Document getJob( Document timeTracking, Hashtable jobForTimeTracking ) {

		Document job = null;

		String jobKey = timeTracking.stringValue( "Job" );
		// The cache is passed in by installSingle, so it lasts for one build of the view only.
		if( jobForTimeTracking.containsKey( jobKey ) ) {
			// Entry contained
			job = (Document) jobForTimeTracking.get( jobKey );
		}
		else {
			// Value must be read from job first

			Value temp = null;
			TimeTracking ttUtil = new TimeTracking( timeTracking );
			job = ttUtil.getJob();
			if( job != null ) jobForTimeTracking.put( jobKey, job );
		}

		return job;
	}
	
}
