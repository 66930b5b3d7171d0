/*
 * Receives documents one at a time and stores each document's display caption in a shared document
 * pool, keyed by the document's client id, the language and a link to the document. Nothing is
 * kept in the result itself, so finish has no work to do.
 */
package de.norvovex.pmkernel.consolidation.captions;

import com.infodesire.v20.cache.DocumentPool;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.Document;

public class ConsolidatedCaptionsResult extends AbstractResult {

    
    
    protected DocumentPool documentPool;
    
    protected String language;
    
    
    
    public ConsolidatedCaptionsResult( DocumentPool documentPool, String language ) {
        this.documentPool = documentPool;
        this.language = language;
    }
    
    

    
    public void finish() {
    }

    
    
    
    public void iterate( Document document ) {
        documentPool.putCaption( 
            document.getClientId(), 
            language,
            document.createDocumentLink(),
            document.getDisplayName( false ) );
    }
    
    
}
