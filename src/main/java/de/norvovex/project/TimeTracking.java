/*
 * Wraps a time tracking document and reads its periods, per-period assessable and normalized
 * times, notes and detail links. It also offers static helpers for job, employee and project
 * lookup, state updates and access rights. Instance reads go through loadPeriods, which parses the
 * "Times" field once into the shared Periods holder. The note lists and the zero-assessable option
 * are cached the same way, so changes to the document after the first read are not seen by the
 * same object. The static update methods build a fresh wrapper over the document to read current
 * values, then write a "total:value;value" string back. setState and createRights query the
 * datastore with access control off and save documents themselves.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.User;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.Tokenizer;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <P>
 *  Provides access to time tracking information.
 */
public class TimeTracking extends BusinessObjectImpl
                          implements TimeTrackerConstants
{

  /**
   * Filled on first use by loadPeriods and then kept; each accessor that reads it calls
   * loadPeriods first.
   */
  private Periods periods;
  
  /**
   * Per-period note lines, built on first call of getNote(int); null means not yet built, and it
   * is never null afterwards.
   */
  protected List notes;
  /**
   * Per-period internal note lines, built the same way by getInternalNote(int) and kept separately
   * from notes.
   */
  private List internalNotes;
  /**
   * Cached result of noAssessableTimeIsZero; null until the customization has been read once.
   */
  private Boolean noAssessableTimeIsZero;
  
  public TimeTracking( Document timeTracking )
  {
    // No parsing happens here; periods and notes are filled on demand.
    super( timeTracking );
  }
  
  
  /**
   * Runs once per object, since later calls find periods already set. A "Times" value such as
   * "9:00-10:00,1.5>1" yields a TimePeriod and a Double, and the text after '>' sets running to 1,
   * the index of the open period. Without '>', running is -1.
   */
  private void loadPeriods()
  {
    if( periods == null )
    {
      periods = new Periods();
      
      String times = bobData.stringValue( "Times" );

      periods.periods = parse
      ( 
        times,
        bobData.dateTimeValue( "Date" )
      );
      if (times != null)
      {
        if (times.indexOf(">") != -1)
        {
          String openIndex = times.substring(times.indexOf(">") + 1);
          // The text after the first '>' is read as the index of the running period.
          periods.running = new Value(openIndex).intValue();
        }
        else
        {
          periods.running = -1;
        }
      }
      else
      {
        // With no "Times" string, the "Time" total becomes one hours-only period, so
        // getPeriodCount is 1 and index 0 is valid.
        periods.periods.add(new Double(bobData.doubleValue("Time")));
        periods.running = -1;
      }
      // Stored as "total:per1;per2". Only the part after the first ':' is kept, so "3.5:1;2.5"
      // gives the list ["1", "2.5"], while a value without ':' is split whole. A parse error is
      // logged and leaves the list null, which makes readers fall back.
      String assessableTime = bobData.stringValue("AssessableTime");
      try
      {
        if (assessableTime != null)
        {
          if (assessableTime.indexOf(":") != -1)
          {
            assessableTime = assessableTime.substring(assessableTime.indexOf(":") + 1);
          }
          periods.assessableTimes = Tokenizer.tokenize(assessableTime, ";", null, false, false);
        }
      }
      catch (Exception ex)
      {
        application.log(ex);
      }
      // Same "total:per-period" layout as AssessableTime; a null list makes getNormalizedTime(int)
      // fall back to the period's hours.
      String normalizedTime = bobData.stringValue("NormalizedTime");
      try
      {
        if (normalizedTime != null)
        {
          if (normalizedTime.indexOf(":") != -1)
          {
            normalizedTime = normalizedTime.substring(normalizedTime.indexOf(":") + 1);
          }
          periods.normalizedTimes = Tokenizer.tokenize(normalizedTime, ";", null, false, false);
        }
      }
      catch (Exception ex)
      {
        application.log(ex);
      }
    }
  }


  /**
   * <P>
   * Returns TRUE if the entire Projectile application is to assume a zero assessable
   * time for time tracking periods which do not have an assessable time.
   * </P>
   * 
   * 
   * @return boolean
   */
  private boolean noAssessableTimeIsZero()
  {
    // The "Projectile" customization is read once per object; a missing document or a missing key
    // means false.
    if (noAssessableTimeIsZero == null)
    {
      Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
      Document config = projectile.getCustomization( "Projectile" );
      if (config != null && config.hasValue("NoAssessableTimeIsZero"))
      {
        noAssessableTimeIsZero = new Boolean(config.booleanValue("NoAssessableTimeIsZero"));
      }
      else
      {
        noAssessableTimeIsZero = new Boolean(false);
      }
    }
    return noAssessableTimeIsZero.booleanValue();
  }
  
  
  /**
   * Counts the entries parsed from "Times", or gives 1 when only "Time" exists. An unparseable
   * "Times" gives 0, because parse then returns an empty vector.
   */
  public int getPeriodCount()
  {
    loadPeriods();
    return periods.periods.size();
  }


  /**
   * Stored ranges are returned as they are. An hours-only entry is wrapped in a new TimePeriod
   * built from a fresh DateTime, with its length then set to the stored hours, so its start and
   * end do not come from the document.
   */
  public TimePeriod getPeriod( int index )
  {
    loadPeriods();
    if (periods.periods.get(index) instanceof TimePeriod)
    {
      return (TimePeriod)periods.periods.get( index );
    }
    else
    {
      DateTime start = new DateTime();
      start.setMidnight(false);
      DateTime end   = new DateTime(start);
      TimePeriod tmp = new TimePeriod(start, end);
      tmp.setTimeInHours((Double)periods.periods.get(index));
      return tmp;
    }
  }
  
  
  /**
   * True when the entry came from a plain number such as "1.5" rather than a range like
   * "9:00-10:00".
   */
  public boolean isHoursOnly(int periodIndex)
  {
    loadPeriods();
    return !(periods.periods.get(periodIndex) instanceof TimePeriod);
  }
  
  
  /**
   * Reads the hours straight from the TimePeriod or the stored Double, without building a
   * synthetic period.
   */
  public double getPeriodTime(int periodIndex)
  {
    loadPeriods();
    if (periods.periods.get(periodIndex) instanceof TimePeriod)
    {
      return ((TimePeriod)periods.periods.get(periodIndex)).getHours();
    }
    else
    {
      return ((Double)periods.periods.get(periodIndex)).doubleValue(); 
    }
  }


  /**
   * Merges the parsed period with the document's "Date" and "Job", the note and internal note of
   * the same index, and the five detail links. Ranged periods pass start, end and mode 0.
   * Hours-only entries pass the hours and take the mode from "Mode" when present.
   */
  public DependentTimePeriod getDependentPeriod( int index )
  {
    loadPeriods();
    DependentTimePeriod period = null;
    
    // elementAt throws for an index outside the parsed periods, before any note or link is looked
    // up.
    Object time = periods.periods.elementAt(index);
    
    if (time instanceof TimePeriod)
    {
      period = new DependentTimePeriod
      (
                bobData.dateTimeValue( "Date" ), 
                ((TimePeriod)time).getStart(),
                ((TimePeriod)time).getEnd(),
                null,
                de.norvovex.tracking_2.TTType.JOB, 
                bobData.stringValue( "Job" ),
                getNote(index),
                getInternalNote(index),
                null,
                null,
                getCustomer(index),
                getOccupation(index),
                getLocation(index),
                getContract(index),
                getCostUnit(index),
                (byte) 0,
                null
          );
    }
    else
    {
      period = new DependentTimePeriod
      (
                bobData.dateTimeValue( "Date" ), 
                null,
                null,
                new Double(((Double)time).doubleValue()),
                de.norvovex.tracking_2.TTType.JOB, 
                bobData.stringValue( "Job" ),
                getNote(index),
                getInternalNote(index),
                null,
                null,
                getCustomer(index),
                getOccupation(index),
                getLocation(index),
                getContract(index),
                getCostUnit(index),
                bobData.hasValue( "Mode" ) ? (byte) bobData.intValue( "Mode" ) : 0,
                null
          );
    }
    
    // Per-index assessable and normalized times are attached only when their lists reach this
    // index; otherwise nothing is set here, unlike getAssessableTime(int), which falls back.
    if (periods.assessableTimes != null && periods.assessableTimes.size() > index)
    {
      String timeString = (String)periods.assessableTimes.get(index);
      if (timeString != null)
      {
        period.setAssessableTime(new Value(timeString));
      }
    }
    if (periods.normalizedTimes != null && periods.normalizedTimes.size() > index)
    {
      String timeString = (String)periods.normalizedTimes.get(index);
      if (timeString != null)
      {
        period.setNormalizedTime(new Value(timeString));
      }
    }
    
    
    // running is -1 when nothing runs, so no valid index matches then.
    if( index == periods.running )
      period.open();
    

    return period;
  }
  
  
  /**
   * Checks only that the raw field exists, without parsing it, so a present but unparseable value
   * still counts.
   */
  public boolean hasTimes()
  {
    if (bobData.stringValue( "Times" ) != null)
    {
      return true;
    }
    return false;
  }


  /**
   * Falls back when the stored list is shorter than index: 0 if the customization counts missing
   * assessable time as zero, otherwise the period's hours. For example, with the list ["1", "2.5"]
   * and a 3-hour third period, index 2 gives 3, or 0 with the option set.
   */
  public double getAssessableTime( int index )
  {
     loadPeriods();
    if (periods.assessableTimes != null && periods.assessableTimes.size() > index)
    {
      return (new Value((String) periods.assessableTimes.get(index))).doubleValue();
    }
    else
    {
      if (noAssessableTimeIsZero())
      {
        return 0;
      }
      else
      {
        return getPeriod(index).getHours();
      }
    }
  }

  
  /**
   * Returns the stored total, the part before the first ':' of "AssessableTime", so "3.5:1;2.5"
   * gives 3.5. Without the field, the result is 0 under the zero option, otherwise the "Time"
   * total.
   */
  public double getAssessableTime()
  {
    String time = bobData.stringValue("AssessableTime");
    
    if (time != null)
    {
      if (time.indexOf(":") != -1)
      {
        time = time.substring(0, time.indexOf(":"));
      }
      return (new Value(time)).doubleValue();
    }
    else
    {
      if (noAssessableTimeIsZero())
      {
        return 0;
      }
      else
      {
        return bobData.doubleValue("Time");
      }
    }
  }
  
  
  /**
   * Detail values live in the additional-information document, in one collection per attribute
   * with one entry per period index. A null detail document, a missing collection or one shorter
   * than index all give null.
   */
  public DocumentLink getCustomer(int index)
  {
    Document detail = bobData.getAdditionalInformation(false);
    if (detail == null)
    {
      return null;
    }
  
    ValueList customers = detail.collectionValue("Collection01");
    if (customers != null && customers.size() > index)
    {
      return customers.get(index).documentLinkValue();
    }
  
    return null;
  }


  /**
   * Same lookup as getCustomer, from "Collection02".
   */
  public DocumentLink getOccupation( int index )
  {
    Document detail = bobData.getAdditionalInformation(false);
    if (detail == null)
    {
      return null;
    }

    ValueList occupations = detail.collectionValue("Collection02");
    if (occupations != null && occupations.size() > index)
    {
      return occupations.get(index).documentLinkValue();
    }
    
    return null;
  }
  
  
  /**
   * Same lookup from "Collection03", but the entry is read as plain text instead of a link.
   */
  public String getLocation( int index )
  {
    Document detail = bobData.getAdditionalInformation(false);
    if (detail == null)
    {
      return null;
    }
    ValueList locations = detail.collectionValue("Collection03");
    if (locations != null && locations.size() > index)
    {
      return locations.get(index).stringValue();
    }
    
    return null;
  }


  /**
   * Same lookup as getCustomer, from "Collection04".
   */
  public DocumentLink getContract( int index )
  {
    Document detail = bobData.getAdditionalInformation(false);
    if (detail == null)
    {
      return null;
    }
    ValueList contracts = detail.collectionValue("Collection04");
    if (contracts != null && contracts.size() > index)
    {
      return contracts.get(index).documentLinkValue();
    }
    
    return null;
  }
  
  /**
   * Same lookup as getCustomer, from "Collection05".
   */
  public DocumentLink getCostUnit( int index )
  {
    Document detail = bobData.getAdditionalInformation(false);
    if (detail == null)
    {
      return null;
    }
    ValueList costUnits = detail.collectionValue("Collection05");
    if (costUnits != null && costUnits.size() > index)
    {
      return costUnits.get(index).documentLinkValue();
    }
    
    return null;
  }
  
  
  /**
   * True when "Times" carried a '>' suffix.
   */
  public boolean isRunning()
  {
    loadPeriods();
    return( periods.running != -1 );
  }

  
  /**
   * Returns the raw index read after '>', or -1.
   */
  public int getRunning()
  {
    loadPeriods();
    return periods.running;
  }


  /**
   * <P>
   * Gets any notes associated with the time tracking, containing all Period notes.
   * </P>
   * 
   * 
   * @return String containing all Period notes.
   */
  public String getNote()
  {
    StringBuffer result = new StringBuffer();
    // Writes one line per period, so n periods give n-1 newlines even when notes are missing. A
    // null note leaves an empty line: two periods with notes null and "x" give "\nx".
    for( int i = 0; i < getPeriodCount(); i++ )
    {
      if( i > 0 )
      {
        result.append( '\n' );
      }
      
      String note = getNote(i);
      if (note != null)
      {
        result.append( note );
      }
    }
    return result.toString();
  }


  /**
   * <P>
   * Gets any notes associated with period index in the time tracking.
   * </P>
   * 
   * 
   * @param index
   * @return String
   */
  public String getNote(int index)
  {
    // Built once from "Note" followed by the text of the linked "FurtherNote" document, then split
    // on newlines so that line i is the note of period i.
    if (notes == null)
    {
      String noteString = bobData.stringValue("Note");
      Value furtherNote = bobData.getValue("FurtherNote");
      
      //
      // merge with additional information, if any:
      //
      if( !furtherNote.isNull() )
      {
        noteString = ( noteString == null ? "" : noteString ) +
          ExtendedNote.getNote
            (bobData.getApplication(), furtherNote.documentLinkValue(), "FurtherNote");
      }
      
      
      if( noteString == null )
      {
        noteString = "";
      }
      
      noteString = StringUtils.change("\\\\", "\\", noteString);
      
      try
      {
        // A tokenizer failure is ignored and leaves an empty list, so every index then returns
        // null.
        notes = Tokenizer.tokenize(noteString, "\n", null, false, false);
      }
      catch (Exception ex)
      {
        /* ignored, an empty list is used instead */
      }
      if (notes == null)
      {
        notes = new ArrayList();
      }
    }
    // Indices past the last line and empty lines both yield null rather than an empty string.
    if (notes.size() <= index)
    {
      return null;
    }
    String note = (String)notes.get(index);
    if (note != null && note.length() == 0)
    {
      return null;
    }
    
    return note;
  }


 /**
  * <P>
  * Gets any internal notes associated with the time tracking, containing all internal Period notes.
  * </P>
  * 
  * 
  * @return String containing all internal Period notes.
  */
 public String getInternalNote()
 {
   StringBuffer result = new StringBuffer();
   // Joined the same way as getNote(), one line per period, with empty lines for missing internal
   // notes.
   for( int i = 0; i < getPeriodCount(); i++ )
   {
     if( i > 0 )
     {
       result.append( '\n' );
     }
     
     String internalNote = getInternalNote( i );
     if( internalNote != null )
     {
       result.append( internalNote );
     }
   }
   return result.toString();
 }


  /**
   * <P>
   * Gets any internal notes associated with period index in the time tracking.
   * </P>
   * 
   * 
   * @param index
   * @return String
   */
 public String getInternalNote(int index)
 {
   // Mirrors getNote(int), using "InternalNote" and "FurtherInternalNote" and its own cache.
   if (internalNotes == null)
   {
     String internalNoteString = bobData.stringValue("InternalNote");
     Value furtherInternalNote = bobData.getValue("FurtherInternalNote");
     
     //
     // merge with additional information, if any:
     //
     if( !furtherInternalNote.isNull() )
     {
       internalNoteString = ( internalNoteString == null ? "" : internalNoteString ) +
         ExtendedNote.getNote
           (bobData.getApplication(), furtherInternalNote.documentLinkValue(), "FurtherInternalNote");
     }
     
     
     if( internalNoteString == null )
     {
       internalNoteString = "";
     }
     
     internalNoteString = StringUtils.change("\\\\", "\\", internalNoteString);
     
     try
     {
       internalNotes = Tokenizer.tokenize(internalNoteString, "\n", null, false, false);
     }
     catch (Exception ex)
     {
       /* ignored, an empty list is used instead */
     }
     if (internalNotes == null)
     {
       internalNotes = new ArrayList();
     }
   }
   if (internalNotes.size() <= index)
   {
     return null;
   }
   String internalNote = (String)internalNotes.get(index);
   if (internalNote != null && internalNote.length() == 0)
   {
     return null;
   }
   return internalNote;
 }


  /**
   * <P>
   * Gets the job document associated with this time tracking period.
   * </P>
   * 
   * 
   * @return Document
   */
  public Document getJob()
  {
    // Looks the job up by this document's "Job" key in its datastore, or in "Default" when it has
    // none, with access control switched off on the link. An access failure yields null silently;
    // a missing job is logged and also yields null.
    Document job = null;
    
    Datastore datastore = bobData.getDatastore();
    
    DocumentLink jobLink = new DocumentLink
                                 (
                                   ".",
                                   (datastore != null ? datastore.getName() : "Default" ),
                                   "Job",
                                   Value.create( bobData.stringValue( "Job" ) )
                                 );
    jobLink.setAccessControl( false );
    try
    {
      job = application.getDocument( jobLink );
    }
    catch( AccessException ex )
    {
      // job may be visible to the user who created the time tracking, but must
      // be invisible the employee (e.g. if project visible to employee but not his
      // superior)
    }
    catch( DataNotFoundException ex )
    {
      application.log( ex );
    }
    return job;
  }

  
  public boolean getChecked()
  {
  	// Raw "Checked" flag of the document.
  	return bobData.booleanValue("Checked");
  }

  /**
   * <P>
   * Returns the employee who generated this time tracking.
   * </P>
   * 
   * 
   * @return Document
   */
  public Document getEmployee()
  {
    Document employee = null;
    
    try
    {
      // Goes through getJob, so an unreadable or missing job gives a null employee, as does a
      // failure to follow the "Employee" link.
      Document job = getJob();
      if( job != null )
      {
        employee = job.followLink( "Employee", false );
      }
    }
    catch( AccessException ex )
    {
      // job may be visible to the user who created the time tracking, but must
      // be invisible the employee (e.g. if project visible to employee but not his
      // superior)
    }
    catch( DataNotFoundException ex )
    {
      application.log( ex );
    }
    return employee;
  }


  /**
   * <P>
   * Returns the employee document of a given time item.
   * </P>
   * 
   * 
   * @param timeTracking
   * @param cache transient cache (sample usage, a Hashtable), may be null
   * @return Document the employee document if found, null otherwise
   */
  public static Document getEmployee( Document timeTracking, Map cache )
  {
    Document employeeDoc = null;
    if (timeTracking == null )
    {
      return employeeDoc;
    }

    Application application = timeTracking.getApplication();

    DocumentLink jobLink = null;
    if( !timeTracking.getValue("Job").isNull() )
    {
      Value jobKey  = timeTracking.getValue("Job");
      // The link always names the "Default" datastore, unlike getJob, which uses the document's
      // own datastore.
      jobLink = new DocumentLink(".", "Default", "Job", jobKey);
    }

    // The cache maps a job link to the employee found for it. Only successful lookups are stored,
    // so a job without a readable employee is fetched again on every call.
    if( jobLink != null && cache != null && cache.containsKey( jobLink ) )
    {
      employeeDoc = (Document)cache.get( jobLink );
    }

    // Returns early on a cache hit, or with null when the tracking has no job.
    if( employeeDoc != null || jobLink == null )
    {
    	return employeeDoc;
    }

    //
    // get job  document:
    //
    jobLink.setAccessControl(false);
    Document jobDoc = null;
    try
    {
      jobDoc = application.getDocument( jobLink );
    }
    catch( AccessException ex )
    {
        // job may be visible to the user who created the time tracking, but must
        // be invisible the employee (e.g. if project visible to employee but not his
    	// superior)
        // thus: ignore!
    }
    catch( DataNotFoundException ex )
    {
      application.log( ex );
    }

    // A missing job or a job without an "Employee" value gives null and leaves the cache
    // untouched.
    if( jobDoc != null && !jobDoc.getValue("Employee").isNull() )
    {
    	DocumentLink empLink = jobDoc.documentLinkValue("Employee");
        empLink.setAccessControl( false );
        
        //
        // get employee document:
        //
        try
        {
        	employeeDoc = application.getDocument( empLink );
        }
        catch( AccessException ex )
        {
            // The employee may be visible to the user who created the time tracking, but must
            // be invisible the employee (e.g. if project visible to employee but not his
      	    // superior)
            // thus: ignore!
        }
        catch( DataNotFoundException ex )
        {
          // ignore but be trackable anyway
            application.log( ex );
        }
       
        if( employeeDoc != null && cache != null )
        {
          cache.put( jobLink, employeeDoc );
        }    	    	
    }
    
    return employeeDoc;      
  }


  /**
   * <P>
   * Returns the project document of a given time item.
   * </P>
   * 
   * 
   * @param timeTracking
   * @param cache transient cache (sample usage, a Hashtable), may be null
   * @return Document the project document if found, null otherwise
   */
  public static Document getProject( Document timeTracking, Map cache )
  {
    Document projectDoc = null;
    if (timeTracking == null )
    {
      return projectDoc;
    }

    Application application = timeTracking.getApplication();

    // Follows the same flow as getEmployee(Document, Map), but reads the job's "Project" link;
    // cache entries are also keyed by the job link.
    DocumentLink jobLink = null;
    if( !timeTracking.getValue("Job").isNull() )
    {
      Value jobKey  = timeTracking.getValue("Job");
      jobLink = new DocumentLink(".", "Default", "Job", jobKey);
    }

    if( jobLink != null && cache != null && cache.containsKey( jobLink ) )
    {
      projectDoc = (Document)cache.get( jobLink );
    }

    if( projectDoc != null || jobLink == null )
    {
      return projectDoc;
    }

    //
    // get job  document:
    //
    jobLink.setAccessControl(false);
    Document jobDoc = null;
    try
    {
      jobDoc = application.getDocument( jobLink );
    }
    catch( AccessException ex )
    {
        // job may be visible to the user who created the time tracking, but must
        // be invisible the employee (e.g. if project visible to employee but not his
      // superior)
        // thus: ignore!
    }
    catch( DataNotFoundException ex )
    {
      application.log( ex );
    }

    if( jobDoc != null && !jobDoc.getValue("Project").isNull() )
    {
      DocumentLink empLink = jobDoc.documentLinkValue("Project");
        empLink.setAccessControl( false );
        
        //
        // get project document:
        //
        try
        {
          projectDoc = application.getDocument( empLink );
        }
        catch( AccessException ex )
        {
            // The project may be visible to the user who created the time tracking, but must
            // be invisible the employee
            // thus: ignore!
        }
        catch( DataNotFoundException ex )
        {
          // ignore but be trackable anyway
            application.log( ex );
        }
       
        if( projectDoc != null && cache != null )
        {
          cache.put( jobLink, projectDoc );
        }               
    }
    
    return projectDoc;      
  }
  
  
    /**
     * <P>
     * Processes a string like 9:00-10:00,11:00-12:00.
     * </P>
     *
     *
     * @param text
     * @param date
     * @return Vector of TimePeriod and Double instances
     */
    public static Vector parse
    (
        String text,
        DateTime date
    )
    {
      Vector periods = new Vector();
      try
      {
        if( text != null )
        {
          // Everything from the first '>' on is the running-index suffix; it is cut off here and
          // read separately by loadPeriods.
          String body = text.indexOf( ">" ) != -1 ? text.substring( 0, text.indexOf( ">" ) ) : text;
          // Entries may be separated by ';' or ',', so "9:00-10:00; 1.5" gives one TimePeriod and
          // the Double 1.5.
          StringTokenizer tokenizer =
            new StringTokenizer( body.trim(), ";," );
          while( tokenizer.hasMoreTokens() )
          {
            String token = tokenizer.nextToken().trim();
            // A '-' marks a range, and a negative number such as "-1" also takes this path. When
            // TimePeriod.parse returns null, the entry is dropped and later entries move up one
            // index.
            if (token.indexOf("-") != -1)
            {
              TimePeriod period = TimePeriod.parse( token, date );
              if( period != null )
              {
                periods.addElement( period );
              }
            }
            else
            {
              // Any other token is read as a number; a token like "abc" makes new Double throw,
              // which sends control to the catch.
              Double time = new Double(token);
              periods.addElement(time);
            }
            
          }
        }
      }
      catch( Exception ex )
      {
        Server.getServer().log
        (
          new ApplicationException
          (
            ex,
            new LocalizedString
            (
              "Error",
              "Warning: could not parse \"" + text + "\": times ignored"
            )
          )
        );
        // One bad token discards all periods: after logging, the whole result is replaced by an
        // empty vector.
        periods = new Vector();
      }
      return periods;
    }


    /**
     * <P>
     * Sets the given state in the time tracking of the given job for the
     * given date.
     * </P>
     *
     * <P>
     * If no matching time tracking is found, it is created.
     * </P>
     *
     * <P>
     * The state is not changed if state is null.
     * </P>
     *
     *
     * @param application
     * @param job
     * @param date
     * @param state
     */
    public static void setState
    (
        Application application,
        String job,
        DateTime date,
        Value state
    )
    {
      // Finds the tracking by exact "Job" and "Date" match, with access control off.
      Query q = new Query();
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setAccessControl( false );
      q.setDocumentType( "TimeTracking" );
      q.add( Query.exp( "Job", "=", new Value( job ) ) );
      q.add( Query.exp( "Date", "=", new Value( date ) ) );
      CollectionDocument matches =
        application.performQuery( q );
      Document doc = null;
      if( matches.getDocumentCount() != 0 )
      {
        // When several trackings match, only the first one is used.
        doc = matches.getDocument( 0 );
        
        Vector timeStringVector = new Vector(); 
        TimeTracking ttUtil = new TimeTracking(doc);
        
        boolean closeTT = false;
   
        // Collects each period for rewriting: hours-only entries as Double, ranged ones as the
        // DependentTimePeriod itself. An open period is closed at the current time in place, so
        // the vector holds the closed object.
        for( int i = 0; i < ttUtil.getPeriodCount(); i++ )
        {
          DependentTimePeriod dtPeriod = ttUtil.getDependentPeriod(i);
          timeStringVector.addElement(ttUtil.isHoursOnly(i) ? (Object)new Double(ttUtil.getPeriodTime(i)) : dtPeriod);
          
          if( dtPeriod.isOpen() )
          {
            dtPeriod.close(application.now());
            
            closeTT = true;
          }          
        }
        // Rewrites only if a period was closed. The new "Times" joins the entries' toString with
        // ',' and has no '>' suffix, so the tracking no longer counts as running. "Time" becomes
        // the sum, e.g. 1.5 plus a 2-hour range gives 3.5. AssessableTime and NormalizedTime are
        // left unchanged.
        if (closeTT)
        {
          String times = "";
          double hours = 0.0;
          for (int p = 0; p < timeStringVector.size(); p++)
          {
            Object entry = timeStringVector.elementAt(p);
            hours += entry instanceof Double ? ((Double)entry).doubleValue() : ((TimePeriod)entry).getHours();
            if (p == 0)
            {
              times = entry.toString();
            }
            else
            {
              times += "," + entry.toString();
            }
          }
          doc.setValue("Times", times);
          doc.setValue("Time", hours);
        }
      }
      else // No time tracking exists so far for request
      {
        // A new tracking starts with zero hours and no "Times", so its only period is the 0.0 read
        // from "Time".
        doc = application.createDocument( "TimeTracking" );
        doc.setValue( "Date", date );
        doc.setValue( "Job", new Value( job ) );
        doc.setValue
        (
          "Time",
          new Value( 0.0 )
        );
      }
      if( state != null )
      {
        doc.setValue( "State", state );
        // A state of 100 or more also sets the remaining time to zero.
        if( state.doubleValue() >= 100 )
          doc.setValue( "TimeToCompletion", new Value( 0.0 ) );
      }

      try
      {
        // Save errors never reach the caller: a missing document is ignored silently, and
        // datastore and application errors are logged.
        doc.save( true );
      }
      catch( DataNotFoundException ex )
      {
          // do not complete anything, job has gone dry
      }
      catch( DatastoreException ex )
      {
        application.log( ex );
      }
      catch( ApplicationException ex )
      {
        application.log( ex );
      }
      
    }


  /**
   * <P>
   * It adds the access rights to every TimeTracking document in the Projectile database.
   * </P>
   * 
   * 
   * @param projectile
   */
  public static void createRights( final Projectile projectile )
  {
    // Loads every job once into a table keyed by its "Job" string. It then streams all time
    // trackings through the datastore and updates each one's rights from its job, saving as
    // needed.
    Application application = projectile.getApplication();

    Query query = new Query();
    query.setAccessControl( false );
    query.setSpecialProperty( "SQL_LoadAll", new Value(true) );
    query.setDocumentType( "Job" );
    CollectionDocument allJobs = application.performQuery( query );
   
    final Hashtable jobs = new Hashtable();
    
    for( int i = 0; i < allJobs.getDocumentCount(); i++ )
    {
      jobs.put( allJobs.getDocument(i).stringValue( "Job" ), allJobs.getDocument(i) ); 
    }
    // Drops the reference to the job collection, since the table already holds the needed
    // documents.
    allJobs = null;

    // Reuses the same query object, now for time trackings, so access control stays off and
    // load-all stays set.
    query.setDocumentType( "TimeTracking" );
    Datastore ds = application.getCurrentDatastore();
    
    ds.query
    (
      query,
      new QueryResultIterator( application, query )
      {
        public boolean iterateImpl( Document document )
        {
          try
          {
            // A tracking whose job is not in the table gets a null job. The resulting exception,
            // like any other, is logged, and iterateImpl still returns true for that document.
            TimeTracking.createRights
            (
              document,
              (Document)jobs.get( document.stringValue("Job") ) ,
              true
            );
          }
          catch( Exception ex )
          {
            document.getApplication().log( ex );
          }
          return true;
        }
      }
    );    
  }
  

  /**
   * <P>
   * It updates the access rights for the given time tracking acc. to
   * the access rights of the parent project.
   * </P>
   * 
   * 
   * @param timeTracking
   * @param job the job to whom the time tracking belongs; this is not checked
   * @param save true if changes are to be written back to disk
   * @throws DatastoreException
   * @throws ApplicationException 
   */
  public static void createRights
  ( final Document timeTracking,
    final Document job,
    final boolean save )
     throws DatastoreException, ApplicationException
  {
    // Access IDs come from the job's project when it has one, after making sure the project's
    // manager and team groups exist; otherwise they come from the job. The first two IDs become
    // the relatives and friends rights, and the owner becomes the user named by the first key of
    // the job's "Employee" link.
    Application application = timeTracking.getApplication();
    String clientId = application.getClientId();
    AccessManager accessManager = application.getAccessManager();
    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
    
    // Indices 0 and 1 of the returned array are read below, so getAccessIDs must supply at least
    // two entries.
    Integer[] access = null;
    
    if(  job.documentLinkValue( "Project" ) != null )
    {
    	Project project = new Job( job ).getProject();
    	
    	AccessUtils.assureGroup( accessManager, clientId, project.getProjectManagerGroupName() );
    	AccessUtils.assureGroup( accessManager, clientId, project.getProjectTeamGroupName() );

    	access = projectile.getAccessIDs( project.getBobData() );
    }
    else
    {
        access = projectile.getAccessIDs( job );
    }
    
    IndividualAccessRights accessRights = AccessManagerImpl.getRights( timeTracking, true );
    boolean changes = false;
     
    if( accessRights.getRelatives() != access[0].intValue() )
    {
      accessRights.setRelatives( access[0].intValue() );
      changes = true;
    }
    if( accessRights.getFriends() != access[1].intValue() )
    {
      accessRights.setFriends( access[1].intValue() );
      changes = true;
    }
    DocumentLink employee = job.documentLinkValue( "Employee" );
    User user = accessManager.getUserByName( clientId, employee.getKey( 0 ) );
    
    if( accessRights.getOwner() != user.getId() )
    {
      accessRights.setOwner( user.getId() );
      changes = true;
    }
    // Saves only when one of the three rights changed and save is true. An ApplicationException
    // from the save is logged; a DatastoreException propagates to the caller.
    if( changes && save )
    {
      try
      {
        timeTracking.save( true );
      }
      catch (ApplicationException ex)
      {
        application.log(ex);
      }
    }
  }

  
  /**
   * Holds the parsed state of one tracking. periods holds TimePeriod and Double entries in "Times"
   * order, and the two time lists hold per-index strings, null when the field is absent. running
   * is the open period's index, or -1.
   */
  private class Periods
  {

    protected Vector periods;
    protected Vector assessableTimes;
    protected Vector normalizedTimes;
    private int running;
    
  }
 

  //
  // Functions related to NormalizedTime:
  //
  public double getNormalizedTime( final int index )
  {
    // Unlike getAssessableTime(int), a missing entry always falls back to the period's hours;
    // there is no zero option.
    loadPeriods();
    if( periods.normalizedTimes != null && periods.normalizedTimes.size() > index )
    {
      return( (new Value( (String)periods.normalizedTimes.get( index ) )).doubleValue() );
    }
    else
    {
      return getPeriod( index ).getHours();
    }
  }
  
  
  public double getNormalizedTime()
  {
    // Returns the total before the first ':' of "NormalizedTime", or the "Time" total when the
    // field is absent or null.
    loadPeriods();
    if( bobData.hasValue( "NormalizedTime" ) )
    {
      String time = bobData.stringValue( "NormalizedTime" );
      if (time != null)
      {
        if (time.indexOf( ":" ) != -1)
        {
          time = time.substring( 0, time.indexOf( ":" ) );
        }
        return( (new Value( time )).doubleValue() );
      }
      else
      {
        return bobData.doubleValue( "Time" );
      }
    }
    else
    {
      return bobData.doubleValue( "Time" );
    }
  }
  
  
  public static double getNormalizedTime( final Document timeTracking, final int normalizedTimeIndex )
  {
    // Works on a raw document. When "NormalizedTime" is present, the string returned by
    // stringValue(int) for the given index is cut at its first ':'. Otherwise, or when that string
    // is null, "Time" is returned.
    if( timeTracking.hasValue( "NormalizedTime" ) )
    {
      String time = timeTracking.stringValue( normalizedTimeIndex );
      if (time != null)
      {
        if (time.indexOf( ":" ) != -1)
        {
          time = time.substring( 0, time.indexOf( ":" ) );
        }
        return( (Value.create( time ).doubleValue() ) );
      }
      else
      {
        return timeTracking.doubleValue( "Time" );
      }
    }
    else
    {
      return timeTracking.doubleValue( "Time" );
    }
   }
  
  
  public static void updateNormalizedTime( final Document timeTracking,
                                          final int periodIndex,
                                          final double normalizedTime )
  {
    // Replaces one period's normalized time, rounded to three decimals, and adjusts the total by
    // the difference. Total 3 with entries 1 and 2, setting index 1 to 1.5, gives total 2.5. Only
    // the field is set; saving is left to the caller.
    final double newNormalizedTime = Value.round(normalizedTime, 3);
    final TimeTracking util = new TimeTracking( timeTracking );
    // The index must be below the period count; a higher one throws before anything changes.
    if( periodIndex >= util.getPeriodCount() )
    {
      throw new ArrayIndexOutOfBoundsException(
          "Cannot update Period " + periodIndex + ": have only " + util.getPeriodCount() + " periods" );
    }
    double totalNormalizedTime = util.getNormalizedTime();
    
    // The ';' separator matches what loadPeriods splits on. Every other period's current value,
    // stored or fallen back to its hours, is written out explicitly.
    final StringList normalizedTimeElements = new StringList( ";" );
   
    for( int i = 0; i < periodIndex; i++ )
    {
      normalizedTimeElements.add( "" + (new Value( util.getNormalizedTime( i ) )).stringValue() );
    }
    final double oldNormalizedTime = util.getNormalizedTime( periodIndex );
    totalNormalizedTime = totalNormalizedTime - oldNormalizedTime + newNormalizedTime;
    normalizedTimeElements.add( "" + (new Value( newNormalizedTime )).stringValue() );
   
    for( int i = periodIndex + 1; i < util.getPeriodCount(); i++ )
    {
      normalizedTimeElements.add( (new Value( util.getNormalizedTime( i ) )).stringValue() );
    }
    timeTracking.setValue( "NormalizedTime",
                           "" + (new Value( totalNormalizedTime )).stringValue() + ":" + normalizedTimeElements );
  }

  
  public static void updateAssessableTime( final Document timeTracking,
                                          final int periodIndex,
                                          final double assessableTime )
  {
    // Same rewrite as updateNormalizedTime, for "AssessableTime". Missing entries are filled with
    // what getAssessableTime(int) returns, so under the zero option they are written as 0. The old
    // total comes from getAssessableTime(), which may be the "Time" total or 0.
    final double newAssessableTime = Value.round(assessableTime, 3);
    final TimeTracking util = new TimeTracking( timeTracking );
    if( periodIndex >= util.getPeriodCount() )
    {
      throw new ArrayIndexOutOfBoundsException(
          "Cannot update Period " + periodIndex + ": have only " + util.getPeriodCount() + " periods" );
    }
    double totalAssessableTime = util.getAssessableTime();
    
    final StringList assessableTimeElements = new StringList( ";" );
   
    for( int i = 0; i < periodIndex; i++ )
    {
      assessableTimeElements.add( "" + (new Value( util.getAssessableTime( i ) )).stringValue() );
    }
    final double oldAssessableTime = util.getAssessableTime( periodIndex );
    totalAssessableTime = totalAssessableTime - oldAssessableTime + newAssessableTime;
    assessableTimeElements.add( "" + (new Value( newAssessableTime )).stringValue() );
   
    for( int i = periodIndex + 1; i < util.getPeriodCount(); i++ )
    {
      assessableTimeElements.add( (new Value( util.getAssessableTime( i ) )).stringValue() );
    }
    timeTracking.setValue( "AssessableTime",
                           "" + (new Value( totalAssessableTime )).stringValue() + ":" + assessableTimeElements );
  }

  
  public static double getAssessableTime( final Document timeTracking, final int assessableTimeIndex )
  {
    // Reads the "NoAssessableTimeIsZero" option on every call instead of caching it.
    Projectile projectile = (Projectile)timeTracking.getApplication().getComponentOfType( Projectile.class );
    Document config = projectile.getCustomization( "Projectile" );

    if( timeTracking.hasValue( "AssessableTime" ) )
    {
      // When the field is present and stringValue(int) is non-null, the result is the sum of all
      // per-period assessable times, whatever index was passed. Otherwise it is 0 under the
      // option, else the "Time" total.
      String time = timeTracking.stringValue( assessableTimeIndex );
      if (time != null)
      {
        TimeTracking ttUtil = new TimeTracking(timeTracking);
        double assTime = 0;
        for (int p = 0; p < ttUtil.getPeriodCount(); p++)
        {
          assTime += ttUtil.getAssessableTime(p);
        }
        return assTime;
      }
      else
      {
        if (config != null && config.hasValue("NoAssessableTimeIsZero") && config.booleanValue("NoAssessableTimeIsZero"))
        {
          return 0;
        }
        else
        {
          return timeTracking.doubleValue( "Time" );
        }
      }
     }
     else
     {
      if (config != null && config.hasValue("NoAssessableTimeIsZero") && config.booleanValue("NoAssessableTimeIsZero"))
      {
        return 0;
      }
      else
      {
        return timeTracking.doubleValue( "Time" );
      }
    }
 }

}
