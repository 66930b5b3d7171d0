/*
 * Reacts to saved changes of a project's "Active" status and decides which configured project
 * transitions apply to a status change. stateChanged compares the incoming document with a
 * reloaded snapshot of it. Depending on what changed, it mails project or unit managers, starts
 * job workflows or fires a job-activated timed-action event. isApplicable matches a transition
 * against old and new states and their meta states, then evaluates an optional condition.
 * findTransitions, confirmTransition and allowStateChange build on it to notify, write the event
 * log or veto a change. All methods share the config, the entity realm and a lazily cached
 * employee for the current user.
 */
package de.norvovex.projectWorkflow.impl;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.condition.Condition;
import com.infodesire.v20.condition.ConditionConfig;
import com.infodesire.v20.condition.ConditionContext;
import com.infodesire.v20.condition.ConditionManager;
import com.infodesire.v20.condition.base.SimpleContext;
import com.infodesire.v20.condition.constants.ConditionResult;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.mail.InternalMailServer;
import com.infodesire.v20.mail.mail2.Mail;
import com.infodesire.v20.mail.mail2.MailEnvelope;
import com.infodesire.v20.mail.mail2.base.SimpleMail;
import com.infodesire.v20.mail.mail2.base.SimpleMailEnvelope;
import com.infodesire.v20.mail.mail2.base.SimpleMailPart;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowGroup;
import com.infodesire.v20.workflow.base.SimpleExecutionContext;
import com.infodesire.v20.workflow.eventlog.EventLog;
import com.infodesire.v20.workflow.standard.BallotsAndMail;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.Unit;
import de.norvovex.projectWorkflow.ProjectTransition;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.ProjectWorkflowManager;
import de.norvovex.projectWorkflow.constants.ProjectMetaStatus;
import de.norvovex.projectWorkflow.workflow.WorkflowStarter;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.event.JobActivatedEvent;
import de.norvovex.workflow.constants.MetaGroup;
import de.norvovex.workflow.util.Voters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state except the cached employee, so one instance serves every project handled
 * by the same application and user.
 */
public class ProjectWorkflowManagerImpl implements ProjectWorkflowManager
{
    
    
    
    private Application application;
    private ProjectWorkflowConfig config;
    private PMEntityRealm entityRealm;
    /**
     * Stays null until getEmployee is first called; after that it is reused for the lifetime of
     * this instance.
     */
    private Employee employee;
    private ConditionManager conditionManager;
    


    public ProjectWorkflowManagerImpl( Application application, 
        ProjectWorkflowConfig config, 
        PMEntityRealm entityRealm,
        ConditionManager conditionManager )
    {
        this.application = application;
        this.config = config;
        this.entityRealm = entityRealm;
        this.conditionManager = conditionManager;
    }
    


    /**
     * Resolves the Projectile component's user into an Employee entity through the entity realm on
     * the first call. Later calls return the cached entity. Callers use it to leave the acting
     * user out of mail recipients and as the starter of job workflows.
     */
    private Employee getEmployee()
    {
        if ( employee == null )
        {
            Projectile projectile =
                (Projectile) application.getComponentOfType( Projectile.class );
            employee = (Employee) entityRealm.create( projectile.getUser() );
        }
        return employee;
    }
    


