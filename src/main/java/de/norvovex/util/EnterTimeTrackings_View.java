/*
 * Builds an editable grid for entering several employees' job time bookings over a date range,
 * with one row per day and a job/time column pair per employee, and writes the entries back
 * through one cached TimeTrackerBase per employee. The constructor collects the employees, adding
 * the managers and members of the given units and their subunits. It takes the default start time
 * and the end date from the first employee's tracker, then calls install to build the grid.
 * install reads each tracker to decide, per day, whether a cell is editable, locked or only a
 * label, and names the document values Jobs_<employee index>_<day number> and Times_<employee
 * index>_<day number>. Preview and Save run applyData, which turns the column entries into tracker
 * periods and then rebuilds the grid; Save also saves each tracker, while Reset drops the cached
 * trackers.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTConfig;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Implements TimeTrackerConstants, so that interface's constants are usable here unqualified.
 */
public class EnterTimeTrackings_View
  extends BasicView
  implements TimeTrackerConstants
{

  /**
   * Employees shown as columns, in display order; the index into this collection is the x part of
   * every Jobs_x_y and Times_x_y value name.
   */
  protected Collection employees;
  /**
   * Inclusive date range of the rows; the constructor replaces end with the first employee's
   * tracker range when that tracker opens.
   */
  protected DateTime begin, end;
  /**
   * Cache of one TimeTrackerBase per employee link, so install, applyData and Save all work on the
   * same unsaved tracker state; Reset replaces it with an empty table.
   */
  private Hashtable timeTracker;
  /**
   * After every this many employees, a new pair of weekday/date label columns is inserted; the
   * constructor sets it to 6.
   */
  private int employeesBetweenDateColumns;
  /**
   * Time of day at which every booked job period begins; only its hour and minute are used.
   */
  protected DateTime defaultStart;
  /**
   * The application's Presence collection; values found in it are treated as presence entries
   * rather than jobs when the grid is read back.
   */
  protected Collection presences;
  /**
   * Pseudo entry appended to each employee's job list; choosing it marks the last day of a
   * multi-day job run.
   */
  protected DocumentLink stopLink;
  /**
   * Maximum caption length for job entries; longer captions are cut at the end and given a "..."
   * suffix.
   */
  protected int captionLength = 50;

  public EnterTimeTrackings_View( Document document )
    throws Exception
  {
    super( document.getApplication() );
    setProperty( "Name", new Value( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) ) );
    setProperty( "Caption", new Value( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) ) );

    stopLink = new DocumentLink( ".", "Default", "Dummy", new Value( "End Run" ) );
    stopLink.setCaption( application.getCaption( "EnterTimeTrackingsView", "End Run" ) );

    redisplay();

    timeTracker = new Hashtable();
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    projectile.getCustomization( "Projectile" );
    employeesBetweenDateColumns = 6;

    // Employees and the date range come from the document passed in; units are resolved into
    // further employees before the first tracker is opened.
    employees = document.collectionValue( "Employees" );
    begin = document.dateTimeValue( "Begin" );
    end = document.dateTimeValue( "End" );

    Collection units = document.collectionValue( "Units" );
    for ( int i = 0; i < units.size(); i++ ) addUnit( units.get( i ).documentLinkValue() );

    // The first employee's tracker supplies the default start time and the displayed end date, so
    // at least one employee is expected here. That tracker is created with the document's original
    // End and cached, so later lookups reuse it.
    TimeTrackerBase tt = getTimeTracker( employees.get( 0 ).documentLinkValue() );
    if ( tt != null )
    {
      defaultStart = tt.getDefaultStartTime();
      // The end becomes the start day plus dayCount minus one: for example, a start day of the 1st
      // and a day count of 7 give the 7th.
      end = new DateTime( tt.getStartDay() );
      end.add( Calendar.DATE, tt.getDayCount() - 1 );
    }

    presences = application.getCollectionManager().getCollection( "Presence" );

    install();
    redisplay();
  }

  /**
   * Rebuilds the whole grid from the current tracker state on a fresh document: a top button row,
   * then per employee a label and one job/time cell pair per day, then a second button row and the
   * action listener. It runs again after each Preview, Save and Reset, which is why the document
   * is replaced and the view cleared first.
   */
  protected void install()
  {
    setDocument( new DocumentImpl( application ) );
    clear();
    setProperty( "Name", new Value( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) ) );
    setProperty( "Caption", new Value( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) ) );
    redisplay();

    Projectile projectile = (Projectile) application.getData( "Projectile" );
    ViewComponent c = null;
    // Buttons sit in row 0, each two columns wide, at columns 0, 2, 4 and 6; the action strings
    // name the commands handled by the listener below.
    c = createViewComponent( (byte) 2, "Button_Preview", 0, 0, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Preview" ) );
    c.setOnAction( "actionEvent:Preview" );
    c = createViewComponent( (byte) 2, "Button_Reset", 2, 0, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Reset" ) );
    c.setOnAction( "actionEvent:Reload" );
    c = createViewComponent( (byte) 2, "Button_Save", 4, 0, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Save" ) );
    c.setOnAction( "actionEvent:Save" );
    c = createViewComponent( (byte) 2, "Button_Cancel", 6, 0, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Close" ) );
    c.setOnAction( "actionEvent:Cancel" );

    DocumentLink employee;
    int absX, absY, x, y;
    absX = 0;

    for ( int i = 0; i < employees.size(); i++ )
    {
      // Column trace: for i=0, the date labels take columns 0 and 1 and absX becomes 3, so jobs go
      // in column 3 and times in column 4, and absX ends at 4. For i=1, adding 2 gives jobs in
      // column 6 and times in column 7, with the blank label in column 5 as a separator.
      if ( i != 0 ) absX += 2;
      // For employees 0, 6, 12 and so on, a weekday/date label pair is drawn first and absX moves
      // 3 past it.
      if ( ( i % employeesBetweenDateColumns ) == 0 )
      {
        y = 1;
        DateTime day = new DateTime( begin );
        while ( day.compare( end ) <= 0 )
        {
          // Day rows start at grid row 2, below button row 0 and employee label row 1; y itself is
          // the 1-based day number used in value names.
          absY = y + 1;
          boolean weekend = false;

          // Weekend labels are drawn in red.
          if ( day.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY )
            weekend = true;
          if ( day.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY )
            weekend = true;

          c = createViewComponent( (byte) 1, "Day_Label_" + absX + "_" + absY, absX, absY, 1, 1 );
          // The label shows the first two characters of the localized weekday caption.
          c.setCaption( application.getCaption( "Document", projectile.getWeekDay( day ) ).substring( 0, 2 ) + " " );
          if ( weekend )
            c.setForegroundColor( 0xFF0000 );

          c = createViewComponent( (byte) 1, "Date_Label1_" + ( absX + 1 ) + "_" + absY, absX + 1, absY, 1, 1 );
          c.setCaption( day.getDateString() );
          if ( weekend )
            c.setForegroundColor( 0xFF0000 );

          day.add( Calendar.DATE, 1 );
          y++;
        }
        absX += 3;
      }

      // x is the employee index, not a grid column, so applyData and isNext can find a cell from
      // the employee index and day number alone.
      x = i;
      employee = employees.get( i ).documentLinkValue();

      c = createViewComponent( (byte) 1, "Employee_Label_" + i, absX, 1, 1, 1 );
      c.setCaption( application.getCaption( employee, false ) );

      c = createViewComponent( (byte) 1, "Employee_Label1_" + i, absX - 1, 1, 1, 1 );
      c.setCaption( " " );

      // Without a tracker the employee keeps its label but gets no day cells; absX still advances,
      // which keeps the next employee's columns apart.
      TimeTrackerBase tt = getTimeTracker( employee );
      if ( tt == null )
      {
        application.log( 1, "could not open timetracker for " + employee );
        absX++;
      } else
      {
        // Builds this employee's selectable job list from the tracker, with shortened captions and
        // stopLink as the last entry. It is registered under a per-employee name, which the job
        // cells reference through their Collection property.
        Collection jobsForEmployee = new Collection( application );
        String employeeKey = employee.getKey( 0 );
        String collectionName = "JobsForEmployee_" + employeeKey;
        for ( int jobIndex = 0; jobIndex < tt.jobCount(); jobIndex++ )
        {
          DocumentLink jobLink = new DocumentLink( tt.getJob( jobIndex ) );
          String caption = application.getCaption( jobLink, false );
          caption = StringUtils.cutToFit( caption, captionLength, StringUtils.CUT_END, "..." );
          jobLink.setCaption( caption );
          jobsForEmployee.add( new Value( jobLink ) );
        }
        jobsForEmployee.add( new Value( stopLink ) );
        application.getCollectionManager().setCollection( collectionName, jobsForEmployee );

        y = 1;
        DateTime day = new DateTime( begin );
        while ( day.compare( end ) <= 0 )
        {
          absY = y + 1;

          // Tracker day indices are 0-based while y starts at 1, hence y-1.
          if ( isDayEmpty( tt, y - 1 ) )
          {
            // A day without job bookings gets an editable job/time pair only if the employee is
            // expected to work that day and getJobEntry finds no period. An AccessException leaves
            // the expected time at 0, so the day is not made editable.
            double workTimeOnDay = 0;
            try
            {
              employee.setAccessControl( false );
              workTimeOnDay = ( new Employee( application.getDocument( employee ) ) ).getEstimatedWorkingTime( day );
            } catch ( DatastoreException ex )
            {
              application.log( ex );
            } catch ( AccessException ex )
            {
            }
            boolean allowAdd = false;
            if ( workTimeOnDay > 0 )
            {
              DependentTimePeriod period = getJobEntry( tt, y - 1 );
              if ( period != null )
                allowAdd = false;
              else
                allowAdd = true;
            }

            if ( allowAdd )
            {
              // If the Jobs value already exists, the DuplicateValueException is ignored and its
              // properties are set again.
              try
              {
                document.addValue( "Jobs_" + x + "_" + y, new Value( (byte) 8 ), false );
              } catch ( DuplicateValueException ex )
              {
              }

              document.setProperty( "Jobs_" + x + "_" + y, "Collection", new Value( collectionName ) );
              document.setProperty( "Jobs_" + x + "_" + y, "CaptionsCategory", new Value( "EnterTimeTrackingsView" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowPaste", new Value( "0" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowRemove", new Value( "0" ) );

              c = createViewComponent( (byte) 3, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );
              c.setTextColumns( 10 );

              try
              {
                // The time is preset to the expected working time only when the Times value is
                // newly added; if the value already exists, setValue is skipped and the existing
                // time stays.
                document.addValue( "Times_" + x + "_" + y, new Value( (byte) 2 ), false );
                double preset = 0.0;
                try
                {
                  preset = ( new Employee( tt.getEmployee() ) ).getEstimatedWorkingTime( day );
                } catch ( DatastoreException ex )
                {
                  application.handleException( ex );
                }

                document.setValue( "Times_" + x + "_" + y, new Value( preset ) );
              } catch ( DuplicateValueException ex )
              {
              }

              c = createViewComponent( (byte) 3, "Times_" + x + "_" + y, absX + 1, absY, 1, 1 );
              c.setTextColumns( 5 );
            } // end allowAdd
            else
            {
              // A day with a period found by getJobEntry is shown read-only with that period's
              // name and hours, taking captions from the Presence collection. A day with neither
              // expected work nor any period becomes a grey label.
              DependentTimePeriod period = getJobEntry( tt, y - 1 );
              if ( period != null )
              {
                String name = period.getName();
                double duration = period.getHours();

                try
                {
                  document.addValue( "Jobs_" + x + "_" + y, new Value( name ), false );
                } catch ( DuplicateValueException ex1 )
                {
                }

                document.setProperty( "Jobs_" + x + "_" + y, "Collection", new Value( "Presence" ) );
                document.setProperty( "Jobs_" + x + "_" + y, "CaptionsCategory", new Value( "TrackEmployeePresencesView" ) );

                c = createViewComponent( (byte) 3, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );

                document.setProperty( "Jobs_" + x + "_" + y, "Enabled", new Value( false ) );
                c.setBackgroundColor( 0xDEDEDE );
                try
                {
                  document.addValue( "Times_" + x + "_" + y, new Value( (byte) 2 ), false );

                } catch ( DuplicateValueException ex )
                {
                }

                document.setValue( "Times_" + x + "_" + y, new Value( duration ) );

                c = createViewComponent( (byte) 3, "Times_" + x + "_" + y, absX + 1, absY, 1, 1 );
                c.setTextColumns( 5 );

                document.setProperty( "Times_" + x + "_" + y, "Enabled", new Value( false ) );

                c.setBackgroundColor( 0xDEDEDE );

              } else
              {
                c = createViewComponent( (byte) 1, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );
                c.setBackgroundColor( 0xDEDEDE );
              }
            }
          } // end day is empty
          else if ( timeWasSpentOnDay( tt, y - 1 ) )
          {
            DependentTimePeriod period = getJobEntry( tt, y - 1 );
            if ( period != null )
            {
              String name = period.getName();
              // The period name is used as the key of a Job link, so the cell shows the booked job
              // with a shortened caption.
              DocumentLink jobLink = new DocumentLink( ".", "Default", "Job", new Value( name ) );
              String caption = application.getCaption( jobLink, false );
              caption = StringUtils.cutToFit( caption, captionLength, StringUtils.CUT_END, "..." );
              jobLink.setCaption( caption );
              double duration = period.getHours();

              try
              {
                document.addValue( "Jobs_" + x + "_" + y, new Value( (byte) 8 ), false );
                document.setValue( "Jobs_" + x + "_" + y, new Value( jobLink ) );
              } catch ( DuplicateValueException ex1 )
              {
              }

              document.setProperty( "Jobs_" + x + "_" + y, "Collection", new Value( collectionName ) );
              document.setProperty( "Jobs_" + x + "_" + y, "CaptionsCategory", new Value( "EnterTimeTrackingsView" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowPaste", new Value( "0" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowRemove", new Value( "0" ) );

              c = createViewComponent( (byte) 3, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );

              // Exactly one of the two cells stays editable: the job choice is locked when
              // isDeleteAble returns nonzero, and the time is locked when it returns zero.
              if ( tt.isDeleteAble( period ) != 0 )
              {
                document.setProperty( "Jobs_" + x + "_" + y, "Enabled", new Value( false ) );
                c.setBackgroundColor( 0xDEDEDE );
              }

              try
              {
                document.addValue( "Times_" + x + "_" + y, new Value( (byte) 2 ), false );

              } catch ( DuplicateValueException ex )
              {
              }
              document.setValue( "Times_" + x + "_" + y, new Value( duration ) );

              c = createViewComponent( (byte) 3, "Times_" + x + "_" + y, absX + 1, absY, 1, 1 );
              c.setTextColumns( 5 );

              if ( tt.isDeleteAble( period ) == 0 )
              {
                document.setProperty( "Times_" + x + "_" + y, "Enabled", new Value( false ) );
                c.setBackgroundColor( 0xDEDEDE );
              }
            }
          } // end others spend times on this day
          else
          {
            // Reached when the day is not empty but the exclusive-or test fails, for example when
            // it has both job periods and unfixed job time; such days get only an informational
            // label.
            c = createViewComponent( (byte) 1, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );
            c.setCaption( application.getCaption( "TrackEmployeePresencesView", "On this day something else was tracked" ) );
            c.setBackgroundColor( 0xDEDEDE );
          }

          day.add( Calendar.DATE, 1 );
          y++;

        } // end while
        absX++;
      }
    }

    // The lower button row goes two rows below the last day row: for a range of 7 days, daysTill
    // gives 6, the days occupy rows 2 to 8 and the buttons land on row 10.
    int maxRow = (int) begin.daysTill( end );
    c = createViewComponent( (byte) 2, "Button_Preview1", 0, maxRow + 4, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Preview" ) );
    c.setOnAction( "actionEvent:Preview" );
    c = createViewComponent( (byte) 2, "Button_Reset1", 2, maxRow + 4, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Reset" ) );
    c.setOnAction( "actionEvent:Reload" );
    c = createViewComponent( (byte) 2, "Button_Save1", 4, maxRow + 4, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Save" ) );
    c.setOnAction( "actionEvent:Save" );
    c = createViewComponent( (byte) 2, "Button_Cancel1", 6, maxRow + 4, 2, 1 );
    c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Close" ) );
    c.setOnAction( "actionEvent:Cancel" );

    setActionListener
    (
    //Anonymous class
    new ExtendedActionListener()
    {
      public void actionPerformed( ActionEvent e )
      throws Exception
      {
        TimeTrackerBase tt;

        // Preview books the grid into the trackers without saving and rebuilds, so the user sees
        // how the entries were interpreted.
        if ( e.getActionCommand().equals( "Preview" ) )
        {
          applyData();
          install();
          redisplay();
        } else if ( e.getActionCommand().equals( "Save" ) )
        {
          // Save books the grid first and then saves each employee's tracker; getTimeTracker may
          // open one that was not cached yet.
          applyData();

          for ( int i = 0; i < employees.size(); i++ )
          {
            DocumentLink employee = employees.get( i ).documentLinkValue();
            tt = getTimeTracker( employee );
            if ( tt != null )
            {
              tt.save( false );
            }
          }
          install();
          redisplay();
        } else if ( e.getActionCommand().equals( "Reload" ) )
        {
          // Reset discards all cached trackers, so the rebuild reopens them and every unsaved
          // change is dropped.
          timeTracker = new Hashtable();
          install();
          redisplay();
        } else if ( e.getActionCommand().equals( "Cancel" ) )
        {
          // The event source is taken to be the view to close.
          application.close( (View) e.getSource() );
        }
      }
    } // end anonymous class
    );
  }

  /**
   * Scans the rows after day in employee column x for the first Jobs value that is set and is not
   * a presence, and returns true only if it equals searchValue. Every other value found returns
   * false, as does reaching the end. applyData passes the stop link's string, so true means the
   * next chosen entry below is End Run.
   */
  private boolean isNext( String startValue, String searchValue, int x, int y, DateTime day, TimeTrackerBase tt )
  {
    boolean wasPreset = false;
    if ( timeWasSpentOnDay( tt, y - 1 ) )
    {
      wasPreset = true;
    }

    // The date is copied before advancing, so the caller's day is not moved.
    day = new DateTime( day );
    day.add( Calendar.DATE, 1 );
    y++;
    while ( day.compare( end ) <= 0 )
    {
      if ( document.hasValue( "Jobs_" + x + "_" + y ) )
      {
        String value = document.stringValue( "Jobs_" + x + "_" + y );
        if ( value != null && !presences.contains( new Value( value ) ) )
        {

          if ( value.equals( searchValue ) )
            return true;
          if ( wasPreset )
            return false;
          if ( value.endsWith( "End" ) )
            return false;
          if ( startValue.equals( value ) )
            return false;
          return false; //some other spend time

        }
      }
      y++;
      day.add( Calendar.DATE, 1 );
    }
    return false;
  }

  /**
   * Reads each employee's column top to bottom. A row with a job and a time above 0 books that job
   * and becomes the current jobKey; if the next non-presence entry below is End Run, a run starts.
   * Rows inside a run, empty ones included, book jobKey with their own times. Example: Job A with
   * 8 on day 1, empty rows with 8 on days 2 and 3, and End Run with 4 on day 4 book A for 8, 8, 8
   * and 4 hours. Empty rows outside a run clear the day.
   */
  private void applyData()
  {
    DocumentLink employee;
    int x, absX, absY, y;
    for ( int i = 0; i < employees.size(); i++ )
    {
      x = i;
      absX = 2 * i + 3;
      employee = employees.get( i ).documentLinkValue();
      TimeTrackerBase tt = getTimeTracker( employee );
      if ( tt != null )
      {
        boolean clearRun = false;
        boolean jobRun = false;
        String jobKey = null;
        y = 1;
        DateTime day = new DateTime( begin );
        while ( day.compare( end ) <= 0 )
        {
          absY = y + 1;

          if ( document.hasValue( "Jobs_" + x + "_" + y ) )
          {
            String value = document.stringValue( "Jobs_" + x + "_" + y );
            DocumentLink jobLink = null;
            // A value that does not parse as a document link, such as a presence name, leaves
            // jobLink null.
            try
            {
              jobLink = new DocumentLink( document.stringValue( "Jobs_" + x + "_" + y ) );
              if ( !jobLink.getType().equals( "Job" ) )
              {

              }
            } catch ( MalformedDocumentLinkException ex )
            {
              if ( presences.contains( new Value( value ) ) )
              {
                jobLink = null;
              }
            }

            double duration = 0.0;

            // Rows without a Times value count as 0 hours.
            if ( document.hasValue( "Times_" + x + "_" + y ) ) duration = document.doubleValue( "Times_" + x + "_" + y );
            if ( value != null )
            {
              // Choosing End Run ends the run and books its time on the last jobKey, whether or
              // not a run was active.
              if ( value.equals( stopLink.toString() ) )
              {
                jobRun = false;
                if ( jobKey != null ) addTimeTracking( tt, day, jobKey, duration );
              } else if ( jobLink == null )
              {
                // Non-link values, such as locked presence rows, are booked only inside a run and
                // only if they are not presences.
                if ( jobRun )
                {
                  if ( !presences.contains( new Value( value ) ) )
                  {
                    addTimeTracking( tt, day, jobKey, duration );
                  }
                }
              } else if ( jobLink != null )
              {
                // A job with 0 hours books nothing and leaves jobKey and the run state unchanged.
                if ( duration > 0.0 )
                {
                  jobKey = jobLink.getKey( 0 );
                  addTimeTracking( tt, day, jobKey, duration );
                  if ( isNext( jobLink.toString(), stopLink.toString(), x, y, day, tt ) )
                  {
                    jobRun = true;
                  }
                }
              }
            } else
            {
              if ( !presences.contains( new Value( value ) ) )
              {
                if ( jobRun )
                {
                  addTimeTracking( tt, day, jobKey, duration );
                } else
                {
                  setClear( tt, day );
                }
              } else
              {
                setClear( tt, day );
              }

            }
          }

          day.add( Calendar.DATE, 1 );
          y++;

        }
      }
    }
  }

  /**
   * Converts day into the tracker's 0-based index counted from its start day, and removes the
   * period at index 0 if periodCount reports any; at most one period is removed per call.
   */
  private void setClear( TimeTrackerBase tt, DateTime day )
  {
    int dayIndex = (int) tt.getStartDay().daysTill( day );
    if ( tt.periodCount( dayIndex, -2, true, true ) > 0 )
    {
      tt.removePeriod( dayIndex, 0 );
    }
  }

  /**
   * Returns the cached tracker for the employee, or opens one over begin to end with the
   * application's TTConfigAdapter, Projectile and TTScriptConfig components and caches it. Any
   * failure goes to handleException and null is returned without caching, so the next call tries
   * again.
   */
  private TimeTrackerBase getTimeTracker( DocumentLink employeeLink )
  {
    TimeTrackerBase tt = (TimeTrackerBase) timeTracker.get( employeeLink );
    if ( tt == null )
    {
      // Access control is switched off on the link before the employee document is loaded.
      employeeLink.setAccessControl( false );
      try
      {
        Document employee = application.getDocument( employeeLink );
        // The configuration is the application's TTConfigAdapter component.
        tt = new TimeTrackerBase( application, employee, begin, end, false, (TTConfigAdapter) application.getComponentOfType( TTConfigAdapter.class ), (Projectile) application.getComponentOfType( Projectile.class ), (TTScriptConfig) application.getComponentOfType( TTScriptConfig.class ) );
        timeTracker.put( employeeLink, tt );
      } catch ( Exception ex )
      {
        application.handleException( ex );
      }
    }
    return tt;
  }

  /**
   * Appends a unit's managers and members to employees and recurses into its subunits, depth
   * first. A unit that raises AccessException contributes nothing, and its subunits are skipped
   * too.
   */
  private void addUnit( DocumentLink unitLink )
    throws Exception
  {
    try
    {
      Document unit = application.getDocument( unitLink );
      employees.add( unit.collectionValue( "UnitManagers" ), false, (byte) 1 );
      employees.add( unit.collectionValue( "UnitMembers" ), false, (byte) 1 );
      Collection subUnits = unit.collectionValue( "Subunits" );
      for ( int i = 0; i < subUnits.size(); i++ ) addUnit( subUnits.get( i ).documentLinkValue() );
    } catch ( AccessException ex )
    {
    }
  }

  /**
   * Replaces the day's first period with a job period that starts at defaultStart and lasts
   * duration hours. If adding fails, the exception is logged and the day is cleared once more.
   */
  private void addTimeTracking( TimeTrackerBase tt, DateTime day, String jobKey, double duration )
  {
    int dayIndex = (int) tt.getStartDay().daysTill( day );
    try
    {
      setClear( tt, day );

      DateTime begin = new DateTime( day );
      begin.set( Calendar.HOUR_OF_DAY, defaultStart.get( Calendar.HOUR_OF_DAY ) );
      begin.set( Calendar.MINUTE, defaultStart.get( Calendar.MINUTE ) );

      DateTime end = new DateTime( begin );
      // Splits fractional hours: with defaultStart 08:00 and duration 7.75, hours is 7 and minutes
      // is round(0.75*60) = 45, giving 08:00 to 15:45.
      int hours = (int) duration;
      int minutes = (int) Value.round( 60 * ( duration - hours ), 0 );
      end.add( Calendar.HOUR_OF_DAY, hours );
      end.add( Calendar.MINUTE, minutes );

      tt.addPeriod(
        dayIndex,
        TTType.JOB,
        jobKey,
        "",
        "",
        null,
        null,
        new TimePeriod( begin, end ),
        null, null, null, null, null, null, (byte) 0, true );
    } catch ( Exception ex )
    {
      application.log( ex );
      setClear( tt, day );
    }
  }

  /**
   * True when the 0-based day has no JOB periods and zero unfixed JOB time.
   */
  private boolean isDayEmpty( TimeTrackerBase tt, int day )
  {
    TimePeriods jobs = tt.getPeriods( day, TTType.JOB );
    double jobTime = tt.getUnfixedTime( day, TTType.JOB );
    if ( jobs.periodCount() == 0 && jobTime == 0 )
      return true;

    return false;
  }

  /**
   * Returns the first period reported for the day by periodCount and getPeriod with the arguments
   * -2, true, true, or null when there is none; the loop returns on its first pass.
   */
  private DependentTimePeriod getJobEntry( TimeTrackerBase tt, int day )
  {
    DependentTimePeriod period = null;
    if ( tt.periodCount( day, -2, true, true ) == 0 ) return null;
    for ( int i = 0, periodCount = tt.periodCount( day, -2, true, true ); i < periodCount; i++ )
    {
      period = tt.getPeriod( day, i, -2, true, true );
      return period;

    }
    return period;
  }

  /**
   * True when exactly one of two things holds: the day has JOB periods, or it has unfixed JOB time
   * above 0. The PRESENCE lookups at the top do not affect the result.
   */
  private boolean timeWasSpentOnDay( TimeTrackerBase tt, int day )
  {
    tt.getPeriods( day, TTType.PRESENCE );
    tt.getUnfixedTime( day, TTType.PRESENCE );

    TimePeriods jobs = tt.getPeriods( day, TTType.JOB );
    double jobTime = tt.getUnfixedTime( day, TTType.JOB );

    if ( ( jobs.periodCount() > 0 ) ^ ( jobTime > 0 ) )
      return true;

    return false;
  }

  static Class ttConfigClass;

  /**
   * Loads a class by name and rethrows a ClassNotFoundException as a NoClassDefFoundError carrying
   * the same message.
   */
  static Class loadClass( String className )
  {
    try
    {
      return Class.forName( className );
    } catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

}
