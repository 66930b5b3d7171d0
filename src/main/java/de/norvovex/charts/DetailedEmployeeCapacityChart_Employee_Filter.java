package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the employees (unit, cost centre) and the projects (relevant activities, category,
 * external, customer) of the detailed employee capacity chart.
 */
public class DetailedEmployeeCapacityChart_Employee_Filter extends Filter {

    public DetailedEmployeeCapacityChart_Employee_Filter( Application application ) {
        super( application );
        // employees by unit and cost centre
        addFilter( "Employee", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
        addFilter( "Employee", new FilterElement( "CostCenter", "CostCenter", (byte) 9 ) );
        // projects whose activity counts for the capacity
        addFilter( "Project", new FilterElement( "Active", "RelevantProjectActivities", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category", "CategoryProject", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "External", "External", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Customer", "Customer", (byte) 9, true ) );
    }
}
