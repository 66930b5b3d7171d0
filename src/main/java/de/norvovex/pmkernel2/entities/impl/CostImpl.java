/*
 * Backs the cost entity with the named data store from the entity base class, and reads and writes
 * each attribute through its CostFields key. Besides text fields, it holds two entity references
 * (a parent cost and a value-added-tax entity), a raw collection of subcosts, and three boolean
 * flags. The store comes from the caller, from a document, from a new empty store, or from another
 * entity. The Cost key is handed to the base class and is also the field that getId returns.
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

import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/** Entity implementation. */
public class CostImpl extends AbstractEntityImpl implements Cost {

  public CostImpl( EntityRealm realm, NamedDataSupport data ) {

    super(
      realm, PMKernelEntityRealmType.COST, data, CostFields.FIELD_COST
    );

  }


  /**
   * The realm must be an AbstractEntityRealm so it can be cast for the document store; otherwise
   * construction throws ClassCastException.
   */
  public CostImpl( EntityRealm realm, Document doc ) {

    super(
      realm, PMKernelEntityRealmType.COST,
      new DocumentNamedDataSupport( ( AbstractEntityRealm )realm, doc ),
      CostFields.FIELD_COST
    );

  }


  public CostImpl( EntityRealm realm ) {

    super(
      realm, PMKernelEntityRealmType.COST,
      new SimpleNamedDataSupport(),
      CostFields.FIELD_COST
    );

  }


  /**
   * Uses the data returned by other.getData() under the cost type; other need not have been built
   * as a cost entity.
   */
  public CostImpl( EntityRealm realm, AbstractEntityImpl other ) {

    super(
      realm, PMKernelEntityRealmType.COST,
      other.getData(), CostFields.FIELD_COST
    );

  }


  @Override
  public String getCost() {

    return data.stringValue( CostFields.FIELD_COST );

  }


  @Override
  public void setCost( String value ) {

    data.setValue( CostFields.FIELD_COST, value );

  }


  @Override
  public boolean getNull_Cost() {

    return data.getNull( CostFields.FIELD_COST );

  }


  @Override
  public void setNull_Cost() {

    data.setNull( CostFields.FIELD_COST );

  }


  @Override
  public String getDescription() {

    return data.stringValue( CostFields.FIELD_DESCRIPTION );

  }


  @Override
  public void setDescription( String value ) {

    data.setValue( CostFields.FIELD_DESCRIPTION, value );

  }


  @Override
  public boolean getNull_Description() {

    return data.getNull( CostFields.FIELD_DESCRIPTION );

  }


  @Override
  public void setNull_Description() {

    data.setNull( CostFields.FIELD_DESCRIPTION );

  }


  /**
   * Resolves the stored reference through entityValue, which may throw DataNotFoundException; the
   * cast to Cost throws ClassCastException if the referenced entity is of another type.
   */
  @Override
  public Cost getParentCost() throws DataNotFoundException {

    return ( Cost )data.entityValue( CostFields.FIELD_PARENT_COST );

  }


  /**
   * Writes only the ParentCost field; nothing here adds this cost to the parent's Subcosts
   * collection, so the parent link and the subcost list are set separately.
   */
  @Override
  public void setParentCost( Cost value ) {

    data.setValue( CostFields.FIELD_PARENT_COST, value );

  }


  @Override
  public boolean getNull_ParentCost() {

    return data.getNull( CostFields.FIELD_PARENT_COST );

  }


  @Override
  public void setNull_ParentCost() {

    data.setNull( CostFields.FIELD_PARENT_COST );

  }


  /**
   * Returns an untyped Collection; the element type is not checked here, so callers cast each
   * element themselves.
   */
  @Override
  public Collection getSubcosts() {

    return data.collectionValue( CostFields.FIELD_SUBCOSTS );

  }


  @Override
  public void setSubcosts( Collection value ) {

    data.setValue( CostFields.FIELD_SUBCOSTS, value );

  }


  @Override
  public boolean getNull_Subcosts() {

    return data.getNull( CostFields.FIELD_SUBCOSTS );

  }


  @Override
  public void setNull_Subcosts() {

    data.setNull( CostFields.FIELD_SUBCOSTS );

  }


