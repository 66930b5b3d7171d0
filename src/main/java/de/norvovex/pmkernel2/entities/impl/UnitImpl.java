/*
 * Exposes a unit entity's fields Unit, Description, UnitManagers, UnitMembers, ParentUnit,
 * Subunits and Note as typed getters and setters over the inherited data support, each field
 * addressed by its name string. Every constructor hands the superclass the realm, the UNIT realm
 * type, a data support and "Unit" as the key field name; they differ only in where that data
 * support comes from. Each field has, beside its getter and setter, a getNull_ test and a setNull_
 * marker that go to the data support's null handling.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/**
 * Implementierung für Unit. The key field is Unit.
 */
public class UnitImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.Unit {

	/**
	 * Passes the given data support on unchanged, so every field access below reads and writes
	 * that object.
	 */
	public UnitImpl( EntityRealm realm, NamedDataSupport data ) {

		super( realm, PMKernelEntityRealmType.UNIT, data, "Unit" );

	}


	/**
	 * Builds the field data from a document. The realm must be an AbstractEntityRealm.
	 */
	public UnitImpl( EntityRealm realm, Document document ) {

		// The cast throws ClassCastException when the realm is not an AbstractEntityRealm.
		super( realm, PMKernelEntityRealmType.UNIT,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Unit" );

	}


	/**
	 * Starts from a new SimpleNamedDataSupport, for a unit whose fields are filled in afterwards.
	 */
	public UnitImpl( EntityRealm realm ) {

		super( realm, PMKernelEntityRealmType.UNIT, new SimpleNamedDataSupport(), "Unit" );

	}


	/**
	 * Reuses the data support returned by the other entity's getData() instead of building one.
	 */
	public UnitImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		super( realm, PMKernelEntityRealmType.UNIT, entity.getData(), "Unit" );

	}


	public String getUnit() {

		return data.stringValue( "Unit" );

	}


	public void setUnit( String value ) {

		data.setValue( "Unit", value );

	}


	public boolean getNull_Unit() {

		return data.getNull( "Unit" );

	}


	public void setNull_Unit() {

		data.setNull( "Unit" );

	}


	public String getDescription() {

		return data.stringValue( "Description" );

	}


	public void setDescription( String value ) {

		data.setValue( "Description", value );

	}


	public boolean getNull_Description() {

		return data.getNull( "Description" );

	}


	public void setNull_Description() {

		data.setNull( "Description" );

	}


	public Collection getUnitManagers() {

		// Returns the raw Collection held under UnitManagers; element types are not checked here.
		return data.collectionValue( "UnitManagers" );

	}


	public void setUnitManagers( Collection value ) {

		data.setValue( "UnitManagers", value );

	}


	public boolean getNull_UnitManagers() {

		return data.getNull( "UnitManagers" );

	}


	public void setNull_UnitManagers() {

		data.setNull( "UnitManagers" );

	}


	public Collection getUnitMembers() {

		return data.collectionValue( "UnitMembers" );

	}


	public void setUnitMembers( Collection value ) {

		data.setValue( "UnitMembers", value );

	}


	public boolean getNull_UnitMembers() {

		return data.getNull( "UnitMembers" );

	}


	public void setNull_UnitMembers() {

		data.setNull( "UnitMembers" );

	}


	/**
	 * entityValue resolves the stored ParentUnit reference and may throw DataNotFoundException,
	 * which goes to the caller; no other getter here declares a checked exception.
	 */
	public Entity getParentUnit() throws DataNotFoundException {

		return data.entityValue( "ParentUnit" );

	}


	public void setParentUnit( Entity value ) {

		data.setValue( "ParentUnit", value );

	}


	public boolean getNull_ParentUnit() {

		return data.getNull( "ParentUnit" );

	}


	public void setNull_ParentUnit() {

		data.setNull( "ParentUnit" );

	}


	/**
	 * Subunits is stored as its own collection, separately from ParentUnit.
	 */
	public Collection getSubunits() {

		return data.collectionValue( "Subunits" );

	}


	public void setSubunits( Collection value ) {

		data.setValue( "Subunits", value );

	}


	public boolean getNull_Subunits() {

		return data.getNull( "Subunits" );

	}


	public void setNull_Subunits() {

		data.setNull( "Subunits" );

	}


	public String getNote() {

		return data.stringValue( "Note" );

	}


	public void setNote( String value ) {

		data.setValue( "Note", value );

	}


	public boolean getNull_Note() {

		return data.getNull( "Note" );

	}


	public void setNull_Note() {

		data.setNull( "Note" );

	}

}
