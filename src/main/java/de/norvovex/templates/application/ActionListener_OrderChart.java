/*
 * Sets defaults on a freshly created order chart after the inherited afterCreate has run. The
 * description and period get captions only when the document has those fields, and Start and End
 * are set to the first and last day of the current year.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 *
 * The listener for all events
 */

public class ActionListener_OrderChart extends DefaultChartActionListener {

	public void afterCreate(ActionEvent e, Document dc) {

		super.afterCreate(e, dc);

		// set default values

		Application application = dc.getApplication();

		// description

		if (dc.hasValue("Description")) {

			dc.setValue("Description", application.getCaption("Value.Chart", "OrderChart"));

		}

		// Period
		if (dc.hasValue("ChartPeriod")) {
			dc.setValue("ChartPeriod", new Value(application.getCaption("Value.ChartPeriod", "ActualYear")));
		}

		// start date
		DateTime start = application.now();
		start.set(Calendar.DAY_OF_YEAR, 1);
		dc.setValue("Start", new Value(start));

		// end date
		DateTime end = application.now();
		// Moving one year ahead and then to day 1 gives the first day of next year. Stepping back
		// one day gives the last day of this year, so leap years need no special case.
		end.add(Calendar.YEAR, 1);
		end.set(Calendar.DAY_OF_YEAR, 1);
		end.add(Calendar.DAY_OF_YEAR, -1);
		dc.setValue("End", new Value(end));

	}

}
