/*
 * Profit contribution chart variant that passes the sort key SORT_PROJECT_CATEGORY to its parent
 * and registers under the employee chart group with its own entry name.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class ProfitContributionChart_ProjectCategory extends ProfitContributionChart {

  public ProfitContributionChart_ProjectCategory() {
  }

  public ProfitContributionChart_ProjectCategory(Application application) {
    super(application, "SORT_PROJECT_CATEGORY");
  }

  public void registerChart() {
    ChartRegistry.registerChart("EmployeeChart", "PerformProfitContributionChart_ProjectCategory",
        this.getClass());
  }
}
