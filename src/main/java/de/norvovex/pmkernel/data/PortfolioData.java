/*
 * Holds the data of a portfolio: its id and its list of projects, which is loaded lazily through
 * an abstract method that a subclass implements. Equality and hash code are both taken from one
 * EntityAddress, which is built from this object on first use and then cached.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Portfolio;

public abstract class PortfolioData implements Portfolio {
	
	private EntityList projects;

	private String id;
	
	private EntityAddress entityAddress;
	
	

	
	@Override
	public EntityType getEntityType() {
		return EntityType.PORTFOLIO;
	}


	@Override
	public EntityList getProjects() {
		// While the field is null, each call runs loadProjects again, so a loader that never calls
		// setProjects makes this return null.
		if ( projects == null )
			loadProjects();
		return projects;
	}
	
	
	public void setProjects(EntityList projects) {
		this.projects = projects;
	}
	
	
	/**
	 * Subclass may call setProjects() to pre-load the reference entities.
	 */
	protected abstract void loadProjects();

	
	public String getId() {
		return id;
	}
	public void setId( String id ) {
		this.id = id;
	}

	

	@Override
	public int hashCode() {
		EntityAddress localEntityAddr = getEntityAddress();
		return localEntityAddr.hashCode();
	}

	@Override
	public boolean equals( Object that ) {
		EntityAddress localEntityAddr = getEntityAddress();
		// Null and non-Entity arguments return false.
		return that instanceof Entity && localEntityAddr.equals(( (Entity) that).getEntityAddress() );
	}
	

	@Override
	public EntityAddress getEntityAddress() {
		if (entityAddress == null)
			entityAddress = new EntityAddress( this );
		return entityAddress;
	}

}
