/*
 * Holds a detached, in-memory copy of a Message's eight properties, each in its own SnapshotValue
 * field that stays null until set. The copy constructor reads every property from a source Message
 * through its getters and stores it through the matching setters. Getters fall back to the
 * DEFAULT_ constants when a field is absent or wraps a null value. The save, remove, reload and
 * rights-setting methods have empty bodies, and isPersistent reports false.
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

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Message;

import java.util.Date;

/**
 * Snapshot of Message entity.
 */
@SuppressWarnings("serial")
public class MessageSnapshot extends AbstractSnapshotEntity implements Message {

  /**
   * A field can be non-null yet report isNull(); the getNull_ checks treat that as null, while
   * has() treats it as present.
   */
  private SnapshotValue
      id,
      issue,
      inOut,
      callMedia,
      date,
      text,
      contact,
      senderRecipient;


  /**
   * Leaves all eight fields null, so every getter returns its DEFAULT_ value until a setter runs.
   */
  public MessageSnapshot() {
  }

  /**
   * Each property is read once from the source, so later changes to the original do not reach this
   * copy through these calls.
   */
  public MessageSnapshot(Message original) {
    setId(original.getId());
    // If the source's reference lookup throws DataNotFoundException, the exception is swallowed
    // and issue stays unset, so getIssue later returns DEFAULT_Issue instead of the whole copy
    // failing.
    try { setIssue(original.getIssue()); } catch (DataNotFoundException e) { }
    setInOut(original.getInOut());
    setCallMedia(original.getCallMedia());
    setDate(original.getDate());
    setText(original.getText());
    // Contact and SenderRecipient use the same pattern: a failed lookup leaves only that one field
    // unset.
    try { setContact(original.getContact()); } catch (DataNotFoundException e) { }
    try { setSenderRecipient(original.getSenderRecipient()); } catch (DataNotFoundException e) { }
  }


  /*
  Getters, setters and remove methods for all properties.
  */

  public String getId() {
    // Taken when id was never set, was cleared, or wraps a null value; otherwise the stored string
    // is unwrapped.
    if(getNull_Id()) {
      return DEFAULT_Id;
    }
    return id.stringValue();
  }

  public void setId(String value) {
    // Even a null argument is wrapped, so the field becomes non-null and has("id") turns true;
    // only setNull_Id makes it absent again.
    id = new SnapshotValue(value);
  }

  /**
   * Checks whether property Id is null.
   * @return True if property Id is null, false otherwise.
   */
  public boolean getNull_Id() {
    // The id == null check must come first, because calling isNull() on an absent field would
    // throw NullPointerException.
    return (id == null || id.isNull());
  }

  public void setNull_Id() {
    id = null;
  }

  public Entity getIssue() throws DataNotFoundException {
    if(getNull_Issue()) {
      return DEFAULT_Issue;
    }
    // The stored Entity is returned as captured; no realm lookup happens here.
    return issue.entityValue();
  }

  public void setIssue(Entity value) {
    issue = new SnapshotValue(value);
  }

  /**
   * Checks whether property Issue is null.
   * @return True if property Issue is null, false otherwise.
   */
  public boolean getNull_Issue() {
    return (issue == null || issue.isNull());
  }

  public void setNull_Issue() {
    issue = null;
  }

  public String getInOut() {
    if(getNull_InOut()) {
      return DEFAULT_InOut;
    }
    return inOut.stringValue();
  }

  public void setInOut(String value) {
    inOut = new SnapshotValue(value);
  }

  /**
   * Checks whether property InOut is null.
   * @return True if property InOut is null, false otherwise.
   */
  public boolean getNull_InOut() {
    return (inOut == null || inOut.isNull());
  }

  public void setNull_InOut() {
    inOut = null;
  }

  public String getCallMedia() {
    if(getNull_CallMedia()) {
      return DEFAULT_CallMedia;
    }
    return callMedia.stringValue();
  }

  public void setCallMedia(String value) {
    callMedia = new SnapshotValue(value);
  }

