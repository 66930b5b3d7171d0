/*
 * Holds a detached, in-memory copy of a Cost's field values, each wrapped in a SnapshotValue, and
 * answers the Cost interface from those copies instead of from a datastore. The copy constructor
 * reads every field from a live Cost once. After that, a getter returns the stored value, or the
 * interface's DEFAULT_ constant (false for the boolean flags) when the field was never set or was
 * cleared with setNull_. The entity lifecycle methods are inert: saving, removing and reloading do
 * nothing, and type, realm, caption, view and access rights come back null.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Cost;

import java.util.Collection;

/**
 * Represents a snapshot of a  Cost
 */
public class CostSnapshot extends AbstractSnapshotEntity implements Cost {
	
	/**
	 * Each field stays null until its setter runs, and setNull_ puts it back to null; both has and
	 * getNull_ treat that null as unset. The cost field doubles as the id through getId and setId.
	 */
	private SnapshotValue cost;
	
	/**
	 * Wofür?
	 */
	private SnapshotValue description;
	
	/**
	 * Parent Cost
	 */
	private SnapshotValue parentCost;
	
	/**
	 * Subcosts
	 */
	private SnapshotValue subcosts;
	
	/**
	 * Datev account to be used for this cost type
	 */
	private SnapshotValue datevCostAccount;
	
	/**
	 * The value added tax credited on the payment of the corresponding costs
	 */
	private SnapshotValue valueAddedTax;
	
	/**
	 * Belongs to Receipt
	 */
	private SnapshotValue belongsToReceipt;
	
	/**
	 * Belongs to Drive
	 */
	private SnapshotValue belongsToDrive;
	
	/**
	 * Belongs to Travel
	 */
	private SnapshotValue belongsToTravel;
	
	/**
	 * Additional information
	 */
	private SnapshotValue note;
	
		/**
		 * Leaves every field null, so each getter returns its default until a setter is called.
		 */
		public CostSnapshot() {
		}
	
	/**
	 * Reading parentCost and valueAddedTax can throw DataNotFoundException. That exception is
	 * swallowed and the field stays null, so the snapshot reports it as null and returns
	 * DEFAULT_ParentCost or DEFAULT_ValueAddedTax instead of failing the whole copy. Subcosts is
	 * stored as whatever Collection the original returns.
	 */
	public CostSnapshot( Cost original ) {
		setCost( original.getCost() );
		setDescription( original.getDescription() );
		try { setParentCost( original.getParentCost() ); } catch( DataNotFoundException ex ) {}
		setSubcosts( original.getSubcosts() );
		setDatevCostAccount( original.getDatevCostAccount() );
		try { setValueAddedTax( original.getValueAddedTax() ); } catch( DataNotFoundException ex ) {}
		setBelongsToReceipt( original.getBelongsToReceipt() );
		setBelongsToDrive( original.getBelongsToDrive() );
		setBelongsToTravel( original.getBelongsToTravel() );
		setNote( original.getNote() );
	}
	
	/**
	 * Returns DEFAULT_Cost when the field is unset or its wrapper reports isNull. The other
	 * reference getters below follow the same pattern.
	 */
	public String getCost() {
		if( getNull_Cost() )
			return DEFAULT_Cost;
		else
			return cost.stringValue();
	}
	
	public void setCost( String value ) {
		this.cost = new SnapshotValue(value);
	}
	
	
	/**
	 * True both for a never-set field and for a stored SnapshotValue that reports isNull, so a
	 * value passed to setCost can still read back as null.
	 */
	public boolean getNull_Cost() {
		return cost == null || cost.isNull();
	}
	
	public void setNull_Cost() {
		this.cost = null;
	}
	
	public String getDescription() {
		if( getNull_Description() )
			return DEFAULT_Description;
		else
			return description.stringValue();
	}
	
	public void setDescription( String value ) {
		this.description = new SnapshotValue(value);
	}
	
	
	public boolean getNull_Description() {
		return description == null || description.isNull();
	}
	
