/*
 * Declares the accessor contract of an item: descriptive strings, purchase and selling prices,
 * stock figures, a Garantie value and a supplier reference. Each has getX/setX plus a
 * getNull_/setNull_ pair, and the interface also extends ItemFields.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import de.norvovex.pmkernel2.entities.impl.ItemFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Item extends com.infodesire.v20.entity.Entity, ItemFields {

  String DEFAULT_Item = null;

  String getItem();
  void setItem( String s );
  boolean getNull_Item();
  void setNull_Item();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String s );
  boolean getNull_Description();
  void setNull_Description();

  String DEFAULT_Group = null;

  String getGroup();
  void setGroup( String s );
  boolean getNull_Group();
  void setNull_Group();

  String DEFAULT_Unit = null;

  String getUnit();
  void setUnit( String s );
  boolean getNull_Unit();
  void setNull_Unit();

  /**
   * The two prices, Stock, MinStock and Garantie are doubles defaulting to 0.0d, so a stock of 0.0
   * and an unset stock have the same value; getNull_Stock separates them. Nothing here enforces
   * that Stock stays at or above MinStock.
   */
  double DEFAULT_PurchasePrice = 0.0d;

  double getPurchasePrice();
  void setPurchasePrice( double d );
  boolean getNull_PurchasePrice();
  void setNull_PurchasePrice();

  double DEFAULT_SellingPrice = 0.0d;

  double getSellingPrice();
  void setSellingPrice( double d );
  boolean getNull_SellingPrice();
  void setNull_SellingPrice();

  double DEFAULT_Stock = 0.0d;

  double getStock();
  void setStock( double d );
  boolean getNull_Stock();
  void setNull_Stock();

  double DEFAULT_MinStock = 0.0d;

  double getMinStock();
  void setMinStock( double d );
  boolean getNull_MinStock();
  void setNull_MinStock();

  double DEFAULT_Garantie = 0.0d;

  double getGarantie();
  void setGarantie( double d );
  boolean getNull_Garantie();
  void setNull_Garantie();

  /**
   * Supplier is typed as plain Entity, so callers cast it, and getSupplier may throw
   * DataNotFoundException.
   */
  Entity DEFAULT_Supplier = null;

  Entity getSupplier() throws DataNotFoundException;
  void setSupplier( Entity e );
  boolean getNull_Supplier();
  void setNull_Supplier();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String s );
  boolean getNull_Note();
  void setNull_Note();
  /**
   * The id accessors have no DEFAULT_ constant and no getNull_/setNull_ pair.
   */
  String getId();
  void setId( String value );

}
