/*
 * Profit contribution chart variant that passes the sort key SORT_PROJECT to its parent and
 * registers under the employee chart group with its own entry name.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class ProfitContributionChart_Project extends ProfitContributionChart {

  public ProfitContributionChart_Project() {
  }

  public ProfitContributionChart_Project(Application application) {
    super(application, "SORT_PROJECT");
  }

  public void registerChart() {
    ChartRegistry.registerChart("EmployeeChart", "PerformProfitContributionChart_Project",
        this.getClass());
  }
}
