package de.norvovex.pmkernel.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the effort (time trackings or billed invoice lines) of projects and employees within
 * a period for the project effort charts (ProjectEffortProject/-ProjectSum/-Unit/-UnitSum) and
 * splits it by effort type.
 * <p>
 * Each piece of effort is filed under a key (project, employee, job, effort type), all parts
 * Values: the project (a link, empty for jobs without project), the job's employee, the job and
 * one of EXTERNAL, INTERNAL and MISC. The project charts classify by who did the work: external
 * effort is that of freelancers and external employees (as Job.isExternalEffort), misc effort
 * that of abstract (placeholder) employees or jobs without employee, everything else is internal.
 * The employee (unit) charts classify by what the work was for: effort on projects marked
 * External is external, on other projects internal, on jobs without project misc.
 * <p>
 * Which documents a key holds depends on the hours type: ActualHours and AssessableHours give
 * the time trackings of the job in the period, BilledHours the lines of billed invoices on the
 * job whose invoice date is in the period.
 */
public class ProjectEffortUtils {

  public static final String EXTERNAL = "external";
  public static final String INTERNAL = "internal";
  public static final String MISC = "misc";

  public static final String ACTUAL_HOURS = "ActualHours";
  public static final String BILLED_HOURS = "BilledHours";
  public static final String ASSESSABLE_HOURS = "AssessableHours";

  private final DateTime begin;
  private final DateTime end;
  private final String hoursType;
  private final boolean useAccessControl;
  private final boolean classifyByProject;

  /** key -> documents of the key, in the order found */
  private final Map<SimpleCompoundKey, CollectionDocument> times =
      new LinkedHashMap<SimpleCompoundKey, CollectionDocument>();

  private final List<Document> relevantProjects = new ArrayList<Document>();
  private final List<Document> relevantEmployees = new ArrayList<Document>();

  /** job key -> documents of the job (loaded once even if the job is filed under several keys) */
  private final Map<String, CollectionDocument> jobTimes = new HashMap<String, CollectionDocument>();


