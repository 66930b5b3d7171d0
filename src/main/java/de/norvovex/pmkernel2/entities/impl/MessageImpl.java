package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Message;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/**
 * Message entity implementation.
 */
@SuppressWarnings("serial")
public class MessageImpl extends AbstractEntityImpl implements Message {
  /**
   * Every constructor passes the MESSAGE type and "Id" as the field name to the base class, so all
   * four build the same kind of entity and differ only in where the property data comes from.
   */
  public MessageImpl(EntityRealm realm, NamedDataSupport data) {
    super(realm, PMKernelEntityRealmType.MESSAGE, data, "Id");
  }

  /**
   * Wraps a loaded document, so property reads and writes go through that document's fields.
   */
  public MessageImpl(EntityRealm realm, Document document) {
    super(realm, PMKernelEntityRealmType.MESSAGE, new DocumentNamedDataSupport((AbstractEntityRealm)realm,
        document), "Id");
  }

  /**
   * Starts from a new SimpleNamedDataSupport rather than from an existing document.
   */
  public MessageImpl(EntityRealm realm) {
    super(realm, PMKernelEntityRealmType.MESSAGE, new SimpleNamedDataSupport(), "Id");
  }

  /**
   * Uses the object returned by the other entity's getData(), so properties are read by name from
   * that entity's data, whatever its type.
   */
  public MessageImpl(EntityRealm realm, AbstractEntityImpl entity) {
    super(realm, PMKernelEntityRealmType.MESSAGE, entity.getData(), "Id");
  }


  /*
  Getters, setters and remove methods for all properties.
  */

  public String getId() {
    // Property names are the keys into the data support; renaming one here stops reads of data
    // stored under the old name.
    return (String)data.stringValue("Id");
  }

  public void setId(String value) {
    data.setValue("Id", value);
  }

  /**
   * Checks whether property Id is null.
   * @return True if property Id is null, false otherwise.
   */
  public boolean getNull_Id() {
    return data.getNull("Id");
  }

  public void setNull_Id() {
    data.setNull("Id");
  }

  /**
   * Issue is typed as a plain Entity, unlike Contact and SenderRecipient, so callers cast it
   * themselves. A DataNotFoundException from entityValue passes straight to the caller.
   */
  public Entity getIssue() throws DataNotFoundException {
    return (Entity)data.entityValue("Issue");
  }

  public void setIssue(Entity value) {
    data.setValue("Issue", value);
  }

  /**
   * Checks whether property Issue is null.
   * @return True if property Issue is null, false otherwise.
   */
  public boolean getNull_Issue() {
    return data.getNull("Issue");
  }

  public void setNull_Issue() {
    data.setNull("Issue");
  }

  public String getInOut() {
    return (String)data.stringValue("InOut");
  }

  public void setInOut(String value) {
    data.setValue("InOut", value);
  }

  /**
   * Checks whether property InOut is null.
   * @return True if property InOut is null, false otherwise.
   */
  public boolean getNull_InOut() {
    return data.getNull("InOut");
  }

  public void setNull_InOut() {
    data.setNull("InOut");
  }

  public String getCallMedia() {
    return (String)data.stringValue("CallMedia");
  }

  public void setCallMedia(String value) {
    data.setValue("CallMedia", value);
  }

  /**
   * Checks whether property CallMedia is null.
   * @return True if property CallMedia is null, false otherwise.
   */
  public boolean getNull_CallMedia() {
    return data.getNull("CallMedia");
  }

  public void setNull_CallMedia() {
    data.setNull("CallMedia");
  }

  /**
   * Read with dateTimeValue, whereas Milestone dates are read with dateValue; keep the accessor
   * matching the stored type when changing either.
   */
  public Date getDate() {
    return (Date)data.dateTimeValue("Date");
  }

  public void setDate(Date value) {
    data.setValue("Date", value);
  }

  /**
   * Checks whether property Date is null.
   * @return True if property Date is null, false otherwise.
   */
  public boolean getNull_Date() {
    return data.getNull("Date");
  }

  public void setNull_Date() {
    data.setNull("Date");
  }

  public String getText() {
    return (String)data.stringValue("Text");
  }

  public void setText(String value) {
    data.setValue("Text", value);
  }

  /**
   * Checks whether property Text is null.
   * @return True if property Text is null, false otherwise.
   */
  public boolean getNull_Text() {
    return data.getNull("Text");
  }

  public void setNull_Text() {
    data.setNull("Text");
  }

  public Contact getContact() throws DataNotFoundException {
    // The cast throws ClassCastException if the stored entity is not a Contact.
    return (Contact)data.entityValue("Contact");
  }

  public void setContact(Contact value) {
    data.setValue("Contact", value);
  }

  /**
   * Checks whether property Contact is null.
   * @return True if property Contact is null, false otherwise.
   */
  public boolean getNull_Contact() {
    return data.getNull("Contact");
  }

  public void setNull_Contact() {
    data.setNull("Contact");
  }

  public Employee getSenderRecipient() throws DataNotFoundException {
    // The cast throws ClassCastException if the stored entity is not an Employee.
    return (Employee)data.entityValue("SenderRecipient");
  }

  public void setSenderRecipient(Employee value) {
    data.setValue("SenderRecipient", value);
  }

  /**
   * Checks whether property SenderRecipient is null.
   * @return True if property SenderRecipient is null, false otherwise.
   */
  public boolean getNull_SenderRecipient() {
    return data.getNull("SenderRecipient");
  }

  public void setNull_SenderRecipient() {
    data.setNull("SenderRecipient");
  }


}
