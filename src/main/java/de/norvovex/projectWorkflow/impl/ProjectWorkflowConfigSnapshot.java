/*
 * Holds an in-memory copy of a project workflow configuration, one SnapshotValue per attribute,
 * and reads and writes only those fields. A field left null counts as unset: its getter then
 * returns a default, its getNull_ method returns true, and has(String) returns false for its key.
 * The copy constructor fills every field through the source's getters, while the no-argument
 * constructor leaves all sixteen unset. The Entity lifecycle methods return fixed values or do
 * nothing, so a snapshot can be handed around as an Entity, but saving, removing or reloading it
 * has no effect.
 */
package de.norvovex.projectWorkflow.impl;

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

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.util.Collection;

/**
 * Implements the same ProjectWorkflowConfig interface as ProjectWorkflowConfigImpl, so callers can
 * read either one. A setter here only replaces a field of this object and never touches a realm or
 * store.
 */
public class ProjectWorkflowConfigSnapshot extends AbstractSnapshotEntity implements
                                                                          ProjectWorkflowConfig {

    /**
     * Two states read as null through the getNull_ methods: a null field, and a SnapshotValue
     * whose isNull is true. Only the null field makes has() return false.
     */
    private SnapshotValue name;
    private SnapshotValue passiveStates;
    private SnapshotValue designStates;
    private SnapshotValue activeStates;
    private SnapshotValue closedStates;
    private SnapshotValue informWhenReleasedToPlanning;
    private SnapshotValue informOnResourceClearance;
    private SnapshotValue startWorkflowOnResourceClearance;
    private SnapshotValue relevantAbsences;
    private SnapshotValue showButtonAbsentTimesSheet;
    private SnapshotValue transitions;
    private SnapshotValue transitionWorkflows;
    private SnapshotValue absenceApplicationInPast;
    private SnapshotValue applicationExtraField1;
    private SnapshotValue applicationExtraField2;
    private SnapshotValue applicationExtraField3;

    /**
     * Leaves every field null. Each getter therefore returns its default, for example getName
     * returns "Default", and has() returns false for every key.
     */
    public ProjectWorkflowConfigSnapshot() {
        super();
    }

    /**
     * Copies through the original's getters, so the original's fallbacks arrive here as set
     * values. For example, an Impl whose data lacks PassiveStates yields DEFAULT_PassiveStates
     * stored in a non-null SnapshotValue, and has("passiveStates") then returns true.
     */
    public ProjectWorkflowConfigSnapshot(ProjectWorkflowConfig original) {
        setName( original.getName() );
        setPassiveStates( original.getPassiveStates() );
        setDesignStates( original.getDesignStates() );
        setActiveStates( original.getActiveStates() );
        setClosedStates( original.getClosedStates() );
        setInformWhenReleasedToPlanning( original.getInformWhenReleasedToPlanning() );
        setInformOnResourceClearance( original.getInformOnResourceClearance() );
        // Boolean getters return primitives, so a null in the original cannot be copied as null.
        // For example, an unset flag on another snapshot reads as false and is stored here as a
        // non-null SnapshotValue holding false.
        setStartWorkflowOnResourceClearance( original.getStartWorkflowOnResourceClearance() );
        setRelevantAbsences( original.getRelevantAbsences() );
        setShowButtonAbsentTimesSheet( original.getShowButtonAbsentTimesSheet() );
        // When the original is a ProjectWorkflowConfigImpl, Transitions and TransitionWorkflows
        // arrive exactly as its store returns them, without the default the other collections get
        // there.
        setTransitions( original.getTransitions() );
        setTransitionWorkflows( original.getTransitionWorkflows() );
        setAbsenceApplicationInPast( original.getAbsenceApplicationInPast() );
        setApplicationExtraField1( original.getApplicationExtraField1() );
        setApplicationExtraField2( original.getApplicationExtraField2() );
        setApplicationExtraField3( original.getApplicationExtraField3() );
    }

    // Attributes

    @Override
    public String getName() {
        // An unset field and a stored null both yield "Default". So getName, and getId through it,
        // fall back in the same way for both states.
        if( getNull_Name() ) {
            return "Default";
        } else {
            return name.stringValue();
        }
    }

    @Override
    public void setName( String value ) {
        // Even a null argument creates a SnapshotValue. getNull_Name then depends on isNull, while
        // has("name") already returns true.
        this.name = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Name() {
        // Checks for a null field before calling isNull, so the test does not throw after
        // setNull_Name has cleared the field.
        return name == null || name.isNull();
    }

    @Override
    public void setNull_Name() {
        // Clearing drops the SnapshotValue object itself, which is what makes has("name") return
        // false again.
        this.name = null;
    }

    @Override
    public Collection getPassiveStates() {
        // Example: after setNull_PassiveStates() the field is null, getNull_PassiveStates returns
        // true, and this getter returns DEFAULT_PassiveStates. That is the same constant the Impl
        // returns when its store lacks the key.
        if( getNull_PassiveStates() ) {
            return DEFAULT_PassiveStates;
        } else {
            return passiveStates.collectionValue();
        }
    }

    @Override
    public void setPassiveStates(Collection value) {
        // Each setter replaces the held SnapshotValue with a new one rather than changing the old
        // one.
        this.passiveStates = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_PassiveStates() {
        return passiveStates == null || passiveStates.isNull();
    }

    @Override
    public void setNull_PassiveStates() {
        this.passiveStates = null;
    }

    @Override
    public Collection getDesignStates() {
        // Same unset-or-null fallback, to DEFAULT_DesignStates.
        if( getNull_DesignStates() ) {
            return DEFAULT_DesignStates;
        } else {
            return designStates.collectionValue();
        }
    }

    @Override
    public void setDesignStates(Collection value) {
        this.designStates = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DesignStates() {
        return designStates == null || designStates.isNull();
    }

    @Override
    public void setNull_DesignStates() {
        this.designStates = null;
    }

    @Override
    public Collection getActiveStates() {
        if( getNull_ActiveStates() ) {
            return DEFAULT_ActiveStates;
        } else {
            return activeStates.collectionValue();
        }
    }

    @Override
    public void setActiveStates(Collection value) {
        this.activeStates = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ActiveStates() {
        return activeStates == null || activeStates.isNull();
    }

    @Override
    public void setNull_ActiveStates() {
        this.activeStates = null;
    }

    @Override
    public Collection getClosedStates() {
        // Same unset-or-null fallback, to DEFAULT_ClosedStates.
        if( getNull_ClosedStates() ) {
            return DEFAULT_ClosedStates;
        } else {
            return closedStates.collectionValue();
        }
    }

    @Override
    public void setClosedStates(Collection value) {
        this.closedStates = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ClosedStates() {
        return closedStates == null || closedStates.isNull();
    }

    @Override
    public void setNull_ClosedStates() {
        this.closedStates = null;
    }

    @Override
    public String getInformWhenReleasedToPlanning() {
        if( getNull_InformWhenReleasedToPlanning() ) {
            // An unset or null value reads as "ProjectManagers". The Impl passes its store value
            // through without this substitution.
            return "ProjectManagers";
        } else {
            return informWhenReleasedToPlanning.stringValue();
        }
    }

    @Override
    public void setInformWhenReleasedToPlanning(String value) {
        this.informWhenReleasedToPlanning = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_InformWhenReleasedToPlanning() {
        return informWhenReleasedToPlanning == null || informWhenReleasedToPlanning.isNull();
    }

    @Override
    public void setNull_InformWhenReleasedToPlanning() {
        this.informWhenReleasedToPlanning = null;
    }

    @Override
    public String getInformOnResourceClearance() {
        if( getNull_InformOnResourceClearance() ) {
            // An unset or null value reads as "UnitManagers".
            return "UnitManagers";
        } else {
            return informOnResourceClearance.stringValue();
        }
    }

    @Override
    public void setInformOnResourceClearance(String value) {
        this.informOnResourceClearance = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_InformOnResourceClearance() {
        return informOnResourceClearance == null || informOnResourceClearance.isNull();
    }

    @Override
    public void setNull_InformOnResourceClearance() {
        this.informOnResourceClearance = null;
    }

    @Override
    public boolean getStartWorkflowOnResourceClearance() {
        if( getNull_StartWorkflowOnResourceClearance() ) {
            // An unset or null value reads as false. Every boolean attribute in this class uses
            // the same false default.
            return false;
        } else {
            return startWorkflowOnResourceClearance.booleanValue();
        }
    }

    @Override
    public void setStartWorkflowOnResourceClearance(boolean value) {
        this.startWorkflowOnResourceClearance = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_StartWorkflowOnResourceClearance() {
        return startWorkflowOnResourceClearance == null || startWorkflowOnResourceClearance.isNull();
    }

    @Override
    public void setNull_StartWorkflowOnResourceClearance() {
        this.startWorkflowOnResourceClearance = null;
    }

    @Override
    public Collection getRelevantAbsences() {
        // Same unset-or-null fallback, to DEFAULT_RelevantAbsences.
        if( getNull_RelevantAbsences() ) {
            return DEFAULT_RelevantAbsences;
        } else {
            return relevantAbsences.collectionValue();
        }
    }

    @Override
    public void setRelevantAbsences(Collection value) {
        this.relevantAbsences = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_RelevantAbsences() {
        return relevantAbsences == null || relevantAbsences.isNull();
    }

    @Override
    public void setNull_RelevantAbsences() {
        this.relevantAbsences = null;
    }

    @Override
    public boolean getShowButtonAbsentTimesSheet() {
        if( getNull_ShowButtonAbsentTimesSheet() ) {
            return false;
        } else {
            return showButtonAbsentTimesSheet.booleanValue();
        }
    }

    @Override
    public void setShowButtonAbsentTimesSheet(boolean value) {
        this.showButtonAbsentTimesSheet = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ShowButtonAbsentTimesSheet() {
        return showButtonAbsentTimesSheet == null || showButtonAbsentTimesSheet.isNull();
    }

    @Override
    public void setNull_ShowButtonAbsentTimesSheet() {
        this.showButtonAbsentTimesSheet = null;
    }

    @Override
    public Collection getTransitions() {
        if( getNull_Transitions() ) {
            // Unlike the Impl, Transitions gets a fallback here: DEFAULT_Transitions.
            return DEFAULT_Transitions;
        } else {
            return transitions.collectionValue();
        }
    }

    @Override
    public void setTransitions(Collection value) {
        this.transitions = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Transitions() {
        return transitions == null || transitions.isNull();
    }

    @Override
    public void setNull_Transitions() {
        this.transitions = null;
    }

    @Override
    public Collection getTransitionWorkflows() {
        if( getNull_TransitionWorkflows() ) {
            // Unlike the Impl, TransitionWorkflows also falls back here, to
            // DEFAULT_TransitionWorkflows.
            return DEFAULT_TransitionWorkflows;
        } else {
            return transitionWorkflows.collectionValue();
        }
    }

    @Override
    public void setTransitionWorkflows(Collection value) {
        this.transitionWorkflows = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_TransitionWorkflows() {
        return transitionWorkflows == null || transitionWorkflows.isNull();
    }

    @Override
    public void setNull_TransitionWorkflows() {
        this.transitionWorkflows = null;
    }

    @Override
    public boolean getAbsenceApplicationInPast() {
        if( getNull_AbsenceApplicationInPast() ) {
            return false;
        } else {
            return absenceApplicationInPast.booleanValue();
        }
    }

    @Override
    public void setAbsenceApplicationInPast(boolean value) {
        this.absenceApplicationInPast = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_AbsenceApplicationInPast() {
        return absenceApplicationInPast == null || absenceApplicationInPast.isNull();
    }

    @Override
    public void setNull_AbsenceApplicationInPast() {
        this.absenceApplicationInPast = null;
    }

    @Override
    public boolean getApplicationExtraField1() {
        // The three extra-field flags share the false default. Each has its own SnapshotValue, so
        // they are cleared independently.
        if( getNull_ApplicationExtraField1() ) {
            return false;
        } else {
            return applicationExtraField1.booleanValue();
        }
    }

    @Override
    public void setApplicationExtraField1(boolean value) {
        this.applicationExtraField1 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ApplicationExtraField1() {
        return applicationExtraField1 == null || applicationExtraField1.isNull();
    }

    @Override
    public void setNull_ApplicationExtraField1() {
        this.applicationExtraField1 = null;
    }

    @Override
    public boolean getApplicationExtraField2() {
        if( getNull_ApplicationExtraField2() ) {
            return false;
        } else {
            return applicationExtraField2.booleanValue();
        }
    }

    @Override
    public void setApplicationExtraField2(boolean value) {
        this.applicationExtraField2 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ApplicationExtraField2() {
        return applicationExtraField2 == null || applicationExtraField2.isNull();
    }

    @Override
    public void setNull_ApplicationExtraField2() {
        this.applicationExtraField2 = null;
    }

    @Override
    public boolean getApplicationExtraField3() {
        if( getNull_ApplicationExtraField3() ) {
            return false;
        } else {
            return applicationExtraField3.booleanValue();
        }
    }

    @Override
    public void setApplicationExtraField3(boolean value) {
        this.applicationExtraField3 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ApplicationExtraField3() {
        return applicationExtraField3 == null || applicationExtraField3.isNull();
    }

    @Override
    public void setNull_ApplicationExtraField3() {
        this.applicationExtraField3 = null;
    }

    @Override
    public String getId() {
        // Example: a snapshot built with the no-argument constructor reports "Default" as its id,
        // because getId goes through getName's fallback.
        return getName();
    }

    @Override
    public void setId( String value ) {
        setName( value );
    }


    // True when the named snapshot field has been set

    public boolean has(String field) {

        // Keys are matched case-sensitively in lower camel case, so has("Name"), the key the Impl
        // uses in its store, returns false. A null argument throws a NullPointerException, because
        // equals is called on it.
        if( field.equals( "name" ) ) {
            return name != null;

        } else if( field.equals( "passiveStates" ) ) {
            return passiveStates != null;

        } else if( field.equals( "designStates" ) ) {
            return designStates != null;

        } else if( field.equals( "activeStates" ) ) {
            return activeStates != null;

        } else if( field.equals( "closedStates" ) ) {
            return closedStates != null;

        } else if( field.equals( "informWhenReleasedToPlanning" ) ) {
            return informWhenReleasedToPlanning != null;

        } else if( field.equals( "informOnResourceClearance" ) ) {
            return informOnResourceClearance != null;

        } else if( field.equals( "startWorkflowOnResourceClearance" ) ) {
            return startWorkflowOnResourceClearance != null;

        } else if( field.equals( "relevantAbsences" ) ) {
            return relevantAbsences != null;

        } else if( field.equals( "showButtonAbsentTimesSheet" ) ) {
            return showButtonAbsentTimesSheet != null;

        } else if( field.equals( "transitions" ) ) {
            return transitions != null;

        } else if( field.equals( "transitionWorkflows" ) ) {
            return transitionWorkflows != null;

        } else if( field.equals( "absenceApplicationInPast" ) ) {
            return absenceApplicationInPast != null;

        } else if( field.equals( "applicationExtraField1" ) ) {
            return applicationExtraField1 != null;

        } else if( field.equals( "applicationExtraField2" ) ) {
            return applicationExtraField2 != null;

        } else if( field.equals( "applicationExtraField3" ) ) {
            return applicationExtraField3 != null;

        } else {
            // Any key other than the sixteen listed above ends here with false.
            return false;
        }
    }

    // Die folgenden Methoden sind für Snapshots nicht relevant

    @Override
    public EntityType getEntityType() {
        // Returns null for the entity type, as getRealm does below. A snapshot keeps neither of
        // them.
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
     * Saving does nothing and throws nothing, so a save call leaves every change in this object's
     * fields only.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
    }

    @Override
    public void save(UpdateHints updateHints)
            throws ApplicationException, DatastoreException {
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }

    /**
     * Removal is reported as not allowed, while updates and reads are allowed. This matches
     * setters that change only in-memory fields.
     */
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }

    @Override
    public boolean getUpdateAllowed() {
        return true;
    }

    @Override
    public String getCaption(boolean includeType) {
        // Returns null for both values of includeType, so no caption is available for a snapshot.
        return null;
    }

    @Override
    public void reload() throws DatastoreException {
    }

    @Override
    public boolean equals(Entity entity) {
        // Always returns false, even when given this same snapshot. This overload takes an Entity
        // and does not replace Object.equals.
        return false;
    }

    @Override
    public boolean isPersistent() {
        // Reports false, which matches save and reload doing nothing.
        return false;
    }

    @Override
    public boolean getReadAllowed() {
        return true;
    }

    @Override
    public View createView(Application application) {
        // No view is built, so any caller receives null.
        return null;
    }

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        // No individual access rights are kept: the getter returns null and the setter below
        // ignores its argument.
        return null;
    }

    @Override
    public void setIndividualAccessRights(IndividualAccessRights ar) {
    }

    @Override
    public boolean rightsHaveChanged() {
        // Always returns false, because nothing can change the access rights.
        return false;
    }
}
