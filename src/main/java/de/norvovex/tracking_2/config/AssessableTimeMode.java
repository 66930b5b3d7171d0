/*
 * Defines four named assessable-time modes as a closed set of constants built through a private
 * constructor. Each gets an ordinal from a static counter in creation order. compareTo orders
 * modes by that ordinal, forName maps a name back to its constant, and toString(Translator) looks
 * up a caption keyed by the name.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.locale.Translator;

import java.io.ObjectStreamException;

public class AssessableTimeMode {

	private final String name;

	public String getName() {

		return name;

	}

	public String toString() {

		return getName();

	}

	public String toString( Translator translator ) {

		return translator.getCaption( "AssessableTimeMode", getName() );

	}

	public int compareTo( Object x ) {

		return ordinal - ( ( AssessableTimeMode ) x ).ordinal;

	}

	/**
	 * This sits above the constants so it is zero before they are built, since static initializers
	 * run in textual order; NONE gets 0 through ALL 3.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;

	private AssessableTimeMode( String name ) {

		this.name = name;

	}

	private Object readResolve()
		throws ObjectStreamException {

		return VALS[ ordinal];

	}

	public static final AssessableTimeMode NONE =
		new AssessableTimeMode( "NONE" );

	public static final AssessableTimeMode EXTERNAL_PROJECT =
		new AssessableTimeMode( "EXTERNAL_PROJECT" );

	public static final AssessableTimeMode EXTERNAL_JOB =
		new AssessableTimeMode( "EXTERNAL_JOB" );

	public static final AssessableTimeMode ALL =
		new AssessableTimeMode( "ALL" );

	private static final AssessableTimeMode[] VALS =
		new AssessableTimeMode[] { NONE, EXTERNAL_JOB, EXTERNAL_PROJECT, ALL };

	/**
	 * The match is exact and case-sensitive: "ALL" returns ALL, while "all" or null throw.
	 */
	public static AssessableTimeMode forName( final String name )
		throws ClassNotFoundException {

		for ( int i = 0; i < VALS.length; i++ ) {

			if ( VALS[ i].name.equals( name ) ) {

				return VALS[ i];

			}

		}

		throw new ClassNotFoundException(
			"Invalid assessable time mode: '" + name + "'" );

	}

}
