package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.Tokenizer;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Wraps a TimeTracking document (bobData) and parses its per-period times, notes and internal
 * notes lazily on first use, then caches them. Period i lines up with note line i and with entry i
 * of the detail collections.
 */
public class TimeTracking extends BusinessObjectImpl implements TimeTrackerConstants {
  
  private Periods periods;
  protected List notes;
  private List internalNotes;
  private Boolean noAssessableTimeIsZero;
  
  /**
   * Constructor.
   */
  public TimeTracking( Document t ) {
    super( t );
  }
  
  
  
  /**
   * Load the TimePeriods
   */
  private void loadPeriods() {
    
    // Parsed only once, and every accessor calls this first. Later changes to the document are not
    // seen by this instance.
    if( periods == null ) {
      
      periods = new Periods();
      
      String times = bobData.stringValue( "Times" );
      periods.periods = parse( times, bobData.dateTimeValue( "Date" ) );
      

      // Without a "Times" string there is exactly one period, a Double of hours taken from "Time".
      // Parsing null yields an empty Vector, so this add makes the count one.
      if( times != null ) {
        // Text after the first ">" is read as the index of the running period, so "...>1" gives
        // running = 1. With no ">", -1 means no period is running.
        if( times.indexOf( ">" ) != -1 ) {
          String openIndex = times.substring( times.indexOf( ">" ) + 1 );
          periods.running = new Value( openIndex ).intValue();
        } else {
          periods.running = -1;
        }
      } else {
        periods.periods.add( new Double( bobData.doubleValue( "Time" ) ) );
        periods.running = -1;
      }
      
      // load assessable times
      String assessableTime = bobData.stringValue( "AssessableTime" );
      
      try {
        
        // The stored form may be "total:p0;p1;...". Only the part after the first ':' is split per
        // period, so "3.5:1.5;2" gives ["1.5", "2"]. Without ':' the whole string is split. On a
        // failure the error is logged and the list stays null, so the per-period getters fall
        // back.
        if ( assessableTime != null ) {
          if( assessableTime.indexOf( ":" ) != -1 ) { 
            assessableTime = assessableTime.substring( assessableTime.indexOf( ":" ) + 1 );
          }
          periods.assessableTimes = Tokenizer.tokenize( assessableTime, ";", null, false, false);
        }
            
      } catch( Exception ex) {
       application.log( ex );
      }
      
      // load normalized times
      String normalizedTime = bobData.stringValue( "NormalizedTime" );
      
      try {
        
        // Same layout as "AssessableTime": the total comes before ':' and the per-period values
        // after it.
        if ( normalizedTime != null ) {
          if( normalizedTime.indexOf( ":" ) != -1 ) { 
            normalizedTime = normalizedTime.substring( normalizedTime.indexOf( ":" ) + 1 );
          }
          periods.normalizedTimes = Tokenizer.tokenize(normalizedTime, ";", null, false, false);
        }
            
      } catch( Exception ex) {
       application.log( ex );
      }
      
    }
    
  }
  
  
  
  /**
   * Reads the "NoAssessableTimeIsZero" customization once and caches it. A missing customization
   * or flag counts as false, so missing assessable times fall back to the period's hours.
   */
  private boolean noAssessableTimeIsZero() {
    
    if( noAssessableTimeIsZero == null ) {
      Document config = ((Projectile) application.getData( "Projectile" )).getCustomization( "Projectile" );
      if( config != null && config.hasValue( "NoAssessableTimeIsZero" ) ) { 
        noAssessableTimeIsZero = new Boolean( config.booleanValue( "NoAssessableTimeIsZero" ) );
      } else {
        noAssessableTimeIsZero = new Boolean( false );
      }
    }
    
    return noAssessableTimeIsZero.booleanValue();
    
  }
  
  
  
  /**
   * Gets the number of periods.
   */
  public int getPeriodCount() {
    loadPeriods();
    return periods.periods.size();
  }

  
  
