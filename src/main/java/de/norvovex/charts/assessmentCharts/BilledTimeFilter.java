package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the jobs of the billed time report (of the chosen employees and occupations) and
 * their projects by unit.
 */
public class BilledTimeFilter extends Filter {

    public BilledTimeFilter( Application application ) {
        this( application, false );
    }

    /**
     * takeEmployeeUnit: the chosen units stand for their employees (the chart takes them from
     * the unit selection), so they do not select projects.
     */
    public BilledTimeFilter( Application application, boolean takeEmployeeUnit ) {
        super( application );
        // jobs of the chosen employees and occupations
        addFilter( "Job", new FilterElement( "Employee", "Employee", (byte) 9, true ) );
        addFilter( "Job", new FilterElement( "Occupation", "Occupation", (byte) 9, true ) );
        if ( !takeEmployeeUnit ) {
            addFilter( "Project", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
        }
    }
}
