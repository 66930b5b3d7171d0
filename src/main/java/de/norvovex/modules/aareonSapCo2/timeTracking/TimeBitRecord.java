/*
 * Holds one time entry of a time tracking while it passes through a message queue, and renders it
 * as one '#'-separated export line. The first constructor copies the values from a live TimeBit,
 * and createMessage turns them into string key/value pairs. The second constructor rebuilds the
 * record from such a message and looks the job up again by id through the EntityFinder, so the
 * finder must be set before load runs. format reads the project, employee, contract and cost
 * center through the job when it is called, so those columns show the data as it is at export
 * time, not when the entry was queued.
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

public class TimeBitRecord implements ExportRecord {
    
    private Entity entity;
    private AareonSapCo2Event event;
    private Date start;
	private Date end; 
	/**
	 * Only used in the output when fixed is false. A fixed entry's duration is worked out again
	 * from start and end.
	 */
	private double duration; 
	private boolean fixed;
	private String note;
	/**
	 * Only needed by load, to resolve JobId back into a Job. Records built from a TimeBit leave it
	 * null.
	 */
	private EntityFinder finder;
	private Job job;
	private Date date;
	/**
	 * The id of the parent time tracking, not of the bit. Every bit of one tracking therefore
	 * carries the same external document id.
	 */
	private String timeTrackingId;

    /**
     * The finder is not set here, so this record is meant for createMessage and format. It does
     * not need load.
     */
    public TimeBitRecord( TimeBit timeBit, AareonSapCo2Event event ) {
        
        // only works on entity of type TimeBit

        setEvent( event );
        setTimeTrackingId( timeBit.getTimeTracking().getId() );
        setDate( timeBit.getTimeTracking().getDate() );
        setJob(  timeBit.getTimeTracking().getJob() );
        setStart ( timeBit.getStart() );
        setEnd ( timeBit.getEnd() );
        setDuration ( timeBit.getDuration() );
        setFixed( timeBit.getFixed() );
        setNote( timeBit.getNote() );
    }

	public TimeBitRecord(
			Message message,
			EntityFinder finder ) throws ClassNotFoundException, ParseException {
		
		// This has to come before load, because load dereferences the finder to resolve the job.
		setFinder( finder );
		load ( message );
	}
	
	/**
	 * Every value is stored as a string. Dates, times and the duration use the ExportUtils
	 * formats, so load must parse with the same formats to read them back. Job must be non-null
	 * here, because its id is read.
	 */
	public Message createMessage() {

		Map values = new HashMap();
		values.put ( "Event", event.toString() );
		values.put( "TimeTrackingId", timeTrackingId );
		values.put ( "JobId", job.getId() );
		values.put ( "Date", ExportUtils.getDateFormat().format( date ) );
		// A null start or end leaves its key out of the map. load checks containsKey, so the field
		// comes back as null.
		if ( start != null ) {

			values.put ( "Start", ExportUtils.getTimeFormat().format( start ) );
		}
		if ( end != null ) {

			values.put ( "End", ExportUtils.getTimeFormat().format( end ) );
		}
		values.put ( "Duration", ExportUtils.getDurationFormat().format( duration ) );
		// Stored as "1" or "0". load treats only the exact string "1" as true.
		values.put ( "Fixed", fixed ? "1" : "0" );
		values.put ( "Note", note );

		return new MappedStringsMessage ( values, "tt", 0 );
	}

	private void load(
			Message message ) throws ClassNotFoundException, ParseException {
		
		// This reads back the key/value pairs written by createMessage. Date, Duration and Fixed
		// are expected to be present, since they are parsed or dereferenced without a check.
		Map values = new MappedStringsMessage( message ).getStrings();
		
		setEvent( AareonSapCo2Event.forName ( (String)values.get( "Event" ) ) );
		setTimeTrackingId( (String)values.get( "TimeTrackingId" ) );
		setJob ( (Job)finder.find( new EntityAddress ( EntityType.JOB, (String)values.get ( "JobId" ) ) ) );
		setDate( ExportUtils.getDateFormat().parse( (String)values.get( "Date" ) ) );
		if ( values.containsKey( "Start" ) ) {
			
			setStart ( ExportUtils.getTimeFormat().parse ( (String)values.get ( "Start" ) ) );
		}
		if ( values.containsKey( "End" ) ) {
			
			setEnd ( ExportUtils.getTimeFormat().parse ( (String)values.get ( "End" ) ) );
		}
		setDuration ( ExportUtils.getDurationFormat().parse ( (String)values.get ( "Duration" ) ).doubleValue() );
		setFixed( ((String)values.get( "Fixed" )).equals( "1" ) );
		setNote( (String)values.get( "Note" ) );						
	}

    /**
     * This assumes the job has a project, employee and process, and that the employee has a
     * contract for the record's date with a cost center. None of these lookups is null-checked
     * here.
     */
    public String format() {
        
        Project project = job.getProject();
        Employee employee = job.getEmployee();
        EmployeeContract contract = employee.getContract( date );

        String workDate      = ExportUtils.getDateFormat().format ( date );
        String persNr        = employee.getPersonalNumber();
        CostCenter costCenter = contract.getCostCenter();
        String effortType    = contract.getSapEffortType();
        String orderNo0010   = project.findSapOrderNo0010();
        String orderNo0050   = project.findSapOrderNo0050();
        String processNumber = job.getProcess().getId();
        String customerOrder = null;
        String customerOrderPos = null;
        String statNo        = null;
        String startTime 	 = null;
        String endTime 		 = null;
        String durationString = null;
        
        // For a fixed entry, the exported duration is the span from start to end, and the stored
        // duration is ignored. For a non-fixed entry, start and end time stay null.
        if ( fixed ) {
        	
        	startTime = ExportUtils.getTimeFormat().format( start );
        	endTime = ExportUtils.getTimeFormat().format( end );
        	durationString =
        		ExportUtils.getDurationFormat().format(
        				new TimePeriod ( start, end ).getHours() );
        } else {

        	durationString = ExportUtils.getDurationFormat().format( duration );
        }
        String amount        = "0";
        
        String externalSystem        = null;
        String externalApp           = "PROJ";
        String externalDocumentId    = timeTrackingId;
        String altExternalSystem     = null;
        String altExternalApp        = null;
        String altExternalDocumentId = null;
        
        // For any event other than INSERT, the three alternate reference columns repeat the
        // primary ones: system null, app "PROJ" and the time tracking id. On INSERT they stay
        // null.
        if ( getEvent() != AareonSapCo2Event.INSERT ) {
        	
        	altExternalSystem        = externalSystem;
        	altExternalApp           = externalApp;
        	altExternalDocumentId    = externalDocumentId;
        }

        // The event's string form goes into a column one character wide.
        String actionId = getEvent().toString(); 

        // The order of the adds is the column layout of the file, 23 columns in all. Number-like
        // columns pass false and pad with '0'; text columns pass true and pad with spaces. The
        // cost center id fills both the third and the fifth column.
        List line = new ArrayList();
        line.add( workDate );
        line.add( ExportUtils.format ( persNr, false, 8, '0' ) );
        line.add( ExportUtils.format ( costCenter.getId(), false, 10, '0' ) );
        line.add( ExportUtils.format ( effortType, true, 6, ' ' ) );
        line.add( ExportUtils.format ( costCenter.getId(), false, 10, '0' ) );
        line.add( ExportUtils.format ( orderNo0010, false, 12, '0' ) );
        line.add( ExportUtils.format ( orderNo0050, false, 12, '0' ) );
        line.add( ExportUtils.format ( processNumber, true, 50, ' ' ) );
        line.add( ExportUtils.format ( customerOrder, false, 10, '0' ) );
        line.add( ExportUtils.format ( customerOrderPos, false, 6, '0' ) );
        line.add( ExportUtils.format ( note, true, 40, ' ' ) );
        line.add( ExportUtils.format ( statNo, true, 6, ' ' ) );
        line.add( ExportUtils.format ( durationString, true, 5, ' ' ) );
        line.add( ExportUtils.format ( startTime, true, 4, ' ' ) );
        line.add( ExportUtils.format ( endTime, true, 4, ' ' ) );
        line.add( ExportUtils.format ( amount, false, 6, '0' ) );
        line.add( ExportUtils.format ( externalSystem, true, 10, ' '  ) );
        line.add( ExportUtils.format ( externalApp, true, 5, ' '  ) );
        line.add( ExportUtils.format ( externalDocumentId, true, 20, ' '  ) );
        line.add( ExportUtils.format ( altExternalSystem, true, 10, ' ' ) );
        line.add( ExportUtils.format ( altExternalApp, true, 5, ' ' ) );
        line.add( ExportUtils.format ( altExternalDocumentId, true, 20, ' ' ) );
        line.add( ExportUtils.format ( actionId, true, 1, ' '  ) );
        
        // Newlines are replaced with spaces so that a note spanning several lines cannot split one
        // record over several output lines.
        return CollectionUtils.toString ( line, "#" ).replace( '\n', ' ' );
    }

    public Entity getEntity() {
        return entity;
    }
    
    public void setEntity(Entity entity) {
        this.entity = entity;
    }
    
    public AareonSapCo2Event getEvent() {
        return event;
    }
    
    public void setEvent(AareonSapCo2Event event) {
        this.event = event;
    }
    public Date getStart() {
        return start;
    }
    public void setStart(Date start) {
        this.start = start;
    }
    public Date getEnd() {
        return end;
    }
    public void setEnd(Date end) {
        this.end = end;
    }
    public double getDuration() {
        return duration;
    }
    public void setDuration(double duration) {
        this.duration = duration;
    }
    public boolean getFixed() {
        return fixed;
    }
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }

	public EntityFinder getFinder() {
		return finder;
	}

	public void setFinder(EntityFinder finder) {
		this.finder = finder;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getTimeTrackingId() {
		return timeTrackingId;
	}

	public void setTimeTrackingId(String timeTrackingId) {
		this.timeTrackingId = timeTrackingId;
	}

}