  /**
   * Gets the period at the given index.
   */
  public TimePeriod getPeriod( int index ) {
    loadPeriods();
    // Entries are either TimePeriod or Double. For a Double a substitute period is built on a
    // single DateTime, and only its hours reflect stored data.
    if( periods.periods.get( index ) instanceof TimePeriod ){
      return (TimePeriod)periods.periods.get( index );
    } else { //If Time is only a double and no timePeriod build a fake TimePeriod
      DateTime start = new DateTime();
      start.setMidnight( false );
      DateTime end = new DateTime( start );
      TimePeriod tmp = new TimePeriod( start, end );
      tmp.setTimeInHours( (Double) periods.periods.get(index) );
      return tmp;
    }
  }
  

  
  /**
   * Gets a dependent period to a period index. The period is just a copy of the raw data
   * in the TimeTracking. It has no relation to the TimeTracking and is not intended to
   * be saved. Only to be observed.
   * 
   * @param index the index of the Period
   */
  public DependentTimePeriod getDependentPeriod( int index ) {

    loadPeriods();
    // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the parsed
    // periods.
    Object time = periods.periods.elementAt( index );
    
    DependentTimePeriod period = null;
    // A TimePeriod entry carries start and end and always mode 0. A Double entry carries only the
    // duration and takes "Mode" from the document, or 0 when it is absent.
    if( time instanceof TimePeriod ) { 
      period = new DependentTimePeriod( 
        bobData.dateTimeValue( "Date" ),
        ((TimePeriod)time).getStart(),      
        ((TimePeriod)time).getEnd(),      
        null,
        TTType.JOB,
        bobData.stringValue( "Job" ),
        getNote( index ), 
        getInternalNote( index ), 
        null, // <- cannot know this 
        null, // <- cannot know this 
        getCustomer( index ),
        getOccupation( index ),
        getLocation( index ),
        (byte)0,
        null  // <- cannot know this
      );
    } else { //No Start- and End-Time available
      period = new DependentTimePeriod(
        bobData.dateTimeValue( "Date" ),
        null,      
        null,      
        new Double( ((Double)time).doubleValue() ),
        TTType.JOB,
        bobData.stringValue( "Job" ),
        getNote( index ), 
        getInternalNote( index ), 
        null, // <- cannot know this 
        null, // <- cannot know this 
        getCustomer( index ),
        getOccupation( index ),       
        getLocation( index ),
        (byte)( bobData.hasValue( "Mode" ) ? bobData.intValue( "Mode" ) : 0 ),
        null  // <- cannot know this
      );
    }
      
    // set assessable time
    if( periods.assessableTimes != null && periods.assessableTimes.size() > index ) {
      // Only a per-period string at this index is applied. A missing entry leaves the value unset
      // instead of falling back to the hours.
      String timeString = (String)periods.assessableTimes.get( index );
      if( timeString != null ) {
        period.setAssessableTime( new Value( timeString ) );
      }
    }

    // set normalized time
    if( periods.normalizedTimes != null && periods.normalizedTimes.size() > index ) {
      String timeString = (String)periods.normalizedTimes.get( index );
      if( timeString != null ) {
        period.setNormalizedTime( new Value( timeString ) );
      }
    }

    
    // the running period 
    if( index == periods.running ) {
      // Only the index named after ">" in "Times" is opened. A value of -1 matches no index.
      period.open();
    }

    return period;
    
  }
  
  
  
  /**
   * Checks if this TimeTracking has a Times string with exact TimePeriods. In the other case
   * it only has a double time Value.
   */
  public boolean hasTimes() {
    // True whenever a "Times" string exists, even if it parsed to no periods.
    if( bobData.stringValue( "Times" ) != null ) {
      return true;
    }
    return false;
  }
  
  
  
