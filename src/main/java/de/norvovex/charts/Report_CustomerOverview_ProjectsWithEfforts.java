/*
 * Runs the customer overview with showEffortTable forced to true, adding the effort and sum
 * tables, and registers under its own chart key.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class Report_CustomerOverview_ProjectsWithEfforts
extends Report_CustomerOverview_Projects {
	public Report_CustomerOverview_ProjectsWithEfforts() {
		super();
	}



	public Report_CustomerOverview_ProjectsWithEfforts(final Application application) {
		super(application, true);
	}


	@Override
	public void registerChart() {
		ChartRegistry.registerChart("OrderChart", "PerformReport_TeamCustomers", getClass());
	}
}
