package de.norvovex.modules.appointments;

import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.SimpleCompoundKey;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TodoState implements Comparable, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Declared before the constants, so it is already 0 when they are created; new states must be
	 * appended after CANCELLED and to VALS in the same order.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;

	private TodoState(String name) {
		this.name = name;
		
	}

    public String getName() {
        return( name );
    }

    public String toString() {
        return( getName() );
    }

    public String toString(Translator translator) {
    	// Looks up the caption under the "Value.JobStatus" group, keyed by the untranslated name.
    	return translator.getCaption("Value.JobStatus", getName());
    }

	public int compareTo(Object other) {
		
		// Orders by declaration: Recorded before Processing before Finished before Cancelled.
		return ordinal - ((TodoState)other).ordinal;
	}

	public static final TodoState RECORDED = new TodoState("Recorded");
	public static final TodoState PROCESSING = new TodoState("Processing");
	public static final TodoState FINISHED = new TodoState("Finished");
	public static final TodoState CANCELLED = new TodoState("Cancelled");
	public static final TodoState DEFAULT = RECORDED;

	private static final TodoState[] VALS = { RECORDED, PROCESSING, FINISHED, CANCELLED };


	private Object readResolve() throws ObjectStreamException {
		// Deserialization would otherwise create a second instance, and code comparing states by
		// identity or map key would stop matching.
		return VALS[ordinal]; // Canonicalize
	}

	/**
	 * A null or blank name gives RECORDED. Other names must match exactly, case-sensitive and
	 * untrimmed; an unknown name throws ClassNotFoundException.
	 */
	public static TodoState forName( String stateName ) throws ClassNotFoundException {
		
		if ( stateName == null || stateName.trim().length() == 0 ) {
			
			return DEFAULT;
		}
		for ( int i = 0; i < VALS.length; i++ ) {
			
			if ( VALS[ i ].name.equals( stateName ) ) return( VALS[ i ] );
		}
		throw new ClassNotFoundException( "Invalid job status: '"+stateName+"'" );
	}
	
	// Truth table holding the next state of 'add(s1,s2)'

    static Map stateTransitions = new HashMap();
	static {
		// Precedence is RECORDED, then PROCESSING, then CANCELLED, then FINISHED. For example,
		// FINISHED with CANCELLED gives CANCELLED, and that result with PROCESSING gives
		// PROCESSING.
		stateTransitions.put(new SimpleCompoundKey(RECORDED, RECORDED), RECORDED);	// add(s1,s2)=add(s2,s1)
		stateTransitions.put(new SimpleCompoundKey(RECORDED, PROCESSING), RECORDED);
		stateTransitions.put(new SimpleCompoundKey(RECORDED, FINISHED), RECORDED);
		stateTransitions.put(new SimpleCompoundKey(RECORDED, CANCELLED), RECORDED);
		
		stateTransitions.put(new SimpleCompoundKey(PROCESSING, RECORDED), RECORDED);
		stateTransitions.put(new SimpleCompoundKey(PROCESSING, PROCESSING), PROCESSING);
		stateTransitions.put(new SimpleCompoundKey(PROCESSING, FINISHED), PROCESSING);
		stateTransitions.put(new SimpleCompoundKey(PROCESSING, CANCELLED), PROCESSING);
		
		stateTransitions.put(new SimpleCompoundKey(FINISHED, RECORDED), RECORDED);
		stateTransitions.put(new SimpleCompoundKey(FINISHED, PROCESSING), PROCESSING);
		stateTransitions.put(new SimpleCompoundKey(FINISHED, FINISHED), FINISHED);
		stateTransitions.put(new SimpleCompoundKey(FINISHED, CANCELLED), CANCELLED);
		
		stateTransitions.put(new SimpleCompoundKey(CANCELLED, RECORDED), RECORDED);
		stateTransitions.put(new SimpleCompoundKey(CANCELLED, PROCESSING), PROCESSING);
		stateTransitions.put(new SimpleCompoundKey(CANCELLED, FINISHED), CANCELLED);
		stateTransitions.put(new SimpleCompoundKey(CANCELLED, CANCELLED), CANCELLED);
	}
	
	// Returns the result of the addition of two states
	public static TodoState add(TodoState oldState, TodoState newState) {
		
		// Every pair of the four constants is in the table, so the result is a state whenever both
		// arguments are one of them.
		return (TodoState)stateTransitions.get(new SimpleCompoundKey(oldState, newState));
	}
}
