/*
 * Sets up a run over Project documents that loads TopProject and ParentProject plus any
 * caller-supplied fields. It produces a ResultPROHIR that records each project's parent, indexes
 * projects by id and caches their captions in the server's document pool. The key is
 * ProjectHierarchy followed by the loaded field names.
 */
package de.norvovex.pmkernel.consolidation.projectHierarchy;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

public class ConsolidatorPROHIR extends AbstractConsolidator {

    
    
    private String language;
    
    private Run run;
    
    private Set fields;
    

    
    
    /**
     * Captions in the language of the datastore's application (001's constructor).
     */
    public ConsolidatorPROHIR( Datastore datastore, Set fields ) {
        // When the datastore has no application, the language passed on is null instead of an
        // error being raised.
        this( datastore,
              datastore.getApplication() != null ? datastore.getApplication().getLanguage() : null,
              fields );
    }

    
    public ConsolidatorPROHIR( Datastore datastore, String language, Set fields ) {
        this.language = language;
        
        run = new SimpleRun( datastore, "Project", null );
        if ( fields == null ) {
            fields = new HashSet();
        }
        // ResultPROHIR needs ParentProject to build the tree, and getTopProject needs TopProject.
        // A caller's set is changed in place to include both.
        fields.add( "TopProject" );
        fields.add( "ParentProject" );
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
            return "ProjectHierarchy";
        }
        else {
            return "ProjectHierarchy:" + CollectionUtils.toString( fields, ":" );
        }
    }
    
    

    
    public Run getRun() {
        return run;
    }
    
    

    
    protected AbstractResult createResult() {
        return new ResultPROHIR( Server.getServer().getDocumentPool(), language );
    }
    
    
}
