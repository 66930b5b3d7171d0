package de.norvovex.projectWorkflow;

import com.infodesire.v20.entity.Entity;

import java.util.Collection;

/**
 * Same getter, setter, getNull_ and setNull_ pattern as ProjectTransition. getNull_ tells an unset
 * field from its default, which matters for the boolean and formula fields.
 */
public interface ProjectWorkflowConfig extends Entity
{

   
   /**
    * Every collection defaults to null, so readers must handle an unset list as null rather than
    * as an empty collection.
    */
   String    DEFAULT_Name                    = "Default";
   Collection DEFAULT_PassiveStates           = null;
   Collection DEFAULT_DesignStates            = null;
   Collection DEFAULT_ActiveStates            = null;
   Collection DEFAULT_ClosedStates            = null;
   /**
    * The two formula fields default to group names. The field docs say these resolve to email
    * addresses.
    */
   String    DEFAULT_InformWhenReleasedToPlanning = "ProjectManagers";
   String    DEFAULT_InformOnResourceClearance = "UnitManagers";
   /**
    * All boolean options default to false, so each behaviour is off until it is enabled.
    */
   boolean   DEFAULT_StartWorkflowOnResourceClearance = false;
   Collection DEFAULT_RelevantAbsences        = null;
   boolean   DEFAULT_ShowButtonAbsentTimesSheet = false;
   Collection DEFAULT_Transitions             = null;
   Collection DEFAULT_TransitionWorkflows     = null;
   boolean   DEFAULT_AbsenceApplicationInPast  = false;
   boolean   DEFAULT_ApplicationExtraField1   = false;
   boolean   DEFAULT_ApplicationExtraField2   = false;
   boolean   DEFAULT_ApplicationExtraField3   = false;
   
   
   
   // BEGIN Name
   String getName();
   
   void setName( String name );
   
   boolean getNull_Name();
   
   void setNull_Name();
   // END Name
   
   
   // BEGIN PassiveStates
   /**
    * 
    * Macro: ProjectStatesConfig
    * To List of strings 
    */
   Collection getPassiveStates();
   
   void setPassiveStates( Collection passiveStates );
   
   boolean getNull_PassiveStates();
   
   void setNull_PassiveStates();
   // END PassiveStates
   
   
   // BEGIN DesignStates
   /**
    * 
    * Macro: ProjectStatesConfig
    * To List of strings 
    */
   Collection getDesignStates();
   
   void setDesignStates( Collection designStates );
   
   boolean getNull_DesignStates();
   
   void setNull_DesignStates();
   // END DesignStates
   
   
   // BEGIN ActiveStates
   /**
    * 
    * Macro: ProjectStatesConfig
    * To List of strings 
    */
   Collection getActiveStates();
   
   void setActiveStates( Collection activeStates );
   
   boolean getNull_ActiveStates();
   
   void setNull_ActiveStates();
   // END ActiveStates
   
   
   // BEGIN ClosedStates
   /**
    * 
    * Macro: ProjectStatesConfig
    * To List of strings 
    */
   Collection getClosedStates();
   
   void setClosedStates( Collection closedStates );
   
   boolean getNull_ClosedStates();
   
   void setNull_ClosedStates();
   // END ClosedStates
   
   
   // BEGIN InformWhenReleasedToPlanning
   /**
    * 
    * Macro: Formula
    * ProjectManagers to email address 
    */
   String getInformWhenReleasedToPlanning();
   
   void setInformWhenReleasedToPlanning( String informWhenReleasedToPlanning );
   
   boolean getNull_InformWhenReleasedToPlanning();
   
   void setNull_InformWhenReleasedToPlanning();
   // END InformWhenReleasedToPlanning
   
   
   // BEGIN InformOnResourceClearance
   /**
    * 
    * Macro: Formula
    * UnitManagers to email address. 
    */
   String getInformOnResourceClearance();
   
   void setInformOnResourceClearance( String informOnResourceClearance );
   
   boolean getNull_InformOnResourceClearance();
   
   void setNull_InformOnResourceClearance();
   // END InformOnResourceClearance
   
   
   // BEGIN StartWorkflowOnResourceClearance
   boolean getStartWorkflowOnResourceClearance();
   
   void setStartWorkflowOnResourceClearance( boolean startWorkflowOnResourceClearance );
   
   boolean getNull_StartWorkflowOnResourceClearance();
   
   void setNull_StartWorkflowOnResourceClearance();
   // END StartWorkflowOnResourceClearance
   
   
   // BEGIN RelevantAbsences
   /**
    * 
    * Remember, it is a cross product. For each checked absence type there is a check box for reporting the absence time as estimated, or booked by timesheet.
    * Macro: CfgAbsence 
    */
   Collection getRelevantAbsences();
   
   void setRelevantAbsences( Collection relevantAbsences );
   
   boolean getNull_RelevantAbsences();
   
   void setNull_RelevantAbsences();
   // END RelevantAbsences
   
   
   // BEGIN ShowButtonAbsentTimesSheet
   boolean getShowButtonAbsentTimesSheet();
   
   void setShowButtonAbsentTimesSheet( boolean showButtonAbsentTimesSheet );
   
   boolean getNull_ShowButtonAbsentTimesSheet();
   
   void setNull_ShowButtonAbsentTimesSheet();
   // END ShowButtonAbsentTimesSheet
   
   
   // BEGIN Transitions
   /**
    * 
    * Macro: CfgProjectTransition
    * Transition document 
    */
   Collection getTransitions();
   
   void setTransitions( Collection transitions );
   
   boolean getNull_Transitions();
   
   void setNull_Transitions();
   // END Transitions
   
   
   // BEGIN TransitionWorkflows
   /**
    * 
    * Macro: CfgProjectWorkflow
    * Transition Workflow 
    */
   Collection getTransitionWorkflows();
   
   void setTransitionWorkflows( Collection transitionWorkflows );
   
   boolean getNull_TransitionWorkflows();
   
   void setNull_TransitionWorkflows();
   // END TransitionWorkflows
   
   
   // BEGIN AbsenceApplicationInPast
   boolean getAbsenceApplicationInPast();
   
   void setAbsenceApplicationInPast( boolean absenceApplicationInPast );
   
   boolean getNull_AbsenceApplicationInPast();
   
   void setNull_AbsenceApplicationInPast();
   // END AbsenceApplicationInPast
   
   
   // BEGIN ApplicationExtraField1
   boolean getApplicationExtraField1();
   
   void setApplicationExtraField1( boolean applicationExtraField1 );
   
   boolean getNull_ApplicationExtraField1();
   
   void setNull_ApplicationExtraField1();
   // END ApplicationExtraField1
   
   
   // BEGIN ApplicationExtraField2
   boolean getApplicationExtraField2();
   
   void setApplicationExtraField2( boolean applicationExtraField2 );
   
   boolean getNull_ApplicationExtraField2();
   
   void setNull_ApplicationExtraField2();
   // END ApplicationExtraField2
   
   
   // BEGIN ApplicationExtraField3
   boolean getApplicationExtraField3();
   
   void setApplicationExtraField3( boolean applicationExtraField3 );
   
   boolean getNull_ApplicationExtraField3();
   
   void setNull_ApplicationExtraField3();
   // END ApplicationExtraField3
   
   

}
