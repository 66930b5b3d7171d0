/*
 * Holds one whole time tracking while it passes through a message queue, and renders it as one
 * '#'-separated export line. It works like the per-entry time record, with one total time instead
 * of start, end and duration. The first constructor copies the values from a TimeTracking, joining
 * its notes with spaces. createMessage stores them as string pairs, and the second constructor
 * rebuilds the record from them, resolving the job again through the finder set just before load.
 * format reads project, employee and contract through the job at export time.
 */
package de.norvovex.modules.aareonSapCo2.timeTracking;

import com.infodesire.v20.message.MappedStringsMessage;
import com.infodesire.v20.message.Message;
import com.infodesire.v20.util.CollectionUtils;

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
import de.norvovex.pmkernel.TimeTracking;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeTrackingRecord implements ExportRecord {
    
    private Entity entity;
    private AareonSapCo2Event event;
	/**
	 * The total time, written as the single duration column.
	 */
	private double time; 
	private String note;
	private EntityFinder finder;
	private Job job;
	private Date date;
	private String timeTrackingId;
	/**
	 * Copied and carried through the message, but not written by format.
	 */
	private String times;

    /**
     * Notes are joined with single spaces into one string, which later fills the 40-wide note
     * column. The finder is not set, so this record is for createMessage and format.
     */
    public TimeTrackingRecord( TimeTracking timeTracking, AareonSapCo2Event event ) {
        
        // only works on entity of type TimeTracking

        setEvent( event );
        setTimeTrackingId( timeTracking.getId() );
        setDate( timeTracking.getDate() );
        setJob(  timeTracking.getJob() );
        setTimes( timeTracking.getTimes() );
        setTime ( timeTracking.getTime() );
        setNote ( CollectionUtils.toString( timeTracking.getNotes(), " " ) );
    }

	public TimeTrackingRecord(
			Message message,
			EntityFinder finder ) throws ClassNotFoundException, ParseException {
		
		// Must be set before load, which resolves the job with it.
		setFinder( finder );
		load ( message );
	}
	
	/**
	 * Uses the same message construction ("tt", 0) and the same ExportUtils formats as the
	 * per-entry record. Here there are no optional keys, so every field is always written.
	 */
	public Message createMessage() {

		Map values = new HashMap();
		values.put ( "Event", event.toString() );
		values.put( "TimeTrackingId", timeTrackingId );
		values.put ( "JobId", job.getId() );
		values.put ( "Date", ExportUtils.getDateFormat().format( date ) );
		values.put ( "Times", times );
		values.put ( "Time", ExportUtils.getDurationFormat().format( time ) );
		values.put ( "Note", note );
		return new MappedStringsMessage ( values, "tt", 0 );
	}

	private void load(
			Message message ) throws ClassNotFoundException, ParseException {
		
		// Every key is read without a containsKey check. A missing Date or Time key fails at
		// parse.
		Map values = new MappedStringsMessage( message ).getStrings();
		
		setEvent( AareonSapCo2Event.forName ( (String)values.get( "Event" ) ) );
		setTimeTrackingId( (String)values.get( "TimeTrackingId" ) );
		setJob ( (Job)finder.find( new EntityAddress ( EntityType.JOB, (String)values.get ( "JobId" ) ) ) );
		setDate( ExportUtils.getDateFormat().parse( (String)values.get( "Date" ) ) );
		setTime ( ExportUtils.getDurationFormat().parse ( (String)values.get ( "Time" ) ).doubleValue() );
		setTimes ( (String)values.get ( "Times" ) );
		setNote( (String)values.get( "Note" ) );						
	}

    /**
     * The layout matches the per-entry record but has no start or end time columns, so the line
     * has 21 columns instead of 23. When called from TimeTrackingExporter.export, the contract,
     * cost center and effort type have already been checked to be non-null.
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
        String timeString = null;
        timeString = ExportUtils.getDurationFormat().format( time );
        timeString = ExportUtils.getDurationFormat().format( time );
        String amount        = "0";
        
        String externalSystem        = null;
        String externalApp           = "PROJ";
        String externalDocumentId    = timeTrackingId;
        String altExternalSystem     = null;
        String altExternalApp        = null;
        String altExternalDocumentId = null;
        
        // For events other than INSERT, the alternate columns repeat the primary reference: null
        // system, "PROJ" and the time tracking id.
        if ( getEvent() != AareonSapCo2Event.INSERT ) {
        	
        	altExternalSystem        = externalSystem;
        	altExternalApp           = externalApp;
        	altExternalDocumentId    = externalDocumentId;
        }

        String actionId = getEvent().toString(); 

        // The order of the adds is the file layout. The cost center id is written in both the
        // third and the fifth column.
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
        line.add( ExportUtils.format ( timeString, true, 5, ' ' ) );
        line.add( ExportUtils.format ( amount, false, 6, '0' ) );
        line.add( ExportUtils.format ( externalSystem, true, 10, ' '  ) );
        line.add( ExportUtils.format ( externalApp, true, 5, ' '  ) );
        line.add( ExportUtils.format ( externalDocumentId, true, 20, ' '  ) );
        line.add( ExportUtils.format ( altExternalSystem, true, 10, ' ' ) );
        line.add( ExportUtils.format ( altExternalApp, true, 5, ' ' ) );
        line.add( ExportUtils.format ( altExternalDocumentId, true, 20, ' ' ) );
        line.add( ExportUtils.format ( actionId, true, 1, ' '  ) );
        
        // Fields are joined with '#', and newlines from the joined notes become spaces, so each
        // record stays on one line.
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
    public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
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

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

}
