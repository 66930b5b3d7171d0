/*
 * Declares the contract for a call record: its type, medium, state and date, the customer and
 * contact involved, the employee who handled it, a note and a collection of issues. Unlike most
 * records here, Id follows the full property pattern with a DEFAULT_ constant and a null pair.
 */
package de.norvovex.pmkernel2.entities;

import de.norvovex.pmkernel2.entities.impl.CallFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Call extends com.infodesire.v20.entity.Entity, CallFields {

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  String DEFAULT_CallType = null;

  String getCallType();
  void setCallType( String value );
  boolean getNull_CallType();
  void setNull_CallType();

  String DEFAULT_CallMedia = null;

  String getCallMedia();
  void setCallMedia( String value );
  boolean getNull_CallMedia();
  void setNull_CallMedia();

  String DEFAULT_State = null;

  String getState();
  void setState( String value );
  boolean getNull_State();
  void setNull_State();

  /**
   * Written as java.util.Date in full rather than imported; it is the same type as Date in the
   * other records.
   */
  java.util.Date DEFAULT_Date = null;

  java.util.Date getDate();
  void setDate( java.util.Date value );
  boolean getNull_Date();
  void setNull_Date();

  Customer DEFAULT_Customer = null;

  Customer getCustomer() throws com.infodesire.v20.datastore.DataNotFoundException;
  void setCustomer( Customer value );
  boolean getNull_Customer();
  void setNull_Customer();

  Contact DEFAULT_Contact = null;

  Contact getContact() throws com.infodesire.v20.datastore.DataNotFoundException;
  void setContact( Contact value );
  boolean getNull_Contact();
  void setNull_Contact();

  Employee DEFAULT_HandledBy = null;

  /**
   * HandledBy is typed Employee and, like the other references, declares DataNotFoundException.
   */
  Employee getHandledBy() throws com.infodesire.v20.datastore.DataNotFoundException;
  void setHandledBy( Employee value );
  boolean getNull_HandledBy();
  void setNull_HandledBy();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  java.util.Collection DEFAULT_Issues = null;

  /**
   * Issues is a raw Collection, so its element type is left to callers.
   */
  java.util.Collection getIssues();
  void setIssues( java.util.Collection value );
  boolean getNull_Issues();
  void setNull_Issues();

}
