/*
 * Configures a consolidation over the documents of one type in a datastore that fills the server's
 * document pool with captions in one language. The constructor builds the run. getKey names the
 * consolidation by the key it was given. createResult hands each pass a new
 * ConsolidatedCaptionsResult bound to that pool and language.
 */
package de.norvovex.pmkernel.consolidation.captions;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;

public class CaptionsConsolidator extends AbstractConsolidator {
    
    
    
    private Run run;
    
    private String key;
    
    private String language;
    

    
    
    public CaptionsConsolidator( Datastore datastore, String language, String documentType, String key ) {
        run = new SimpleRun( datastore, documentType, null );
        this.key = key;
        this.language = language;
    }

    

    
    /**
     * Returns the consolidation key.
     * 
     * @return Key.
     */
    public String getKey() {
        return key;
    }
    
    

    
    public Run getRun() {
        return run;
    }
    
    

    
    protected AbstractResult createResult() {
        return new ConsolidatedCaptionsResult( Server.getServer().getDocumentPool(), language );
    }
    
    
}
