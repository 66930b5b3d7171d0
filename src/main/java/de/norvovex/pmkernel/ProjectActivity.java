/*
 * A fixed set of project activity states with lookup by name and a closed-state test. Each
 * constant's name is the string kept in a project's Active field.
 */
package de.norvovex.pmkernel;

/**
 * Typesafe enum of the activity states of a project, as stored in its Active field.
 */
public class ProjectActivity {

	/**
	 * Matched exactly, with equals, by forName.
	 */
	private final String name;

	private ProjectActivity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final ProjectActivity UNKNOWN = new ProjectActivity("Unknown");
	public static final ProjectActivity OFFER_CALCULATION = new ProjectActivity("OfferCalculation");
	public static final ProjectActivity BEING_PLANNED = new ProjectActivity("BeingPlanned");
	public static final ProjectActivity PREPARATION = new ProjectActivity("Preparation");
	public static final ProjectActivity OPEN = new ProjectActivity("Open");
	public static final ProjectActivity ADVANCE = new ProjectActivity("Advance");
	public static final ProjectActivity RESOURCE_CLEARANCE = new ProjectActivity("ResourceClearance");
	public static final ProjectActivity COMMISSIONED = new ProjectActivity("Commissioned");
	public static final ProjectActivity ACTIVE = new ProjectActivity("Active");
	public static final ProjectActivity PASSIVE = new ProjectActivity("Passive");
	public static final ProjectActivity LOST = new ProjectActivity("Lost");
	public static final ProjectActivity CLOSED_HOLD = new ProjectActivity("ClosedHold");
	public static final ProjectActivity CLOSED_CANCEL = new ProjectActivity("ClosedCancel");
	public static final ProjectActivity CLOSED_LIVE = new ProjectActivity("ClosedLive");

	/**
	 * forName searches only this array, so a constant missing from it would never be found and
	 * would map to UNKNOWN.
	 */
	private static final ProjectActivity[] VALS = {UNKNOWN, OFFER_CALCULATION, BEING_PLANNED, PREPARATION, OPEN, ADVANCE, RESOURCE_CLEARANCE, COMMISSIONED, ACTIVE, PASSIVE, LOST, CLOSED_HOLD, CLOSED_CANCEL, CLOSED_LIVE};

	/**
	 * The constant with the given name; UNKNOWN for a name none of them has.
	 */
	public static ProjectActivity forName(String name) {
		// A linear search. A null name returns UNKNOWN, because equals(null) is false. A name in
		// another case, such as "open", also returns UNKNOWN.
		for (int i = 0; i < VALS.length; i++) {
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		return UNKNOWN;
	}

	/**
	 * True for the closed states (on hold, cancelled, live).
	 */
	public boolean isClosed() {
		// An identity check is enough because the private constructor allows only the constants
		// declared above.
		return this == CLOSED_HOLD || this == CLOSED_CANCEL || this == CLOSED_LIVE;
	}

}
