/*
 * Entity contract for a time-tracking entry on a Job for one date. It holds TimeBit periods,
 * tracked time, time to completion and a state, each of the last two with a has-flag. It also has
 * estimated remaining time computed through a TimeTrackingCache, assessable time, a times string,
 * and the notes of its periods.
 */
package de.norvovex.pmkernel;

import de.norvovex.pmkernel.cache.TimeTrackingCache;

import java.util.Date;
import java.util.List;

public interface TimeTracking extends Entity {

    public Job getJob();
	
	public void setJob(Job job);
	

	public Date getDate();
	
	public void setDate(Date date);
	
	
	public EntityList /* of TimeBit */ getPeriods();
	
	
	public double getTime();
	
	public void setTime(double time);
	
	
	public double getTimeToCompletion();
	
	public void setTimeToCompletion(double timeToCompletion);
	
	/**
	 * Flag next to the primitive value, so an unset time to completion can be told from 0.0;
	 * getHasState does the same for the state.
	 */
	public boolean getHasTimeToCompletion();  
	

	public double getState(); 

	public void setState(double state);

    public boolean getHasState();
	
	 
	public boolean hasEstimatedRemainingTime();
    
	
    /**
     * Takes a TimeTrackingCache; TimeTrackingCache.NO_CACHE offers an empty instance for callers
     * without one.
     */
    public double getEstimatedRemainingTime(TimeTrackingCache cache);


	public void setId(String id);

	public void setPeriods(EntityList periods);

	/**
	 * The result depends on the takeTime argument, while the setter stores a single value.
	 */
	public double getAssessableTime(boolean takeTime);

	public void setAssessableTime(double assessableTime);

	public void setHasTimeToCompletion(boolean hasTimeToCompletion);

	public void setHasState(boolean hasState);

	public String getTimes();

	/**
	 * Overloads getTimes() with a String parameter and void return.
	 */
	public void getTimes(String times);

	public void setInternalNote(String internalNote);

	/**
	 * The notes of the periods, in period order; periods without note are left out.
	 */
	public List<String> getNotes();

}
