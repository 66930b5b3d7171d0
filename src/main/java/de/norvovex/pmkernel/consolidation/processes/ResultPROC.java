/*
 * Collects Job documents into ProcessDocument objects keyed by their ProcessId value. A process is
 * created the first time its id appears, and later jobs are appended to its entity list. Unlike
 * its parent, it caches no job captions. It caches one caption per process instead, under a link
 * to a Process document with that id. getProcess reads the finished map.
 */
package de.norvovex.pmkernel.consolidation.processes;

import com.infodesire.v20.cache.DocumentPool;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.consolidation.captions.ConsolidatedCaptionsResult;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProcessDocument;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.util.HashMap;
import java.util.Map;

public class ResultPROC extends 
    ConsolidatedCaptionsResult {

    
    
    private Map < String, ProcessDocument > processes =
        new HashMap < String, ProcessDocument >();
    
    
    
    public ResultPROC( DocumentPool documentPool, String language ) {
        super( documentPool, language );
    }
    

    
    
    public void iterate( Document document ) {
        String processId = document.stringValue( "ProcessId" );
        ProcessDocument process = processes.get( processId );
        JobDocument job = new JobDocument( document );
        // The caption is stored right after the process is created, so it is computed while the
        // process holds only this first job.
        if ( process == null ) {
            process = new ProcessDocument( document.getDatastore(), processId );
            EntityList jobs = new EntityListImpl( process );
            jobs.add( job );
            process.setJobs( jobs );
            processes.put( processId, process );
            
            // The link uses the job's datastore name and the Process type, with the process id as
            // its only key.
            DocumentLink processLink = new DocumentLink( 
                document.getDatastore().getName(), "Process", new Value( processId ) );
            documentPool.putCaption( 
                document.getClientId(), 
                language, 
                processLink, 
                process.getCaption( false ) );
        }
        else {
            EntityList jobs = process.getJobs();
            jobs.add( job );
            process.setJobs( jobs );
        }
    }
    
    
    
    public String toString() {
        return processes.toString();
    }
    
    
    
    public ProcessDocument getProcess( String processId ) {
        // Returns null for an id that no iterated job carried.
        return processes.get( processId );
    }


}
