/*
 * Holds the data of one time bit in two forms: a flat string map sent through the message queue,
 * and a '#'-separated fixed-width line for the export file. The TimeBit constructor copies values
 * from the bit and its parent TimeTracking, and createMessage writes them under the keys Event,
 * TimeTrackingId, JobId, Date, Start, End, Duration, Fixed and Note. The Message constructor
 * reverses this through load and looks the job up again with the EntityFinder. The key names and
 * formats in createMessage and load must therefore stay in step. format reads the project,
 * employee and contract from the job at export time.
 */
package de.norvovex.modules.aareonSapCo2.timeTracking;

import com.infodesire.v20.message.MappedStringsMessage;
import com.infodesire.v20.message.Message;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Event;
import de.norvovex.modules.aareonSapCo2.ExportRecord;
import de.norvovex.modules.aareonSapCo2.util.ExportUtils;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.TimeBit;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * A TimeTrackingRecord stands for one text line in the
  * time tracking export file.
  */
public class TimeTrackingRecord implements ExportRecord
{
   /**
    * Not set by either constructor; it changes only through setEntity.
    */
   private Entity entity;
   private AareonSapCo2Event event;
   private Date start;
   private Date end;
   private double duration;
   private boolean fixed;
   private String note;
   private EntityFinder finder;
   /**
    * When loaded from a message, this is null if the finder no longer knows the job.
    */
   private Job job;
   private Date date;
   /**
    * Taken from the parent TimeTracking, so all bits of one tracking share this ID.
    */
   private String timeTrackingId;


   /**
    * The date, job and ID come from the parent TimeTracking, and the times, duration, fixed flag
    * and note come from the bit itself. The finder stays null.
    */
   public TimeTrackingRecord( TimeBit timeBit, AareonSapCo2Event event )
   {
      setEvent( event );
      setTimeTrackingId( timeBit.getTimeTracking().getId() );
      setDate( timeBit.getTimeTracking().getDate() );
      setJob( timeBit.getTimeTracking().getJob() );
      setStart( timeBit.getStart() );
      setEnd( timeBit.getEnd() );
      setDuration( timeBit.getDuration() );
      setFixed( timeBit.getFixed() );
      setNote( timeBit.getNote() );
   }


   /**
    * The finder is set before load because load uses it to resolve the job. Parse errors from load
    * reach the caller.
    */
   public TimeTrackingRecord( Message message, EntityFinder finder ) throws ClassNotFoundException, ParseException
   {
      setFinder( finder );
      load( message );
   }


   /**
    * Event, job and date must be non-null, because they are dereferenced or formatted without
    * checks. Start and End are only written when present, which is why load checks containsKey for
    * them.
    */
   public Message createMessage()
   {
      Map values = new HashMap();

      values.put( "Event", event.toString() );

      values.put( "TimeTrackingId", timeTrackingId );
      values.put( "JobId", job.getId() );
      values.put( "Date", ExportUtils.getDateFormat().format( date ) );

      if ( start != null )
      {
         values.put( "Start", ExportUtils.getTimeFormat().format( start ) );
      }

      if ( end != null )
      {
         values.put( "End", ExportUtils.getTimeFormat().format( end ) );
      }

      values.put( "Duration", ExportUtils.getDurationFormat().format( duration ) );
      // Encoded as "1" or "0"; load treats only "1" as true.
      values.put( "Fixed", fixed ? "1" : "0" );
      values.put( "Note", note );

      return new MappedStringsMessage( values, "tt", 0 );
   }


   private void load( Message message ) throws ClassNotFoundException, ParseException
   {
      // Every value is read back as a String and parsed with the same ExportUtils formats that
      // createMessage used.
      Map values = new MappedStringsMessage( message ).getStrings();

      setEvent( AareonSapCo2Event.forName( (String) values.get( "Event" ) ) );

      setTimeTrackingId( (String) values.get( "TimeTrackingId" ) );
      // The job is looked up afresh, so a job deleted since queueing yields null here.
      setJob( (Job) finder.find( new EntityAddress( EntityType.JOB, (String) values.get( "JobId" ) ) ) );
      setDate( ExportUtils.getDateFormat().parse( (String) values.get( "Date" ) ) );
      if ( values.containsKey( "Start" ) )
      {
         setStart( ExportUtils.getTimeFormat().parse( (String) values.get( "Start" ) ) );
      }
      if ( values.containsKey( "End" ) )
      {
         setEnd( ExportUtils.getTimeFormat().parse( (String) values.get( "End" ) ) );
      }
      setDuration( ExportUtils.getDurationFormat().parse( (String) values.get( "Duration" ) ).doubleValue() );
      // A missing Fixed key makes equals run on null and throw NullPointerException.
      setFixed( ((String) values.get( "Fixed" ) ).equals( "1" ) );
      setNote( (String) values.get( "Note" ) );
   }


