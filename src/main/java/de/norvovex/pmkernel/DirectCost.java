/*
 * Declares a direct cost entry linking an Employee, a Project and a Job on a Date with a Cost
 * kind, a Currency and a rate. It also holds the amount, a ValueAddedTax and a total, plus a
 * cash-up flag and a note.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;
import java.util.Date;

public interface DirectCost extends Entity {

	public String getDirectCost();

	public void setDirectCost(String directCost);

	public String getDescription();

	public void setDescription(String description);

	public Employee getEmployee();

	public void setEmployee(Employee employee);

	public Project getProject();

	public void setProject(Project project);

	public Job getJob();

	public void setJob(Job job);

	public Date getDate();

	public void setDate(Date date);

	public Currency getCurrency();

	public void setCurrency(Currency currency);

	public double getRate();

	public void setRate(double rate);

	public Cost getCost();

	public void setCost(Cost cost);

	/**
	 * Amount and total each have their own setter, and the interface states no formula tying the
	 * total to the amount, rate or tax.
	 */
	public double getAmount();

	public void setAmount(double amount);

	public ValueAddedTax getValueAddedTax();

	public void setValueAddedTax(ValueAddedTax valueAddedTax);

	public double getAmountTotal();

	public void setAmountTotal(double amountTotal);

	public String getNote();

	public void setNote(String note);

	public boolean getCashUp();

	public void setCashUp(boolean cashUp);

	public void setId(String id);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
