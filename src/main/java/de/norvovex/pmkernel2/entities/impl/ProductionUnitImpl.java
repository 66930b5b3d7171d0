/*
 * Production-unit entity whose four attributes live in the inherited data object under "Id",
 * "Name", "Description" and "Requirements". These keys match the constants in ProductionUnitFields
 * but are written here as literals, so renaming one means changing both places. Each attribute has
 * a getter, a setter, a getNull_ test and a setNull_ clear, all going to data with the same key.
 * The constructors differ only in where the data comes from, and each passes type PRODUCTION_UNIT
 * and "Id" to the superclass.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProductionUnit;

import java.util.Collection;

public class ProductionUnitImpl extends AbstractEntityImpl implements ProductionUnit {

	public ProductionUnitImpl( EntityRealm realm, NamedDataSupport data ) {

		super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT, data, "Id" );

	}


	public ProductionUnitImpl( EntityRealm realm, Document document ) {

		// As in ProcessImpl, the realm must be an AbstractEntityRealm, or the cast throws
		// ClassCastException.
		super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Id" );

	}


	public ProductionUnitImpl( EntityRealm realm ) {

		super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT, new SimpleNamedDataSupport(), "Id" );

	}


	public ProductionUnitImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT, entity.getData(), "Id" );

	}


	/**
	 * Here the id is its own stored attribute under "Id" and does not forward to another attribute
	 * as in ProcessImpl.
	 */
	public String getId() {

		return data.stringValue( "Id" );

	}


	public void setId( String value ) {

		data.setValue( "Id", value );

	}


	public boolean getNull_Id() {

		return data.getNull( "Id" );

	}


	public void setNull_Id() {

		data.setNull( "Id" );

	}


	/**
	Kurze Bezeichnung für diese Bedarfseinheit.
	*/
	public String getName() {

		return data.stringValue( "Name" );

	}


	public void setName( String value ) {

		data.setValue( "Name", value );

	}


	public boolean getNull_Name() {

		return data.getNull( "Name" );

	}


	public void setNull_Name() {

		data.setNull( "Name" );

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


	/**
	Die Anforderungen dieser Bedarfseinheit.
	*/
	public Collection getRequirements() {

		// Returns an untyped Collection; the element types are not checked here.
		return data.collectionValue( "Requirements" );

	}


	public void setRequirements( Collection value ) {

		data.setValue( "Requirements", value );

	}


	public boolean getNull_Requirements() {

		return data.getNull( "Requirements" );

	}


	public void setNull_Requirements() {

		data.setNull( "Requirements" );

	}

}
