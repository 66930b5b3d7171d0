/*
 * Holds six fixed modes in pairs of opposites, compared by identity. forName turns a stored name
 * back into its constant.
 */
package de.norvovex.pmkernel;

/**
 * Typesafe enum of the orders in which the planner serves jobs.
 */
public class PriorityMode {

	private final String name;

	/**
	 * Private, so the six constants are the only instances and == compares modes.
	 */
	private PriorityMode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final PriorityMode HIGH_MILESTONE_DEPENDENCY_FIRST = new PriorityMode("HIGH_MILESTONE_DEPENDENCY_FIRST");
	public static final PriorityMode LOW_MILESTONE_DEPENDENCY_FIRST = new PriorityMode("LOW_MILESTONE_DEPENDENCY_FIRST");
	public static final PriorityMode MORE_ADVANCED_FIRST = new PriorityMode("MORE_ADVANCED_FIRST");
	public static final PriorityMode LESS_ADVANCED_FIRST = new PriorityMode("LESS_ADVANCED_FIRST");
	public static final PriorityMode BIGGER_FIRST = new PriorityMode("BIGGER_FIRST");
	public static final PriorityMode SMALLER_FIRST = new PriorityMode("SMALLER_FIRST");

	/**
	 * Every constant must appear here, or forName cannot find it; the array order is only the
	 * search order.
	 */
	private static final PriorityMode[] VALS = {HIGH_MILESTONE_DEPENDENCY_FIRST, LOW_MILESTONE_DEPENDENCY_FIRST, MORE_ADVANCED_FIRST, LESS_ADVANCED_FIRST, BIGGER_FIRST, SMALLER_FIRST};

	/**
	 * Each name equals its constant's identifier, so passing getName() of any mode back here
	 * returns the same instance, e.g. "SMALLER_FIRST" gives SMALLER_FIRST.
	 */
	public static PriorityMode forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		// ClassNotFoundException is checked, so every caller must catch or declare it.
		throw new ClassNotFoundException("Invalid PriorityMode name: '" + name + "'");
	}

}