  /**
   * Gets the time span that will be used for assessment.
   */
  public double getAssessableTime( int index ) {

    loadPeriods();
    
    // The per-period value wins. Past the end of the list the result is 0 when
    // NoAssessableTimeIsZero is set, otherwise the period's own hours.
    if( periods.assessableTimes != null && periods.assessableTimes.size() > index ) {

      return new Value( (String)periods.assessableTimes.get( index ) ).doubleValue();
      
    } else {
      
      if( noAssessableTimeIsZero() ) {
        return 0;
      } else {
        return getPeriod( index ).getHours();
      }
      
    }

  }
  

  
  /**
   * Gets the summarized time span that will be used for assessment.
   */
  public double getAssessableTime() {

    loadPeriods();
    
    if( bobData.hasValue( "AssessableTime" ) ) { 
      
      String time = bobData.stringValue( "AssessableTime" );
      
      if( time != null ) {
        
        // The text before the first ':' is the stored total, so "3.5:1.5;2" yields 3.5. A string
        // without ':' is taken whole as the total.
        if( time.indexOf( ":" ) != -1 ) { //Is the total time or the time for each separate period
          time = time.substring( 0, time.indexOf( ":" ) );
        }
          
        return new Value( time ).doubleValue();
        
      } else {
        if( noAssessableTimeIsZero() ) {
          return 0;
        } else {
          return bobData.doubleValue( "Time" );
        }
      }
      
    } else {
      if( noAssessableTimeIsZero() ) {
        return 0;
      } else {
        return bobData.doubleValue( "Time" );
      }
    }

    
  }
  

  
  /**
   * Gets the customer of the TimePeriod
   */
  public DocumentLink getCustomer( int index ) {
    
    // Returns null when there is no additional-information document or the collection has no entry
    // at this index.
    Document detail = bobData.getAdditionalInformation( false );
    if( detail == null ) {
      return null;
    }
    
    // "Collection01" holds one customer link per period index.
    Collection customers = detail.collectionValue( "Collection01" );
    if( customers != null && customers.size() > index ) {
      return customers.get( index ).documentLinkValue();
    } else {
      return null;
    }
    
  }
  
  
  
  /**
   * Gets the occupation of the TimePeriod
   */
  public DocumentLink getOccupation( int index ) {
    
    Document detail = bobData.getAdditionalInformation( false );
    if( detail == null ) {
      return null;
    }
    
    // "Collection02" holds one occupation link per period index.
    Collection occupations = detail.collectionValue( "Collection02" );
    if( occupations != null && occupations.size() > index ) {
      return occupations.get( index ).documentLinkValue();
    } else {
      return null;
    }
    
  }
  
  
  
  /**
   * Gets the location of the occupation
   */
  public String getLocation( int index ) {
    
    Document detail = bobData.getAdditionalInformation( false );
    if( detail == null ) {
      return null;
    }
    
    // "Collection03" holds one location string per period index.
    Collection locations = detail.collectionValue( "Collection03" );
    if( locations != null && locations.size() > index ) {
      return locations.get( index ).stringValue();
    } else {
      return null;
    }
    
  }
  
  
  
  /**
   * Returns true if there is a currently running period.
   */
  public boolean isRunning() {
    loadPeriods();
    return periods.running != -1;
  }
  

  
  /**
   * Returns the index of the currently running period or -1 if no period is running.
   */
  public int getRunning() {
    loadPeriods();
    return periods.running;
  }
  
  
  
  /**
   * Joins the per-period notes with '\n'. A period without a note adds an empty line, so line i
   * still belongs to period i.
   */
  public String getNote() {
    StringBuffer result = new StringBuffer();
    for( int i=0; i<getPeriodCount(); i++ ) {
      if( i > 0 ) result.append( '\n' );
      String note = getNote( i );
      if( note != null ) result.append( note );
    }
    return result.toString();
  }
  
  
  
  /**
   * Gets a short note for a time period.
   * 
   */
  public String getNote( int index ) {
    
    if( notes == null ) {
      
      // "Note" plus the linked "FurtherNote" text is split on '\n', one line per period, after
      // doubled backslashes are collapsed to one.
      String noteString = bobData.stringValue( "Note" );
      Value furtherNote = bobData.getValue( "FurtherNote" );
      if( !furtherNote.isNull() ) {
        noteString = ( noteString == null ? "" : noteString ) + ExtendedNote.getNote( bobData.getApplication(), furtherNote.documentLinkValue(), "FurtherNote" );
      }
      if( noteString == null ) {
        noteString = "";
      }
      
      noteString = StringUtils.change( "\\\\", "\\", noteString );
      
      try {
        notes = Tokenizer.tokenize( noteString, "\n", null, false, false );
      } catch( Exception ex ) {}
      
      // If tokenizing fails, an empty list is used and every index returns null.
      if( notes == null ) {
        notes = new ArrayList();
      }
      
    }

    // Indices past the last line and empty lines both return null.
    if( notes.size() <= index ) {
      return null;
    } else {
      String note = (String)notes.get( index );
      if( note != null && note.length() == 0 ) {
        return null;
      } else {
        return note;
      }
    }

  }
  
  
  
