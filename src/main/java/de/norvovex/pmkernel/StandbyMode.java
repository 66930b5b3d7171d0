package de.norvovex.pmkernel;

/**
 * Typesafe enum of the standby modes of a job, as stored in its StandbyMode field.
 */
public class StandbyMode {

	private final String name;

	private StandbyMode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final StandbyMode NONE = new StandbyMode("NONE");
	public static final StandbyMode STANDBY = new StandbyMode("STANDBY");
	public static final StandbyMode STANDBY_ACTION = new StandbyMode("STANDBY_ACTION");

	private static final StandbyMode[] VALS = {NONE, STANDBY, STANDBY_ACTION};

	public static StandbyMode forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		throw new ClassNotFoundException("Invalid StandbyMode name: '" + name + "'");
	}

}
