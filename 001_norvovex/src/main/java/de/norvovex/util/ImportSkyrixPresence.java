/*
 * Imports appointment records from a semicolon-separated text file as WorkingTime documents, one
 * per employee and per calendar day that a record spans. perform loads the presence and employee
 * translation tables, parses each line into start, end, presence and an employee list, and looks
 * up each employee document. Before each call to insertHolidays it sets the shared calendar and
 * workTime fields, which insertHolidays and isWorkDay then read. insertHolidays cuts the span at
 * day boundaries, asks isWorkDay whether a day may be booked, and saves one document for each day
 * it books.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The class reads a csv file of working times from Skyrix and inserts the data in our document model
 */
public class ImportSkyrixPresence extends GeneralAction
{

	/**
	 * Calendar of the employee being booked, set in perform before each insertHolidays call; when
	 * null, insertHolidays books every day and caps holiday or sickness at 8 hours.
	 */
	private Calendar calendar = null;
	/**
	 * Maps the presence text from the file to the presence stored in WorkingTime; filled by
	 * getTranslations and empty if the config document cannot be read.
	 */
	private Hashtable presenceTranslation = null;
	/**
	 * Maps the employee names from the file to employee keys; names without an entry are used as
	 * they are.
	 */
	private Hashtable employeeTranslation = null;
	/**
	 * Factor applied only to holiday and sickness durations; reset for each employee in perform.
	 */
	private double workTime = 1.0;



	// -------------------------------------------------------------------------
	public void perform ( Object source )
	{
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// The tables must be loaded before the loop reads them; each run rebuilds them from the
		// config document.
		getTranslations();


		String record = null;

		String fileName = "./data/import/skyrix/appointments.txt";

		File readfile = new File( fileName );
		try
		{

			FileReader fr = new FileReader( readfile );
			BufferedReader reader = new BufferedReader( fr );

			while ( ( record = reader.readLine() ) != null )
			{
				// Fields are split on ';' keeping empty ones. Index 1 is the start, 2 the end, 4
				// the presence and 6 a comma-separated employee list, so each record needs at
				// least seven fields. A line without ';' (a blank line) holds none and is skipped.
				if ( record.indexOf( ';' ) < 0 )
				{
					continue;
				}
				// The char overload keeps empty fields, so field positions stay fixed even when a
				// column is blank.
				Vector fields = getFields( record, ';' );

				DateTime start = getDateTime( (String) fields.elementAt( 1 ) );
				DateTime end = getDateTime( (String) fields.elementAt( 2 ) );
				String presence = (String) fields.elementAt( 4 );
				Vector employees;
				// The String overload drops empty tokens, so "a,,b" gives two names and an empty
				// column gives none, which books nothing for that record.
				employees = getFields( (String) fields.elementAt( 6 ), "," );

				for ( int i = 0; i < employees.size(); i++ )
				{
					String employeeName = (String) employees.elementAt( i );
					String translatedEmployee = (String) employeeTranslation.get(
							employeeName );
					DocumentLink employeeLink = new DocumentLink();
					employeeLink.setServer( "." );
					employeeLink.setDatastore( "Default" );
					employeeLink.setDocumentType( "Employee" );

					if ( translatedEmployee != null )
					{
						employeeLink.setKey( 0, translatedEmployee, false );
						employeeLink.setCaption( translatedEmployee );

//merke: Mitarbeiter gleichen wir analog Translation Table ab
					}
					else
					{
						employeeLink.setKey( 0, employeeName, false );
						employeeLink.setCaption( employeeName );
					}
					Document employee = null;
					try
					{
						// If the lookup throws, employee stays null and this employee is skipped
						// for the record.
						employee = application.getDocument( employeeLink );
					}
					catch ( DatastoreException ex )
					{
						application.handleException( ex );
					}
					catch ( AccessException ex )
					{
						application.handleException( ex );
					}
					if ( employee != null )
					{
						Value calendarValue = employee.getValue(
								"Filiale" );
						// Each employee is booked with his own factor and calendar: full hours
						// without WorkTime, the default calendar without Filiale.
						workTime = 1.0;
						if ( employee.getValue( "WorkTime" ) != null &&
						     !employee.getValue( "WorkTime" ).isNull() )
						{
							// WorkTime is a percentage, so 50 gives a factor of 0.5.
							workTime = employee.doubleValue( "WorkTime" ) / 100;
						}
						calendar = projectile.getCalendar( calendarValue != null && !calendarValue.isNull() ?
								calendarValue.stringValue() : null );
						// start and end are shared across all employees of the record;
						// insertHolidays reassigns only its own parameter, so each employee gets
						// the full span.
						insertHolidays( start, end, employeeLink, presence );
					}
				}
			}

			// Shown only after the whole file is read; a read error jumps to the catches below and
			// skips the message.
			application.showMessage( "Arbeitszeiten erfolgreich importiert" );
		}
		catch ( FileNotFoundException e )
		{
			// The error is only printed, no documents are written, and perform returns normally.
			System.out.println( "Request to open non-existant or inaccessible file "+
			                    fileName );
		}
		catch ( IOException e )
		{
			System.out.println( e );
		}
	}



