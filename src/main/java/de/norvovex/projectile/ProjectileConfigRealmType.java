/*
 * Implements a typesafe enumeration of config realm entity types in the class-based style: a
 * private constructor, one public constant TIME_TRACKER, and a VALS array that drives lookup by
 * name, listing and deserialization. Each instance takes an ordinal from a static counter when it
 * is created. compareTo orders by that ordinal, and readResolve maps a deserialized copy back to
 * the constant with the same ordinal.
 */
package de.norvovex.projectile;

import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.EntityTypes;

import de.norvovex.projectile.impl.TimeTrackerImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ProjectileConfigRealmType implements EntityType, EntityTypes, Comparable, Serializable {

	private final String name;

	private ProjectileConfigRealmType (String name) {

		this.name = name;

	}

	@Override
	public String getName () {

		return name;
	}

	@Override
	public String toString () {

		return getName (); 
	}

	/**
	 * Orders by creation ordinal. An argument of another type throws ClassCastException, and with
	 * ordinals this small the subtraction cannot overflow.
	 */
	private final int ordinal = nextOrdinal++;        public int compareTo(Object o) { return ordinal - ((ProjectileConfigRealmType)o).ordinal; }
	private static int nextOrdinal = 0;

	public static final ProjectileConfigRealmType TIME_TRACKER = new ProjectileConfigRealmType ("TimeTracker");
	/**
	 * nextOrdinal is initialised above the constants because static initialisers run in text
	 * order, so TIME_TRACKER gets ordinal 0. VALS must list constants in creation order so that
	 * VALS[ordinal] in readResolve finds the matching one.
	 */
	private static final ProjectileConfigRealmType[] VALS = {
	     TIME_TRACKER
	};
	private Object readResolve() throws ObjectStreamException {
	    return VALS[ordinal];
	}


	/**
	 * Case-sensitive scan over VALS: "TimeTracker" returns TIME_TRACKER, while "timetracker" or
	 * null throws ClassNotFoundException with the name in the message.
	 */
	public static ProjectileConfigRealmType forName (String name) throws ClassNotFoundException {

		for (int i = 0; i < VALS.length; i++) {
			
			if (VALS[i].name.equals (name)) {
				return VALS[i];
			}
			
		}
		
		throw new ClassNotFoundException ("Invalid ProjectileConfigRealmType name: '" + name + "'");
		
	}


	@Override
	public EntityType get (String name) throws ClassNotFoundException {

		return forName (name);
		
	}


	@Override
	public Class getDefaultImplementation () {

		// The identity test also holds for deserialized copies, since readResolve swaps them for
		// the constant.
		if (this == TIME_TRACKER) {

			return TimeTrackerImpl.class;
			
		}
		
		return null;
		
	}


	@Override
	public List getAll () {

		return Arrays.asList (VALS);
		
	}

	
	/**
	 * Hands out VALS itself rather than a copy, so writing into the returned array changes what
	 * forName, has and readResolve find. The list from getAll is backed by the same array.
	 */
	public static ProjectileConfigRealmType[] all () {
		
		return VALS;
		
	}
	
	
	@Override
	public boolean has (String typeName) {

		// Unlike forName, an unknown or null name yields false instead of an exception.
		for (int i = 0; i < VALS.length; i++) {
			
			if (VALS[i].getName ().equals (typeName)) {
				
				return true;
				
			}
			
		}
		
		return false;

	}

}
