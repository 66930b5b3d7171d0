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

import de.norvovex.pmkernel2.entities.Milestone;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

/**
 * Milestone entity implementation.
 */
@SuppressWarnings("serial")
public class MilestoneImpl extends AbstractEntityImpl implements Milestone {
  /**
   * All constructors pass "Milestone" as the field name to the base class. getId and setId below
   * map onto this same property, so the entity has no separate Id field.
   */
  public MilestoneImpl(EntityRealm realm, NamedDataSupport data) {
    super(realm, PMKernelEntityRealmType.MILESTONE, data, "Milestone");
  }

  public MilestoneImpl(EntityRealm realm, Document document) {
    super(realm, PMKernelEntityRealmType.MILESTONE, new DocumentNamedDataSupport((AbstractEntityRealm)realm,
        document), "Milestone");
  }

  public MilestoneImpl(EntityRealm realm) {
    super(realm, PMKernelEntityRealmType.MILESTONE, new SimpleNamedDataSupport(), "Milestone");
  }

  public MilestoneImpl(EntityRealm realm, AbstractEntityImpl entity) {
    super(realm, PMKernelEntityRealmType.MILESTONE, entity.getData(), "Milestone");
  }

  /*
  Getters, setters and remove methods for all properties.
  */

  public String getMilestone() {
    // This value is also what getId returns, so changing it changes the entity's id.
    return (String)data.stringValue("Milestone");
  }

  public void setMilestone(String value) {
    data.setValue("Milestone", value);
  }

  /**
   * Checks whether property Milestone is null.
   * @return True if property Milestone is null, false otherwise.
   */
  public boolean getNull_Milestone() {
    return data.getNull("Milestone");
  }

  public void setNull_Milestone() {
    data.setNull("Milestone");
  }

  public String getNumber() {
    return (String)data.stringValue("Number");
  }

  public void setNumber(String value) {
    data.setValue("Number", value);
  }

  /**
   * Checks whether property Number is null.
   * @return True if property Number is null, false otherwise.
   */
  public boolean getNull_Number() {
    return data.getNull("Number");
  }

  public void setNull_Number() {
    data.setNull("Number");
  }

  public String getDescription() {
    return (String)data.stringValue("Description");
  }

  public void setDescription(String value) {
    data.setValue("Description", value);
  }

  /**
   * Checks whether property Description is null.
   * @return True if property Description is null, false otherwise.
   */
  public boolean getNull_Description() {
    return data.getNull("Description");
  }

  public void setNull_Description() {
    data.setNull("Description");
  }

  public Project getProject() throws DataNotFoundException {
    // The cast throws ClassCastException if the stored entity is not a Project. A
    // DataNotFoundException from entityValue passes to the caller.
    return (Project)data.entityValue("Project");
  }

  public void setProject(Project value) {
    data.setValue("Project", value);
  }

  /**
   * Checks whether property Project is null.
   * @return True if property Project is null, false otherwise.
   */
  public boolean getNull_Project() {
    return data.getNull("Project");
  }

  public void setNull_Project() {
    data.setNull("Project");
  }

  public Date getDate() {
    // Read with dateValue, as is DefinitionDate, while Message reads its Date with dateTimeValue.
    return (Date)data.dateValue("Date");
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

  public Entity getEmployee() throws DataNotFoundException {
    // Employee is typed as a plain Entity, so no cast to Employee happens here; callers check the
    // type themselves.
    return (Entity)data.entityValue("Employee");
  }

  public void setEmployee(Entity value) {
    data.setValue("Employee", value);
  }

  /**
   * Checks whether property Employee is null.
   * @return True if property Employee is null, false otherwise.
   */
  public boolean getNull_Employee() {
    return data.getNull("Employee");
  }

  public void setNull_Employee() {
    data.setNull("Employee");
  }

  public Date getDefinitionDate() {
    return (Date)data.dateValue("DefinitionDate");
  }

  public void setDefinitionDate(Date value) {
    data.setValue("DefinitionDate", value);
  }

  /**
   * Checks whether property DefinitionDate is null.
   * @return True if property DefinitionDate is null, false otherwise.
   */
  public boolean getNull_DefinitionDate() {
    return data.getNull("DefinitionDate");
  }

  public void setNull_DefinitionDate() {
    data.setNull("DefinitionDate");
  }

  public String getNote() {
    return (String)data.stringValue("Note");
  }

  public void setNote(String value) {
    data.setValue("Note", value);
  }

  /**
   * Checks whether property Note is null.
   * @return True if property Note is null, false otherwise.
   */
  public boolean getNull_Note() {
    return data.getNull("Note");
  }

  public void setNull_Note() {
    data.setNull("Note");
  }

  public Collection getDeadlines() {
    // Raw Collection with no element type; callers cast each element themselves.
    return (Collection)data.collectionValue("Deadlines");
  }

  public void setDeadlines(Collection value) {
    data.setValue("Deadlines", value);
  }

  /**
   * Checks whether property Deadlines is null.
   * @return True if property Deadlines is null, false otherwise.
   */
  public boolean getNull_Deadlines() {
    return data.getNull("Deadlines");
  }

  public void setNull_Deadlines() {
    data.setNull("Deadlines");
  }

  public String getMSProjectId() {
    return (String)data.stringValue("MSProjectId");
  }

  public void setMSProjectId(String value) {
    data.setValue("MSProjectId", value);
  }

  /**
   * Checks whether property MSProjectId is null.
   * @return True if property MSProjectId is null, false otherwise.
   */
  public boolean getNull_MSProjectId() {
    return data.getNull("MSProjectId");
  }

  public void setNull_MSProjectId() {
    data.setNull("MSProjectId");
  }

  public String getSortIndex() {
    // SortIndex is a String, so if it is compared as text it orders lexically: "10" sorts before
    // "9".
    return (String)data.stringValue("SortIndex");
  }

  public void setSortIndex(String value) {
    data.setValue("SortIndex", value);
  }

  /**
   * Checks whether property SortIndex is null.
   * @return True if property SortIndex is null, false otherwise.
   */
  public boolean getNull_SortIndex() {
    return data.getNull("SortIndex");
  }

  public void setNull_SortIndex() {
    data.setNull("SortIndex");
  }

  public boolean getFixed() {
    // Returns a primitive boolean, which cannot be null; use getNull_Fixed to tell whether the
    // flag is set at all.
    return (boolean)data.booleanValue("Fixed");
  }

  public void setFixed(boolean value) {
    data.setValue("Fixed", value);
  }

  /**
   * Checks whether property Fixed is null.
   * @return True if property Fixed is null, false otherwise.
   */
  public boolean getNull_Fixed() {
    return data.getNull("Fixed");
  }

  public void setNull_Fixed() {
    data.setNull("Fixed");
  }


  public String getId() {
    // Delegates to the Milestone property, so getId and getMilestone always return the same value.
    return getMilestone();
  }

  public void setId( String milestoneId ) {
    // Writes the Milestone property, so setId and setMilestone are interchangeable.
    setMilestone( milestoneId );
  }

}
