package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;

import java.util.Date;

/**
 * A public holiday of a filiale; the subclass fills begin and end from its document.
 */
public abstract class HolidayModel implements Entity, Container {

	private Date dateBegin;
	private Date dateEnd;
	private EntityAddress entityAddress;

	public Date getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin( Date dateBegin ) {
		this.dateBegin = dateBegin;
	}

	public Date getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd( Date dateEnd ) {
		this.dateEnd = dateEnd;
	}

	// entity identity ////////////////////////////////////////////////////////

	public EntityType getEntityType() {
		return EntityType.HOLIDAY;
	}

	/**
	 * Created on the first request; later calls return the same instance.
	 */
	public EntityAddress getEntityAddress() {
		if( entityAddress == null ) {
			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}

	public int hashCode() {
		return getEntityAddress().hashCode();
	}

	public boolean equals( Object obj ) {
		return obj instanceof Entity
			&& getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
	}

	public String toString() {
		return getCaption( true );
	}

	// event notification ///////////////////////////////////////////////////////

	public void notifyAdd( EntityList list, int pos, Entity entity ) {
	// processing when other entities are added to this entity
	}

	public void notifyRemove( EntityList list, int pos, Entity entity ) {
	// processing when the entity has been removed from this container
	}

	/**
	 * Performs domain logic validation.
	 */
	public DocumentValidity checkValid() {
	// No domain rules are checked; callers get null rather than a validity object.
	return null;
	}

}