  /**
   * Checks whether property CallMedia is null.
   * @return True if property CallMedia is null, false otherwise.
   */
  public boolean getNull_CallMedia() {
    return (callMedia == null || callMedia.isNull());
  }

  public void setNull_CallMedia() {
    callMedia = null;
  }

  public Date getDate() {
    if(getNull_Date()) {
      return DEFAULT_Date;
    }
    return date.dateTimeValue();
  }

  public void setDate(Date value) {
    date = new SnapshotValue(value);
  }

  /**
   * Checks whether property Date is null.
   * @return True if property Date is null, false otherwise.
   */
  public boolean getNull_Date() {
    return (date == null || date.isNull());
  }

  public void setNull_Date() {
    date = null;
  }

  public String getText() {
    if(getNull_Text()) {
      return DEFAULT_Text;
    }
    return text.stringValue();
  }

  public void setText(String value) {
    text = new SnapshotValue(value);
  }

  /**
   * Checks whether property Text is null.
   * @return True if property Text is null, false otherwise.
   */
  public boolean getNull_Text() {
    return (text == null || text.isNull());
  }

  public void setNull_Text() {
    text = null;
  }

  public Contact getContact() throws DataNotFoundException {
    if(getNull_Contact()) {
      return DEFAULT_Contact;
    }
    // setContact is the only method that fills this field, and it accepts only a Contact, so the
    // cast matches what was stored.
    return (Contact)contact.entityValue();
  }

  public void setContact(Contact value) {
    contact = new SnapshotValue(value);
  }

  /**
   * Checks whether property Contact is null.
   * @return True if property Contact is null, false otherwise.
   */
  public boolean getNull_Contact() {
    return (contact == null || contact.isNull());
  }

  public void setNull_Contact() {
    contact = null;
  }

  public Employee getSenderRecipient() throws DataNotFoundException {
    if(getNull_SenderRecipient()) {
      return DEFAULT_SenderRecipient;
    }
    // As with contact, only setSenderRecipient fills this field and it takes an Employee, which
    // keeps the cast consistent.
    return (Employee)senderRecipient.entityValue();
  }

  public void setSenderRecipient(Employee value) {
    senderRecipient = new SnapshotValue(value);
  }

  /**
   * Checks whether property SenderRecipient is null.
   * @return True if property SenderRecipient is null, false otherwise.
   */
  public boolean getNull_SenderRecipient() {
    return (senderRecipient == null || senderRecipient.isNull());
  }

  public void setNull_SenderRecipient() {
    senderRecipient = null;
  }


  /**
   * Keys are the lower-camel property names, so "Id" or any unknown name gives false, and a null
   * name throws NullPointerException. This reports only whether a setter has assigned the field,
   * not whether the stored value is null.
   */
  public boolean has(String field) {
    if(field.equals("id")) {
      return id != null;
    } else if(field.equals("issue")) {
      return issue != null;
    } else if(field.equals("inOut")) {
      return inOut != null;
    } else if(field.equals("callMedia")) {
      return callMedia != null;
    } else if(field.equals("date")) {
      return date != null;
    } else if(field.equals("text")) {
      return text != null;
    } else if(field.equals("contact")) {
      return contact != null;
    } else if(field.equals("senderRecipient")) {
      return senderRecipient != null;
    }
    return false;
  }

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
   * No write takes place; this overload, the one taking UpdateHints, remove and reload all have
   * empty bodies.
   */
  public void save() throws ApplicationException, DatastoreException {

  }

  public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {

  }

  public void remove() throws ApplicationException, DatastoreException {

  }

  public boolean getRemoveAllowed() {
    return false;
  }

  /**
   * Updates are reported as allowed while removal is refused, so callers may edit this copy but
   * not delete it.
   */
  public boolean getUpdateAllowed() {
    return true;
  }

  public String getCaption(boolean includeType) {
    return null;
  }


  public void reload() throws DatastoreException {

  }


  public boolean equals(Entity entity) {
    return false;
  }


  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean getReadAllowed() {
    return true;
  }

  public View createView(Application application) {
    return null;
  }

  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
  }


  public boolean rightsHaveChanged() {
    return false;
  }

}
