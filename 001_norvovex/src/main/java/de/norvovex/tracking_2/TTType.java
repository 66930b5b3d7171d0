/*
 * Defines four tracking types, each a single shared instance with a display name and an ordinal
 * from a static counter. The counter follows declaration order, so ANY is 0, JOB 1, PRESENCE 2 and
 * CUSTOM 3. Sorting compares these ordinals, and lookup by name scans VALS. Deserialization maps a
 * read object back onto its shared instance, so == comparisons keep working.
 */
package de.norvovex.tracking_2;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Provides routines for symbolic establishment of tracking types.<br>
 */
public class TTType implements Comparable, Serializable {
    private final String name;
    private static int nextOrdinal = 0;
    /**
     * The counter must be initialized before the constants, and VALS must list them in the same
     * order, or ordinals stop matching VALS indexes.
     */
    private final int ordinal = nextOrdinal++;

    private TTType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public int compareTo(Object o) {
        return ordinal - ((TTType)o).ordinal;
    }

    public final static TTType ANY = new TTType("*");
    public final static TTType JOB = new TTType("JOBS");
    public final static TTType PRESENCE = new TTType("Presence");
    public final static TTType CUSTOM = new TTType("Custom");

    private static final TTType[] VALS = { ANY, JOB, PRESENCE, CUSTOM };

    // Needed for serialization
    private Object readResolve() throws ObjectStreamException {
        // A stream carrying ordinal 2 resolves to PRESENCE itself, not to a second object.
        return VALS[ordinal];
    }

    /**
     * Provides TTType instance for name String<br>
     * @return TTType instance
     * @throws ClassNotFoundException if no TTType exists for the name
     */
    public static TTType forName(String name) throws ClassNotFoundException {
        // The match is exact and case-sensitive, so "*" gives ANY and "jobs" throws.
        for (int i = 0; i < VALS.length; i++) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException("Invalid time tracking type name: '" + name +
                                         "'");
    }
}