  public String getInternalNote() {
    StringBuffer result = new StringBuffer();
    for( int i=0; i<getPeriodCount(); i++ ) {
      if( i > 0 ) result.append( '\n' );
      String internalNote = getInternalNote( i );
      if( internalNote != null ) result.append( internalNote );
    }
    return result.toString();
  }
  
  
  
  /**
   * Gets an internal note
   * 
   */
  public String getInternalNote( int index ) {

    if( internalNotes == null ) {
      
      // Built the same way as getNote(int), from "InternalNote" and "FurtherInternalNote".
      String internalNoteString = bobData.stringValue( "InternalNote" );
      Value furtherInternalNote = bobData.getValue( "FurtherInternalNote" );
      if( !furtherInternalNote.isNull() ) {
        internalNoteString += ExtendedNote.getNote( bobData.getApplication(), furtherInternalNote.documentLinkValue(), "FurtherInternalNote" );
      }
      if( internalNoteString == null ) {
        internalNoteString = "";
      }
      
      internalNoteString = StringUtils.change( "\\\\", "\\", internalNoteString );
      
      try {
        internalNotes = Tokenizer.tokenize( internalNoteString, "\n", null, false, false );
      } catch( Exception ex ) {}
      
      if( internalNotes == null ) {
        internalNotes = new ArrayList();
      }
      
    }

    if( internalNotes.size() <= index ) {
      return null;
    } else {
      String internalNote = (String)internalNotes.get( index );
      if( internalNote != null && internalNote.length() == 0 ) {
        return null;
      } else {
        return internalNote;
      }
    }

  }
  
  
  
  /**
   * Gets the Job document.
   * 
   * Access control is always disabled.
   * 
   * Returns null if the job could not be found.
   */
  public Document getJob() {

    Document job = null;
    
    Datastore datastore = bobData.getDatastore();
    // Uses the document's own datastore, or "Default" when it has none, with access control off.
    // An AccessException yields null silently. A missing job is logged and also yields null.
    DocumentLink jobLink = new DocumentLink( ".", datastore != null ? datastore.getName() : "Default", "Job", Value.create( bobData.stringValue( "Job" ) ) );
    jobLink.setAccessControl( false );

    try {
      job = application.getDocument( jobLink );
    } catch( AccessException ex ) {
    } catch( DataNotFoundException ex ) {
      application.log( ex );
    }
    
    return job;
    
  }
  
  
  
  /**
   * Gets the Employee document.
   * 
   * Returns null if the job could not be found.
   */
  public Document getEmployee() {

    Document employee = null;
    
    try {
      Document job = getJob();
      if( job != null ) {
        employee = job.followLink( "Employee", false );
      }
    } catch( AccessException ex ) {
    } catch( DataNotFoundException ex ) {
      application.log( ex );
    }
    
    return employee;
    
  }



