package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import de.norvovex.pmkernel2.entities.impl.RequirementsFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Requirements extends com.infodesire.v20.entity.Entity, RequirementsFields {

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  String DEFAULT_Name = null;

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  ProductionUnit DEFAULT_ProductionUnit = null;

  ProductionUnit getProductionUnit() throws DataNotFoundException;
  void setProductionUnit( ProductionUnit value );
  boolean getNull_ProductionUnit();
  void setNull_ProductionUnit();

  String DEFAULT_Text = null;

  String getText();
  void setText( String value );
  boolean getNull_Text();
  void setNull_Text();

}
