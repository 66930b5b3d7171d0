package de.norvovex.pmkernel.model;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;

/**
 * An entity that owns entity lists and hears when entities are added to or removed from them.
 */
public interface Container {

	public void notifyAdd(EntityList list, int index, Entity entity);

	public void notifyRemove(EntityList list, int index, Entity entity);

}
