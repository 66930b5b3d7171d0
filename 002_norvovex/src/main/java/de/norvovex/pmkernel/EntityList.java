package de.norvovex.pmkernel;

/**
 * An ordered list of entities, as held by an entity for one of its relations.
 */
public interface EntityList<E extends Entity> extends Iterable<E> {

	public int size();

	public E get(int index);

	/**
	 * Same as get, typed as Entity for callers of the raw list.
	 */
	public Entity getEntity(int index);

	public void add(E entity);

	public void addAll(EntityList<? extends E> entities);

	public boolean contains(Object entity);

	/**
	 * The index of the entity with the given address, or -1 if the list holds none.
	 */
	public int find(EntityAddress address);

}
