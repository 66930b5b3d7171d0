/*
 * Captions consolidation preset for Employee documents, under the key EmployeeCaptions, in the
 * language of the datastore's application.
 */
package de.norvovex.pmkernel.consolidation.employeeCaptions;

import com.infodesire.v20.datastore.Datastore;

import de.norvovex.pmkernel.consolidation.captions.CaptionsConsolidator;

public class ConsolidatorEMPCAP extends CaptionsConsolidator {
    
    
    
    public ConsolidatorEMPCAP( Datastore datastore ) {
        super( 
            datastore, 
            datastore.getApplication().getLanguage(),
            "Employee",
            "EmployeeCaptions" );
    }

    
}
