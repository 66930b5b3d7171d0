/*
 * Defines the fixed set of entity types for the product-management configuration realm, which is
 * only the constant MODULE, using the typesafe-enum style. A private constructor stops other code
 * from creating instances, and each constant takes its ordinal from a static counter in creation
 * order. VALS holds the constants at the index equal to their ordinal. Name lookups scan VALS,
 * getDefaultImplementation maps a constant to its implementing class, and readResolve keeps
 * deserialized copies identical to the constants so that == comparisons still hold.
 */
package de.norvovex.projectile.modules.productManagement;

import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.EntityTypes;

import de.norvovex.projectile.modules.productManagement.impl.ModuleImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

//----------------------------------------------------------------------------------------------------------------------
public class ProductManagementConfigRealmType
	implements EntityType, EntityTypes, Comparable, Serializable {

	private final String name;

	private static int nextOrdinal                  = 0;
	/**
	 * Each instance takes the next counter value, so MODULE gets 0. nextOrdinal must be
	 * initialized above the constants, and VALS must list them in creation order, because
	 * readResolve indexes VALS by ordinal.
	 */
	private final int  ordinal                     = nextOrdinal++;


	private ProductManagementConfigRealmType( String name ) {
		this.name            = name;
	}


	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getName();
	}

	public int compareTo( Object o ) {
		// Orders by creation order, so MODULE compared with itself gives 0; an argument of any
		// other class throws ClassCastException.
		return ordinal - ((ProductManagementConfigRealmType)o).ordinal;
	}


	public static final ProductManagementConfigRealmType MODULE = new ProductManagementConfigRealmType( "Module" );

	private final static ProductManagementConfigRealmType[] VALS
			= new ProductManagementConfigRealmType[]{
		MODULE
	};


	private Object readResolve() throws ObjectStreamException {
		// Replaces a freshly deserialized object with the existing constant of the same ordinal,
		// so ordinal 0 yields MODULE again.
		return VALS[ ordinal ];
	}
	// ------------------------------------------------------------------
	static public ProductManagementConfigRealmType forName( String name )
			throws ClassNotFoundException {

		// Linear search by exact, case-sensitive name; a null name matches no entry and ends in
		// the exception below.
		for( int i=0; i<VALS.length; i++ ) {
			if( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid ProductManagementConfigRealmType name: '" + name + "'" );
	}
	// ------------------------------------------------------------------
	@Override
	public EntityType get( String name )
		throws ClassNotFoundException {

		return forName( name );
	}
	// ------------------------------------------------------------------
	public Class getDefaultImplementation() {
		if( this == MODULE ) {
			return ModuleImpl.class;
		}
		return null;
	}
	// ------------------------------------------------------------------
	public List getAll() {
		return Arrays.asList( VALS );
	}
	// ------------------------------------------------------------------
	static public ProductManagementConfigRealmType[] all() {
		return VALS;
	}
	// ------------------------------------------------------------------
	public boolean has( String typeName ) {
		for( int i=0; i<VALS.length; i++ ) {
			if( VALS[i].getName().equals( typeName ) ) {
				return true;
			}
		}
		return false;
	}
}
//----------------------------------------------------------------------------------------------------------------------
