/*
 * Implements the product-management Module entity by keeping every property in a NamedDataSupport
 * under a capitalized string key, with the realm type fixed to MODULE. The constructors differ
 * only in where that store comes from: a given store, a Document wrapped in
 * DocumentNamedDataSupport, a new SimpleNamedDataSupport, or the data object of another entity.
 * Each property has a getter, a setter and two null accessors working on the same key, and the Id
 * is an alias for Name.
 */
package de.norvovex.projectile.modules.productManagement.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectile.modules.productManagement.Module;
import de.norvovex.projectile.modules.productManagement.ProductManagementConfigRealmType;

//----------------------------------------------------------------------------------------------------------------------
public class ModuleImpl
	extends  AbstractEntityImpl
	implements Module {

	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm, NamedDataSupport data ) {
		// The fourth argument is the key "Name", the same key the Name accessors and therefore
		// getId and setId use.
		super( realm, ProductManagementConfigRealmType.MODULE, data, "Name" );
	}
	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm, Document document ) {
		// The realm is cast to AbstractEntityRealm for the document wrapper, so a realm of any
		// other class fails here with ClassCastException before the superclass constructor runs.
		super( realm, ProductManagementConfigRealmType.MODULE, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Name" );
	}
	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm ) {
		// The new entity gets a data object created just for it, shared with no other entity.
		super( realm, ProductManagementConfigRealmType.MODULE, new SimpleNamedDataSupport(), "Name" );
	}
	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		// Takes whatever getData returns from the other entity as this entity's store, under the
		// MODULE type, whatever type that entity had.
		super( realm, ProductManagementConfigRealmType.MODULE, entity.getData(), "Name" );
	}
	//------------------------------------------------------------------
	public String getName() {
		return data.stringValue( "Name" );
	}
	//------------------------------------------------------------------
	public void setName( String value ) {
		data.setValue( "Name", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_Name() {
		// All four Name accessors must use the same key string; changing it in one place only
		// would make them address different keys.
		return data.getNull( "Name" );
	}
	//------------------------------------------------------------------
	public void setNull_Name() {
		data.setNull( "Name" );
	}
	//------------------------------------------------------------------
	public boolean getInServer() {
		// booleanValue gives a primitive, so this getter cannot show whether InServer is null;
		// call getNull_InServer when that matters.
		return data.booleanValue( "InServer" );
	}
	//------------------------------------------------------------------
	public void setInServer( boolean value ) {
		data.setValue( "InServer", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_InServer() {
		return data.getNull( "InServer" );
	}
	//------------------------------------------------------------------
	public void setNull_InServer() {
		data.setNull( "InServer" );
	}
	//------------------------------------------------------------------
	public boolean getInClient() {
		// As with InServer, only getNull_InClient tells a null flag apart from a stored one.
		return data.booleanValue( "InClient" );
	}
	//------------------------------------------------------------------
	public void setInClient( boolean value ) {
		data.setValue( "InClient", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_InClient() {
		return data.getNull( "InClient" );
	}
	//------------------------------------------------------------------
	public void setNull_InClient() {
		data.setNull( "InClient" );
	}
	//------------------------------------------------------------------
	public String getClassname() {
		// The class name is kept as plain text; nothing in this class loads or checks it.
		return data.stringValue( "Classname" );
	}
	//------------------------------------------------------------------
	public void setClassname( String value ) {
		data.setValue( "Classname", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_Classname() {
		return data.getNull( "Classname" );
	}
	//------------------------------------------------------------------
	public void setNull_Classname() {
		data.setNull( "Classname" );
	}
	//------------------------------------------------------------------
	public boolean getInheritAccessRights() {
		// InheritAccessRights follows the same flag pattern as InServer and InClient.
		return data.booleanValue( "InheritAccessRights" );
	}
	//------------------------------------------------------------------
	public void setInheritAccessRights( boolean value ) {
		data.setValue( "InheritAccessRights", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_InheritAccessRights() {
		return data.getNull( "InheritAccessRights" );
	}
	//------------------------------------------------------------------
	public void setNull_InheritAccessRights() {
		data.setNull( "InheritAccessRights" );
	}
	//------------------------------------------------------------------
	public String getId() {
		// The Id has no key of its own: getId reads Name and setId writes it, so changing the Id
		// renames the module.
		return getName();
	}
	//------------------------------------------------------------------
	public void setId( String value ) {
		setName( value );
	}
	//------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
