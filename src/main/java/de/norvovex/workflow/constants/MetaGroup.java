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
 * A typesafe enumeration of available meta group names
 */
public class MetaGroup
	implements
		Comparable,
		Serializable,
		ProgrammingConstants {

	/** Collection name */
	public final static String COLLECTION_NAME = "MetaGroup";

	/**
	 * Create this class and register all names in a server collection
	 * @param parent Manager
	 */
	public MetaGroup( ServerCollectionManager parent ) {
		// This instance is not a constant. It has no name and exists only to publish the names of
		// VALS into a server collection. The final field still has to be assigned.
		name = null;
		ReloadableCollection collection = new SimpleServerCollection( parent, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while ( i.hasNext() ) {
			collection.add( Value.create( ( (MetaGroup) i.next() ).getName() ) );
		}
	}

	/** Name of meta group. Must be unique inside Projectile to avoid errors */
	private final String name;

	/**
	 * Get collection name
	 * @return Name
	 */
	public String getCollectionName() {
		return COLLECTION_NAME; 
	}
	
	private static int nextOrdinal = 0;

	/**
	 * Ordinals follow the declaration order of the constants below, from 0 to 7. readResolve uses
	 * them as VALS indices, so VALS must list the constants in that same order. Inserting a
	 * constant changes the ordinals of later ones.
	 */
	private final int ordinal = nextOrdinal++;

	/**
	 * Create this constant
	 * @param name Name
	 */
	private MetaGroup( String name ) {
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
		// Plain subtraction cannot overflow because ordinals are small non-negative counts.
		// Passing a non-MetaGroup throws ClassCastException.
		return ordinal - ( (MetaGroup) object ).ordinal;
	}

	/**
	 * Unit managers
	 */
	public static final MetaGroup UNIT_MANAGERS = new MetaGroup( "UnitManagers" );

	/**
	 * Project managers
	 */
	public static final MetaGroup PROJECT_MANAGERS = new MetaGroup( "ProjectManagers" );

	/**
	 * Project team
	 */
	public static final MetaGroup PROJECT_TEAM = new MetaGroup( "ProjectTeam" );

	/**
	 * A named group in the directory service, e.g., with name &quot;travel management&quot;
	 */
	public static final MetaGroup NAMED_GROUP = new MetaGroup( "NamedGroup" );

	/**
	 * The job unit managers
	 */
	public static final MetaGroup JOB_UNIT_MANAGERS = new MetaGroup( "JobUnitManagers" );

	/**
	 * Context related meta group
	 */
	public static final MetaGroup CONTEXT_RELATED = new MetaGroup( "ContextRelated" );

	/**
	 * Self (the current user)
	 */
	public static final MetaGroup SELF = new MetaGroup( "Self" );

	/**
	 * Project managers of active projects managed by this project manager
	 */
	public static final MetaGroup PROJECT_MANAGERS_ACTIVE_JOBS =
		new MetaGroup( "ProjectManagersActiveJobs" );

	/**
	 * Default is NULL
	 */
	public static final MetaGroup DEFAULT = null;

	/**
	 * All Values
	 */
	private static final MetaGroup VALS[] = {
		UNIT_MANAGERS,
		PROJECT_MANAGERS,
		PROJECT_TEAM,
		NAMED_GROUP,
		JOB_UNIT_MANAGERS,
		CONTEXT_RELATED,
		SELF,
		PROJECT_MANAGERS_ACTIVE_JOBS };

	/**
	 * Find corresponding value on deserialization
	 * @throws ObjectStreamException on error
	 * @return Object
	 */
	private Object readResolve() throws ObjectStreamException {
		// Replaces a deserialized copy with the shared constant, so identity comparison with ==
		// keeps working after serialization.
		return VALS[ordinal];
	}

	/**
	 * Get object for name
	 * @param name Name
	 * @return Object
	 * @throws ClassNotFoundException if name is not found
	 */
	public static MetaGroup forName( String name ) throws ClassNotFoundException {
		// Exact, case-sensitive match. A null name matches nothing and ends in the exception.
		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid MetaGroup name: '" + name + "'" );
	}

	public MetaGroup create( String name ) throws ClassNotFoundException {
		return forName( name );
	}

	public void reload() {}

	public List getAll() {
		// Fixed-size list view backed by VALS. Adding or removing entries fails, and set writes
		// through to VALS.
		return Arrays.asList( VALS );
	}
	
	/**
	 * Get all values
	 * @return Values
	 */
	public static MetaGroup[] all() {
		// Returns the internal array itself, so callers must not write to it.
		return VALS;
	}

	public ProgrammingConstants getDefault() {
		// Null, so there is no default workflow meta group.
		return DEFAULT;
	}
	
	public void start() {}
	
	public void stop() {}

	public int getOrder() { return Integer.MIN_VALUE; };


}
