/*
 * Variant of the daily tracked time report that passes its own document type name to the
 * superclass and registers in the EmployeeChart group under its own key.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class Report_DailyTrackedTimeSKI extends Report_DailyTrackedTime
{
    public Report_DailyTrackedTimeSKI()
    {
    }
    
    public Report_DailyTrackedTimeSKI( Application application)
    {   
       super( application, "Report_DailyTrackedTimeSKI" );
    }
    
    @Override
    public void registerChart()
    {
        ChartRegistry.registerChart( "EmployeeChart", "PerformReport_DailyTrackedTimeSKI", this.getClass() );
    }
}