   /**
    * Requires a job with a project, employee and process, and an employee contract on the booking
    * date that has a cost center. TimeTrackingExporter.isExportable checks the contract and cost
    * center before calling this.
    */
   public String format()
   {
      Project project = job.getProject();
      Employee employee = job.getEmployee();
      EmployeeContract contract = employee.getContract( date );

      // Booking date of the time tracking entry
      String workDate = ExportUtils.getDateFormat().format( date );

      // Employee number
      String persNr = employee.getPersonalNumber();

      // Cost center of the employee's contract
      CostCenter costCenter = contract.getCostCenter();

      // SAP effort type
      String effortType = contract.getSapEffortType();

      // SAP order number 0010
      String orderNo0010 = project.findSapOrderNo0010();

      // SAP order number 0050
      String orderNo0050 = project.findSapOrderNo0050();

      // Process number of the job
      String processNumber = job.getProcess().getId();

      // Customer order number
      String customerOrder = null;

      // Customer order position
      String customerOrderPos = null;

      // Statistical order number
      String statNo = null;

      // Fixed effort: start time
      String startTime = null;

      // Fixed effort: end time
      String endTime = null;

      // Fixed effort: length of the period between start and end
      // Non-fixed effort: booked duration
      String durationString = null;

      // Fixed bits take their duration from the span between start and end, ignoring the stored
      // duration, and need both times to be non-null. Non-fixed bits export the stored duration
      // and leave the times empty.
      if ( fixed )
      {
         startTime = ExportUtils.getTimeFormat().format( start );
         endTime = ExportUtils.getTimeFormat().format( end );
         durationString = ExportUtils.getDurationFormat().format( new TimePeriod( start, end ).getHours() );
      }
      else
      {
         durationString = ExportUtils.getDurationFormat().format( duration );
      }

      // LE amount: always "0"
      String amount = "0";

      // Fields to denote external document types in other systems.
      String externalSystem = null;
      String externalApp = "PROJ";
      String externalDocumentId = timeTrackingId;

      String altExternalSystem = null;
      String altExternalApp = null;
      String altExternalDocumentId = null;

      // For every event except INSERT, the alternative fields repeat the external ones: system
      // null, application "PROJ" and document ID timeTrackingId. For INSERT, all three stay empty.
      if ( getEvent() != AareonSapCo2Event.INSERT )
      {
         altExternalSystem = externalSystem;
         altExternalApp = externalApp;
         altExternalDocumentId = externalDocumentId;
      }

      // Event name
      String actionId = getEvent().toString();


      // Builds 23 fields, each padded by ExportUtils.format to the given width with the given fill
      // character. The cost center ID appears twice, as the 3rd and 5th field.
      List line = new ArrayList();
      line.add( workDate );
      line.add( ExportUtils.format( persNr, false, 8, '0' ) );
      line.add( ExportUtils.format( costCenter.getId(), false, 10, '0' ) );
      line.add( ExportUtils.format( effortType, true, 6, ' ' ) );
      line.add( ExportUtils.format( costCenter.getId(), false, 10, '0' ) );
      line.add( ExportUtils.format( orderNo0010, false, 12, '0' ) );
      line.add( ExportUtils.format( orderNo0050, false, 12, '0' ) );
      line.add( ExportUtils.format( processNumber, true, 50, ' ' ) );
      line.add( ExportUtils.format( customerOrder, false, 10, '0' ) );
      line.add( ExportUtils.format( customerOrderPos, false, 6, '0' ) );
      line.add( ExportUtils.format( note, true, 40, ' ' ) );
      line.add( ExportUtils.format( statNo, true, 6, ' ' ) );
      line.add( ExportUtils.format( durationString, true, 5, ' ' ) );
      line.add( ExportUtils.format( startTime, true, 4, ' ' ) );
      line.add( ExportUtils.format( endTime, true, 4, ' ' ) );
      line.add( ExportUtils.format( amount, false, 6, '0' ) );
      line.add( ExportUtils.format( externalSystem, true, 10, ' ' ) );
      line.add( ExportUtils.format( externalApp, true, 5, ' ' ) );
      line.add( ExportUtils.format( externalDocumentId, true, 20, ' ' ) );
      line.add( ExportUtils.format( altExternalSystem, true, 10, ' ' ) );
      line.add( ExportUtils.format( altExternalApp, true, 5, ' ' ) );
      line.add( ExportUtils.format( altExternalDocumentId, true, 20, ' ' ) );
      line.add( ExportUtils.format( actionId, true, 1, ' ' ) );

      // Newlines, for example inside a note, become spaces so that one record stays exactly one
      // line of the file.
      return CollectionUtils.toString( line, "#" ).replace( '\n', ' ' );
   }


   public Entity getEntity()
   {
      return entity;
   }



   public void setEntity( Entity entity )
   {
      this.entity = entity;
   }



   public AareonSapCo2Event getEvent()
   {
      return event;
   }



   public void setEvent( AareonSapCo2Event event )
   {
      this.event = event;
   }



   public Date getStart()
   {
      return start;
   }



   public void setStart( Date start )
   {
      this.start = start;
   }



   public Date getEnd()
   {
      return end;
   }



   public void setEnd( Date end )
   {
      this.end = end;
   }



   public double getDuration()
   {
      return duration;
   }



   public void setDuration( double duration )
   {
      this.duration = duration;
   }



   public boolean getFixed()
   {
      return fixed;
   }



   public void setFixed( boolean fixed )
   {
      this.fixed = fixed;
   }



   public String getNote()
   {
      return note;
   }



   public void setNote( String note )
   {
      this.note = note;
   }



   public EntityFinder getFinder()
   {
      return finder;
   }



   public void setFinder( EntityFinder finder )
   {
      this.finder = finder;
   }




   public Job getJob()
   {
      return job;
   }




   public void setJob( Job job )
   {
      this.job = job;
   }




   public Date getDate()
   {
      return date;
   }




   public void setDate( Date date )
   {
      this.date = date;
   }




   public String getTimeTrackingId()
   {
      return timeTrackingId;
   }




   public void setTimeTrackingId( String timeTrackingId )
   {
      this.timeTrackingId = timeTrackingId;
   }

}
