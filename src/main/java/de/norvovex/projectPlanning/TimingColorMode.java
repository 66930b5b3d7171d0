/*
 * A fixed set of four shared instances behind a private constructor, so modes can be compared with
 * ==. forName scans VALS in order and returns the matching instance, or throws
 * ClassNotFoundException naming "TimingColorMode." plus the unknown name.
 */
package de.norvovex.projectPlanning;

/**
 * Which timings the planning view shows in colour.
 */
public class TimingColorMode {

	private final String name;

	public String getName() {

		return name;

	}

	public String toString() {

		return getName();

	}

	private TimingColorMode( String name ) {

		this.name = name;

	}

	public static final TimingColorMode NONE =
		new TimingColorMode( "NONE" );

	public static final TimingColorMode MILESTONE_LINKS =
		new TimingColorMode( "MILESTONE_LINKS" );

	public static final TimingColorMode JOB_LINKS =
		new TimingColorMode( "JOB_LINKS" );

	public static final TimingColorMode ALL =
		new TimingColorMode( "ALL" );

	/**
	 * Declared after the four constants, so they are already set when the array is built; a mode
	 * missing here cannot be found by forName.
	 */
	private static final TimingColorMode[] VALS = { NONE, MILESTONE_LINKS, JOB_LINKS, ALL };

	public static TimingColorMode forName( String name )
		throws ClassNotFoundException {

		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[ i ].name.equals( name ) ) {
				return VALS[ i ];
			}
		}
		throw new ClassNotFoundException( "TimingColorMode." + name );

	}

}