  /**
   * Bulk variant where the cache maps a Job link to its employee so each job's employee is loaded
   * once. The cache may be null. Only found employees are stored, so a job without one is looked
   * up again on every call.
   */
  public static Document getEmployee( Document timeTracking, Map cache ) {

    Document employee = null;
    
    if( timeTracking == null ) {
      return employee;
    }
    Application application = timeTracking.getApplication();

    // check, if the employee for the job is already in the cache map
    DocumentLink jobLink = null;
    if( ! timeTracking.getValue( "Job" ).isNull() ) {
      Value jobKey = timeTracking.getValue( "Job" );
      // Always uses the "Default" datastore, unlike getJob(), which takes the document's own.
      jobLink = new DocumentLink( ".", "Default", "Job", jobKey );
    }
    if( jobLink != null && cache != null && cache.containsKey( jobLink ) ) {
      employee = (Document)cache.get( jobLink );
    }
    if( employee != null ) { // employee is in cache already
      return employee;
    }
    if( jobLink == null ) {
      return employee;
    }
    
    jobLink.setAccessControl( false );
    
    Document jobDoc = null;
    try {
      jobDoc = application.getDocument( jobLink );
    } catch( AccessException ex ) {
    } catch( DataNotFoundException ex ) {
      application.log( ex );
    }
      
    if( ( jobDoc != null ) && ( ! jobDoc.getValue( "Employee" ).isNull() ) ) { 
   
      DocumentLink empLink = jobDoc.documentLinkValue( "Employee" );
      empLink.setAccessControl( false );
 
      try {
        employee = application.getDocument( empLink );
      } catch( AccessException ex ) {
      } catch( DataNotFoundException ex ) {
        application.log( ex );
      }      
      
      if( employee != null && cache != null ) {
        cache.put( jobLink, employee );
      }
      
    }
    
    return employee;
    
  }
  
  
  
  /**
   * Parses a time string and returns a list of TimePeriods or Doubles.
   * 
   * The periods are separated by ';' or ','.
   * Start and end time are separated by '-'.
   * 
   * Example for the time String:
   * 12:30-13:30;14:30-15:30
   * Two Time Periods of 1 hour.
   * 
   * Tokens without '-' are read as a summary time in hours (Double).
   * 
   * @param text the time string
   * @param date the date of the periods
   */
  public static Vector parse( String text, DateTime date ) {
    // Tokens are split on ';' or ','. A token with '-' becomes a TimePeriod on the given date and
    // is dropped if that parse returns null. Any other token is read as hours, so
    // "12:30-13:30,1.5" gives one TimePeriod and 1.5. Any exception, such as a non-numeric token,
    // logs a warning and returns an empty Vector instead of a partial list. Null text also gives
    // an empty Vector.
    Vector periods = new Vector();
    try {
      if( text!=null ) {
        StringTokenizer tokenizer = new StringTokenizer( text.trim(), ";," );
        while( tokenizer.hasMoreTokens() ) {
          String token = tokenizer.nextToken().trim();
          if( token.indexOf( "-" ) != -1 ) {
            TimePeriod tmp = TimePeriod.parse( token, date );
            if( tmp != null ) {
              periods.addElement( tmp );
            }
          } else {
            Double time = new Double( token );
            periods.addElement( time );
          }
        }
      }
    } catch( Exception ex ) {
      Server.getServer().log( new ApplicationException( ex,
        new LocalizedString(
          "Error",
          "Warning: could not parse \"" + text + "\": times ignored"
        )
      ) );
      return new Vector();
    } 
    
    return periods;
  }

  
  
  
  /**
   * Sets the state (= percent completion) for a job at a given date.
   * 
   * Creates a new and empty TimeTracking Doc, if there is no existing one. 
   */
  public static void setState( Application application, String job, DateTime date, Value state ) {
  
    // Looks up this job and date with access control off. If several documents match, only the
    // first is updated. If none match, a new one with Time 0.0 is created and saved even when
    // state is null.
    Query q = new Query();
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    q.setAccessControl( false );
    q.setDocumentType( "TimeTracking" );
    q.add(
      Query.exp( "Job", "=", new Value( job ) )
    );
    q.add(
      Query.exp( "Date", "=", new Value( date ) )
    );
    
    CollectionDocument matches = application.performQuery( q );
    Document doc = null;
    if( matches.getDocumentCount() != 0 ) {
      doc = matches.getDocument( 0 );
    } else {
      doc = application.createDocument( "TimeTracking" );
      doc.setValue( "Date", date );
      doc.setValue( "Job", new Value( job ) );
      doc.setValue( "Time", new Value( 0.0 ) );
    }
    
    if( state != null ) {
      doc.setValue( "State", state );
      // A state of 100 or more counts as complete, so the remaining time is zeroed.
      if( state.doubleValue() >= 100 ) {
        doc.setValue( "TimeToCompletion", new Value( 0.0 ) );
      }
    }
    
    try {
      // A DataNotFoundException is ignored. Other save failures are logged.
      doc.save( true );
    } catch( DataNotFoundException ex ) {
    } catch( DatastoreException ex ) {
      application.log( ex );
    } catch( ApplicationException ex ) {
      application.log( ex );
    }
    
  }
  
  
  
