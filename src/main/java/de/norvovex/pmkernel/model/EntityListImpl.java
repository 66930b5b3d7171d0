/*
 * Holds entities in an ArrayList and, when built with a container, reports each insertion and
 * removal to it with the list, position and entity. Bulk adds and removal by object go through the
 * single-element methods, so each element is reported once.
 */
package de.norvovex.pmkernel.model;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * EntityList on an ArrayList. A list made for a container tells it of every entity added or
 * removed.
 */
public class EntityListImpl<E extends Entity> extends ArrayList<E> implements EntityList<E> {

	private Container container;

	public EntityListImpl() {
	}

	public EntityListImpl(Container container) {
		this.container = container;
	}

	/**
	 * A copy of the given list, sorted by the comparator. The copy has no container.
	 */
	public EntityListImpl(Collection<? extends E> list, Comparator comparator) {
		super(list);
		Collections.sort(this, comparator);
	}

	public E getEntity(int index) {
		return get(index);
	}

	public boolean add(E entity) {
		super.add(entity);
		if (container != null) {
			// After the append the entity sits at size() - 1, so a third entity is reported at
			// position 2.
			container.notifyAdd(this, size() - 1, entity);
		}
		return true;
	}

	public void add(int index, E entity) {
		super.add(index, entity);
		if (container != null) {
			container.notifyAdd(this, index, entity);
		}
	}

	public boolean addAll(Collection<? extends E> entities) {
		for (E entity : entities) {
			add(entity);
		}
		// True whenever the input was non-empty.
		return !entities.isEmpty();
	}

	public E remove(int index) {
		E entity = super.remove(index);
		if (container != null) {
			container.notifyRemove(this, index, entity);
		}
		return entity;
	}

	public boolean remove(Object entity) {
		// Only the first entity matching by equals() is removed; if none matches, the container
		// hears nothing.
		int index = indexOf(entity);
		if (index < 0) {
			return false;
		}
		remove(index);
		return true;
	}

	public int find(EntityAddress address) {
		for (int i = 0; i < size(); i++) {
			// A fresh address is built for each entity; the first match wins.
			if (address.equals(new EntityAddress(get(i)))) {
				return i;
			}
		}
		return -1;
	}

}
