/*
 * Captions consolidation preset for Job documents, under the key JobCaptions, in the language of
 * the datastore's application.
 */
package de.norvovex.pmkernel.consolidation.jobCaptions;

import com.infodesire.v20.datastore.Datastore;

import de.norvovex.pmkernel.consolidation.captions.CaptionsConsolidator;

public class ConsolidatorJOBCAP extends CaptionsConsolidator {
    
    
    
    public ConsolidatorJOBCAP( Datastore datastore ) {
        super( 
            datastore, 
            datastore.getApplication().getLanguage(),
            "Job",
            "JobCaptions" );
    }

    

    
}
