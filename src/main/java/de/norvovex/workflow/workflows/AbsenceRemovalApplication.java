/*
 * Runs the workflow that withdraws an absence. start collects the dates and absence type into an
 * argument map and launches the ABSENCE_REMOVAL_APPLICATION config, under the employee's own user
 * when that user differs from the caller. At step 1, initActions reads those values from the
 * transient vars, persists them and calls applyForAbsenceRemoval. approvalActions and
 * rejectionActions later unpersist the same values and call approveAbsenceRemoval or
 * denyAbsenceRemoval. The keys employeeLink, startDate, endDate and absenceType tie these steps
 * together, and the constructor registers its fields under the same names.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.ApplicationFactory;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.WorkflowStarting;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.osworkflow.function.AbstractProjectileFunction;
import de.norvovex.workflow.util.Voters;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbsenceRemovalApplication extends AbstractWorkflowClass implements ProjectileWorkflowStandards {

   public AbsenceRemovalApplication( Application application ) {

      // The superclass gets the application's Voters component. Here the application is only used
      // to look up that component and the field templates.
      super( (Voters) application.getComponentOfType( Voters.class ) );

      // Each field wraps a template field with its Enabled property set to false. It is shown in
      // the ballot view and in both the short and long messages.
      SimpleDocumentField docField = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
      docField.getPropertiesMap().put( "Enabled", new Value( false ) );
      SimpleWorkflowField field = new SimpleWorkflowField( "employeeLink", docField );
      field.setShowInBallotView( true );
      field.setShowInShortMessage( true );
      field.setShowInLongMessage( true );
      workflowProperties.addField( field );

      // Create a document filed view for the start date
      docField = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "BeginDatePlanning" ) );
      docField.getPropertiesMap().put( "Enabled", new Value( false ) );
      docField.setCaption( new LocalizedString( "Document", "Start" ) );
      field = new SimpleWorkflowField( "startDate", docField );
      field.setShowInBallotView( true );
      field.setShowInShortMessage( true );
      field.setShowInLongMessage( true );
      workflowProperties.addField( field );

      // ... and now for the end date
      docField = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "EndDatePlanning" ) );
      docField.setCaption( new LocalizedString( "Document", "End" ) );
      docField.getPropertiesMap().put( "Enabled", new Value( false ) );
      field = new SimpleWorkflowField( "endDate", docField );
      field.setShowInBallotView( true );
      field.setShowInShortMessage( true );
      field.setShowInLongMessage( true );
      workflowProperties.addField( field );

      // The absence type uses the Presence field of the WorkingTime template, not a Job field.
      // This matches the WorkingTimeType that initActions stores by name.
      docField = new SimpleDocumentField( application.getTemplate( "Default", "WorkingTime" ).getField( "Presence" ) );
      docField.getPropertiesMap().put( "Enabled", new Value( false ) );
      field = new SimpleWorkflowField( "absenceType", docField );
      field.setShowInBallotView( true );
      field.setShowInShortMessage( true );
      field.setShowInLongMessage( true );
      workflowProperties.addField( field );

   }

   /**
    * This class adds nothing to extraActions, so the list holds only what the superclass supplies.
    */
   public List getActions() {
      return extraActions;
   }

   /**
    * No extra action is handled here, and any action passed in is ignored.
    */
   public void performExtraAction( Action action, Ballot ballot, ContextData contextData ) {
   }

   public WorkflowProperties getWorkflowProperties() {
      return workflowProperties;
   }

   /**
    * Only step 1 acts. Every other step returns without touching the context data.
    */
   public void initActions( ContextData contextData, int step )
         throws WorkflowException {
      if ( step == 1 ) {
         try {

            // TODO: hard coded step
            Application application = contextData.getApplication();
            // At step 1 the employee comes from the calling user. The approval and rejection paths
            // resolve it from the workflow initiator instead.
            Employee employee = AbstractProjectileFunction.getEmployee( contextData.getContext().getCallingUser(), contextData );
            // These transient vars carry the values start put into its argument map under the same
            // keys.
            Date start = (Date) contextData.getTransientVars().get( "startDate" );
            Date end = (Date) contextData.getTransientVars().get( "endDate" );
            WorkingTimeType absenceType = (WorkingTimeType) contextData.getTransientVars().get( "absenceType" );

            // The employee is stored as a link to its Employee document by id, under the key that
            // getRelatedDocumentFieldName returns.
            contextData.persist( "employeeLink", new Value( new DocumentLink( "Default", "Employee", new Value( employee.getId() ) ) ) );
            // Both dates are stored as DateTime values, so approvalActions and rejectionActions
            // can read them back through dateTimeValue().
            contextData.persist( "startDate", new Value( new DateTime( start ), (byte) 4 ) );
            contextData.persist( "endDate", new Value( new DateTime( end ), (byte) 4 ) );
            // Only the type's name is stored, and WorkingTimeType.forName rebuilds it later. A
            // null absenceType fails here with a NullPointerException, which the catch turns into
            // a WorkflowException.
            contextData.persist( "absenceType", new Value( absenceType.getName() ) );

            EntityFactory entityFactory = new DocumentEntityFactory(
                  application.getDefaultDatastore() );
            employee.applyForAbsenceRemoval( start, end, entityFactory, absenceType );

         } catch ( Exception e ) {
            // Any exception from the lookup, the persist calls or the removal request reaches the
            // workflow engine as a WorkflowException with the cause attached.
            throw new WorkflowException( "Error applying for holiday", e );
         }
      }
   }

   /**
    * Rebuilds start, end and type from the values persisted at step 1, so it relies on initActions
    * having run first.
    */
   public void approvalActions( ContextData contextData ) throws WorkflowException {
      try {

         Application application = contextData.getApplication();
         EntityFactory entityFactory = new DocumentEntityFactory(
               application.getDefaultDatastore() );

         Date start = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
         Date end = contextData.unpersist( "endDate" ).dateTimeValue().getTime();
         WorkingTimeType absenceType =
               WorkingTimeType.forName( contextData.unpersist( "absenceType" ).stringValue() );
         Employee employee =
               AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );

         employee.approveAbsenceRemoval( start, end, entityFactory, absenceType );

      } catch ( Exception e ) {
         throw new WorkflowException( "Error approving absence", e );
      }
   }

   /**
    * Works like approvalActions, with the same persisted inputs, but calls denyAbsenceRemoval.
    */
   public void rejectionActions( ContextData contextData )
         throws WorkflowException {
      try {
         Application application = contextData.getApplication();
         EntityFactory entityFactory = new DocumentEntityFactory(
               application.getDefaultDatastore() );

         Date start = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
         Date end = contextData.unpersist( "endDate" ).dateTimeValue().getTime();
         WorkingTimeType absenceType =
               WorkingTimeType.forName( contextData.unpersist( "absenceType" ).stringValue() );
         Employee employee =
               AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );

         employee.denyAbsenceRemoval( start, end, entityFactory, absenceType );
      } catch ( Exception e ) {
         throw new WorkflowException( "Error approving absence", e );
      }
   }

   /**
    * Reports false for every application and argument map.
    */
   public boolean hasStarted( Application application, Map argsMap ) {
      return false;
   }


   /**
    * Starts the removal workflow. If the employee maps to a directory user other than the current
    * one, the workflow is started in an application created for that user. A null employee,
    * or no matching user, keeps the caller's application. The employee must be an
    * EmployeeDocument, or the cast throws ClassCastException.
    */
   public static void start( ServletApplication application, Date start,
         Date end, Employee employee, WorkingTimeType absenceType ) {

      // These keys match the transient vars that initActions reads at step 1. The raw Date and
      // WorkingTimeType objects are passed, and initActions converts them into stored values.
      Map args = new HashMap();
      args.put( "startDate", start );
      args.put( "endDate", end );
      args.put( "absenceType", absenceType );

      Application workflowApplication = application;
      User workflowUser = null;
      if ( employee != null ) {

         DirectoryService directoryService = (DirectoryService) application.getComponentOfType( DirectoryService.class );

         workflowUser = directoryService.getUser( application.getClientId(), ( (EmployeeDocument) employee ).getDocument() );
         if ( workflowUser != null ) {
            // A new application is created only when the employee's user differs from the current
            // one. Otherwise the caller's application is reused.
            if ( !workflowUser.equals( application.getUser() ) ) {
               ApplicationFactory applicationFactory =
                     (ApplicationFactory) application.getComponentOfType( ApplicationFactory.class );
               workflowApplication = applicationFactory.create( workflowUser );
            }
         }
      }

      WorkflowStarting workflowStarting =
            (WorkflowStarting) workflowApplication.getComponentOfType( WorkflowStarting.class );
      WorkflowConfigRealm workflowConfigRealm =
            (WorkflowConfigRealm) workflowApplication.getComponentOfType( WorkflowConfigRealm.class );
      // The config is looked up, by the removal workflow's constant name, in the realm of
      // whichever application will start the workflow.
      WorkflowConfig workflowConfig = (WorkflowConfig)
            workflowConfigRealm.find( WorkflowConfigRealmType.WORKFLOW_CONFIG,
                  ProjectileWorkflow.ABSENCE_REMOVAL_APPLICATION.getName() );

      // Both the component lookup and startWorkflow use workflowApplication.
      workflowStarting.startWorkflow( (ServletApplication) workflowApplication, workflowConfig, args );

   }

   /**
    * Names the persisted key that holds the employee document link, the same key initActions
    * writes.
    */
   protected String getRelatedDocumentFieldName() {
      return "employeeLink";
   }

}
