/*
 * Keeps a detached, in-memory copy of an Occupation, with each property in its own SnapshotValue
 * field. Each setter wraps its value in a new SnapshotValue. Each getter first asks the matching
 * getNull_ method and, if the field is unset, returns the DEFAULT_ constant or 0 instead of
 * unwrapping. The copy constructor fills every field from a live Occupation through its getters.
 * The persistence, view and access-rights methods either do nothing or return fixed null, false or
 * true answers, so the object never touches a datastore.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Occupation;

import java.util.Collection;

/**
 * Detached copy of an Occupation kept in SnapshotValue fields. Unset fields return their DEFAULT_
 * constant, and prices return 0.
 */
public class OccupationSnapshot extends AbstractSnapshotEntity implements Occupation {

  
  /**
   * Each field is either null, meaning never set or cleared by setNull_, or a SnapshotValue.
   * getNull_ treats a SnapshotValue that reports isNull the same as a null field.
   */
  private SnapshotValue occupation;
  private SnapshotValue description;
  private SnapshotValue hourlyPrice;
  private SnapshotValue hourlyPriceInternal;
  private SnapshotValue hourlyPriceProduction;
  private SnapshotValue parentOccupation;
  private SnapshotValue subOccupations;
  private SnapshotValue note;

  
  /**
   * Every field starts null here, so each getter returns its default or 0 and has returns false
   * for every name until a setter is called.
   */
  public OccupationSnapshot() {
  }

  
  /**
   * Values come from the original's getters. An original price of 0 and an unset price both end up
   * stored here as a set 0.
   */
  public OccupationSnapshot( Occupation original ) {
    
    setOccupation( original.getOccupation() );
    
    setDescription( original.getDescription() );
    
    setHourlyPrice( original.getHourlyPrice() );
    
    setHourlyPriceInternal( original.getHourlyPriceInternal() );
    
    setHourlyPriceProduction( original.getHourlyPriceProduction() );
    
    // If the parent occupation cannot be loaded, parentOccupation stays null and
    // getParentOccupation returns DEFAULT_ParentOccupation.
    try {
      setParentOccupation( original.getParentOccupation() );
    } catch ( DataNotFoundException ex ) {
    }
    
    // Stores what the original's getSubOccupations returns. The snapshot makes no copy of its own.
    setSubOccupations( original.getSubOccupations() );
    
    setNote( original.getNote() );
    
  }

  
  public String getOccupation() {
    // The check has to come first: calling stringValue on a cleared field would throw
    // NullPointerException.
    if ( getNull_Occupation() ) {
      return DEFAULT_Occupation;
    } else {
      return occupation.stringValue();
    }
  }

  public void setOccupation( String value ) {
    occupation = new SnapshotValue( value );
  }

  public boolean getNull_Occupation() {
    return occupation == null || occupation.isNull();
  }

  public void setNull_Occupation() {
    occupation = null;
  }
  
  public String getDescription() {
    if ( getNull_Description() ) {
      return DEFAULT_Description;
    } else {
      return description.stringValue();
    }
  }

  public void setDescription( String value ) {
    description = new SnapshotValue( value );
  }

  public boolean getNull_Description() {
    return description == null || description.isNull();
  }

  public void setNull_Description() {
    description = null;
  }
  
  /**
   * There is no DEFAULT_ constant for doubles. Unset returns 0, the same as a stored zero, so use
   * getNull_HourlyPrice to tell them apart.
   */
  public double getHourlyPrice() {
    if ( getNull_HourlyPrice() ) {
      return 0;
    } else {
      // This line is reached only when a SnapshotValue is present, so doubleValue is never called
      // on a null reference.
      return hourlyPrice.doubleValue();
    }
  }

  public void setHourlyPrice( double value ) {
    // The primitive is wrapped even when it is 0, so after this call getNull_HourlyPrice depends
    // only on what the SnapshotValue reports.
    hourlyPrice = new SnapshotValue( value );
  }

  public boolean getNull_HourlyPrice() {
    return hourlyPrice == null || hourlyPrice.isNull();
  }

  public void setNull_HourlyPrice() {
    hourlyPrice = null;
  }
  
  public double getHourlyPriceInternal() {
    if ( getNull_HourlyPriceInternal() ) {
      return 0;
    } else {
      return hourlyPriceInternal.doubleValue();
    }
  }

  public void setHourlyPriceInternal( double value ) {
    hourlyPriceInternal = new SnapshotValue( value );
  }

  public boolean getNull_HourlyPriceInternal() {
    return hourlyPriceInternal == null || hourlyPriceInternal.isNull();
  }

  public void setNull_HourlyPriceInternal() {
    hourlyPriceInternal = null;
  }
  
  public double getHourlyPriceProduction() {
    if ( getNull_HourlyPriceProduction() ) {
      return 0;
    } else {
      return hourlyPriceProduction.doubleValue();
    }
  }

  public void setHourlyPriceProduction( double value ) {
    hourlyPriceProduction = new SnapshotValue( value );
  }

  public boolean getNull_HourlyPriceProduction() {
    return hourlyPriceProduction == null || hourlyPriceProduction.isNull();
  }