    /**
     * Hooks:
     * - Project enters planning phase
     * - Project is enabled for resource clearance queue
     * - Job is enabled
     */
    public void stateChanged( Document project )
    {
        // The copy is the "before" image of the project. When getState() is not 0 it is reloaded
        // from the datastore, so it holds the stored values while project holds the pending ones.
        // When the state is 0 no reload happens, and the copy's own values serve as the old side.
        Document oldProject = new DocumentImpl( project, true, false );
        
        if ( project.getState() != 0 )
        {
            // Notification is switched off on the snapshot only, before reload() overwrites its
            // values.
            oldProject.setNotifyOn( false );
            try
            {
                oldProject.reload();
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
                // If the stored version cannot be read, the error is logged and no hook runs for
                // this change.
                return;
            }
        }
        
        ProjectActivity oldActivity =
            ProjectActivity.forName(
                oldProject.stringValue( "Active" ) );
        ProjectActivity newActivity =
            ProjectActivity.forName(
                project.stringValue( "Active" ) );
        
        // The three checks below are independent, so one status change can run more than one hook.
        // For example, entering RESOURCE_CLEARANCE with a value that the config also lists among
        // its active states runs the second and the third block.
        if ( newActivity != oldActivity )
        {
            if ( oldActivity != ProjectActivity.BEING_PLANNED &&
                newActivity == ProjectActivity.BEING_PLANNED )
            {
                triggerActionsDesignPhaseBegin( project );
            }
            if ( oldActivity != ProjectActivity.RESOURCE_CLEARANCE &&
                newActivity == ProjectActivity.RESOURCE_CLEARANCE )
            {
                triggerActionResourceClearanceBegin(
                    project, config.getStartWorkflowOnResourceClearance() );
            }
            // isActive tests the raw "Active" string against the configured ACTIVE meta states
            // rather than a ProjectActivity constant. Becoming active is therefore decided by
            // configuration.
            if ( !isActive( oldProject ) && isActive( project ) )
            {
                Server.getServer().getTimedActionManager().performEvent(
                    project, new JobActivatedEvent() );
                // The ResourceClearance flag decides whether a workflow may start. If it is false,
                // the config setting is used. If it is true, only the warning mails are possible.
                // Nothing runs if the field has no value. The called method then sets the flag to
                // true, so a later activation passes false.
                if ( project.hasValue( "ResourceClearance" ) )
                {
                    if ( ! project.booleanValue( "ResourceClearance" ) )
                    {
                        triggerActionResourceClearanceBegin(
                            project, config.getStartWorkflowOnResourceClearance() );
                    }
                    else
                    {
                        triggerActionResourceClearanceBegin(
                            project, false );
                    }
                }
            }
        }

    }
    
    
    
    /**
     * Returns false for a status that none of the configured active states equals, including a
     * null status wrapped in a Value.
     */
    private boolean isActive( Document projectDocument )
    {
        return isMetaState(
            ProjectMetaStatus.ACTIVE, 
            projectDocument.stringValue( "Active" ) );

    }
    
    
    
