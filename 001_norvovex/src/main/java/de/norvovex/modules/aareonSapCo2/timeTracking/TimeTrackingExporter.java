/*
 * Exports time tracking in two steps through a message queue instead of a direct query. queue
 * splits a TimeTracking into its TimeBits and passes each one to the inherited queue;
 * createMessage turns a bit and its event into the message form of a TimeTrackingRecord. Later,
 * export rebuilds a record from each message with the EntityFinder. The record must pass the
 * project checks in isJobExportable and the employee and contract checks in isExportable, and only
 * then is one line printed. Output is appended, since getAppend returns true.
 */
package de.norvovex.modules.aareonSapCo2.timeTracking;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.message.MappedStringsMessage;
import com.infodesire.v20.message.Message;
import com.infodesire.v20.message.MessageQueue;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Config;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Event;
import de.norvovex.modules.aareonSapCo2.AbstractExporter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.TimeTracking;

import java.io.PrintWriter;
import java.util.Date;

public class TimeTrackingExporter extends AbstractExporter
{
   /**
    * Returned by getMessageQueue, so the base class queues and reads messages through it.
    */
   private MessageQueue messageQueue;
   /**
    * Used by export to resolve the job ID stored in each message back into a Job.
    */
   private EntityFinder entityFinder;
   /**
    * Supplies the collection of employee states whose time bits are filtered out.
    */
   private AareonSapCo2Config aareonSapCo2Config;


   public TimeTrackingExporter( MessageQueue messageQueue,
                                EntityFinder entityFinder,
                                AareonSapCo2Config aareonSapCo2Config )
   {
      this.messageQueue = messageQueue;
      this.entityFinder = entityFinder;
      this.aareonSapCo2Config = aareonSapCo2Config;
   }


   /**
    * The entity must be a TimeTracking, or the cast throws ClassCastException. A tracking with no
    * periods queues nothing.
    */
   public synchronized void queue( Entity entity, AareonSapCo2Event event )
   {
      // A time tracking export creates one line in the export file
      // for each time bit, so we queue all time bits in the given time tracking.

      TimeTracking timeTracking = (TimeTracking) entity;
      EntityList timeBits = timeTracking.getPeriods();
      for( int p=0; p < timeBits.size(); p++ )
      {
         TimeBit timeBit = (TimeBit) timeBits.get( p );
         super.queue( timeBit, event );
      }
   }



   /**
    * Expects a TimeBit, which is what queue passes on for each period.
    */
   public Message createMessage( Entity entity, AareonSapCo2Event event )
   {
      return new TimeTrackingRecord( (TimeBit) entity, event ).createMessage();
   }



   /**
    * The checks run in this order: job and project, employee state, contract valid on the booking
    * date, the contract's cost center, the contract's SAP effort type. The first failure logs at
    * debug level and returns false. TimeTrackingRecord.format dereferences the contract and its
    * cost center without null checks, so it must only run after this method returns true.
    */
   private boolean isExportable( String timeTrackingId,
                                 Job job,
                                 Date date )
   {
      if ( ! isJobExportable( job ) )
      {
         return false;
      }

      Employee employee = job.getEmployee();

      Collection nonExportableEmployeeStates =
         aareonSapCo2Config.getNonExportableEmployeeStates();
      // A null collection means no employee state is excluded.
      if ( nonExportableEmployeeStates != null )
      {
         // The status is wrapped with Value.create so it can be compared against the collection's
         // entries.
         if ( nonExportableEmployeeStates.contains( Value.create( employee.getStatus() ) ) )
         {
            getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                               "' : non expoartable employee state '" +
                               employee.getStatus() + "' for employeee "  + employee.getId() );
            return false;
         }
      }

      // Uses the contract valid on the booking date, not on the day of export.
      EmployeeContract contract = employee.getContract( date );
      if ( contract == null )
      {
         getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                            "' : no valid employee contract for Employee '" +
                            employee.getId() + "' and '" + new DateTime( date ).getDateTimeString() + "'" );
         return false;
      }

      if ( contract.getCostCenter() == null )
      {
         getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                            "' : employee contract has no cost center." );
         return false;
      }

      if ( contract.getSapEffortType() == null )
      {
         getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                            "' : employee contract has no SAP effort type." );
         return false;
      }

      return true;
   }


   /**
    * A job passes when it has a project, the project is not external, and at least one of the
    * order numbers 0010 or 0050 is found. Protected, so a subclass can change the project rules.
    */
   protected boolean isJobExportable( Job job )
   {
      Project project = job.getProject();
      if ( project == null )
      {
         getLogger().debug( "Export filter job '" + job.getId() + "' : no project" );
         return false;
      }

      //
      // Check for external project
      //
      if ( project.getExternal() )
      {
         getLogger().debug( "Export filter job '" + job.getId() + "' : external project" );
         return false;
      }

      //
      // Check for SAP order numbers 0010, 0050
      //
      if ( project.findSapOrderNo0010() == null &&
           project.findSapOrderNo0050() == null  )
      {
         getLogger().debug( "Export filter job '" + job.getId() + "' : no SAP order number 0010 or 0050" );
         return false;
      }

      return true;
   }


   public boolean getAppend()
   {
      return true;
   }



   public boolean getMultipleFiles()
   {
      return true;
   }



   /**
    * Returns true when a line was written, or when the job no longer exists. Returns false when
    * the record was filtered out or loading the message failed; such failures are logged and not
    * rethrown.
    */
   public boolean export( Message message, PrintWriter out )
   {
      boolean exported = false;

      try
      {
         TimeTrackingRecord record = new TimeTrackingRecord( message, entityFinder );
         Job job = record.getJob();
         // The finder found no job for the stored JobId. This is checked before the filters,
         // because isJobExportable would dereference the null job.
         if ( job == null )
         {
            getLogger().debug( "Ignoring deleted job: " +
                               new MappedStringsMessage( message ).getStrings().get( "JobId" ) );
            return true;
         }

         if ( isExportable( record.getTimeTrackingId(), record.getJob(), record.getDate() ) )
         {
            out.println( record.format() );
            exported = true;
         }
      }
      catch( Exception ex )
      {
         getLogger().error( "Error loading message from queue", ex );
      }

      return exported;
   }



   /**
    * The queue handed in at construction, the only one this exporter reads from.
    */
   public MessageQueue getMessageQueue()
   {
      return messageQueue;
   }

}
