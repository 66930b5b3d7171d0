/*
 * Profit contribution chart variant that passes the sort key SORT_PROJECT_MANAGER to its parent
 * and registers under the employee chart group with its own entry name.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class ProfitContributionChart_ProjectManager extends ProfitContributionChart {

  public ProfitContributionChart_ProjectManager() {
  }

  public ProfitContributionChart_ProjectManager(Application application) {
    super(application, "SORT_PROJECT_MANAGER");
  }

  public void registerChart() {
    ChartRegistry.registerChart("EmployeeChart", "PerformProfitContributionChart_ProjectManager",
        this.getClass());
  }
}
