/*
 * Sets up a run over Job documents that loads the Project field plus any caller-supplied fields,
 * and produces a ResultJOBHIR that groups the jobs by project. The key is JobHierarchy followed by
 * the loaded field names, which CollectionUtils joins with colons.
 */
package de.norvovex.pmkernel.consolidation.jobHierarchy;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

public class ConsolidatorJOBHIR extends AbstractConsolidator {
    
    
    
    private Run run;
    
    private Set fields;
    

    
    
    public ConsolidatorJOBHIR( Datastore datastore, Set fields ) {
        run = new SimpleRun( datastore, "Job", null );
        
        if ( fields == null ) {
            fields = new HashSet();
        }
        // Project is added because ResultJOBHIR groups jobs by that link. A set passed in by the
        // caller is changed in place, so the caller finds Project in it afterwards.
        fields.add( "Project" );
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
            return "JobHierarchy";
        }
        else {
            return "JobHierarchy:" + CollectionUtils.toString( fields, ":" );
        }
    }
    
    

    
    public Run getRun() {
        return run;
    }
    
    

    
    protected AbstractResult createResult() {
        return new ResultJOBHIR();
    }
    
    
}
