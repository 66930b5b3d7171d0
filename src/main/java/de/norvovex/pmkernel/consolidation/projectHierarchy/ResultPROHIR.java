/*
 * Builds an in-memory project tree from Project documents and answers subtree queries against it.
 * iterate records each project with its parent id, indexes it by its Project field value and
 * caches its caption in the document pool. The getSubProjects overloads walk the recorded parent
 * ids downward from one or more top projects, optionally filtering by access rights. All queries
 * read the maps filled during iteration, so they only see projects iterated before the call.
 */
package de.norvovex.pmkernel.consolidation.projectHierarchy;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.cache.DocumentPool;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ResultPROHIR extends AbstractResult {

    
    
    /**
     * Maps every iterated project to its parent's id, or to null for a project without a
     * ParentProject link. The child search scans this map.
     */
    private Map < Project, String > projects = new HashMap < Project, String >();
    
    /**
     * Index by the document's Project field value, used by getProject and getTopProject.
     */
    private Map < String, Project > projectsById = new HashMap < String, Project >();
    
    protected DocumentPool documentPool;
    
    protected String language;
    
    
    
    public ResultPROHIR( DocumentPool documentPool, String language ) {
        this.documentPool = documentPool;
        this.language = language;
    }

    

    
    public void finish() {
    }

    
    
    
    public void iterate( Document document ) {
        DocumentLink parentLink = document.documentLinkValue( "ParentProject" );
        String parentId = null;
        if ( parentLink != null ) {
            // Only the first key of the parent link is taken as the parent id. It is later
            // compared with Project.getId of candidate parents.
            parentId = parentLink.getKey( 0 );
        }
        Project project = new ProjectDocument( document );
        projects.put( project, parentId );
        projectsById.put( document.stringValue( "Project" ), project );
        
        documentPool.putCaption( 
            document.getClientId(), 
            language,
            document.createDocumentLink(),
            document.getDisplayName( false ) ); 
    }
    
    

    
    public String toString() {
        return projects.toString();
    }
    
    

    
    /**
     * Collects the subtree below one project into a set. The top project itself is included only
     * when includeTopProject is true; every descendant found by the recursive walk follows. For
     * example, with A recorded as parent of B and B as parent of C, a call for A with
     * includeTopProject false returns B and C. The access manager and settings come from the top
     * project's application.
     */
    public Collection getSubProjects( ProjectDocument topProject, boolean includeTopProject, boolean accessControl ) {
        Set < Project > result = new HashSet < Project >();
        Application application = topProject.getDocument().getApplication();
        AccessManager accessManager = application.getAccessManager();
        if ( includeTopProject ) {
            add( accessManager, application, result, topProject, accessControl );
        }
        getSubProjects( accessManager, application, topProject, result, accessControl );
        return result;
    }
    

    
    private void add( 
            AccessManager accessManager, 
            Application application, 
            Collection < Project > projects,
            ProjectDocument project,
            boolean accessControl ) {
        // With accessControl, a project is kept when the application has access control off or
        // hasAtLeast passes with 1. Without it, every project is kept.
        if ( accessControl ) {
            if ( !application.accessControl()
                    || ( accessManager.hasAtLeast( 
                        project.getDocument(),
                        ( byte )1 ) ) ) {
                projects.add( project );
            }
        }
        else {
            projects.add( project );
        }
    }
    

    
    private void getSubProjects( 
            AccessManager accessManager,
            Application application,
            Project topProject, 
            Collection < Project > result,
            boolean accessControl ) {
        // Each call scans the whole map, so a query makes one full pass per project visited in the
        // subtree.
        Iterator i = projects.keySet().iterator();
        while ( i.hasNext() ) {
            // The cast holds because iterate only stores ProjectDocument instances as keys.
            ProjectDocument project = ( ProjectDocument )i.next();
            String parentId = projects.get( project );
            if ( ( parentId != null ) && ( parentId.equals( topProject.getId() ) ) ) {
                // Each child is filtered by add, but the walk recurses into it either way. As a
                // result, descendants of a project that fails the access check can still be
                // included.
                add( accessManager, application, result, project, accessControl );                
                getSubProjects( 
                    accessManager,
                    application,
                    project, 
                    result,
                    accessControl );
            }
        }
    }
    
    

    
    /**
     * Runs the single-project walk for each element of topProjects, which must all be
     * ProjectDocument instances, and merges everything into one set. Each top project uses its own
     * application's access manager.
     */
    public Set < Project > getSubProjects( 
            Set topProjects, 
            boolean includeTopProjects, 
            boolean accessControl ) {
        Set < Project > result = new HashSet < Project >();
        Iterator i = topProjects.iterator();
        while ( i.hasNext() ) {
            ProjectDocument topProject = ( ProjectDocument )i.next();
            Application application = topProject.getDocument().getApplication();
            AccessManager accessManager = application.getAccessManager();
            if ( includeTopProjects ) {
                add( accessManager, application, result, topProject, accessControl );
            }
            getSubProjects( 
                accessManager,
                application,
                topProject, 
                result,
                accessControl );
        }
        return result;
    }
    

    
    
    /**
     * Wraps each document of topProjects as a ProjectDocument and runs the set-based walk. It then
     * copies the underlying documents of the results into a new collection in the application of
     * topProjects.
     */
    public CollectionDocument getSubProjects( 
            CollectionDocument topProjects, 
            boolean includeTopProjects, 
            boolean accessControl ) {
        Set < Project > subProjects = new HashSet < Project >();            
        for ( int i = 0; i < topProjects.getDocumentCount(); i++ ) {
            subProjects.add( 
                new ProjectDocument( topProjects.getDocument( i ) ) );
        }        
        subProjects = getSubProjects( subProjects, includeTopProjects, accessControl );
        CollectionDocument result = new CollectionDocumentImpl( topProjects.getApplication() );
        Iterator i = subProjects.iterator();
        while ( i.hasNext() ) {
            result.addDocument( ( ( ProjectDocument )i.next() ).getDocument() );
        }
        return result;            
    }
    

    
    
    /**
     * Returns null when no iterated project had this Project value.
     */
    public ProjectDocument getProject( String projectId ) {
        return ( ProjectDocument )projectsById.get( projectId );
    }
    

    
    
    /**
     * Looks the project up, reads its TopProject link and looks that id up in turn. The result is
     * null if either project was not iterated or the project has no TopProject link.
     */
    public ProjectDocument getTopProject( String projectId ) {
        ProjectDocument project = getProject( projectId );
        if ( project != null ) {
            DocumentLink topProjectLink = project.getDocument().documentLinkValue( "TopProject" );
            if ( topProjectLink == null ) {
                return null;
            }
            String topProjectId = topProjectLink.getKey( 0 );
            return getProject( topProjectId );
        }
        else {
            return null;
        }
    }
    

    
}
