/*
 * Declares the contract for a contact person record owned by a customer, with name parts, gender
 * and title, department and function, several phone numbers, fax, email, a postal address held as
 * plain strings, blocking data, a private flag, notes and a collection of actions. Customer is the
 * single reference property and the only getter that declares DataNotFoundException. Blocked and
 * Private are primitive booleans defaulting to false; every other property defaults to null.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Collection;

import de.norvovex.pmkernel2.entities.impl.ContactFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Contact extends com.infodesire.v20.entity.Entity, ContactFields {

  String DEFAULT_Number = null;

  String getNumber();
  void setNumber( String value );
  boolean getNull_Number();
  void setNull_Number();

  Customer DEFAULT_Customer = null;

  /**
   * Declares DataNotFoundException, so code reading a contact's customer must handle or pass on
   * that exception, while the other getters here need no such handling.
   */
  Customer getCustomer() throws DataNotFoundException;
  void setCustomer( Customer value );
  boolean getNull_Customer();
  void setNull_Customer();

  String DEFAULT_Gender = null;

  String getGender();
  void setGender( String value );
  boolean getNull_Gender();
  void setNull_Gender();

  String DEFAULT_Title = null;

  String getTitle();
  void setTitle( String value );
  boolean getNull_Title();
  void setNull_Title();

  String DEFAULT_ContactFirstName = null;

  String getContactFirstName();
  void setContactFirstName( String value );
  boolean getNull_ContactFirstName();
  void setNull_ContactFirstName();

  String DEFAULT_ContactName = null;

  String getContactName();
  void setContactName( String value );
  boolean getNull_ContactName();
  void setNull_ContactName();

  String DEFAULT_Department = null;

  String getDepartment();
  void setDepartment( String value );
  boolean getNull_Department();
  void setNull_Department();

  String DEFAULT_Function = null;

  String getFunction();
  void setFunction( String value );
  boolean getNull_Function();
  void setNull_Function();

  String DEFAULT_PhoneNumber = null;

  String getPhoneNumber();
  void setPhoneNumber( String value );
  boolean getNull_PhoneNumber();
  void setNull_PhoneNumber();

  String DEFAULT_PhonePrivate = null;

  String getPhonePrivate();
  void setPhonePrivate( String value );
  boolean getNull_PhonePrivate();
  void setNull_PhonePrivate();

  String DEFAULT_Handy = null;

  String getHandy();
  void setHandy( String value );
  boolean getNull_Handy();
  void setNull_Handy();

  String DEFAULT_FaxNumber = null;

  String getFaxNumber();
  void setFaxNumber( String value );
  boolean getNull_FaxNumber();
  void setNull_FaxNumber();

  String DEFAULT_Email = null;

  String getEmail();
  void setEmail( String value );
  boolean getNull_Email();
  void setNull_Email();

  /**
   * Address, PostalCode, City and Country are plain strings on the contact itself rather than a
   * reference to an Address record.
   */
  String DEFAULT_Address = null;

  String getAddress();
  void setAddress( String value );
  boolean getNull_Address();
  void setNull_Address();

  String DEFAULT_PostalCode = null;

  String getPostalCode();
  void setPostalCode( String value );
  boolean getNull_PostalCode();
  void setNull_PostalCode();

  String DEFAULT_City = null;

  String getCity();
  void setCity( String value );
  boolean getNull_City();
  void setNull_City();

  String DEFAULT_Country = null;

  String getCountry();
  void setCountry( String value );
  boolean getNull_Country();
  void setNull_Country();

  /**
   * Blocked returns a primitive boolean; to tell an unset flag from an explicit false, check
   * getNull_Blocked. ReasonForBlocking is a separate string and nothing here ties the two
   * together.
   */
  boolean DEFAULT_Blocked = false;

  boolean getBlocked();
  void setBlocked( boolean value );
  boolean getNull_Blocked();
  void setNull_Blocked();

  String DEFAULT_ReasonForBlocking = null;

  String getReasonForBlocking();
  void setReasonForBlocking( String value );
  boolean getNull_ReasonForBlocking();
  void setNull_ReasonForBlocking();

  /**
   * Private behaves like Blocked: false and unset look alike through getPrivate alone.
   */
  boolean DEFAULT_Private = false;

  boolean getPrivate();
  void setPrivate( boolean value );
  boolean getNull_Private();
  void setNull_Private();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  String DEFAULT_NotesKey = null;

  String getNotesKey();
  void setNotesKey( String value );
  boolean getNull_NotesKey();
  void setNull_NotesKey();

  Collection DEFAULT_Actions = null;

  /**
   * Raw Collection: elements come back as Object, so callers cast them; the interface does not say
   * what type they are.
   */
  Collection getActions();
  void setActions( Collection value );
  boolean getNull_Actions();
  void setNull_Actions();
  String getId();
  void setId( String value );

}
