/*
 * Declares the contract for a currency record: a code, description, country, a Euro flag, an
 * integer precision and a print constant, all plain values without references, so no getter here
 * declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import de.norvovex.pmkernel2.entities.impl.CurrencyFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Currency extends com.infodesire.v20.entity.Entity, CurrencyFields {

  String DEFAULT_Currency = null;

  String getCurrency();
  void setCurrency( String value );
  boolean getNull_Currency();
  void setNull_Currency();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  String DEFAULT_Country = null;

  String getCountry();
  void setCountry( String value );
  boolean getNull_Country();
  void setNull_Country();

  boolean DEFAULT_Euro = false;

  boolean getEuro();
  void setEuro( boolean value );
  boolean getNull_Euro();
  void setNull_Euro();

  /**
   * Precision is a primitive int, so the getter cannot return null; getNull_CurrencyPrecision is
   * what tells an unset precision from a stored value such as 0.
   */
  int DEFAULT_CurrencyPrecision = 0;

  int getCurrencyPrecision();
  void setCurrencyPrecision( int value );
  boolean getNull_CurrencyPrecision();
  void setNull_CurrencyPrecision();

  String DEFAULT_PrintConstant = null;

  String getPrintConstant();
  void setPrintConstant( String value );
  boolean getNull_PrintConstant();
  void setNull_PrintConstant();
  String getId();
  void setId( String value );

}
