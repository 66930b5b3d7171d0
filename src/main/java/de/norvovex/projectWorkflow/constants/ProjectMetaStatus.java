/*
 * Defines four project meta statuses as fixed singletons in the type-safe enumeration style. Each
 * constant draws an ordinal from a shared static counter in declaration order, and that ordinal
 * drives comparison, deserialization and the VALS lookup. The public constructor builds a nameless
 * instance whose only job is to publish the four names into a server collection.
 */
package de.norvovex.projectWorkflow.constants;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.ProgrammingConstants;
import com.infodesire.v20.application.components.SimpleServerCollection;
import com.infodesire.v20.application.components.impl.ReloadableCollection;
import com.infodesire.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProjectMetaStatus
  implements Comparable, Serializable, ProgrammingConstants
{
  public static final String COLLECTION_NAME = "ProjectMetaStatus";
  private final String name;

  /**
   * Adds one Value per constant name to the new collection, in VALS order.
   */
  public ProjectMetaStatus(ServerCollectionManager serverCollectionManager)
  {
    this.name = null;

    ReloadableCollection collection = new SimpleServerCollection(serverCollectionManager, "ProjectMetaStatus");
    Iterator i = getAll().iterator();
    while (i.hasNext()) {
      collection.add(Value.create(((ProjectMetaStatus)i.next()).getName()));
    }
  }

  public String getCollectionName() {
    return "ProjectMetaStatus";
  }

  /**
   * Must stay above the constants, since static initializers run top to bottom: PASSIVE gets 0,
   * DESIGN 1, ACTIVE 2, CLOSED 3.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private ProjectMetaStatus(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }

  public String toString()
  {
    return getName();
  }

  public int compareTo(Object object)
  {
    // For example, PASSIVE (0) against ACTIVE (2) gives -2.
    return this.ordinal - ((ProjectMetaStatus)object).ordinal;
  }

  public static final ProjectMetaStatus PASSIVE = new ProjectMetaStatus("Passive");
  public static final ProjectMetaStatus DESIGN = new ProjectMetaStatus("Design");
  public static final ProjectMetaStatus ACTIVE = new ProjectMetaStatus("Active");
  public static final ProjectMetaStatus CLOSED = new ProjectMetaStatus("Closed");

  public static final ProjectMetaStatus DEFAULT = null;
  /**
   * Must follow the four constants, or it would hold nulls; each index equals that constant's
   * ordinal.
   */
  private static final ProjectMetaStatus[] VALS = { PASSIVE, DESIGN, ACTIVE, CLOSED };

  /**
   * Swaps a deserialized copy for the matching singleton, so comparing with == stays valid.
   */
  private Object readResolve()
    throws ObjectStreamException
  {
    return VALS[this.ordinal];
  }

  public static ProjectMetaStatus forName(String name)
    throws ClassNotFoundException
  {
    // The match is exact and case-sensitive; a null or unknown name reaches the exception.
    for (int i = 0; i < VALS.length; i++) {
      if (VALS[i].name.equals(name)) {
        return VALS[i];
      }
    }
    throw new ClassNotFoundException("Invalid ProjectMetaStatus name: '" + name + "'");
  }

  public ProjectMetaStatus create(String name)
    throws ClassNotFoundException
  {
    return forName(name);
  }

  public void reload()
  {
  }

  public List getAll() {
    return Arrays.asList(VALS);
  }

  public static ProjectMetaStatus[] all() {
    return VALS;
  }

  public ProgrammingConstants getDefault() {
    return DEFAULT;
  }

  public void start() {
  }

  public void stop() {
  }

  public int getOrder() {
    return Integer.MIN_VALUE;
  }
}
