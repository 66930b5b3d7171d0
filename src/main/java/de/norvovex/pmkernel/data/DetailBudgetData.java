/*
 * Abstract base for a budget entity. It stores a begin and end date, an id and a target time, and
 * gets its project and portfolio lazily through two load hooks that a subclass implements.
 * Identity rests on an entity address that is built on first use and cached. hashCode and equals
 * both go through that address, so two entities are equal whenever their addresses are equal, even
 * across classes.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Portfolio;
import de.norvovex.pmkernel.Project;

import java.util.Date;

public abstract class DetailBudgetData implements DetailBudget {

	private Date begin;
	
	private Date end;
	
	private String id;

	private Project project;
	
	private Portfolio portfolio;
	
	private double targetTime;
	
	private EntityAddress entityAddress;
	
	@Override
	public Date getBegin() {
		return begin;
	}

	@Override
	public void setBegin(Date begin) {
		this.begin = begin;
	}

	@Override
	public Date getEnd() {
		return end;
	}

	@Override
	public void setEnd(Date end) {
		this.end = end;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.BUDGET;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getCaption(boolean includeType) {
		// Joins the type's text, a space and the id. With includeType false the result still
		// begins with the space, so an id of "7" gives " 7".
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}

	@Override
	public Project getProject() {
		// Loads only while the field is null. If the hook leaves it null, null is returned and the
		// next call tries again.
		if(project == null)
			loadProject();
		return project;
	}
	
	@Override
	public void setProject(Project project) {
		this.project = project;
	}

	protected abstract void loadProject(); 
	
	@Override
	public Portfolio getPortfolio() {
		if(portfolio == null)
			loadPortfolio();
		return portfolio;
	}

	@Override
	public void setPortfolio(Portfolio portfolio) {
		this.portfolio = portfolio;
	}

	protected abstract void loadPortfolio(); 

	public double getTargetTime() {
		return targetTime;
	}

	public void setTargetTime(double targetTime) {
		this.targetTime = targetTime;
	}
	
	@Override
	public int hashCode() {
		return getEntityAddress().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Entity && getEntityAddress().equals(((Entity)obj).getEntityAddress());
	}
	
	@Override
	public EntityAddress getEntityAddress() {
		if(entityAddress == null)
			entityAddress = new EntityAddress(this);
		return entityAddress;
	}
	
}
