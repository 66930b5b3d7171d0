/*
 * Declares the accessor contract of an issue. Unlike most entities here, its Id follows the full
 * property pattern, with a DEFAULT_ constant and a null pair. It refers to a Call, a Ticket and a
 * responsible Employee, each through a getter that may throw DataNotFoundException, and it carries
 * a raw Collection of messages.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Collection;
import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.IssueFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Issue extends com.infodesire.v20.entity.Entity, IssueFields {

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  Call DEFAULT_Call = null;

  Call getCall() throws DataNotFoundException;
  void setCall( Call value );
  boolean getNull_Call();
  void setNull_Call();

  String DEFAULT_Name = null;

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  String DEFAULT_Priority = null;

  String getPriority();
  void setPriority( String value );
  boolean getNull_Priority();
  void setNull_Priority();

  /**
   * State is a String here, whereas Job declares a double State, so the two are not
   * interchangeable.
   */
  String DEFAULT_State = null;

  String getState();
  void setState( String value );
  boolean getNull_State();
  void setNull_State();

  Date DEFAULT_Deadline = null;

  Date getDeadline();
  void setDeadline( Date value );
  boolean getNull_Deadline();
  void setNull_Deadline();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  Ticket DEFAULT_Ticket = null;

  Ticket getTicket() throws DataNotFoundException;
  void setTicket( Ticket value );
  boolean getNull_Ticket();
  void setNull_Ticket();

  Employee DEFAULT_Responsible = null;

  Employee getResponsible() throws DataNotFoundException;
  void setResponsible( Employee value );
  boolean getNull_Responsible();
  void setNull_Responsible();

  /**
   * Messages is a raw Collection whose elements need a cast, and its getter, unlike the single
   * references, declares no DataNotFoundException.
   */
  Collection DEFAULT_Messages = null;

  Collection getMessages();
  void setMessages( Collection value );
  boolean getNull_Messages();
  void setNull_Messages();

}
