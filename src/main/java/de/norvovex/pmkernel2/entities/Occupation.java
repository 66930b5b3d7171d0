/*
 * Declares the occupation record as an Entity. It holds a name and description, three double
 * hourly prices, a parent occupation of the same type with a collection of sub-occupations, and a
 * note. Only the parent getter declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Collection;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Occupation extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Occupation = null;

  String getOccupation();
  void setOccupation( String value );
  boolean getNull_Occupation();
  void setNull_Occupation();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  /**
   * The three hourly prices are primitive doubles defaulting to 0.0, so getNull_ is the only
   * declared way to tell an unset price from a stored price of zero.
   */
  double DEFAULT_HourlyPrice = 0.0d;

  double getHourlyPrice();
  void setHourlyPrice( double value );
  boolean getNull_HourlyPrice();
  void setNull_HourlyPrice();

  double DEFAULT_HourlyPriceInternal = 0.0d;

  double getHourlyPriceInternal();
  void setHourlyPriceInternal( double value );
  boolean getNull_HourlyPriceInternal();
  void setNull_HourlyPriceInternal();

  double DEFAULT_HourlyPriceProduction = 0.0d;

  double getHourlyPriceProduction();
  void setHourlyPriceProduction( double value );
  boolean getNull_HourlyPriceProduction();
  void setNull_HourlyPriceProduction();

  Occupation DEFAULT_ParentOccupation = null;

  Occupation getParentOccupation() throws DataNotFoundException;
  void setParentOccupation( Occupation value );
  boolean getNull_ParentOccupation();
  void setNull_ParentOccupation();

  Collection DEFAULT_SubOccupations = null;

  Collection getSubOccupations();
  void setSubOccupations( Collection value );
  boolean getNull_SubOccupations();
  void setNull_SubOccupations();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  /**
   * Id has only a getter and setter here, with no DEFAULT_ constant or unset pair.
   */
  String getId();
  void setId( String value );

}
