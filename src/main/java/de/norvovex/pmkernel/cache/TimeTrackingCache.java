package de.norvovex.pmkernel.cache;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeTracking;

import java.util.HashMap;
import java.util.Map;

/**
 * Ausreichend flacher Cache.
 * 
 * Wir gehen davon aus, dass eine Berechnung nicht voraussetzt,
 * daß zwischendurch wieder Items aus dem Cache entfernt werden.
 * Gegebenenfalls muss das Objekt vergessen und neu erzeugt werden.
 */	
public class TimeTrackingCache {
	
    /**
     * One shared instance. Entries put through it stay visible to every caller that uses it.
     */
    public static final TimeTrackingCache NO_CACHE = new TimeTrackingCache();

    
	private Map trackedTimes = new HashMap();

	
	public void putTrackedTime (Job job, double time) {
		trackedTimes.put(job, new Double(time));
	}
	
	public Double getTrackedTime (Job job) {
		// A null result means no tracked time is cached, which is different from a cached 0.0.
		return (Double)trackedTimes.get(job);
	}
	
	
	private Map timesAfterLastEstimation = new HashMap();

	
	public void putTimeAfterLastEstimation (Job job, double time) {
		timesAfterLastEstimation.put(job, new Double(time));
	}
	
	public Double getTimeAfterLastEstimation (Job job) {
		return (Double)timesAfterLastEstimation.get(job);
	}

	
	private Map lastEstimations = new HashMap();

	
	/**
	 * A null estimation may be stored. Use isLastEstimationCached to tell a stored null from a job
	 * not looked up yet.
	 */
	public void putLastEstimation (Job job, TimeTracking lastEstimation) {
		lastEstimations.put(job, lastEstimation);
	}
	
	public TimeTracking getLastEstimation (Job job) {
		return (TimeTracking)lastEstimations.get(job);
	}

	public boolean isLastEstimationCached (Job job) {
		// Uses containsKey because getLastEstimation returns null both for a missing entry and for
		// a stored null.
		return lastEstimations.containsKey(job);
	}

}
