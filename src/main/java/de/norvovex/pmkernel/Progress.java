package de.norvovex.pmkernel;

/**
 * The progress of a job: its state (share done, 0 to 1) and its time to completion in hours.
 */
public interface Progress {

	public Double getState();

	public void setState(Double state);

	public Double getTimeToCompletion();

	public void setTimeToCompletion(Double timeToCompletion);

	public void accumulate(Progress current, double weight);

}
