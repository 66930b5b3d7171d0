package de.norvovex.projectWorkflow;

import com.infodesire.v20.condition.ConditionConfig;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;

/**
 * Fields come in getter, setter, getNull_ and setNull_ sets. getNull_ reports whether a field is
 * unset, which is the only way to tell an unset boolean field from false.
 */
public interface ProjectTransition extends Entity
{

   
   /**
    * Defaults for a new transition. Null state collections and a null condition mean the field is
    * unset, not empty.
    */
   String    DEFAULT_Name                    = "Default";
   Collection DEFAULT_SourceMetaStates        = null;
   Collection DEFAULT_SourceStates            = null;
   Collection DEFAULT_TargetMetaStates        = null;
   Collection DEFAULT_TargetStates            = null;
   ConditionConfig DEFAULT_TransitionCondition     = null;
   /**
    * A transition is not allowed unless set otherwise. It is logged unless set otherwise.
    */
   boolean   DEFAULT_TransitionAllowed       = false;
   boolean   DEFAULT_LogTransition           = true;
   String    DEFAULT_DenyReason              = null;
   Collection DEFAULT_Notifications           = null;
   
   
   
   // BEGIN Name
   String getName();
   
   void setName( String name );
   
   boolean getNull_Name();
   
   void setNull_Name();
   // END Name
   
   
   // BEGIN SourceMetaStates
   /**
    * 
    * To List of strings 
    */
   Collection getSourceMetaStates();
   
   void setSourceMetaStates( Collection sourceMetaStates );
   
   boolean getNull_SourceMetaStates();
   
   void setNull_SourceMetaStates();
   // END SourceMetaStates
   
   
   // BEGIN SourceStates
   /**
    * 
    * To List of strings 
    */
   Collection getSourceStates();
   
   /**
    * Source and target states are string collections. Meta states are matched separately from
    * plain states.
    */
   void setSourceStates( Collection sourceStates );
   
   boolean getNull_SourceStates();
   
   void setNull_SourceStates();
   // END SourceStates
   
   
   // BEGIN TargetMetaStates
   /**
    * 
    * To List of strings 
    */
   Collection getTargetMetaStates();
   
   void setTargetMetaStates( Collection targetMetaStates );
   
   boolean getNull_TargetMetaStates();
   
   void setNull_TargetMetaStates();
   // END TargetMetaStates
   
   
   // BEGIN TargetStates
   /**
    * 
    * To List of strings 
    */
   Collection getTargetStates();
   
   void setTargetStates( Collection targetStates );
   
   boolean getNull_TargetStates();
   
   void setNull_TargetStates();
   // END TargetStates
   
   
   // BEGIN TransitionCondition
   /**
    * 
    * Macro: CondFormula
    * Reference to: ConditionConfig 
    */
   ConditionConfig getTransitionCondition() throws DataNotFoundException;
   
   void setTransitionCondition( ConditionConfig transitionCondition );
   
   boolean getNull_TransitionCondition();
   
   void setNull_TransitionCondition();
   // END TransitionCondition
   
   
   // BEGIN TransitionAllowed
   /**
    * 
    * All transitions are allowed. This is a negative setting. 
    */
   boolean getTransitionAllowed();
   
   void setTransitionAllowed( boolean transitionAllowed );
   
   boolean getNull_TransitionAllowed();
   
   void setNull_TransitionAllowed();
   // END TransitionAllowed
   
   
   // BEGIN LogTransition
   boolean getLogTransition();
   
   void setLogTransition( boolean logTransition );
   
   boolean getNull_LogTransition();
   
   void setNull_LogTransition();
   // END LogTransition
   
   
   // BEGIN DenyReason
   /**
    * 
    * Macro: CondFormula
    * This is evaluated if the transition is denied 
    */
   String getDenyReason();
   
   void setDenyReason( String denyReason );
   
   boolean getNull_DenyReason();
   
   void setNull_DenyReason();
   // END DenyReason
   
   
   // BEGIN Notifications
   /**
    * 
    * Groups to inform. Strings. 
    */
   Collection getNotifications();
   
   /**
    * Notification groups are strings, not resolved addresses.
    */
   void setNotifications( Collection notifications );
   
   boolean getNull_Notifications();
   
   void setNull_Notifications();
   // END Notifications
   
   

}
