/*
 * Holds a detached, in-memory copy of a cost center, with each attribute in its own SnapshotValue
 * field instead of a named data store. Fields are filled through the setters, either one by one
 * after the no-argument constructor or all at once from another CostCenter. A field counts as null
 * when it was never set, was cleared, or holds a wrapper whose isNull is true, and the getter then
 * returns the matching DEFAULT_ constant. The entity lifecycle methods return fixed results and
 * persist nothing.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.CostCenter;

import java.util.Date;

/** Entity snapshot. */
public class CostCenterSnapshot extends AbstractSnapshotEntity implements CostCenter {

  /**
   * A null reference here means the attribute was never set or was cleared with setNull_; has
   * relies on that difference.
   */
  private SnapshotValue costCenter;
  private SnapshotValue description;
  private SnapshotValue bookingID;
  private SnapshotValue validBeginDate;
  private SnapshotValue validEndDate;
  private SnapshotValue shortText;
  private SnapshotValue note;


  public CostCenterSnapshot() { }


  /**
   * Calls all seven setters, so every field of the copy is non-null afterwards and has reports
   * each of them. An attribute that orig treats as null is stored as whatever its getter returned,
   * for example the DEFAULT_ constant when orig is itself a snapshot.
   */
  public CostCenterSnapshot( CostCenter orig ) {

    setCostCenter( orig.getCostCenter() );
    setDescription( orig.getDescription() );
    setBookingID( orig.getBookingID() );
    setValidBeginDate( orig.getValidBeginDate() );
    setValidEndDate( orig.getValidEndDate() );
    setShortText( orig.getShortText() );
    setNote( orig.getNote() );

  }


  @Override
  public String getCostCenter() {

    // The null check must come first: when the field is unset, costCenter is null and calling
    // stringValue on it would throw a NullPointerException.
    if ( getNull_CostCenter() ) return DEFAULT_CostCenter;
    return costCenter.stringValue();

  }


  @Override
  public void setCostCenter( String value ) {

    // Always wraps the argument, even null, so after setCostCenter(null) the reference is non-null
    // and getNull_CostCenter depends on isNull of the wrapper.
    costCenter = new SnapshotValue( value );

  }


  @Override
  public boolean getNull_CostCenter() {

    return costCenter == null || costCenter.isNull();

  }


  @Override
  public void setNull_CostCenter() {

    // Clearing drops the wrapper itself, which is what has and the getNull_ checks test first.
    costCenter = null;

  }


  @Override
  public String getDescription() {

    if ( getNull_Description() ) return DEFAULT_Description;
    return description.stringValue();

  }


  @Override
  public void setDescription( String value ) {

    description = new SnapshotValue( value );

  }


  @Override
  public boolean getNull_Description() {

    return description == null || description.isNull();

  }


  @Override
  public void setNull_Description() {

    description = null;

  }


  @Override
  public String getBookingID() {

    if ( getNull_BookingID() ) return DEFAULT_BookingID;
    return bookingID.stringValue();

  }


  @Override
  public void setBookingID( String value ) {

    bookingID = new SnapshotValue( value );

  }


  @Override
  public boolean getNull_BookingID() {

    return bookingID == null || bookingID.isNull();

  }


  @Override
  public void setNull_BookingID() {

    bookingID = null;

  }


  @Override
  public Date getValidBeginDate() {

    if ( getNull_ValidBeginDate() ) return DEFAULT_ValidBeginDate;
    return validBeginDate.dateValue();

  }


  @Override
  public void setValidBeginDate( Date value ) {

    validBeginDate = new SnapshotValue( value );

  }


  @Override
  public boolean getNull_ValidBeginDate() {

    return validBeginDate == null || validBeginDate.isNull();

  }


  @Override
  public void setNull_ValidBeginDate() {

    validBeginDate = null;

  }


  @Override
  public Date getValidEndDate() {

    if ( getNull_ValidEndDate() ) return DEFAULT_ValidEndDate;
    return validEndDate.dateValue();

  }


  @Override
  public void setValidEndDate( Date value ) {

    validEndDate = new SnapshotValue( value );

  }


  @Override
  public boolean getNull_ValidEndDate() {

    return validEndDate == null || validEndDate.isNull();

  }


  @Override
  public void setNull_ValidEndDate() {

    validEndDate = null;

  }


  @Override
  public String getShortText() {

    if ( getNull_ShortText() ) return DEFAULT_ShortText;
    return shortText.stringValue();

  }


  @Override
  public void setShortText( String value ) {

    shortText = new SnapshotValue( value );

  }


  @Override
  public boolean getNull_ShortText() {

    return shortText == null || shortText.isNull();

  }


  @Override
  public void setNull_ShortText() {

    shortText = null;

  }


  @Override
  public String getNote() {

    if ( getNull_Note() ) return DEFAULT_Note;
    return note.stringValue();

  }


  @Override
  public void setNote( String value ) {

    note = new SnapshotValue( value );

  }


  @Override
  public boolean getNull_Note() {

    return note == null || note.isNull();

  }


  @Override
  public void setNull_Note() {

    note = null;

  }


  public String getId() {

    return getCostCenter();

  }


  public void setId( String id ) {

    setCostCenter( id );

  }


  /**
   * Matches lower-camel names such as "bookingID", not the capitalised CostCenterFields keys, so
   * "BookingID" or any unknown name yields false, and a null name throws NullPointerException. The
   * result only says whether a wrapper is held, so a field set to null still counts as present.
   */
  @Override
  public boolean has( String field ) {

    if ( field.equals( "costCenter" ) ) return costCenter != null;
    if ( field.equals( "description" ) ) return description != null;
    if ( field.equals( "bookingID" ) ) return bookingID != null;
    if ( field.equals( "validBeginDate" ) ) return validBeginDate != null;
    if ( field.equals( "validEndDate" ) ) return validEndDate != null;
    if ( field.equals( "shortText" ) ) return shortText != null;
    if ( field.equals( "note" ) ) return note != null;
    return false;

  }


  /**
   * A snapshot has no entity type, realm, validity result, caption, view or access rights; these
   * getters return null, and callers must handle that.
   */
  @Override
  public EntityType getEntityType() {

    return null;

  }


  @Override
  public EntityRealm getRealm() {

    return null;

  }


  @Override
  public DocumentValidity checkValid() {

    return null;

  }


  /**
   * Saving, reloading and removing do nothing, because the values live only in these fields and
   * are lost with the object.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {

  }


  @Override
  public void save( UpdateHints hints ) throws ApplicationException, DatastoreException {

  }


  @Override
  public void remove() throws ApplicationException, DatastoreException {

  }


  @Override
  public boolean getRemoveAllowed() {

    return false;

  }


  @Override
  public boolean getUpdateAllowed() {

    return true;

  }


  @Override
  public String getCaption( boolean includeType ) {

    return null;

  }


  @Override
  public void reload() throws DatastoreException {

  }


  /**
   * Returns false for every argument, including this same snapshot.
   */
  @Override
  public boolean equals( Entity other ) {

    return false;

  }


  @Override
  public boolean isPersistent() { return false; }


  @Override
  public boolean getReadAllowed() { return true; }


  @Override
  public View createView( Application app ) {

    return null;

  }


  @Override
  public IndividualAccessRights getIndividualAccessRights() {

    return null;

  }


  @Override
  public void setIndividualAccessRights( IndividualAccessRights iar ) {

  }


  @Override
  public boolean rightsHaveChanged() {

    return false;

  }

}
