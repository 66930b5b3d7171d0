package de.norvovex.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.util.InvalidDateException;

import java.util.Date;

/**
 * The time accounting of the employee documents: remaining holiday as the time account changes
 * of project.Employee book it.
 */
public class LegacyTimeAccountingSystem implements TimeAccountingSystem {

	/**
	 * The holiday days the employee has left up to (not including) the given day. An employee
	 * not backed by a document has none; a date the time account cannot be calculated for is
	 * logged and counts as none left.
	 */
	public double getRemainingHolidayUntil( Employee employee, Date asOf ) {
		if( !( employee instanceof DocumentBasedEntity ) ) {
			return 0.0;
		}
		de.norvovex.project.Employee employeeUtil = new de.norvovex.project.Employee(
			( (DocumentBasedEntity) employee ).getDocument() );
		try {
			return employeeUtil.calculateRemaningHoliday( new DateTime( asOf ) );
		} catch( InvalidDateException ex ) {
			Application application = ( (DocumentBasedEntity) employee ).getDocument().getApplication();
			application.log( ex );
			return 0.0;
		}
	}

}
