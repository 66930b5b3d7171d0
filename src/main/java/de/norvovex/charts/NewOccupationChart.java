/*
 * Builds an occupation report for employees over a date range: each employee gets a spreadsheet
 * with one row per time-tracking entry and per working-time record, showing job hours, estimated
 * hours, actual hours and the difference, plus an optional sheet of surcharge hours. evaluate()
 * reads the chart settings and calls getSourceDataSorted, which builds a table keyed by employee
 * link, then by date string, holding a two-slot Vector array (slot 0 tracking entries, slot 1
 * working-time records). The per-employee evaluate creates both sheets and walks the range day by
 * day, calling the per-day evaluate, which appends rows and returns that day's hours. finish then
 * writes the surcharge summaries and total rows, and format prints the summary sheets before the
 * employee sheets. The fields lastCalendarWeek, jobLookUp and surchargesForEmployee carry state
 * between these calls, so data loading must come before any day rows are written.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.Cell;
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
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Occupation chart; the chart engine drives it through evaluate, finish and format, and
 * registerChart publishes it.
 */
public class NewOccupationChart extends AbstractProjectileChart implements TimeTrackerConstants {

	/**
	 * Set to true by the application constructor and cleared by setPerformingSource or the
	 * IgnoreAccessRights setting. When true, employees whose access level is below 2 are skipped.
	 * The inverse of this flag is passed to setAccessControl on every query in
	 * getSourceDataSorted.
	 */
	private boolean requireEmployeeAccess;
	/**
	 * Set only when the default layout includes the TopProject column. No code in this class sets
	 * it back to false, so once set it stays true for the rest of this instance.
	 */
	protected boolean useTopProject;
	/**
	 * Read from the Chart_Occupation customization by both addColumns and evaluate(). Its value
	 * decides which columns exist and whether surcharge hours are counted.
	 */
	protected boolean withSurcharges;
	/**
	 * When true, addColumns uses a different column layout, and overtime above the daily estimate
	 * is classified into surcharge buckets.
	 */
	protected boolean overTimeAsTracked;
	/**
	 * When true, a Present record gets its own row even on days that also have tracking entries.
	 */
	protected boolean showPresenceAndProjectTime;
	/**
	 * Largest number of expressions grouped into one query. For example, with a limit of 100, 230
	 * employees are queried in packages of 100, 100 and 30. With a limit of 0 the size never
	 * matches after an add, so everything ends up in the final package.
	 */
	int maxPackageSize;
	/**
	 * The five percentages come from the global config and default to 0.0 when the config or the
	 * value is missing. They appear as text such as "(25.0%)", both in the Surcharges column and
	 * in the summary labels.
	 */
	protected double surchargeNight;
	protected double surchargeSaturday;
	protected double surchargeSunday;
	protected double surchargeHoliday;
	protected double surchargeSpecial;
	/**
	 * The range comes from the Start and End parameters. The day loop includes both ends.
	 */
	protected DateTime allStart;
	protected DateTime allEnd;

	/**
	 * Leaves every field at its Java default, so requireEmployeeAccess starts out false here.
	 */
	public NewOccupationChart() {
	}

	/**
	 * Passes the chart name to the superclass and turns on the per-employee access check by
	 * default.
	 */
	public NewOccupationChart( Application application ) {
		super( application, "NewOccupationChart" );
		requireEmployeeAccess = true;
	}

	@Override
	public void setPerformingSource( String source ) {
		if ( source != null && source.equals( "TimeTracker" ) ) {
			requireEmployeeAccess = false;
		}
	}

	/**
	 * Week number of the last day written by this instance. When the next day falls in a different
	 * week, one row is left blank. Starting at -1 matches no week, so the first day written always
	 * begins after a skipped row.
	 */
	protected int lastCalendarWeek = -1;
	/**
	 * Maps an employee link to a double[7] of hours: 0 without surcharge, 1 overtime at the night
	 * rate, 2 Saturday, 3 Sunday, 4 holiday, 5 special time, 6 vacation. It stays null unless
	 * WithSurcharges or OverTimeAsTracked is set, and in that case finish writes no summary
	 * sheets.
	 */
	protected Hashtable surchargesForEmployee;
	/**
	 * Maps a job's "Job" string to its job document. getSourceDataSorted fills it, and the per-day
	 * evaluate uses it to resolve tracking entries. Entries whose job is not in the map get no
	 * row.
	 */
	protected Hashtable jobLookUp; // Merker für spätere Auswertung

	/**
	 * Defines the columns for the sheet named by the employee caption and for its "sumSheet"
	 * companion. Each addColumn call takes the next index x, so the order of the calls is the
	 * left-to-right column order. The method also resets the three display flags from the
	 * customization before choosing a layout.
	 */
	protected void addColumns( String employee ) {
		int x = 0;
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// Einstellung ermitteln, ob Zuschläge auch angezeigt werden sollen
		withSurcharges = false;
		overTimeAsTracked = false;
		showPresenceAndProjectTime = false;
		Document chartConfig = projectile.getCustomization( "Chart_Occupation" );
		if ( chartConfig != null ) {
			if ( chartConfig.hasValue( "WithSurcharges" ) && chartConfig.booleanValue( "WithSurcharges" ) )
				withSurcharges = true;
			if ( chartConfig.hasValue( "OverTimeAsTracked" ) && chartConfig.booleanValue( "OverTimeAsTracked" ) )
				overTimeAsTracked = true;
			if ( chartConfig.hasValue( "ShowPresenceAndProjectTime" ) && chartConfig.booleanValue( "ShowPresenceAndProjectTime" ) )
				showPresenceAndProjectTime = true;
		}

		// A non-empty custom field order takes precedence. In that case the
		// OccupationChart_WithTimes and ShowTopProjectInChart settings are not consulted at all.
		if ( chartConfig != null && chartConfig.hasValue( "Chart_Occupation_FieldOrder" ) && chartConfig.collectionValue( "Chart_Occupation_FieldOrder" ).size() > 0 ) {
			Collection fields = chartConfig.collectionValue( "Chart_Occupation_FieldOrder" );

			for ( int i = 0; i < fields.size(); i++ ) {
				// The five text fields use a template format. The four [Pd] fields hold day
				// fractions and use DoubleFormat. Any other name, such as an [h] field, gets
				// DurationFormat.
				if ( fields.get( i ).stringValue().equals( "Date" ) || fields.get( i ).stringValue().equals( "Times" ) || fields.get( i ).stringValue().equals( "Job" ) || fields.get( i ).stringValue().equals( "TopProject" ) || fields.get( i ).stringValue().equals( "Project" ) ) {
					addColumn( employee, x++, fields.get( i ).stringValue(), new TemplateBasedValueFormat() );
				} else if ( fields.get( i ).stringValue().equals( "JobTime[Pd]" ) || fields.get( i ).stringValue().equals( "WorkingTime[Pd]" ) || fields.get( i ).stringValue().equals( "EstimatedWorkingTime[Pd]" ) || fields.get( i ).stringValue().equals( "Difference[Pd]" ) ) {
					addColumn( employee, x++, fields.get( i ).stringValue(), new DoubleFormat() );
				} else {
					addColumn( employee, x++, fields.get( i ).stringValue(), new DurationFormat( application ) );
				}
			}
		} else {
			// Default layout: Date, then optionally Times, then either TopProject or Project, then
			// the job and time columns.
			addColumn( employee, x++, "Date", new TemplateBasedValueFormat() );
			if ( chartConfig != null && chartConfig.hasValue( "OccupationChart_WithTimes" ) && chartConfig.booleanValue( "OccupationChart_WithTimes" ) )
				addColumn( employee, x++, "Times", new TemplateBasedValueFormat() );

			if ( chartConfig != null && chartConfig.hasValue( "ShowTopProjectInChart" ) && chartConfig.booleanValue( "ShowTopProjectInChart" ) ) {
				// Hauptprojekt angeben
				useTopProject = true;
				addColumn( employee, x++, "TopProject", new TemplateBasedValueFormat() );
			} else {
				// Unterprojekt angeben
				addColumn( employee, x++, "Project", new TemplateBasedValueFormat() );
			}
			// Overtime mode places JobTime[h] before Job and drops JobTime[Pd]. Otherwise the hour
			// column follows Job and the day column follows it.
			if ( overTimeAsTracked ) {
				addColumn( employee, x++, "JobTime[h]", new DurationFormat( application ) );
			}
			addColumn( employee, x++, "Job", new TemplateBasedValueFormat() );
			if ( !overTimeAsTracked ) {
				addColumn( employee, x++, "JobTime[h]", new DurationFormat( application ) );
			}
			if ( !overTimeAsTracked ) {
				addColumn( employee, x++, "JobTime[Pd]", new DoubleFormat() );
			}
			addColumn( employee, x++, "EstimatedWorkingTime[h]", new DurationFormat( application ) );
			addColumn( employee, x++, "WorkingTime[h]", new DurationFormat( application ) );
			addColumn( employee, x++, "Difference[h]", new DurationFormat( application ) );
			if ( withSurcharges )
				addColumn( employee, x++, "Surcharges", new TemplateBasedValueFormat() );

			// The trailing day-fraction columns depend on the mode. Overtime mode keeps only
			// EstimatedWorkingTime[Pd]. Otherwise WorkingTime[Pd] and Difference[Pd] are added.
			if ( overTimeAsTracked ) {
				addColumn( employee, x++, "EstimatedWorkingTime[Pd]", new DoubleFormat() );
			}
			if ( !overTimeAsTracked ) {
				addColumn( employee, x++, "WorkingTime[Pd]", new DoubleFormat() );
				addColumn( employee, x++, "Difference[Pd]", new DoubleFormat() );
			}
		}
		// Column numbering restarts because the summary sheet has its own two columns, Total and
		// Hours.
		x = 0;
		addColumn( "sumSheet" + employee, x++, "Total", new TemplateBasedValueFormat() );
		addColumn( "sumSheet" + employee, x++, "Hours", new DurationFormat( application ) );
	}

