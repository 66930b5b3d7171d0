/*
 * Sets up a chart filter with two elements on the Employee document, one for Unit and one for
 * CostCenter; only the Unit element passes the extra true argument.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

public class MonthlyHolidayFilter extends Filter {

  public MonthlyHolidayFilter(Application application) {
    super(application);
    FilterElement element = new FilterElement("Unit", "Unit", (byte) 9, true);
    addFilter("Employee", element);
    element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
    addFilter("Employee",element);
  }

}