  /**
   * Collects the effort.
   *
   * @param begin             first day of the period (inclusive)
   * @param end               last day of the period (inclusive)
   * @param projects          the selected projects; null or empty: the projects of the
   *                          employees' jobs
   * @param employees         the selected employees; null: every employee of the projects
   * @param application       the application
   * @param useAccessControl  whether jobs, time trackings and invoice lines are read with the
   *                          user's access rights
   * @param classifyByProject true: effort type by the project (employee charts), false: by the
   *                          employee (project charts)
   * @param topProjectsOnly   with selected projects: true files the effort of a subproject under
   *                          the selected project above it only, false under every selected
   *                          project it belongs to (a subproject that is selected as well gets it
   *                          too). Without selected projects: true files it under the top project,
   *                          false under the job's own project.
   * @param hoursType         ActualHours, AssessableHours or BilledHours
   */
  public ProjectEffortUtils( DateTime begin, DateTime end, CollectionDocument projects,
      CollectionDocument employees, Application application, boolean useAccessControl,
      boolean classifyByProject, boolean topProjectsOnly, String hoursType ) {
    this.begin = begin;
    this.end = end;
    this.hoursType = hoursType == null ? ACTUAL_HOURS : hoursType;
    this.useAccessControl = useAccessControl;
    this.classifyByProject = classifyByProject;

    Set<DocumentLink> employeeLinks = null;
    if( employees != null ) {
      employeeLinks = new HashSet<DocumentLink>();
      for( int i = 0; i < employees.getDocumentCount(); i++ ) {
        Document employee = employees.getDocument( i );
        employeeLinks.add( employee.createDocumentLink() );
        relevantEmployees.add( employee );
      }
    }
    Map<DocumentLink, Document> foundEmployees = new LinkedHashMap<DocumentLink, Document>();

    if( projects != null && projects.getDocumentCount() > 0 ) {
      Set<DocumentLink> selected = new HashSet<DocumentLink>();
      for( int i = 0; i < projects.getDocumentCount(); i++ ) {
        selected.add( projects.getDocument( i ).createDocumentLink() );
      }
      for( int i = 0; i < projects.getDocumentCount(); i++ ) {
        Document project = projects.getDocument( i );
        if( topProjectsOnly && hasSelectedAncestor( project, selected ) ) {
          continue;
        }
        relevantProjects.add( project );
        Value projectValue = new Value( project.createDocumentLink() );
        CollectionDocument jobs = new Project( project ).getJobs( true, useAccessControl );
        for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
          Document job = jobs.getDocument( j );
          if( employeeLinks == null || employeeLinks.contains( job.documentLinkValue( "Employee" ) ) ) {
            file( projectValue, job, application, foundEmployees );
          }
        }
      }
    } else if( employees != null ) {
      Map<DocumentLink, Document> projectsFound = new LinkedHashMap<DocumentLink, Document>();
      for( int i = 0; i < employees.getDocumentCount(); i++ ) {
        Query query = Query.create( useAccessControl, "Job" );
        query.add( Query.exp( "Employee", "=", new Value( employees.getDocument( i ).createDocumentLink() ) ) );
        CollectionDocument jobs = application.performQuery( query );
        for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
          Document job = jobs.getDocument( j );
          Document project = readLink( job, "Project" );
          if( topProjectsOnly && project != null ) {
            project = new Project( project ).getTopProject( false );
          }
          Value projectValue = new Value( (byte)8 );
          if( project != null ) {
            DocumentLink projectLink = project.createDocumentLink();
            projectValue = new Value( projectLink );
            if( !projectsFound.containsKey( projectLink ) ) {
              projectsFound.put( projectLink, project );
            }
          }
          file( projectValue, job, application, foundEmployees );
        }
      }
      relevantProjects.addAll( projectsFound.values() );
    }

    if( employees == null ) {
      relevantEmployees.addAll( foundEmployees.values() );
    }
  }


  /**
   * The keys that hold effort (SimpleCompoundKey of project, employee, job and effort type).
   */
  public Set getKeySet() {
    return Collections.unmodifiableSet( times.keySet() );
  }


  /**
   * The time trackings or invoice lines of a key; empty for an unknown key.
   */
  public CollectionDocument getTimes( SimpleCompoundKey key, Application application ) {
    CollectionDocument result = times.get( key );
    return result != null ? result : new CollectionDocumentImpl( application );
  }


  /**
   * The project documents effort is filed under.
   */
  public List getRelevantProjects() {
    return relevantProjects;
  }


  /**
   * The selected employees, or without selection the employees of the jobs found.
   */
  public List getRelevantEmployees() {
    return relevantEmployees;
  }


  /**
   * The employees selected in the chart parameters (Inputdata): the employees given directly,
   * or, if there are none, the members of the given units and their sub units. Null when the
   * parameters select neither (every employee counts).
   */
  public static CollectionDocument getEmployees( Document parameters ) {
    if( !parameters.hasValue( "Inputdata" ) || parameters.getValue( "Inputdata" ).isNull() ) {
      return null;
    }
    Application application = parameters.getApplication();
    ValueList inputData = parameters.collectionValue( "Inputdata" );
    List<DocumentLink> employeeLinks = new ArrayList<DocumentLink>();
    List<DocumentLink> unitLinks = new ArrayList<DocumentLink>();
    for( int i = 0; i < inputData.size(); i++ ) {
      Value value = inputData.get( i );
      if( value.getType() != 8 || value.documentLinkValue() == null ) {
        continue;
      }
      DocumentLink link = value.documentLinkValue();
      if( "Employee".equals( link.getType() ) ) {
        employeeLinks.add( link );
      } else if( "Unit".equals( link.getType() ) ) {
        unitLinks.add( link );
      }
    }

    if( employeeLinks.isEmpty() ) {
      if( unitLinks.isEmpty() ) {
        return null;
      }
      Set<DocumentLink> members = new HashSet<DocumentLink>();
      for( DocumentLink unitLink : unitLinks ) {
        Document unit = load( application, unitLink );
        if( unit == null ) {
          continue;
        }
        addMembers( unit, employeeLinks, members );
        CollectionDocument subUnits = new Unit( unit ).getSubUnits( true, false );
        for( int i = 0; i < subUnits.getDocumentCount(); i++ ) {
          addMembers( subUnits.getDocument( i ), employeeLinks, members );
        }
      }
    }

    CollectionDocument employees = new CollectionDocumentImpl( application );
    for( DocumentLink link : employeeLinks ) {
      Document employee = load( application, link );
      if( employee != null ) {
        employees.addDocument( employee, (byte)1 );
      }
    }
    return employees;
  }


  /**
   * Adds the month columns (fields MonthColumnTime...) of the line to those of the sum line.
   */
  public static void addTimes( Document sumLine, Document line ) {
    for( int i = 0; i < line.size(); i++ ) {
      String field = line.getName( i );
      if( field != null && field.startsWith( "MonthColumnTime" ) ) {
        sumLine.setValue( field, sumLine.doubleValue( field ) + line.doubleValue( field ) );
      }
    }
  }


  /**
   * Sets each line's percentage field to its share of the three lines' time field (in percent;
   * 0 when the three add up to 0). For example 3, 1 and 0 hours give 75, 25 and 0.
   */
  public static void setPercentage( Document line1, Document line2, Document line3, String timeField,
      String percentField ) {
    double time1 = line1.doubleValue( timeField );
    double time2 = line2.doubleValue( timeField );
    double time3 = line3.doubleValue( timeField );
    double sum = time1 + time2 + time3;
    line1.setValue( percentField, percent( time1, sum ) );
    line2.setValue( percentField, percent( time2, sum ) );
    line3.setValue( percentField, percent( time3, sum ) );
  }


  /**
   * Sets ExternalEffortPercent, InternalEffortPercent and MiscEffortPercent of a sum line to the
   * shares of ExternalEffort, InternalEffort and MiscEffort in percent, and TotalSum to 100 (0 if
   * the line has no effort at all).
   */
  public static void setPercentage( Document line ) {
    double external = line.doubleValue( "ExternalEffort" );
    double internal = line.doubleValue( "InternalEffort" );
    double misc = line.doubleValue( "MiscEffort" );
    double sum = external + internal + misc;
    line.setValue( "ExternalEffortPercent", percent( external, sum ) );
    line.setValue( "InternalEffortPercent", percent( internal, sum ) );
    line.setValue( "MiscEffortPercent", percent( misc, sum ) );
    line.setValue( "TotalSum", sum == 0 ? 0.0 : 100.0 );
  }


  private static double percent( double part, double sum ) {
    return sum == 0 ? 0.0 : part * 100.0 / sum;
  }


  /**
   * Files the job's effort under its key for the given project.
   */
  private void file( Value projectValue, Document job, Application application,
      Map<DocumentLink, Document> foundEmployees ) {
    CollectionDocument documents = getJobTimes( job, application );
    if( documents.getDocumentCount() == 0 ) {
      return;
    }
    Document employee = readLink( job, "Employee" );
    Value employeeValue = new Value( (byte)8 );
    if( employee != null ) {
      DocumentLink employeeLink = employee.createDocumentLink();
      employeeValue = new Value( employeeLink );
      if( !foundEmployees.containsKey( employeeLink ) ) {
        foundEmployees.put( employeeLink, employee );
      }
    }
    SimpleCompoundKey key = new SimpleCompoundKey( projectValue, employeeValue,
        new Value( job.createDocumentLink() ), effortType( job, employee ) );
    CollectionDocument filed = times.get( key );
    if( filed == null ) {
      times.put( key, documents );
    }
  }


  /**
   * The effort type of the job's work (see the class comment).
   */
  private String effortType( Document job, Document employee ) {
    if( classifyByProject ) {
      Document project = readLink( job, "Project" );
      if( project == null ) {
        return MISC;
      }
      return project.hasValue( "External" ) && project.booleanValue( "External" ) ? EXTERNAL : INTERNAL;
    }
    if( employee == null || employee.getValue( "Status" ).isNull() ) {
      return employee == null ? MISC : INTERNAL;
    }
    String status = employee.stringValue( "Status" );
    if( "Freelancer".equals( status ) || "External".equals( status ) || "AbstractExternal".equals( status ) ) {
      return EXTERNAL;
    }
    if( "Abstract".equals( status ) ) {
      return MISC;
    }
    return INTERNAL;
  }


  /**
   * The documents of a job in the period for the hours type, loaded once per job.
   */
  private CollectionDocument getJobTimes( Document job, Application application ) {
    String jobKey = job.stringValue( "Job" );
    CollectionDocument result = jobTimes.get( jobKey );
    if( result != null ) {
      return result;
    }
    if( BILLED_HOURS.equals( hoursType ) ) {
      result = new CollectionDocumentImpl( application );
      Query query = Query.create( useAccessControl, "InvoiceLine" );
      query.add( Query.exp( "Source", "=", new Value( job.createDocumentLink() ) ) );
      CollectionDocument lines = application.performQuery( query );
      for( int i = 0; i < lines.getDocumentCount(); i++ ) {
        Document line = lines.getDocument( i );
        Document invoice = readLink( line, "Invoice" );
        if( invoice != null && InvoiceStatus.BILLED.toString().equals( invoice.stringValue( "InvoiceStatus" ) )
            && !invoice.getValue( "InvoiceDate" ).isNull() && inPeriod( invoice.dateValue( "InvoiceDate" ) ) ) {
          result.addDocument( line );
        }
      }
    } else {
      Query query = Query.create( useAccessControl, "TimeTracking" );
      query.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
      if( begin != null ) {
        query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
      }
      if( end != null ) {
        query.add( Query.exp( "Date", "<=", new Value( end ) ) );
      }
      result = application.performQuery( query );
    }
    jobTimes.put( jobKey, result );
    return result;
  }


  private boolean inPeriod( DateTime date ) {
    return ( begin == null || date.compare( begin ) >= 0 ) && ( end == null || date.compare( end ) <= 0 );
  }


  /**
   * Whether a project above the given one (its parent, the parent's parent ...) is selected.
   */
  private static boolean hasSelectedAncestor( Document project, Set<DocumentLink> selected ) {
    Set<DocumentLink> seen = new HashSet<DocumentLink>();
    Document current = new Project( project ).getParent( false );
    while( current != null ) {
      DocumentLink link = current.createDocumentLink();
      if( selected.contains( link ) ) {
        return true;
      }
      // guards against a ParentProject cycle
      if( !seen.add( link ) ) {
        return false;
      }
      current = new Project( current ).getParent( false );
    }
    return false;
  }


  private static void addMembers( Document unit, List<DocumentLink> employeeLinks, Set<DocumentLink> members ) {
    if( !unit.hasValue( "UnitMembers" ) ) {
      return;
    }
    ValueList unitMembers = unit.collectionValue( "UnitMembers" );
    for( Iterator i = unitMembers.iterator(); i.hasNext(); ) {
      DocumentLink member = ( (Value)i.next() ).documentLinkValue();
      if( member != null && members.add( member ) ) {
        employeeLinks.add( member );
      }
    }
  }


  /**
   * The document linked in the field, read without access control; null if none or unreadable.
   */
  private static Document readLink( Document document, String field ) {
    if( !document.hasValue( field ) || document.getValue( field ).isNull() ) {
      return null;
    }
    return load( document.getApplication(), document.documentLinkValue( field ) );
  }


  private static Document load( Application application, DocumentLink link ) {
    if( link == null ) {
      return null;
    }
    link.setAccessControl( false );
    try {
      return application.getDocument( link );
    } catch( AccessException ex ) {
      return null;
    } catch( DatastoreException ex ) {
      application.log( ex );
      return null;
    }
  }

}
