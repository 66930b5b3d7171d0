/*
 * Shared base for the absence-application workflows. It defines the ballot fields, an extra action
 * that reports holiday balances, and the life cycle that records an absence request and later
 * approves or denies it. start builds the argument map, including an optional comment and voting
 * values, switches to an application for the employee's own user when that user differs from the
 * caller, and picks the past or regular workflow config. At step 1, initActions persists the
 * transient values under fixed keys and calls applyForAbsence. approvalActions, rejectionActions
 * and performExtraAction read those keys back, so they depend on step 1 having stored them.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.components.impl.ApplicationFactory;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.StringUtils;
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
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.osworkflow.function.AbstractProjectileFunction;
import de.norvovex.workflow.util.Voters;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractAbsenceApplication extends AbstractWorkflowClass implements ProjectileWorkflowStandards {

   /**
    * Name of the extra action registered in the constructor. performExtraAction reacts only to an
    * action with this name.
    */
   private final static String REMAINING_HOLIDAY = "RemainingHoliday";

   public AbstractAbsenceApplication( Application application ) {

      super( (Voters) application.getComponentOfType( Voters.class ) );

      // Adds the remaining-holiday action, captioned from the Holiday bundle, to extraActions,
      // which getActions returns.
      extraActions.add( new Action( REMAINING_HOLIDAY, new LocalizedString( "Holiday", "Rest Holidays" ), null,
            true, true, null, null, null, null, null, null, (byte) 5 ) );

      // Create a document filed view for the employee
      SimpleDocumentField docField = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
      // The four base fields wrap Default template fields with Enabled set to false and appear in
      // the ballot view and in both messages. Their keys are the ones initActions persists and the
      // message pattern refers to.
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

      docField = new SimpleDocumentField( application.getTemplate( "Default", "WorkingTime" ).getField( "Presence" ) );
      docField.getPropertiesMap().put( "Enabled", new Value( false ) );
      field = new SimpleWorkflowField( "absenceType", docField );
      field.setShowInBallotView( true );
      field.setShowInShortMessage( true );
      field.setShowInLongMessage( true );
      workflowProperties.addField( field );

      // Each flag records whether the WorkflowVoting template has one of the three voting fields.
      // The fields are added only when all three are present, never a subset.
      boolean EF1 = false;
      boolean EF2 = false;
      boolean EF3 = false;
      DocumentTemplate workflowVoting =
            application.getTemplate( "WorkflowConfig", "WorkflowVoting" );

      if ( workflowVoting.hasValue( "VotedAs" ) ) {
         EF1 = true;
      }

      if ( workflowVoting.hasValue( "DateAt" ) ) {
         EF2 = true;
      }

      if ( workflowVoting.hasValue( "DeputyVoter" ) ) {
         EF3 = true;
      }

      // The extra voting fields are only shown if the voting template has all of them
      if ( EF1 && EF2 && EF3 ) {

         // Create a document field view for "voted as"
         docField = new SimpleDocumentField( application.getTemplate( "WorkflowConfig", "WorkflowVoting" ).getField( "VotedAs" ) );
         docField.getPropertiesMap().put( "Enabled", new Value( false ) );
         // The voting fields use the keys EF1 to EF3, the same keys that start and initActions
         // use. They appear in the ballot view and the long message but not in the short message.
         field = new SimpleWorkflowField( "EF1", docField );
         field.setShowInBallotView( true );
         field.setShowInShortMessage( false );
         field.setShowInLongMessage( true );
         workflowProperties.addField( field );

         // Create a document field view for the voting date
         docField = new SimpleDocumentField( application.getTemplate( "WorkflowConfig", "WorkflowVoting" ).getField( "DateAt" ) );
         docField.getPropertiesMap().put( "Enabled", new Value( false ) );
         field = new SimpleWorkflowField( "EF2", docField );
         field.setShowInBallotView( true );
         field.setShowInShortMessage( false );
         field.setShowInLongMessage( true );
         workflowProperties.addField( field );

         // Create a document field view for the deputy voter
         docField = new SimpleDocumentField( application.getTemplate( "WorkflowConfig", "WorkflowVoting" ).getField( "DeputyVoter" ) );
         docField.getPropertiesMap().put( "Enabled", new Value( false ) );
         field = new SimpleWorkflowField( "EF3", docField );
         field.setShowInBallotView( true );
         field.setShowInShortMessage( false );
         field.setShowInLongMessage( true );
         workflowProperties.addField( field );

      }

      // The $ names in this pattern match the field keys registered above. The From and To words
      // are localized captions fetched once here, giving "$employeeLink, $absenceType <From>
      // $startDate <To> $endDate" before substitution.
      setMessagePattern(
            "$employeeLink, $absenceType " + application.getCaption( "Application", "From" )
                  + " $startDate "
                  + application.getCaption( "Application", "To" )
                  + " $endDate" );

   }

   /**
    * Returns the shared extraActions list, which the constructor has extended with the
    * remaining-holiday action.
    */
   public List getActions() {
      return extraActions;
   }

   /**
    * Shows the initiator's remaining holiday and the holiday days applied for in the calendar year
    * of the request's start date. Any other action name does nothing.
    */
   public void performExtraAction( Action action, Ballot ballot, ContextData contextData ) {
      if ( action.getName().equals( REMAINING_HOLIDAY ) ) {
         try {
            Date start = contextData.unpersist( "startDate" ).dateTimeValue().getTime();
            DateTime dateTime = new DateTime( start );
            Application application = contextData.getApplication();
            Employee employee = AbstractProjectileFunction.getEmployee( contextData.getInitiator(), contextData );

            // The displayed balance is rawRemaining minus taken, both evaluated at the start date.
            // For example, 30 and 12.5 give 17.5 days.
            double rawRemaining = employee.calculateRemainingHoliday( dateTime, false, false );
            double taken = AbsenceApplicationView.findRemainingVacation( dateTime, employee, false );

            double appliedForHoliday = 0;

            // Planned hours per day are looked up through the application's ComputationCache.
            ComputationCache computationCache = ComputationCache.getInstance( application );
            // year becomes 1 January of the start date's year and nextYear one year later, which
            // bounds the day loop below.
            DateTime year = new DateTime( dateTime );
            year.set( Calendar.DAY_OF_MONTH, 1 );
            year.set( Calendar.MONTH, Calendar.JANUARY );
            year.setMidnight( false );
            DateTime nextYear = new DateTime( year );
            nextYear.add( Calendar.YEAR, 1 );

            // Preload absences
            DateList dateList = employee.findAbsences( year.getTime(), nextYear.getTime(), WorkingTimeType.APPLIED_FOR_HOLIDAY );

            // Walks from year toward nextYear one day per step. The absences were loaded in one
            // query above, so each day costs only a list lookup.
            for ( Iterator iter = DateUtils.iterator( year.getTime(), nextYear.getTime(), Calendar.DAY_OF_MONTH, 1 ); iter.hasNext(); ) {
               Date current = (Date) iter.next();

               double hours = 8;
               // The planned hours only matter for absences that are neither full-day nor
               // half-day.
               hours = employee.findPlannedWorkingTime( current, computationCache );

               // A day without an applied-for-holiday entry adds nothing to the total.
               WorkingTime absence = (WorkingTime) dateList.get( current );
               if ( absence != null ) {
                  double factor = 0;
                  // Full days count as 1 and half days as 0.5, whatever the planned hours.
                  if ( absence.getMode() == WorkingTimeMode.FULL_DAY ) {
                     factor = 1;
                  } else if ( absence.getMode() == WorkingTimeMode.HALF_DAY ) {
                     factor = .5;
                  } else {
                     // Other absences count as a share of the planned day, so 3 hours on a 6-hour
                     // day is 0.5. A day with 0 planned hours is treated as 8 hours, so 4 hours
                     // then counts as 0.5 instead of dividing by zero.
                     factor = absence.getDuration() / ( hours == 0 ? 8 : hours );
                  }
                  appliedForHoliday += factor;

               }
            }

            // Both figures are printed with precision 2 and a localized days caption, each on its
            // own line, in one message.
            String message = application.getCaption( "Holiday", "Rest Holidays" ) +
                  ": " +
                  StringUtils.printPrecision( rawRemaining - taken, 2 ) +
                  " " +
                  application.getCaption( "System", "DAYS" ) +
                  "\n\n";
            message += application.getCaption( "Holiday", "Applied-for Holidays" ) +
                  ": " +
                  StringUtils.printPrecision( appliedForHoliday, 2 ) +
                  " " +
                  application.getCaption( "System", "DAYS" ) +
                  "\n";

            application.showMessage( message );

         } catch ( Exception e ) {
            // Failures are only logged, and the user then gets no message at all.
            BsmLogger.logger.error( "Error while calculating remaining holiday", e );
         }
      }
   }

   public WorkflowProperties getWorkflowProperties() {
      return workflowProperties;
   }

   /**
    * Only step 1 acts. It stores the request under fixed keys for the later steps and then
    * registers the absence with the employee.
    */
   public void initActions( ContextData contextData, int step )
         throws WorkflowException {
      if ( step == 1 ) {
         try {

            // TODO: hard coded step
            Application application = contextData.getApplication();
            // The employee comes from the calling user here, while the later steps resolve it from
            // the initiator.
            Employee employee = AbstractProjectileFunction.getEmployee( contextData.getContext().getCallingUser(), contextData );
            Date start = (Date) contextData.getTransientVars().get( "startDate" );
            Date end = (Date) contextData.getTransientVars().get( "endDate" );
            WorkingTimeType absenceType =
                  (WorkingTimeType) contextData.getTransientVars().get( "absenceType" );

            // The employee is persisted as a link to its Employee document by id, under the key
            // that getRelatedDocumentFieldName returns.
            contextData.persist( "employeeLink", new Value(
                  new DocumentLink( ".", "Default", "Employee", new Value( employee.getId() ) ) ) );
            // Dates are stored as DateTime values, so later steps can read them through
            // dateTimeValue(). The type is stored by name for WorkingTimeType.forName.
            contextData.persist( "startDate", new Value( new DateTime( start ), (byte) 4 ) );
            contextData.persist( "endDate", new Value( new DateTime( end ), (byte) 4 ) );
            contextData.persist( "absenceType", new Value( absenceType.getName() ) );

            // The voting values are optional, because start passes each one only when it is
            // non-null, so each is persisted only if present. A value of another type fails its
            // cast, and the catch below reports it.
            String EF1 = (String) contextData.getTransientVars().get( "EF1" );
            Date EF2 = (Date) contextData.getTransientVars().get( "EF2" );
            String EF3 = (String) contextData.getTransientVars().get( "EF3" );

            if ( EF1 != null ) contextData.persist( "EF1", new Value( EF1, (byte) 0 ) );
            if ( EF2 != null ) contextData.persist( "EF2", new Value( new DateTime( EF2 ), (byte) 4 ) );
            if ( EF3 != null ) contextData.persist( "EF3", new Value( EF3, (byte) 0 ) );

            EntityFactory entityFactory = new DocumentEntityFactory(
                  application.getDefaultDatastore() );
            // applyForAbsence receives the Date and WorkingTimeType objects from the transient
            // vars, not the persisted Values.
            employee.applyForAbsence( start, end, entityFactory, absenceType );

         } catch ( Exception e ) {
            // Any exception, including a NullPointerException from a null employee or absence
            // type, is rethrown as a WorkflowException with its cause.
            throw new WorkflowException( "Error applying for holiday", e );
         }
      }
   }

   /**
    * Reads back the values persisted at step 1, resolves the employee from the initiator and
    * approves the absence. It relies on initActions having run.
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

         employee.approveAbsence( start, end, entityFactory, absenceType );

      } catch ( Exception e ) {
         throw new WorkflowException( "Error approving absence", e );
      }
   }

   /**
    * Uses the same inputs as approvalActions but calls denyAbsence.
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

         employee.denyAbsence( start, end, entityFactory, absenceType );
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
    * Starts an absence application for the given employee. Optional values go into the argument
    * map only when they are non-null. A null employee, or no directory user for it, keeps the
    * caller's application, and a user other than the caller gets a new application. The employee
    * must be an EmployeeDocument, or the cast throws ClassCastException.
    */
   public static void start(
         ServletApplication application, Date start, Date end, Employee employee,
         WorkingTimeType absenceType, String comment, String EF1, Date EF2, String EF3,
         boolean past ) {

      Map args = new HashMap();
      args.put( "startDate", start );
      args.put( "endDate", end );
      args.put( "absenceType", absenceType );

      // The comment is passed under init_comment, a key that no method in this class reads.
      if ( comment != null ) args.put( "init_comment", comment );
      if ( EF1 != null ) args.put( "EF1", EF1 );
      if ( EF2 != null ) args.put( "EF2", EF2 );
      if ( EF3 != null ) args.put( "EF3", EF3 );

      Application workflowApplication = application;
      User workflowUser = null;
      if ( employee != null ) {

         DirectoryService directoryService = (DirectoryService) application.getComponentOfType( DirectoryService.class );

         workflowUser = directoryService.getUser( application.getClientId(), ( (EmployeeDocument) employee).getDocument() );
         if ( workflowUser != null ) {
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
      WorkflowConfig workflowConfig = null;

      // past only decides which of the two workflow configs is looked up by its constant name. The
      // rest of the start is the same.
      if ( past ) {

         workflowConfig = (WorkflowConfig)
               workflowConfigRealm.find( WorkflowConfigRealmType.WORKFLOW_CONFIG,
                     ProjectileWorkflow.ABSENCE_APPLICATION_PAST.getName() );

      } else {

         workflowConfig = (WorkflowConfig)
               workflowConfigRealm.find( WorkflowConfigRealmType.WORKFLOW_CONFIG,
                     ProjectileWorkflow.ABSENCE_APPLICATION.getName() );

      }

      // The workflow is started with workflowApplication, which runs as the employee's user when
      // that user differs from the caller.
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
