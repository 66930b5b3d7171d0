/*
 * Variant of the monthly travel cost sheet chart that gives the parent its own name and registers
 * under a separate action.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class MonthlyTravelCostSheetChartExternal extends MonthlyTravelCostSheetChart {

  public MonthlyTravelCostSheetChartExternal() {
    super();
  }

  public MonthlyTravelCostSheetChartExternal( Application application ) {
    super( application, "MonthlyTravelCostSheetExternal" );
  }

  /**
   * Uses this.getClass(), so a subclass that keeps this method registers itself under the same
   * action.
   */
  @Override
  public void registerChart() {

    // Its own action, so that the parent stays registered under "TravelCosts".
    ChartRegistry.registerChart( "AssessmentChart", "TravelCostsExternal",
        this.getClass() );
  }

}
