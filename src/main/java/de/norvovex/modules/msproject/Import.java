/*
 * Synchronises an existing project tree with a list of imported MSProject records, turning them
 * into project, job, milestone and project-timing documents. start walks the records in order,
 * creating documents whose MSProjectId has no match and updating those whose fields differ. A
 * second pass, run once every job exists, turns job predecessors into timings. Later passes delete
 * timings, jobs, milestones and projects that no record still matches. The per-field routine
 * update both compares and writes, and equal reuses it as a pure comparison, so the same field
 * list drives change detection, logging and assignment.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.Log;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class Import implements MSProjectDefinitions
{
    private Application application;
    
    private Records records;
    
    private MSProject msProject;
    
    /**
     * Read once in the constructor and false when the config document lacks the value; when true a
     * job's resource becomes an Employee link, otherwise an Occupation link.
     */
    private boolean ressourcesAreEmployes = false;
    
    /**
     * Supplies the default occupation for new jobs and the fallbacks used by getOccupation and
     * getEmployee.
     */
    private Projectile projectile;
    
    /**
     * Root of the existing tree; it and everything below it are matched against the records and
     * may be updated or deleted.
     */
    private Document topProject;
    
    private Config config;
    
    public Import( Application application, MSProject msProject, Records records, Document topProject )
    {
        this.application = application;
        this.msProject = msProject;
        this.records = records;
        this.topProject = topProject;
        
        projectile = (Projectile) application.getData( "Projectile" );
        
        config = msProject.getConfig();
        
        // The default is only overwritten when the config document actually holds the flag.
        if( config.getDocument().hasValue( "MSProjectResourcesAreEmployees" ) )
        {
            ressourcesAreEmployes = config.getDocument().booleanValue( "MSProjectResourcesAreEmployees" );
        }
    }
    
    /**
     * Runs the whole import and returns the log, links to new documents and the importOK flag. The
     * records must be non-empty and start with a project, otherwise one entry is logged and
     * nothing is touched. With testOnly, differences and planned creations and deletions are
     * logged, but nothing is saved or deleted.
     */
    public ImportResult start( boolean testOnly ) throws DatastoreException,
        AccessException,
        ApplicationException
    {
        ImportResult importResult = new ImportResult( application );
        
        // Null or empty input ends the run at once, with importOK still true.
        if( (records == null) || (records.size() == 0) )
        {
            importResult.log.log( (byte) 2, new LocalizedString( "MSProject",
                "No records" ) );
            return importResult;
        }
        
        // top record needs to be a project
        //
        Record topRecord = records.get( 0 );
        if( !topRecord.isProject() )
        {
            importResult.log.log( (byte) 2, new LocalizedString( "MSProject",
                "Top record is not a project", topRecord.toString() ) );
            return importResult;
        }
        
        // record existing projects and jobs for later processing
        //
        Project projectUtil = new Project( topProject );
        CollectionDocument projects = projectUtil.getSubprojects( true, false );
        // The top project is added so that record 0 can match it by MSProjectId and so that it
        // takes part in the project deletion pass.
        projects.addDocument( topProject, (byte) 1 );
        
        CollectionDocument jobs = projectUtil.getJobs( true, false );
        CollectionDocument milestones = projectUtil.getMilestones( true, false );
        
        // Every timing touching an existing job; a timing between two existing jobs is collected
        // once for each of them, so it appears twice.
        CollectionDocument timings = getTimings( jobs );
        // Filled by the timing pass with each timing a predecessor still justifies, keyed JobA +
        // newline + JobB; timings missing here are deleted at the end.
        Hashtable timingsById = new Hashtable();
        
        // jobs and projects newly created from MSProject
        //
        Hashtable newJobs = new Hashtable();
        Hashtable newProjects = new Hashtable();
        
        // create/modify/check projects and jobs
        //
        for( int i = 0; i < records.size(); i++ )
        {
            Record record = records.get( i );
            Record parentRecord = records.getParent( i );
            
            DocumentLink parentLink = null;
            
            // Record 0 keeps the top project's own ParentProject, so the import never moves the
            // root.
            if( i == 0 )
            {
                parentLink = topProject.documentLinkValue( "ParentProject" );
            }
            else
            {
                if( parentRecord != null )
                {
                    // A parent first created in this run is only found if its record came at an
                    // earlier index, because newProjects is filled as the loop goes.
                    Document parentProject = findOne( projects,
                        parentRecord.getId() );
                    if( parentProject == null )
                    {
                        parentProject = (Document) newProjects.get( parentRecord.getId() );
                    }
                    parentLink = new DocumentLink( parentProject );
                }
            }
            
            if( record.isProject() )
            {
                Document project = findOne( projects, record.getId() );
                if( project == null )
                {
                    // a new project has to be created
                    //
                    project = application.createDocument( "Project" );
                    // Called with testOnly false and no log, so every field is written and no
                    // change entries are logged for a brand-new document.
                    update( record, project, parentLink, false, null );
                    importResult.newProject( project );
                    if( !testOnly )
                    {
                        // In test mode the new project is still built in memory, reported and put
                        // into newProjects, so child records can link to it.
                        project.save( true );
                    }
                    newProjects.put( record.getId(), project );
                    
                    String[] icons = {"new_i1_16.gif","project_i1_16.gif"};
                    
                    importResult.log.log( (byte) 0, new LocalizedString(
                        "MSProject", "Create project '$0'", record.getName() ),
                        icons );
                    
                }
                else
                {
                    // check whether the project should be updated
                    //
                    if( !equal( record, project, parentLink, (testOnly ? importResult.log : null) )
                        && !testOnly )
                    {
                        update( record, project, parentLink, false, importResult.log );
                        project.save( true );
                    }
                }
            }
            else if( record.isJob() )
            {
                record.getRessourceName();
                
                // Jobs match on both task id and resource id, so one task with several resources
                // maps to several job documents.
                Document job = findJob( jobs, null, record.getId(),
                    record.getRessourceId() );
                if( job == null )
                {
                    // a new job has to be created
                    //
                    job = application.createDocument( "Job" );
                    // The default occupation is set first; update overwrites Occupation only when
                    // resources are not employees.
                    job.setValue( "Occupation", projectile.getDefaultOccupation() );
                    update( record, job, parentLink, false, null );
                    importResult.newJob( job );
                    if( !testOnly )
                    {
                        job.save( true );
                    }
                    
                    String documentCaption = job.toString();
                    DocumentLink employeeLink = job.documentLinkValue( "Employee" );
                    if( employeeLink != null )
                    {
                        documentCaption += " ["
                            + application.getCaption( employeeLink, false ) + "]";
                    }
                    // Registered so that the timing pass can resolve predecessors that point to
                    // jobs created in this run.
                    newJobs.put( job.stringValue( "Job" ), job );
                    
                    String[] icons = {"new_i1_16.gif","job_i1_16.gif"};
                    
                    importResult.log.log( (byte) 0, new LocalizedString(
                        "MSProject", "Create job '$0'", documentCaption ),
                        icons );
                    
                }
                else
                {
                    // check whether the job should be updated
                    //
                    if( !equal( record, job, parentLink, (testOnly ? importResult.log : null) )
                        && !testOnly )
                    {
                        update( record, job, parentLink, false, importResult.log );
                        job.save( true );
                    }
                }
            }
            else if( record.isMilestone() )
            {
                // Milestones match on MSProjectId alone.
                Document milestone = findOne( milestones, record.getId() );
                if( milestone == null )
                {
                    // a new milestone has to be created
                    //
                    if( !testOnly )
                    {
                        milestone = application.createDocument( "Milestone" );
                        milestone.setValue( "Project", parentLink );
                        update( record, milestone, parentLink, false, null );
                        milestone.save( true );
                        importResult.newMilestone( milestone );
                    }
                    
                    String[] icons = {"new_i1_16.gif","milestone_i1_16.gif"};
                    
                    importResult.log.log( (byte) 0, new LocalizedString(
                        "MSProject", "Create milestone '$0'", record.getName() ),
                        icons );
                    
                }
                else
                {
                    // check whether the milestone should be updated
                    //
                    if( !equal( record, milestone, parentLink, (testOnly ? importResult.log : null) )
                        && !testOnly )
                    {
                        update( record, milestone, parentLink, false,
                            importResult.log );
                        milestone.save( true );
                    }
                }
            }
        }
        
        // create/modify/check project timings (after all projects and jobs are created!)
        //
        for( int i = 0; i < records.size(); i++ )
        {
            Record record = records.get( i );
            
            if( record.isJob() )
            {
                // find my job document
                //
                record.getRessourceName();
                // Passing newJobs lets the lookup also see jobs created in the first pass,
                // including the unsaved ones built in test mode.
                Document job = findJob( jobs, newJobs, record.getId(),
                    record.getRessourceId() );
                
                // check my predecesscors
                //
                Vector predecessors = record.getPredecessors();
                for( int p = 0; (predecessors != null && p < predecessors.size()); p++ )
                {
                    String token = (String) predecessors.get( p );
                    // EndStart is default
                    //
                    String order = "EndStart";
                    // Codes are checked case-insensitively in the order EE, AE, EA, AA, and the
                    // token is cut at the code; for example "12ea" gives EndStart with id "12",
                    // "5AA" gives StartStart with id "5", and "7" without a code stays "7" with
                    // EndStart.
                    if( token.toUpperCase()
                        .indexOf( "EE" ) != -1 )
                    {
                        order = "EndEnd";
                        token = token.substring( 0,
                            token.toUpperCase().indexOf( "EE" ) );
                    }
                    else if( token.toUpperCase()
                        .indexOf( "AE" ) != -1 )
                    {
                        order = "StartEnd";
                        token = token.substring( 0,
                            token.toUpperCase().indexOf( "AE" ) );
                    }
                    else if( token.toUpperCase()
                        .indexOf( "EA" ) != -1 )
                    {
                        order = "EndStart";
                        token = token.substring( 0,
                            token.toUpperCase().indexOf( "EA" ) );
                    }
                    else if( token.toUpperCase()
                        .indexOf( "AA" ) != -1 )
                    {
                        order = "StartStart";
                        token = token.substring( 0,
                            token.toUpperCase().indexOf( "AA" ) );
                    }
                    // A null resource id matches every job of the predecessor task, so each of its
                    // resource jobs gets its own timing to this job.
                    Vector predecessorJobs = findJobs( jobs, newJobs, token,
                        null );
                    for( int j = 0; j < predecessorJobs.size(); j++)
                    {
                        Document jobA = (Document) predecessorJobs.get( j);
                        
                        // is there a timing for these two jobs ?
                        //
                        Document timing = findOne( timings,
                            (new DocumentLink( jobA )) + "\n"
                                + (new DocumentLink( job)) );
                        if( timing == null )
                        {
                            // a new timing has to be created
                            //
                            if( !testOnly )
                            {
                                timing = application.createDocument( "ProjectTiming" );
                                timing.setValue( "JobA", new DocumentLink( jobA ) );
                                timing.setValue( "JobB", new DocumentLink( job ) );
                                timing.setValue( "ProjectOrder", order );
                                timing.save( true );
                                importResult.newProjectTiming( timing );
                            }
                            
                            importResult.log.log( (byte) 0, new LocalizedString(
                                "MSProject", "Create project timing '$0'",
                                jobA.stringValue( "Description" ) + " - "
                                    + record.getName() ) );
                        }
                        else
                        {
                            // check whether the timing should be updated
                            //
                            timingsById.put(
                                timing.stringValue( "JobA" ) + "\n"
                                    + timing.stringValue( "JobB" ), timing );
                            
                            String existingOrder = timing.stringValue( "ProjectOrder" );
                            if( !existingOrder.equals( order ) )
                            {
                                // The field-level update logs the old and new order and only
                                // writes it when testOnly is false.
                                update( "ProjectOrder", timing, new Value(
                                    order ), testOnly, importResult.log );
                                if( !testOnly )
                                {
                                    timing.save( true );
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // now delete superfluous timings
        //
        HashSet deletedTimings = new HashSet();
        
        // Every collected timing that no predecessor confirmed in this run is removed.
        for( int i = 0; i < timings.getDocumentCount(); i++ )
        {
            Document timing = timings.getDocument( i );
            
            String id = timing.stringValue( "JobA" ) + "\n"
                + timing.stringValue( "JobB" );
            if( (timingsById.get( id ) == null) && !deletedTimings.contains( id ) )
            {
                if( !testOnly )
                {
                    timing.delete( true, true );
                }
                
                deletedTimings.add( id );
                
                String[] icons = {"delete_i1_16.gif","timing_i1_16.gif"};
                
                importResult.log.log( (byte) 0, new LocalizedString(
                    "MSProject", "Delete project timing '$0'",
                    timing.toString() ), icons );
            }
        }
        
        // now delete superfluous jobs
        //
        for( int i = 0; i < jobs.getDocumentCount(); i++ )
        {
            Document job = jobs.getDocument( i );
            
            Vector jobsForId = records.getByRessourceId(
                (byte) 1, job.stringValue( "MSProjectRessourceId" ) );
            
            boolean found = false;
            for( int j = 0; j < jobsForId.size(); j++ )
            {
                Record currentJob = (Record) jobsForId.get( j );
                if( equals( job, currentJob.getId(), currentJob.getRessourceId() ) )
                {
                    found = true;
                    break;
                }
            }
            
            String documentCaption = job.toString();
            if( !found )
            {
                // Jobs with tracked time are kept; importOK becomes false and an entry asks for
                // manual deletion, while the remaining deletions still run.
                if( new Job( job ).getTimeTrackings()
                    .getDocumentCount() > 0 )
                {
                    importResult.importOK = false;
                    importResult.log.log(
                        (byte) 2,
                        new LocalizedString(
                            "MSProject",
                            "Cannot delete job '$0' because it has tracked time. Please delete the job manually first.",
                            documentCaption ) );
                }
                else
                {
                    if( !testOnly )
                    {
                        job.delete( true, true );
                    }
                    
                    // The caption is built from the in-memory document, so it still works after
                    // the delete.
                    DocumentLink employeeLink = job.documentLinkValue( "Employee" );
                    if( employeeLink != null )
                    {
                        documentCaption += " ["
                            + application.getCaption( employeeLink, false )
                            + "]";
                    }
                    
                    String[] icons = {"delete_i1_16.gif","job_i1_16.gif"};
                    
                    importResult.log.log( (byte) 0, new LocalizedString(
                        "MSProject", "Delete job '$0'",
                        documentCaption ), icons );
                    
                }
            }
        }
        
        // now delete superfluous milestones
        //
        for( int i = 0; i < milestones.getDocumentCount(); i++ )
        {
            Document milestone = milestones.getDocument( i );
            
            Vector milestonesForId = records.getById(
                (byte) 2, milestone.stringValue( "MSProjectId" ) );
            
            if( milestonesForId.size() == 0 )
            {
                if( !testOnly )
                {
                    milestone.delete( true, true );
                }
                
                String[] icons = {"delete_i1_16.gif","milestone_i1_16.gif"};
                
                importResult.log.log( (byte) 0, new LocalizedString(
                    "MSProject", "Delete milestone '$0'",
                    milestone.toString() ), icons );
                
            }
        }
        
        // now delete superfluous projects
        //
        for( int i = 0; i < projects.getDocumentCount(); i++ )
        {
            Document project = projects.getDocument( i );
            
            Vector projectsForId = records.getById( (byte) 0,
                project.stringValue( "MSProjectId" ) );
            
            if( projectsForId.size() == 0 )
            {
                if( !testOnly )
                {
                    project.delete( false, true );
                }
                
                String[] icons = {"delete_i1_16.gif","project_i1_16.gif"};
                
                importResult.log.log( (byte) 0, new LocalizedString(
                    "MSProject", "Delete project '$0'",
                    project.toString() ), icons );
                
            }
        }
        
        return importResult;
        
    }
    
    /**
     * Returns the first match, or null; find itself returns null rather than an empty Vector when
     * nothing matches.
     */
    private Document findOne( CollectionDocument documents, String id )
    {
        Vector result = find( documents, id );
        if( (result != null) && (result.size() > 0) )
        {
            return (Document) result.get( 0 );
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Linear scan. A timing's id is JobA + newline + JobB, and every other type uses MSProjectId;
     * documents without an id never match.
     */
    private Vector find( CollectionDocument documents, String id )
    {
        Vector result = null;
        
        for( int i = 0; i < documents.getDocumentCount(); i++ )
        {
            Document document = documents.getDocument( i );
            
            String currentId = null;
            
            if( document.getType().equals( "ProjectTiming" ) )
            {
                currentId = document.stringValue( "JobA" ) + "\n"
                    + document.stringValue( "JobB" );
            }
            else
            {
                currentId = document.stringValue( "MSProjectId" );
            }
            
            if( (currentId != null) && currentId.equals( id ) )
            {
                if( result == null )
                {
                    result = new Vector();
                }
                
                result.add( document );
            }
        }
        
        return result;
    }
    
    /**
     * Checks existing jobs first, then newJobs if it is given, and returns the first match. The
     * first pass passes null, so it sees only existing jobs.
     */
    private Document findJob( CollectionDocument documents, Hashtable newJobs,
        String id, String ressourceId )
    {
        for( int i = 0; i < documents.getDocumentCount(); i++ )
        {
            Document job = documents.getDocument( i );
            if( equals( job, id, ressourceId ) )
            {
                return job;
            }
        }
        
        if( newJobs != null )
        {
            Enumeration i = newJobs.elements();
            while( i.hasMoreElements() )
            {
                Document job = (Document) i.nextElement();
                if( equals( job, id, ressourceId ) )
                {
                    return job;
                }
            }
        }
        return null;
    }
    
    /**
     * Like findJob but collects every match; it returns an empty Vector, never null, when nothing
     * matches.
     */
    private Vector findJobs( CollectionDocument documents, Hashtable newJobs,
        String id, String ressourceId )
    {
        Vector result = new Vector();
        
        for( int i = 0; i < documents.getDocumentCount(); i++ )
        {
            Document job = documents.getDocument( i );
            if( equals( job, id, ressourceId ) )
            {
                result.add( job );
            }
        }
        
        if( newJobs != null )
        {
            Enumeration i = newJobs.elements();
            while( i.hasMoreElements() )
            {
                Document job = (Document) i.nextElement();
                if( equals( job, id, ressourceId ) )
                {
                    result.add( job );
                }
            }
        }
        return result;
    }
    
    /**
     * Matching rule for jobs: MSProjectId must equal id, and a null ressourceId accepts any
     * resource. For example, a job with MSProjectId "7" and resource "3" matches ("7", null) and
     * ("7", "3") but not ("7", "4").
     */
    private boolean equals( Document job, String id, String ressourceId )
    {
        if( (job.stringValue( "MSProjectId" ) != null)
            && job.stringValue( "MSProjectId" ).equals( id ) )
        {
            if( ressourceId == null )
            {
                return true;
            }
            return (job.stringValue( "MSProjectRessourceId" ) != null)
                && job.stringValue( "MSProjectRessourceId" ).equals( ressourceId );
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Pure comparison: passing testOnly true to update stops every write, and the result is true
     * only when all mapped fields already match; any differences go to log.
     */
    private boolean equal( Record record, Document document,
        DocumentLink parent, Log log )
    {
        return update( record, document, parent, true, log );
    }
    
    /**
     * Maps one record onto its document's fields by record kind. The &= always evaluates the right
     * side, so every field is compared, and logged or written, even after the first difference.
     * Returns true when nothing differed.
     */
    private boolean update( Record record, Document document,
        DocumentLink parent, boolean testOnly, Log log )
    {
        boolean equal = true;
        
        // Fields passed with noLog, such as ids, durations, share and sort index, are still
        // compared and written but produce no change entries.
        Log noLog = null;
        
        if( record.isProject() )
        {
            equal &= update( "ParentProject", document, new Value( parent ),
                testOnly, log );
            equal &= update( "Description", document,
                new Value( record.getName() ), testOnly, log );
            equal &= update( "ProjectBeginDatePlanning", document, new Value(
                record.getStart() ), testOnly, log );
            equal &= update( "ProjectEndDatePlanning", document, new Value(
                record.getEnd() ), testOnly, log );
            equal &= update( "ProjectTimePlanning", document, new Value(
                record.getWork() ), testOnly, noLog );
            equal &= update( "MSProjectId", document, new Value(
                record.getId() ), testOnly, noLog );
            equal &= update( "MSProjectDuration", document, new Value(
                record.getDuration() ), testOnly, noLog );
            equal &= update( "SortIndex", document, new Value(
                record.getSortIndex() ), testOnly, noLog );
        }
        else if( record.isJob() )
        {
            equal &= update( "Project", document, new Value( parent ),
                testOnly, log );
            equal &= update( "Description", document,
                new Value( record.getName() ), testOnly, log );
            equal &= update( "BeginDatePlanning", document, new Value(
                record.getStart() ), testOnly, log );
            equal &= update( "EndDatePlanning", document, new Value(
                record.getEnd() ), testOnly, log );
            equal &= update( "EstimatedTime", document, new Value(
                record.getWork() ), testOnly, log );
            
            // The config maps the MSProject resource name to an internal employee or occupation
            // name, depending on the flag.
            String ressourceName = config.ressource2internal( record.getRessourceName(),
                ressourcesAreEmployes );
            if( ressourcesAreEmployes )
            {
                // Names that cannot be resolved fall back inside getEmployee or getOccupation
                // instead of producing an empty link.
                equal &= update( "Employee", document, new Value(
                    getEmployee( ressourceName ) ), testOnly, log );
            }
            else
            {
                equal &= update( "Occupation", document, new Value(
                    getOccupation( ressourceName ) ), testOnly, log );
            }
            equal &= update( "MSProjectId", document, new Value(
                record.getId() ), testOnly, noLog );
            equal &= update( "MSProjectRessourceId", document, new Value(
                record.getRessourceId() ), testOnly, noLog );
            equal &= update( "MSProjectDuration", document, new Value(
                record.getDuration() ), testOnly, noLog );
            equal &= update( "MSProjectShare", document, new Value(
                record.getShare() ), testOnly, noLog );
            equal &= update( "SortIndex", document, new Value(
                record.getSortIndex() ), testOnly, noLog );
        }
        else if( record.isMilestone() )
        {
            equal &= update( "Project", document, new Value( parent ),
                testOnly, log );
            equal &= update( "Description", document,
                new Value( record.getName() ), testOnly, log );
            equal &= update( "Date", document, new Value( record.getStart() ),
                testOnly, log );
            equal &= update( "MSProjectId", document, new Value(
                record.getId() ), testOnly, noLog );
            equal &= update( "SortIndex", document, new Value(
                record.getSortIndex() ), testOnly, noLog );
        }
        
        return equal;
    }
    
    /**
     * Compares one field with newValue; two nulls count as equal. On a difference it logs an entry
     * if log is given, writes the value unless testOnly, and returns false.
     */
    private boolean update( String fieldName, Document document,
        Value newValue, boolean testOnly, Log log )
    {
        boolean isNull1 = document.getValue( fieldName ).isNull();
        boolean isNull2 = newValue.isNull();
        
        boolean equal = true;
         
        // Planned hours are rounded to two decimals before comparing, so 7.499 and 7.5 both become
        // 7.50 and count as equal; when both sides are non-null both are rounded.
        if( (document.getType().equals( "Project" ) && fieldName.equals(
            "ProjectTimePlanning" ))
            || (document.getType().equals( "Job" ) && fieldName.equals(
                "EstimatedTime" )) )
        {
            if( !isNull1 )
            {
                // round to 2 digits after the decimal point
                //
                newValue.round( 2 );
            }
            
            if( !isNull2 )
            {
                document.getValue( fieldName ).round( 2 );
            }
        }
        
        // A difference means that exactly one side is null, or that both are set and not equal.
        if( (isNull1 && !isNull2)
            || (!isNull1 && isNull2)
            || (!isNull1 && !isNull2 && !document.getValue( fieldName )
                .equals( newValue )) )
        {
            equal = false;
        }
        
        if( equal )
        {
            return true;
        }
        
        if( log != null )
        {
            String caption1 = "" + document.getValue( fieldName );
            if( !document.getValue( fieldName ).isNull() )
            {
                // type 8: document link, type 5: date/time
                if( document.getValue( fieldName ).getType() == 8 )
                {
                    caption1 = "\""
                        + application.getCaption( document.documentLinkValue(
                            fieldName ) ) + "\"";
                }
                else if( document.getValue( fieldName ).getType() == 5 )
                {
                    caption1 = document.dateTimeValue( fieldName )
                        .getDateString();
                }
            }
            String caption2 = "" + newValue;
            if( !newValue.isNull() )
            {
                if( newValue.getType() == 8 )
                {
                    caption2 = "\""
                        + application.getCaption( newValue.documentLinkValue() )
                        + "\"";
                }
                else if( newValue.getType() == 5 )
                {
                    caption2 = newValue.dateTimeValue().getDateString();
                }
            }
            
            // Job captions get the employee in brackets, matching the create and delete entries in
            // start.
            String documentCaption = document.toString();
            if( document.getType().equals( "Job" ) )
            {
                DocumentLink employeeLink = document.documentLinkValue( "Employee" );
                if( employeeLink != null )
                {
                    documentCaption += " ["
                        + application.getCaption( employeeLink, false ) + "]";
                }
            }
            
            String[] icons = new String[2];
            icons[0] = "editmode_i1_16.gif";
            if( document.getType().equals( "Project" ) )
            {
                icons[1] = "project_i1_16.gif";
            }
            else if( document.getType().equals( "Job" ) )
            {
                icons[1] = "job_i1_16.gif";
            }
            else if( document.getType().equals( "Milestone" ) )
            {
                icons[1] = "milestone_i1_16.gif";
            }
            else if( document.getType().equals( "ProjectTiming" ) )
            {
                icons[1] = "timing_i1_16.gif";
            }
            
            // Produces an entry such as "Job X [Employee] / Field : old > new".
            log.log( (byte) 0,
                new LocalizedString("MSProject",
                "Change: '$0'", documentCaption + " / "
                + application.getCaption( "Document", fieldName ) + " : "
                + caption1 + " > " + caption2 ), icons );
            
        }
        
        if( !testOnly )
        {
            document.setValue( fieldName, newValue );
        }
        
        return false;
    }
    
    /**
     * Looks up the Occupation in the Default store keyed by name; a missing or failing lookup is
     * logged, and the default occupation is returned when the link resolves to no document.
     */
    public DocumentLink getOccupation( String name )
    {
        DocumentLink occupationLink = new DocumentLink( ".", "Default",
            "Occupation", new Value( name ) );
        
        try
        {
            application.getDocument( occupationLink );
        }
        catch( DataNotFoundException ex )
        {
            application.log( "Cannot find occupation '" + name
                + "' on import from MSProject." );
        }
        catch( Exception ex )
        {
            application.log( ex );
        }
        
        if( occupationLink.getDocument() == null )
        {
            return projectile.getDefaultOccupation();
        }
        else
        {
            return occupationLink;
        }
    }
    
    /**
     * Same lookup for Employee; when nothing is found it falls back to a link to the current user.
     */
    public DocumentLink getEmployee( String name )
    {
        DocumentLink employeeLink = new DocumentLink( ".", "Default",
            "Employee", new Value( name ) );
        
        try
        {
            application.getDocument( employeeLink );
        }
        catch( DataNotFoundException ex )
        {
            application.log( "Cannot find employee '" + name
                + "' on import from MSProject." );
        }
        catch( Exception ex )
        {
            application.log( ex );
        }
        
        if( employeeLink.getDocument() == null )
        {
            return new DocumentLink( projectile.getUser() );
        }
        else
        {
            return employeeLink;
        }
    }
    
    /**
     * Runs one query per job for timings where it is JobA or JobB, with access control off so that
     * timings are found regardless of the user's rights.
     */
    private CollectionDocument getTimings( CollectionDocument jobs )
    {
        CollectionDocument timings = new CollectionDocumentImpl(
            jobs.getApplication(), "Timings" );
        
        for( int i = 0; i < jobs.getDocumentCount(); i++ )
        {
            Document job = jobs.getDocument( i );
            
            Query query = new Query();
            query.setAccessControl( false );
            query.setType( "ProjectTiming" );
            query.add( Query.or( Query.exp( "JobA", "=", new Value(
                new DocumentLink( job ) ) ), Query.exp( "JobB", "=", new Value(
                new DocumentLink( job ) ) ) ) );
            CollectionDocument result = job.getDatastore().query( query );
            
            for( int t = 0; t < result.getDocumentCount(); t++ )
            {
                result.getDocument( t );
                timings.addDocument( result.getDocument( t ) );
            }
        }
        
        return timings;
    }
}
