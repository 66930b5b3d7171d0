/*
 * Exports whole time trackings through a message queue. createMessage turns a TimeTracking into a
 * queued message by way of TimeTrackingRecord. export later rebuilds the record from the message
 * and skips it if the job can no longer be found. It then runs the filters in isExportable and
 * isJobExportable and prints one formatted line. Output is appended and may go to several files,
 * and getMessageQueue returns the queue given to the constructor. The config supplies the employee
 * states to leave out.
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
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.TimeTracking;

import java.io.PrintWriter;
import java.util.Date;

public class TimeTrackingExporter extends AbstractExporter {

	private MessageQueue messageQueue;
	private EntityFinder entityFinder;
	private AareonSapCo2Config aareonSapCo2Config;

	public TimeTrackingExporter( MessageQueue messageQueue,
			EntityFinder entityFinder,
            AareonSapCo2Config aareonSapCo2Config ) {

		this.messageQueue = messageQueue;
		this.entityFinder = entityFinder;
        this.aareonSapCo2Config = aareonSapCo2Config;
	}

	public Message createMessage(
			Entity entity,
			AareonSapCo2Event event) {

		return new TimeTrackingRecord ((TimeTracking)entity, event ).createMessage();
	}
	
    /**
     * The checks run in a fixed order because each later one dereferences what the earlier ones
     * confirmed: job, employee, contract. Every rejection is logged at debug level with the time
     * tracking id. Passing all of them guarantees the contract, cost center and effort type that
     * format dereferences without checking.
     */
    private boolean isExportable ( String timeTrackingId, Job job, Date date ) {

        // look at TimeTracking and check whether we should
        // export it

        if ( !isJobExportable ( job ) ) {

            return false;
        }

        Employee employee = job.getEmployee();

        // check employee state

        Collection nonExportableEmployeeStates =
                aareonSapCo2Config.getNonExportableEmployeeStates();
        // The status is wrapped with Value.create so it compares against the collection's
        // elements. A null collection means no state is excluded.
        if ( nonExportableEmployeeStates != null &&
             nonExportableEmployeeStates.contains(
                     Value.create( employee.getStatus() ) ) ){

            getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                    "' : non expoartable employee state '" +
                    employee.getStatus() + "' for employeee " + employee.getId() );
            return false;
        }

        EmployeeContract contract = employee.getContract( date );
        if ( contract == null ) {

            getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                    "' : no valid employee contract for Employee '" +
                    employee.getId() + "' and '" +
                    new DateTime( date ).getDateTimeString() + "'" );
            return false;
        }

        if ( contract.getCostCenter() == null ) {

            getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                    "' : employee contract has no cost center." );
            return false;
        }

        if ( contract.getSapEffortType() == null ) {

            getLogger().debug( "Export filter time tracking '" + timeTrackingId +
                    "' : employee contract has no SAP effort type." );
            return false;
        }

        return true;
    }

    /**
     * Unlike ProjectExporter, this uses the find methods for the order numbers and only counts
     * null as missing. Blank strings are not trimmed or rejected here.
     */
    protected boolean isJobExportable ( Job job ) {

        Project project = job.getProject();
        if ( project == null ) {

            getLogger().debug( "Export filter job '" + job.getId() + "' : no project" );
            return false;
        }

        if ( project.getExternal() ) {

            getLogger().debug( "Export filter job '" + job.getId() + "' : external project" );
            return false;
        }

        // either 0010 or 0050 order num
        if ( project.findSapOrderNo0010() == null &&
             project.findSapOrderNo0050() == null ) {

            getLogger().debug( "Export filter job '" + job.getId() + "' : no SAP order number 0010 or 0050" );
            return false;
        }

        return true;
    }

	public boolean getAppend() {
		
		return true;
	}

	public boolean getMultipleFiles() {
		
		return true;
	}

	/**
	 * Returns true when a line was printed and also when the job has been deleted, since that
	 * message counts as handled. It returns false when a filter rejects the record or loading
	 * fails; exceptions are logged, not rethrown.
	 */
	public boolean export(
			Message message,
			PrintWriter out) {
		
		boolean exported = false;
		
		try {
			TimeTrackingRecord record = 
				new TimeTrackingRecord ( message, entityFinder );
			Job job = record.getJob();
			// The job is null when the finder cannot resolve the message's JobId. The raw JobId is
			// read again from the message to log it.
			if ( job == null ) {
				
				getLogger().debug ( "Ignoring deleted job: " + 
						new MappedStringsMessage( message ).
							getStrings().get( "JobId" ) );
				return true;
			} else {
				
				if ( isExportable ( record.getTimeTrackingId(),
						record.getJob(), record.getDate() ) ) {

					out.println( record.format() );
                	exported = true;
				}
			}
		} catch ( Exception ex ) {
			
			getLogger().error ( "Error loading message from queue", ex );
		}
		return exported;
	}

	public MessageQueue getMessageQueue() {
		return messageQueue;
	}

}