  /**
   * A plain string field; no format check is applied when it is written.
   */
  @Override
  public String getDatevCostAccount() {

    return data.stringValue( CostFields.FIELD_DATEV_COST_ACCOUNT );

  }


  @Override
  public void setDatevCostAccount( String value ) {

    data.setValue( CostFields.FIELD_DATEV_COST_ACCOUNT, value );

  }


  @Override
  public boolean getNull_DatevCostAccount() {

    return data.getNull( CostFields.FIELD_DATEV_COST_ACCOUNT );

  }


  @Override
  public void setNull_DatevCostAccount() {

    data.setNull( CostFields.FIELD_DATEV_COST_ACCOUNT );

  }


  /**
   * Unlike getParentCost, no cast is applied here, so any entity type stored under ValueAddedTax
   * is returned as is.
   */
  @Override
  public Entity getValueAddedTax() throws DataNotFoundException {

    return data.entityValue( CostFields.FIELD_VALUE_ADDED_TAX );

  }


  @Override
  public void setValueAddedTax( Entity value ) {

    data.setValue( CostFields.FIELD_VALUE_ADDED_TAX, value );

  }


  @Override
  public boolean getNull_ValueAddedTax() {

    return data.getNull( CostFields.FIELD_VALUE_ADDED_TAX );

  }


  @Override
  public void setNull_ValueAddedTax() {

    data.setNull( CostFields.FIELD_VALUE_ADDED_TAX );

  }


  /**
   * The flag getters return a primitive boolean, which cannot express an unset field; use
   * getNull_BelongsToReceipt to tell an unset flag from false, and likewise for the other two
   * flags.
   */
  @Override
  public boolean getBelongsToReceipt() {

    return data.booleanValue( CostFields.FIELD_BELONGS_TO_RECEIPT );

  }


  @Override
  public void setBelongsToReceipt( boolean value ) {

    data.setValue( CostFields.FIELD_BELONGS_TO_RECEIPT, value );

  }


  @Override
  public boolean getNull_BelongsToReceipt() {

    return data.getNull( CostFields.FIELD_BELONGS_TO_RECEIPT );

  }


  @Override
  public void setNull_BelongsToReceipt() {

    data.setNull( CostFields.FIELD_BELONGS_TO_RECEIPT );

  }


  @Override
  public boolean getBelongsToDrive() {

    return data.booleanValue( CostFields.FIELD_BELONGS_TO_DRIVE );

  }


  @Override
  public void setBelongsToDrive( boolean value ) {

    data.setValue( CostFields.FIELD_BELONGS_TO_DRIVE, value );

  }


  @Override
  public boolean getNull_BelongsToDrive() {

    return data.getNull( CostFields.FIELD_BELONGS_TO_DRIVE );

  }


  @Override
  public void setNull_BelongsToDrive() {

    data.setNull( CostFields.FIELD_BELONGS_TO_DRIVE );

  }


  @Override
  public boolean getBelongsToTravel() {

    return data.booleanValue( CostFields.FIELD_BELONGS_TO_TRAVEL );

  }


  @Override
  public void setBelongsToTravel( boolean value ) {

    data.setValue( CostFields.FIELD_BELONGS_TO_TRAVEL, value );

  }


  @Override
  public boolean getNull_BelongsToTravel() {

    return data.getNull( CostFields.FIELD_BELONGS_TO_TRAVEL );

  }


  @Override
  public void setNull_BelongsToTravel() {

    data.setNull( CostFields.FIELD_BELONGS_TO_TRAVEL );

  }


  @Override
  public String getNote() {

    return data.stringValue( CostFields.FIELD_NOTE );

  }


  @Override
  public void setNote( String value ) {

    data.setValue( CostFields.FIELD_NOTE, value );

  }


  @Override
  public boolean getNull_Note() {

    return data.getNull( CostFields.FIELD_NOTE );

  }


  @Override
  public void setNull_Note() {

    data.setNull( CostFields.FIELD_NOTE );

  }


  /**
   * The Cost field doubles as the id: setId overwrites it and getId reads it back, so there is no
   * separate identifier to keep in sync.
   */
  public String getId() {

    return getCost();

  }


  public void setId( String id ) {

    setCost( id );

  }

}
