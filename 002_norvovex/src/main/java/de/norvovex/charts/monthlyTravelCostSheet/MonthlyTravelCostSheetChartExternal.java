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

  @Override
  public void registerChart() {

    // getClass() registers the runtime class, so this subclass is recorded under the same chart
    // type and action as its parent.
    ChartRegistry.registerChart( "AssessmentChart", "TravelCosts",
        this.getClass() );
  }

}
