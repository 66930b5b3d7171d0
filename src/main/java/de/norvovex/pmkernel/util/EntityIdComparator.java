/*
 * Orders entities by the natural order of their IDs. Any two EntityIdComparator instances are
 * equal, because the class has no state.
 */
package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.Entity;

import java.util.Comparator;

/**
 * Comparer for entity IDs.
 */
public class EntityIdComparator implements Comparator<Entity> {

  public EntityIdComparator () {
  }

  public int compare ( Entity e1, Entity e2 ) {
    return e1.getId().compareTo( e2.getId());
  }

  @Override
  public boolean equals ( Object obj ) {
    if ( obj instanceof EntityIdComparator ) {
      return true;
    }
    else
      return false;
  }
}
