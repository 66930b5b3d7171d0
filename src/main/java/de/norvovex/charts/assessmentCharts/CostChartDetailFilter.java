package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.FilterElement;

import de.norvovex.charts.ChartCostFilter;

/**
 * The cost detail report selects its projects and cost documents as the cost chart does, and
 * the jobs of the chosen employees.
 */
public class CostChartDetailFilter extends ChartCostFilter {

    public CostChartDetailFilter( Application application ) {
        this( application, false );
    }

    /**
     * takeEmployeeUnit: the chosen units stand for their employees (the chart takes them from
     * the unit selection), so they do not select projects.
     */
    public CostChartDetailFilter( Application application, boolean takeEmployeeUnit ) {
        super( application, takeEmployeeUnit );
        // jobs of the chosen employees and occupations
        addFilter( "Job", new FilterElement( "Employee", "Employee", (byte) 9, true ) );
        addFilter( "Job", new FilterElement( "Occupation", "Occupation", (byte) 9, true ) );
    }
}