    /**
     * Runs only the first step when the configured group name resolves to UNIT_MANAGERS. With
     * startWorkflow it starts a workflow for every job of the project. Without it, it mails each
     * unit manager the jobs whose planning leaves the cleared limits. Step 2 runs for any
     * configured group, even one that cannot be resolved.
     */
    private void triggerActionResourceClearanceBegin(
        Document projectDocument, boolean startWorkflow
    )
    {
        // 1. Warn unit managers about violating the cleared estimated time
        MetaGroup toInform = null;
        try
        {
            // An unknown or missing group name raises ClassNotFoundException, which leaves
            // toInform null, so only the helper field is set.
            toInform = MetaGroup.forName(
                config.getInformOnResourceClearance() );
        }
        catch ( ClassNotFoundException ex )
        {
            // most likely, no unit managers configured to be notified
        }
        
        // UNIT_MANAGERS?
        if ( toInform == MetaGroup.UNIT_MANAGERS )
        {
            // yes, notify unit managers
            if ( startWorkflow )
            {
                Project project = (Project) entityRealm.create( projectDocument );
                Iterator i = project.getJobs().iterator();
                while ( i.hasNext() )
                {
                    Job job = (Job) i.next();
                    // Each job's workflow is started on behalf of the cached employee, in the
                    // order the project returns its jobs.
                    WorkflowStarter.start( application, getEmployee(), job );
                }
                
            }
            else
            {
                // collect employees and jobs to be warned about in a list
                Map<Employee,List<Job>> warnUnitManagersAboutExceededJobs = 
                    new HashMap<Employee,List<Job>>();
                
                // The map is keyed by Employee entities, so jobs are grouped per manager according
                // to Employee equality. A manager reached through several units or jobs ends up
                // with one mail listing all collected jobs.
                Project project = (Project) entityRealm.create( projectDocument );
                Iterator projectIterator = project.getJobs().iterator();
                while ( projectIterator.hasNext() )
                {
                    Job job = (Job) projectIterator.next();
                    
                    double estimatedTime = 
                        job.getEstimatedTime();
                    double clearedEstimatedTime = 
                        job.getClearedEstimatedTime();
                    Date plannedBegin = 
                        job.getBeginDatePlanning();
                    Date plannedEnd =
                        job.getEndDatePlanning();
                    Date clearedBegin = 
                        job.getClearedBeginDatePlanning();
                    Date clearedEnd =
                        job.getClearedEndDatePlanning();

                    // check wether exceeded estimated, begin or end
                    boolean needToWarn = false;
                    // A job is reported if the estimate exceeds the cleared estimate, if either
                    // cleared date is missing, or if the planned dates fall outside the cleared
                    // range. Example: estimate 40 against cleared 32 warns. Estimate 30 against
                    // cleared 32, with cleared dates from 1 to 20 and planned dates from 3 to 18,
                    // does not warn.
                    if ( estimatedTime > clearedEstimatedTime )
                    {
                        needToWarn = true;
                    }
                    // A missing cleared begin date warns on its own, even when the hours fit. A
                    // missing planned begin date never warns.
                    if ( clearedBegin == null )
                    {
                        needToWarn = true;
                    }
                    else if ( plannedBegin != null && plannedBegin.before( clearedBegin ) )
                    {
                        needToWarn = true;
                    }
                    if ( clearedEnd == null )
                    {
                        needToWarn = true;
                    }
                    else if ( plannedEnd != null && plannedEnd.after( clearedEnd ) )
                    {
                        needToWarn = true;
                    }

                    if ( needToWarn )
                    {

                        // collect all that parent unit managers and add job
                        try
                        {
                            // get unit of employee
                            Employee jobEmployee = job.getEmployee();
                            // Walks from the job's employee to each of that employee's units and
                            // on to each unit's managers. The acting employee is skipped, so
                            // nobody is warned about a change they made.
                            Iterator unitIterator = 
                                jobEmployee.getUnit().iterator();
                            while ( unitIterator.hasNext() )
                            {
                                Unit unit = (Unit) unitIterator.next();
                                // get unit's managers
                                Iterator managerIterator =
                                    unit.getUnitManagers().iterator();
                                while ( managerIterator.hasNext() )
                                {
                                    Employee manager = (Employee) managerIterator.next();
                                    
                                    // add job to jobs already gathered for the manager
                                    if ( !getEmployee().equals( manager ))
                                    {
                                        List<Job> managerJobs =
                                            warnUnitManagersAboutExceededJobs.get(
                                                manager );
                                        if ( managerJobs == null )
                                        {
                                            managerJobs = new ArrayList<Job>();
                                            warnUnitManagersAboutExceededJobs.put(
                                                manager, managerJobs );
                                        }
                                        managerJobs.add( job );
                                    }
                                }
                            }
                        }
                        catch ( DataNotFoundException ex )
                        {
                            // If the job's employee or units cannot be loaded, the error is logged
                            // and the managers not yet reached for that job get nothing. Jobs
                            // already recorded in the map stay, and the loop continues with the
                            // next job.
                            application.log( ex );
                        }
                    }
                }

                // send every manager with her exceeded jobs a mail
                InternalMailServer internalMailServer = 
                    (InternalMailServer) Server.getServer().getComponentOfType(
                        InternalMailServer.class );
                Projectile projectile =
                    (Projectile) application.getComponentOfType(
                        Projectile.class );
                DirectoryService directoryService = 
                    (DirectoryService) application.getComponentOfType(
                        DirectoryService.class );

                // The captions are looked up once and shared by every manager's mail.
                String subject = 
                    application.getCaption( "Workflow", "Cleared estimated time of job has been exceeded" );
                String subTitle =
                    application.getCaption( "Workflow", "The cleared estimated time of following jobs has been exceeded" );
                
                // One mail is sent per manager collected above. An empty map sends nothing.
                Iterator iterator = warnUnitManagersAboutExceededJobs.keySet().iterator();
                while ( iterator.hasNext() )
                {
                    Employee manager = (Employee) iterator.next();
                    
                    // transform manager to document link
                    DocumentLink managerLink = new DocumentLink(
                        "Default",
                        "Employee",
                        new Value( manager.getId() ) );
                    // With access control off on this link, resolving the recipient does not
                    // depend on what the current user may read.
                    managerLink.setAccessControl( false );
                    
                    // get jobs
                    List warnJobList = warnUnitManagersAboutExceededJobs.get( manager );
                    
                    // send mail
                    MailEnvelope envelope = new SimpleMailEnvelope(
                        new EmployeeInternalMailRecipient( projectile ) );
                    
                    envelope.addRecipient(
                        new EmployeeInternalMailRecipient( application.getClientId(), directoryService, 
                        application.getAccessManager(), managerLink ) );

                    Mail mail = new SimpleMail(
                        application, envelope, subject, (byte) 1);
                    
                    // Collects one text block per job while each job's link is added as its own
                    // mail part. The summary text therefore becomes the last part, after all job
                    // links.
                    String subTitleAdd = "";
                    for ( int jobIndex = 0;
                        jobIndex < warnJobList.size();
                        jobIndex++ )
                    {
                        Job job = (Job) warnJobList.get( jobIndex );
                            
                        // transform job to document link
                        DocumentLink jobLink = new DocumentLink(
                            "Default",
                            "Job",
                            new Value( job.getId() ) );
                            
                        mail.addPart( new SimpleMailPart( new Value(
                            jobLink ) ) );
                        // Example: a cleared estimate of 32.0 with only a cleared begin date set
                        // adds the line "<caption>: 32.0" followed by the begin-date line. Date
                        // lines appear only for dates that are set.
                        subTitleAdd +=
                            "\n" + application.getCaption( "Document", "ClearedEstimatedTime" )
                            + ": " + job.getClearedEstimatedTime() + "\n";
                        if ( job.getClearedBeginDatePlanning() != null )
                        {
                            subTitleAdd +=
                                application.getCaption( "Document", "ClearedBeginDatePlanning" )
                                + ": " + new DateTime( job.getClearedBeginDatePlanning() ).getDateString() 
                                + "\n";
                        }
                        if ( job.getClearedEndDatePlanning() != null )
                        {
                            subTitleAdd +=
                                application.getCaption( "Document", "ClearedEndDatePlanning" )
                                + ": " + new DateTime( job.getClearedEndDatePlanning() ).getDateString()
                                + "\n";
                        }
                    }
                    mail.addPart( new SimpleMailPart( subTitle + subTitleAdd ) );
                    
                    MemoryLog log = new SimpleMemoryLog( application );
                    internalMailServer.send( mail, log );
                    // Send problems are gathered in the memory log and copied to the application
                    // log. Mailing then continues with the next manager.
                    if ( log.hasErrors() )
                    {
                        application.log( log.toString( application ) );
                    }
                }
            }
        }
        
        // 2. Set helper fields
        if ( projectDocument.hasValue( "ResourceClearance" ))
        {
            // The flag is set only when the field already has a value, so projects without the
            // field stay unchanged. This runs for any configured group, whether a workflow was
            // started or mails were sent.
            projectDocument.setValue( "ResourceClearance", true );
        }
        
    }
    
    
    
