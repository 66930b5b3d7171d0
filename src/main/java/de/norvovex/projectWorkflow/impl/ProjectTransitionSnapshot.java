/*
 * Holds a detached copy of one transition's values in memory, so they can be read and changed
 * without touching stored data. Each of the ten values has a getter, a setter, a null test and a
 * null setter, all working on one SnapshotValue field. The copy constructor fills every field from
 * another ProjectTransition through that transition's getters, and the getters here fall back to
 * defaults whenever a field is unset. The id is the name field under another name. The entity
 * methods for persistence, views and rights either do nothing or return fixed answers.
 */
package de.norvovex.projectWorkflow.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.condition.ConditionConfig;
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

import de.norvovex.projectWorkflow.ProjectTransition;

import java.util.Collection;

/**
 * Detached, in-memory copy of a transition. Each field holds a SnapshotValue or null. Null, or a
 * wrapper whose isNull() is true, means unset, and the getter then returns its default.
 */
public class ProjectTransitionSnapshot extends AbstractSnapshotEntity
  implements ProjectTransition
{
  /**
   * A field can be in three states: null, a wrapper whose isNull is true, or a wrapper with a
   * value. The getters treat the first two alike, but has tells them apart.
   */
  private SnapshotValue name;
  private SnapshotValue sourceMetaStates;
  private SnapshotValue sourceStates;
  private SnapshotValue targetMetaStates;
  private SnapshotValue targetStates;
  private SnapshotValue transitionCondition;
  private SnapshotValue transitionAllowed;
  private SnapshotValue logTransition;
  private SnapshotValue denyReason;
  private SnapshotValue notifications;

  /**
   * Leaves all ten fields null, so every getter returns its default and has returns false for
   * every field name until a setter runs.
   */
  public ProjectTransitionSnapshot()
  {
  }

  /**
   * Copies every field through the original's getters, so any defaults the original substitutes
   * are stored here as real values. Both booleans are primitives and always end up set.
   */
  public ProjectTransitionSnapshot(ProjectTransition original)
  {
    setName(original.getName());
    setSourceMetaStates(original.getSourceMetaStates());
    setSourceStates(original.getSourceStates());
    setTargetMetaStates(original.getTargetMetaStates());
    setTargetStates(original.getTargetStates());
    // If the condition cannot be loaded it stays unset, and getTransitionCondition then returns
    // DEFAULT_TransitionCondition.
    try {
      setTransitionCondition(original.getTransitionCondition());
    }
    catch (DataNotFoundException ex)
    {
    }
    setTransitionAllowed(original.getTransitionAllowed());
    setLogTransition(original.getLogTransition());
    // The string is wrapped whatever the original returns, even null, and whether a wrapped null
    // then counts as unset depends on the wrapper's isNull.
    setDenyReason(original.getDenyReason());
    setNotifications(original.getNotifications());
  }

  public String getName() {
    if (getNull_Name()) {
      // An unset name reads as "Default", which getId returns as well.
      return "Default";
    }
    // This is reached only once the null test has ruled out both a missing wrapper and a wrapper
    // marked null, so the dereference cannot fail on a null field.
    return this.name.stringValue();
  }

  /**
   * Even a null argument is wrapped instead of clearing the field; setNull_Name is what clears it.
   */
  public void setName(String value) {
    this.name = new SnapshotValue(value);
  }

  public boolean getNull_Name() {
    return (this.name == null) || (this.name.isNull());
  }

  public void setNull_Name() {
    this.name = null;
  }

  public Collection getSourceMetaStates() {
    if (getNull_SourceMetaStates()) {
      return DEFAULT_SourceMetaStates;
    }
    // For example, after setSourceMetaStates(c) the null test is false, so this returns the
    // collection held by the wrapper rather than DEFAULT_SourceMetaStates.
    return this.sourceMetaStates.collectionValue();
  }

  public void setSourceMetaStates(Collection value) {
    this.sourceMetaStates = new SnapshotValue(value);
  }

  public boolean getNull_SourceMetaStates() {
    return (this.sourceMetaStates == null) || (this.sourceMetaStates.isNull());
  }

  public void setNull_SourceMetaStates() {
    this.sourceMetaStates = null;
  }

  public Collection getSourceStates() {
    if (getNull_SourceStates()) {
      return DEFAULT_SourceStates;
    }
    return this.sourceStates.collectionValue();
  }

  public void setSourceStates(Collection value) {
    this.sourceStates = new SnapshotValue(value);
  }

  public boolean getNull_SourceStates() {
    return (this.sourceStates == null) || (this.sourceStates.isNull());
  }

  public void setNull_SourceStates() {
    this.sourceStates = null;
  }

  public Collection getTargetMetaStates() {
    if (getNull_TargetMetaStates()) {
      return DEFAULT_TargetMetaStates;
    }
    return this.targetMetaStates.collectionValue();
  }

  public void setTargetMetaStates(Collection value) {
    this.targetMetaStates = new SnapshotValue(value);
  }

  public boolean getNull_TargetMetaStates() {
    return (this.targetMetaStates == null) || (this.targetMetaStates.isNull());
  }

  public void setNull_TargetMetaStates() {
    this.targetMetaStates = null;
  }

  public Collection getTargetStates() {
    if (getNull_TargetStates()) {
      return DEFAULT_TargetStates;
    }
    return this.targetStates.collectionValue();
  }

  public void setTargetStates(Collection value) {
    this.targetStates = new SnapshotValue(value);
  }

  public boolean getNull_TargetStates() {
    return (this.targetStates == null) || (this.targetStates.isNull());
  }

  public void setNull_TargetStates() {
    this.targetStates = null;
  }

  public ConditionConfig getTransitionCondition()
    throws DataNotFoundException
  {
    if (getNull_TransitionCondition()) {
      return DEFAULT_TransitionCondition;
    }
    // The setter accepts only ConditionConfig, so the cast holds for any value stored through it.
    // Nothing in this body throws DataNotFoundException; the clause only lets callers use this
    // method exactly like the interface method.
    return (ConditionConfig)this.transitionCondition.entityValue();
  }

  public void setTransitionCondition(ConditionConfig value) {
    this.transitionCondition = new SnapshotValue(value);
  }

  public boolean getNull_TransitionCondition() {
    return (this.transitionCondition == null) || (this.transitionCondition.isNull());
  }

  public void setNull_TransitionCondition() {
    this.transitionCondition = null;
  }

  public boolean getTransitionAllowed() {
    if (getNull_TransitionAllowed()) {
      // Unset means the transition is not allowed.
      return false;
    }
    // Reached only when a wrapper is present and not marked null, so the stored boolean wins over
    // the false default.
    return this.transitionAllowed.booleanValue();
  }

  public void setTransitionAllowed(boolean value) {
    this.transitionAllowed = new SnapshotValue(value);
  }

  public boolean getNull_TransitionAllowed() {
    return (this.transitionAllowed == null) || (this.transitionAllowed.isNull());
  }

  public void setNull_TransitionAllowed() {
    this.transitionAllowed = null;
  }

  public boolean getLogTransition() {
    if (getNull_LogTransition()) {
      // Unset means the transition is logged.
      return true;
    }
    // As with the allowed flag, a stored false overrides the unset default of true.
    return this.logTransition.booleanValue();
  }

  public void setLogTransition(boolean value) {
    this.logTransition = new SnapshotValue(value);
  }

  public boolean getNull_LogTransition() {
    return (this.logTransition == null) || (this.logTransition.isNull());
  }

  public void setNull_LogTransition() {
    this.logTransition = null;
  }

  public String getDenyReason() {
    if (getNull_DenyReason()) {
      return DEFAULT_DenyReason;
    }
    return this.denyReason.stringValue();
  }

  public void setDenyReason(String value) {
    this.denyReason = new SnapshotValue(value);
  }

  public boolean getNull_DenyReason() {
    return (this.denyReason == null) || (this.denyReason.isNull());
  }

  public void setNull_DenyReason() {
    this.denyReason = null;
  }

  public Collection getNotifications() {
    if (getNull_Notifications()) {
      return DEFAULT_Notifications;
    }
    return this.notifications.collectionValue();
  }

  public void setNotifications(Collection value) {
    this.notifications = new SnapshotValue(value);
  }

  public boolean getNull_Notifications() {
    return (this.notifications == null) || (this.notifications.isNull());
  }

  public void setNull_Notifications() {
    this.notifications = null;
  }

  /**
   * The id has no field of its own, so an unset name yields the id "Default".
   */
  public String getId()
  {
    return getName();
  }

  /**
   * Changing the id renames the transition, because both write the same field. Passing null wraps
   * null instead of clearing the field, just as setName does.
   */
  public void setId(String value) {
    setName(value);
  }

  /**
   * This checks only whether a field reference exists, so a wrapper holding null still counts as
   * present even though the getter returns the default. Names must match the field names exactly
   * and by case: "Name" or an unknown name returns false, and a null argument throws
   * NullPointerException at the first equals call.
   */
  public boolean has(String field)
  {
    if (field.equals("name"))
      return this.name != null;
    if (field.equals("sourceMetaStates"))
      return this.sourceMetaStates != null;
    if (field.equals("sourceStates"))
      return this.sourceStates != null;
    if (field.equals("targetMetaStates"))
      return this.targetMetaStates != null;
    if (field.equals("targetStates"))
      return this.targetStates != null;
    if (field.equals("transitionCondition"))
      return this.transitionCondition != null;
    if (field.equals("transitionAllowed"))
      return this.transitionAllowed != null;
    if (field.equals("logTransition"))
      return this.logTransition != null;
    if (field.equals("denyReason"))
      return this.denyReason != null;
    if (field.equals("notifications"))
    {
      return this.notifications != null;
    }
    return false;
  }

  /**
   * Bound to no entity type or realm. These queries return null, as do checkValid, getCaption,
   * createView and getIndividualAccessRights below.
   */
  public EntityType getEntityType() {
    return null;
  }

  public EntityRealm getRealm()
  {
    return null;
  }

  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * Saving, removing and reloading do nothing. The snapshot is never persisted, and isPersistent
   * reports exactly that.
   */
  public void save()
    throws ApplicationException, DatastoreException
  {
  }

  public void save(UpdateHints updateHints)
    throws ApplicationException, DatastoreException
  {
  }

  public void remove()
    throws ApplicationException, DatastoreException
  {
  }

  /**
   * Removal is reported as refused, while updates and reads are reported as allowed.
   */
  public boolean getRemoveAllowed()
  {
    return false;
  }

  public boolean getUpdateAllowed()
  {
    return true;
  }

  public String getCaption(boolean includeType) {
    return null;
  }

  /**
   * The fields are left unchanged, since there is no stored record to reload from.
   */
  public void reload()
    throws DatastoreException
  {
  }

  /**
   * This overloads equals for Entity rather than overriding Object.equals. It returns false even
   * when given this same instance, while collections still use Object.equals, which compares
   * identity.
   */
  public boolean equals(Entity entity) {
    return false;
  }

  public boolean isPersistent()
  {
    return false;
  }

  /**
   * Together with getUpdateAllowed, this reports the snapshot as readable and editable while
   * getRemoveAllowed refuses removal.
   */
  public boolean getReadAllowed() {
    return true;
  }
  public View createView(Application app) {
    return null;
  }

  public IndividualAccessRights getIndividualAccessRights()
  {
    return null;
  }

  /**
   * Rights are not stored, so rightsHaveChanged always returns false.
   */
  public void setIndividualAccessRights(IndividualAccessRights rights)
  {
  }

  public boolean rightsHaveChanged() {
    return false;
  }
}