  public void setNull_HourlyPriceProduction() {
    hourlyPriceProduction = null;
  }
  
  /**
   * The cast to Occupation throws ClassCastException if the stored entity is of another type.
   */
  public Occupation getParentOccupation() throws DataNotFoundException {
    if ( getNull_ParentOccupation() ) {
      return DEFAULT_ParentOccupation;
    } else {
      // entityValue is the call that can raise DataNotFoundException. That is why this getter
      // declares it and the copy constructor catches it.
      return (Occupation)parentOccupation.entityValue();
    }
  }

  public void setParentOccupation( Occupation value ) {
    parentOccupation = new SnapshotValue( value );
  }

  public boolean getNull_ParentOccupation() {
    return parentOccupation == null || parentOccupation.isNull();
  }

  /**
   * Clears by dropping the SnapshotValue. has("parentOccupation") sees only this form, not a
   * SnapshotValue that holds null.
   */
  public void setNull_ParentOccupation() {
    parentOccupation = null;
  }
  
  public Collection getSubOccupations() {
    if ( getNull_SubOccupations() ) {
      return DEFAULT_SubOccupations;
    } else {
      return subOccupations.collectionValue();
    }
  }

  public void setSubOccupations( Collection value ) {
    // A null argument still creates a SnapshotValue, so has("subOccupations") becomes true even if
    // getNull_SubOccupations reports the field as unset.
    subOccupations = new SnapshotValue( value );
  }

  public boolean getNull_SubOccupations() {
    return subOccupations == null || subOccupations.isNull();
  }

  public void setNull_SubOccupations() {
    subOccupations = null;
  }
  
  public String getNote() {
    if ( getNull_Note() ) {
      return DEFAULT_Note;
    } else {
      return note.stringValue();
    }
  }

  public void setNote( String value ) {
    note = new SnapshotValue( value );
  }

  public boolean getNull_Note() {
    return note == null || note.isNull();
  }

  public void setNull_Note() {
    note = null;
  }
  
  /**
   * Like OccupationImpl, the id is the occupation field. Setting it replaces the occupation value.
   */
  public String getId() {
    // With occupation unset, the id read here is DEFAULT_Occupation.
    return getOccupation();
  }

  
  public void setId( String value ) {
    // The two names share one field. For example, setOccupation("A") followed by setId("B") makes
    // getOccupation return "B".
    setOccupation( value );
  }

  
  /**
   * Matches lower-camel field names, not the capitalised data keys used by OccupationImpl. Unknown
   * names return false, and field must not be null.
   */
  public boolean has( String field ) {
    
    // Only the reference is tested. After setNull_Note, has("note") is false, but after
    // setNote(null) it is true, because a SnapshotValue now exists.
    if ( field.equals( "occupation" ) ) {
      return occupation != null;
    } else if ( field.equals( "description" ) ) {
      return description != null;
    } else if ( field.equals( "hourlyPrice" ) ) {
      return hourlyPrice != null;
    } else if ( field.equals( "hourlyPriceInternal" ) ) {
      return hourlyPriceInternal != null;
    } else if ( field.equals( "hourlyPriceProduction" ) ) {
      return hourlyPriceProduction != null;
    } else if ( field.equals( "parentOccupation" ) ) {
      return parentOccupation != null;
    } else if ( field.equals( "subOccupations" ) ) {
      return subOccupations != null;
    } else if ( field.equals( "note" ) ) {
      return note != null;
    } else {
      return false;
    }
  
  }
  
  /**
   * getEntityType, getRealm and checkValid all return null, so callers that use a snapshot as an
   * Entity must handle null here.
   */
  public EntityType getEntityType() {
    return null;
  }

  public EntityRealm getRealm() {
    return null;
  }

  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * save, save with hints, remove and reload have empty bodies, so changes made through the
   * setters stay in this object only.
   */
  public void save() throws ApplicationException, DatastoreException {
    
  }

  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
    
  }

  public void remove() throws ApplicationException, DatastoreException {
    
  }

  /**
   * Removal is refused, while updates and reads are allowed. Those updates reach only the
   * in-memory fields.
   */
  public boolean getRemoveAllowed() {
    return false;
  }

  public boolean getUpdateAllowed() {
    return true;
  }

  public String getCaption( boolean includeType ) {
    return null;
  }

  public void reload() throws DatastoreException {
    
  }

  /**
   * Returns false even when the argument is this same object. Because the parameter is Entity,
   * this method overloads Object.equals rather than overriding it, so collections comparing
   * snapshots still use Object.equals.
   */
  public boolean equals( Entity entity ) {
    return false;
  }

  /**
   * The snapshot always reports itself as not persistent.
   */
  public boolean isPersistent() {
    return false;
  }

  public boolean getReadAllowed() {
    return true;
  }
  
  public View createView( Application application ) {
    return null;
  }
  
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  /**
   * The argument is discarded, so getIndividualAccessRights keeps returning null after this call.
   */
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    
  }

  /**
   * Returns false regardless of any call to setIndividualAccessRights.
   */
  public boolean rightsHaveChanged() {
    return false;
  }

  
}
