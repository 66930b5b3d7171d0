/*
 * Exposes an occupation record as a typed entity whose properties are each read and written under
 * a fixed string key in the inherited data store. The constructors differ only in where that store
 * comes from: a supplied NamedDataSupport, a document wrapped in DocumentNamedDataSupport, a fresh
 * SimpleNamedDataSupport, or the data of another entity. The getNull_ and setNull_ methods query
 * and clear the same keys, and the identifier is the Occupation value itself.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Occupation;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

public class OccupationImpl extends AbstractEntityImpl implements Occupation {


  public OccupationImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, 
           PMKernelEntityRealmType.OCCUPATION, 
           data,
           "Occupation" );
  }

  
  /**
   * Casts realm to AbstractEntityRealm to build the document-backed store, so passing any other
   * EntityRealm implementation fails with ClassCastException.
   */
  public OccupationImpl( EntityRealm realm, Document document ) {
    super( 
           realm, 
           PMKernelEntityRealmType.OCCUPATION, 
           new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), 
           "Occupation" );
  }


  /**
   * Starts from an empty SimpleNamedDataSupport rather than an existing record.
   */
  public OccupationImpl( EntityRealm realm ) {
    super( realm, 
           PMKernelEntityRealmType.OCCUPATION, 
           new SimpleNamedDataSupport(), 
           "Occupation" );
  }


  /**
   * Uses whatever entity.getData() returns as this instance's store, under the occupation type; a
   * null entity throws NullPointerException.
   */
  public OccupationImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, 
           PMKernelEntityRealmType.OCCUPATION, 
           entity.getData(), 
           "Occupation" );
  }

  
  public String getOccupation() {
    return data.stringValue( "Occupation" );
  }

  
  public void setOccupation( String value ) {
    data.setValue( "Occupation", value );
  }

  
  public boolean getNull_Occupation() {
    return data.getNull( "Occupation" );
  }

  
  public void setNull_Occupation() {
    data.setNull( "Occupation" );
  }

  
  public String getDescription() {
    return data.stringValue( "Description" );
  }

  
  public void setDescription( String value ) {
    data.setValue( "Description", value );
  }

  
  public boolean getNull_Description() {
    return data.getNull( "Description" );
  }

  
  public void setNull_Description() {
    data.setNull( "Description" );
  }

  
  /**
   * The double getters cannot return null, so the matching getNull_ method is the way to tell an
   * unset price from a stored number; the same holds for the internal and production prices.
   */
  public double getHourlyPrice() {
    return data.doubleValue( "HourlyPrice" );
  }

  
  public void setHourlyPrice( double value ) {
    data.setValue( "HourlyPrice", value );
  }

  
  public boolean getNull_HourlyPrice() {
    return data.getNull( "HourlyPrice" );
  }

  
  public void setNull_HourlyPrice() {
    data.setNull( "HourlyPrice" );
  }

  
  public double getHourlyPriceInternal() {
    return data.doubleValue( "HourlyPriceInternal" );
  }

  
  public void setHourlyPriceInternal( double value ) {
    data.setValue( "HourlyPriceInternal", value );
  }

  
  public boolean getNull_HourlyPriceInternal() {
    return data.getNull( "HourlyPriceInternal" );
  }

  
  public void setNull_HourlyPriceInternal() {
    data.setNull( "HourlyPriceInternal" );
  }

  
  public double getHourlyPriceProduction() {
    return data.doubleValue( "HourlyPriceProduction" );
  }

  
  public void setHourlyPriceProduction( double value ) {
    data.setValue( "HourlyPriceProduction", value );
  }

  
  public boolean getNull_HourlyPriceProduction() {
    return data.getNull( "HourlyPriceProduction" );
  }

  
  public void setNull_HourlyPriceProduction() {
    data.setNull( "HourlyPriceProduction" );
  }

  
  /**
   * Casts the stored entity to Occupation, so a value under ParentOccupation of another entity
   * type throws ClassCastException; DataNotFoundException propagates from the store lookup.
   */
  public Occupation getParentOccupation() throws DataNotFoundException {
    return (Occupation)data.entityValue( "ParentOccupation" );
  }

  
  public void setParentOccupation( Occupation value ) {
    data.setValue( "ParentOccupation", value );
  }

  
  public boolean getNull_ParentOccupation() {
    return data.getNull( "ParentOccupation" );
  }

  
  public void setNull_ParentOccupation() {
    data.setNull( "ParentOccupation" );
  }

  
  /**
   * Returns the raw Collection stored under SubOccupations; nothing in this class keeps it in step
   * with the children's ParentOccupation values.
   */
  public Collection getSubOccupations() {
    return data.collectionValue( "SubOccupations" );
  }

  
  public void setSubOccupations( Collection value ) {
    data.setValue( "SubOccupations", value );
  }

  
  public boolean getNull_SubOccupations() {
    return data.getNull( "SubOccupations" );
  }

  
  public void setNull_SubOccupations() {
    data.setNull( "SubOccupations" );
  }

  
  public String getNote() {
    return data.stringValue( "Note" );
  }

  
  public void setNote( String value ) {
    data.setValue( "Note", value );
  }

  
  public boolean getNull_Note() {
    return data.getNull( "Note" );
  }

  
  public void setNull_Note() {
    data.setNull( "Note" );
  }

  
  /**
   * The id is the Occupation field, so setId and setOccupation write the same key, and renaming an
   * occupation changes its identifier.
   */
  public String getId() {
    return getOccupation();
  }

  
  public void setId( String value ) {
    setOccupation( value );
  }

  
}
