/*
 * Builds the model for a copy-day dialog from a time tracker. The model lists one source day's job
 * and presence entries, and every other date in the tracker's range with flags for whether the
 * date may be overwritten, is preselected, already has entries, or is a holiday. save then clears
 * each selected date, adds copies of the selected source entries to it, and saves the tracker
 * once. Periods are always read with the arguments (true, -2, true, true), so counts and indices
 * refer to the same filtered list in both the constructor and save.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.Day;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.util.Date;
import java.util.Iterator;

public class TimeTrackerBasedModel extends CopyDayAbstractModel {
  
  private TimeTrackerBase timeTracker;
  /**
   * Looked up by index in the constructor; save fetches the source day again by date into a local
   * variable of the same name.
   */
  private Day sourceDay;

  /**
   * sourceDay here is an index into the tracker's days, not a date.
   */
  public TimeTrackerBasedModel( TimeTrackerBase timeTracker,
			int sourceDay ) {
    this.timeTracker = timeTracker;
    this.sourceDay = timeTracker.getDay( sourceDay );
    DateTime sourceDate = timeTracker.getDate( sourceDay );
    Document employee = timeTracker.getEmployee();
    DateTime start = timeTracker.getStartDay();
    // The range ends at the tracker's last day index; with 7 days that is getDate(6).
    DateTime end = timeTracker.getDate( timeTracker.getDayCount() - 1 );
    Application application = timeTracker.getApplication();
    Projectile projectile = ( Projectile )application.getData( "Projectile" );
    
    // Stored so that save can find the source day again through getSourceDate.
    setSourceDay( sourceDate );
    boolean selectJobs = true;
    boolean selectWorkingTimes = false;
    
    for ( int i = 0;
	  i < this.sourceDay.periodCount( true, -2, true,
					 true );
	  i++ ) {
      
      DependentTimePeriod period = this.sourceDay.getPeriod(
						 i, true,
						 -2,
						 true, true );
      
      // Only job and presence entries are listed; jobs start selected and presence entries start
      // unselected.
      if ( period.getType() != TTType.JOB
	   && period.getType() != TTType.PRESENCE )
	continue;
      
      boolean isSelected = period.getType() == TTType.JOB;
      
      String timeName = null;
      
      // Hours-only periods are labelled with their duration, and the others with start and end
      // through formatPeriod, for example "08:05-12:30".
      if ( period.isHoursOnly() )
	timeName = StringUtils.formatDuration( period.getHours(), 2,
					       "HH:MM" );
      else
	timeName = formatPeriod( period.getStart(), period.getEnd() );
      
      String name = period.getName();
      
      String entryCaption = "";
      
      if ( period.getType() == TTType.JOB ) {
	// A job entry's caption comes from a link to the Job whose key is the period's name; any other
	// entry is captioned from the TimeTracker captions keyed by that name.
	DocumentLink jobLink = new DocumentLink( ".", "Default", "Job",
						 new Value( name ) );
	entryCaption = application.getCaption( jobLink, false );
      } else {
	entryCaption = application.getCaption( "TimeTracker", name );
      }
      
      addSourceEntry( timeName, entryCaption, isSelected );
      
    }
      
    int modelIndex = 0;
    
    Iterator dates = DateUtils.iterator( start.getTime(), end.getTime() );
    while ( dates.hasNext() ) {
      
      DateTime currentDate = new DateTime( (Date)dates.next() );
      if ( currentDate.equals( sourceDate ) )
	continue;
      
      // A date is writable only if isAddAble returns 0 for every source period moved to that date,
      // including periods of types not listed above.
      boolean check = true;
      for ( int p = 0;
	    p < this.sourceDay.periodCount( true, -2, true,
					    true );
	    p++ ) {
	
	// setDay acts on a newly constructed period, not on the object returned by the source day.
	DependentTimePeriod period = new DependentTimePeriod(
						 this.sourceDay.getPeriod(
						 p, true,
						 -2,
						 true, true ) );
	period.setDay( currentDate.get( java.util.Calendar.YEAR ),
		       currentDate.get( java.util.Calendar.DAY_OF_YEAR ) );
	
	/*
	 * We now check if we can copy the whole day to the
	 * destination date.
	 */
	if ( timeTracker.isAddAble( period ) != 0 )
	  check = false;
	
      }
      
      boolean isWriteable = check;

      Day currentDay = timeTracker.getDay( currentDate );
      int existingPeriodCount = 0;
      
      // Existing entries are counted only for writable dates, so an unwritable date keeps a count
      // of 0 and is reported without entries.
      if ( isWriteable ) {
	existingPeriodCount = currentDay.periodCount( true, -2,
						      true, true );
	
	for ( int p = 0; p < existingPeriodCount; p++ ) {
	  
	  DependentTimePeriod period
	    = currentDay.getPeriod( p, true, -2,
				    true, true );
	  
	  if ( timeTracker.isDeleteAble( period ) != 0 )
	    isWriteable = false;
	  
	}

      }
      
      // The calendar is chosen by the employee's "Filiale" value; any date that calendar doesn't
      // treat as a workday counts as weekend.
      boolean isWeekend = true;
      String branch = employee.stringValue( "Filiale" );
      Calendar calendar = projectile.getCalendar( branch );
      if ( calendar.isWorkDay( currentDate ) )
	isWeekend = false;
      
      Document holidayDoc = calendar.findHoliday( currentDate );
      String holidayName = null;
      if ( holidayDoc != null )
	holidayName = holidayDoc.stringValue( "Description" );
      
      /*
       * This day is only selected, if it is neither a holiday nor a
       * weekend day.
       */
      boolean isSelected = !isWeekend && ( holidayDoc == null );
      
      boolean hasEntries = existingPeriodCount > 0;
      // For example, a workday that is not a holiday but already holds 2 entries is listed with
      // hasEntries true and stays unselected.
      if ( hasEntries || !isWriteable )
	isSelected = false;
      
      addDay( currentDate, isWriteable, isSelected, hasEntries,
	      holidayName );
      
      modelIndex++;
      
    }

  }
  
  public void save() {
    
    Application application = timeTracker.getApplication();
    
    DateTime sourceDate = getSourceDate();
    // Fetched by date here, so save doesn't depend on the day object cached by the constructor.
    Day sourceDay = timeTracker.getDay( sourceDate );
    
    for ( int dayIndex = 0; dayIndex < getDayCount(); dayIndex++ ) {
      
      if ( !isSelected( dayIndex ) )
	continue;
      
      DateTime targetDate = getTargetDate( dayIndex );
      Day targetDay = timeTracker.getDay( targetDate );
      
      // Remove from the end so that each removal leaves the remaining indices intact
      for ( int periodIndex = targetDay.periodCount( true, -2,
						     true, true ) - 1;
	    periodIndex >= 0;
	    periodIndex-- ) {
	
	targetDay.getPeriod( periodIndex, true, -2,
			     true, true );
	
	targetDay.remove( periodIndex );
	
      }
      
      for ( int periodIndex = 0;
	    periodIndex < sourceDay.periodCount( true, -2,
						 true, true );
	    periodIndex++ ) {
	
	// Selection is looked up by the index of the period in the source day's filtered list.
	if ( !isSourceDayTimeEntrySelected( periodIndex ) )
	  continue;
	
	DependentTimePeriod period
	  = sourceDay.getPeriod( periodIndex, true, -2,
				 true, true );
	
	TTType ttType = period.getType();
	
	String name = period.getName();
	String note = period.getNote();
	String internalNote = period.getInternalNote();
	Value assessableTime = period.getAssessableTime();
	Value normalizedTime = period.getNormalizedTime();
	
	TimePeriod timePeriod = null;
	
	// A time span is built only when both start and end exist; otherwise null is passed and only
	// the hours carry the duration.
	if ( period.getStart() != null && period.getEnd() != null )
	  timePeriod = new TimePeriod( period.getStart(),
				       period.getEnd() );
	
	double time = period.getHours();
	DocumentLink customerLink = period.getCustomer();
	DocumentLink occupationLink = period.getOccupation();
	String location = period.getLocation();
	byte mode = period.getMode();
	
	timeTracker.addPeriod( timeTracker.getDayIndex( targetDate ),
			       ttType,
			       name, note, internalNote,
			       assessableTime, normalizedTime,
			       timePeriod, new Double( time ),
			       customerLink, occupationLink,
			       location, mode, false );
				 
      }
      
    }
    
    // Save failures are shown to the user, as the time tracker does.
    try {
      // Runs once, after every selected day has been changed in memory.
      timeTracker.save( false );
    } catch ( DatastoreException ex ) {
      application.handleException( ex );
    } catch ( ApplicationException ex ) {
      application.handleException( ex );
    }
    
  }

  /**
   * Builds "HH:MM-HH:MM" with both parts zero-padded. For example, a start at 8:05 and an end at
   * 12:30 give "08:05-12:30", a start alone gives "08:05", an end alone gives "-12:30", and no
   * start and no end give an empty string.
   */
  protected String formatPeriod( DateTime start, DateTime end ) {
    
    String periodCaption = "";
    
    if ( start != null ) {
      
      int hours = start.get( java.util.Calendar.HOUR_OF_DAY );
      String hs = "" + hours;
      if ( hours < 10 )
	hs = "0" + hours;
      
      int minutes = start.get( java.util.Calendar.MINUTE );
      String ms = "" + minutes;
      if ( minutes < 10 )
	ms = "0" + minutes;
      
      periodCaption = periodCaption + hs + ":" + ms;
      
    }
    
    if ( end != null ) {
      
      int hours = end.get( java.util.Calendar.HOUR_OF_DAY );
      String hs = "" + hours;
      if ( hours < 10 )
	hs = "0" + hours;
      
      int minutes = end.get( java.util.Calendar.MINUTE );
      String ms = "" + minutes;
      if ( minutes < 10 )
	ms = "0" + minutes;
      
      periodCaption = periodCaption + "-" + hs + ":" + ms;
      
    }
    
    return periodCaption;
    
  }
  
}
