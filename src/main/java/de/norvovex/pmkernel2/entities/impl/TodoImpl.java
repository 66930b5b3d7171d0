package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Todo;

import java.util.Collection;
import java.util.Date;

public class TodoImpl
    extends
      AbstractEntityImpl
    implements
      Todo {

  public TodoImpl( EntityRealm realm, NamedDataSupport data ) {
    // Every constructor passes the same "Id" string that getId() and setId() use as their key.
    // Keep them in step.
    super( realm, PMKernelEntityRealmType.TODO, data, "Id" );
  }

  public TodoImpl( EntityRealm realm, Document document ) {
    // Wraps an existing document. The realm is cast to AbstractEntityRealm, so any other
    // EntityRealm implementation throws ClassCastException here.
    super( realm, PMKernelEntityRealmType.TODO, new DocumentNamedDataSupport( ( AbstractEntityRealm )realm, document ), "Id" );
  }

  public TodoImpl( EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.TODO, new SimpleNamedDataSupport(), "Id" );
  }

  public TodoImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    // Takes over the data object that entity.getData() returns. Nothing else from the other entity
    // is used.
    super( realm, PMKernelEntityRealmType.TODO, entity.getData(), "Id" );
  }

  /**
   * Gets the value of property 'Id'.
   *
   * @return The field value.
   */
  public String getId() {
    return data.stringValue( "Id" );
  }

  /**
   * Sets the value of property 'Id'.
   *
   * @param value The value.
   */
  public void setId( String value ) {
    data.setValue( "Id", value );
  }

  /**
   * true, if field Id is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Id() {
    return data.getNull( "Id" );
  }

  /**
   * Sets field Id to null.
   */
  public void setNull_Id() {
    data.setNull( "Id" );
  }

  /**
   * Gets the value of property 'ParentTodo'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Todo getParentTodo() throws DataNotFoundException {
    return ( Todo )data.entityValue( "ParentTodo" );
  }

  /**
   * Sets the value of property 'ParentTodo'.
   *
   * @param value The value.
   */
  public void setParentTodo( Todo value ) {
    data.setValue( "ParentTodo", value );
  }

  /**
   * true, if field ParentTodo is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_ParentTodo() {
    return data.getNull( "ParentTodo" );
  }

  /**
   * Sets field ParentTodo to null.
   */
  public void setNull_ParentTodo() {
    data.setNull( "ParentTodo" );
  }

  /**
   * Gets the value of property 'State'.
   *
   * @return The field value.
   */
  public String getState() {
    return data.stringValue( "State" );
  }

  /**
   * Sets the value of property 'State'.
   *
   * @param value The value.
   */
  public void setState( String value ) {
    data.setValue( "State", value );
  }

  /**
   * true, if field State is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_State() {
    return data.getNull( "State" );
  }

  /**
   * Sets field State to null.
   */
  public void setNull_State() {
    data.setNull( "State" );
  }

  /**
   * Gets the value of property 'Date'.
   *
   * @return The field value.
   */
  public Date getDate() {
    return data.dateTimeValue( "Date" );
  }

  /**
   * Sets the value of property 'Date'.
   *
   * @param value The value.
   */
  public void setDate( Date value ) {
    data.setValue( "Date", value );
  }

  /**
   * true, if field Date is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Date() {
    return data.getNull( "Date" );
  }

  /**
   * Sets field Date to null.
   */
  public void setNull_Date() {
    data.setNull( "Date" );
  }

  /**
   * Gets the value of property 'Name'.
   *
   * @return The field value.
   */
  public String getName() {
    return data.stringValue( "Name" );
  }

  /**
   * Sets the value of property 'Name'.
   *
   * @param value The value.
   */
  public void setName( String value ) {
    data.setValue( "Name", value );
  }

  /**
   * true, if field Name is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }

  /**
   * Sets field Name to null.
   */
  public void setNull_Name() {
    data.setNull( "Name" );
  }

  /**
   * Gets the value of property 'Note'.
   *
   * @return The field value.
   */
  public String getNote() {
    return data.stringValue( "Note" );
  }

  /**
   * Sets the value of property 'Note'.
   *
   * @param value The value.
   */
  public void setNote( String value ) {
    data.setValue( "Note", value );
  }

  /**
   * true, if field Note is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Note() {
    return data.getNull( "Note" );
  }

  /**
   * Sets field Note to null.
   */
  public void setNull_Note() {
    data.setNull( "Note" );
  }

  /**
   * Gets the value of property 'Employee'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Employee getEmployee() throws DataNotFoundException {
    // Same cast rule as getParentTodo(): the stored entity must be an Employee. Customer, Contact
    // and Job below follow the same rule for their own types.
    return ( Employee )data.entityValue( "Employee" );
  }

  /**
   * Sets the value of property 'Employee'.
   *
   * @param value The value.
   */
  public void setEmployee( Employee value ) {
    data.setValue( "Employee", value );
  }

  /**
   * true, if field Employee is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Employee() {
    return data.getNull( "Employee" );
  }

  /**
   * Sets field Employee to null.
   */
  public void setNull_Employee() {
    data.setNull( "Employee" );
  }

  /**
   * Gets the value of property 'SubTodos'.
   *
   * @return The field value.
   */
  public Collection getSubTodos() {
    // Returned as a raw Collection. The element type is not checked here.
    return data.collectionValue( "SubTodos" );
  }

  /**
   * Sets the value of property 'SubTodos'.
   *
   * @param value The value.
   */
  public void setSubTodos( Collection value ) {
    data.setValue( "SubTodos", value );
  }

  /**
   * true, if field SubTodos is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_SubTodos() {
    return data.getNull( "SubTodos" );
  }

  /**
   * Sets field SubTodos to null.
   */
  public void setNull_SubTodos() {
    data.setNull( "SubTodos" );
  }

  /**
   * Gets the value of property 'Customer'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Customer getCustomer() throws DataNotFoundException {
    return ( Customer )data.entityValue( "Customer" );
  }

  /**
   * Sets the value of property 'Customer'.
   *
   * @param value The value.
   */
  public void setCustomer( Customer value ) {
    data.setValue( "Customer", value );
  }

  /**
   * true, if field Customer is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Customer() {
    return data.getNull( "Customer" );
  }

  /**
   * Sets field Customer to null.
   */
  public void setNull_Customer() {
    data.setNull( "Customer" );
  }

  /**
   * Gets the value of property 'Contact'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Contact getContact() throws DataNotFoundException {
    return ( Contact )data.entityValue( "Contact" );
  }

  /**
   * Sets the value of property 'Contact'.
   *
   * @param value The value.
   */
  public void setContact( Contact value ) {
    data.setValue( "Contact", value );
  }

  /**
   * true, if field Contact is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Contact() {
    return data.getNull( "Contact" );
  }

  /**
   * Sets field Contact to null.
   */
  public void setNull_Contact() {
    data.setNull( "Contact" );
  }

  /**
   * Gets the value of property 'Job'.
   *
   * @return The field value.
   * @throws DataNotFoundException If the entity cannot be found.
   */
  public Job getJob() throws DataNotFoundException {
    return ( Job )data.entityValue( "Job" );
  }

  /**
   * Sets the value of property 'Job'.
   *
   * @param value The value.
   */
  public void setJob( Job value ) {
    data.setValue( "Job", value );
  }

  /**
   * true, if field Job is null.
   *
   * @return true, if field is null.
   */
  public boolean getNull_Job() {
    return data.getNull( "Job" );
  }

  /**
   * Sets field Job to null.
   */
  public void setNull_Job() {
    data.setNull( "Job" );
  }
}