	public void setNull_Description() {
		this.description = null;
	}
	
	/**
	 * When unset, returns DEFAULT_ParentCost without touching the wrapper. Otherwise it unwraps
	 * through entityValue, which may throw DataNotFoundException. The cast matches setParentCost,
	 * which only accepts a Cost.
	 */
	public Cost getParentCost() throws DataNotFoundException {
		if( getNull_ParentCost() )
			return DEFAULT_ParentCost;
		else
			return (Cost) parentCost.entityValue();
	}
	
	public void setParentCost( Cost value ) {
		this.parentCost = new SnapshotValue(value);
	}
	
	
	public boolean getNull_ParentCost() {
		return parentCost == null || parentCost.isNull();
	}
	
	public void setNull_ParentCost() {
		this.parentCost = null;
	}
	
	public Collection getSubcosts() {
		if( getNull_Subcosts() )
			return DEFAULT_Subcosts;
		else
			return subcosts.collectionValue();
	}
	
	public void setSubcosts( Collection value ) {
		this.subcosts = new SnapshotValue(value);
	}
	
	
	public boolean getNull_Subcosts() {
		return subcosts == null || subcosts.isNull();
	}
	
	public void setNull_Subcosts() {
		this.subcosts = null;
	}
	
	public String getDatevCostAccount() {
		if( getNull_DatevCostAccount() )
			return DEFAULT_DatevCostAccount;
		else
			return datevCostAccount.stringValue();
	}
	
	public void setDatevCostAccount( String value ) {
		this.datevCostAccount = new SnapshotValue(value);
	}
	
	
	public boolean getNull_DatevCostAccount() {
		return datevCostAccount == null || datevCostAccount.isNull();
	}
	
	public void setNull_DatevCostAccount() {
		this.datevCostAccount = null;
	}
	
	/**
	 * Unlike getParentCost, no cast is applied; the wrapped entity is returned as a plain Entity.
	 */
	public Entity getValueAddedTax() throws DataNotFoundException {
		if( getNull_ValueAddedTax() )
			return DEFAULT_ValueAddedTax;
		else
			return valueAddedTax.entityValue();
	}
	
	public void setValueAddedTax( Entity value ) {
		this.valueAddedTax = new SnapshotValue(value);
	}
	
	
	public boolean getNull_ValueAddedTax() {
		return valueAddedTax == null || valueAddedTax.isNull();
	}
	
	public void setNull_ValueAddedTax() {
		this.valueAddedTax = null;
	}
	
	/**
	 * Returns false when unset, so a stored false and a missing value look alike;
	 * getNull_BelongsToReceipt tells them apart. The drive and travel flags behave the same way.
	 */
	public boolean getBelongsToReceipt() {
		if( getNull_BelongsToReceipt() )
			return false;
		else
			return belongsToReceipt.booleanValue();
	}
	
	public void setBelongsToReceipt( boolean value ) {
		this.belongsToReceipt = new SnapshotValue(value);
	}
	
	
	public boolean getNull_BelongsToReceipt() {
		return belongsToReceipt == null || belongsToReceipt.isNull();
	}
	
	public void setNull_BelongsToReceipt() {
		this.belongsToReceipt = null;
	}
	
	public boolean getBelongsToDrive() {
		if( getNull_BelongsToDrive() )
			return false;
		else
			return belongsToDrive.booleanValue();
	}
	
	public void setBelongsToDrive( boolean value ) {
		this.belongsToDrive = new SnapshotValue(value);
	}
	
	
	public boolean getNull_BelongsToDrive() {
		return belongsToDrive == null || belongsToDrive.isNull();
	}
	
	public void setNull_BelongsToDrive() {
		this.belongsToDrive = null;
	}
	
	public boolean getBelongsToTravel() {
		if( getNull_BelongsToTravel() )
			return false;
		else
			return belongsToTravel.booleanValue();
	}
	
