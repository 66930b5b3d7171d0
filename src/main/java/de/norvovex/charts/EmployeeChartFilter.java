package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the employees (unit, cost centre), their jobs (employee, occupation) and the projects
 * (category, external) of the employee charts.
 */
public class EmployeeChartFilter extends Filter {

    public EmployeeChartFilter( Application application ) {
        super( application );
        // employees by unit and cost centre
        addFilter( "Employee", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
        addFilter( "Employee", new FilterElement( "CostCenter", "CostCenter", (byte) 9 ) );
        // jobs of the chosen employees and occupations
        addFilter( "Job", new FilterElement( "Employee", "Employee", (byte) 9, true ) );
        addFilter( "Job", new FilterElement( "Occupation", "Occupation", (byte) 9, true ) );
        // projects by category and external flag
        addFilter( "Project", new FilterElement( "Category", "CategoryProject", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "External", "External", (byte) 9 ) );
    }
}