    /**
     * Acts only when the configured group resolves to PROJECT_MANAGERS. It then mails each
     * distinct project manager other than the acting employee. Each mail carries a link to the
     * project and an explanatory subtitle. An unknown group name leaves toInform null, and nothing
     * is sent.
     */
    private void triggerActionsDesignPhaseBegin(
        Document projectDocument )
    {
        MetaGroup toInform = null;
        try
        {
            toInform = MetaGroup.forName(
                config.getInformWhenReleasedToPlanning() );
        }
        catch ( ClassNotFoundException ex )
        {
            // most likely, no project managers configured for release to planning 
            // phase
        }
            
        // These components are looked up before the group is checked, so the lookups happen even
        // when no mail goes out.
        InternalMailServer internalMailServer = 
            (InternalMailServer) Server.getServer().getComponentOfType(
                InternalMailServer.class );
            
        DirectoryService directoryService = 
            (DirectoryService) application.getComponentOfType(
                DirectoryService.class );
            
        Projectile projectile =
            (Projectile) application.getComponentOfType(
                Projectile.class );
        
        // PROJECT_MANAGERS ?
        if ( toInform == MetaGroup.PROJECT_MANAGERS )
        {
            // yes, determine project managers
            List<Employee> managersToBeInformed =
                new ArrayList<Employee>();
            
            Project project = (Project) entityRealm.create( projectDocument );
            Iterator m = project.getProjectManagers().iterator();
            while ( m.hasNext() )
            {
                Employee manager = (Employee) m.next();
                // filter doublets
                if ( !manager.equals( getEmployee() )
                    && !managersToBeInformed.contains( manager ) )
                {
                    managersToBeInformed.add( manager );
                }
            }
            
            // send mail to project managers
            String subject = 
                application.getCaption( 
                    "Workflow", "Project has been released to be planned" );
            String subTitle = 
                application.getCaption(
                    "Workflow", "The project enclosed has entered the design phase" );

            for ( int i = 0; i < managersToBeInformed.size(); i++ )
            {
                // This local variable shadows the cached field only inside the loop. The field and
                // getEmployee() are unaffected.
                Employee employee = managersToBeInformed.get( i );
                            
                // transform employee to document link
                DocumentLink employeeLink = new DocumentLink(
                    "Default",
                    "Employee",
                    new Value( employee.getId() ) );
                employeeLink.setAccessControl( false );
                
                MailEnvelope envelope = new SimpleMailEnvelope(
                    new EmployeeInternalMailRecipient( projectile ) );
                
                envelope.addRecipient( 
                    new EmployeeInternalMailRecipient( application.getClientId(), 
                    directoryService, 
                    application.getAccessManager(), 
                    employeeLink ) );
                        
                Mail mail = new SimpleMail( application, envelope, subject, 
                    (byte) 1);
                        
                // add project to mail
                mail.addPart( new SimpleMailPart( 
                    new Value( new DocumentLink( projectDocument ) ) ) );
                mail.addPart( new SimpleMailPart( subTitle ) );
                        
                MemoryLog log = new SimpleMemoryLog( application );
                internalMailServer.send( mail, log );
                if ( log.hasErrors() )
                {
                    application.log( log.toString( application ) );
                }
            }
        }
    }
    
    
    
