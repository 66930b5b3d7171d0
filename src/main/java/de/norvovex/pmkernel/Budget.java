package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;
import java.util.Date;

public interface Budget extends Entity {

	public Date getBegin();

	public void setBegin(Date begin);

	public Date getEnd();

	public void setEnd(Date end);

	public void setId(String id);

	public Project getProject();

	public void setProject(Project project);

	public LocalizedString getStateValue();

	public Color getStateColor();

	/**
	 * Lets the budget span the planned dates of its project (begin and end date planning).
	 */
	public void applyProjectDates();

}
