package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.OccupationData;

/**
 * Occupying something on a date.
 */

public abstract class OccupationModel extends OccupationData implements Container {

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
	// No domain rules are checked; callers get null rather than a validity object.
	return null;
    }

}
