package de.norvovex.modules.timesheet;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

import java.util.Set;

/**
 * The time tracking of some employees over a range of days, seen as timesheet entries. Entries are
 * processed in memory; save() stores them.
 */
public interface TimesheetModel {

	DateTime getStart();
	void setStart( DateTime start );

	DateTime getEnd();
	void setEnd( DateTime end );

	Set getEmployees();
	void addEmployee( Document employee );

	/** Carries out the entry's processing; returns (and sets) its status. */
	byte processEntry( TimesheetEntry entry );

	void save();

}
