/*
 * Creates and saves timing documents that link two plan items, where each side is named by a label
 * that resolves to a job of the projectCreator or, failing that, to a milestone. prepareSave must
 * run before save: it links this let's document to the top project and assigns autonumbers, and
 * save does nothing until that has happened. save then saves side A and side B, and only when both
 * report saved does it create one timing for every pair of their documents, collecting them in
 * allTimings. delete removes those collected timings, and validate writes errors and warnings
 * about the let's document into a message and raises the projectCreator's validity level.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.ProjectTiming;

import java.util.Enumeration;

public class ProjectTimingLet extends BobLet {
    
    
    /**
     * Labels resolved on each use, first as a job and otherwise as a milestone, by getBobA,
     * getBobB and validate.
     */
    protected String  jobA;
    protected String  jobB;
    
    
    /**
     * Set only after every timing pair has been saved, so any later call to save returns at once.
     */
    protected boolean saved            = false;
    
    
    /**
     * Guards prepareSave so the project link and autonumbers are applied once; save is a no-op
     * while this is false.
     */
    protected boolean savePrepared     = false;
    
    
    /**
     * Null until the first save or delete; save replaces it with a fresh collection before
     * creating timings, so after a save that throws it holds only the timings saved before the
     * failure.
     */
    protected CollectionDocument allTimings;
    
    
    
    
    public ProjectTimingLet( ProjectCreator projectCreator, String name, String jobA, String jobB ) {
        super( projectCreator, name );
        
        setJobs( jobA, jobB );
        
    } // ProjectTimingLet
    
    
    
    public void setJobs( String jobA, String jobB ) {
        setJobA( jobA );
        setJobB( jobB );
    } // setJobs
    
    
    
    public void setJobA( String jobA ) {
        this.jobA = jobA;
    } // setJobA
    
    
    
    public void setJobB( String jobB ) {
        this.jobB = jobB;
    } // setJobB
    
    
    
    /**
     * Actions are disabled while the project link is set and autonumbers are assigned; an
     * exception from either step leaves savePrepared false, so a later call repeats the work.
     */
    protected void prepareSave()
        throws Exception {
        
        if( savePrepared )
            return;
        
        ProjectLet projectUtil = projectCreator.getTopProject();
        
        projectCreator.disableActions();
        
        Document project = projectUtil.getDocument();
        
        document.setValue( "Project", new DocumentLink( project ) );
        
        projectCreator.autonumbers( document );
        
        projectCreator.enableActions();
        
        
        savePrepared = true;
        
    } // prepareSave
    
    
    public void save()
        throws Exception {
        
        if( saved )
            return;
        
        if( !savePrepared )
            return;
        
        
        BobLet bobLetA = getBobA();
        
        // Side A is saved before side B, and side B is never touched unless side A reports saved;
        // any let that is not a JobLet is treated as a MilestoneLet when reading its flag.
        bobLetA.save();
        
        if( bobLetA instanceof JobLet ) {
            if( !( (JobLet)bobLetA ).saved )
                return;
        } else {
            if( !( (MilestoneLet)bobLetA ).saved )
                return;
        } // if
        
        
        BobLet bobLetB = getBobB();
        
        bobLetB.save();
        
        if( bobLetB instanceof JobLet ) {
            if( !( (JobLet)bobLetB ).saved )
                return;
        } else {
            if( !( (MilestoneLet)bobLetB ).saved )
                return;
        } // if
        
        
        // A new collection on each run, so timings from an earlier failed attempt are no longer
        // tracked here.
        allTimings = new CollectionDocumentImpl( projectCreator.getApplication(), "" );
        
        
        // A milestone side contributes one link and a job side one link per document, giving
        // outerCounter times innerCounter timings; for example a job with 3 documents against a
        // milestone gives 3 timings, and jobs with 2 and 3 documents give 6.
        int outerCounter = 1;
        
        if( bobLetA instanceof JobLet )
            outerCounter = ( (JobLet)bobLetA ).getDocumentCount();
        
        int innerCounter = 1;
        
        if( bobLetB instanceof JobLet )
            innerCounter = ( (JobLet)bobLetB ).getDocumentCount();
        
        // one timing for every combination of documents on side A and side B
        for( int a = 0; a < outerCounter; a++ )
            for( int b = 0; b < innerCounter; b++ ) {
                
                // create new timing
                
                DocumentLink link1 = null;
                
                if( bobLetA instanceof JobLet )
                    link1 = ( (JobLet)bobLetA ).getDocumentLink( a );
                else
                    link1 = ( (MilestoneLet)bobLetA ).getDocumentLink();
                
                
                DocumentLink link2 = null;
                
                if( bobLetB instanceof JobLet )
                    link2 = ( (JobLet)bobLetB ).getDocumentLink( b );
                else
                    link2 = ( (MilestoneLet)bobLetB ).getDocumentLink();
                
                // Each timing is created from this let's document and then given its own pair of
                // links.
                Document timing = new DocumentImpl( document, true );
                
                timing.setValue( "JobA", link1 );
                timing.setValue( "JobB", link2 );
                
                
                // A failed save is logged and rethrown, so no rights are created, the timing is not
                // collected and saved stays false.
                try { timing.save( true ); } catch( Exception ex ) { projectCreator.getApplication().log( ex ); throw ex; }
                
                
                // Rights are created only after the timing itself has been saved.
                new ProjectTiming( timing ).createRights();
                
                allTimings.addDocument( timing );
                
            } // for
        
        
        // Reached only when every pair was saved without an exception.
        saved = true;
        
        projectCreator.enableActions();
        
    } // save
    
    
    
    /**
     * Deletes the collected timings with actions disabled, skipping any whose state is 0; a
     * failing delete is logged and the loop goes on to the next timing, and the collection is then
     * replaced by an empty one so a second call deletes nothing.
     */
    public void delete() {
        projectCreator.disableActions();
        
        if( allTimings != null ) {
            for( int i = 0; i < allTimings.getDocumentCount(); i++ ) {
                try {
                    if( allTimings.getDocument( i ).getState() != 0 )
                            allTimings.getDocument( i ).delete( false, true );
                    } catch ( Exception ex ) {
                    projectCreator.getApplication().log( ex );
                    }
            }
        }
        
        allTimings = new CollectionDocumentImpl( projectCreator.getApplication(), "" );
        
        projectCreator.enableActions();
        
    } // delete
    
    
    
    /**
     * The job lookup wins when a label names both a job and a milestone; otherwise the result of
     * the milestone lookup is returned as is.
     */
    public BobLet getBobA() {
        
        if( projectCreator.getJob( jobA ) != null )
            return projectCreator.getJob( jobA );
        else
            return projectCreator.getMilestone( jobA );
        
    } // getBobA
    
    
    
    public BobLet getBobB() {
        
        if( projectCreator.getJob( jobB ) != null )
            return projectCreator.getJob( jobB );
        else
            return projectCreator.getMilestone( jobB );
        
    } // getBobB
    
    
    
    public void validate( ItemString message ) {
        
        document.validate();
        
        DocumentValidity documentValidity = document.getValidity();
        
        // Without validity information no messages are added and the projectCreator's validity is
        // left unchanged.
        if( documentValidity == null ) {
            return;
        }
        
        
        String name = null;
        
        // Any exception while resolving the two sides, such as a label that names neither a job
        // nor a milestone, adds an error naming both labels, sets validity 2 and skips the field
        // checks.
        try {
            
            Document documentA = null;
            
            if( projectCreator.getJob( jobA ) != null )
                documentA = projectCreator.getJob( jobA ).getDocument();
            else
                documentA = projectCreator.getMilestone( jobA ).getDocument();
            
            Document documentB = null;
            
            if( projectCreator.getJob( jobB ) != null )
                documentB = projectCreator.getJob( jobB ).getDocument();
            else
                documentB = projectCreator.getMilestone( jobB ).getDocument();
            
            
            // The timing is named by both descriptions, for example "Design - Review", and that
            // name is used in every field message below.
            name = new StringBuffer().append( documentA.stringValue( "Description" ) )
                    .append( " - " )
                    .append( documentB.stringValue( "Description" ) )
                    .toString();
            
        } catch( Exception ex ) {
            
            message.add( new StringBuffer()
                    .append( "ProjectTiming: " )
                    .append( projectCreator.getApplication().getCaption( "Error", "Error" ) )
                    .append( ": " )
                    .append( projectCreator.getApplication().getCaption( "ProjectCreator", "Either label" ) )
                    .append( " " )
                    .append( jobA )
                    .append( " " )
                    .append( projectCreator.getApplication().getCaption( "ProjectCreator", "or" ) )
                    .append( " " )
                    .append( jobB )
                    .append( " " )
                    .append( projectCreator.getApplication().getCaption( "ProjectCreator", "were not defined in template" ) )
                    .toString() );
            
            projectCreator.setValidity( (byte)2 );
            
            return;
        }
        
        Enumeration fields = documentValidity.invalidFields();
        
        if( fields != null ) {
            
            while( fields.hasMoreElements() ) {
                String fieldname = (String)fields.nextElement();
                
                // JobA, JobB and Project are skipped because save and prepareSave fill them later.
                if( !fieldname.equals( "JobA" )
                        && !fieldname.equals( "JobB" )
                        && !fieldname.equals( "Project" ) ) {
                    
                    byte validityLevel = documentValidity.getValidity( fieldname );
                    
                    // Level 2 is reported as an error and always sets the projectCreator's
                    // validity to 2.
                    if( validityLevel == 2 ) {
                        
                        message.add( new StringBuffer()
                                .append( "ProjectTiming: " )
                                .append( projectCreator.getApplication().getCaption( "Error", "Error" ) )
                                .append( ": " )
                                .append( projectCreator.getApplication().getCaption( "Document", fieldname ) )
                                .append( " " )
                                .append( projectCreator.getApplication().getCaption( "ProjectCreator", "at timing" ) )
                                .append( " " )
                                .append( name ).toString() );
                        
                        projectCreator.setValidity( (byte)2 );
                        
                    } // if invalid
                    
                    
                    // Level 1 is reported as a warning and raises validity to 1 only from 0, so an
                    // error level already recorded is not lowered.
                    if( validityLevel == 1 ) {
                        
                        message.add( new StringBuffer()
                                .append( "ProjectTiming: " )
                                .append( projectCreator.getApplication().getCaption( "Error", "Warning" ) )
                                .append( " " )
                                .append( projectCreator.getApplication().getCaption( "Document", fieldname ) )
                                .append( " " )
                                .append( projectCreator.getApplication().getCaption( "ProjectCreator", "at timing" ) )
                                .append( " " )
                                .append( name ).toString() );
                        
                        if( projectCreator._getValidity() == 0 )
                            projectCreator.setValidity( (byte)1 );
                    } // if warnings
                    
                } // if skip field
                
            } // while field
        } // if fields != null
        
    } // validate
    
    
    
    
    public String getDocumentType() {
        return "ProjectTiming";
    }
    
    
    
} // ProjectTimingLet
