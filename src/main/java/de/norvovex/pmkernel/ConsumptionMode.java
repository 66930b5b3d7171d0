package de.norvovex.pmkernel;

/**
 * Typesafe enum of how the planner shares a day among jobs: GREEDY gives the first job all it can take, COOPERATIVE shares the hours.
 */
public class ConsumptionMode {

	private final String name;

	private ConsumptionMode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final ConsumptionMode GREEDY = new ConsumptionMode("GREEDY");
	public static final ConsumptionMode COOPERATIVE = new ConsumptionMode("COOPERATIVE");

	private static final ConsumptionMode[] VALS = {GREEDY, COOPERATIVE};

	public static ConsumptionMode forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		throw new ClassNotFoundException("Invalid ConsumptionMode name: '" + name + "'");
	}

}
