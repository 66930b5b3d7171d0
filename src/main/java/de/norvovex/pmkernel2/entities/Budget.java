/*
 * Declares the contract for a budget record that links a cost type, a project, an item and a
 * responsible employee to a period and money figures. Dates and references default to null, while
 * the three amounts are primitive doubles defaulting to 0.0d. Each property keeps its own unset
 * state, reached through getNull_ and setNull_ and separate from the stored value.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.BudgetFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Budget extends com.infodesire.v20.entity.Entity, BudgetFields {

  String DEFAULT_Budget = null;

  String getBudget();
  void setBudget( String value );
  boolean getNull_Budget();
  void setNull_Budget();

  String DEFAULT_Number = null;

  String getNumber();
  void setNumber( String value );
  boolean getNull_Number();
  void setNull_Number();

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

  Cost DEFAULT_Cost = null;

  /**
   * Cost, Employee, Project and Item are all read through getters that declare
   * DataNotFoundException, so reading them can fail where reading a string or number cannot.
   */
  Cost getCost() throws DataNotFoundException;
  void setCost( Cost value );
  boolean getNull_Cost();
  void setNull_Cost();

  Project DEFAULT_Project = null;

  Project getProject() throws DataNotFoundException;
  void setProject( Project value );
  boolean getNull_Project();
  void setNull_Project();

  Date DEFAULT_DateBegin = null;

  Date getDateBegin();
  void setDateBegin( Date value );
  boolean getNull_DateBegin();
  void setNull_DateBegin();

  Date DEFAULT_DateEnd = null;

  Date getDateEnd();
  void setDateEnd( Date value );
  boolean getNull_DateEnd();
  void setNull_DateEnd();

  /**
   * Because getAmount returns a primitive double, an unset amount and an amount of 0.0 cannot be
   * told apart by value; callers check getNull_Amount for that, and the same holds for
   * BudgetIntern and BudgetExtern.
   */
  double DEFAULT_Amount = 0.0d;

  double getAmount();
  void setAmount( double value );
  boolean getNull_Amount();
  void setNull_Amount();

  Item DEFAULT_Item = null;

  Item getItem() throws DataNotFoundException;
  void setItem( Item value );
  boolean getNull_Item();
  void setNull_Item();

  double DEFAULT_BudgetIntern = 0.0d;

  double getBudgetIntern();
  void setBudgetIntern( double value );
  boolean getNull_BudgetIntern();
  void setNull_BudgetIntern();

  double DEFAULT_BudgetExtern = 0.0d;

  double getBudgetExtern();
  void setBudgetExtern( double value );
  boolean getNull_BudgetExtern();
  void setNull_BudgetExtern();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String value );

}