  /**
   * Creates the access rights for all time tracker 
   */
  public static void createRights( final Projectile projectile ) {
    
    final Application application = projectile.getApplication();
    
    Query query = new Query();
    query.setAccessControl( false );
    query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    query.setDocumentType( "Job" );
    
    CollectionDocument allJobs = application.performQuery( query );
    // Job name maps to Job document, so each TimeTracking finds its job without a query per
    // document. When "Job" values repeat, the last loaded wins.
    final Hashtable jobs = new Hashtable();
    for( int i = 0; i < allJobs.getDocumentCount(); i++ ){
      jobs.put( allJobs.getDocument( i ).stringValue( "Job" ), allJobs.getDocument( i ) );
    }
    allJobs = null;
        
    query.setDocumentType( "TimeTracking" );

    application.getCurrentDatastore().query( query, new QueryResultIterator( application, query ) {
   
      public boolean iterateImpl( Document document ) {
        
        try{
          // A failure for one document, including a job missing from the map, is logged, and
          // iteration continues because true is returned.
          createRights( document, (Document)jobs.get( document.stringValue( "Job" ) ), true );
        } catch( Exception ex ) {
          document.getApplication().log( ex );
        }
        
        return true;
        
      }
      
    });
            
  }
  
  
  
  /**
   * Creates the access rights for a time tracker document. 
   *
   * @param timeTracking The TimeTracking document to create the access rights for
   * @param job The job document
   * @param save Whether the document is saved if the rights changed
   */
  public static void createRights( Document timeTracking, Document job, boolean save ) throws DatastoreException {
    
    // Relatives and friends come from the project's access IDs when the job has a project, after
    // its manager and team groups are assured, and otherwise from the job. The owner becomes the
    // user named by the first key of the job's "Employee" link. Access is always set on the
    // document but saved only when save is true and something changed.
    Application application = timeTracking.getApplication();
    AccessManager accessManager = application.getAccessManager();

    Projectile projectile = (Projectile)application.getData( "Projectile" );
    
    int[] access = null;
    if( job.documentLinkValue( "Project" ) != null) { //The job belongs to a project
      Project project = new Job( job ).getProject();
      projectile.assureGroup( project.getProjectManagerGroupName() );
      projectile.assureGroup( project.getProjectTeamGroupName() );
      access = projectile.getAccessIDs( project.getBobData() );
    } else { //The job has no project
      access = projectile.getAccessIDs( job );
    }

    new Job( job );
    AccessFormat accessFormat = accessManager.getRights( timeTracking, true );
    boolean changes = false;
    // access[0] holds the relatives ID and access[1] the friends ID.
    if( accessFormat.relatives != access[0] ) {
 accessFormat.relatives = access[0];
      changes = true;
    }
    if( accessFormat.friends != access[1] ) {
  accessFormat.friends = access[1];
      changes = true;
    }
    
    DocumentLink employee = job.documentLinkValue( "Employee" );
    User user = accessManager.getUserByName( employee.getKey( 0 ) );
    if( accessFormat.owner != user.getId() ){
      accessFormat.owner = user.getId();
      changes = true;
    }
    
    timeTracking.setAccess( accessFormat );
    
    if( changes && save ) {
      try {
        timeTracking.save( true );
      } catch( ApplicationException ex ) {
        application.log( ex );
      }
    }
    
  }
  
  
  
