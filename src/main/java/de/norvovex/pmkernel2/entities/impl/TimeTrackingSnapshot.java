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

import de.norvovex.pmkernel2.entities.TimeTracking;

import java.util.Date;

/**
 * Detached, in-memory copy of a TimeTracking. Each property lives in its own SnapshotValue. A null
 * field reference means the property was never set or was cleared with setNull_, and the getters
 * treat that like a stored null value. The lifecycle methods below are no-ops or return fixed
 * answers, so nothing done to a snapshot reaches the datastore.
 */
public class TimeTrackingSnapshot
    extends
      AbstractSnapshotEntity
    implements
      TimeTracking {

  /**
   * These field names, spelled exactly, are the keys has() accepts. A new property needs a branch
   * there and a copy step in the copying constructor.
   */
  private SnapshotValue date;
  private SnapshotValue job;
  private SnapshotValue time;
  private SnapshotValue times;
  private SnapshotValue state;
  private SnapshotValue note;
  private SnapshotValue internalNote;
  private SnapshotValue timeToCompletion;
  private SnapshotValue assessableTime;
  private SnapshotValue normalizedTime;
  private SnapshotValue furtherNote;
  private SnapshotValue furtherInternalNote;
  private SnapshotValue id;

  /**
   * Leaves every field unset. has() reports false for all of them, and each getter returns its
   * default until a setter is called.
   */
  public TimeTrackingSnapshot() {
  }

  /**
   * Copies every property through its setter. A setter always stores a SnapshotValue, even for a
   * null value read from the original, so has() reports each property copied here as set.
   */
  public TimeTrackingSnapshot( TimeTracking original ) {
    setDate( original.getDate() );
    setJob( original.getJob() );
    setTime( original.getTime() );
    setTimes( original.getTimes() );
    setState( original.getState() );
    setNote( original.getNote() );
    setInternalNote( original.getInternalNote() );
    setTimeToCompletion( original.getTimeToCompletion() );
    setAssessableTime( original.getAssessableTime() );
    setNormalizedTime( original.getNormalizedTime() );
    // Resolving the linked entity can throw DataNotFoundException. The property is then left unset
    // instead of failing the whole copy, so getFurtherNote() returns DEFAULT_FurtherNote and
    // has("furtherNote") returns false.
    try {
      setFurtherNote( original.getFurtherNote() );
    } catch ( DataNotFoundException ex ) {
    }
    // Same rule as above: a missing linked entity leaves FurtherInternalNote unset rather than
    // aborting the snapshot.
    try {
      setFurtherInternalNote( original.getFurtherInternalNote() );
    } catch ( DataNotFoundException ex ) {
    }
    // Each entity lookup above is caught on its own, so a failed lookup never skips copying Id.
    setId( original.getId() );
  }

  /**
   * Gets the value of property 'Date'.
   *
   * @return The field value.
   */
  public Date getDate() {
    // Both an unset field and a SnapshotValue holding null fall back to DEFAULT_Date.
    if ( getNull_Date() ) {
      return DEFAULT_Date;
    } else {
      return this.date.dateValue();
    }
  }

  /**
   * Sets the value of property 'Date'.
   *
   * @param value The value.
   */
  public void setDate( Date value ) {
    // Wraps even a null argument, which marks the field as set for has(). Use setNull_Date() to
    // make it unset again.
    this.date = new SnapshotValue( value );
  }

  /**
   * true, if field Date is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Date() {
    return ( this.date == null ) || this.date.isNull();
  }

  /**
   * Sets field Date to null.
   */
  public void setNull_Date() {
    // Clears the reference rather than storing a null value, so has("date") returns false again.
    this.date = null;
  }

  /**
   * Gets the value of property 'Job'.
   *
   * @return The field value.
   */
  public String getJob() {
    if ( getNull_Job() ) {
      return DEFAULT_Job;
    } else {
      return this.job.stringValue();
    }
  }

  /**
   * Sets the value of property 'Job'.
   *
   * @param value The value.
   */
  public void setJob( String value ) {
    this.job = new SnapshotValue( value );
  }

  /**
   * true, if field Job is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Job() {
    return ( this.job == null ) || this.job.isNull();
  }

  /**
   * Sets field Job to null.
   */
  public void setNull_Job() {
    this.job = null;
  }

  /**
   * Gets the value of property 'Time'.
   *
   * @return The field value.
   */
  public double getTime() {
    if ( getNull_Time() ) {
      // Numeric properties have no DEFAULT_ constant here. An unset or null Time reads as 0.0,
      // which looks the same as a stored zero unless getNull_Time() is checked.
      return 0.0;
    } else {
      return this.time.doubleValue();
    }
  }

  /**
   * Sets the value of property 'Time'.
   *
   * @param value The value.
   */
  public void setTime( double value ) {
    this.time = new SnapshotValue( value );
  }

  /**
   * true, if field Time is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Time() {
    return ( this.time == null ) || this.time.isNull();
  }

  /**
   * Sets field Time to null.
   */
  public void setNull_Time() {
    this.time = null;
  }

  /**
   * Gets the value of property 'Times'.
   *
   * @return The field value.
   */
  public String getTimes() {
    if ( getNull_Times() ) {
      return DEFAULT_Times;
    } else {
      return this.times.stringValue();
    }
  }

  /**
   * Sets the value of property 'Times'.
   *
   * @param value The value.
   */
  public void setTimes( String value ) {
    this.times = new SnapshotValue( value );
  }

  /**
   * true, if field Times is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Times() {
    return ( this.times == null ) || this.times.isNull();
  }

  /**
   * Sets field Times to null.
   */
  public void setNull_Times() {
    this.times = null;
  }

  /**
   * Gets the value of property 'State'.
   *
   * @return The field value.
   */
  public double getState() {
    if ( getNull_State() ) {
      // As with Time, an unset or null State reads as 0.0.
      return 0.0;
    } else {
      return this.state.doubleValue();
    }
  }

  /**
   * Sets the value of property 'State'.
   *
   * @param value The value.
   */
  public void setState( double value ) {
    this.state = new SnapshotValue( value );
  }

  /**
   * true, if field State is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_State() {
    return ( this.state == null ) || this.state.isNull();
  }

  /**
   * Sets field State to null.
   */
  public void setNull_State() {
    this.state = null;
  }

  /**
   * Gets the value of property 'Note'.
   *
   * @return The field value.
   */
  public String getNote() {
    if ( getNull_Note() ) {
      return DEFAULT_Note;
    } else {
      return this.note.stringValue();
    }
  }

  /**
   * Sets the value of property 'Note'.
   *
   * @param value The value.
   */
  public void setNote( String value ) {
    this.note = new SnapshotValue( value );
  }

  /**
   * true, if field Note is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Note() {
    return ( this.note == null ) || this.note.isNull();
  }

  /**
   * Sets field Note to null.
   */
  public void setNull_Note() {
    this.note = null;
  }

  /**
   * Gets the value of property 'InternalNote'.
   *
   * @return The field value.
   */
  public String getInternalNote() {
    if ( getNull_InternalNote() ) {
      return DEFAULT_InternalNote;
    } else {
      return this.internalNote.stringValue();
    }
  }

  /**
   * Sets the value of property 'InternalNote'.
   *
   * @param value The value.
   */
  public void setInternalNote( String value ) {
    this.internalNote = new SnapshotValue( value );
  }

  /**
   * true, if field InternalNote is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_InternalNote() {
    return ( this.internalNote == null ) || this.internalNote.isNull();
  }

  /**
   * Sets field InternalNote to null.
   */
  public void setNull_InternalNote() {
    this.internalNote = null;
  }

  /**
   * Gets the value of property 'TimeToCompletion'.
   *
   * @return The field value.
   */
  public double getTimeToCompletion() {
    if ( getNull_TimeToCompletion() ) {
      // An unset or null TimeToCompletion reads as 0.0. Check getNull_TimeToCompletion() to tell
      // it apart from a real zero.
      return 0.0;
    } else {
      return this.timeToCompletion.doubleValue();
    }
  }

  /**
   * Sets the value of property 'TimeToCompletion'.
   *
   * @param value The value.
   */
  public void setTimeToCompletion( double value ) {
    this.timeToCompletion = new SnapshotValue( value );
  }

  /**
   * true, if field TimeToCompletion is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_TimeToCompletion() {
    return ( this.timeToCompletion == null )
        || this.timeToCompletion.isNull();
  }

  /**
   * Sets field TimeToCompletion to null.
   */
  public void setNull_TimeToCompletion() {
    this.timeToCompletion = null;
  }

  /**
   * Gets the value of property 'AssessableTime'.
   *
   * @return The field value.
   */
  public String getAssessableTime() {
    if ( getNull_AssessableTime() ) {
      return DEFAULT_AssessableTime;
    } else {
      return this.assessableTime.stringValue();
    }
  }

  /**
   * Sets the value of property 'AssessableTime'.
   *
   * @param value The value.
   */
  public void setAssessableTime( String value ) {
    this.assessableTime = new SnapshotValue( value );
  }

  /**
   * true, if field AssessableTime is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_AssessableTime() {
    return ( this.assessableTime == null ) || this.assessableTime.isNull();
  }

  /**
   * Sets field AssessableTime to null.
   */
  public void setNull_AssessableTime() {
    this.assessableTime = null;
  }

  /**
   * Gets the value of property 'NormalizedTime'.
   *
   * @return The field value.
   */
  public String getNormalizedTime() {
    if ( getNull_NormalizedTime() ) {
      return DEFAULT_NormalizedTime;
    } else {
      return this.normalizedTime.stringValue();
    }
  }

  /**
   * Sets the value of property 'NormalizedTime'.
   *
   * @param value The value.
   */
  public void setNormalizedTime( String value ) {
    this.normalizedTime = new SnapshotValue( value );
  }

  /**
   * true, if field NormalizedTime is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_NormalizedTime() {
    return ( this.normalizedTime == null ) || this.normalizedTime.isNull();
  }

  /**
   * Sets field NormalizedTime to null.
   */
  public void setNull_NormalizedTime() {
    this.normalizedTime = null;
  }

  /**
   * Gets the value of property 'FurtherNote'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Entity getFurtherNote() throws DataNotFoundException {
    // Only this getter and getFurtherInternalNote() declare DataNotFoundException, because
    // entityValue() resolves the stored entity when it is read.
    if ( getNull_FurtherNote() ) {
      return DEFAULT_FurtherNote;
    } else {
      return this.furtherNote.entityValue();
    }
  }

  /**
   * Sets the value of property 'FurtherNote'.
   *
   * @param value The value.
   */
  public void setFurtherNote( Entity value ) {
    this.furtherNote = new SnapshotValue( value );
  }

  /**
   * true, if field FurtherNote is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_FurtherNote() {
    return ( this.furtherNote == null ) || this.furtherNote.isNull();
  }

  /**
   * Sets field FurtherNote to null.
   */
  public void setNull_FurtherNote() {
    this.furtherNote = null;
  }

  /**
   * Gets the value of property 'FurtherInternalNote'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Entity getFurtherInternalNote() throws DataNotFoundException {
    if ( getNull_FurtherInternalNote() ) {
      return DEFAULT_FurtherInternalNote;
    } else {
      return this.furtherInternalNote.entityValue();
    }
  }

  /**
   * Sets the value of property 'FurtherInternalNote'.
   *
   * @param value The value.
   */
  public void setFurtherInternalNote( Entity value ) {
    this.furtherInternalNote = new SnapshotValue( value );
  }

  /**
   * true, if field FurtherInternalNote is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_FurtherInternalNote() {
    return ( this.furtherInternalNote == null ) || this.furtherInternalNote.isNull();
  }

  /**
   * Sets field FurtherInternalNote to null.
   */
  public void setNull_FurtherInternalNote() {
    this.furtherInternalNote = null;
  }

  /**
   * Gets the value of property 'Id'.
   *
   * @return The field value.
   */
  public String getId() {
    if ( getNull_Id() ) {
      return DEFAULT_Id;
    } else {
      return this.id.stringValue();
    }
  }

  /**
   * Sets the value of property 'Id'.
   *
   * @param value The value.
   */
  public void setId( String value ) {
    this.id = new SnapshotValue( value );
  }

  /**
   * true, if field Id is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Id() {
    return ( this.id == null ) || this.id.isNull();
  }

  /**
   * Sets field Id to null.
   */
  public void setNull_Id() {
    this.id = null;
  }

  /**
   * Determines, if a field has been set in this snapshot.
   *
   * @param field The field to check.
   * @return true, if the field has been set.
   */
  public boolean has( String field ) {
    // The answer is based on the field reference only, so a field set to a null value returns
    // true. Names are case-sensitive and lower-camel, as in "timeToCompletion", not
    // "TimeToCompletion". Any other name returns false, and a null name throws
    // NullPointerException.
    if ( field.equals( "date" ) ) {
      return this.date != null;
    }
    if ( field.equals( "job" ) ) {
      return this.job != null;
    }
    if ( field.equals( "time" ) ) {
      return this.time != null;
    }
    if ( field.equals( "times" ) ) {
      return this.times != null;
    }
    if ( field.equals( "state" ) ) {
      return this.state != null;
    }
    if ( field.equals( "note" ) ) {
      return this.note != null;
    }
    if ( field.equals( "internalNote" ) ) {
      return this.internalNote != null;
    }
    if ( field.equals( "timeToCompletion" ) ) {
      return this.timeToCompletion != null;
    }
    if ( field.equals( "assessableTime" ) ) {
      return this.assessableTime != null;
    }
    if ( field.equals( "normalizedTime" ) ) {
      return this.normalizedTime != null;
    }
    if ( field.equals( "furtherNote" ) ) {
      return this.furtherNote != null;
    }
    if ( field.equals( "furtherInternalNote" ) ) {
      return this.furtherInternalNote != null;
    }
    if ( field.equals( "id" ) ) {
      return this.id != null;
    }
    return false;
  }

  /**
   * Snapshots have no entity type.
   *
   * @return Always null.
   */
  public EntityType getEntityType() {
    return null;
  }

  /**
   * Snapshots belong to no realm.
   *
   * @return Always null.
   */
  public EntityRealm getRealm() {
    return null;
  }

  /**
   * Validity is not checked for snapshots.
   *
   * @return Always null.
   */
  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * Snapshots are not persisted; does nothing.
   */
  public void save()
      throws
        ApplicationException,
        DatastoreException {

  }

  /**
   * Snapshots are not persisted; does nothing.
   *
   * @param updateHints Update hints.
   */
  public void save( UpdateHints updateHints )
      throws
        ApplicationException,
        DatastoreException {

  }

  /**
   * Snapshots are not persisted; does nothing.
   */
  public void remove()
      throws
        ApplicationException,
        DatastoreException {

  }

  /**
   * Determines, if removing this entity from persistence is allowed.
   *
   * @return Always false.
   */
  public boolean getRemoveAllowed() {
    return false;
  }

  /**
   * Determines, if persisting the changes done to the entity is allowed.
   *
   * @return Always true.
   */
  public boolean getUpdateAllowed() {
    // Changes to a snapshot are allowed but stay in memory, since save() does nothing.
    return true;
  }

  /**
   * Snapshots have no caption.
   *
   * @param includeType Include a type caption.
   * @return Always null.
   */
  public String getCaption( boolean includeType ) {
    return null;
  }

  /**
   * Snapshots are not reloaded; does nothing.
   */
  public void reload()
      throws
        DatastoreException {

  }

  /**
   * Snapshots are never equal to another entity.
   *
   * @param entity The other entity to compare.
   * @return Always false.
   */
  public boolean equals( Entity entity ) {
    // This overloads rather than overrides equals(Object). Collections and other callers of
    // equals(Object) never reach it.
    return false;
  }

  /**
   * Determines, if the entity has already been persistent, and not changed
   * since then.
   *
   * @return Always false.
   */
  public boolean isPersistent() {
    return false;
  }

  /**
   * Reading a snapshot is always allowed.
   *
   * @return Always true.
   */
  public boolean getReadAllowed() {
    return true;
  }

  /**
   * Snapshots have no view.
   *
   * @param application The application context.
   * @return Always null.
   */
  public View createView( Application application ) {
    return null;
  }

  /**
   * Snapshots keep no individual rights.
   *
   * @return Always null.
   */
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  /**
   * Snapshots keep no individual rights; does nothing.
   *
   * @param individualAccessRights The rights.
   */
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {

  }

  /**
   * Determines, if entity rights have changed but not persisted, yet.
   *
   * @return Always false.
   */
  public boolean rightsHaveChanged() {
    return false;
  }
}
