/*
 * Holds a Module's values in memory, one SnapshotValue per field, without any realm or data store
 * behind it. A null field reference means unset, and each getter then returns a fixed default
 * instead of failing: the name "ProductManagement", true for the three flags, and a fixed class
 * name. The copy constructor fills every field through the source's getters. The Entity methods do
 * nothing, so saving or removing a snapshot changes no stored data.
 */
package de.norvovex.projectile.modules.productManagement.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.modules.productManagement.Module;

///-----------------------------------------------------------------------------------------------------------------------
public class ModuleSnapshot
	extends  AbstractSnapshotEntity
	implements Module {

	private SnapshotValue name;
	private SnapshotValue inServer;
	private SnapshotValue inClient;
	private SnapshotValue classname;
	private SnapshotValue inheritAccessRights;

	public ModuleSnapshot() {
	}

	public ModuleSnapshot( Module original ) {
		// Values are copied through the source's getters, so all five fields are set afterwards.
		// For example, copying a snapshot whose Name is unset stores "ProductManagement"
		// explicitly.
		this();
		setName( original.getName() );
		setInServer( original.getInServer() );
		setInClient( original.getInClient() );
		setClassname( original.getClassname() );
		setInheritAccessRights( original.getInheritAccessRights() );
	}

	public String getName() {
		// Falls back to the default both when the field reference is null and when the stored
		// SnapshotValue reports itself null.
		if( getNull_Name() ) {
			return "ProductManagement";
		}
		return name.stringValue();
	}
	@Override
	public void setName( String value ) {
		// Wraps the value in a new SnapshotValue that replaces any earlier one rather than
		// changing it.
		this.name = new SnapshotValue( value );
	}
	@Override
	public boolean getNull_Name() {
		return name == null  ||  name.isNull();
	}
	@Override
	public void setNull_Name() {
		// Dropping the reference makes has("name") report false and brings getName back to its
		// default.
		name = null;
	}

	public boolean getInServer() {
		if( getNull_InServer() ) {
			// An unset flag reads as true, so a fresh snapshot returns true from both getInServer
			// and getNull_InServer.
			return true;
		}
		return inServer.booleanValue();
	}
	@Override
	public void setInServer( boolean value ) {
		this.inServer = new SnapshotValue( value );
	}
	@Override
	public boolean getNull_InServer() {
		return inServer == null  ||  inServer.isNull();
	}
	@Override
	public void setNull_InServer() {
		inServer = null;
	}

	public boolean getInClient() {
		if( getNull_InClient() ) {
			return true;
		}
		return inClient.booleanValue();
	}
	@Override
	public void setInClient( boolean value ) {
		this.inClient = new SnapshotValue( value );
	}
	@Override
	public boolean getNull_InClient() {
		return inClient == null  ||  inClient.isNull();
	}
	@Override
	public void setNull_InClient() {
		inClient = null;
	}

	public String getClassname() {
		if( getNull_Classname() ) {
			return "de.norvovex.modules.productManagement.ProductManagementModule";
		}
		return classname.stringValue();
	}
	@Override
	public void setClassname( String value ) {
		this.classname = new SnapshotValue( value );
	}
	@Override
	public boolean getNull_Classname() {
		return classname == null  ||  classname.isNull();
	}
	@Override
	public void setNull_Classname() {
		classname = null;
	}

	public boolean getInheritAccessRights() {
		if( getNull_InheritAccessRights() ) {
			// Same default as the other two flags: unset means true.
			return true;
		}
		return inheritAccessRights.booleanValue();
	}
	@Override
	public void setInheritAccessRights( boolean value ) {
		this.inheritAccessRights = new SnapshotValue( value );
	}
	@Override
	public boolean getNull_InheritAccessRights() {
		return inheritAccessRights == null  ||  inheritAccessRights.isNull();
	}
	@Override
	public void setNull_InheritAccessRights() {
		inheritAccessRights = null;
	}

	@Override
	public String getId() {
		return getName();
	}

	@Override
	public void setId( String value ) {
		setName( value );
	}

	@Override
	public boolean has( String field ) {
		// Field names here are lower camel case, unlike the capitalized data keys. Only a null
		// reference counts as missing, so a SnapshotValue that reports null still counts as
		// present. A null argument throws NullPointerException.
		if( field.equals( "name" ) ) {
			return name != null;
		}
		if( field.equals( "inServer" ) ) {
			return inServer != null;
		}
		if( field.equals( "inClient" ) ) {
			return inClient != null;
		}
		if( field.equals( "classname" ) ) {
			return classname != null;
		}
		if( field.equals( "inheritAccessRights" ) ) {
			return inheritAccessRights != null;
		}

		// Any other field name is reported as absent.
		return false;
	}

	public EntityType getEntityType() {
		// The snapshot has no entity type, realm, caption, view or access rights. It reports
		// itself as not persistent, allows reading and updating but not removal, and
		// equals(Entity) returns false for every argument, including this object.
		return null;
	}
	public boolean equals(Entity entity) {
			return false;
	}
	public boolean getRemoveAllowed() {
		return false;
	}
	public boolean getUpdateAllowed() {
		return true;
	}
	public String getCaption( boolean addType ) {
		return null;
	}
	public EntityRealm getRealm() {
		return null;
	}
	public boolean isPersistent() {
		return false;
	}
	public boolean getReadAllowed() {
		return true;
	}
	public DocumentValidity checkValid() {
		return null;
	}
	/**
	 * save, remove and reload have empty bodies, so changes stay in this object only.
	 */
	public void save() throws ApplicationException, DatastoreException {
	}
	public void save( UpdateHints hints ) throws ApplicationException, DatastoreException {
	}
	public void remove() throws ApplicationException, DatastoreException {
	}
	public void reload()
		throws DatastoreException {
	}
	public View createView( Application app ) {
		return null;
	}
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}
	public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
	}
	public boolean rightsHaveChanged() {
		return false;
	}
}
///-----------------------------------------------------------------------------------------------------------------------
