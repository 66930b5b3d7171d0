/*
 * Builds a one-year absence grid for a single employee: one row per month, one column per day of
 * month, and day-count columns at the right. The public evaluate reads the parameters, groups the
 * input links by type and picks the first Employee link, then hands over to the private evaluate.
 * That method fills the legend and header rows and colours weekends, holidays and non-existent
 * days. It then runs one WorkingTime query per presence type and writes a letter code into each
 * matching day cell, keeping the cell's colour. format renders the "default" worksheet and
 * registerChart makes the chart available under "EmployeeChart".
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;

public class EmployeeChart_Webde_Urlaubsantrag extends AbstractProjectileChart {

	/**
	 * Cell background colours: black marks day cells that do not exist in a month and the
	 * separator column; the others mark Saturdays, Sundays, full holidays and half holidays.
	 */
	private static final String NO_SUCH_DAY_COLOR = "#000000";
	private static final String SATURDAY_COLOR = "#FF0000";
	private static final String SUNDAY_COLOR = "#DC2121";
	private static final String HOLIDAY_COLOR = "#b8b800";
	private static final String HALF_HOLIDAY_COLOR = "#E2E200";

	public EmployeeChart_Webde_Urlaubsantrag() {
	}

	/**
	 * Passes the chart name to the superclass; registerChart registers the class itself under a
	 * different key.
	 */
	public EmployeeChart_Webde_Urlaubsantrag( Application application ) {
		super( application, "EmployeeChart_Webde_Urlaubsantrag" );
	}

	/**
	 * Defines 36 columns on the "default" worksheet in index order: "Monat" at 0, day columns "1"
	 * to "31" at indexes 1 to 31, "empty1" at 32 and the three count columns at 33 to 35. Because
	 * a day column's name equals its day number, later code reaches a day cell through the name ""
	 * + dayOfMonth.
	 */
	protected void addColumns() {

		int x = 0;

		addColumn( "default", x++, "Monat", new TemplateBasedValueFormat() );

		addColumn( "default", x++, "1", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "2", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "3", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "4", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "5", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "6", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "7", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "8", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "9", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "10", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "11", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "12", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "13", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "14", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "15", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "16", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "17", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "18", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "19", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "20", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "21", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "22", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "23", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "24", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "25", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "26", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "27", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "28", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "29", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "30", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "31", new TemplateBasedValueFormat() );

		addColumn( "default", x++, "empty1", new TemplateBasedValueFormat() );

		// The three count columns hold doubles shown through DoubleFormat(1), because half days
		// are counted as 0.5.
		addColumn( "default", x++, "Tage", new DoubleFormat( 1 ) );
		addColumn( "default", x++, "Tage2", new DoubleFormat( 1 ) );
		addColumn( "default", x++, "Tage3", new DoubleFormat( 1 ) );
	}

	/**
	 * Always returns true; each failure case instead writes a single message cell at position 0,0.
	 * addColumns must run first so that the name lookups in setFieldValue and getColumn find their
	 * columns.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		addColumns();

		// Without a "Start" parameter the current year from application.now() is charted; only the
		// year of the date matters.
		DateTime begin = parameters.dateTimeValue( "Start" );
		if( begin == null )
			begin = application.now();
		// Moving to day of year 1 turns any date into January 1 of its year, e.g. a Start in
		// mid-August becomes January 1 of that year.
		begin.setMidnight( false );
		begin.set( java.util.Calendar.DAY_OF_YEAR, 1 );

		// end is exclusive; every query below uses Date >= begin and Date < end, so exactly one
		// calendar year is covered.
		DateTime end = new DateTime( begin );
		end.add( java.util.Calendar.YEAR, 1 );
		// hier ist begin Anfang des Jahres und end Anfang des naechsten
		// Jahres

		// Wenn Display auf PDF oder RTF gesetzt ist, wird nur ein Hinweis
		// zurueckgeliefert
		if( !parameters.get( "Display" ).isNull() ) {
			// Any other Display value, and a null Display, fall through to the normal HTML grid.
			String display = parameters.stringValue( "Display" );
			if( display.equals( "PDF" ) || display.equals( "RTF" ) ) {
				spreadSheet.set( 0, 0, new Cell( application.getCaption(
						"Chart", "Displaymodus wird nicht unterst\u00fczt" ) ) );
				return true;
			}
		}

		// Sorts the selected links into one CollectionDocumentImpl per link type, keyed by
		// getType(); only the "Employee" group is read afterwards, so links of other types are
		// ignored.
		Collection inputData = parameters.collectionValue( "Inputdata" );
		Hashtable documents = new Hashtable();
		for( int i = 0; i < inputData.size(); i++ ) {
			DocumentLink link = inputData.get( i ).documentLinkValue();
			CollectionDocument typeCollection = (CollectionDocument) documents
					.get( link.getType() );
			if( typeCollection == null ) {
				typeCollection = new CollectionDocumentImpl( application, "" );
				documents.put( link.getType(), typeCollection );
			}
			typeCollection.addDocumentLink( link );
		}

		// The Hashtable holds raw Objects, so the cast is needed; a missing key yields null, which
		// the next check handles.
		CollectionDocument employees = (CollectionDocument) documents
				.get( "Employee" );
		// Both a missing group and an empty group lead to the same message, and the grid is then
		// not built at all.
		if( employees == null || employees.getDocumentCount() == 0 ) {
			spreadSheet.set( 0,
					0,
					new Cell( application.getCaption( "Chart",
							"Es mu\u00df genau ein Mitarbeiter ausgew\u00e4hlt werden" ) ) );
			return true;
		}
		// wir nehmen nur den ersten ...
		try {
			DocumentLink employeeLink = employees.getDocumentLink( 0 );
			Document employee = application.getDocument( employeeLink );
			// An access level below 2 stops the chart with the load-failure message before any
			// query runs.
			if( employee.getAccess() < 2 ) {
				spreadSheet
						.set( 0,
								0,
								new Cell(
										application
												.getCaption(
														"Chart",
														"Mitarbeiter konnte nicht geladen werden" ) ) );
				return true;
			}
			// Fills the inherited spreadSheet through the private overload; begin and end are the
			// year bounds computed above.
			evaluate( spreadSheet, employee, begin, end );
		} catch( DatastoreException ex ) {
			// A datastore failure is passed to the application's handler and then shown as the
			// load-failure message.
			application.handleException( ex );
			spreadSheet.set( 0,
					0,
					new Cell( application.getCaption( "Chart",
							"Mitarbeiter konnte nicht geladen werden" ) ) );
			return true;
		} catch( AccessException ex ) {
			// An access failure shows the same message but is not passed to handleException;
			// control then reaches the final return.
			spreadSheet.set( 0,
					0,
					new Cell( application.getCaption( "Chart",
							"Mitarbeiter konnte nicht geladen werden" ) ) );
		}

		return true;
	}

	/**
	 * Rows used: 0 holds the legend, 1 the column headings, 2 to 13 the months January to
	 * December, and 14 the yearly totals in the count columns. Month rows are found as
	 * chartBeginRow plus the 0-based Calendar.MONTH of a date, so each record lands in its row no
	 * matter what order the queries return records in.
	 */
	private void evaluate( SpreadSheet sheet, Document employee,
			DateTime begin, DateTime end ) {

		// The legend cells sit in the first eight columns, and their COLSPAN properties let each
		// text stretch over several day columns in the HTML table.
		int row = 0;
		Cell c = new Cell( "U=Erholungsurlaub" );
		c.setProperty( "COLSPAN", "4" );
		setFieldValue( "Monat", row, c );
		c = new Cell( "K=Krank" );
		c.setProperty( "COLSPAN", "3" );
		setFieldValue( "1", row, c );
		c = new Cell( "(HU=1/2 Tag Urlaub)" );
		c.setProperty( "COLSPAN", "7" );
		setFieldValue( "2", row, c );
		c = new Cell( "SU=Sonderurlaub" );
		c.setProperty( "COLSPAN", "6" );
		setFieldValue( "3", row, c );
		c = new Cell( "SC=Schulung" );
		c.setProperty( "COLSPAN", "5" );
		setFieldValue( "4", row, c );
		c = new Cell( "F=Freizeitausgleich" );
		c.setProperty( "COLSPAN", "7" );
		setFieldValue( "5", row, c );
		c = new Cell( "HF=1/2 Tag Freizeitausgleich" );
		c.setProperty( "COLSPAN", "8" );
		setFieldValue( "6", row, c );
		c = new Cell( " " );
		c.setProperty( "COLSPAN", "8" );
		setFieldValue( "7", row, c );
		row++;

		// Day headings use two digits ("01") while the column names stay unpadded ("1").
		setFieldValue( "Monat", row, "Monat" );

		setFieldValue( "1", row, "01" );
		setFieldValue( "2", row, "02" );
		setFieldValue( "3", row, "03" );
		setFieldValue( "4", row, "04" );
		setFieldValue( "5", row, "05" );
		setFieldValue( "6", row, "06" );
		setFieldValue( "7", row, "07" );
		setFieldValue( "8", row, "08" );
		setFieldValue( "9", row, "09" );

		setFieldValue( "10", row, "10" );
		setFieldValue( "11", row, "11" );
		setFieldValue( "12", row, "12" );
		setFieldValue( "13", row, "13" );
		setFieldValue( "14", row, "14" );
		setFieldValue( "15", row, "15" );
		setFieldValue( "16", row, "16" );
		setFieldValue( "17", row, "17" );
		setFieldValue( "18", row, "18" );

		setFieldValue( "19", row, "19" );
		setFieldValue( "20", row, "20" );
		setFieldValue( "21", row, "21" );
		setFieldValue( "22", row, "22" );
		setFieldValue( "23", row, "23" );
		setFieldValue( "24", row, "24" );
		setFieldValue( "25", row, "25" );
		setFieldValue( "26", row, "26" );
		setFieldValue( "27", row, "27" );

		setFieldValue( "28", row, "28" );
		setFieldValue( "29", row, "29" );
		setFieldValue( "30", row, "30" );
		setFieldValue( "31", row, "31" );
		setFieldValue( "Tage", row, "Tage U" );
		setFieldValue( "Tage2", row, "Tage K" );
		setFieldValue( "Tage3", row, "Tage F" );

		row++;
		// ab hier hat "row" eine andere Bedeutung: die Monate
		int chartBeginRow = row;

		// chartBeginRow is 2 here, so January is row 2 and December row 13.
		setFieldValue( "Monat", chartBeginRow, "Januar" );
		setFieldValue( "Monat", chartBeginRow + 1, "Februar" );
		setFieldValue( "Monat", chartBeginRow + 2, "M\u00e4rz" );
		setFieldValue( "Monat", chartBeginRow + 3, "April" );
		setFieldValue( "Monat", chartBeginRow + 4, "Mai" );
		setFieldValue( "Monat", chartBeginRow + 5, "Juni" );
		setFieldValue( "Monat", chartBeginRow + 6, "Juli" );
		setFieldValue( "Monat", chartBeginRow + 7, "August" );
		setFieldValue( "Monat", chartBeginRow + 8, "September" );
		setFieldValue( "Monat", chartBeginRow + 9, "Oktober" );
		setFieldValue( "Monat", chartBeginRow + 10, "November" );
		setFieldValue( "Monat", chartBeginRow + 11, "Dezember" );

		// One Cell instance, a black block of three non-breaking spaces, is set in all twelve rows
		// of the separator column.
		c = new Cell( "&nbsp;&nbsp;&nbsp;" );
		c.setProperty( "BGCOLOR", NO_SUCH_DAY_COLOR );
		setFieldValue( "empty1", chartBeginRow, c );
		setFieldValue( "empty1", chartBeginRow + 1, c );
		setFieldValue( "empty1", chartBeginRow + 2, c );
		setFieldValue( "empty1", chartBeginRow + 3, c );
		setFieldValue( "empty1", chartBeginRow + 4, c );
		setFieldValue( "empty1", chartBeginRow + 5, c );
		setFieldValue( "empty1", chartBeginRow + 6, c );
		setFieldValue( "empty1", chartBeginRow + 7, c );
		setFieldValue( "empty1", chartBeginRow + 8, c );
		setFieldValue( "empty1", chartBeginRow + 9, c );
		setFieldValue( "empty1", chartBeginRow + 10, c );
		setFieldValue( "empty1", chartBeginRow + 11, c );

		// The employee's own calendar decides which days are holidays, so the colours depend on
		// the selected employee.
		Calendar calendar = new Employee( employee ).getCalendar();

		// Hier muessen Wochenenden und Feiertage markiert werden,
		// zunaechst durch die Tage gehen
		int lastMonth = 0;
		// lastMonth starts at 0 (January) so that January 1 does not count as a month change;
		// lastDayOfLastMonth remembers the last day written, used to black out the days a month
		// lacks.
		int lastDayOfLastMonth = 0;

		// Walks every day from January 1 up to but not including next January 1; row starts at the
		// January row and only moves on a month change.
		DateTime day = new DateTime( begin );
		while( day.compare( end ) < 0 ) {

			int weekday = day.get( java.util.Calendar.DAY_OF_WEEK );
			int dayOfMonth = day.get( java.util.Calendar.DAY_OF_MONTH );
			int month = day.get( java.util.Calendar.MONTH );

			// On a month change the remaining day cells of the previous month's row are blacked
			// out before row advances. Example: when March 1 arrives after a 28-day February,
			// cells 29 to 31 of the February row turn black; after January (31 days) the loop
			// starts at 32 and does nothing. December needs no fill because it has 31 days.
			if( month != lastMonth ) {
				// neuer Monat
				lastMonth = month;
				// erst mal evtl. den Rest des Monats fuellen ...
				for( int i = lastDayOfLastMonth + 1; i <= 31; i++ ) {
					c = new Cell( "" );
					c.setProperty( "BGCOLOR", NO_SUCH_DAY_COLOR );
					setFieldValue( "" + i, row, c );
				}
				row++; // neuer Monat
			}

			// 1 = halber Feiertag, 2 = Feiertag
			byte holidayType = calendar.isHoliday( day );

			// Weekends take precedence: a holiday on a Saturday or Sunday keeps the weekend
			// colour. Working days that are not holidays get no cell here, so later lookups of
			// them return no colour.
			if( weekday == java.util.Calendar.SATURDAY ) {
				c = new Cell( "" );
				c.setProperty( "BGCOLOR", SATURDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );
			} else if( weekday == java.util.Calendar.SUNDAY ) {
				c = new Cell( "" );
				c.setProperty( "BGCOLOR", SUNDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );
			} else if( holidayType == 2 ) {
				c = new Cell( "" );
				c.setProperty( "BGCOLOR", HOLIDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );
			} else if( holidayType == 1 ) {
				c = new Cell( "" );
				c.setProperty( "BGCOLOR", HALF_HOLIDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );
			}

			// Records the day written so that the next month change knows where the previous month
			// ended.
			lastDayOfLastMonth = dayOfMonth;
			day.add( java.util.Calendar.DAY_OF_MONTH, 1 );
		}

		Query q;
		String bgcolor;

		// Sickness records are matched on employee, presence value "Sickness" and the year range;
		// the query is built with setAccessControl(false).
		q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink(
				employee ) ) );
		q.add( "Presence", "=", new Value( "Sickness" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );

		CollectionDocument sicknesses = application.performQuery( q );
		// Index 0 to 11 is the 0-based Calendar.MONTH of the record date.
		double sicknessPerMonth[] = new double[12];
		double totalSickness = 0.0;
		for( int i = 0; i < sicknesses.getDocumentCount(); i++ ) {

			Document sickness = sicknesses.getDocument( i );
			DateTime day1 = sickness.dateTimeValue( "Date" );

			// x is the day column name, y the month row; both come from the record date, not from
			// the row counter used above.
			int x = day1.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + day1.get( java.util.Calendar.MONTH );

			// Zelle erfahren
			c = sheet.get(
					getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index,
					y );
			// Reads the colour already in that cell, so the new "K" cell shows the letter over the
			// weekend or holiday colour. If no column matches, index -1 is passed to sheet.get,
			// and a null cell leaves bgcolor null.
			bgcolor = null;
			if( c != null )
				bgcolor = c.getProperty( "BGCOLOR" );

			// und neue setzen
			c = new Cell( "K" );
			if( bgcolor != null )
				c.setProperty( "BGCOLOR", bgcolor );

			// und einfuegen
			setFieldValue( "" + x, y, c );
			// Each sickness record counts as one whole day whatever its Duration; two records on
			// the same date count twice, and the later one replaces the cell.
			sicknessPerMonth[day1.get( java.util.Calendar.MONTH )] += 1.0;
			totalSickness += 1.0;

		}

		// Sickness counts go to "Tage2" for each month row, and the yearly sum goes one row below
		// December.
		for( int i = 0; i < 12; i++ ) {
			setFieldValue( "Tage2", chartBeginRow + i, sicknessPerMonth[i] );
		}
		setFieldValue( "Tage2", chartBeginRow + 12, totalSickness );

		// Status Urlaub
		q = new Query();
		// Vacation uses presence value "Holyday", spelled exactly as the query expects.
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink(
				employee ) ) );
		q.add( "Presence", "=", new Value( "Holyday" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );

		CollectionDocument vacations = application.performQuery( q );
		double vacationPerMonth[] = new double[12];
		double totalVacation = 0.0;
		for( int i = 0; i < vacations.getDocumentCount(); i++ ) {

			Document vacation = vacations.getDocument( i );
			DateTime day1 = vacation.dateTimeValue( "Date" );
			// Duration is compared with the employee's estimated working time for that date to
			// tell a full day from a half day.
			double time = vacation.doubleValue( "Duration" );
			double estimatedTime = 0.0;
			// A DatastoreException leaves estimatedTime at 0.0, so that record is shown as "???"
			// like one whose estimated time is zero.
			try {
				estimatedTime = new Employee( employee )
						.getEstimatedWorkingTime( day1 );
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			}

			int x = day1.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + day1.get( java.util.Calendar.MONTH );

			// ohne Sollarbeitszeit laesst sich der Anteil nicht bestimmen
			if( estimatedTime == 0.0 ) {
				// Zelle erfahren
				c = sheet.get( getColumn( "" + x ) == null ? -1
						: getColumn( "" + x ).index, y );
				// With no estimated working time the day is marked "???" and not counted in
				// vacationPerMonth or totalVacation.
				bgcolor = null;
				if( c != null )
					bgcolor = c.getProperty( "BGCOLOR" );

				// neue setzen
				c = new Cell( "???" );
				if( bgcolor != null )
					c.setProperty( "BGCOLOR", bgcolor );
				// und einfuegen
				setFieldValue( "" + x, y, c );
			} else {
				// Zelle erfahren
				c = sheet.get( getColumn( "" + x ) == null ? -1
						: getColumn( "" + x ).index, y );
				bgcolor = null;
				if( c != null )
					bgcolor = c.getProperty( "BGCOLOR" );

				// A Duration of at least three quarters of the estimated time counts as a full day
				// "U", anything less as a half day "HU". Example: estimated 8.0 gives threshold
				// 6.0, so 6.0 counts 1.0 and 4.0 counts 0.5.
				if( time >= estimatedTime * 0.75 ) {
					// neue setzen
					c = new Cell( "U" );
					// und einfuegen
					setFieldValue( "" + x, y, c );
					vacationPerMonth[day1.get( java.util.Calendar.MONTH )] += 1.0;
					totalVacation += 1.0;
				} else {
					c = new Cell( "HU" );
					setFieldValue( "" + x, y, c );
					vacationPerMonth[day1.get( java.util.Calendar.MONTH )] += 0.5;
					totalVacation += 0.5;
				}
				// The preserved background colour is set on the new cell after it was passed to
				// setFieldValue.
				if( bgcolor != null )
					c.setProperty( "BGCOLOR", bgcolor );
			}
		}

		// Status SonderUrlaub
		q = new Query();
		// Special vacation records are marked "SU" and counted as one day each; Duration is read
		// but not used to split days.
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink(
				employee ) ) );
		q.add( "Presence", "=", new Value( "SpecialVacation" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );

		CollectionDocument specialVacations = application.performQuery( q );
		double specialVacationPerMonth[] = new double[12];
		double totalSpecialVacation = 0.0;
		for( int i = 0; i < specialVacations.getDocumentCount(); i++ ) {

			Document vacation = specialVacations.getDocument( i );
			DateTime day1 = vacation.dateTimeValue( "Date" );

			int x = day1.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + day1.get( java.util.Calendar.MONTH );

			double time = vacation.doubleValue( "Duration" );

			// Zelle erfahren
			c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( ""
					+ x ).index, y );
			bgcolor = null;
			if( c != null )
				bgcolor = c.getProperty( "BGCOLOR" );

			// und neue setzen
			c = new Cell( "SU" );

			// und einfuegen
			setFieldValue( "" + x, y, c );
			specialVacationPerMonth[day1.get( java.util.Calendar.MONTH )] += 1.0;
			totalSpecialVacation += 1.0;
			if( bgcolor != null )
				c.setProperty( "BGCOLOR", bgcolor );

		}

		// Freizeitausgleich
		q = new Query();
		// Spare time compensation follows the same rules as vacation: "???" when no estimated time
		// is known, "F" for at least 75 percent of it, "HF" (half a day) below that.
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink(
				employee ) ) );
		q.add( "Presence", "=", new Value( "SpareTimeCompensation" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );

		CollectionDocument spareTimeCompensations = application
				.performQuery( q );
		double spareTimeCompPerMonth[] = new double[12];
		double totalSpareTimeComp = 0.0;
		for( int i = 0; i < spareTimeCompensations.getDocumentCount(); i++ ) {

			Document spareTimeCompensation = spareTimeCompensations
					.getDocument( i );
			DateTime day1 = spareTimeCompensation.dateTimeValue( "Date" );

			int x = day1.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + day1.get( java.util.Calendar.MONTH );

			double time = spareTimeCompensation.doubleValue( "Duration" );

			double estimatedTime = 0.0;
			try {
				estimatedTime = new Employee( employee )
						.getEstimatedWorkingTime( day1 );
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			}

			// ohne Sollarbeitszeit laesst sich der Anteil nicht bestimmen
			if( estimatedTime == 0.0 ) {
				// Zelle erfahren
				c = sheet.get( getColumn( "" + x ) == null ? -1
						: getColumn( "" + x ).index, y );
				bgcolor = null;
				if( c != null )
					bgcolor = c.getProperty( "BGCOLOR" );

				// neue setzen
				c = new Cell( "???" );
				if( bgcolor != null )
					c.setProperty( "BGCOLOR", bgcolor );
				// und einfuegen
				setFieldValue( "" + x, y, c );
			} else {
				// Zelle erfahren
				c = sheet.get( getColumn( "" + x ) == null ? -1
						: getColumn( "" + x ).index, y );
				bgcolor = null;
				if( c != null )
					bgcolor = c.getProperty( "BGCOLOR" );

				if( time >= estimatedTime * 0.75 ) {
					// neue setzen
					c = new Cell( "F" );
					// und einfuegen
					setFieldValue( "" + x, y, c );
					spareTimeCompPerMonth[day1.get( java.util.Calendar.MONTH )] += 1.0;
					totalSpareTimeComp += 1.0;
				} else {
					c = new Cell( "HF" );
					setFieldValue( "" + x, y, c );
					spareTimeCompPerMonth[day1.get( java.util.Calendar.MONTH )] += 0.5;
					totalSpareTimeComp += 0.5;
				}
				if( bgcolor != null )
					c.setProperty( "BGCOLOR", bgcolor );
			}
		}

		// Spare time compensation counts fill "Tage3", with the yearly sum one row below December.
		for( int i = 0; i < 12; i++ ) {
			setFieldValue( "Tage3", chartBeginRow + i, spareTimeCompPerMonth[i] );
		}
		setFieldValue( "Tage3", chartBeginRow + 12, totalSpareTimeComp );
		// Schulungen
		q = new Query();
		// Further education records are marked "SC", one day each, with the existing background
		// colour kept.
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink(
				employee ) ) );
		q.add( "Presence", "=", new Value( "FurtherEducation" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );

		CollectionDocument educations = application.performQuery( q );
		double educationPerMonth[] = new double[12];
		double totalEducation = 0.0;
		for( int i = 0; i < educations.getDocumentCount(); i++ ) {

			Document education = educations.getDocument( i );
			DateTime day1 = education.dateTimeValue( "Date" );

			int x = day1.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + day1.get( java.util.Calendar.MONTH );

			double time = education.doubleValue( "Duration" );

			// Zelle erfahren
			c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( ""
					+ x ).index, y );
			bgcolor = null;
			if( c != null )
				bgcolor = c.getProperty( "BGCOLOR" );

			// und neue setzen
			c = new Cell( "SC" );

			// und einfuegen
			setFieldValue( "" + x, y, c );
			educationPerMonth[day1.get( java.util.Calendar.MONTH )] += 1.0;
			totalEducation += 1.0;
			if( bgcolor != null )
				c.setProperty( "BGCOLOR", bgcolor );

		}

		// Vacation counts are written to "Tage" last, with the yearly sum one row below December
		// in row 14.
		for( int i = 0; i < 12; i++ ) {
			setFieldValue( "Tage", chartBeginRow + i, vacationPerMonth[i] );
		}
		setFieldValue( "Tage", chartBeginRow + 12, totalVacation );
	}

	/**
	 * Renders the chart: the title as a Text passed to the inherited format with level 3, then the
	 * bordered grid, then the standard parameter information from ChartUtils.
	 */
	public void format( DocumentWriter output ) {
		spreadSheet.selectWorksheet( "default" );

		Text title = new Text( getTitle() );
		format( title, (byte) 3 );
		output.add( title );
		output.add( new DocumentWriter.Space() );

		// BORDER 1 gives the grid cell borders.
		spreadSheet.setWorksheetProperty( "BORDER", "1" );

		// Column 0 (month names) and row 0 (legend) get the inherited format with levels 2 and 1.
		format( spreadSheet.selectColumn( 0 ), (byte) 2 );
		format( spreadSheet.selectRow( 0 ), (byte) 1 );

		output.add( spreadSheet );
		output.add( new DocumentWriter.Space() );

		ChartUtils.addDefaultParameterInfo( this, output );

	}

	/**
	 * Registers this class with ChartRegistry under the category "EmployeeChart" and the key
	 * "PerformWebde_Urlaubsantrag".
	 */
	public void registerChart() {
		ChartRegistry.registerChart( "EmployeeChart",
				"PerformWebde_Urlaubsantrag", getClass() );
	}

}
