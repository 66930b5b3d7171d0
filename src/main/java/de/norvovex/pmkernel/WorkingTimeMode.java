package de.norvovex.pmkernel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Fixed set of three working-time modes in the typesafe-enum style. Each constant gets an ordinal
 * from a static counter in creation order, used for ordering and to restore the same instance on
 * deserialization. Modes can be looked up by exact name or converted to and from int codes that
 * differ from the ordinals.
 */
public class WorkingTimeMode implements Comparable, Serializable {
	
	private final String name;
	
	public String getName () {
		return name;
	}
	
	public String toString() {
		return getName();
	}
	
	/**
	 * Every new instance takes the next counter value, so FULL_DAY is 0, HALF_DAY 1 and HOURS 2.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;
	
	public int compareTo (Object object) {
		// Orders by ordinal difference; any argument that is not a WorkingTimeMode fails the cast
		// with ClassCastException.
		return ordinal - ((WorkingTimeMode)object).ordinal;
	}
	
	public static final WorkingTimeMode FULL_DAY=
		new WorkingTimeMode("FULL_DAY");
	public static final WorkingTimeMode HALF_DAY=
		new WorkingTimeMode("HALF_DAY");
	public static final WorkingTimeMode HOURS=
		new WorkingTimeMode("HOURS");
		
	/**
	 * Must list the constants in ordinal order, because readResolve indexes this array by ordinal.
	 */
	private static final WorkingTimeMode[] VALS = {FULL_DAY, HALF_DAY, HOURS};
	
	private WorkingTimeMode (String name) {
		this.name=name;
	}
	
	/**
	 * Replaces a deserialized copy with the matching constant, so == comparisons such as those in
	 * toInt keep working.
	 */
	private Object readResolve () throws ObjectStreamException {
		return VALS[ordinal];
	}
	
	/**
	 * Case-sensitive exact match on the name; for an unknown name, or null (equals(null) is
	 * false), it throws ClassNotFoundException.
	 */
	public static WorkingTimeMode forName (String name) throws ClassNotFoundException {
		for (int i=0; i<VALS.length; i++) {
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		throw new ClassNotFoundException("Invalid entity type name: '"+name+"'");
	}
	
	/**
	 * The codes are not the ordinals: 1 is HALF_DAY, 2 is FULL_DAY, and any other value falls
	 * through to HOURS, so forInt(0) and forInt(7) both give HOURS.
	 */
	public static WorkingTimeMode forInt (int mode) {
		if (mode==1) return HALF_DAY;
		else if (mode==2) return FULL_DAY;
		else return HOURS;
	}
	
	/**
	 * Inverse of forInt by identity: HOURS and null both give 0, so forInt(toInt(m)) returns m for
	 * each of the three constants.
	 */
	public static int toInt (WorkingTimeMode mode) {
		if (mode==HALF_DAY) return 1;
		else if (mode==FULL_DAY) return 2;
		else return 0;
	}

}
