package de.norvovex.projectPlanning;

/**
 * How timings are entered in the planning view: check boxes for source and target, or the
 * numbers of the predecessors or successors.
 */
public class TimingEditMode {

	private final String name;

	public String getName() {

		return name;

	}

	public String toString() {

		return getName();

	}

	private TimingEditMode( String name ) {

		this.name = name;

	}

	public static final TimingEditMode CHECKBOXES =
		new TimingEditMode( "CHECKBOXES" );

	public static final TimingEditMode PREDECESSORS =
		new TimingEditMode( "PREDECESSORS" );

	public static final TimingEditMode SUCCESSORS =
		new TimingEditMode( "SUCCESSORS" );

	private static final TimingEditMode[] VALS = { CHECKBOXES, PREDECESSORS, SUCCESSORS };

	public static TimingEditMode forName( String name )
		throws ClassNotFoundException {

		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[ i ].name.equals( name ) ) {
				return VALS[ i ];
			}
		}
		throw new ClassNotFoundException( "TimingEditMode." + name );

	}

}
