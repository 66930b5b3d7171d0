/*
 * Builds the filter set for a periodic capacity chart by registering Unit and Active elements
 * under Employee and an Occupation element under Job.
 */
package de.norvovex.charts.capacityCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;
import com.infodesire.v20.document.Value;

/**
 * filters for periodic capacity chart
 * 
 * 
 */
public class PeriodicCapacityChartFilter extends Filter {

	public PeriodicCapacityChartFilter(Application application) {
		super(application);

		FilterElement fe = new FilterElement("Unit", "Unit",
				(byte) 9, true);
		addFilter("Employee", fe);

		fe = new FilterElement("Occupation", "Occupation",
				(byte) 9, true);
		addFilter("Job", fe);

		// Unlike the two elements above, this one carries a fixed true value and is added as a
		// second Employee element next to Unit.
		fe = new FilterElement(
				"Active",
				new Value(true),
				(byte) 0,
				 (byte) 3);
		addFilter("Employee", fe);
	}

}