  /**
   * Updates the assessable time of a period in a time tracking document.
   */
  public static void updateAssessableTime( Document timeTracking, int periodIndex, double assessableTime ) {
    
    // Rounded to three decimals before being stored and added to the total.
    assessableTime = Value.round( assessableTime, 3 );
        
    TimeTracking util = new TimeTracking( timeTracking );
    if( periodIndex >= util.getPeriodCount() ) {
      throw new ArrayIndexOutOfBoundsException( "Cannot update Period " + periodIndex + ": have only " + util.getPeriodCount() + " periods" );
    }

    // get total (current)
    double totalAssessableTime = util.getAssessableTime();
    
    // build the new field
    String fieldValue = "";
    // The field is rewritten as "total:p0;p1;...", the layout loadPeriods and getAssessableTime()
    // read back. E.g. a total of 4 with periods 1.5, 2 and 0.5.
    ItemString assessableTimeElements = new ItemString( ";" );
    
    // 1. copy all untouched elements
    for( int i=0; i<periodIndex; i++ ) {
      // Every period gets an explicit value, including those that fell back to hours or 0 before,
      // so afterwards the per-period list covers all periods.
      assessableTimeElements.add( "" + new Value( util.getAssessableTime( i ) ).stringValue() );
    }
    
    // 2. the new element
    double oldAssessableTime = util.getAssessableTime( periodIndex );
    // The total is adjusted by the difference, not re-summed, so any gap between the stored total
    // and the per-period sum is kept. E.g. total 3.5, old 1.5, new 2 gives 4.
    totalAssessableTime = totalAssessableTime - oldAssessableTime + assessableTime;
    assessableTimeElements.add( "" + new Value( assessableTime ).stringValue() );
    
    // 3. remember the following elements
    for( int i=(periodIndex+1); i<util.getPeriodCount(); i++ ) {
      assessableTimeElements.add( new Value( util.getAssessableTime( i ) ).stringValue() );
    }
    
    // set new field
    timeTracking.setValue( "AssessableTime", "" + new Value( totalAssessableTime ).stringValue() + ":" + assessableTimeElements );
    
  }
  
  
  
  /**
   * Get the assessable time of a period.
   * 
   * If the document has no assessable time, the "Time" value is used, or 0 if
   * NoAssessableTimeIsZero is set in the customization.
   */
  public static double getAssessableTime( Document timeTracking, int assessableTimeIndex ) {
    
    if( timeTracking.hasValue( "AssessableTime" ) ) {
      
      // Only the part before ':' is returned. The fallback reads the customization on every call
      // instead of a cached flag.
      String time = timeTracking.stringValue( assessableTimeIndex );
      
      if( time != null ) {
        
        if( time.indexOf( ":" ) != -1 ) { //Ist die Gesamtzeit vorne angehängt
          time = time.substring( 0, time.indexOf( ":" ) );
        }
        
        return Value.create( time ).doubleValue();
        
      } else {
        
        Document config = ((Projectile)timeTracking.getApplication().getData( "Projectile" )).getCustomization( "Projectile" );
        if( config != null && config.hasValue( "NoAssessableTimeIsZero" ) && config.booleanValue( "NoAssessableTimeIsZero" ) ) {
          return 0;
        } else {
          return timeTracking.doubleValue( "Time" );
        }
        
      }
      
    } else {
      
      Document config = ((Projectile)timeTracking.getApplication().getData( "Projectile" )).getCustomization( "Projectile" );
      if( config != null && config.hasValue( "NoAssessableTimeIsZero" ) && config.booleanValue( "NoAssessableTimeIsZero" ) ) {
        return 0;
      } else {
        return timeTracking.doubleValue( "Time" );
      }
      
    }
    
  }
  
  
  
  /**
   * Holds the parsed times.
   */
  
  private class Periods {
    
    /**
     * A vector with the TimePeriod objects or the sum-time period objects as Double
     */
    protected Vector periods;
    
    /**
     * A vector with the assessable times as strings.
     */
    protected Vector assessableTimes;
    
    /**
     * A vector with the normalized times as strings.
     */
    protected Vector normalizedTimes;
    
