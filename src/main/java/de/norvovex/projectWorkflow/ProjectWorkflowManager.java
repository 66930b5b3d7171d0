package de.norvovex.projectWorkflow;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.document.Document;

import de.norvovex.projectWorkflow.constants.ProjectMetaStatus;

import java.util.Collection;

/**
 * Contract for project state changes. getStates and isMetaState must not receive a null meta
 * status. allowStateChange denies a change by throwing ApplicationException. It returns normally
 * when the change is allowed. findTransitions returns transitions matching the source state,
 * target state and project realm; isApplicable tests one of them. The four-argument
 * confirmTransition adds a confirmation for one transition. The three-argument form confirms a
 * whole state change when an alternative workflow does not match WORKFLOWS_MATCH.
 */
public interface ProjectWorkflowManager extends ApplicationComponent {


    /**
     * Propagates a change in the project state.
     *
     * @param projectRealm
     *            Project realm of the state change
     */
    void stateChanged(Document projectRealm);


    /**
     * Returns all states associated with a meta status
     *
     * @param metaStatus
     *            Don't pass null! Use <code>META_STATUS_*</code> constants.
     * @return
     *            Collection of states in unspecified order
     */
    Collection getStates(ProjectMetaStatus metaStatus);


    /**
     * Checks which meta states the given state belongs to
     *
     * @param metaStatus
     *            Don't pass null! Use <code>META_STATUS_*</code> constants.
     * @param state
     *            Constant <code>PROJECT_STATUS_*</code>
     * @return
     *            True, if the state belongs to the meta state.
     */
    boolean isMetaState(ProjectMetaStatus metaStatus, String state);


    /**
     * @param transition
     *            The transition to test
     * @param projectRealm
     *            The project realm being considered
     */
    boolean isApplicable(ProjectTransition transition, String sourceState,
        String targetState, Document projectRealm);


    /**
     * Returns a list of applicable transitions
     * @return Return all transitions that can be applied
     *      to the project realm having the given status.
     * @param sourceState Source project status to match
     * @param targetState Target project status to match
     * @param projectRealm Project realm to match
     */
    Collection findTransitions(String sourceState,
        String targetState, Document projectRealm);


    /**
     * Inserts a new confirmation in the project realm
     * @param transition
     *        Required for creating the confirmation message
     */
    void confirmTransition(ProjectTransition transition, Document projectRealm, 
        String sourceState, String targetState);
        

    /**
     * Checks, if a transition is allowed and throws an exception if not.
     * @param projectRealm
     *            Project realm
     * @param sourceState
     *            The current status
     * @param targetState
     *            The new status
     */
    void allowStateChange(Document projectRealm, String sourceState, String targetState)
        throws ApplicationException;

    
    /**
     * Confirms the transition in the case that one svp of the resolved
     * alternative workflow does not match {@link ProjectWorkflowTrigger#WORKFLOWS_MATCH}.
     * 
     * @param projectRealm
     *            Project realm
     * @param sourceState
     *            The current status
     * @param targetState
     *            The new status
     */
    void confirmTransition(Document projectRealm, String sourceState, String targetState);
}
