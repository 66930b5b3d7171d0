/*
 * Accumulates the figures for one job from its time-tracking entries, which are expected in
 * ascending date order. Each iterate call adds the entry's time to the overall sums, and also to
 * the subrange sums when its date lies inside the inclusive bounds. The same call moves the first
 * and last tracking dates and records the latest state and time to completion. finish is called
 * once after the last entry.
 */
package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import de.norvovex.pmkernel.TimeTracking;

import java.util.Date;

/**
 * TimeTrackingTotals
 * 
 *
 */
public class TimeTrackingTotals {

	/**
	 * Sums over every entry, whatever its date.
	 */
	private double time, assessableTime;
	private Date firstTracking, lastTracking, lastEstimation;
	/**
	 * Boxed so that null means no entry has carried the value yet.
	 */
	private Double state, timeToCompletion;
	/**
	 * Time tracked after the most recent entry that carried a state or a time to completion. For
	 * example, with entries of 2h, then 3h carrying a state, then 1h, the total is 2, then 0 (the
	 * estimating entry resets it, including its own 3h), then 1.
	 */
	private double timeAfterLastEstimation;
	/**
	 * Sums restricted to entries dated within [start, end].
	 */
	private double timeSubrange, assessableTimeSubrange;
	
	public TimeTrackingTotals () {
	
	}
	
	public void iterate ( TimeTracking timeTracking,
		Date start, Date end, boolean takeTimeAsTracked ) {

		time += timeTracking.getTime();
		assessableTime += timeTracking.getAssessableTime( takeTimeAsTracked );
		timeAfterLastEstimation += timeTracking.getTime();
		// Both bounds are inclusive, so a date equal to start or end counts; a null bound leaves
		// that side open.
		if ( ( start == null || ! timeTracking.getDate().before( start ) ) &&
			( end == null || ! timeTracking.getDate().after( end ) ) ) {

			timeSubrange += timeTracking.getTime();
			assessableTimeSubrange +=
				timeTracking.getAssessableTime( takeTimeAsTracked );
		}
		// Only the first call sets this, which gives the earliest date as long as entries arrive
		// in ascending date order.
		if ( firstTracking == null ) {

			firstTracking = timeTracking.getDate();
		}
		// Overwritten on every call, so it ends as the date of the last entry fed in.
		lastTracking = timeTracking.getDate();
		// An entry with only a state keeps the earlier time to completion, and an entry with only
		// a time to completion keeps the earlier state; either one moves the estimation date.
		if ( timeTracking.getHasState() || timeTracking.getHasTimeToCompletion() ) {
			lastEstimation = timeTracking.getDate();
			if ( timeTracking.getHasState() ) {
				state = new Double( timeTracking.getState() );
			}
			if ( timeTracking.getHasTimeToCompletion() ) {
				timeToCompletion = new Double( timeTracking.getTimeToCompletion() );
			}
			timeAfterLastEstimation = 0;
		}
	}
	
	public void finish () {

		// Without any estimation, the running sum would equal the whole tracked time; it is forced
		// to 0 instead.
		if ( lastEstimation == null ) {

			timeAfterLastEstimation = 0;
		}
	}
	
	public double getTime () {
		return time;
	}
	public void setTime ( double time ) {
		this.time = time;
	}
	public double getAssessableTime () {
		return assessableTime;
	}
	public void setAssessableTime ( double assessableTime ) {
		this.assessableTime = assessableTime;
	}
	public Date getFirstTracking () {
		return firstTracking;
	}
	public void setFirstTracking ( Date firstTracking ) {
		this.firstTracking = firstTracking;
	}
	public Date getLastTracking () {
		return lastTracking;
	}
	public void setLastTracking ( Date lastTracking ) {
		this.lastTracking = lastTracking;
	}
	public Date getLastEstimation () {
		return lastEstimation;
	}
	public void setLastEstimation ( Date lastEstimation ) {
		this.lastEstimation = lastEstimation;
	}
	public Double getState () {
		return state;
	}
	public void setState ( Double state ) {
		this.state = state;
	}
	public Double getTimeToCompletion () {
		return timeToCompletion;
	}
	public void setTimeToCompletion ( Double timeToCompletion ) {
		this.timeToCompletion = timeToCompletion;
	}
	public double getTimeAfterLastEstimation () {
		return timeAfterLastEstimation;
	}
	public void setTimeAfterLastEstimation ( double timeAfterLastEstimation ) {
		this.timeAfterLastEstimation = timeAfterLastEstimation;
	}
	
	public String toString () {
		return "time/timeSub/first/last/est.date/state/timetocompl./time after est."
			+ time + "/" + timeSubrange + "/"
			+ firstTracking + "/" + lastTracking + "/"
			+ lastEstimation + "/"
			+ state + "/" + timeToCompletion + "/"
			+ timeAfterLastEstimation;
	}

	public double getTimeSubrange () {
		return timeSubrange;
	}

	public void setTimeSubrange ( double timeSubrange ) {
		this.timeSubrange = timeSubrange;
	}

	public double getAssessableTimeSubrange () {
		return assessableTimeSubrange;
	}

	public void setAssessableTimeSubrange ( double assessableTimeSubrange ) {
		this.assessableTimeSubrange = assessableTimeSubrange;
	}
	
}
