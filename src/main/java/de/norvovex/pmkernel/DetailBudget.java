/*
 * Declares a budget entry for a date range, linked to a Project and a Portfolio. It holds target
 * and planned times as doubles, categories both as BudgetCategory objects and as Strings, and a
 * tracked time that can only be read.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import de.norvovex.pmkernel.consolidation.budget.BudgetCategory;
import java.awt.Color;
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

	public String getDescription();

	public void setDescription(String description);

	public String getNote();

	public void setNote(String note);

	public BudgetCategory[] getCategories();

	public String[] getStringCategories();

	public double getProjectTimePlanning();

	public void setProjectTimePlanning(double targetTime);

	/**
	 * This interface has no setter for the tracked time, unlike the target and planned times.
	 */
	public double getTrackedTime();

	public LocalizedString getStateValue();

	public Color getStateColor();

}
