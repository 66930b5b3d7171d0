package de.norvovex.pmkernel;

/**
 * The thresholds, in percent of a job's planned duration, that map the deviation of its prognosed
 * end to a JobEndDeviationStatus.
 */
public interface JobEndDeviationMapping {

	public double getAheadThreshold();

	public double getOnTimeThreshold();

	public double getDangerThreshold();

	public void setAheadThreshold(double d);

	public void setOnTimeThreshold(double d);

	public void setDangerThreshold(double d);

}
