/*
 * One working-time entry of an employee for a date. It holds a presence string, a duration, a
 * times string and a mode. It also carries a separate flag that marks the entry as applied for
 * removal.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface WorkingTime extends Entity {

    public Employee getEmployee();
	
	public void setEmployee(Employee employee);
	

    public Date getDate();
	
	public void setDate(Date date);
	
	
    public String getPresence();
	
	public void setPresence(String presence);
	

    public double getDuration();
	
	public void setDuration(double duration);
	
	
    public String getTimes();
	
	public void setTimes(String times);
	
	
    /**
     * Stored as an int through WorkingTimeMode.toInt and read back with forInt.
     */
    public WorkingTimeMode getMode();
	
	public void setMode(WorkingTimeMode mode);
	

	/**
	 * The removal application is only a flag that can be set and read.
	 */
	public void setAppliedForRemoval(boolean apply);

	public boolean getAppliedForRemoval();

}
