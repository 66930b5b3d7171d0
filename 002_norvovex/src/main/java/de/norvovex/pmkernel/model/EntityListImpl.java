package de.norvovex.pmkernel.model;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * EntityList on an ArrayList. A list made for a container tells it of every entity added.
 */
public class EntityListImpl<E extends Entity> implements EntityList<E> {

	private final List<E> entities = new ArrayList<E>();
	private Container container;

	public EntityListImpl() {
	}

	public EntityListImpl(Container container) {
		this.container = container;
	}

	/**
	 * A copy of the given list, sorted by the comparator. The copy has no container.
	 */
	public EntityListImpl(EntityList<? extends E> list, Comparator comparator) {
		for (E entity : list) {
			entities.add(entity);
		}
		Collections.sort(entities, comparator);
	}

	public int size() {
		return entities.size();
	}

	public E get(int index) {
		return entities.get(index);
	}

	public Entity getEntity(int index) {
		return entities.get(index);
	}

	public void add(E entity) {
		entities.add(entity);
		if (container != null) {
			container.notifyAdd(this, entities.size() - 1, entity);
		}
	}

	public void addAll(EntityList<? extends E> list) {
		for (E entity : list) {
			add(entity);
		}
	}

	public boolean contains(Object entity) {
		return entities.contains(entity);
	}

	public int find(EntityAddress address) {
		for (int i = 0; i < entities.size(); i++) {
			if (address.equals(new EntityAddress(entities.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	public Iterator<E> iterator() {
		return entities.iterator();
	}

	public String toString() {
		return entities.toString();
	}

}