	// -------------------------------------------------------------------------


	private void insertHolidays( DateTime begin, DateTime end,
	                             DocumentLink employeeLink, String presence )
	{
		// An end on an earlier day than the start yields no entries.
		if ( begin.daysTill( end ) < 0 )
		{
			return;
		}

		boolean doInsert = true;
		double workingHoursDay = 0.0;

		// A presence without a translation is stored as it appears in the file.
		String translatedPresence = (String) presenceTranslation.get( presence );
		if ( translatedPresence != null )
		{
			presence = translatedPresence;
		}

		// One working time entry is written per day, up to midnight or the end time
		while ( end.getTime().getTime() > begin.getTime().getTime() )
		{
			// Without a calendar, doInsert keeps its initial true, so no day-off or duplicate
			// check is made.
			if ( calendar != null )
			{
				doInsert = isWorkDay( begin, presence, employeeLink );
			}

			if ( doInsert )
			{
				DateTime day = begin;
				try
				{
					Document workingTime = application.createDocument (
							"WorkingTime");

					workingTime.setValue("Employee", new Value(employeeLink));
					workingTime.setValue("Presence", new Value(presence));
					workingTime.setValue("Date", new Value(begin));

					// Only these two presences are capped to a day's working hours and scaled by
					// workTime; any other presence is stored as the raw hours of the slice.
					if ( presence.equalsIgnoreCase( "HolyDay" ) ||
					     presence.equalsIgnoreCase( "Sickness" ) )
					{
						double diff = 0;



						// A slice that ends on the same day runs up to end; a slice that crosses a
						// day ends at the next day boundary, and begin moves there so the loop
						// continues.
						if ( begin.daysTill( end ) == 0 )
						{
							long t = end.getTime().getTime();
							long e = begin.getTime().getTime();
							diff = (double) (t - e) / 3600000;
							begin = end;
						}
						else if ( begin.daysTill( end ) > 0 )
						{
							DateTime ende = getMidnightDate( begin );
							long t = ende.getTime().getTime();
							long e = begin.getTime().getTime();
							diff = (double) (t - e) / 3600000;
							begin = ende;
						}

						// Cap for a full day, taken from the calendar when one is set, otherwise
						// 8.
						workingHoursDay = 8;
						//für ganzen Tag
						if ( calendar != null )
						{
							workingHoursDay = calendar.getWorkingHoursDay();
						}

						// add workingtime for the correct amount
						if ( diff < workingHoursDay )
						{
							// Worked example: 08:00 to 12:00 on one day gives diff 4, below the
							// 8-hour cap, so 4 is kept and with WorkTime 50 the stored Duration is
							// 2.0.
							workingHoursDay = diff;
						}

						workingHoursDay = Value.round( workingHoursDay, 2 );

						// Rounding to two places happens before the factor, so the stored product
						// itself is not rounded.
						workingTime.setValue("Duration",
							new Value(workingHoursDay * workTime));
					}
					else
					{
						//begin verkürzen

						if ( begin.daysTill( end ) == 0 )
						{
							long t = end.getTime().getTime();
							long e = begin.getTime().getTime();
							// Worked example: 22:00 to 02:00 the next day books 2.0 hours up to
							// the day boundary, then a second pass books 2.0 hours from there to
							// the end.
							workingHoursDay = (double) (t - e) / 3600000;
							begin = end;
						}
						else if ( begin.daysTill( end ) > 0 )
						{
							DateTime ende = getMidnightDate( begin );
							long t = ende.getTime().getTime();
							long e = begin.getTime().getTime();
							workingHoursDay = (double) (t - e) / 3600000;
							begin = ende;
						}

						workingHoursDay = Value.round( workingHoursDay, 2 );

						workingTime.setValue("Duration", new Value(workingHoursDay));
					}


					// Each day's document is saved on its own, so a failure on a later day leaves
					// the earlier days saved.
					workingTime.save(true);
				}
				catch ( DataNotFoundException ex )
				{
					application.handleException( ex );
				}
				catch ( DatastoreException ex )
				{
					application.handleException( ex );
				}
				catch ( ApplicationException ex )
				{
					application.handleException( ex );
				}
				catch ( Exception ex )
				{
					application.handleException( ex );
				}

				// A day that failed before begin moved on is left, and the next one booked.
				if ( begin == day )
				{
					begin = getMidnightDate( begin );
				}




			}
			else
			{
				// A day off or a day already booked is skipped, and the next day of the range is
				// checked.
				begin = getMidnightDate( begin );
			}
		}
	}



