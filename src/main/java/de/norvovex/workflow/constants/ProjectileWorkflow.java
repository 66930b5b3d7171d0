/*
 * A typesafe enumeration of the workflow names, built like the meta group constants, where each
 * constant is a private instance created in declaration order and given the next ordinal from a
 * shared static counter. VALS lists the same constants in the same order, so VALS[ordinal] always
 * leads back to the constant that owns that ordinal; readResolve depends on this to return the
 * existing constant after deserialization, and compareTo depends on it to sort in declaration
 * order. forName finds a constant by its name. The public constructor makes a separate instance
 * whose only job is to publish every constant's name into a server collection.
 */
package de.norvovex.workflow.constants;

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

/**
 * A typesafe enumeration of available workflows
 */
public class ProjectileWorkflow
	implements
		Comparable,
		Serializable,
		ProgrammingConstants {

	/** Collection name */
	public final static String COLLECTION_NAME = "ProjectileWorkflow";

	/**
	 * Create this class and register all names in a server collection
	 * @param parent Manager
	 */
	public ProjectileWorkflow( ServerCollectionManager parent ) {
		// This instance is not one of the constants, so its name stays null and getName and
		// toString on it return null.
		name = null;
		// Static initialization has finished before any constructor runs, so VALS is filled and
		// getAll yields all eleven constants, whose names are added to the collection named by
		// COLLECTION_NAME.
		ReloadableCollection collection = new SimpleServerCollection( parent, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while ( i.hasNext() ) {
			collection.add( Value.create( ( (ProjectileWorkflow) i.next() ).getName() ) );
		}
	}

	/** Name of workflow. Must be unique inside Projectile to avoid errors */
	private final String name;

	/**
	 * Get collection name
	 * @return Name
	 */
	public String getCollectionName() {
		return COLLECTION_NAME; 
	}
	
	/**
	 * A single counter for the class; it has to start at zero so that the first constant gets
	 * ordinal 0 and lines up with VALS[0].
	 */
	private static int nextOrdinal = 0;

	/**
	 * Every new instance takes the next counter value, including instances made through the public
	 * constructor, which come after the constants and so get ordinals from 11 upward.
	 */
	private final int ordinal = nextOrdinal++;

	/**
	 * Create this constant
	 * @param name Name
	 */
	private ProjectileWorkflow( String name ) {
		this.name = name;
	}

	/**
	 * Get name
	 * @return Name
	 */
	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public int compareTo( Object object ) {
		// Orders by declaration position: TRAVEL_APPLICATION (1) compared with ABSENCE_APPLICATION
		// (4) gives -3. Passing any object that is not a ProjectileWorkflow throws
		// ClassCastException.
		return ordinal - ( (ProjectileWorkflow) object ).ordinal;
	}

	/**
	 * Declaration order sets the ordinals 0 to 10, so a new constant must be added here and at the
	 * same position in VALS, otherwise readResolve and compareTo give wrong results.
	 */
	public static final ProjectileWorkflow TIMETRACKING_CONFIRMATION = new ProjectileWorkflow( "TimetrackingConfirmation" );

	public static final ProjectileWorkflow TRAVEL_APPLICATION = new ProjectileWorkflow( "TravelApplication" );

	public static final ProjectileWorkflow TRAVEL_CONFIRMATION = new ProjectileWorkflow( "TravelConfirmation" );

	public static final ProjectileWorkflow COMPOUND_TRAVEL_CONFIRMATION =
		new ProjectileWorkflow( "CompoundTravelConfirmation" );

	public static final ProjectileWorkflow ABSENCE_APPLICATION = new ProjectileWorkflow( "AbsenceApplication" );

	public static final ProjectileWorkflow ABSENCE_APPLICATION_PAST = new ProjectileWorkflow( "AbsenceApplicationPast" );

	public static final ProjectileWorkflow ABSENCE_REMOVAL_APPLICATION =
		new ProjectileWorkflow( "AbsenceRemovalApplication" );

	public static final ProjectileWorkflow RESOURCE_CLEARING_CONFIRMATION =
		new ProjectileWorkflow( "ResourceClearingConfirmation" );

	public static final ProjectileWorkflow ADDITIONAL_MANAGER = new ProjectileWorkflow( "AdditionalManager" );

	public static final ProjectileWorkflow PROJECT_ACTIVITY_CONFIRMATION =
		new ProjectileWorkflow( "ProjectActivityConfirmation" );

	public static final ProjectileWorkflow OFFER_CONFIRMATION = new ProjectileWorkflow( "OfferConfirmation" );

	/**
	 * Default is NULL
	 */
	public static final ProjectileWorkflow DEFAULT = null;

	/**
	 * All Values
	 */
	private static final ProjectileWorkflow VALS[] = {
		TIMETRACKING_CONFIRMATION,
		TRAVEL_APPLICATION,
		TRAVEL_CONFIRMATION,
		COMPOUND_TRAVEL_CONFIRMATION,
		ABSENCE_APPLICATION,
		ABSENCE_APPLICATION_PAST,
		ABSENCE_REMOVAL_APPLICATION,
		RESOURCE_CLEARING_CONFIRMATION,
		ADDITIONAL_MANAGER,
		PROJECT_ACTIVITY_CONFIRMATION,
        OFFER_CONFIRMATION
	};

	/**
	 * Find corresponding value on deserialization
	 * @throws ObjectStreamException on error
	 * @return Object
	 */
	private Object readResolve() throws ObjectStreamException {
		// Swaps a deserialized copy for the canonical constant with the same ordinal, so comparing
		// with == still works after serialization.
		return VALS[ordinal];
	}

	/**
	 * Get object for name
	 * @param name Name
	 * @return Object
	 * @throws ClassNotFoundException if name is not found
	 */
	public static ProjectileWorkflow forName( String name ) throws ClassNotFoundException {
		// A linear, case-sensitive search; a null name matches nothing and therefore ends in the
		// exception below.
		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid ProjectileWorkflow name: '" + name + "'" );
	}

	/**
	 * Lets the collection framework reach the static lookup through an instance.
	 */
	public ProjectileWorkflow create( String name ) throws ClassNotFoundException {
		return forName( name );
	}

	public void reload() {}

	/**
	 * Arrays.asList gives a fixed-size list backed by VALS, so add and remove on it throw.
	 */
	public List getAll() {
		return Arrays.asList( VALS );
	}
	
	/**
	 * Get all values
	 * @return Values
	 */
	public static ProjectileWorkflow[] all() {
		// Hands out the internal array itself rather than a copy, so writing to it changes VALS
		// for every caller.
		return VALS;
	}

	/**
	 * Always returns null, because DEFAULT is null.
	 */
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}

	public void start() {}

	public void stop() {}

	public int getOrder() { return Integer.MIN_VALUE; };

}