    /**
     * Wraps the status in a Value before comparing, because the configured collections hold Value
     * objects. Example: with active states {Value("2")}, isMetaState(ACTIVE, "2") is true. Any
     * meta status without a configured collection gives false.
     */
    public boolean isMetaState( ProjectMetaStatus metaStatus, String status )
    {
        return getStates( metaStatus ).contains( new Value( status ) );
    }
    
    
    
    /**
     * Returns the config's collection for PASSIVE, DESIGN, ACTIVE and CLOSED. Any other value,
     * including null, gets the immutable empty set.
     */
    public Collection getStates( ProjectMetaStatus metaStatus )
    {
        if ( metaStatus == ProjectMetaStatus.PASSIVE )
        {
            return config.getPassiveStates();
        }
        if ( metaStatus == ProjectMetaStatus.DESIGN )
        {
            return config.getDesignStates();
        }
        if ( metaStatus == ProjectMetaStatus.ACTIVE )
        {
            return config.getActiveStates();
        }
        if ( metaStatus == ProjectMetaStatus.CLOSED )
        {
            return config.getClosedStates();
        }
        
        return Collections.EMPTY_SET;
    }
    
    
    
    /**
     * Decides whether one transition fits the change. The source side passes if oldState is in
     * sourceStates or in one of the sourceMetaStates, or if both lists are empty. The target side
     * uses the same rule with newState. After that an optional condition must evaluate to TRUE.
     */
    public boolean isApplicable( 
        ProjectTransition transition, 
        String oldState, 
        String newState,
        Document projectDocument )
    {
        
        // source meta state
        boolean sourceMetaMatch = false;
        boolean sourceMetaEmpty = true;
        Collection sourceMetaStates = transition.getSourceMetaStates();
        // Unknown meta-state names are logged and skipped. They still make the list count as
        // non-empty, so a transition whose only source entries are invalid never matches.
        if ( sourceMetaStates.size() > 0 )
        {
            sourceMetaEmpty = false;
            Iterator i = sourceMetaStates.iterator();
            while ( i.hasNext() )
            {
                Value value = (Value) i.next();
                try
                {
                    ProjectMetaStatus metaStatus = ProjectMetaStatus.forName( 
                        value.stringValue() );
                    if ( getStates( metaStatus ).contains( new Value( oldState ) ) )
                    {
                        sourceMetaMatch = true;
                        break;
                    }
                }
                catch ( ClassNotFoundException ex )
                {
                    BsmLogger.logger.error(
                        "Invalid project meta state found: '" + value + "'", ex );
                }
            }
        }
        
        // source state
        boolean sourceEmpty = true;
        boolean sourceMatch = false;
        Collection sourceStates = transition.getSourceStates();
        // States are compared as Value objects, so oldState must equal a listed value exactly.
        // Example: sources {"1","2"} match old "2".
        if ( sourceStates.size() > 0 )
        {
            sourceEmpty = false;
            if ( sourceStates.contains( new Value( oldState ) ) )
            {
                sourceMatch = true;
            }
        }
        
        // available source?
        if ( !sourceMetaMatch && !sourceMatch
            && ( !sourceMetaEmpty || !sourceEmpty ) )
        {
            // Rejects the transition when at least one source list is configured but neither
            // matched. Example: sourceStates {"1"}, no meta states and old state "3" return false
            // here. With both lists empty, any old state passes.
            return false;
        }
        
        // target meta state
        boolean targetMetaMatch = false;
        boolean targetMetaEmpty = true;
        Collection targetMetaStates = transition.getTargetMetaStates();
        if ( targetMetaStates.size() > 0 )
        {
            targetMetaEmpty = false;
            Iterator i = targetMetaStates.iterator();
            while ( i.hasNext() )
            {
                Value value = (Value) i.next();
                try
                {
                    ProjectMetaStatus metaStatus = ProjectMetaStatus.forName(
                        value.stringValue() );
                    if ( getStates( metaStatus ).contains( new Value( newState ) ) )
                    {
                        targetMetaMatch = true;
                        break;
                    }
                }
                catch ( ClassNotFoundException ex )
                {
                    BsmLogger.logger.error( 
                        "Invalid project meta state found: '" + value + "'", ex );
                }
            }
        }
        
        // target state
        boolean targetEmpty = true;
        boolean targetMatch = false;
        Collection targetStates = transition.getTargetStates();
        if ( targetStates.size() > 0 )
        {
            targetEmpty = false;
            if ( targetStates.contains( new Value( newState ) ) )
            {
                targetMatch = true;
            }
        }
        
        // available target?
        if ( !targetMetaMatch && !targetMatch
            && ( !targetMetaEmpty || !targetEmpty ) )
        {
            // The same rule applies on the target side. Example: target meta states {ACTIVE} pass
            // a new state only if it is one of the configured active states.
            return false;
        }
        
        // condition met?
        try
        {
            // A missing condition config or a condition that cannot be found makes the transition
            // apply. Only an evaluation result of TRUE passes, and every other result rejects it.
            ConditionConfig conditionConfig = transition.getTransitionCondition();
            if ( conditionConfig == null )
            {
                // no condition
                return true;
            }
            Condition condition = conditionManager.get(
                application.getClientId(), conditionConfig.getName() );
            if ( condition == null )
            {
                // not found
                return true;
            }
            
            // The condition is evaluated against the project document in a fresh context; the
            // third argument is left null.
            ConditionContext context = new SimpleContext( application, projectDocument, null );
            if ( condition.evaluate( context ).getResult() == ConditionResult.TRUE )
            {
                // all right
                return true;
            }
            else
            {
                // not allowed
                return false;
            }
        }
        catch ( DataNotFoundException ex )
        {
            // should not happen
            application.log( ex );
            // A DataNotFoundException while fetching or evaluating the condition is logged and
            // treated as applicable.
            return true;
        }
        
    }
    
    
    