	// -------------------------------------------------------------------------
	private boolean isWorkDay( DateTime date, String presence, DocumentLink employee )
	{
		// A day is bookable unless the calendar marks it off or a matching entry is already
		// stored.
		boolean isWorkDay = true;

		// 2 marks a day off in the calendar
		if ( calendar.isWorkingDay( date ) == 2 )
		{
			isWorkDay = false;
		}

		if ( !isWorkDay )
		{
			return isWorkDay;
		}

		// Check if the day is already scheduled for working time with the same presence
		Query query = new Query();
		// The query filters on presence, employee and date together; since saved entries store
		// begin as their Date, running the same file again finds them and does not duplicate those
		// days.
		query.setDocumentType( "WorkingTime" );
		query.addQueryExpression(
				new QueryExpression( "Presence",
				                     (byte) 0,
				                     new Value( presence ) ) );
		query.addQueryExpression( new QueryExpression( "Employee",
				(byte) 0, new Value( employee ) ) );
		query.addQueryExpression( new QueryExpression( "Date",
				(byte) 0, new Value( date ) ) );

		CollectionDocument result = application.performQuery(
				query );

		// A single match is enough to skip the day.
		if ( result.getDocumentCount() > 0 )
		{
			isWorkDay = false;
		}

		return isWorkDay;
	}



	// -------------------------------------------------------------------------
	private Vector getFields( String record, String delimiter )
	{
		Vector fields = new Vector();

		// Consecutive delimiters count as one, and an empty record gives an empty Vector.
		StringTokenizer st = new StringTokenizer( record, delimiter );

		while ( st.hasMoreTokens() )
		{
			String field = st.nextToken();
			fields.addElement( field );
		}

		return fields;
	}



