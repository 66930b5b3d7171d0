/*
 * Declares the accessor contract of an invoice recipient, which ties a Project, a Customer and a
 * Contact to a Percentage and a Note. It also inherits the members of InvoiceRecipientFields.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import de.norvovex.pmkernel2.entities.impl.InvoiceRecipientFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface InvoiceRecipient extends com.infodesire.v20.entity.Entity, InvoiceRecipientFields {

  /**
   * Project and Contact are typed as plain Entity, while Customer is typed Customer, so callers
   * cast the first two. All three getters may throw DataNotFoundException.
   */
  Entity DEFAULT_Project = null;

  Entity getProject() throws DataNotFoundException;
  void setProject( Entity value );
  boolean getNull_Project();
  void setNull_Project();

  Customer DEFAULT_Customer = null;

  Customer getCustomer() throws DataNotFoundException;
  void setCustomer( Customer value );
  boolean getNull_Customer();
  void setNull_Customer();

  Entity DEFAULT_Contact = null;

  Entity getContact() throws DataNotFoundException;
  void setContact( Entity value );
  boolean getNull_Contact();
  void setNull_Contact();

  /**
   * Percentage is a double defaulting to 0.0d, so only getNull_Percentage tells an unset share
   * from a stored 0.0.
   */
  double DEFAULT_Percentage = 0.0d;

  double getPercentage();
  void setPercentage( double value );
  boolean getNull_Percentage();
  void setNull_Percentage();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String value );

}
