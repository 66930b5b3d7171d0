/*
 * Declares the contract for a cost type record that can sit in a hierarchy: each cost may name a
 * parent cost and hold a collection of subcosts. It also carries an accounting account string, a
 * value-added tax reference, three flags for what the cost belongs to, and a note. The parent and
 * tax references are read through getters declaring DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;

import de.norvovex.pmkernel2.entities.impl.CostFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Cost extends com.infodesire.v20.entity.Entity, CostFields {

  String DEFAULT_Cost = null;

  String getCost();
  void setCost( String value );
  boolean getNull_Cost();
  void setNull_Cost();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  Cost DEFAULT_ParentCost = null;

  /**
   * The parent is itself a Cost; setting it and filling Subcosts are separate calls, and this
   * interface declares no link between the two.
   */
  Cost getParentCost() throws DataNotFoundException;
  void setParentCost( Cost value );
  boolean getNull_ParentCost();
  void setNull_ParentCost();

  Collection DEFAULT_Subcosts = null;

  Collection getSubcosts();
  void setSubcosts( Collection value );
  boolean getNull_Subcosts();
  void setNull_Subcosts();

  String DEFAULT_DatevCostAccount = null;

  String getDatevCostAccount();
  void setDatevCostAccount( String value );
  boolean getNull_DatevCostAccount();
  void setNull_DatevCostAccount();

  Entity DEFAULT_ValueAddedTax = null;

  /**
   * Typed as the base Entity, so callers must cast to use anything beyond Entity's own methods.
   */
  Entity getValueAddedTax() throws DataNotFoundException;
  void setValueAddedTax( Entity value );
  boolean getNull_ValueAddedTax();
  void setNull_ValueAddedTax();

  /**
   * The three Belongs flags are primitive booleans defaulting to false, so only their getNull_
   * methods show whether they were ever set.
   */
  boolean DEFAULT_BelongsToReceipt = false;

  boolean getBelongsToReceipt();
  void setBelongsToReceipt( boolean value );
  boolean getNull_BelongsToReceipt();
  void setNull_BelongsToReceipt();

  boolean DEFAULT_BelongsToDrive = false;

  boolean getBelongsToDrive();
  void setBelongsToDrive( boolean value );
  boolean getNull_BelongsToDrive();
  void setNull_BelongsToDrive();

  boolean DEFAULT_BelongsToTravel = false;

  boolean getBelongsToTravel();
  void setBelongsToTravel( boolean value );
  boolean getNull_BelongsToTravel();
  void setNull_BelongsToTravel();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String id );

}
