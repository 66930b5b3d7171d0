/*
 * Abstract base for a direct cost entry. It keeps plain values such as description, date, rate,
 * amounts, note and a cash-up flag, and gets employee, project, job, currency, cost and value
 * added tax lazily. Each of those six getters calls its own abstract load hook only while its
 * field is null. A subclass decides how a reference is resolved, and a setter can fill the field
 * in ahead of time so the load is skipped. Equality and hashing both use the cached entity
 * address.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.DirectCost;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ValueAddedTax;

import java.util.Date;

public abstract class DirectCostData implements DirectCost {
	
	private String directCost;

	private String description;
	
	private Employee employee;
	
	private Project project;
	
	private Job job;
	
	private Date date;
	
	private Currency currency;
	
	private double rate;
	
	private Cost cost;
	
	private double amount;
	
	private ValueAddedTax valueAddedTax;
	
	/**
	 * Stored as given. Nothing here derives it from amount, rate or tax.
	 */
	private double amountTotal;
	
	private String note;
	
	private boolean cashUp;
	
	private String id;
	
	private EntityAddress entityAddress;
	
	public String getDirectCost() {
		return directCost;
	}

	public void setDirectCost(String directCost) {
		this.directCost = directCost;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Employee getEmployee() {
		// If loadEmployee leaves the field null, null is returned and the load runs again on the
		// next call. The other lazy getters behave the same way.
		if(employee == null)
			loadEmployee();
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	/**
	 * The getter returns only what the field holds after this call, so the hook has to assign it,
	 * for example through setEmployee, to change the result.
	 */
	protected abstract void loadEmployee();
	
	public Project getProject() {
		if(project == null)
			loadProject();
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	protected abstract void loadProject();
	
	public Job getJob() {
		if(job == null)
			loadJob();
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	protected abstract void loadJob();

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Currency getCurrency() {
		if(currency == null)
			loadCurrency();
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	protected abstract void loadCurrency(); 
	
	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public Cost getCost() {
		if(cost == null)
			loadCost();
		return cost;
	}

	public void setCost(Cost cost) {
		this.cost = cost;
	}

	protected abstract void loadCost();

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public ValueAddedTax getValueAddedTax() {
		if(valueAddedTax == null)
			loadValueAddedTax();
		return valueAddedTax;
	}

	public void setValueAddedTax(ValueAddedTax valueAddedTax) {
		this.valueAddedTax = valueAddedTax;
	}

	protected abstract void loadValueAddedTax();
	
	public double getAmountTotal() {
		return amountTotal;
	}

	public void setAmountTotal(double amountTotal) {
		this.amountTotal = amountTotal;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public boolean getCashUp() {
		return cashUp;
	}

	public void setCashUp(boolean cashUp) {
		this.cashUp = cashUp;
	}
	
	@Override
	public EntityType getEntityType() {
		return EntityType.DIRECT_COST;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * With includeType false the result keeps the leading space, so id "12" gives " 12".
	 */
	public String getCaption(boolean includeType) {
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}
	
	/**
	 * Hashes the same address that equals compares, so equal entries share a hash code.
	 */
	public int hashCode() {
		return getEntityAddress().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality compares entity addresses only; an object that is no Entity is not equal.
		return obj instanceof Entity && getEntityAddress().equals(((Entity)obj).getEntityAddress());
	}
	
	@Override
	public EntityAddress getEntityAddress() {
		// The address is built from this object once, on first use, and the same instance is
		// returned afterwards.
		if(entityAddress == null)
			entityAddress = new EntityAddress(this);
		return entityAddress;
	}

	@Override
	public String toString() {
		return getCaption(true);
	}
	
}
