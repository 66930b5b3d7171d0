package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the jobs (employee, occupation) and the employees (unit, cost centre) of the employee
 * capacity chart.
 */
public class EmployeeCapacityChartFilter extends Filter {

    public EmployeeCapacityChartFilter( Application application ) {
        super( application );
        // jobs of the chosen employees and occupations
        addFilter( "Job", new FilterElement( "Employee", "Employee", (byte) 9, true ) );
        addFilter( "Job", new FilterElement( "Occupation", "Occupation", (byte) 9, true ) );
        // employees by unit and cost centre
        addFilter( "Employee", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
        addFilter( "Employee", new FilterElement( "CostCenter", "CostCenter", (byte) 9 ) );
    }
}
