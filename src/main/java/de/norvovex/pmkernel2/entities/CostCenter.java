/*
 * Declares the contract for a cost center record with a code, description, booking identifier,
 * short text, note and a validity window given by begin and end dates. It holds no references to
 * other records, so none of its getters declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.CostCenterFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface CostCenter extends com.infodesire.v20.entity.Entity, CostCenterFields {

  String DEFAULT_CostCenter = null;

  String getCostCenter();
  void setCostCenter( String value );
  boolean getNull_CostCenter();
  void setNull_CostCenter();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  String DEFAULT_BookingID = null;

  String getBookingID();
  void setBookingID( String value );
  boolean getNull_BookingID();
  void setNull_BookingID();

  /**
   * ValidBeginDate and ValidEndDate are independent properties; the interface declares no order
   * between them, and either may be unset through its getNull_ pair.
   */
  Date DEFAULT_ValidBeginDate = null;

  Date getValidBeginDate();
  void setValidBeginDate( Date value );
  boolean getNull_ValidBeginDate();
  void setNull_ValidBeginDate();

  Date DEFAULT_ValidEndDate = null;

  Date getValidEndDate();
  void setValidEndDate( Date value );
  boolean getNull_ValidEndDate();
  void setNull_ValidEndDate();

  String DEFAULT_ShortText = null;

  String getShortText();
  void setShortText( String value );
  boolean getNull_ShortText();
  void setNull_ShortText();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String id );

}
