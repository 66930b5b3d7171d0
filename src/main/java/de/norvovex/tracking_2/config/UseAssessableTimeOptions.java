/*
 * Enumerates three ways to use assessable time, named "0", "1" and "2" and ordered by creation.
 * forName maps a stored name to its constant. readResolve maps a deserialized object back to the
 * shared constant with the same ordinal, so identity comparisons still hold after serialization.
 */
package de.norvovex.tracking_2.config;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class UseAssessableTimeOptions implements Comparable, Serializable {
    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Taken from the static counter at construction, so NONE, USE_AND_SHOW and USE_BUT_HIDE get 0,
     * 1 and 2.
     */
    private final int ordinal = nextOrdinal++;

    private UseAssessableTimeOptions( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public int compareTo( Object object ) {
        return ordinal - ( (UseAssessableTimeOptions)object ).ordinal;
    }

    public static final UseAssessableTimeOptions NONE = new UseAssessableTimeOptions( "0" );
    public static final UseAssessableTimeOptions USE_AND_SHOW = new UseAssessableTimeOptions( "1" );
    public static final UseAssessableTimeOptions USE_BUT_HIDE = new UseAssessableTimeOptions( "2" );

    public static final UseAssessableTimeOptions DEFAULT = NONE;
    /**
     * Must list the constants in declaration order, because readResolve indexes it by ordinal.
     */
    private final static UseAssessableTimeOptions[] VALS = { NONE, USE_AND_SHOW, USE_BUT_HIDE };

    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    public static UseAssessableTimeOptions forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; ++i ) {
            // Names are compared exactly; an unknown name such as "3" ends in the
            // ClassNotFoundException below.
            if ( VALS[i].name.equals( name ) ) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException( "Invalid option on how to use assessable time " +
                "name: " + "'" + name + "'" );
    }
}