    /**
     * The index of the running period or -1.
     */
    private int running;
    
  }
  
  
  /**
   * Gets the normalized time span that will be used for assessment.
   */
  public double getNormalizedTime( int index ) {

    loadPeriods();
    
    // Unlike assessable time, no zero option exists. A missing entry falls back to the period's
    // hours.
    if( periods.normalizedTimes != null && periods.normalizedTimes.size() > index ) {

      return new Value( (String)periods.normalizedTimes.get( index ) ).doubleValue();
 
    } else {
 
      return getPeriod( index ).getHours();
 
    }

  }
  

  
  /**
   * Gets the summarized normalized time span.
   */
  public double getNormalizedTime() {

    loadPeriods();
    
    // Returns the total before ':'. The fallback is "Time", with no NoAssessableTimeIsZero
    // handling.
    if( bobData.hasValue( "NormalizedTime" ) ) {  // if exists for any period
      
      String time = bobData.stringValue( "NormalizedTime" );
      
      if( time != null ){
        
        if( time.indexOf( ":" ) != -1 ) {
          time = time.substring( 0, time.indexOf( ":" ) );
        }
          
        return new Value( time ).doubleValue();
        
      } else {
        
        return bobData.doubleValue( "Time" );
        
      }
      
    } else {
      
      return bobData.doubleValue( "Time" );
      
    }

    
  }
  
  
  /**
   * Get the normalized time of a period.
   * 
   * If the document has no normalized time, the "Time" value is used.
   */
  public static double getNormalizedTime( Document timeTracking, int normalizedTimeIndex ) {
    
    // Same fallback as getNormalizedTime(): "Time" is returned and the customization does not
    // change the result.
    if( timeTracking.hasValue( "NormalizedTime" ) ) {
      
      String time = timeTracking.stringValue( normalizedTimeIndex );
      
      if( time != null ) {
        
        if( time.indexOf( ":" ) != -1 ) {
          time = time.substring( 0, time.indexOf( ":" ) );
        }
        
        return Value.create( time ).doubleValue();
        
      } else {
        
        ((Projectile)timeTracking.getApplication().getData( "Projectile" )).getCustomization( "Projectile" );
        return timeTracking.doubleValue( "Time" );
        
      }
      
    } else {
      
      ((Projectile)timeTracking.getApplication().getData( "Projectile" )).getCustomization( "Projectile" );
      return timeTracking.doubleValue( "Time" );
      
    }
    
  }

  
  
  /**
   * Updates the normalized time of a period in a time tracking document.
   */
  public static void updateNormalizedTime( Document timeTracking, int periodIndex, double normalizedTime ) {
    
    // Same steps and field layout as updateAssessableTime, applied to "NormalizedTime".
    normalizedTime = Value.round( normalizedTime, 3 );
        
    TimeTracking util = new TimeTracking( timeTracking );
    if( periodIndex >= util.getPeriodCount() ) {
      throw new ArrayIndexOutOfBoundsException( "Cannot update Period " + periodIndex + ": have only " + util.getPeriodCount() + " periods" );
    }

    // get total (current)
    double totalNormalizedTime = util.getNormalizedTime();
    
    // build the new field
    String fieldValue = "";
    ItemString normalizedTimeElements = new ItemString( ";" );
    
    // 1. copy all untouched elements
    for( int i=0; i<periodIndex; i++ ) {
      normalizedTimeElements.add( "" + new Value( util.getNormalizedTime( i ) ).stringValue() );
    }
    
    // 2. the new element
    double oldNormalizedTime = util.getNormalizedTime( periodIndex );
    totalNormalizedTime = totalNormalizedTime - oldNormalizedTime + normalizedTime;
    normalizedTimeElements.add( "" + new Value( normalizedTime ).stringValue() );
    
    // 3. remember the following elements
    for( int i=(periodIndex+1); i<util.getPeriodCount(); i++ ) {
      normalizedTimeElements.add( new Value( util.getNormalizedTime( i ) ).stringValue() );
    }
    
    // set new field
    timeTracking.setValue( "NormalizedTime", "" + new Value( totalNormalizedTime ).stringValue() + ":" + normalizedTimeElements );
    
  }
  
}
