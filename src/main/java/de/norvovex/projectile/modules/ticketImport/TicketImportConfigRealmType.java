/*
 * Lists the entity types of the ticket-import configuration realm as fixed constants, here only
 * MODULE, built with a private constructor and an ordinal taken from a static counter. VALS keeps
 * each constant at the index equal to its ordinal. forName, get and has search VALS by name,
 * getDefaultImplementation maps MODULE to the ticket-import ModuleImpl, and readResolve swaps
 * deserialized copies for the constants.
 */
package de.norvovex.projectile.modules.ticketImport;

import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.EntityTypes;

import de.norvovex.projectile.modules.ticketImport.impl.ModuleImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

//----------------------------------------------------------------------------------------------------------------------
public class TicketImportConfigRealmType
	implements EntityType, EntityTypes, Comparable, Serializable {

	private final String name;

	private static int nextOrdinal                  = 0;
	/**
	 * The counter starts at 0 above the constants, so MODULE receives ordinal 0 and must sit at
	 * VALS[0]. Any new constant has to be appended to VALS in the same order.
	 */
	private final int  ordinal                     = nextOrdinal++;


	private TicketImportConfigRealmType( String name ) {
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
		return ordinal - ((TicketImportConfigRealmType)o).ordinal;
	}


	public static final TicketImportConfigRealmType MODULE = new TicketImportConfigRealmType( "Module" );

	private final static TicketImportConfigRealmType[] VALS
			= new TicketImportConfigRealmType[]{
		MODULE
	};


	private Object readResolve() throws ObjectStreamException {
		return VALS[ ordinal ];
	}
	// ------------------------------------------------------------------
	static public TicketImportConfigRealmType forName( String name )
			throws ClassNotFoundException {

		for( int i=0; i<VALS.length; i++ ) {
			// Matching is exact and case-sensitive, so a name such as "module" finds no entry and
			// ends in ClassNotFoundException.
			if( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid TicketImportConfigRealmType name: '" + name + "'" );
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
		// Any constant other than MODULE has no default class and gets null.
		return null;
	}
	// ------------------------------------------------------------------
	public List getAll() {
		return Arrays.asList( VALS );
	}
	// ------------------------------------------------------------------
	static public TicketImportConfigRealmType[] all() {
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
