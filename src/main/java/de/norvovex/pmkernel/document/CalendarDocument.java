package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;

import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.data.CalendarData;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.awt.Color;
import java.util.Date;

/**
 * The working calendar of a filiale: hours per day, working days per week and the public
 * holidays ("Holyday" documents of the same filiale). It tells for each day how much of it is
 * worked.
 */
public class CalendarDocument extends CalendarData implements DocumentBasedEntity {


	// the document itself
	private Document document;

	// the application it belongs to
	private Application application;

	// the datastore it belongs to
	private Datastore datastore;



	public CalendarDocument( Document document ) {
		this.document = document;
		application = document.getApplication();
		datastore = document.getDatastore();
	}



	public String getFiliale() {
		return document.stringValue( "Filiale" );
	}



	public void setFiliale( String filiale ) {
		document.setValue( "Filiale", filiale );
	}



	public String getDescription() {
		return document.stringValue( "Description" );
	}



	public void setDescription( String description ) {
		document.setValue( "Description", description );
	}



	public double getWorkingHoursDay() {
		return document.doubleValue( "WorkingHoursDay" );
	}



	public void setWorkingHoursDay( double workingHoursDay ) {
		document.setValue( "WorkingHoursDay", workingHoursDay );
	}



	public double getWorkingHoursWeek() {
		return document.doubleValue( "WorkingHoursWeek" );
	}



	public void setWorkingHoursWeek( double workingHoursWeek ) {
		document.setValue( "WorkingHoursWeek", workingHoursWeek );
	}



	public double getWorkingDaysWeek() {
		return document.doubleValue( "WorkingDaysWeek" );
	}



	public void setWorkingDaysWeek( double workingDaysWeek ) {
		document.setValue( "WorkingDaysWeek", workingDaysWeek );
	}



	public Date getVacationExpiresDate() {
		// This returns null when the field holds no date.
		DateTime date = document.dateTimeValue( "VacationExpiresDate" );
		return date == null ? null : date.getTime();
	}



	public void setVacationExpiresDate( Date vacationExpiresDate ) {
		document.setValue( "VacationExpiresDate", new DateTime( vacationExpiresDate ) );
	}



	public double getMaxFlexibleWorkingHours() {
		return document.doubleValue( "MaxFlexibleWorkingHours" );
	}



	public void setMaxFlexibleWorkingHours( double maxFlexibleWorkingHours ) {
		document.setValue( "MaxFlexibleWorkingHours", maxFlexibleWorkingHours );
	}



	public double getMinFlexibleWorkingHours() {
		return document.doubleValue( "MinFlexibleWorkingHours" );
	}



	public void setMinFlexibleWorkingHours( double minFlexibleWorkingHours ) {
		document.setValue( "MinFlexibleWorkingHours", minFlexibleWorkingHours );
	}



	public double getMaxSpecialTime() {
		return document.doubleValue( "MaxSpecialTime" );
	}



	public void setMaxSpecialTime( double maxSpecialTime ) {
		document.setValue( "MaxSpecialTime", maxSpecialTime );
	}



	public double getMinSpecialTime() {
		return document.doubleValue( "MinSpecialTime" );
	}



	public void setMinSpecialTime( double minSpecialTime ) {
		document.setValue( "MinSpecialTime", minSpecialTime );
	}



	public String getPeriod() {
		return document.stringValue( "Period" );
	}



	public void setPeriod( String period ) {
		document.setValue( "Period", period );
	}



	public int getTimeDifference() {
		return document.intValue( "TimeDifference" );
	}



	public void setTimeDifference( int timeDifference ) {
		document.setValue( "TimeDifference", timeDifference );
	}



	public String getNote() {
		return document.stringValue( "Note" );
	}



	public void setNote( String note ) {
		document.setValue( "Note", note );
	}



	public int getFTEJanuary() {
		return document.intValue( "FTEJanuary" );
	}



	public void setFTEJanuary( int fTEJanuary ) {
		document.setValue( "FTEJanuary", fTEJanuary );
	}



	public int getFTEFebruary() {
		return document.intValue( "FTEFebruary" );
	}



	public void setFTEFebruary( int fTEFebruary ) {
		document.setValue( "FTEFebruary", fTEFebruary );
	}



	public int getFTEMarch() {
		return document.intValue( "FTEMarch" );
	}



	public void setFTEMarch( int fTEMarch ) {
		document.setValue( "FTEMarch", fTEMarch );
	}



	public int getFTEApril() {
		return document.intValue( "FTEApril" );
	}



	public void setFTEApril( int fTEApril ) {
		document.setValue( "FTEApril", fTEApril );
	}



	public int getFTEMay() {
		return document.intValue( "FTEMay" );
	}



	public void setFTEMay( int fTEMay ) {
		document.setValue( "FTEMay", fTEMay );
	}



	public int getFTEJune() {
		return document.intValue( "FTEJune" );
	}



	public void setFTEJune( int fTEJune ) {
		document.setValue( "FTEJune", fTEJune );
	}



	public int getFTEJuly() {
		return document.intValue( "FTEJuly" );
	}



	public void setFTEJuly( int fTEJuly ) {
		document.setValue( "FTEJuly", fTEJuly );
	}



	public int getFTEAugust() {
		return document.intValue( "FTEAugust" );
	}



	public void setFTEAugust( int fTEAugust ) {
		document.setValue( "FTEAugust", fTEAugust );
	}



	public int getFTESeptember() {
		return document.intValue( "FTESeptember" );
	}



	public void setFTESeptember( int fTESeptember ) {
		document.setValue( "FTESeptember", fTESeptember );
	}



	public int getFTEOctober() {
		return document.intValue( "FTEOctober" );
	}



