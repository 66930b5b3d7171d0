package de.norvovex.pmkernel;

import com.infodesire.v20.application.Application;

/**
 * Typesafe enum of the states of a job on a given day: planned, in process or finished, each on time or late.
 */
public class JobStatus {

	private final String name;

	private JobStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final JobStatus PLANNED = new JobStatus("PLANNED");
	public static final JobStatus PLANNED_LATE = new JobStatus("PLANNED_LATE");
	public static final JobStatus IN_PROCESS = new JobStatus("IN_PROCESS");
	public static final JobStatus IN_PROCESS_LATE = new JobStatus("IN_PROCESS_LATE");
	public static final JobStatus FINISHED = new JobStatus("FINISHED");
	public static final JobStatus FINISHED_LATE = new JobStatus("FINISHED_LATE");


	/**
	 * The state's caption in the user's language.
	 */
	public String toString(Application application) {
		return application.getCaption("Value.JobStatus", getName());
	}

	/**
	 * The state of a group of jobs from the states of two parts: planned only if both are
	 * planned, finished only if both are finished, else in process. It is late if either is late.
	 */
	public static JobStatus add(JobStatus a, JobStatus b) {
		if (a == null) return b;
		if (b == null) return a;
		boolean late = a.isLate() || b.isLate();
		if (a.isPlanned() && b.isPlanned()) return late ? PLANNED_LATE : PLANNED;
		if (a.isFinished() && b.isFinished()) return late ? FINISHED_LATE : FINISHED;
		return late ? IN_PROCESS_LATE : IN_PROCESS;
	}

	private boolean isLate() {
		return this == PLANNED_LATE || this == IN_PROCESS_LATE || this == FINISHED_LATE;
	}

	private boolean isPlanned() {
		return this == PLANNED || this == PLANNED_LATE;
	}

	private boolean isFinished() {
		return this == FINISHED || this == FINISHED_LATE;
	}

}
