/*
 * Turns raw rows supplied by a subclass into TimesheetEntry objects, one per raw row and in the
 * same order. read builds the date, time and duration formats and a BeanShell interpreter from the
 * ProviderConfiguration, then calls readRawEntries and passes each row to map. map resolves type,
 * date, duration, job or presence, employee, note and processing for one row, evaluating the
 * configured script once per step with a "command" variable naming the step, and records problems
 * in a status byte instead of throwing. setConfig must be called before read, since read uses the
 * configuration at once.
 */
package de.norvovex.modules.timesheet.provider;

import bsh.EvalError;
import bsh.Interpreter;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.timesheet.DataProvider;
import de.norvovex.modules.timesheet.ProviderConfiguration;
import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.modules.timesheet.TimesheetEntryFactory;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractProvider
  implements DataProvider, TimesheetConstants, TimeTrackerConstants
{

  private Application application;
  private TimesheetEntryFactory timesheetEntryFactory;
  private ProviderConfiguration config;
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  private NumberFormat durationFormat;
  /**
   * Created afresh by each read and shared by every map call of that read, so variables set for
   * one row stay visible to the script until overwritten.
   */
  private Interpreter interpreter;

  public AbstractProvider(
    Application application,
    TimesheetEntryFactory timesheetEntryFactory )
  {
    this.application = application;
    this.timesheetEntryFactory = timesheetEntryFactory;
  }

  /**
   * Rebuilds the formats and the interpreter on every call, so configuration changes take effect
   * on the next read; a missing script aborts before any row is read.
   */
  public TimesheetEntry[] read()
    throws Exception
  {
    dateFormat = new SimpleDateFormat( config.getDateFormat() );
    timeFormat = new SimpleDateFormat( config.getTimeFormat() );
    durationFormat = new DecimalFormat( config.getDurationFormat() );

    interpreter = null;
    if( config.getScript() == null ) {
      throw new RuntimeException(
        "Script missing or undefined in module configuration" );
    } else {
      interpreter = new Interpreter();
      interpreter.set( "application", application );
    }

    RawEntry[] rawEntries = readRawEntries();
    List result = new ArrayList();
    for( int i = 0; i < rawEntries.length; i++ ) {
      // The growing result list is handed to map so the script can inspect the entries already
      // built for earlier rows.
      result.add( map( rawEntries, i, result ) );
    }
    return (TimesheetEntry[]) result.toArray(
       new TimesheetEntry[ result.size() ] );
  }

  /**
   * Fields left null mark values that are absent; map parses the strings.
   */
  public abstract RawEntry[] readRawEntries()
    throws Exception;

  public ProviderConfiguration getConfig()
  {
    return config;
  }

  public void setConfig( ProviderConfiguration config )
  {
    this.config = config;
  }

  /**
   * Status starts at 0 and each failing step overwrites it with its own code, so the last failure
   * wins, except that 26 is set only when nothing failed before. Bad or blank fields do not throw;
   * only a row with start and end but no duration does.
   */
  protected TimesheetEntry map(
    RawEntry[] rawEntries, int index, List result )
  {
    RawEntry entry = rawEntries[ index ];
    byte status = 0;

    DateTime date = null;
    double duration = 0.0;
    double assessableTime;
    Document job = null;
    String presence = null;
    TTType type = null;
    DocumentLink customer;
    DocumentLink occupation;
    String location;
    byte mode;
    Document employee = null;
    byte processing = 0;
    String note = entry.getNote();

    // An explicit IsJob flag wins over IsPresence; the script is asked only when neither is true,
    // and the configured default is the last resort.
    if( entry.getIsJob() != null && Value.toBoolean( entry.getIsJob() ) ) {
      type = TTType.JOB;
    } else {
      if( entry.getIsPresence() != null
          && Value.toBoolean( entry.getIsPresence() ) )
      {
        type = TTType.PRESENCE;
      }
    }

    //
    // Script (findType)
    //
    if( type == null ) {
      if( interpreter != null ) {
        // Every script step follows one protocol: set the inputs, the command and a cleared output
        // variable, evaluate, then read output and status back. An EvalError is only logged and
        // the local values stay as before. The cast requires the script to leave status holding an
        // integer.
        try {
          interpreter.set( "rawEntries", rawEntries );
          interpreter.set( "index", index );
          interpreter.set( "result", result );
          interpreter.set( "status", status );
          interpreter.set( "command", "findType" );
          interpreter.set( "type", null );
          interpreter.eval( config.getScript() );
          type = (TTType) interpreter.get( "type" );
          status = ((Integer) interpreter.get( "status" )).byteValue();
        } catch( EvalError ex ) {
          application.log( ex );
        }
      }
    }
    if( type == null ) {
      type = config.getDefaultIsJob() ? TTType.JOB : TTType.PRESENCE;
    }

    //
    // Date
    //
    if( entry.getDate() != null ) {
      try {
        date = new DateTime( dateFormat.parse( entry.getDate() ) );
        // Two-digit years are widened: a parsed year 5 becomes 2005 and 85 becomes 1985, while
        // years below 0 or from 100 to 1899 drop the date and set status 21.
        int year = date.get( Calendar.YEAR );
        int oldYear = year;
        if( year < 0 ){
          date = null;
          status = 21;
        } else if( year < 70 ) {
          year = 2000 + year;
        } else if( year < 100 ) {
          year = 1900 + year;
        } else if( year < 1900 ){
          date = null;
          status = 21;
        }
        if( date != null && oldYear != year ) {
          date.set( Calendar.YEAR, year );
        }
      } catch( ParseException ex ) {
        status = 21;
      }
    } else {
      // The entry is still built, with a null date.
      status = 23;
    }

    //
    // Duration
    //
    if( entry.getDuration() != null ) {
      // The configured format first; a text it does not read whole is read as a plain number.
      String text = entry.getDuration().trim();
      ParsePosition position = new ParsePosition( 0 );
      // With text "8x" the parse stops at index 1, short of length 2, so Double.parseDouble("8x")
      // throws and status becomes 20 with duration left at 0.0; an empty text fails the same way.
      Number number = durationFormat.parse( text, position );
      try {
        duration = number != null && position.getIndex() == text.length()
          ? number.doubleValue() : Double.parseDouble( text );
      } catch( NumberFormatException ex ) {
        status = 20;
      }
    } else {
      // Without a duration a missing start or end sets status 29, while both present aborts the
      // whole read with an exception.
      if( entry.getStart() == null || entry.getEnd() == null ) {
        status = 29;
      } else {
        throw new RuntimeException( "Start-End fields are not yet supported" );
      }
    }

    //
    // Find Job or Presence
    //
    if( entry.getName() == null ) {
      status = 28;
    } else {
      if( type == TTType.JOB ) {
        if( interpreter != null ) {
          //
          // Script (findJob)
          //
          try {
            interpreter.set( "rawEntries", rawEntries );
            interpreter.set( "index", index );
            interpreter.set( "result", result );
            interpreter.set( "status", status );
            interpreter.set( "command", "findJob" );
            interpreter.set( "job", null );
            interpreter.eval( config.getScript() );
            job = (Document) interpreter.get( "job" );
            status = ((Integer) interpreter.get( "status" )).byteValue();
          } catch( EvalError ex ) {
            application.log( ex );
          }
        } else {
          // The name is taken as the Job key in the Default store with access control off; any
          // failure just leaves job null.
          DocumentLink link = new DocumentLink( ".", "Default", "Job",
            new Value( entry.getName() ) );
          link.setAccessControl( false );
          try {
            job = application.getDocument( link );
          } catch( Exception ex ) {
          }
        }
        if( job == null ) {
          // An unresolved job from either path ends as status 24.
          status = 24;
        }
      } else {
        if( interpreter != null ) {
          //
          // Script (findPresence)
          //
          try {
            interpreter.set( "rawEntries", rawEntries );
            interpreter.set( "index", index );
            interpreter.set( "result", result );
            interpreter.set( "status", status );
            interpreter.set( "command", "findPresence" );
            interpreter.set( "presence", null );
            interpreter.eval( config.getScript() );
            presence = (String) interpreter.get( "presence" );
            status = ((Integer) interpreter.get( "status" )).byteValue();
          } catch( EvalError ex ) {
            application.log( ex );
          }
        } else {
          presence = entry.getName();
        }
      }
    }

    //
    // Find Employee
    //
    if( job != null ) {
      try {
        // The job's Employee link is tried first; a failure is swallowed so the script or lookup
        // below still gets a chance.
        employee = job.followLink( "Employee" );
      } catch( Exception ex ) {
      }
    }
    if( employee == null ) {
      if( interpreter != null ) {
        //
        // Script (findEmployee)
        //
        try {
          interpreter.set( "rawEntries", rawEntries );
          interpreter.set( "index", index );
          interpreter.set( "result", result );
          interpreter.set( "status", status );
          interpreter.set( "command", "findEmployee" );
          interpreter.set( "employee", null );
          interpreter.eval( config.getScript() );
          employee = (Document) interpreter.get( "employee" );
          status = ((Integer) interpreter.get( "status" )).byteValue();
        } catch( EvalError ex ) {
          application.log( ex );
        }
      } else {
        if( entry.getEmployee() == null ) {
          DocumentLink link = new DocumentLink( ".", "Default", "Job",
            new Value( entry.getName() ) );
          link.setAccessControl( false );
          try {
            job = application.getDocument( link );
          } catch( AccessException ex ) {
          } catch( DataNotFoundException ex ) {
          }

        }
        if( employee == null && entry.getLastName() != null ) {
          // Employees are matched by last name, narrowed by first name when given; exactly one
          // match is used, several set status 27 and none leaves employee null.
          Query query = Query.create( false, "Employee" );
          query.add( "Name", "=", Value.create( entry.getLastName() ) );
          if( entry.getFirstName() != null ) {
            query.add( "FirstName", "=", Value.create( entry.getFirstName() ) );
          }
          CollectionDocument employees = application.perform( query );
          if( employees.getDocumentCount() == 1 ) {
            employee = employees.getDocument( 0 );
          } else if( employees.getDocumentCount() > 1 ) {
            status = 27;
          }
        }
      }
    }
    // Status 26 is set only when no earlier step set a status, so an earlier code is not masked.
    if( status == 0 && employee == null ) {
      status = 26;
    }

    //
    // Script (findNote)
    //
    try {
      // Note and processing steps run for every row regardless of earlier failures; the script
      // receives the raw note and may replace it.
      interpreter.set( "rawEntries", rawEntries );
      interpreter.set( "index", index );
      interpreter.set( "result", result );
      interpreter.set( "status", status );
      interpreter.set( "command", "findNote" );
      interpreter.set( "note", note );
      interpreter.eval( config.getScript() );
      note = (String) interpreter.get( "note" );
      status = ((Integer) interpreter.get( "status" )).byteValue();
    } catch( EvalError ex ) {
      application.log( ex );
    }

    //
    // Script (findProcessing)
    //
    try {
      interpreter.set( "rawEntries", rawEntries );
      interpreter.set( "index", index );
      interpreter.set( "result", result );
      interpreter.set( "status", status );
      interpreter.set( "command", "findProcessing" );
      interpreter.set( "processing", new Byte( (byte) 0 ) );
      interpreter.eval( config.getScript() );
      // processing starts as 0 and the script must leave a Byte there for the cast to succeed.
      processing = (Byte) interpreter.get( "processing" );
      status = ((Integer) interpreter.get( "status" )).byteValue();
    } catch( EvalError ex ) {
      application.log( ex );
    }

    String key = entry.getName();
    String caption = null;
    // A resolved job gives its Job value as key and its display name as caption; a presence gives
    // the presence string and its localized caption. A job type with no job found keeps the raw
    // name as key and no caption.
    if( type == TTType.JOB && job != null ) {
      key = job.stringValue( "Job" );
      caption = job.getDisplayName( false );
    } else {
      if( type == TTType.PRESENCE ) {
        key = presence;
        if( presence != null ) {
          caption = application.getCaption( "Value.Presence", presence );
        }
      }
    }

    // These values are not taken from the raw row and are always passed as zero or null.
    assessableTime = 0.0;
    customer = null;
    occupation = null;
    location = null;
    mode = 0;

    TimesheetEntry timesheetEntry = timesheetEntryFactory.createEntry(
      employee,
      date,
      type, key, duration, assessableTime,
      caption,
      note,
      customer, occupation, location, mode,
      processing, status );

    return timesheetEntry;
  }

}
