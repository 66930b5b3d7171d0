/*
 * Entity contract for one time period inside a TimeTracking: start, end, a duration, a fixed flag,
 * a note, an occupation and a cost unit, plus a back-link to the owning tracking.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface TimeBit extends Entity {

	public void setId(String id);

		public boolean getFixed();
	
		public void setFixed(boolean fixed);


    public String getNote();
	
	public void setNote(String note);
	
	
	/**
	 * Duration is a field of its own; the interface does not derive it from start and end.
	 */
	public double getDuration();
	
	public void setDuration(double duration);
	

    public Date getStart();

    public void setStart(Date start);
    

    public Date getEnd();

    public void setEnd(Date end);
    

    /**
     * Back-reference to the owner, whose getPeriods lists TimeBit entries.
     */
    public TimeTracking getTimeTracking();
    
    public void setTimeTracking(TimeTracking timeTracking);
    


	public Occupation getOccupation();

	public void setOccupation(Occupation occupation);

	public CostUnit getCostUnit();

	public void setCostUnit(CostUnit costUnit);

}
