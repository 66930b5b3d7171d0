package de.norvovex.modules.timesheet;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import de.norvovex.tracking_2.TTType;

/**
 * One line of a timesheet: the time of an employee on a day for one job or presence (type and key),
 * what should happen with it (processing) and how that went (status).
 */
public interface TimesheetEntry {

	Document getEmployee();
	void setEmployee( Document employee );

	DateTime getDate();
	void setDate( DateTime date );

	TTType getType();
	void setType( TTType type );

	/** The job number or the presence name. */
	String getKey();
	void setKey( String key );

	double getDuration();
	void setDuration( double duration );

	double getAssessableTime();
	void setAssessableTime( double assessableTime );

	String getCaption();
	void setCaption( String caption );

	String getNote();
	void setNote( String note );

	String getInternalNote();
	void setInternalNote( String internalNote );

	DocumentLink getCustomer();
	void setCustomer( DocumentLink customer );

	DocumentLink getOccupation();
	void setOccupation( DocumentLink occupation );

	String getLocation();
	void setLocation( String location );

	byte getMode();
	void setMode( byte mode );

	byte getProcessing();
	void setProcessing( byte processing );

	byte getStatus();
	void setStatus( byte status );

}
