/*
 * Reuses the EmployeeOccupation chart with time periods shown, and offers it in both the employee
 * and the project chart groups.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class EmployeeOccupationTimePeriods extends EmployeeOccupation {



  /**
   * CONSTRUCTOR
   */
  public EmployeeOccupationTimePeriods() {
  }


  /**
   * CONSTRUCTOR
   */
  public EmployeeOccupationTimePeriods( Application application ) {
    super( application, "EmployeeOccupation" );
    // Switching on time periods is the only difference from the parent chart.
    showTimePeriods = true;
  }


  /**
   * register at the chart registry
   */
  public void registerChart() {
    ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeOccupationDetailed", this.getClass() );
    ChartRegistry.registerChart( "ProjectChart", "PerformEmployeeOccupationDetailed2", this.getClass() );
  }


}
