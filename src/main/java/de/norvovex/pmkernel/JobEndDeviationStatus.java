package de.norvovex.pmkernel;

import com.infodesire.v20.application.Application;

/**
 * Typesafe enum of how far the prognosed end of a job lies from its planned end, from ahead of time to in danger. The thresholds come from a JobEndDeviationMapping.
 */
public class JobEndDeviationStatus {

	private final String name;

	private JobEndDeviationStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	/**
	 * The localized caption of the state (caption group Value.JobEndDeviationStatus).
	 */
	public String toString(Application application) {
		return application.getCaption("Value.JobEndDeviationStatus", getName());
	}

	public static final JobEndDeviationStatus AHEAD = new JobEndDeviationStatus("AHEAD");
	public static final JobEndDeviationStatus ON_TIME = new JobEndDeviationStatus("ON_TIME");
	public static final JobEndDeviationStatus DELAYED = new JobEndDeviationStatus("DELAYED");
	public static final JobEndDeviationStatus DANGER = new JobEndDeviationStatus("DANGER");

	private static final JobEndDeviationStatus[] VALS = {AHEAD, ON_TIME, DELAYED, DANGER};

	public static JobEndDeviationStatus forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		throw new ClassNotFoundException("Invalid JobEndDeviationStatus name: '" + name + "'");
	}

	/**
	 * The state for a deviation in percent of the planned duration (100 is exactly as planned,
	 * 120 is 20 % late): ahead below 100 less the ahead threshold, on time up to 100 plus the
	 * on-time threshold, delayed up to 100 plus the danger threshold, else in danger.
	 */
	public static JobEndDeviationStatus getStatusForPercent(double percent, JobEndDeviationMapping mapping) {
		if (percent < 100.0 - mapping.getAheadThreshold()) return AHEAD;
		if (percent <= 100.0 + mapping.getOnTimeThreshold()) return ON_TIME;
		if (percent <= 100.0 + mapping.getDangerThreshold()) return DELAYED;
		return DANGER;
	}

	/**
	 * The state of a group of jobs: the worse of the two; a missing state counts as none.
	 */
	public static JobEndDeviationStatus add(JobEndDeviationStatus a, JobEndDeviationStatus b) {
		if (a == null) return b;
		if (b == null) return a;
		return a.rank() >= b.rank() ? a : b;
	}

	private int rank() {
		for (int i = 0; i < VALS.length; i++) {
			if (VALS[i] == this) return i;
		}
		return -1;
	}

}