	public void setFTEOctober( int fTEOctober ) {
		document.setValue( "FTEOctober", fTEOctober );
	}



	public int getFTENovember() {
		return document.intValue( "FTENovember" );
	}



	public void setFTENovember( int fTENovember ) {
		document.setValue( "FTENovember", fTENovember );
	}



	public int getFTEDecember() {
		return document.intValue( "FTEDecember" );
	}



	public void setFTEDecember( int fTEDecember ) {
		document.setValue( "FTEDecember", fTEDecember );
	}



	/**
	 * The most days of the given special vacation a year allows, from the calendar field named
	 * after the type with "Limit" appended (e.g. "SpecialVacationLimit"); null when the calendar
	 * has no such field or it is empty, which means no limit.
	 */
	public Double getVacationLimit( WorkingTimeType workingTimeType ) {
		String field = workingTimeType.getName() + "Limit";
		if( !document.hasValue( field ) || document.getValue( field ).isNull() ) {
			return null;
		}
		return new Double( document.doubleValue( field ) );
	}



	/**
	 * The VacationExpiresDate's day and month in the year of the given date; null if the calendar
	 * sets none.
	 */
	public Date findHolidayExpiryDate( Date date ) {
		DateTime expires = document.dateTimeValue( "VacationExpiresDate" );
		if( expires == null ) {
			return null;
		}
		expires = new DateTime( expires );
		expires.set( java.util.Calendar.YEAR, new DateTime( date ).get( java.util.Calendar.YEAR ) );
		return expires.getTime();
	}



	/**
	 * Loads the holidays of this calendar's filiale.
	 */
	protected void loadHolidays() {
		EntityListImpl<Entity> holidays = new EntityListImpl<Entity>();
		Query query = Query.create( false, "Holyday" );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		query.add( Query.exp( "Filiale", "=", Value.create( getFiliale() ) ) );
		CollectionDocument documents = application.performQuery( query );
		for( int i = 0; i < documents.getDocumentCount(); i++ ) {
			holidays.add( new HolidayDocument( documents.getDocument( i ) ) );
		}
		setHolidays( holidays );
	}



	/**
	 * What the day is for work. Only the first WorkingDaysWeek days of a week (Monday first) are
	 * working days; on those, a holiday of the filiale covering the day makes it a full or half
	 * holiday. A day covered by several holidays takes the one read last.
	 */
	public DayMode getDayMode( Date date ) {
		DateTime day = new DateTime( date );
		// Monday is 0, Sunday 6
		int weekDay = ( day.get( java.util.Calendar.DAY_OF_WEEK ) + 5 ) % 7;
		if( weekDay >= getWorkingDaysWeek() ) {
			return DayMode.NON_WORKING_DAY;
		}
		DayMode result = DayMode.WORKING_DAY;
		String dateString = day.getDateString();
		EntityList holidays = getHolidays();
		for( int i = 0; i < holidays.size(); i++ ) {
			HolidayDocument holiday = (HolidayDocument) holidays.getEntity( i );
			Date begin = holiday.getDateBegin();
			if( begin == null ) {
				continue;
			}
			// Without an end, the holiday covers only its begin day.
			Date end = holiday.getDateEnd() == null ? begin : holiday.getDateEnd();
			if( new DateTime( begin ).getDateString().compareTo( dateString ) <= 0
				&& new DateTime( end ).getDateString().compareTo( dateString ) >= 0 ) {
				result = holiday.getHalfDay() ? DayMode.HALF_HOLIDAY : DayMode.FULL_HOLIDAY;
			}
		}
		return result;
	}



	/**
	 * The hours worked on the day by the calendar alone: the hours per day, scaled by the share of
	 * the day that is worked (half on a half holiday, none on a holiday or day off).
	 */
	public double findPlannedWorkingTime( Date date ) {
		return DayMode.getWorkingTime( getDayMode( date ) ) / 100.0 * getWorkingHoursDay();
	}



	/**
	 * The hours worked by the calendar for each day from start to end inclusive.
	 */
	public DateList<Double> findPlannedWorkingTimes( Date start, Date end ) {
		DateList<Double> result = new DateList( start, end );
		for( Date date : DateUtils.dates( start, end ) ) {
			result.put( date, new Double( findPlannedWorkingTime( date ) ) );
		}
		return result;
	}



	// returns the id
	public String getId() {
		// The id is the document's "Calendar" field.
		return document.stringValue( "Calendar" );
	}



	/**
	 * returns the caption of the document
	 */
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}



	/**
	 *
	 * loads the document with the given id
	 */
	public Entity find( String id ) {
		DocumentLink link = new DocumentLink( ".", datastore.getName(), "Calendar",
			Value.create( id ) );
		// A missing or refused calendar returns null instead of throwing.
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new CalendarDocument( document );
		} catch( AccessException ex ) {
			return null;
		} catch( DataNotFoundException ex ) {
			return null;
		}
	}


	public Document getDocument() {
		return document;
	}




	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}




	public void remove() throws ApplicationException, DatastoreException {
		try {
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		} catch( AccessException ex ) {
			document.getApplication().log( ex );
			throw ex;
		}
	}


	/**
	 * The holidays are read again on next use.
	 */
	public void reload() throws DatastoreException {
		document.reload();
		super.setHolidays( null );
	}



	/**
	 * Performs domain logic validation.
	 */
	public DocumentValidity checkValid() {
		// No domain rules are checked; callers get null rather than a validity object.
		return null;
	}



	public LocalizedString getStateValue() {
		return document.getStateValue();
	}



	public Color getStateColor() {
		return document.getStateColor();
	}



	public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
		return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
	}

}
