package de.norvovex.pmkernel;

import java.util.List;

/**
 * An ordered list of entities, as held by an entity for one of its relations.
 */
public interface EntityList<E extends Entity> extends List<E> {

	/**
	 * Same as get, typed as Entity for callers of the raw list.
	 */
	public E getEntity(int index);

	/**
	 * The index of the entity with the given address, or -1 if the list holds none.
	 */
	public int find(EntityAddress address);

}
