/*
 * Sets up a run over Job documents that also loads ProcessId, ProcessNumber and Description. It
 * produces a ResultPROC that groups the jobs into processes and caches process captions in the
 * server's document pool, in the given language.
 */
package de.norvovex.pmkernel.consolidation.processes;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

public class ConsolidatorPROC extends AbstractConsolidator {


    
    private String language;
    
    private Run run;
    
    private Set fields;
    

    
    
    public ConsolidatorPROC( Datastore datastore, String language, Set fields ) {
        this.language = language;
        
        run = new SimpleRun( datastore, "Job", null );
        if ( fields == null ) {
            fields = new HashSet();
        }
        // These three fields are added on top of any caller-supplied ones, so a set passed in is
        // changed in place. ResultPROC reads ProcessId to group the jobs.
        fields.add( "ProcessId" );
        fields.add( "ProcessNumber" );
        fields.add( "Description" );
        this.fields = fields;
        run.setLoadedFields( fields );
    }

    

    
    /**
     * Returns the consolidation key.
     * 
     * @return Key.
     */
    public String getKey() {
        if ( ( fields == null ) || ( fields.size() == 0 ) ) {
            return "Processes";
        }
        else {
            // The Processes prefix is followed by the field names, which CollectionUtils joins
            // with colons.
            return "Processes:" + CollectionUtils.toString( fields, ":" );
        }
    }
    
    

    
    public Run getRun() {
        return run;
    }
    
    

    
    protected AbstractResult createResult() {
        return new ResultPROC( Server.getServer().getDocumentPool(), language );
    }
}
