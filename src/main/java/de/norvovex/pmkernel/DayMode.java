package de.norvovex.pmkernel;

/**
 * Typesafe enum of what a calendar day is for work: a working day, a day off (weekend), or a full or half public holiday.
 */
public class DayMode {

	private final String name;

	private DayMode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final DayMode WORKING_DAY = new DayMode("WORKING_DAY");
	public static final DayMode NON_WORKING_DAY = new DayMode("NON_WORKING_DAY");
	public static final DayMode FULL_HOLIDAY = new DayMode("FULL_HOLIDAY");
	public static final DayMode HALF_HOLIDAY = new DayMode("HALF_HOLIDAY");


	/**
	 * The share of a normal working day that is worked on a day of this mode, in percent.
	 */
	public static int getWorkingTime(DayMode mode) {
		if (mode == WORKING_DAY) return 100;
		if (mode == HALF_HOLIDAY) return 50;
		return 0;
	}

}
