/*
 * Type-safe enumeration of three export events, each named by a single letter. Ordinals come from
 * a static counter in declaration order. compareTo uses them for sorting, and readResolve uses
 * them to map a deserialized copy back to the shared constant, so identity comparison keeps
 * working after serialization.
 */
package de.norvovex.modules.aareonSapCo2;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AareonSapCo2Event implements Comparable, Serializable {

	private final String name;
	
	private static int nextOrdinal = 0;
	
	/**
	 * INSERT, CHANGE and DELETE are created in that order, so they get ordinals 0, 1 and 2,
	 * matching their indices in VALS.
	 */
	private final int ordinal = nextOrdinal++;
	
	private AareonSapCo2Event( String name ) {
		
		this.name = name;
		
	}
	
	public String getName() {
		
		return name;
		
	}
	
	public String toString() {
		
		return getName();
		
	}
	
	public int compareTo( Object o ) {
		
		// Orders by declaration, e.g. INSERT against DELETE gives 0 - 2 = -2; any object that is
		// not an event throws ClassCastException.
		return ordinal - ((AareonSapCo2Event)o).ordinal;
		
	}
	
	public static final AareonSapCo2Event INSERT = new AareonSapCo2Event( "I" );
	
	public static final AareonSapCo2Event CHANGE = new AareonSapCo2Event( "C" );
	
	public static final AareonSapCo2Event DELETE = new AareonSapCo2Event( "D" );
	
	private static final AareonSapCo2Event[] VALS = {
			INSERT,
			CHANGE,
			DELETE
	};
	
	/**
	 * Returns the shared constant with the same ordinal, so deserialization never leaves a second
	 * instance of an event.
	 */
	private Object readResolve() throws ObjectStreamException {
		
		return VALS[ ordinal ];
		
	}
	
	/**
	 * Looks up an event by letter, e.g. "C" returns CHANGE; the match is case-sensitive, and an
	 * unknown name, including null, throws ClassNotFoundException.
	 */
	public static AareonSapCo2Event forName( String name ) throws ClassNotFoundException {
		
		for( int i = 0; i < VALS.length; i++ ) {
			if( VALS[ i ].name.equals( name ) ) {
				return VALS[ i ];
			}
		}
		
		throw new ClassNotFoundException( "Invalid event type name: '" + name + "'" );
		
	}
	
}