    /**
     * Returns every applicable transition in config order. The list is empty when none fits.
     */
    public Collection findTransitions( 
        String oldState, String newState, Document projectDocument )
    {
        List<ProjectTransition> result = new ArrayList<ProjectTransition>();
        Iterator i = config.getTransitions().iterator();
        while ( i.hasNext() )
        {
            ProjectTransition transition = (ProjectTransition) i.next();
            if ( isApplicable( transition, oldState, newState, projectDocument ) )
            {
                result.add( transition );
            }
        }
        return result;
    }
    
    
    
    /**
     * Builds a localized message from the project's display name and the captions of both states.
     * It resolves the transition's notification groups and sends the notifications. If the
     * transition asks for it, it also writes an event-log entry. A notification failure is logged
     * and does not stop the logging step.
     */
    public void confirmTransition(
        ProjectTransition transition, Document projectDocument,
        String oldState, String newState )
    {
        // notifications
        String projectName = projectDocument.getDisplayName( false );
        String oldStatusName = application.getCaption( "Value.Active", oldState );
        String newStatusName = application.getCaption( "Value.Active", newState );
        String message = 
            new LocalizedString( 
                "ProjectWorkflow",
                "Status for project $0 has changed from $1 to $2",
                projectName, oldStatusName, newStatusName ).toString( application );
        SimpleExecutionContext executionContext = new SimpleExecutionContext();
        executionContext.setContextItem( projectDocument );
        
        Voters voterResolver = (Voters) application.getComponentOfType( Voters.class );
            
        List<WorkflowGroup> notifications = new ArrayList<WorkflowGroup>();
        WorkflowConfigRealm workflowConfigRealm =
            (WorkflowConfigRealm) application.getComponentOfType( WorkflowConfigRealm.class );
        Iterator i = transition.getNotifications().iterator();
        while ( i.hasNext() )
        {
            Value value = (Value) i.next();
            // Each notification entry is a document link whose first key is used to look up a
            // workflow group. The lookup result is added to the list as returned.
            WorkflowGroup group = (WorkflowGroup) 
                workflowConfigRealm.find( WorkflowConfigRealmType.WORKFLOW_GROUP, 
                    value.documentLinkValue().getKey( 0 ) );
            notifications.add( group );
        }

        try
        {
            BallotsAndMail.sendNotifications( 
                application, notifications, message, null, null, voterResolver,
                application.getUser(), executionContext );
        }
        catch ( Exception ex )
        {
            BsmLogger.logger.error( "Cannot notify on project state change", ex );
        }
        
        // log
        if ( transition.getLogTransition() )
        {
            EventLog eventLog = (EventLog) application.getComponentOfType( EventLog.class );
            User user = application.getUser();
            // The event type is the raw new state. The description uses captions, for example
            // "Planned -> Active".
            String type = newState;
            String name = application.getCaption( "Document", "ProjectTransition" );
            String description = oldStatusName + " -> " + newStatusName;
            String description2 = null;
            String description3 = null;
            eventLog.log( user, user.getDescription(), type, name, description, description2,
                description3, new DocumentLink( projectDocument ), projectDocument.getAccessRights() );
        }
    }
    
    
    
