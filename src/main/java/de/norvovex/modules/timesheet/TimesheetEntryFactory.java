/*
 * Declares the single call that builds a timesheet entry from all its values at once; the
 * timesheet module hands out a TimesheetModelImpl as this factory.
 */
package de.norvovex.modules.timesheet;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import de.norvovex.tracking_2.TTType;

/**
 * Makes timesheet entries.
 */
public interface TimesheetEntryFactory {

	/**
	 * The parameters follow the entry's own field order but leave out the internal note.
	 */
	TimesheetEntry createEntry(
			Document employee,
			DateTime date,
			TTType type,
			String key,
			double duration,
			double assessableTime,
			String caption,
			String note,
			DocumentLink customer,
			DocumentLink occupation,
			String location,
			byte mode,
			byte processing,
			byte status );

}
