/*
 * Keeps the copy-day dialog's state in two sets of parallel lists, each set sharing one index: one
 * per source entry (time, caption, selection) and one per target day (date, writability,
 * selection, has-entries flag, holiday name). A subclass fills them through setSourceDay,
 * addSourceEntry and addDay. The view then reads them by index and writes the user's selections
 * back before it calls save(). A non-writable day's selection is forced to false both when it is
 * added and when it is set.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.infodesire.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the copy-day dialog: the entries of one source day and the days they may be copied to,
 * each selectable. A subclass fills it and copies the selected entries to the selected days in
 * save().
 */
public abstract class CopyDayAbstractModel {

  private DateTime sourceDate;

  /**
   * These three lists grow only together in addSourceEntry, so index i names the same entry in
   * each; adding to one alone would misalign the getters.
   */
  private List entryTimes = new ArrayList();
  private List entryCaptions = new ArrayList();
  private List entrySelected = new ArrayList();

  /**
   * The five day lists are likewise filled only together in addDay and share one index.
   */
  private List dayDates = new ArrayList();
  private List dayWriteable = new ArrayList();
  private List daySelected = new ArrayList();
  private List dayHasEntries = new ArrayList();
  private List dayHolidayNames = new ArrayList();

  public abstract void save();

  protected void setSourceDay( DateTime sourceDate ) {
    this.sourceDate = sourceDate;
  }

  public DateTime getSourceDate() {
    return sourceDate;
  }

  protected void addSourceEntry( String timeName, String caption, boolean selected ) {
    entryTimes.add( timeName );
    entryCaptions.add( caption );
    entrySelected.add( Boolean.valueOf( selected ) );
  }

  public int getTimeEntriesCount() {
    return entryTimes.size();
  }

  public String getTimeEntryTime( int index ) {
    return (String) entryTimes.get( index );
  }

  public String getTimeEntryCaption( int index ) {
    return (String) entryCaptions.get( index );
  }

  public boolean isSourceDayTimeEntrySelected( int index ) {
    // An index outside 0 to getTimeEntriesCount()-1 throws from the list.
    return ( (Boolean) entrySelected.get( index ) ).booleanValue();
  }

  public void setSourceDayTimeEntrySelected( int index, boolean selected ) {
    entrySelected.set( index, Boolean.valueOf( selected ) );
  }

  /**
   * A day that cannot be written is never selected.
   */
  protected void addDay( DateTime date, boolean writeable, boolean selected, boolean hasEntries, String holidayName ) {
    dayDates.add( date );
    dayWriteable.add( Boolean.valueOf( writeable ) );
    daySelected.add( Boolean.valueOf( selected && writeable ) );
    dayHasEntries.add( Boolean.valueOf( hasEntries ) );
    dayHolidayNames.add( holidayName );
  }

  public int getDayCount() {
    return dayDates.size();
  }

  public DateTime getTargetDate( int index ) {
    return (DateTime) dayDates.get( index );
  }

  public boolean isWriteable( int index ) {
    return ( (Boolean) dayWriteable.get( index ) ).booleanValue();
  }

  public boolean hasEntries( int index ) {
    return ( (Boolean) dayHasEntries.get( index ) ).booleanValue();
  }

  public String getHolidayName( int index ) {
    return (String) dayHolidayNames.get( index );
  }

  public boolean isSelected( int index ) {
    return ( (Boolean) daySelected.get( index ) ).booleanValue();
  }

  public void setSelected( int index, boolean selected ) {
    // The flag is ANDed with writability, so no caller can select a day that cannot be written;
    // for example, setSelected(2, true) on a read-only day stores false.
    daySelected.set( index, Boolean.valueOf( selected && isWriteable( index ) ) );
  }

}
