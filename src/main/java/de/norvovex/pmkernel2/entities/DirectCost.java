/*
 * Declares the contract for a direct cost booking: who incurred it, for which project and cost
 * type, on what date, in which currency and at what rate, with an amount, a tax reference, a total
 * amount, a note and a cash-up flag. It extends only Entity, and unlike Customer and Cost it types
 * its currency and tax references by their own interfaces, so no cast is needed.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Date;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface DirectCost extends com.infodesire.v20.entity.Entity {

  String DEFAULT_DirectCost = null;

  String getDirectCost();
  void setDirectCost( String value );
  boolean getNull_DirectCost();
  void setNull_DirectCost();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  Employee DEFAULT_Employee = null;

  Employee getEmployee() throws DataNotFoundException;
  void setEmployee( Employee value );
  boolean getNull_Employee();
  void setNull_Employee();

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

  Currency DEFAULT_Currency = null;

  /**
   * The Currency, Cost, ValueAddedTax, Employee and Project getters all declare
   * DataNotFoundException.
   */
  Currency getCurrency() throws DataNotFoundException;
  void setCurrency( Currency value );
  boolean getNull_Currency();
  void setNull_Currency();

  /**
   * Rate, Amount and AmountTotal are separate doubles defaulting to 0.0d; the interface derives
   * none of them from the others.
   */
  double DEFAULT_Rate = 0.0d;

  double getRate();
  void setRate( double value );
  boolean getNull_Rate();
  void setNull_Rate();

  Cost DEFAULT_Cost = null;

  Cost getCost() throws DataNotFoundException;
  void setCost( Cost value );
  boolean getNull_Cost();
  void setNull_Cost();

  double DEFAULT_Amount = 0.0d;

  double getAmount();
  void setAmount( double value );
  boolean getNull_Amount();
  void setNull_Amount();

  ValueAddedTax DEFAULT_ValueAddedTax = null;

  ValueAddedTax getValueAddedTax() throws DataNotFoundException;
  void setValueAddedTax( ValueAddedTax value );
  boolean getNull_ValueAddedTax();
  void setNull_ValueAddedTax();

  double DEFAULT_AmountTotal = 0.0d;

  double getAmountTotal();
  void setAmountTotal( double value );
  boolean getNull_AmountTotal();
  void setNull_AmountTotal();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  /**
   * CashUp is a primitive boolean, so getNull_CashUp is the only way to see whether it was ever
   * set.
   */
  boolean DEFAULT_CashUp = false;

  boolean getCashUp();
  void setCashUp( boolean value );
  boolean getNull_CashUp();
  void setNull_CashUp();
  String getId();
  void setId( String id );

}