	@Override
	public boolean evaluate( Document parameters, ChartResult result ) {
		return evaluate();

	}

	/**
	 * Top-level run: it loads the data, reads the surcharge settings, evaluates each employee in
	 * turn and finally calls finish.
	 */
	public boolean evaluate() {
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		maxPackageSize = projectile.getMaxQueryExpressions();
		// The day loop uses these date values, while getSourceDataSorted reads the same parameters
		// with dateTimeValue for its query bounds.
		allStart = parameters.dateValue( "Start" );
		allEnd = parameters.dateValue( "End" );

		SpreadSheet s = spreadSheet;
                s.setWorksheetProperty("BORDER", "1");


		// Data is loaded before IgnoreAccessRights is read further down. The load queries
		// therefore see requireEmployeeAccess as it stood before that setting is applied; the
		// setting then only affects the per-employee access check.
		Hashtable sorted = getSourceDataSorted( parameters );
		// Cleared so totals from an earlier run on this instance are not carried over. Only the
		// two options below create a new table.
		surchargesForEmployee = null;

		Document chartConfig = projectile.getCustomization( "Chart_Occupation" );
		// With WithSurcharges on, all five percentages are reloaded. Any that are missing fall
		// back to 0.0.
		if ( chartConfig != null && chartConfig.hasValue( "WithSurcharges" ) && chartConfig.booleanValue( "WithSurcharges" ) ) {
			// Ermittle Zuschläge...
			withSurcharges = true;
			surchargesForEmployee = new Hashtable();
			Document config = projectile.getConfig();
			surchargeNight = 0.0;
			surchargeSaturday = 0.0;
			surchargeSunday = 0.0;
			surchargeHoliday = 0.0;
			surchargeSpecial = 0.0;
			if ( config != null ) {
				Value night = config.getValue( "SurchargeNight" );
				Value saturday = config.getValue( "SurchargeSaturday" );
				Value sunday = config.getValue( "SurchargeSunday" );
				Value holiday = config.getValue( "SurchargeHoliday" );
				Value special = config.getValue( "SurchargeSpecialTime" );

				if ( night != null && !night.isNull() )
					surchargeNight = night.doubleValue();
				if ( saturday != null && !saturday.isNull() )
					surchargeSaturday = saturday.doubleValue();
				if ( sunday != null && !sunday.isNull() )
					surchargeSunday = sunday.doubleValue();
				if ( holiday
					  != null && !holiday.isNull() )
					surchargeHoliday = holiday.doubleValue();
				if ( special != null && !special.isNull() )
					surchargeSpecial = special.doubleValue();
			}
		} else {
			withSurcharges = false;
		}

		// Mehrarbeit lt. Zeiterfassung...
		if ( chartConfig != null && chartConfig.hasValue( "OverTimeAsTracked" ) && chartConfig.booleanValue( "OverTimeAsTracked" ) ) {
			// If both options are on, this replaces the table created above. That table is still
			// empty at this point, so nothing is lost. surchargeSpecial is not touched here and
			// keeps the value set above.
			overTimeAsTracked = true;
			surchargesForEmployee = new Hashtable();
			Document config = projectile.getConfig();
			surchargeNight = 0.0;
			surchargeSaturday = 0.0;
			surchargeSunday = 0.0;
			surchargeHoliday = 0.0;
			if ( config != null ) {
				Value night = config.getValue( "SurchargeNight" );
				Value saturday = config.getValue( "SurchargeSaturday" );
				Value sunday = config.getValue( "SurchargeSunday" );
				Value holiday = config.getValue( "SurchargeHoliday" );

				if ( night != null && !night.isNull() )
					surchargeNight = night.doubleValue();
				if ( saturday != null && !saturday.isNull() )
					surchargeSaturday = saturday.doubleValue();
				if ( sunday != null && !sunday.isNull() )
					surchargeSunday = sunday.doubleValue();
				if ( holiday
					  != null && !holiday.isNull() )
					surchargeHoliday = holiday.doubleValue();
			}
		} else {
			overTimeAsTracked = false;
		}
		// This only relaxes the access check; a false value does not turn it back on.
		if ( chartConfig != null && chartConfig.hasValue( "IgnoreAccessRights" ) && chartConfig.booleanValue( "IgnoreAccessRights" ) ) {
			requireEmployeeAccess = false;
		}

		// "default" is the starting sheet. finish and format skip it by name.
		s.selectWorksheet( "default" );

		// Hashtable enumeration order is unspecified, so sheets are created in no particular
		// order. format sorts them by name before printing.
		Enumeration employees = sorted.keys();

		while ( employees.hasMoreElements() ) {
			DocumentLink employeeLink = (DocumentLink) employees.nextElement();
			Hashtable employeeData = (Hashtable) sorted.get( employeeLink );

			evaluate( employeeLink, employeeData, s );
		}


		// Must run after every employee is evaluated, because it reads the accumulated surcharge
		// table and the final row of each sheet.
		finish( s );

		return true;
	}

	/**
	 * Renders one employee. An AccessException skips the employee silently. A DatastoreException
	 * is reported and then the employee is skipped. The result is the employee's sheets with a
	 * total WorkingTime row appended.
	 */
	protected void evaluate( DocumentLink employeeLink, Hashtable employeeData, SpreadSheet sheet ) {
		Document employee = null;

		try {
			employee = application.getDocument( employeeLink );

			if ( requireEmployeeAccess && employee.getAccess() < 2 ) {
				return;
			}
		} catch ( AccessException e ) {
			return;
		} catch ( DatastoreException e ) {
			application.handleException( e );
			return;
		}


		double employeeTime = 0.0;

		// Both sheets are named after the employee caption. Headers are generated once for each
		// sheet, right after that sheet is selected.
		addColumns( application.getCaption( employeeLink, false ) );
		sheet.selectWorksheet( application.getCaption( employeeLink, false ) );
		generateColumnHeaders();

		/** erzeugen Übersichtsblatt für Employee*/
		sheet.selectWorksheet( "sumSheet" + application.getCaption( employeeLink, false ) );
		generateColumnHeaders();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		// The calendar is chosen by the employee's "Filiale" value. Its daily working hours are
		// the divisor for every [Pd] value; for example, 6 h on an 8 h branch day gives 0.75.
		Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
		double workingHoursDayBranch = calendar.getWorkingHoursDay();

		Employee employeeUtil = projectile.createEmployee( employee );

		// Works on a copy so that advancing the date does not change allStart.
		DateTime currentDate = new DateTime( allStart );

		// The per-day method is called for every date in the range, even when there is no data for
		// it, so empty working days still show their shortfall.
		while ( currentDate.compare( allEnd ) <= 0 ) {
			double estimatedWorkingTimeDay = 0.0;

			try {
				// On failure the estimate stays 0.0. The per-day method fetches the estimate again
				// itself, replacing this argument.
				estimatedWorkingTimeDay = employeeUtil.getEstimatedWorkingTime( currentDate );
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}

			employeeTime += evaluate( employeeUtil, employeeLink, employeeData, sheet, currentDate, estimatedWorkingTimeDay, workingHoursDayBranch, calendar );
			currentDate.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}

		// The per-day method leaves the employee sheet selected, so this is the row after its last
		// used row. createSum later targets getMaxY() on the same sheet, which is this total row.
		int lines = sheet.getMaxY() + 1;

		setFieldValue( "WorkingTime[h]", lines, employeeTime );

		// The guard skips the day-fraction total when the branch day has zero hours.
		if ( workingHoursDayBranch > 0.0 )
			setFieldValue( "WorkingTime[Pd]", lines, employeeTime / workingHoursDayBranch );
	}

