/*
 * Validates the date range of a chart form before charting the account, after the base chart
 * listener has handled the event first. PerformChart and PerformChart2 reject a Start later than
 * End, and PerformChart2 also needs both dates. PerformTransactionPositionChart charts with no
 * checks, and all three chart under the AccountChart name.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;

public class ActionListener_AccountChart
	extends ActionListener_ChartBase {


	public void actionPerformed(ActionEvent e) throws Exception {

		super.actionPerformed(e);

		View view = (View)e.getSource();
		Application application = view.getApplication();

		if (e.getActionCommand().equals("PerformChart") || e.getActionCommand().equals("PerformChart2")) {

			Document d = view.getDocument();

			DateTime start = null;
			DateTime end = null;

			if (d.getValue("Start") != null &&
					!d.getValue("Start").isNull())
				start = d.dateTimeValue("Start");

			if (d.getValue("End") != null &&
					!d.getValue("End").isNull())
				end = d.dateTimeValue("End");

			if (start != null && end != null && start.compare(end) > 0) {

				view.showDialog(new ViewDialog((byte) 1,
						application.getCaption("Input start and end date in wrong order"), null));
				return;
			}

			if (e.getActionCommand().equals("PerformChart"))
				doChart("AccountChart", e);

			if (e.getActionCommand().equals("PerformChart2")) {

				// Unlike PerformChart, which allows an open start or end, this variant refuses to
				// chart unless both dates are filled.
				if (d.getValue("Start").isNull() || d.getValue("End").isNull()) {

					view.showDialog(new ViewDialog((byte) 1,
							application.getCaption("Please enter the start and end date."), null));
					return;
				}

				doChart("AccountChart", e);
			}
		}

		if (e.getActionCommand().equals("PerformTransactionPositionChart"))
			doChart("AccountChart", e);
	}
}
