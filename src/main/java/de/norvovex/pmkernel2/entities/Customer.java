/*
 * Declares the contract for a customer record, the largest here: three name lines, category and
 * classification strings, a postal address and contact channels held as plain strings, commercial
 * terms such as payment period, hourly price and trade discount, blocking data, and collections of
 * banks, addresses, contacts, employees and marketing actions. Unlike most interfaces here it
 * extends only Entity, with no Fields interface. Its single-record references, Employee, Currency
 * and ValueAddedTax, are typed as the base Entity and read through getters that declare
 * DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Customer extends com.infodesire.v20.entity.Entity {

  String DEFAULT_ContactNumber = null;

  String getContactNumber();
  void setContactNumber( String value );
  boolean getNull_ContactNumber();
  void setNull_ContactNumber();

  /**
   * Customer1, Customer2 and Customer3 are three independent string properties, each with its own
   * unset state; the interface does not say which must be set.
   */
  String DEFAULT_Customer1 = null;

  String getCustomer1();
  void setCustomer1( String value );
  boolean getNull_Customer1();
  void setNull_Customer1();

  String DEFAULT_Customer2 = null;

  String getCustomer2();
  void setCustomer2( String value );
  boolean getNull_Customer2();
  void setNull_Customer2();

  String DEFAULT_Customer3 = null;

  String getCustomer3();
  void setCustomer3( String value );
  boolean getNull_Customer3();
  void setNull_Customer3();

  String DEFAULT_Category = null;

  String getCategory();
  void setCategory( String value );
  boolean getNull_Category();
  void setNull_Category();

  String DEFAULT_Reference = null;

  String getReference();
  void setReference( String value );
  boolean getNull_Reference();
  void setNull_Reference();

  String DEFAULT_ContactType = null;

  String getContactType();
  void setContactType( String value );
  boolean getNull_ContactType();
  void setNull_ContactType();

  String DEFAULT_Branch = null;

  String getBranch();
  void setBranch( String value );
  boolean getNull_Branch();
  void setNull_Branch();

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

  String DEFAULT_Language = null;

  String getLanguage();
  void setLanguage( String value );
  boolean getNull_Language();
  void setNull_Language();

  String DEFAULT_PhoneNumber = null;

  String getPhoneNumber();
  void setPhoneNumber( String value );
  boolean getNull_PhoneNumber();
  void setNull_PhoneNumber();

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

  String DEFAULT_WWW = null;

  String getWWW();
  void setWWW( String value );
  boolean getNull_WWW();
  void setNull_WWW();

  Entity DEFAULT_Employee = null;

  /**
   * Returns Entity rather than Employee, so callers cast to the concrete type before using its own
   * methods; Currency and ValueAddedTax below are typed the same way.
   */
  Entity getEmployee() throws DataNotFoundException;
  void setEmployee( Entity value );
  boolean getNull_Employee();
  void setNull_Employee();

  Collection DEFAULT_Employees = null;

  /**
   * Employees is a raw Collection beside the single Employee reference; the two are set by
   * separate calls and the interface declares no relation between them.
   */
  Collection getEmployees();
  void setEmployees( Collection value );
  boolean getNull_Employees();
  void setNull_Employees();

  /**
   * PaymentPeriod is an int defaulting to 0, so without getNull_PaymentPeriod an unset period
   * cannot be told from a period of 0.
   */
  int DEFAULT_PaymentPeriod = 0;

  int getPaymentPeriod();
  void setPaymentPeriod( int value );
  boolean getNull_PaymentPeriod();
  void setNull_PaymentPeriod();

  Entity DEFAULT_Currency = null;

  Entity getCurrency() throws DataNotFoundException;
  void setCurrency( Entity value );
  boolean getNull_Currency();
  void setNull_Currency();

  Entity DEFAULT_ValueAddedTax = null;

  Entity getValueAddedTax() throws DataNotFoundException;
  void setValueAddedTax( Entity value );
  boolean getNull_ValueAddedTax();
  void setNull_ValueAddedTax();

  /**
   * HourlyPrice and TradeDiscount are primitive doubles; a stored 0.0 and an unset value look the
   * same through the getters alone.
   */
  double DEFAULT_HourlyPrice = 0.0d;

  double getHourlyPrice();
  void setHourlyPrice( double value );
  boolean getNull_HourlyPrice();
  void setNull_HourlyPrice();

  double DEFAULT_TradeDiscount = 0.0d;

  double getTradeDiscount();
  void setTradeDiscount( double value );
  boolean getNull_TradeDiscount();
  void setNull_TradeDiscount();

  Collection DEFAULT_Bank = null;

  /**
   * getBank returns a Collection, not a single Bank, so callers iterate and cast its elements.
   */
  Collection getBank();
  void setBank( Collection value );
  boolean getNull_Bank();
  void setNull_Bank();

  String DEFAULT_Special = null;

  String getSpecial();
  void setSpecial( String value );
  boolean getNull_Special();
  void setNull_Special();

  String DEFAULT_Product = null;

  String getProduct();
  void setProduct( String value );
  boolean getNull_Product();
  void setNull_Product();

  String DEFAULT_OwnSupplierNumber = null;

  String getOwnSupplierNumber();
  void setOwnSupplierNumber( String value );
  boolean getNull_OwnSupplierNumber();
  void setNull_OwnSupplierNumber();

  String DEFAULT_CustomerNumber = null;

  String getCustomerNumber();
  void setCustomerNumber( String value );
  boolean getNull_CustomerNumber();
  void setNull_CustomerNumber();

  /**
   * Blocked and Private are primitive booleans defaulting to false; check getNull_Blocked and
   * getNull_Private to learn whether they were ever set.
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

  boolean DEFAULT_Private = false;

  boolean getPrivate();
  void setPrivate( boolean value );
  boolean getNull_Private();
  void setNull_Private();

  Collection DEFAULT_Addresses = null;

  /**
   * Addresses, Contacts and MarketingActions are raw Collections, so their element types are not
   * checked at compile time.
   */
  Collection getAddresses();
  void setAddresses( Collection value );
  boolean getNull_Addresses();
  void setNull_Addresses();

  Collection DEFAULT_Contacts = null;

  Collection getContacts();
  void setContacts( Collection value );
  boolean getNull_Contacts();
  void setNull_Contacts();

  Collection DEFAULT_MarketingActions = null;

  Collection getMarketingActions();
  void setMarketingActions( Collection value );
  boolean getNull_MarketingActions();
  void setNull_MarketingActions();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  /**
   * Id has a getter and setter only, with no default constant or null pair.
   */
  String getId();
  void setId( String value );

}