	/**
	 * Writes one day's rows in this order: tracking entries, then the Present record, then every
	 * other working-time record. It returns the day's counted hours: the free-time period hours
	 * plus the hours of the working periods. The estimate and difference columns go on a single
	 * chosen row per day.
	 */
	protected double evaluate( Employee employeeUtil, DocumentLink employeeLink, Hashtable employeeData,
			SpreadSheet sheet, DateTime date, double workingTimeDayEmployee, double workingTimeDayBranch, Calendar calendar ) {
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		boolean isNoUnionContract = false;

		try {
			// For non-contract days the estimate and difference columns stay empty. If the lookup
			// fails, the error is logged and the day is treated as a contract day.
			isNoUnionContract = !employeeUtil.isUnionContract( date );
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}

		Document config = projectile.getCustomization( "Projectile" );


		try {
			// Replaces the value passed in. If the fetch fails, the caller's value is kept.
			workingTimeDayEmployee = employeeUtil.getEstimatedWorkingTime( date );
		} catch ( DatastoreException ex ) {
			application.handleException( ex );
		}
		boolean projectTimeIsWorkingTime = false;

		// When on, tracked project time counts as working time, and the first Present record of
		// the day is dropped.
		if ( config != null && config.hasValue( "ProjectTimeIsWorkingTime" ) && config.booleanValue( "ProjectTimeIsWorkingTime" ) )
			projectTimeIsWorkingTime = true;

		TimePeriods totalWorkingTimes = new TimePeriods();
		double totalFreeTimes = 0.0;
		Vector timeTracking = null;
		Vector workingTimes = null;
		// The key must match the Date string that getSourceDataSorted used when it stored the
		// records. If the formats differ, the day looks empty.
		Vector[] dateData = (Vector[]) employeeData.get( date.getDateString() );

		if ( dateData != null ) {
			// Either slot can be null when only the other kind of record exists for the day; the
			// checks below replace null with an empty Vector.
			timeTracking = dateData[ 0 ];
			workingTimes = dateData[ 1 ];

		} else {
			timeTracking = new Vector();
			workingTimes = new Vector();
		}


		if ( timeTracking == null )
			timeTracking = new Vector();
		if ( workingTimes == null )
			workingTimes = new Vector();


		if ( projectTimeIsWorkingTime ) {
			// Removes only the first Present record. The removal changes the Vector cached in
			// employeeData itself.
			for ( int i = 0; i < workingTimes.size(); i++ ) {
				Document workingTime = (Document) workingTimes.elementAt( i );
				if ( workingTime.stringValue( "Presence" ).equals( "Present" ) ) {
					workingTimes.remove( i );
					break;
				}
			}
		}


		Document presence = null;

		// No break, so if several Present records exist, the last one is kept.
		for ( int i = 0; i < workingTimes.size(); i++ ) {
			Document workingTime = (Document) workingTimes.elementAt( i );

			if ( workingTime.stringValue( "Presence" ).equals( "Present" ) )
				presence = workingTime;

		}
		String spareTimeCompensationString = projectile.getSpareTimeCompensation();
		Document spareTimeCompensation = null;

		// The configured compensation record is taken out of the list, so it never gets a row of
		// its own. It is only shown as the Job caption on a day with no other records.
		if ( spareTimeCompensationString != null ) {
			for ( int i = 0; i < workingTimes.size(); i++ ) {
				Document workingTime = (Document) workingTimes.elementAt( i );

				if ( workingTime.stringValue( "Presence" ).equals( spareTimeCompensationString ) ) {
					spareTimeCompensation = workingTime;
					workingTimes.remove( i );
					break;
				}
			}
		}

		sheet.selectWorksheet( application.getCaption( employeeLink, false ) );
		// getMaxY() is the last used row, so adding one gives the first free row.
		int row = sheet.getMaxY() + 1;  // + 1 wegen Header

		// Woche geändert -> Zeile überspringen
		int thisCalendarWeek = date.get( java.util.Calendar.WEEK_OF_YEAR );

		// A change of week advances the row once more, leaving a blank row between weeks.
		if ( thisCalendarWeek != lastCalendarWeek )
			row++;

		boolean isNoWorkingDay = false;
		boolean isEmptyHoliday = false;

		// Days with no working-time records. On a weekend with no tracking either, the date is
		// suppressed. On a weekday with no tracking, a calendar code other than 2 writes zero work
		// and a negative difference. For example, with an 8 h estimate and an 8 h branch day,
		// Difference is -8 h and -1.0 Pd. Code 2 instead blanks the date.
		if ( workingTimes.size() < 1 // kein Arbeitstag, nicht gearbeitet -> überspringen
				) {
			if ( date.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY || date.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY ) {
				// wichtig für Kein Rahmenvertrag
				if ( timeTracking.size() < 1 )
					isNoWorkingDay = true;
			} else if ( timeTracking.size() < 1 ) {
				if ( calendar.isWorkingDay( date ) != 2 ) {
					setFieldValue( "WorkingTime[h]", row, 0.0 );
					setFieldValue( "WorkingTime[Pd]", row, 0.0 );

					if ( !isNoUnionContract ) {
						setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
						setFieldValue( "EstimatedWorkingTime[Pd]", row, workingTimeDayEmployee / workingTimeDayBranch );
					}

					if ( !isNoUnionContract ) {
						setFieldValue( "Difference[h]", row, 0.0 - workingTimeDayEmployee );
						setFieldValue( "Difference[Pd]", row, ( 0.0 - workingTimeDayEmployee ) / workingTimeDayBranch );
					}
				} else {
					isEmptyHoliday = true;
				}
			}
		}

		if ( !isNoWorkingDay ) {
			// The date is formatted through a Value built with format code 4.
			setFieldValue( "Date", row, new Value( date, (byte) 4 ).stringValue() );
		}

		if ( isEmptyHoliday ) {
			// Overwrites the date just written with spaces, so the row stays in use but shows no
			// date.
			setFieldValue( "Date", row, "     " );
		}

		// Shown only when the compensation record was the day's sole record.
		if ( timeTracking.size() == 0 && workingTimes.size() == 0 && spareTimeCompensation != null ) {
			setFieldValue( "Job", row, application.getCaption( "Value.Presence", spareTimeCompensationString ) );
		}

		// Each tracking entry whose job is known gets its own row and advances the row. Entries
		// with unknown jobs write nothing.
		for ( int i = 0; i < timeTracking.size(); i++ ) {
			Document tracking = (Document) timeTracking.elementAt( i );
			Document job = (Document) jobLookUp.get( tracking.stringValue( "Job" ) );

			if ( job != null ) {
				String timesStatement = " ";

				// A Times value is shown only if it contains "-". Otherwise, and when it is null,
				// a single space is shown.
				if ( !tracking.getValue( "Times" ).isNull() ) {
					timesStatement = tracking.stringValue( "Times" );

					if ( timesStatement.indexOf( "-" ) < 0 ) {
						timesStatement = " ";
					}
				}

				setFieldValue( "Times", row, timesStatement );

				if ( !job.getValue( "Project" ).isNull() ) {
					setFieldValue( "Project", row, application.getCaption( job.documentLinkValue( "Project" ), false ) );

					// The top project is found by following ParentProject links.
					if ( useTopProject ) {
						Document top = getTopProject( job.documentLinkValue( "Project" ) );

						if ( top != null ) {
							setFieldValue( "TopProject", row, top.getDisplayName( false ) );
						}
					}
				}

				setFieldValue( "Job", row, job.getDisplayName( false ) );

				double time = tracking.doubleValue( "Time" );

				setFieldValue( "JobTime[h]", row, time );

				if ( !overTimeAsTracked ) {
					// Each row shows only its own entry. For example, with an 8 h branch day and
					// entries of 2 h and 3 h, the rows show 0.25 and 0.375.
					setFieldValue( "JobTime[Pd]", row, time / workingTimeDayBranch );
				}

				// In this mode the tracked hours also count toward the day's total through
				// totalFreeTimes.
				if ( projectTimeIsWorkingTime ) {
					setFieldValue( "WorkingTime[h]", row, time );
					setFieldValue( "WorkingTime[Pd]", row, time / workingTimeDayBranch );
					totalFreeTimes += time;
				}

				// On the last tracking row of a day without working-time records, the estimate and
				// difference are written. No periods exist yet at this point, so the difference is
				// totalFreeTimes minus the estimate. For example, with project time counted,
				// entries of 3 h and 4 h against an 8 h estimate give -1 h, or -0.125 Pd on an 8 h
				// branch day.
				if ( ( i == timeTracking.size() - 1 ) // letzter Zeiterfassungseintrag
						&& workingTimes.size() == 0 ) // Keine Anwesenheit
				{
					if ( calendar.isWorkingDay( date ) != 2 ) {
						if ( !isNoUnionContract ) {
							setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
							setFieldValue( "EstimatedWorkingTime[Pd]", row, workingTimeDayEmployee / workingTimeDayBranch );
						}

						if ( !isNoUnionContract ) {
							setFieldValue( "Difference[h]", row, totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee );
							setFieldValue( "Difference[Pd]", row, ( totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee ) / workingTimeDayBranch );
						}

						// Without project time as working time, tracked hours are not working
						// time, so the row shows 0.
						if ( !projectTimeIsWorkingTime ) {
							setFieldValue( "WorkingTime[h]", row, 0.0 );
							setFieldValue( "WorkingTime[Pd]", row, 0.0 );
						}
					} else {
						if ( !isNoUnionContract ) {
							setFieldValue( "EstimatedWorkingTime[h]", row, 0.0 );
							setFieldValue( "EstimatedWorkingTime[Pd]", row, 0.0 );
						}

						if ( !isNoUnionContract ) {
							setFieldValue( "Difference[h]", row, totalFreeTimes + totalWorkingTimes.getTimeInHours() );
							setFieldValue( "Difference[Pd]", row, ( totalFreeTimes + totalWorkingTimes.getTimeInHours() ) / workingTimeDayBranch );
						}

						if ( !projectTimeIsWorkingTime ) {
							setFieldValue( "WorkingTime[h]", row, 0.0 );
							setFieldValue( "WorkingTime[Pd]", row, 0.0 );
						}
					}
				}

				row++;
			}
		}

		// Presence row. If tracking rows exist and the combined display is off, row-- puts the
		// presence values on the last tracking row. The row++ at the end then restores the
		// position.
		if ( presence != null && !projectTimeIsWorkingTime ) {
			if ( !showPresenceAndProjectTime ) {
				if ( timeTracking.size() != 0 ) {
					row--;
				} else {
					setFieldValue( "Job", row, application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) ) );
					setFieldValue( "Times", row, presence.stringValue( "Times" ) );
				}
			} else {
				setFieldValue( "Job", row, application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) ) );
				setFieldValue( "Times", row, presence.stringValue( "Times" ) );
			}

			setFieldValue( "WorkingTime[h]", row, presence.doubleValue( "Duration" ) );
			setFieldValue( "WorkingTime[Pd]", row, presence.doubleValue( "Duration" ) / workingTimeDayBranch );

			// Modes 1 and 2 add their hours straight to totalFreeTimes. Every other mode is
			// collected in totalWorkingTimes, whose hours are later read with getTimeInHours.
			WorkingTime wtUtil = new WorkingTime( presence );

			for ( int i = 0; i < wtUtil.getPeriodCount(); i++ ) {
				DependentTimePeriod currentPeriod = wtUtil.getDependentPeriod( i );

				if ( currentPeriod.getMode() == 1 ) {
					totalFreeTimes += currentPeriod.getHours();
				} else if ( currentPeriod.getMode() == 2 ) {
					totalFreeTimes += currentPeriod.getHours();
				} else {
					totalWorkingTimes.add( wtUtil.getDependentPeriod( i ) );
				}
			}

			// When Present is the only record, its row carries the estimate and difference.
			// Otherwise printEstimatedTime chooses another row below.
			if ( workingTimes.size() == 1 ) {
				if ( calendar.isWorkingDay( date ) != 2 ) {
					if ( !isNoUnionContract ) {
						setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
						setFieldValue( "EstimatedWorkingTime[Pd]", row, workingTimeDayEmployee / workingTimeDayBranch );
					}

					if ( !isNoUnionContract ) {
						setFieldValue( "Difference[h]", row, totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee );
						setFieldValue( "Difference[Pd]", row, ( totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee ) / workingTimeDayBranch );
					}
				} else {
					if ( !isNoUnionContract ) {
						setFieldValue( "EstimatedWorkingTime[h]", row, 0.0 );
						setFieldValue( "EstimatedWorkingTime[Pd]", row, 0.0 );
						setFieldValue( "Difference[h]", row, totalWorkingTimes.getTimeInHours() + totalFreeTimes );
						setFieldValue( "Difference[Pd]", row, ( totalFreeTimes + totalWorkingTimes.getTimeInHours() ) / workingTimeDayBranch );
					}
				}
			}

			row++;
		}

		boolean hadPresence = false; // Anwesenheit bereits verarbeitet
		// Loops over every remaining record, including Present. hadPresence records whether
		// Present has already been passed, which decides which record is treated as the last
		// non-Present one.
		for ( int i = 0; i < workingTimes.size(); i++ ) {
			Document workingTime = (Document) workingTimes.elementAt( i );

			/** array für Zuschläge erzeugen*/
			double hoursWithoutSurcharge = 0.0;
			double hoursNight = 0.0;
			double hoursSaturday = 0.0;
			double hoursSunday = 0.0;
			double hoursHoliday = 0.0;
			double hoursSpecial = 0.0;
			double hoursVacation = 0.0;

			// Starts at zero. If the employee already has an array in the table, that array is
			// used instead, so the += steps below update the stored totals directly.
			double[] surchargesArray = new double[ 7 ];

			for ( int j = 0; j < 7; j++ ) {
				surchargesArray[ j ] = 0.0;
			}
			double[] array = new double[ 6 ];

			DateTime workDate = null;
			double surcharge = -1.0;
			boolean saturday = false;
			boolean sunday = false;
			boolean holiday = false;

			// Day flags come from the record's own Date field, not from the loop date. A holiday
			// is counted when isHoliday returns 2.
			if ( ( withSurcharges || overTimeAsTracked ) && surchargesForEmployee != null ) {
				array = (double[]) surchargesForEmployee.get( employeeLink );

				if ( array != null )
					surchargesArray = array;

				if ( workingTime.getValue( "Date" ) != null && !workingTime.getValue( "Date" ).isNull() ) {
					workDate = new DateTime( workingTime.dateValue( "Date" ) );

					if ( workDate.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY )
						sunday = true;

					if ( workDate.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY )
						saturday = true;

					byte holidayType = calendar.isHoliday( workDate );

					if ( holidayType == 2 )
						holiday = true;
				}
			}


			// Classifies the record for the surcharge summary. OverTime uses the night rate.
			// SpecialTime adds the rate of every matching day kind; for example, a Sunday that is
			// also a holiday gets surchargeSunday + surchargeHoliday, and its hours are counted in
			// both buckets. A plain weekday uses the special rate. Holyday counts as vacation, and
			// any other record counts as hours without surcharge.
			if ( withSurcharges ) {
				sheet.selectWorksheet( application.getCaption( employeeLink, false ) );

				if ( workingTime.stringValue( "Presence" ).equals( "OverTime" ) ) {
					surcharge = surchargeNight;
					hoursNight += workingTime.doubleValue( "Duration" );
				} else if ( workingTime.stringValue( "Presence" ).equals( "SpecialTime" ) ) {
					surcharge = 0.0;
					if ( sunday ) {
						surcharge += surchargeSunday;
						hoursSunday += workingTime.doubleValue( "Duration" );
					}

					if ( holiday ) {
						surcharge += surchargeHoliday;
						hoursHoliday += workingTime.doubleValue( "Duration" );
					}

					if ( saturday ) {
						surcharge += surchargeSaturday;
						hoursSaturday += workingTime.doubleValue( "Duration" );
					}

					if ( !sunday && !saturday && !holiday ) {
						surcharge += surchargeSpecial;
						hoursSpecial += workingTime.doubleValue( "Duration" );
					}
				} else if ( workingTime.stringValue( "Presence" ).equals( "Holyday" ) ) {
					hoursVacation += workingTime.doubleValue( "Duration" );
				} else {
					hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );
				}

				// surcharge stays -1.0 for vacation and unsurcharged records, so no percentage is
				// written for them. The percentage goes on the current row when there are no
				// tracking rows, and on the row above otherwise.
				if ( surcharge > -1.0 ) {
					Value v = new Value( surcharge );

					if ( timeTracking.size() < 1 ) {
						setFieldValue( "Surcharges", row, v.stringValue() + "%" );
					} else {
						setFieldValue( "Surcharges", row - 1, v.stringValue() + "%" );
					}
				}

				surchargesArray[ 0 ] += hoursWithoutSurcharge;
				surchargesArray[ 1 ] += hoursNight;
				surchargesArray[ 2 ] += hoursSaturday;
				surchargesArray[ 3 ] += hoursSunday;
				surchargesArray[ 4 ] += hoursHoliday;
				surchargesArray[ 5 ] += hoursSpecial;
				surchargesArray[ 6 ] += hoursVacation;

				surchargesForEmployee.put( employeeLink, surchargesArray );
				// Resets the local counters added above, so the overtime block below adds only its
				// own hours.
				hoursWithoutSurcharge = hoursNight = hoursSaturday = hoursSunday = hoursHoliday = hoursVacation = 0.0;
			}

			double actTime = 0.0;

			// Compensation records count as zero hours, as do Travel records when project time is
			// working time.
			if ( !workingTime.stringValue( "Presence" ).equals( "Freizeitausgleich" ) ) {
				actTime = workingTime.doubleValue( "Duration" );
			}

			if ( workingTime.stringValue( "Presence" ).equals( "Travel" ) && projectTimeIsWorkingTime ) {
				actTime = 0;
			}

			// && binds tighter than ||, so this excludes Present, Freizeitausgleich, and Travel
			// only when project time is working time. Present's periods were already counted
			// above, so counting them here would add them twice.
			if ( !( workingTime.stringValue( "Presence" ).equals( "Present" ) || workingTime.stringValue( "Presence" ).equals( "Travel" ) && projectTimeIsWorkingTime || workingTime.stringValue( "Presence" ).equals( "Freizeitausgleich" ) ) ) {
				WorkingTime wtUtil = new WorkingTime( workingTime );
				for ( int j = 0; j < wtUtil.getPeriodCount(); j++ ) {
					DependentTimePeriod currentPeriod = wtUtil.getDependentPeriod( j );
					if ( currentPeriod.getMode() == 1 ) {
						totalFreeTimes += currentPeriod.getHours();
					} else if ( currentPeriod.getMode() == 2 ) {
						totalFreeTimes += currentPeriod.getHours();
					} else {
						totalWorkingTimes.add( wtUtil.getDependentPeriod( j ) );
					}
				}
			}

			// Overtime is the running day total minus the estimate (on code-2 days, the whole
			// total), so it grows as records are processed. On a plain weekday only the overtime
			// part goes to the night bucket. For example, an 8 h estimate and one 10 h record give
			// overtime 2 h: 2 h go to the night bucket and 8 h to without surcharge. On weekends
			// and holidays the whole duration goes to that day's bucket.
			if ( overTimeAsTracked ) {
				sheet.selectWorksheet( application.getCaption( employeeLink, false ) );
				double overTime = 0.0;

				if ( calendar.isWorkingDay( date ) != 2 ) {
					overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee;
				} else {
					overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours();
				}

				if ( overTime > 0.0 ) {
					if ( sunday ) {
						surcharge = surchargeSunday;
						hoursSunday += workingTime.doubleValue( "Duration" );
					}

					if ( holiday ) {
						surcharge = surchargeHoliday;
						hoursHoliday += workingTime.doubleValue( "Duration" );
					}

					// When several day flags are set, the checks run Sunday, holiday, Saturday, so
					// the last matching rate (Saturday) wins.
					if ( saturday ) {
						surcharge = surchargeSaturday;
						hoursSaturday += workingTime.doubleValue( "Duration" );
					}

					if ( !sunday && !saturday && !holiday ) {
						surcharge = surchargeNight;
						double entryOverTime = Math.min( overTime, workingTime.doubleValue( "Duration" ) );
						hoursNight += entryOverTime;
						hoursWithoutSurcharge += workingTime.doubleValue( "Duration" ) - entryOverTime;
					}
				} else {
					if ( workingTime.stringValue( "Presence" ).equals( "Holyday" ) ) {
						hoursVacation += workingTime.doubleValue( "Duration" );
						hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );
						hoursNight += overTime;
					} else if ( surcharge <= 0 )
						hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );
				}
				if ( surcharge > -1.0 ) {
					Value v = new Value( surcharge );
					setFieldValue( "Surcharges", row - 1, v.stringValue() + "%" );
				}
				surchargesArray[ 0 ] += hoursWithoutSurcharge;
				surchargesArray[ 1 ] += hoursNight;
				surchargesArray[ 2 ] += hoursSaturday;
				surchargesArray[ 3 ] += hoursSunday;
				surchargesArray[ 4 ] += hoursHoliday;
				surchargesArray[ 6 ] += hoursVacation;

				surchargesForEmployee.put( employeeLink, surchargesArray );
			}
			// Present records were already written above, so only the other records get a row
			// here.
			if ( workingTime.stringValue( "Presence" ).equals( "Present" ) ) {
				hadPresence = true;
			} else {
				boolean printEstimatedTime = false;

				// The estimate goes on the last non-Present record. If Present is already behind,
				// that is the last index. If Present is not yet reached, the second-to-last index
				// is used, which is the last non-Present one when Present is last. For example,
				// with [OverTime, Present], index 0 gets the estimate.
				if ( presence != null ) {
					// Anwesenheit UND mind. 1 anderer Eintrag
					// -> nur beim letzten Eintrag ber. Zeit
					if ( hadPresence && i == workingTimes.size() - 1 ) {
						printEstimatedTime = true;
					} else if ( !hadPresence && i == workingTimes.size() - 2 ) {
						printEstimatedTime = true;
					}
				} else {
					if ( i == workingTimes.size() - 1 ) {
						printEstimatedTime = true;
					}
				}

				setFieldValue( "Job", row, application.getCaption( "Value.Presence",
						workingTime.stringValue( "Presence" ) ) );
				setFieldValue( "WorkingTime[h]", row, actTime );
				setFieldValue( "WorkingTime[Pd]", row, actTime / workingTimeDayBranch );

				if ( !projectTimeIsWorkingTime ) {
					setFieldValue( "Times", row, workingTime.stringValue( "Times" ) );
				}

				// Picks the percentage to display using the same day-kind precedence as the
				// classification block above. It goes on the current row when the day has several
				// records, and on the row above otherwise.
				if ( overTimeAsTracked ) {
					sheet.selectWorksheet( "sumSheet" + application.getCaption( employeeLink, false ) );
					sheet.selectWorksheet( application.getCaption( employeeLink, false ) );
					double overTime = 0.0;

					if ( calendar.isWorkingDay( date ) != 2 ) {
						overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee;
					} else {
						overTime = totalFreeTimes + totalWorkingTimes.getTimeInHours();
					}
					if ( overTime > 0.0 ) {
						if ( sunday ) {
							surcharge = surchargeSunday;
						}

						if ( holiday ) {
							surcharge = surchargeHoliday;
						}

						if ( saturday ) {
							surcharge = surchargeSaturday;
						}

						if ( !sunday && !saturday && !holiday ) {
							surcharge = surchargeNight;
						}
					} else {
						if ( workingTime.stringValue( "Presence" ).equals( "Holyday" ) ) {
							hoursVacation += workingTime.doubleValue( "Duration" );
						} else {
							hoursWithoutSurcharge += workingTime.doubleValue( "Duration" );
						}
					}
					if ( surcharge > 0.0 ) {
						Value v = new Value( surcharge );

						if ( workingTimes.size() > 1 ) {
							setFieldValue( "Surcharges", row, v.stringValue() + "%" );
						} else {
							setFieldValue( "Surcharges", row - 1, v.stringValue() + "%" );
						}
					}
				}

				// The estimate and difference are written on the chosen row, except on
				// non-contract days.
				if ( printEstimatedTime && !isNoUnionContract ) {
					if ( calendar.isWorkingDay( date ) != 2 ) {
						setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );

						setFieldValue( "EstimatedWorkingTime[Pd]", row, workingTimeDayEmployee / workingTimeDayBranch );

						setFieldValue( "Difference[h]", row, totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee );

						setFieldValue( "Difference[Pd]", row, ( totalFreeTimes + totalWorkingTimes.getTimeInHours() - workingTimeDayEmployee ) / workingTimeDayBranch );
					} else {
						setFieldValue( "EstimatedWorkingTime[h]", row, 0.0 );
						setFieldValue( "EstimatedWorkingTime[Pd]", row, 0.0 );

						setFieldValue( "Difference[h]", row, totalFreeTimes + totalWorkingTimes.getTimeInHours() );

						setFieldValue( "Difference[Pd]", row, ( totalFreeTimes + totalWorkingTimes.getTimeInHours() ) / workingTimeDayBranch );
					}
				}

				if ( !isNoWorkingDay ) {
					row++;
				}
			}
		}

		// Remembered so the next day can detect a change of week.
		lastCalendarWeek = thisCalendarWeek;
		// The per-employee method adds this to its total, which becomes the WorkingTime[h] total
		// row.
		return totalFreeTimes + totalWorkingTimes.getTimeInHours();
	}

	/**
	 * Prints a bold title and then the surcharge summaries. Each summary is printed only if its
	 * sheet has more than a header row (getMaxY not 0). The employee sheets follow, each sorted
	 * group ordered by the application's descriptive sorting, and the parameter info comes last.
	 */
	public void format( DocumentWriter output ) {
		SpreadSheet sheet = spreadSheet;
		Text title = new Text( this.getTitle() );

		title.setBold( true );
		output.add( title );
		output.add( new DocumentWriter.Space() );
		/** der Übersichtsblätter filtern und Zusammenfassung ausgeben*/
		Collection sumSheetNames = new Collection( application );

		for ( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
			String name = sheet.getWorksheetName( i );

			if ( name.startsWith( "sumSheet" ) ) {
				sumSheetNames.add( new Value( name ) );
			}
		}

		sumSheetNames.sort( application.getDescriptiveSorting() );

		for ( int i = 0; i < sumSheetNames.size(); i++ ) {
			String name = sumSheetNames.get( i ).stringValue();
			sheet.selectWorksheet( name );
                         sheet.setWorksheetProperty( "BORDER", "1" );
			if ( sheet.getMaxY() != 0 ) {
				// Takes the text after the "sumSheet" prefix, builds an Employee link from it, and
				// looks up the caption of that link for the heading.
				String emp = name.substring( name.indexOf( "sumSheet" ) + "sumSheet".length() );
				emp = application.getCaption( new DocumentLink( "." , "Default", "Employee", new Value( emp ) ), false );
				ChartUtils.addWorksheet( this, output, application.getCaption( "Chart", "Surcharges" ) + " " + emp, name );
			}
		}


		// Alle anderen Worksheets ausgeben
		Collection names = new Collection( application );

		for ( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
			String name = sheet.getWorksheetName( i );
			if ( !name.equals( "default" ) && !name.startsWith( "sumSheet" ) ) {
				names.add( new Value( name ) );
			}
		}

		names.sort( application.getDescriptiveSorting() );

		for ( int i = 0; i < names.size(); i++ ) {
			String name = names.get( i ).stringValue();

			sheet.selectWorksheet( name );
                        sheet.setWorksheetProperty( "BORDER", "1" );     
			ChartUtils.addWorksheet( this, output, application.getCaption( "Chart", "Employee" ) + " " + name, name );

			// A page break goes between employee sheets, but not after the last one.
			if ( i < names.size() - 1 )
				output.add( new DocumentWriter.PageBreak() );
		}

		ChartUtils.addDefaultParameterInfo( this, output );
	}

	/**
	 * Writes a summary sheet for each employee in the surcharge table, then the total row on every
	 * employee sheet. An employee whose night, Saturday, Sunday, holiday and special buckets are
	 * all zero is skipped; for example, 16 h of vacation alone produce no summary.
	 */
	public void finish( SpreadSheet sheet ) {
		if ( surchargesForEmployee != null ) {
			// Übersichtsblätter
			Enumeration employees = surchargesForEmployee.keys();

			while ( employees.hasMoreElements() ) {
				DocumentLink emp = (DocumentLink) employees.nextElement();
				/** array für Zuschläge erzeugen*/
				double hoursWithoutSurcharge = 0.0;
				double hoursNight = 0.0;
				double hoursSaturday = 0.0;
				double hoursSunday = 0.0;
				double hoursHoliday = 0.0;
				double hoursSpecial = 0.0;
				double hoursVacation = 0.0;

				double[] array = (double[]) surchargesForEmployee.get( emp );

				if ( array != null ) {
					hoursWithoutSurcharge = array[ 0 ];
					hoursNight = array[ 1 ];
					hoursSaturday = array[ 2 ];
					hoursSunday = array[ 3 ];
					hoursHoliday = array[ 4 ];
					hoursSpecial = array[ 5 ];
					hoursVacation = array[ 6 ];
				}
				boolean hasValues = false;

				if ( hoursNight != 0.0 )
					hasValues = true;

				if ( hoursSaturday != 0.0 )
					hasValues = true;

				if ( hoursSunday != 0.0 )
					hasValues = true;

				if ( hoursHoliday != 0.0 )
					hasValues = true;

				if ( hoursSpecial != 0.0 )
					hasValues = true;

				if ( !hasValues )
					continue;

				sheet.selectWorksheet( "sumSheet" + application.getCaption( emp, false ) );

				// Starts at 1, below the header row generated in the per-employee evaluate.
				int row = 1;

				// The special-time line appears only in WithSurcharges mode, because only that
				// mode fills bucket 5.
				if ( withSurcharges ) {
					setFieldValue( "Total", row, application.getCaption( "Chart", "SpecialTime" ) + " (" + surchargeSpecial + "%)" );
					setFieldValue( "Hours", row++, hoursSpecial );
				}

				setFieldValue( "Total", row, application.getCaption( "Chart", "OverTime" ) + " (" + surchargeNight + "%)" );

				setFieldValue( "Hours", row++, hoursNight );

				setFieldValue( "Total", row, application.getCaption( "Chart", "Saturday" ) + " (" +
						surchargeSaturday + "%)" );

				setFieldValue( "Hours", row++, hoursSaturday );

				setFieldValue( "Total", row, application.getCaption( "Chart", "Sunday" ) + " (" +
						surchargeSunday + "%)" );

				setFieldValue( "Hours", row++, hoursSunday );

				setFieldValue( "Total", row, application.getCaption( "Chart", "Holiday" ) + " (" +
						surchargeHoliday + "%)" );

				setFieldValue( "Hours", row++, hoursHoliday );

				setFieldValue( "Total", row, application.getCaption( "Chart", "WithoutSurcharge" ) );
				setFieldValue( "Hours", row++, hoursWithoutSurcharge );

				// Leaves an empty row so vacation is set apart from the surcharge lines.
				setFieldValue( "Total", row, "" );
				row++;

				setFieldValue( "Total", row, application.getCaption( "Chart", "Vacation" ) );
				setFieldValue( "Hours", row++, hoursVacation );
			}
		}

		// Summen sind schon vorbereitet ...
		for ( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
			String name = sheet.getWorksheetName( i );

			// Only employee sheets get totals; the default sheet and the summary sheets are left
			// alone.
			if ( name.equals( "default" ) || name.startsWith( "sumSheet" ) ) {
				continue;
			}

			sheet.selectWorksheet( name );
			createSum( sheet );
		}
	}

	/**
	 * Adds up the numbers in one column from row 0 through getMaxY(), skipping empty cells. A
	 * field that has no column in the current layout sums to 0.0.
	 */
	protected double generateSum( SpreadSheet sheet, String field ) {
		int column = getColumn( field ) == null ? -1 : getColumn( field ).index;

		if ( column == -1 )
			return 0.0;

		int lines = sheet.getMaxY();

		lines++;

		double sum = 0;

		for ( int i = 0; i < lines; i++ ) {
			Cell cell = sheet.get( column, i );

			if ( cell != null )
				sum += cell.getNumber();
		}

		return sum;
	}

	/**
	 * Writes the column totals into the last used row. When this runs, that row holds only the
	 * WorkingTime totals, so including it in the sums does not count these columns twice.
	 * WorkingTime is not summed here because the per-employee evaluate has already written it.
	 */
	protected void createSum( SpreadSheet sheet ) {
		int lines = sheet.getMaxY();

		double jobTimeSum = generateSum( sheet, "JobTime[h]" );

		setFieldValue( "JobTime[h]", lines, jobTimeSum );

		if ( !overTimeAsTracked ) {
			setFieldValue( "JobTime[Pd]", lines, generateSum( sheet, "JobTime[Pd]" ) );
		}

		double estTimeSum = generateSum( sheet, "EstimatedWorkingTime[h]" );

		setFieldValue( "EstimatedWorkingTime[h]", lines, estTimeSum );

		double diffSum = generateSum( sheet, "Difference[h]" );

		setFieldValue( "Difference[h]", lines, diffSum );

		setFieldValue( "EstimatedWorkingTime[Pd]", lines, generateSum( sheet, "EstimatedWorkingTime[Pd]" ) );

		setFieldValue( "Difference[Pd]", lines, generateSum( sheet, "Difference[Pd]" ) );

		setFieldValue( "Date", lines, application.getCaption( "Chart", "Total" ) );
	}

	/**
	 * Builds the employee → date → [tracking, working times] table. Input links are grouped by
	 * type. Employees come from explicit Employee links, from the employees of Occupation jobs, or
	 * from a cost-center or unit query. allEmployees stays true only when no such filter is given.
	 * Jobs, then tracking entries, then working times are loaded, with the queries batched by
	 * maxPackageSize.
	 */
	private Hashtable getSourceDataSorted( Document parameters ) {
		Hashtable allData = new Hashtable();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		Collection inputData = parameters.collectionValue( "Inputdata" );
		Hashtable documents = new Hashtable();

		for ( int i = 0; i < inputData.size(); i++ ) {
			DocumentLink link = inputData.get( i ).documentLinkValue();
			// One collection per document type, so later steps can fetch the Unit, Employee and
			// Occupation links separately.
			CollectionDocument typeCollection = (CollectionDocument) documents.get( link.getType() );

			if ( typeCollection == null ) {
				typeCollection = new CollectionDocumentImpl( application, "" );
				documents.put( link.getType(), typeCollection );
			}

			typeCollection.addDocumentLink( link );
		}

		// Ermittle Mitarbeiter, ggf. Filtern lt. Kostenstellen etc.
		Query employeeQuery = new Query();

		employeeQuery.setAccessControl( !requireEmployeeAccess );
		employeeQuery.setDocumentType( "Employee" );
		employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		boolean allEmployees = true;

		if ( parameters.hasValue( "CostCenter" ) && parameters.collectionValue( "CostCenter" ).size() != 0 ) {
			allEmployees = false;

			Collection costCenter = parameters.collectionValue( "CostCenter" );

			// A single cost center becomes one plain expression. Several are grouped into one
			// expression built with false.
			if ( costCenter.size() == 1 ) {
				employeeQuery.add( Query.exp( "CostCenter", "=", costCenter.get( 0 ) ) );
			} else {
				QueryExpression[] expressions = new QueryExpression[ costCenter.size() ];

				for ( int i = 0; i < costCenter.size(); i++ ) {
					expressions[ i ] = Query.exp( "CostCenter", "=", costCenter.get( i ) );
				}

				employeeQuery.add( new QueryExpression( false, expressions ) );
			}
		}

		// Selected units are expanded with all their subunits before the unit filter is built; the
		// operator code 8 is used for each unit.
		if ( documents.get( "Unit" ) != null ) {
			CollectionDocument units = (CollectionDocument) documents.get( "Unit" );
			Vector allUnits = new Vector();

			for ( int i = 0; i < units.getDocumentCount(); i++ ) {
				addUnit( units.getDocumentLink( i ), allUnits );
			}

			if ( allUnits.size() != 0 ) {
				allEmployees = false;

				if ( allUnits.size() == 1 ) {
					employeeQuery.add( new QueryExpression( "Unit", (byte) 8, new Value(
							(DocumentLink) allUnits.elementAt( 0 ) ) ) );
				} else {
					QueryExpression[] expressions = new QueryExpression[ allUnits.size() ];

					for ( int i = 0; i < allUnits.size(); i++ ) {
						expressions[ i ] = new QueryExpression( "Unit", (byte) 8, new Value(
								(DocumentLink) allUnits.elementAt( i ) ) );
					}

					employeeQuery.add( new QueryExpression( false, expressions ) );
				}
			}
		}

		CollectionDocument employees = null;

		employees = (CollectionDocument) documents.get( "Employee" );

		if ( employees == null ) {
			employees = new CollectionDocumentImpl( application );
		}

		// Selecting any occupation turns off the all-employees case. The employee of every job for
		// those occupations is added to the set; employees that cannot be loaded are reported and
		// left out.
		if ( documents.get( "Occupation" ) != null ) {
			CollectionDocument occupations = (CollectionDocument) documents.get( "Occupation" );

			if ( occupations.getDocumentCount() > 0 ) {
				allEmployees = false;
			}

			Query occJobsQuery = new Query();

			occJobsQuery.setDocumentType("Job");
			QueryExpression ojqe[] = new QueryExpression[occupations.getDocumentCount()];
			for ( int occIndex = 0; occIndex <occupations.getDocumentCount(); occIndex++ ) {
				ojqe[occIndex] = new QueryExpression( "Occupation", (byte) 0,
						new Value( occupations.getDocumentLink( occIndex )));
			}
			occJobsQuery.addQueryExpression( new QueryExpression( false, ojqe ) );

			CollectionDocument occJobs = application.performQuery( occJobsQuery );

			for ( int jobIndex = 0; jobIndex < occJobs.getDocumentCount(); jobIndex++ ) {
				Document jobDoc = occJobs.getDocument( jobIndex );
				DocumentLink employeeLink = null;
				Document employeeDoc = null;

				if ( !jobDoc.getValue( "Employee" ).isNull() ) {
					employeeLink = jobDoc.documentLinkValue( "Employee" );
					try {
						employeeDoc = application.getDocument( employeeLink );
						employees.addDocument( employeeDoc, (byte) 1 );
					} catch ( AccessException ex ) {
						application.handleException( ex );
					} catch ( DataNotFoundException ex ) {
						application.handleException( ex );
					}
				}
			}
		}

		// An explicit employee set is narrowed by the cost-center and unit query. With no explicit
		// set but some filter, the query itself supplies the employees. With no filter at all, the
		// set stays empty.
		if ( employees.getDocumentCount() > 0 ) {
			employees = employees.filterDocuments( employeeQuery );
			allEmployees = false;
		} else if ( !allEmployees ) {
			employees = application.performQuery( employeeQuery );
		}


		CollectionDocument jobs = null;

		// With no filter, every job is loaded in one query. Template fields whose value type is
		// not 7 are requested through the SQL_FieldRequired_ properties.
		if ( allEmployees ) {
			Query jobQuery = new Query();

			jobQuery.setAccessControl( !requireEmployeeAccess );
			jobQuery.setDocumentType( "Job" );
			Document jobTemplate = application.getTemplate( "Job" );
			for ( int i = 0; i < jobTemplate.size(); i++ ) {
				Value v = jobTemplate.getValue( i );
				if ( v.getType() != 7 ) {
					jobQuery.setSpecialProperty( "SQL_FieldRequired_" + i, new Value( jobTemplate.getName( i ) ) );
				}
			}
			jobs = application.performQuery( jobQuery );
		} else {
			jobs = new CollectionDocumentImpl( application, "" );

			Vector queryPackages = new Vector();
			Vector actualQueryPackage = new Vector();

			for ( int employeeID = 0; employeeID < employees.getDocumentCount(); employeeID++ ) {
				DocumentLink employee = employees.getDocumentLink( employeeID );

				actualQueryPackage.addElement( Query.exp( "Employee", "=", new Value( employee ) ) );

				if ( actualQueryPackage.size() == maxPackageSize ) {
					QueryExpression[] expressions2 = new QueryExpression[ maxPackageSize ];

					for ( int i = 0; i < maxPackageSize; i++ )
						expressions2[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );

					queryPackages.addElement( new QueryExpression( false, expressions2 ) );
					actualQueryPackage = new Vector();
				}
			}

			// A single leftover expression is added as it is. Two or more are wrapped in a group
			// just like the full packages.
			if ( actualQueryPackage.size() != 0 ) {
				if ( actualQueryPackage.size() == 1 ) {
					queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
				} else {
					QueryExpression[] expressions2 = new QueryExpression[ actualQueryPackage.size() ];

					for ( int i = 0; i < actualQueryPackage.size(); i++ )
						expressions2[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );

					queryPackages.addElement( new QueryExpression( false, expressions2 ) );
				}
			}

			for ( int i = 0; i < queryPackages.size(); i++ ) {
				Query q = new Query();

				q.setAccessControl( !requireEmployeeAccess );
				q.setDocumentType( "Job" );
				Document jobTemplate = application.getTemplate( "Job" );

				for ( int j = 0; j < jobTemplate.size(); j++ ) {
					Value v = jobTemplate.getValue( j );

					if ( v.getType() != 7 ) {
						q.setSpecialProperty( "SQL_FieldRequired_" + j, new Value( jobTemplate.getName( j ) ) );
					}
				}

				q.add( (QueryExpression) queryPackages.elementAt( i ) );
				jobs.add( application.performQuery( q ), false );
			}
		}

		// Both maps are keyed by the job's "Job" string. If two jobs share a string, the later one
		// wins.
		Hashtable employeeLookUp = new Hashtable();

		jobLookUp = new Hashtable();

		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Document job = jobs.getDocument( i );

			employeeLookUp.put( job.stringValue( "Job" ), job.documentLinkValue( "Employee" ) );
			jobLookUp.put( job.stringValue( "Job" ), job ); // Für evtl. Auftrag-Auswertung
		}

		DateTime begin = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		Vector queryPackages = new Vector();
		Vector actualQueryPackage = new Vector();

		// Tracking entries are queried in job packages, limited to the date range and to Time > 0,
		// and sorted by Date then Times so rows come out in that order.
		for ( int jobID = 0; jobID < jobs.getDocumentCount(); jobID++ ) {
			String job = jobs.getDocument( jobID ).stringValue( "Job" );

			actualQueryPackage.addElement( Query.exp( "Job", "=", new Value( job ) ) );

			if ( actualQueryPackage.size() == maxPackageSize ) {
				QueryExpression[] expressions2 = new QueryExpression[ maxPackageSize ];

				for ( int i = 0; i < maxPackageSize; i++ )
					expressions2[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );

				queryPackages.addElement( new QueryExpression( false, expressions2 ) );
				actualQueryPackage = new Vector();
			}
		}

		if ( actualQueryPackage.size() != 0 ) {
			if ( actualQueryPackage.size() == 1 ) {
				queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
			} else {
				QueryExpression[] expressions2 = new QueryExpression[ actualQueryPackage.size() ];

				for ( int i = 0; i < actualQueryPackage.size(); i++ )
					expressions2[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );

				queryPackages.addElement( new QueryExpression( false, expressions2 ) );
			}
		}

		for ( int i = 0; i < queryPackages.size(); i++ ) {
			Query q = new Query();

			q.setAccessControl( !requireEmployeeAccess );
			q.setDocumentType( "TimeTracking" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.add( (QueryExpression) queryPackages.elementAt( i ) );
			q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			q.add( Query.exp( "Date", "<=", new Value( end ) ) );
			q.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
			q.sort( "Date", true );
			q.sort( "Times", true );
			addSorted( application.performQuery( q ), allData, employeeLookUp );
		}


		// With no filter at all, working times of every employee in the range are
		// loaded in one query.
		if ( allEmployees && employees.getDocumentCount() <= 0 ) {
			Query q = new Query();

			q.setAccessControl( !requireEmployeeAccess );
			q.setDocumentType( "WorkingTime" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			q.add( Query.exp( "Date", "<=", new Value( end ) ) );
			q.sort( "Presence", true );
			CollectionDocument wts = application.performQuery( q );

			for ( int j = 0; j < wts.getDocumentCount(); j++ ) {
				Document wt = wts.getDocument( j );
				DocumentLink employeeLink = wt.documentLinkValue( "Employee" );
				Hashtable employeeData = (Hashtable) allData.get( employeeLink );

				if ( employeeData == null ) {
					employeeData = new Hashtable();
					allData.put( employeeLink, employeeData );
				}

				Vector[] dayData = (Vector[]) employeeData.get( wt.stringValue( "Date" ) );

				if ( dayData == null ) {
					dayData = new Vector[ 2 ];
					employeeData.put( wt.stringValue( "Date" ), dayData );
				}

				if ( dayData[ 1 ] == null ) {
					dayData[ 1 ] = new Vector();
				}

				dayData[ 1 ].addElement( wt );
			}
		} else {
			// One query per employee. Each employee gets an entry in allData even with no records,
			// and so gets a sheet; in the unfiltered branch above, only employees that have
			// records appear.
			for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
				DocumentLink employeeLink = employees.getDocumentLink( i );
				Query q = new Query();

				q.setAccessControl( !requireEmployeeAccess );
				q.setDocumentType( "WorkingTime" );
				q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
				q.add( Query.exp( "Date", "<=", new Value( end ) ) );
				q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
				q.sort( "Presence", true );

				CollectionDocument wts = application.performQuery( q );
				Hashtable employeeData = (Hashtable) allData.get( employeeLink );

				if ( employeeData == null ) {
					employeeData = new Hashtable();
					allData.put( employeeLink, employeeData );
				}

				for ( int j = 0; j < wts.getDocumentCount(); j++ ) {
					Document wt = wts.getDocument( j );
					Vector[] dayData = (Vector[]) employeeData.get( wt.stringValue( "Date" ) );

					if ( dayData == null ) {
						dayData = new Vector[ 2 ];
						employeeData.put( wt.stringValue( "Date" ), dayData );
					}

					if ( dayData[ 1 ] == null ) {
						dayData[ 1 ] = new Vector();
					}

					dayData[ 1 ].addElement( wt );
				}
			}
		}

		return allData;
	}

	/**
	 * Files each tracking entry under its job's employee and date, in slot 0. Entries whose job
	 * has no employee in the lookup are dropped.
	 */
	private void addSorted( CollectionDocument timeTrackings, Hashtable allData, Hashtable employeeLookUp ) {
		for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document tt = timeTrackings.getDocument( i );
			DocumentLink employeeLink = (DocumentLink) employeeLookUp.get( tt.stringValue( "Job" ) );

			if ( employeeLink != null ) {
				Hashtable employeeData = (Hashtable) allData.get( employeeLink );

				if ( employeeData == null ) {
					employeeData = new Hashtable();
					allData.put( employeeLink, employeeData );
				}

				Vector[] dayData = (Vector[]) employeeData.get( tt.stringValue( "Date" ) );

				if ( dayData == null ) {
					dayData = new Vector[ 2 ];
					employeeData.put( tt.stringValue( "Date" ), dayData );
				}

				if ( dayData[ 0 ] == null ) {
					dayData[ 0 ] = new Vector();
				}

				dayData[ 0 ].addElement( tt );
			}
		}
	}

	/**
	 * Adds the unit before loading it, then adds its subunits depth first. Access and datastore
	 * errors are ignored, so the unit stays in the list but its subunits are missing.
	 */
	private void addUnit( DocumentLink unitLink, Vector allUnits ) {
		if ( unitLink != null ) {
			allUnits.addElement( unitLink );

			try {
				Document unit = application.getDocument( unitLink );

				if ( unit.hasValue( "Subunits" ) ) {
					Collection subUnits = unit.collectionValue( "Subunits" );

					for ( int i = 0; i < subUnits.size(); i++ ) {
						addUnit( subUnits.get( i ).documentLinkValue(), allUnits );
					}
				}
			} catch ( AccessException ex ) {
			} catch ( DatastoreException ex ) {}
		}
	}

	/**
	 * Follows ParentProject links upward and returns the last project that loaded. On a load
	 * failure the error is reported and the last project loaded so far is returned; if none
	 * loaded, that is null.
	 */
	public Document getTopProject( DocumentLink projectLink ) {
		Document project = null;

		while ( projectLink != null ) {
			// This changes the link object itself, including the one passed in by the caller.
			projectLink.setAccessControl( false ); // Bei Projekt-Verschachtelung ...
			try {
				project = application.getDocument( projectLink );

				projectLink = project.documentLinkValue( "ParentProject" );
			} catch ( DataNotFoundException ex ) {
				application.handleException( new ApplicationException(
						new LocalizedString( "Error", "Could not load ParentProject: '$0'", projectLink.toString() ) ) );

				break;
			} catch ( Exception ex ) {
				application.handleException( ex );
				break;
			}
		}
		return project;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart( "EmployeeChart", "PerformOccupationChart", getClass() );
	}
}