	// -------------------------------------------------------------------------
	private Vector getFields( String record, char delimiter )
	{
		Vector fields = new Vector();

		// Requires at least one delimiter in the record; the loop stops once the last delimiter is
		// consumed, and the remainder becomes the final field. Worked example: "a;;b" gives "a",
		// "" and "b".
		int lastIndex = record.lastIndexOf( delimiter );
		int i = 0;
		int fromIndex = -1;
		int endIndex;

		do
		{
			endIndex = record.indexOf( delimiter, fromIndex + 1 );
			String field = record.substring( fromIndex + 1, endIndex );
			fields.addElement( field );
			fromIndex = endIndex;
		}
		while ( endIndex != lastIndex );

		// Text after the last delimiter, possibly empty, so a trailing ';' still adds an empty
		// field.
		String field = record.substring( fromIndex + 1 );
		fields.addElement( field );

		return fields;
	}



	// -------------------------------------------------------------------------
	private DateTime getDateTime( String dateString )
	{
		//2005-01-01 05:30
		int year = Integer.valueOf( dateString.substring( 0, 4 ) ).intValue();
		// Fixed positions expect "yyyy-MM-dd HH:mm"; the minutes run to the end of the string, so
		// trailing characters would break the number parse.
		int month = Integer.valueOf( dateString.substring( 5, 7 ) ).intValue();
		int date = Integer.valueOf( dateString.substring( 8, 10 ) ).intValue();
		int hour = Integer.valueOf( dateString.substring( 11, 13 ) ).intValue();
		int min = Integer.valueOf( dateString.substring( 14 ) ).intValue();

		// GregorianCalendar months are zero-based, so the parsed month 01 becomes 0 for January.
		GregorianCalendar gc = new GregorianCalendar( year, month - 1, date,
				hour, min );
		Date time = gc.getTime();

		DateTime dateTime = new DateTime( time );

		return dateTime;
	}



	// -------------------------------------------------------------------------
	private DateTime getMidnightDate( DateTime begin )
	{
		// Only the date part of begin is kept, so the result lies on a day boundary whatever the
		// time of begin.
		String dateString = begin.getDateString();
		DateTime dateTime = null;

		try
		{
			dateTime = new DateTime( dateString );
			// advance to the start of the following day
			dateTime.add( 6, 1 );

		}
		catch ( Exception e )
		{
			System.out.println( "Exception in getMidnightDate()"+e );
		}

		// Stays null if building or advancing the date throws.
		return dateTime;
	}



	// -------------------------------------------------------------------------
	private void getTranslations()
	{
		// New tables on every call, so entries removed from the config are not kept between runs.
		presenceTranslation = new Hashtable();
		employeeTranslation = new Hashtable();

		Document translationDocument = null;
		try
		{
			// Any failure while reading the config is only printed, and both tables stay empty.
			DocumentLink translationDocumentLink = new DocumentLink(
					"//.:Config/SkyrixImport/Default" );
			if ( translationDocumentLink != null )
			{
				translationDocument = application.getDocument( translationDocumentLink );
			}
		}
		catch ( Exception e )
		{
			System.out.println( "Exception in getTransalation()"+e );
		}

		if ( translationDocument != null )
		{
			// Read translation value table, consisting of a collection of type expression.
			Collection occupationTranslations = translationDocument.collectionValue(
					"OccupationTranslationTable" );
			for ( int i = 0; i < occupationTranslations.size(); i++ )
			{
				String expression = occupationTranslations.get( i ).stringValue();
				// Each entry must contain '='; the key is the text before the first '=' and the
				// value is everything after it, so "A=B=C" maps A to "B=C".
				int index = expression.indexOf( '=' );
				String key = expression.substring( 0, index );
				String value = expression.substring( index + 1 );
				presenceTranslation.put( key, value );
			}

			// Read employee translation table, consisting of a collection of type expression.
			Collection employeeTranslations = translationDocument.collectionValue(
					"EmployeeTranslationTable" );
			for ( int i = 0; i < employeeTranslations.size(); i++ )
			{
				String expression = employeeTranslations.get( i ).stringValue();
				// Same key=value format as the presence table; a later entry with the same key
				// replaces an earlier one.
				int index = expression.indexOf( '=' );
				String key = expression.substring( 0, index );
				String value = expression.substring( index + 1 );
				employeeTranslation.put( key, value );
			}

		}
	}



}
