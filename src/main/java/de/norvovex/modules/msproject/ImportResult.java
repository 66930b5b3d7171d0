/*
 * Collects the outcome of one import: a Log of entries, a result document holding four collections
 * of links to the newly created projects, jobs, milestones and project timings, and importOK,
 * which Import clears when a job with tracked time cannot be deleted.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.Log;

public class ImportResult
{
    public Log log;
    
    public Document result;
    
    public boolean importOK = true;
    
    public ImportResult( Application application )
    {
        log = new Log();
        result = new DocumentImpl( application );
        // The four names are added once each to a fresh document, so the duplicate-value exception
        // is caught and left empty.
        try
        {
            result.addValue( "NewProjects", new Value(
                new Collection( application ) ), false );
            result.addValue( "NewJobs", new Value( new Collection( application ) ),
                false );
            result.addValue( "NewMilestones", new Value(
                new Collection( application ) ), false );
            result.addValue( "NewProjectTimings", new Value(
                new Collection( application ) ), false );
        }
        catch( DuplicateValueException ex )
        {
        }
    }
    
    public void newProject( Document project )
    {
        newX( "NewProjects", project );
    }
    
    public void newJob( Document job )
    {
        newX( "NewJobs", job );
    }
    
    public void newMilestone( Document milestone )
    {
        newX( "NewMilestones", milestone );
    }
    
    public void newProjectTiming( Document projectTiming )
    {
        newX( "NewProjectTimings", projectTiming );
    }
    
    /**
     * Appends a link to document to the named collection; what must be one of the four names added
     * in the constructor.
     */
    private void newX( String what, Document document )
    {
        result.collectionValue( what ).add(
            new Value( new DocumentLink( document ) ) );
    }
}
