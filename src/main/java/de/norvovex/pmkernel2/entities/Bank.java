package de.norvovex.pmkernel2.entities;

import de.norvovex.pmkernel2.entities.impl.BankFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Bank extends com.infodesire.v20.entity.Entity, BankFields {

  String DEFAULT_Bank = null;

  String getBank();
  void setBank( String value );
  boolean getNull_Bank();
  void setNull_Bank();

  String DEFAULT_Number = null;

  String getNumber();
  void setNumber( String value );
  boolean getNull_Number();
  void setNull_Number();

  String DEFAULT_BankNumber = null;

  String getBankNumber();
  void setBankNumber( String value );
  boolean getNull_BankNumber();
  void setNull_BankNumber();

  String DEFAULT_BankName = null;

  String getBankName();
  void setBankName( String value );
  boolean getNull_BankName();
  void setNull_BankName();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String id );

}