    /**
     * Confirms every applicable transition in config order. Each one sends its own notifications
     * and log entry.
     */
    public void confirmTransition( 
        Document projectDocument,
        String oldState, String newState )
    {
        Iterator i = findTransitions( oldState, newState, projectDocument ).iterator();
        while ( i.hasNext() )
        {
            ProjectTransition transition = (ProjectTransition) i.next();
            confirmTransition( transition, projectDocument, oldState, newState );
        }
    }
    
    
    
    /**
     * Checks the project, then all of its subprojects recursively, then its chain of parents
     * through ParentProject. Every related project is checked against the same oldState and
     * newState. The first applicable transition that is not allowed throws an ApplicationException
     * carrying its deny reason. A parent that cannot be loaded is logged and stops the climb
     * without a veto.
     */
    public void allowStateChange(
        Document projectDocument,
        String oldState, String newState 
    )
    throws ApplicationException
    {
        // check for denial finds
        allowStateChangeSingle( projectDocument, oldState, newState );
        
        // also the subprojects must be checked for allowance or transition
        allowStateChangeSubs( projectDocument, oldState, newState );

        // also the parent projects must be checked for allowance or transition
        try
        {
            Document parentProject = getParent( projectDocument );
            while ( parentProject != null )
            {
                allowStateChangeSingle( parentProject, oldState, newState );
                parentProject = getParent( parentProject );
            }
        }
        catch ( DataNotFoundException ex )
        {
            application.log( ex, "Cannot load parent project" );
        }
        catch ( AccessException ex )
        {
            application.log( ex, "Cannot load parent project" );
        }
        
    }
    
    
    
