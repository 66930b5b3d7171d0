/*
 * Declares a deadline entity linked to one Milestone and one Employee. It has a report date, a
 * milestone Date kept as its own field beside the Milestone link, a note, a debug String and a
 * state value and color.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface Deadline extends Entity {

	public String getDeadline();

	public void setDeadline(String deadline);

	public Milestone getMilestone();

	public void setMilestone(Milestone milestone);

	public Date getReportDate();

	public void setReportDate(Date reportDate);

	public Date getMilestoneDate();

	public void setMilestoneDate(Date milestoneDate);

	public Employee getEmployee();

	public void setEmployee(Employee employee);

	public String getNote();

	public void setNote(String note);

	public void setId(String id);

	public String debug();

	public com.infodesire.v20.locale.LocalizedString getStateValue();

	public java.awt.Color getStateColor();

}
