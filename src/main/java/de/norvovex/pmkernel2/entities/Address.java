/*
 * Declares the contract for a postal address record that belongs to a customer and carries street,
 * postal code, city, country, a code and a type, all held as strings with null defaults. Values go
 * in and out through setters and getters, and the getNull_/setNull_ pair marks a property as
 * unset.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import de.norvovex.pmkernel2.entities.impl.AddressFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Address extends com.infodesire.v20.entity.Entity, AddressFields {

  String DEFAULT_Address = null;

  String getAddress();
  void setAddress( String value );
  boolean getNull_Address();
  void setNull_Address();

  Customer DEFAULT_Customer = null;

  /**
   * The only reference property here; unlike the string getters it declares DataNotFoundException.
   */
  Customer getCustomer() throws DataNotFoundException;
  void setCustomer( Customer value );
  boolean getNull_Customer();
  void setNull_Customer();

  String DEFAULT_Street = null;

  String getStreet();
  void setStreet( String value );
  boolean getNull_Street();
  void setNull_Street();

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

  String DEFAULT_AddressCode = null;

  String getAddressCode();
  void setAddressCode( String value );
  boolean getNull_AddressCode();
  void setNull_AddressCode();

  String DEFAULT_AddressType = null;

  String getAddressType();
  void setAddressType( String value );
  boolean getNull_AddressType();
  void setNull_AddressType();
  /**
   * The identifier has just a getter and setter, with no DEFAULT_ constant or null pair.
   */
  String getId();
  void setId( String id );

}
