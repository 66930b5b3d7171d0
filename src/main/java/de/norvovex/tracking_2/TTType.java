package de.norvovex.tracking_2;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Types of time tracking entries.
 * Two artificial types are provided:
 * 
 * <ul>
 *   <li>ANY --- All types</li>
 *   <li>CUSTOM --- Custom elements</li>
 * </ul>
 */
public class TTType implements Comparable, Serializable {

    /** This type's name */
    private final String name;
    
    // *** Enum skeleton ***
    
    /** The next ordinal value to use for initializing a new instance. */
    private static int nextOrdinal = 0;
    
    /** Order in enumeration. Used for serialization and `compareTo'. */
    private final int ordinal = nextOrdinal++;
    
    /** Create a new instance with the given name. */
    private TTType(String name) {
        this.name = name;
    }

    /**
     * @return The name passed to the constructor.
     */
    public String getName() {
        return name;
    }
    
    public String toString() {
        return getName();
    }
    
    /**
     * Compare order in enumeration.
     *
     * @param o The other instance to compare to (must be of same class).
     *
     * @return <tt>&lt; 0</tt> if this enum value constant occurs before the
     *         other instance.
     */
    public int compareTo(Object o) {
        // Ordinals run 0 to 3, so the difference cannot overflow. A non-TTType argument throws
        // ClassCastException.
        return ordinal - ((TTType) o).ordinal;
    }
    
    // *** Adding values ***
    
    /** All elements */
    public static final TTType ANY = new TTType( "*" );
    
    /** Elements of class <code>JOB</code> */
    public static final TTType JOB = new TTType( "JOBS" );
    
    /** Elements of class <code>PRESENCE</code> */
    public static final TTType PRESENCE = new TTType( "Presence" );
    
    /** Custom elements */
    public static final TTType CUSTOM = new TTType( "Custom" );
    
    /** Array of enum values and entries for serialization */
    private static final TTType[] VALS = {
        ANY, JOB, PRESENCE, CUSTOM,
    };
    
    // *** Serialisation ***
    
    /**
     * Handle serialization to maintain singleton instances.
     *
     * @return The canonical instance for this enumeration value constant.
     *
     * @throws ObjectStreamException On serialization failure.
     */
    private Object readResolve() throws ObjectStreamException {
        
    // VALS must list the constants in declaration order so that VALS[ordinal] is the instance with
    // that ordinal. A new constant must be added to VALS in the same position.
    return VALS[ordinal];
    }
    
    // *** Getting instances from name ***
    
    /**
     * Locate an instance based on the name.
     *
     * @param name The name of the type.
     *
     * @return The enumeration instance corresponding to the given name.
     *
     * @throws ClassNotFoundException If no corresponding enumeration entry
     *                                is found.
     */
    public static TTType forName(String name) throws ClassNotFoundException {
        
        for( int i=0; i < VALS.length; i++ ) {
            // Names match exactly and case-sensitively, e.g. "JOBS", not "JOB". A null name
            // matches nothing and ends in ClassNotFoundException.
            if( VALS[i].name.equals(name) ) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException("Invalid time tracking type name: '" + name + "'");
    }

}
