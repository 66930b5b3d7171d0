/*
 * Groups Job documents by the id of the project they link to, building one set of JobDocument
 * wrappers per project id as documents arrive through iterate. getJobs then looks up a project's
 * set. Jobs without a Project link are skipped.
 */
package de.norvovex.pmkernel.consolidation.jobHierarchy;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.pmkernel.document.JobDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResultJOBHIR extends AbstractResult {

    
    
    private Map jobsByProject =
        new HashMap();
    
    
    
    public ResultJOBHIR() {
    }
    
    

    
    public void finish() {
    }

    
    
    
    public void iterate( Document document ) {
        DocumentLink projectLink = document.documentLinkValue( "Project" );
        if ( projectLink != null ) {
            // Only the first key of the link is used as the project id.
            String projectId = projectLink.getKey( 0 );
            Set jobs = ( Set )jobsByProject.get( projectId );
            if ( jobs == null ) {
                jobs = new HashSet();
                jobsByProject.put( projectId, jobs );
            }
            jobs.add( new JobDocument( document ) );
        }
    }
    
    

    
    public String toString() {
        return jobsByProject.toString();
    }
    

    
    
    /**
     * Returns null, not an empty collection, for a project id that no iterated job linked to.
     */
    public Collection getJobs( String projectId ){
        return ( Collection )jobsByProject.get( projectId );
    }
    
}
