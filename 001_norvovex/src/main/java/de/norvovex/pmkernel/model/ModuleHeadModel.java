package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.data.ModuleHeadData;

import java.util.List;

public abstract class ModuleHeadModel extends ModuleHeadData implements Container {

    // event notification ///////////////////////////////////////////////////////

    public void notifyAdd( EntityList list, int pos, Entity entity ) {
	// processing when other entities are added to this entity
    }

    public void notifyRemove( EntityList list, int pos, Entity entity ) {
	// processing when the entity has been removed from this container
    }

    /**
     * Performs domain logic validation.
     */

    public DocumentValidity checkValid() {
	return null;
    }
    
    /**
     * Depth-first, each head before its sub modules. Results are appended to the caller's list
     * without clearing it, and a shared sub module appears once per parent.
     */
    public void findSubModulesDeep( List result ) {
        result.add( this );
        EntityList l = this.getSubModules();
        for( int i = 0; i < l.size(); i++ ) {
            ModuleHead mh = (ModuleHead)l.get( i );
            mh.findSubModulesDeep( result );
        }
    }

}
