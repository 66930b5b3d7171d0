/*
 * Represents one configured project transition as an entity whose field values live in the
 * inherited data store, addressed by the keys ProjectTransitionFields declares. Each field has a
 * getter, setter, null test and null setter; getId and setId alias the Name field. The four state
 * collections are optional. Reads fall back to DEFAULT_ constants, null tests report true, and
 * setters throw when the field is absent. The remaining fields are read and written directly
 * without a presence check.
 */
package de.norvovex.projectWorkflow.impl;

import com.infodesire.v20.condition.ConditionConfig;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectWorkflow.ProjectTransition;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealmType;

import java.util.Collection;

public class ProjectTransitionImpl extends AbstractEntityImpl
  implements ProjectTransition
{
  /**
   * The first four constructors all pass the realm type PROJECT_TRANSITION and the key "Name" to
   * the superclass, and differ only in where the field data comes from.
   */
  public ProjectTransitionImpl(EntityRealm realm, NamedDataSupport data)
  {
    super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, data, "Name");
  }

  public ProjectTransitionImpl(EntityRealm realm, Document document)
  {
    // The realm must be an AbstractEntityRealm or the cast throws ClassCastException; the document
    // is wrapped so its fields are reached through the same data interface.
    super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, new DocumentNamedDataSupport((AbstractEntityRealm)realm, document), "Name");
  }

  public ProjectTransitionImpl(EntityRealm realm)
  {
    // Starts from a new SimpleNamedDataSupport rather than from an existing document.
    super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, new SimpleNamedDataSupport(), "Name");
  }

  public ProjectTransitionImpl(EntityRealm realm, AbstractEntityImpl entity)
  {
    // Takes its field data from another entity, which may be of a different entity type.
    super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, entity.getData(), "Name");
  }

  public ProjectTransitionImpl(ProjectTransition master, ProjectTransition child)
  {
    // Both arguments must be ProjectTransitionImpl instances; any other ProjectTransition
    // implementation fails the cast with ClassCastException.
    super((ProjectTransitionImpl)master, (ProjectTransitionImpl)child);
  }

  public String getName()
  {
    return this.data.stringValue("Name");
  }

  public void setName(String value) {
    this.data.setValue("Name", value);
  }

  public boolean getNull_Name() {
    return this.data.getNull("Name");
  }

  public void setNull_Name() {
    this.data.setNull("Name");
  }

  public Collection getSourceMetaStates()
  {
    // When the field is absent from the data, the inherited DEFAULT_SourceMetaStates constant is
    // returned instead of null.
    if (this.data.has("SourceMetaStates"))
      return this.data.collectionValue("SourceMetaStates");
    return DEFAULT_SourceMetaStates;
  }

  public void setSourceMetaStates(Collection value)
  {
    // Writes only into a field that already exists; otherwise it throws a RuntimeException naming
    // this entity through getCaption(true).
    if (this.data.has("SourceMetaStates"))
      this.data.setValue("SourceMetaStates", value);
    else
      throw new RuntimeException("Cannot set value in field 'SourceMetaStates'." + "Field does not exist in '" + 
        getCaption(true) + "'");
  }

  public boolean getNull_SourceMetaStates()
  {
    // An absent field counts as null.
    if (this.data.has("SourceMetaStates")) {
      return this.data.getNull("SourceMetaStates");
    }
    return true;
  }

  public void setNull_SourceMetaStates()
  {
    this.data.setNull("SourceMetaStates");
  }

  public Collection getSourceStates()
  {
    // Same presence rule as the meta-state field: an absent field yields DEFAULT_SourceStates.
    if (this.data.has("SourceStates"))
      return this.data.collectionValue("SourceStates");
    return DEFAULT_SourceStates;
  }

  public void setSourceStates(Collection value)
  {
    if (this.data.has("SourceStates"))
      this.data.setValue("SourceStates", value);
    else
      throw new RuntimeException("Cannot set value in field 'SourceStates'." + "Field does not exist in '" + 
        getCaption(true) + "'");
  }

  public boolean getNull_SourceStates()
  {
    if (this.data.has("SourceStates")) {
      return this.data.getNull("SourceStates");
    }
    return true;
  }

  public void setNull_SourceStates()
  {
    this.data.setNull("SourceStates");
  }

  public Collection getTargetMetaStates()
  {
    if (this.data.has("TargetMetaStates"))
      return this.data.collectionValue("TargetMetaStates");
    return DEFAULT_TargetMetaStates;
  }

  public void setTargetMetaStates(Collection value)
  {
    if (this.data.has("TargetMetaStates"))
      this.data.setValue("TargetMetaStates", value);
    else
      throw new RuntimeException("Cannot set value in field 'TargetMetaStates'." + "Field does not exist in '" + 
        getCaption(true) + "'");
  }

  public boolean getNull_TargetMetaStates()
  {
    if (this.data.has("TargetMetaStates")) {
      return this.data.getNull("TargetMetaStates");
    }
    return true;
  }

  public void setNull_TargetMetaStates()
  {
    this.data.setNull("TargetMetaStates");
  }

  public Collection getTargetStates()
  {
    if (this.data.has("TargetStates"))
      return this.data.collectionValue("TargetStates");
    return DEFAULT_TargetStates;
  }

  public void setTargetStates(Collection value)
  {
    if (this.data.has("TargetStates"))
      this.data.setValue("TargetStates", value);
    else
      throw new RuntimeException("Cannot set value in field 'TargetStates'." + "Field does not exist in '" + 
        getCaption(true) + "'");
  }

  public boolean getNull_TargetStates()
  {
    if (this.data.has("TargetStates")) {
      return this.data.getNull("TargetStates");
    }
    return true;
  }

  public void setNull_TargetStates()
  {
    this.data.setNull("TargetStates");
  }

  public ConditionConfig getTransitionCondition()
    throws DataNotFoundException
  {
    // Reads a referenced entity and casts it to ConditionConfig; a DataNotFoundException from the
    // lookup propagates to the caller.
    return (ConditionConfig)this.data.entityValue("TransitionCondition");
  }

  public void setTransitionCondition(ConditionConfig value) {
    this.data.setValue("TransitionCondition", value);
  }

  public boolean getNull_TransitionCondition() {
    return this.data.getNull("TransitionCondition");
  }

  public void setNull_TransitionCondition() {
    this.data.setNull("TransitionCondition");
  }

  public boolean getTransitionAllowed()
  {
    // A primitive boolean cannot express an unset value, so callers must use
    // getNull_TransitionAllowed to tell unset from false.
    return this.data.booleanValue("TransitionAllowed");
  }

  public void setTransitionAllowed(boolean value) {
    this.data.setValue("TransitionAllowed", value);
  }

  public boolean getNull_TransitionAllowed() {
    return this.data.getNull("TransitionAllowed");
  }

  public void setNull_TransitionAllowed() {
    this.data.setNull("TransitionAllowed");
  }

  public boolean getLogTransition()
  {
    return this.data.booleanValue("LogTransition");
  }

  public void setLogTransition(boolean value) {
    this.data.setValue("LogTransition", value);
  }

  public boolean getNull_LogTransition() {
    return this.data.getNull("LogTransition");
  }

  public void setNull_LogTransition() {
    this.data.setNull("LogTransition");
  }

  public String getDenyReason()
  {
    return this.data.stringValue("DenyReason");
  }

  public void setDenyReason(String value) {
    this.data.setValue("DenyReason", value);
  }

  public boolean getNull_DenyReason() {
    return this.data.getNull("DenyReason");
  }

  public void setNull_DenyReason() {
    this.data.setNull("DenyReason");
  }

  public Collection getNotifications()
  {
    // Unlike the four state collections, no presence check or default applies here.
    return this.data.collectionValue("Notifications");
  }

  public void setNotifications(Collection value) {
    this.data.setValue("Notifications", value);
  }

  public boolean getNull_Notifications() {
    return this.data.getNull("Notifications");
  }

  public void setNull_Notifications() {
    this.data.setNull("Notifications");
  }

  public String getId()
  {
    // The identifier is the Name field, so setId renames the transition and setName changes its
    // id.
    return getName();
  }

  public void setId(String value) {
    setName(value);
  }
}
