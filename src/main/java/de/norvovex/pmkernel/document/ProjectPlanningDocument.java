/*
 * Backs a project-planning entry with a stored document. Start, end and time are kept in two
 * forms: absolute values in the model superclass and job-relative values in document fields.
 * ProjectPlanningUtils converts relatives to absolutes when a wrapper is built and after reload,
 * and converts absolutes back to relatives just before save. Edits to the absolute values
 * therefore reach the document only through save. Absolutes are computed only when a job is known.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.SimpleFastIdGenerator;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.ProjectPlanningModel;
import de.norvovex.projectPlanning.util.ProjectPlanningUtils;

import java.awt.Color;

public class ProjectPlanningDocument extends ProjectPlanningModel 
                                     implements DocumentBasedEntity {

    private Document document;
    private Application application;
    private Datastore datastore;
    /**
     * Shared by all instances; supplies the ids given to new documents in the constructor.
     */
    private static final SimpleFastIdGenerator ids = new SimpleFastIdGenerator();
    
    public ProjectPlanningDocument( Datastore datastore ) {
        this.datastore = datastore;
        application = datastore.getApplication(); 
    }
    
    public ProjectPlanningDocument( Document document ) {
        this( document, null );
    }
    
    /**
     * The document is assigned first because setJob writes the Job link into it. A null job keeps
     * whatever link the document already stores.
     */
    public ProjectPlanningDocument( Document document, Job job ) {
    	this.document = document;
    	if ( job != null ) {
    	    setJob( job );
    	}
    	this.application = document.getApplication();
    	this.datastore = document.getDatastore();
    	// documents in state 0 get a freshly generated id
    	if ( document.getState() == 0 ) {
    	    setId( ids.newId() );
    	}
    	// Runs last, after the id and job are in place. With no job, no absolutes are computed.
    	calculateAbsolutes(); 
    }

    
    @Override
    public String getId() {
        // The id is the document's Id field, which find also uses as the lookup key.
        return document.stringValue( "Id" );
    }
    
    
    @Override
    public void setId( String id ) {
        document.setValue( "Id", id );
    }

    
    @Override
    public void setJob( Job job ) {
        super.setJob( job );
        if ( job == null ) {
            document.setValue( "Job", new Value( (byte) 8 ) );
        } else {
            // The job must be a JobDocument; its document supplies the stored link.
            document.setValue( "Job", ((JobDocument) job).getDocument().createDocumentLink() );
        }
    }
   
    @Override
    protected void loadJob() {
        try {
            // Loading through the overridden setJob also rewrites the Job field with a link to the
            // resolved document.
            setJob((Job) DocumentEntityFactory.load( document, "Job" ));
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public double getRelativeStart() {
        return document.doubleValue( "RelativeStart" );
    }

    
    public void setRelativeStart( double start ) {
        document.setValue( "RelativeStart", start );
    }

    
    public double getRelativeEnd() {
        return document.doubleValue( "RelativeEnd" );
    }

    
    public void setRelativeEnd( double end ) {
        document.setValue( "RelativeEnd", end );
    }


	public double getRelativeTime() {
		return document.doubleValue( "RelativeTime" );
	}

	
	public void setRelativeTime( double relativeTime ) {
		document.setValue( "RelativeTime", relativeTime );
	}

	/*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.pmkernel.Entity#getCaption(boolean)
     */
    @Override
    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Entity#find(java.lang.String)
     */
    public Entity find( String id ) {
        // A denied access and a missing document both end in null. A found document is wrapped
        // without a job argument, so its stored job link is kept.
        DocumentLink link = new DocumentLink( datastore.getName(), "ProjectPlanning", Value.create( id ) );
        link.setAccessControl( false );
        try {
            Document document = application.getDocument( link );
            return new ProjectPlanningDocument( document );
        } catch ( AccessException e ) {
            return null;
        } catch ( DataNotFoundException e ) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.document.DocumentBasedEntity#getDocument()
     */
    public Document getDocument() {
        return document;
    }
    
    public void save() throws ApplicationException, DatastoreException {
        // Relative values are recomputed from the current absolute ones first, so the saved fields
        // match the model. Without this step, stale relatives would be stored.
        calculateRelatives();
        document.save( true, false );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.document.DocumentBasedEntity#remove()
     */
    public void remove() throws ApplicationException, DatastoreException {
        try {
            // A denied delete is logged, not thrown.
            document.delete( true, true, ArchiveManagerContainer.DEFAULT );
        } catch ( AccessException ex ) {
            document.getApplication().log( ex );
        }
        
    }

    @Override
    protected ProjectPlanning createProjectPlanning() {
        // Wraps a new ProjectPlanning document from the application with no job, so no absolutes
        // are computed yet.
        return new ProjectPlanningDocument( application.create( "ProjectPlanning" ) );
    }

    public void reload()  throws DatastoreException {
    	document.reload();
    	// super.setJob skips the override, so no link is written. calculateAbsolutes then works
    	// from the reloaded relative fields.
    	super.setJob( null );
    	calculateAbsolutes();
    }
    
    private void calculateAbsolutes() {
    	Job job = getJob();
    	// Without a job there is nothing to convert against, so the absolutes are left as they
    	// were.
    	if ( job != null ) {
    		setStart( ProjectPlanningUtils.absoluteTimepoint( job, getRelativeStart(), true ) );
    		setEnd( ProjectPlanningUtils.absoluteTimepoint( job, getRelativeEnd(), false ) );
    		setTime( ProjectPlanningUtils.absoluteTime( job, getRelativeTime() ) );
    	}
    }

    private void calculateRelatives() {
    	// Unlike calculateAbsolutes, this runs even with no job and passes getJob's result
    	// straight to the utilities.
    	setRelativeStart( ProjectPlanningUtils.relativeTimepoint( getJob(), getStart() ) );
    	setRelativeEnd( ProjectPlanningUtils.relativeTimepoint( getJob(), getEnd() ) );
    	setRelativeTime( ProjectPlanningUtils.relativeTime( getJob(), getTime() ) );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Entity#getStateValue()
     */
    public LocalizedString getStateValue() {
        return document.getStateValue();
    }
    
    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Entity#getStateColor()
     */
    public Color getStateColor() {
        return document.getStateColor();
    }

		public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
			return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
		}
    
}
