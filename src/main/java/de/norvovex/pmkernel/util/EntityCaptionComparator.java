package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.Entity;

import java.util.Comparator;

/**
 * Comparer for entity captions. The caption includes the
 * type. Only compares the captions, not the types.
 * Use <code>includeType = false</code> for queries which
 * include all types and thus have the type string inflammated
 * in the caption.
 */
public class EntityCaptionComparator implements Comparator<Entity> {

  /**
   * Passed to getCaption on both entities, so both captions are built the same way.
   */
  private boolean includeType;

  public EntityCaptionComparator ( boolean includeType ) {
    this.includeType = includeType;
  }

  /**
   * Plain String.compareTo, so the order is case-sensitive.
   */
  public int compare ( Entity e1, Entity e2 ) {
    return e1.getCaption( includeType ).compareTo( e2.getCaption( includeType ));
  }

  @Override
  public boolean equals ( Object obj ) {
    if ( obj instanceof EntityCaptionComparator ) {
      return includeType == ((EntityCaptionComparator) obj).includeType;
    }
    else
      return false;
  }
}
