/*
 * Models a project workflow configuration as a realm entity whose sixteen attributes live in a
 * data store named data, which this class does not declare, under string keys such as "Name" or
 * "PassiveStates". The constructors differ only in where that store comes from: a given
 * NamedDataSupport, a Document wrapped in DocumentNamedDataSupport, a fresh
 * SimpleNamedDataSupport, another entity's getData(), or the master/child form the superclass
 * handles. Each attribute has a getter, a setter, a null test and a null setter. Five collection
 * attributes may be missing from the store, so reads fall back to a DEFAULT_ constant and writes
 * are refused. Name also serves as the entity id.
 */
package de.norvovex.projectWorkflow.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealmType;

import java.util.Collection;

/**
 * Every accessor goes through data, so the instance holds no attribute state of its own. Reads and
 * writes land in whichever store the chosen constructor installed.
 */
public class ProjectWorkflowConfigImpl
  extends AbstractEntityImpl
  implements ProjectWorkflowConfig {

    /**
     * Wraps the given store as is. Every constructor except the master/child one fixes the entity
     * type to PROJECT_WORKFLOW_CONFIG.
     */
    public ProjectWorkflowConfigImpl(
        EntityRealm realm,
        NamedDataSupport data ) {
        // "Name" is passed to the superclass by all four store-based constructors, and it is the
        // same key that getName and setName use.
        super( realm,
               ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
               data,
               "Name" );
    }

    public ProjectWorkflowConfigImpl(
        EntityRealm realm,
        Document document ) {
        // The realm is cast to AbstractEntityRealm for DocumentNamedDataSupport, so any other
        // EntityRealm implementation fails here with a ClassCastException.
        super( realm,
               ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
               new DocumentNamedDataSupport(
                   (AbstractEntityRealm)realm,
                   document ),
               "Name" );
    }

    public ProjectWorkflowConfigImpl( EntityRealm realm ) {
        // Builds the entity on a new SimpleNamedDataSupport, so no Document backs its values.
        super( realm,
               ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
               new SimpleNamedDataSupport(),
               "Name" );
    }

    public ProjectWorkflowConfigImpl(
        EntityRealm realm,
        AbstractEntityImpl entity ) {
        // Reuses the store that getData() returns on the other entity instead of building one, so
        // attributes are read from and written to that object.
        super( realm,
               ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
               entity.getData(),
               "Name" );
    }

    public ProjectWorkflowConfigImpl(
        ProjectWorkflowConfig master,
        ProjectWorkflowConfig child ) {
        // Both arguments are cast to ProjectWorkflowConfigImpl, so passing any other
        // ProjectWorkflowConfig, such as a ProjectWorkflowConfigSnapshot, throws a
        // ClassCastException.
        super( (ProjectWorkflowConfigImpl)master,
               (ProjectWorkflowConfigImpl)child );
    }


    // Attributes

    public String getName() {
        return data.stringValue( "Name" );
    }

    public void setName( String value ) {
        data.setValue( "Name",value );
    }

    public boolean getNull_Name() {
        return data.getNull( "Name" );
    }

    public void setNull_Name() {
        data.setNull( "Name" );
    }

    public Collection getPassiveStates() {
        // PassiveStates is optional in the store. When has() is false, the getter returns
        // DEFAULT_PassiveStates without touching the store.
        if( data.has( "PassiveStates" ) ) {
            return data.collectionValue( "PassiveStates" );
        } else {
            return DEFAULT_PassiveStates;
        }
    }

    public void setPassiveStates( Collection value ) {
        // The setter never creates a missing key and throws a RuntimeException naming the field
        // and getCaption(true). getNull_PassiveStates cannot warn a caller in advance, because it
        // reports true both for a missing key and for a stored null.
        if( data.has( "PassiveStates" ) ) {
            data.setValue( "PassiveStates",value );
        } else {
            throw new RuntimeException( "Cannot set value in field 'PassiveStates'."
                    + "Field does not exist in '"+getCaption( true )+"'" );
        }
    }

    public boolean getNull_PassiveStates() {
        // A missing key counts as null here, while the getter returns the default for that same
        // case.
        if( data.has( "PassiveStates" ) ) {
            return data.getNull( "PassiveStates" );
        } else {
            return true;
        }
    }

    public void setNull_PassiveStates() {
        data.setNull( "PassiveStates" );
    }

    public Collection getDesignStates() {
        // Same optional-key handling as PassiveStates: the default is used on read, an exception
        // is thrown on write, and the null test returns true when the key is missing.
        if( data.has( "DesignStates" ) ) {
            return data.collectionValue( "DesignStates" );
        } else {
            return DEFAULT_DesignStates;
        }
    }

    public void setDesignStates( Collection value ) {
        if( data.has( "DesignStates" ) ) {
            data.setValue( "DesignStates",value );
        } else {
            throw new RuntimeException( "Cannot set value in field 'DesignStates'."
                    + "Field does not exist in '"+getCaption( true )+"'" );
        }
    }

    public boolean getNull_DesignStates() {
        if( data.has( "DesignStates" ) ) {
            return data.getNull( "DesignStates" );
        } else {
            return true;
        }
    }

    public void setNull_DesignStates() {
        data.setNull( "DesignStates" );
    }

    public Collection getActiveStates() {
        // ActiveStates follows the same missing-key rules: DEFAULT_ActiveStates on read and an
        // exception on write.
        if( data.has( "ActiveStates" ) ) {
            return data.collectionValue( "ActiveStates" );
        } else {
            return DEFAULT_ActiveStates;
        }
    }

    public void setActiveStates( Collection value ) {
        if( data.has( "ActiveStates" ) ) {
            data.setValue( "ActiveStates",value );
        } else {
            throw new RuntimeException( "Cannot set value in field 'ActiveStates'."
                    + "Field does not exist in '"+getCaption( true )+"'" );
        }
    }

    public boolean getNull_ActiveStates() {
        if( data.has( "ActiveStates" ) ) {
            return data.getNull( "ActiveStates" );
        } else {
            return true;
        }
    }

    public void setNull_ActiveStates() {
        data.setNull( "ActiveStates" );
    }

    public Collection getClosedStates() {
        // ClosedStates follows the same missing-key rules, with DEFAULT_ClosedStates as the
        // fallback.
        if( data.has( "ClosedStates" ) ) {
            return data.collectionValue( "ClosedStates" );
        } else {
            return DEFAULT_ClosedStates;
        }
    }

    public void setClosedStates( Collection value ) {
        if( data.has( "ClosedStates" ) ) {
            data.setValue( "ClosedStates",value );
        } else {
            throw new RuntimeException( "Cannot set value in field 'ClosedStates'."
                    + "Field does not exist in '"+getCaption( true )+"'" );
        }
    }

    public boolean getNull_ClosedStates() {
        if( data.has( "ClosedStates" ) ) {
            return data.getNull( "ClosedStates" );
        } else {
            return true;
        }
    }

    public void setNull_ClosedStates() {
        data.setNull( "ClosedStates" );
    }

    public String getInformWhenReleasedToPlanning() {
        // Read straight from the store with no has() check and no fallback. The snapshot class, by
        // contrast, turns an unset value into "ProjectManagers".
        return data.stringValue( "InformWhenReleasedToPlanning" );
    }

    public void setInformWhenReleasedToPlanning( String value ) {
        data.setValue( "InformWhenReleasedToPlanning",value );
    }

    public boolean getNull_InformWhenReleasedToPlanning() {
        return data.getNull( "InformWhenReleasedToPlanning" );
    }

    public void setNull_InformWhenReleasedToPlanning() {
        data.setNull( "InformWhenReleasedToPlanning" );
    }

    public String getInformOnResourceClearance() {
        // Passed through from the store unchanged. The snapshot substitutes "UnitManagers" when
        // its own value is unset or null.
        return data.stringValue( "InformOnResourceClearance" );
    }

    public void setInformOnResourceClearance( String value ) {
        data.setValue( "InformOnResourceClearance",value );
    }

    public boolean getNull_InformOnResourceClearance() {
        return data.getNull( "InformOnResourceClearance" );
    }

    public void setNull_InformOnResourceClearance() {
        data.setNull( "InformOnResourceClearance" );
    }

    public boolean getStartWorkflowOnResourceClearance() {
        // The store's booleanValue result is returned as a primitive, so a caller cannot tell a
        // stored false from a null. Use getNull_StartWorkflowOnResourceClearance for that.
        return data.booleanValue( "StartWorkflowOnResourceClearance" );
    }

    public void setStartWorkflowOnResourceClearance( boolean value ) {
        data.setValue( "StartWorkflowOnResourceClearance",value );
    }

    public boolean getNull_StartWorkflowOnResourceClearance() {
        return data.getNull( "StartWorkflowOnResourceClearance" );
    }

    public void setNull_StartWorkflowOnResourceClearance() {
        data.setNull( "StartWorkflowOnResourceClearance" );
    }

    public Collection getRelevantAbsences() {
        // RelevantAbsences is the fifth optional collection and falls back to
        // DEFAULT_RelevantAbsences when the key is missing.
        if( data.has( "RelevantAbsences" ) ) {
            return data.collectionValue( "RelevantAbsences" );
        } else {
            return DEFAULT_RelevantAbsences;
        }
    }

    public void setRelevantAbsences( Collection value ) {
        if( data.has( "RelevantAbsences" ) ) {
            data.setValue( "RelevantAbsences",value );
        } else {
            throw new RuntimeException( "Cannot set value in field 'RelevantAbsences'."
                    + "Field does not exist in '"+getCaption( true )+"'" );
        }
    }

    public boolean getNull_RelevantAbsences() {
        if( data.has( "RelevantAbsences" ) ) {
            return data.getNull( "RelevantAbsences" );
        } else {
            return true;
        }
    }

    public void setNull_RelevantAbsences() {
        data.setNull( "RelevantAbsences" );
    }

    public boolean getShowButtonAbsentTimesSheet() {
        return data.booleanValue( "ShowButtonAbsentTimesSheet" );
    }

    public void setShowButtonAbsentTimesSheet( boolean value ) {
        data.setValue( "ShowButtonAbsentTimesSheet",value );
    }

    public boolean getNull_ShowButtonAbsentTimesSheet() {
        return data.getNull( "ShowButtonAbsentTimesSheet" );
    }

    public void setNull_ShowButtonAbsentTimesSheet() {
        data.setNull( "ShowButtonAbsentTimesSheet" );
    }

    public Collection getTransitions() {
        // Transitions is not treated as optional here: there is no has() check and no default. The
        // snapshot, however, falls back to DEFAULT_Transitions when unset.
        return data.collectionValue( "Transitions" );
    }

    public void setTransitions( Collection value ) {
        data.setValue( "Transitions",value );
    }

    public boolean getNull_Transitions() {
        return data.getNull( "Transitions" );
    }

    public void setNull_Transitions() {
        data.setNull( "Transitions" );
    }

    public Collection getTransitionWorkflows() {
        // Like Transitions, this is read without a has() check. The snapshot alone applies
        // DEFAULT_TransitionWorkflows.
        return data.collectionValue( "TransitionWorkflows" );
    }

    public void setTransitionWorkflows( Collection value ) {
        data.setValue( "TransitionWorkflows",value );
    }

    public boolean getNull_TransitionWorkflows() {
        return data.getNull( "TransitionWorkflows" );
    }

    public void setNull_TransitionWorkflows() {
        data.setNull( "TransitionWorkflows" );
    }

    public boolean getAbsenceApplicationInPast() {
        return data.booleanValue( "AbsenceApplicationInPast" );
    }

    public void setAbsenceApplicationInPast( boolean value ) {
        data.setValue( "AbsenceApplicationInPast",value );
    }

    public boolean getNull_AbsenceApplicationInPast() {
        return data.getNull( "AbsenceApplicationInPast" );
    }

    public void setNull_AbsenceApplicationInPast() {
        data.setNull( "AbsenceApplicationInPast" );
    }

    public boolean getApplicationExtraField1() {
        // The three ApplicationExtraField attributes are plain booleans read and written directly
        // under their own keys.
        return data.booleanValue( "ApplicationExtraField1" );
    }

    public void setApplicationExtraField1( boolean value ) {
        data.setValue( "ApplicationExtraField1",value );
    }

    public boolean getNull_ApplicationExtraField1() {
        return data.getNull( "ApplicationExtraField1" );
    }

    public void setNull_ApplicationExtraField1() {
        data.setNull( "ApplicationExtraField1" );
    }

    public boolean getApplicationExtraField2() {
        return data.booleanValue( "ApplicationExtraField2" );
    }

    public void setApplicationExtraField2( boolean value ) {
        data.setValue( "ApplicationExtraField2",value );
    }

    public boolean getNull_ApplicationExtraField2() {
        return data.getNull( "ApplicationExtraField2" );
    }

    public void setNull_ApplicationExtraField2() {
        data.setNull( "ApplicationExtraField2" );
    }

    public boolean getApplicationExtraField3() {
        return data.booleanValue( "ApplicationExtraField3" );
    }

    public void setApplicationExtraField3( boolean value ) {
        data.setValue( "ApplicationExtraField3",value );
    }

    public boolean getNull_ApplicationExtraField3() {
        return data.getNull( "ApplicationExtraField3" );
    }

    public void setNull_ApplicationExtraField3() {
        data.setNull( "ApplicationExtraField3" );
    }

    @Override
    public String getId() {
        // The id is the Name attribute, so setId and setName write the same key, and renaming a
        // configuration changes its id.
        return getName();
    }

    @Override
    public void setId( String value ) {
        setName( value );
    }
}
