/*
 * Declares the accessor contract of a message. It has an Id with the full property pattern, an
 * Issue reference typed as plain Entity, InOut and CallMedia strings, a Date, the Text, a Contact,
 * and a SenderRecipient of type Employee.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.MessageFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Message extends com.infodesire.v20.entity.Entity, MessageFields {

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  /**
   * getIssue, getContact and getSenderRecipient may throw DataNotFoundException; only getIssue
   * returns a bare Entity, so callers cast it.
   */
  Entity DEFAULT_Issue = null;

  Entity getIssue() throws DataNotFoundException;
  void setIssue( Entity value );
  boolean getNull_Issue();
  void setNull_Issue();

  /**
   * InOut and CallMedia are free Strings, so their accepted values are not fixed by this
   * interface.
   */
  String DEFAULT_InOut = null;

  String getInOut();
  void setInOut( String value );
  boolean getNull_InOut();
  void setNull_InOut();

  String DEFAULT_CallMedia = null;

  String getCallMedia();
  void setCallMedia( String value );
  boolean getNull_CallMedia();
  void setNull_CallMedia();

  Date DEFAULT_Date = null;

  Date getDate();
  void setDate( Date value );
  boolean getNull_Date();
  void setNull_Date();

  String DEFAULT_Text = null;

  String getText();
  void setText( String value );
  boolean getNull_Text();
  void setNull_Text();

  Contact DEFAULT_Contact = null;

  Contact getContact() throws DataNotFoundException;
  void setContact( Contact value );
  boolean getNull_Contact();
  void setNull_Contact();

  Employee DEFAULT_SenderRecipient = null;

  Employee getSenderRecipient() throws DataNotFoundException;
  void setSenderRecipient( Employee value );
  boolean getNull_SenderRecipient();
  void setNull_SenderRecipient();

}
