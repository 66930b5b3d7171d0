package de.norvovex.pmkernel;

import java.util.Date;

public interface DetailBudget extends Entity {

	public Date getBegin();

	public void setBegin(Date begin);

	public Date getEnd();

	public void setEnd(Date end);

	public void setId(String id);

	public Project getProject();

	public void setProject(Project project);

	public Portfolio getPortfolio();

	public void setPortfolio(Portfolio portfolio);

	public double getTargetTime();

	public void setTargetTime(double targetTime);

}

