/*
 * Declares the contract for an action record that ties a to-do text, priority and dates to a
 * customer, contact, project and employee. Each property is read and written through its getter
 * and setter, and its unset state is tested and set separately through the getNull_ pair, so an
 * implementation keeps a set-or-unset state per property next to the value. Reference properties
 * are read through getters that declare DataNotFoundException, while plain values are not.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Collection;
import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.ActionFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Action extends com.infodesire.v20.entity.Entity, ActionFields {

  String DEFAULT_Action = null;

  String getAction();
  void setAction( String value );
  boolean getNull_Action();
  void setNull_Action();

  Customer DEFAULT_Customer = null;

  /**
   * Declared to throw DataNotFoundException, so every caller must deal with a referenced customer
   * that cannot be loaded; the same holds for Contact, Project and Employee below.
   */
  Customer getCustomer() throws DataNotFoundException;
  void setCustomer( Customer value );
  boolean getNull_Customer();
  void setNull_Customer();

  Contact DEFAULT_Contact = null;

  Contact getContact() throws DataNotFoundException;
  void setContact( Contact value );
  boolean getNull_Contact();
  void setNull_Contact();

  Project DEFAULT_Project = null;

  Project getProject() throws DataNotFoundException;
  void setProject( Project value );
  boolean getNull_Project();
  void setNull_Project();

  Date DEFAULT_Date = null;

  Date getDate();
  void setDate( Date value );
  boolean getNull_Date();
  void setNull_Date();

  String DEFAULT_ToDo = null;

  String getToDo();
  void setToDo( String value );
  boolean getNull_ToDo();
  void setNull_ToDo();

  String DEFAULT_Priority = null;

  String getPriority();
  void setPriority( String value );
  boolean getNull_Priority();
  void setNull_Priority();

  Date DEFAULT_WhenDone = null;

  Date getWhenDone();
  void setWhenDone( Date value );
  boolean getNull_WhenDone();
  void setNull_WhenDone();

  Employee DEFAULT_Employee = null;

  Employee getEmployee() throws DataNotFoundException;
  void setEmployee( Employee value );
  boolean getNull_Employee();
  void setNull_Employee();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  /**
   * Checked is a primitive boolean, so its getter can only return true or false; getNull_Checked
   * is the only way to tell an unset flag from a false one.
   */
  boolean DEFAULT_Checked = false;

  boolean getChecked();
  void setChecked( boolean value );
  boolean getNull_Checked();
  void setNull_Checked();

  Date DEFAULT_DefinitionDate = null;

  Date getDefinitionDate();
  void setDefinitionDate( Date value );
  boolean getNull_DefinitionDate();
  void setNull_DefinitionDate();

  Collection DEFAULT_Link = null;

  /**
   * Raw Collection: the element type is not declared, so callers cast each element themselves.
   */
  Collection getLink();
  void setLink( Collection value );
  boolean getNull_Link();
  void setNull_Link();
  String getId();
  void setId( String value );

}
