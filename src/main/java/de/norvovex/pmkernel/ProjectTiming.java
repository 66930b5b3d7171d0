/*
 * A timing link between two Linkable items of a project. It has one of the four start or end
 * dependency kinds, a minimum and maximum time, and a days-per-week value. The applyMinBufferTime
 * and applyMaxBufferTime methods shift a date by these limits in the given direction.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.util.time.PersonDayTime;

import java.util.Date;

public interface ProjectTiming extends Entity {

	/**
	 * The four dependency kinds are plain String constants, so compare them with equals(); another
	 * spelling matches none of them.
	 */
	public static final String START_START = "StartStart";
	public static final String START_END = "StartEnd";
	public static final String END_START = "EndStart";
	public static final String END_END = "EndEnd";
	

	/**
	 * Source and target are Linkable, not fixed to jobs or milestones.
	 */
	public Linkable getSource();
	
	public void setSource(Linkable source);
	
	public Linkable getTarget();

	public void setTarget(Linkable target);

	
	public Project getProject();
	
	public void setProject(Project project);
	

    public String getProjectOrder();
	
	public void setProjectOrder(String projectOrder);
	
	
    /**
     * Whole-number limits, because both are ints.
     */
    public int getMinTime();
	
	public void setMinTime(int minTime);
	
	
    public int getMaxTime();
	
	public void setMaxTime(int maxTime);
	
	
	public int getDaysPerWeek();
	
	public void setDaysPerWeek(int daysPerWeek);
	
	
    public String getNote();
	
	public void setNote(String note);
	
	
	/**
	 * The forward flag chooses the direction in which the buffer is applied.
	 */
	public Date applyMinBufferTime (Date date, boolean forward);
	
	public Date applyMaxBufferTime (Date date, boolean forward);
	

	public void setId(String id);

	/**
	 * The PersonDayTime form exists for the minimum buffer only.
	 */
	public PersonDayTime applyMinBufferTime (PersonDayTime time, boolean forward);

}