	public void setBelongsToTravel( boolean value ) {
		this.belongsToTravel = new SnapshotValue(value);
	}
	
	
	public boolean getNull_BelongsToTravel() {
		return belongsToTravel == null || belongsToTravel.isNull();
	}
	
	public void setNull_BelongsToTravel() {
		this.belongsToTravel = null;
	}
	
	public String getNote() {
		if( getNull_Note() )
			return DEFAULT_Note;
		else
			return note.stringValue();
	}
	
	public void setNote( String value ) {
		this.note = new SnapshotValue(value);
	}
	
	
	public boolean getNull_Note() {
		return note == null || note.isNull();
	}
	
	public void setNull_Note() {
		this.note = null;
	}
	
	/**
	 * Returns DEFAULT_Cost when cost is unset; setId replaces the cost value itself.
	 */
	public String getId() {
		return getCost();
	}
	
	public void setId( String value ) {
		setCost( value );
	}
	
	/**
	 * Reports whether a setter has run for the named field since construction or the last
	 * setNull_, not whether the stored value is null. Names match case-sensitively against the
	 * lower-camel field names: after setCost("x"), has("cost") is true and has("Cost") is false.
	 * Any unknown name gives false, and a null argument throws NullPointerException at equals.
	 */
	public boolean has( String field ) {
		if( field.equals("cost") ) {
			return cost != null;
		}
		if( field.equals("description") ) {
			return description != null;
		}
		if( field.equals("parentCost") ) {
			return parentCost != null;
		}
		if( field.equals("subcosts") ) {
			return subcosts != null;
		}
		if( field.equals("datevCostAccount") ) {
			return datevCostAccount != null;
		}
		if( field.equals("valueAddedTax") ) {
			return valueAddedTax != null;
		}
		if( field.equals("belongsToReceipt") ) {
			return belongsToReceipt != null;
		}
		if( field.equals("belongsToDrive") ) {
			return belongsToDrive != null;
		}
		if( field.equals("belongsToTravel") ) {
			return belongsToTravel != null;
		}
		if( field.equals("note") ) {
			return note != null;
		}
		return false;
	}
	
	/**
	 * Returns null, like the realm and validity methods below, so callers get no type, realm or
	 * validity for a snapshot.
	 */
	public EntityType getEntityType() {
		return null;
	}
	
	public EntityRealm getRealm() {
		return null;
	}
	
	public DocumentValidity checkValid() {
		return null;
	}
	
	/**
	 * save, save(hints), remove and reload all return at once: nothing is written or refreshed,
	 * although their throws clauses allow datastore errors.
	 */
	public void save() throws ApplicationException, DatastoreException {
		return;
	}
	
	public void save( UpdateHints hints ) throws ApplicationException, DatastoreException {
		return;
	}
	
	public void remove() throws ApplicationException, DatastoreException {
		return;
	}
	
	/**
	 * Reports removal as not allowed, while update and read are reported as allowed.
	 */
	public boolean getRemoveAllowed() {
		return false;
	}
	
	public boolean getUpdateAllowed() {
		return true;
	}
	
	public String getCaption( boolean includeType ) {
		return null;
	}
	
	public void reload() throws DatastoreException {
		return;
	}
	
	/**
	 * Overloads equals with an Entity parameter rather than overriding Object.equals, and returns
	 * false for every argument, even this snapshot itself.
	 */
	public boolean equals( Entity other ) {
		return false;
	}
	
	/**
	 * Always false for a snapshot.
	 */
	public boolean isPersistent() {
		return false;
	}
	
	public boolean getReadAllowed() {
		return true;
	}
	
	public View createView( Application application ) {
		return null;
	}
	
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}
	
	/**
	 * Discards the given rights: getIndividualAccessRights stays null and rightsHaveChanged stays
	 * false.
	 */
	public void setIndividualAccessRights( IndividualAccessRights rights ) {
		return;
	}
	
	public boolean rightsHaveChanged() {
		return false;
	}
	}
