/*
 * Backs the cost center entity with a named data store inherited from the entity base class, and
 * reads and writes each of the seven attributes by passing its CostCenterFields key to that store.
 * The four constructors differ only in where the store comes from: an existing store, a document
 * wrapped for the realm, a new empty store, or another entity's data. All four tag the entity with
 * the cost center realm type and the CostCenter key. Every attribute has a typed getter, a setter,
 * and a getNull_/setNull_ pair for checking or clearing it, and the CostCenter value doubles as
 * the entity id.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.CostCenter;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/** Entity implementation. */
public class CostCenterImpl extends AbstractEntityImpl implements CostCenter {

  /**
   * Uses the supplied store directly; the last argument, FIELD_COST_CENTER, is the same key that
   * getId and setId go through.
   */
  public CostCenterImpl( EntityRealm realm, NamedDataSupport data ) {

    super(
      realm, PMKernelEntityRealmType.COST_CENTER, data, CostCenterFields.FIELD_COST_CENTER
    );

  }


  /**
   * Wraps doc in a document-backed store; realm is cast to AbstractEntityRealm, so any other
   * EntityRealm implementation fails here with a ClassCastException.
   */
  public CostCenterImpl( EntityRealm realm, Document doc ) {

    super(
      realm, PMKernelEntityRealmType.COST_CENTER,
      new DocumentNamedDataSupport( ( AbstractEntityRealm )realm, doc ),
      CostCenterFields.FIELD_COST_CENTER
    );

  }


  /**
   * Starts from a new, empty SimpleNamedDataSupport, for an entity built without a document or an
   * existing store.
   */
  public CostCenterImpl( EntityRealm realm ) {

    super(
      realm, PMKernelEntityRealmType.COST_CENTER,
      new SimpleNamedDataSupport(),
      CostCenterFields.FIELD_COST_CENTER
    );

  }


  /**
   * Takes its store from other.getData() but applies this realm and the cost center type, whatever
   * type other was built with.
   */
  public CostCenterImpl( EntityRealm realm, AbstractEntityImpl other ) {

    super(
      realm, PMKernelEntityRealmType.COST_CENTER,
      other.getData(), CostCenterFields.FIELD_COST_CENTER
    );

  }


  @Override
  public String getCostCenter() {

    return data.stringValue( CostCenterFields.FIELD_COST_CENTER );

  }


  @Override
  public void setCostCenter( String value ) {

    data.setValue( CostCenterFields.FIELD_COST_CENTER, value );

  }


  @Override
  public boolean getNull_CostCenter() {

    return data.getNull( CostCenterFields.FIELD_COST_CENTER );

  }


  @Override
  public void setNull_CostCenter() {

    data.setNull( CostCenterFields.FIELD_COST_CENTER );

  }


  @Override
  public String getDescription() {

    return data.stringValue( CostCenterFields.FIELD_DESCRIPTION );

  }


  @Override
  public void setDescription( String value ) {

    data.setValue( CostCenterFields.FIELD_DESCRIPTION, value );

  }


  @Override
  public boolean getNull_Description() {

    return data.getNull( CostCenterFields.FIELD_DESCRIPTION );

  }


  @Override
  public void setNull_Description() {

    data.setNull( CostCenterFields.FIELD_DESCRIPTION );

  }


  @Override
  public String getBookingID() {

    return data.stringValue( CostCenterFields.FIELD_BOOKING_ID );

  }


  @Override
  public void setBookingID( String value ) {

    data.setValue( CostCenterFields.FIELD_BOOKING_ID, value );

  }


  @Override
  public boolean getNull_BookingID() {

    return data.getNull( CostCenterFields.FIELD_BOOKING_ID );

  }


  @Override
  public void setNull_BookingID() {

    data.setNull( CostCenterFields.FIELD_BOOKING_ID );

  }


  /**
   * The two validity dates go through dateValue and come back as java.util.Date, while the other
   * five attributes are read with stringValue.
   */
  @Override
  public Date getValidBeginDate() {

    return data.dateValue( CostCenterFields.FIELD_VALID_BEGIN_DATE );

  }


  @Override
  public void setValidBeginDate( Date value ) {

    data.setValue( CostCenterFields.FIELD_VALID_BEGIN_DATE, value );

  }


  @Override
  public boolean getNull_ValidBeginDate() {

    return data.getNull( CostCenterFields.FIELD_VALID_BEGIN_DATE );

  }


  @Override
  public void setNull_ValidBeginDate() {

    data.setNull( CostCenterFields.FIELD_VALID_BEGIN_DATE );

  }


  @Override
  public Date getValidEndDate() {

    return data.dateValue( CostCenterFields.FIELD_VALID_END_DATE );

  }


  @Override
  public void setValidEndDate( Date value ) {

    data.setValue( CostCenterFields.FIELD_VALID_END_DATE, value );

  }


  @Override
  public boolean getNull_ValidEndDate() {

    return data.getNull( CostCenterFields.FIELD_VALID_END_DATE );

  }


  @Override
  public void setNull_ValidEndDate() {

    data.setNull( CostCenterFields.FIELD_VALID_END_DATE );

  }


  @Override
  public String getShortText() {

    return data.stringValue( CostCenterFields.FIELD_SHORT_TEXT );

  }


  @Override
  public void setShortText( String value ) {

    data.setValue( CostCenterFields.FIELD_SHORT_TEXT, value );

  }


  @Override
  public boolean getNull_ShortText() {

    return data.getNull( CostCenterFields.FIELD_SHORT_TEXT );

  }


  @Override
  public void setNull_ShortText() {

    data.setNull( CostCenterFields.FIELD_SHORT_TEXT );

  }


  @Override
  public String getNote() {

    return data.stringValue( CostCenterFields.FIELD_NOTE );

  }


  @Override
  public void setNote( String value ) {

    data.setValue( CostCenterFields.FIELD_NOTE, value );

  }


  @Override
  public boolean getNull_Note() {

    return data.getNull( CostCenterFields.FIELD_NOTE );

  }


  @Override
  public void setNull_Note() {

    data.setNull( CostCenterFields.FIELD_NOTE );

  }


  /**
   * getId and setId are aliases for the CostCenter field, so changing the id rewrites the cost
   * center code and vice versa; the two can never disagree.
   */
  public String getId() {

    return getCostCenter();

  }


  public void setId( String id ) {

    setCostCenter( id );

  }

}