    /**
     * Recurses depth-first through the subprojects: each one is checked before its own
     * subprojects. Subprojects that cannot be loaded are left out by getSubProjects and are
     * therefore never checked.
     */
    private void allowStateChangeSubs(
        Document projectDocument,
        String oldState, String newState 
    )
    throws ApplicationException
    {
        Iterator<Document> i = getSubProjects( projectDocument ).iterator();
        while ( i.hasNext() )
        {
            Document subProject = i.next();
            allowStateChangeSingle( subProject, oldState, newState );
            allowStateChangeSubs( subProject, oldState, newState );
        }
    }
    
    
    
    /**
     * Goes through all configured transitions in order and throws on the first applicable one
     * whose getTransitionAllowed() is false. If none applies, the change is allowed.
     */
    private void allowStateChangeSingle(
        Document projectDocument,
        String oldState, String newState 
    )
    throws ApplicationException
    {
        Iterator i = config.getTransitions().iterator();
        while ( i.hasNext() )
        {
            ProjectTransition transition = (ProjectTransition) i.next();
            if ( isApplicable( transition, oldState, newState, projectDocument ) )
            {
                if ( ! transition.getTransitionAllowed() )
                {
                    throw new ApplicationException( 
                        new LocalizedString( "ProjectWorkflow", transition.getDenyReason() ) );
                }
            }
        }
    }
    
    
    
    /**
     * Returns null when no ParentProject link is set, which ends the climb in allowStateChange.
     * The parent is loaded with access control turned off on the link.
     */
    private Document getParent( Document projectDocument )
    throws DataNotFoundException, AccessException
    {
        DocumentLink parentLink = projectDocument.documentLinkValue( "ParentProject" );
        if ( parentLink != null )
        {
            parentLink.setAccessControl( false );
            return application.getDocument( parentLink );
        }
        else
        {
            return null;
        }
    }



    /**
     * Loads each linked subproject with access control off on the link. Any exception while
     * loading drops that subproject silently, so the result can be shorter than the link list.
     */
    private Collection<Document> getSubProjects( Document projectDocument )
    {
        List<Document> result = new ArrayList<Document>();
        ValueList subProjectLinks =
            projectDocument.collectionValue( "Subprojects" );
        Iterator i = subProjectLinks.iterator();
        while ( i.hasNext() )
        {
            DocumentLink subLink = ((Value) i.next()).documentLinkValue();
            subLink.setAccessControl( false );
            try
            {
                result.add( application.getDocument( subLink ) );
            }
            catch ( Exception ex )
            {
                // sub projects that cannot be loaded are skipped
            }
        }
        
        return result;
    }

    
    
}
