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

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Todo;

import java.util.Collection;
import java.util.Date;

public class TodoSnapshot
    extends
      AbstractSnapshotEntity
    implements
      Todo {

  /**
   * These names, spelled exactly, are the keys has() accepts. A new property needs a branch there
   * and a copy step in the constructor.
   */
  private SnapshotValue id;
  private SnapshotValue parentTodo;
  private SnapshotValue state;
  private SnapshotValue date;
  private SnapshotValue name;
  private SnapshotValue note;
  private SnapshotValue employee;
  private SnapshotValue subTodos;
  private SnapshotValue customer;
  private SnapshotValue contact;
  private SnapshotValue job;

  public TodoSnapshot() {
  }

  /**
   * Copies each property through its setter, so every property read successfully counts as set for
   * has(), even when its value is null.
   */
  public TodoSnapshot( Todo original ) {
    setId( original.getId() );
    // Each linked-entity lookup has its own try block. A DataNotFoundException leaves only that
    // property unset and the copy continues with the next one. Afterwards that getter returns its
    // DEFAULT_ constant and has() reports the property as unset.
    try {
      setParentTodo( original.getParentTodo() );
    } catch ( DataNotFoundException ex ) {
    }
    setState( original.getState() );
    setDate( original.getDate() );
    setName( original.getName() );
    setNote( original.getNote() );
    try {
      setEmployee( original.getEmployee() );
    } catch ( DataNotFoundException ex ) {
    }
    // getSubTodos() declares no exception, so SubTodos needs no try block.
    setSubTodos( original.getSubTodos() );
    try {
      setCustomer( original.getCustomer() );
    } catch ( DataNotFoundException ex ) {
    }
    try {
      setContact( original.getContact() );
    } catch ( DataNotFoundException ex ) {
    }
    try {
      setJob( original.getJob() );
    } catch ( DataNotFoundException ex ) {
    }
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
   * Gets the value of property 'ParentTodo'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Todo getParentTodo() throws DataNotFoundException {
    // An unset or null parent falls back to DEFAULT_ParentTodo without resolving anything. Only a
    // stored value goes through entityValue(), which may throw DataNotFoundException.
    if ( getNull_ParentTodo() ) {
      return DEFAULT_ParentTodo;
    } else {
      return ( Todo )this.parentTodo.entityValue();
    }
  }

  /**
   * Sets the value of property 'ParentTodo'.
   *
   * @param value The value.
   */
  public void setParentTodo( Todo value ) {
    // Stores a SnapshotValue even for null. setNull_ParentTodo() is the only way to make the
    // property unset again.
    this.parentTodo = new SnapshotValue( value );
  }

  /**
   * true, if field ParentTodo is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_ParentTodo() {
    return ( this.parentTodo == null ) || this.parentTodo.isNull();
  }

  /**
   * Sets field ParentTodo to null.
   */
  public void setNull_ParentTodo() {
    this.parentTodo = null;
  }

  /**
   * Gets the value of property 'State'.
   *
   * @return The field value.
   */
  public String getState() {
    if ( getNull_State() ) {
      // Unlike the other properties, an unset or null State reads as the literal "Recorded" rather
      // than a DEFAULT_ constant. Without getNull_State(), callers cannot tell it from a stored
      // "Recorded".
      return "Recorded";
    } else {
      return this.state.stringValue();
    }
  }

  /**
   * Sets the value of property 'State'.
   *
   * @param value The value.
   */
  public void setState( String value ) {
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
   * Gets the value of property 'Date'.
   *
   * @return The field value.
   */
  public Date getDate() {
    if ( getNull_Date() ) {
      return DEFAULT_Date;
    } else {
      return this.date.dateTimeValue();
    }
  }

  /**
   * Sets the value of property 'Date'.
   *
   * @param value The value.
   */
  public void setDate( Date value ) {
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
    this.date = null;
  }

  /**
   * Gets the value of property 'Name'.
   *
   * @return The field value.
   */
  public String getName() {
    if ( getNull_Name() ) {
      return DEFAULT_Name;
    } else {
      return this.name.stringValue();
    }
  }

  /**
   * Sets the value of property 'Name'.
   *
   * @param value The value.
   */
  public void setName( String value ) {
    this.name = new SnapshotValue( value );
  }

  /**
   * true, if field Name is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Name() {
    return ( this.name == null ) || this.name.isNull();
  }

  /**
   * Sets field Name to null.
   */
  public void setNull_Name() {
    this.name = null;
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
   * Gets the value of property 'Employee'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Employee getEmployee() throws DataNotFoundException {
    if ( getNull_Employee() ) {
      return DEFAULT_Employee;
    } else {
      return ( Employee )this.employee.entityValue();
    }
  }

  /**
   * Sets the value of property 'Employee'.
   *
   * @param value The value.
   */
  public void setEmployee( Employee value ) {
    this.employee = new SnapshotValue( value );
  }

  /**
   * true, if field Employee is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Employee() {
    return ( this.employee == null ) || this.employee.isNull();
  }

  /**
   * Sets field Employee to null.
   */
  public void setNull_Employee() {
    this.employee = null;
  }

  /**
   * Gets the value of property 'SubTodos'.
   *
   * @return The field value.
   */
  public Collection getSubTodos() {
    if ( getNull_SubTodos() ) {
      return DEFAULT_SubTodos;
    } else {
      return this.subTodos.collectionValue();
    }
  }

  /**
   * Sets the value of property 'SubTodos'.
   *
   * @param value The value.
   */
  public void setSubTodos( Collection value ) {
    this.subTodos = new SnapshotValue( value );
  }

  /**
   * true, if field SubTodos is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_SubTodos() {
    return ( this.subTodos == null ) || this.subTodos.isNull();
  }

  /**
   * Sets field SubTodos to null.
   */
  public void setNull_SubTodos() {
    this.subTodos = null;
  }

  /**
   * Gets the value of property 'Customer'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Customer getCustomer() throws DataNotFoundException {
    if ( getNull_Customer() ) {
      return DEFAULT_Customer;
    } else {
      return ( Customer )this.customer.entityValue();
    }
  }

  /**
   * Sets the value of property 'Customer'.
   *
   * @param value The value.
   */
  public void setCustomer( Customer value ) {
    this.customer = new SnapshotValue( value );
  }

  /**
   * true, if field Customer is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Customer() {
    return ( this.customer == null ) || this.customer.isNull();
  }

  /**
   * Sets field Customer to null.
   */
  public void setNull_Customer() {
    this.customer = null;
  }

  /**
   * Gets the value of property 'Contact'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Contact getContact() throws DataNotFoundException {
    if ( getNull_Contact() ) {
      return DEFAULT_Contact;
    } else {
      return ( Contact )this.contact.entityValue();
    }
  }

  /**
   * Sets the value of property 'Contact'.
   *
   * @param value The value.
   */
  public void setContact( Contact value ) {
    this.contact = new SnapshotValue( value );
  }

  /**
   * true, if field Contact is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Contact() {
    return ( this.contact == null ) || this.contact.isNull();
  }

  /**
   * Sets field Contact to null.
   */
  public void setNull_Contact() {
    this.contact = null;
  }

  /**
   * Gets the value of property 'Job'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Job getJob() throws DataNotFoundException {
    if ( getNull_Job() ) {
      return DEFAULT_Job;
    } else {
      return ( Job )this.job.entityValue();
    }
  }

  /**
   * Sets the value of property 'Job'.
   *
   * @param value The value.
   */
  public void setJob( Job value ) {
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
   * Determines, if a field has been set in this snapshot.
   *
   * @param field The field to check.
   * @return true, if the field has been set.
   */
  public boolean has( String field ) {
    // The answer is based on the field reference only: never set, or cleared by setNull_. A field
    // holding a null value returns true. Only the exact lower-camel names below are recognised.
    // Any other name returns false, and a null name throws NullPointerException.
    if ( field.equals( "id" ) ) {
      return this.id != null;
    }
    if ( field.equals( "parentTodo" ) ) {
      return this.parentTodo != null;
    }
    if ( field.equals( "state" ) ) {
      return this.state != null;
    }
    if ( field.equals( "date" ) ) {
      return this.date != null;
    }
    if ( field.equals( "name" ) ) {
      return this.name != null;
    }
    if ( field.equals( "note" ) ) {
      return this.note != null;
    }
    if ( field.equals( "employee" ) ) {
      return this.employee != null;
    }
    if ( field.equals( "subTodos" ) ) {
      return this.subTodos != null;
    }
    if ( field.equals( "customer" ) ) {
      return this.customer != null;
    }
    if ( field.equals( "contact" ) ) {
      return this.contact != null;
    }
    if ( field.equals( "job" ) ) {
      return this.job != null;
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
    // Updates are reported as allowed, but they stay in memory because save() does nothing.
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
    // Overloads equals(Object) instead of overriding it, so hash-based collections and
    // equals(Object) callers never use this.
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
