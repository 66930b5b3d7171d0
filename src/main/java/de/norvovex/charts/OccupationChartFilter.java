/*
 * Configures a chart Filter with a Date range on TimeTracking and WorkingTime entries, Occupation
 * and Employee on jobs, CostCenter and Unit on employees, and Category and External on projects.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

public class OccupationChartFilter extends Filter {


    public OccupationChartFilter(Application application) {
        super(application);

        FilterElement temp = null;
        FilterElement element = null;

        temp = new FilterElement("Date", "End", (byte) 3);
        // The Date element takes the End element as its last argument, and the same instance is
        // registered for both TimeTracking and WorkingTime.
        element = new FilterElement("Date", "Start", (byte) 5, (byte) 0, temp);
        addFilter("TimeTracking", element);
        addFilter("WorkingTime", element);

        element = new FilterElement("Occupation", "Occupation", (byte) 9, true );
        addFilter("Job", element);

        element = new FilterElement("Employee", "Employee", (byte) 9, true );
        addFilter("Job", element);
        
        element = new FilterElement("CostCenter", "CostCenter", (byte) 9 );
        addFilter("Employee", element);

        element = new FilterElement("Category", "CategoryProject", (byte) 9 );
        addFilter("Project", element);
        
        element = new FilterElement("External", "External", (byte) 9 );
        addFilter("Project", element);
        
        element = new FilterElement("Unit", "Unit", (byte) 9, true );
        addFilter("Employee", element);


    }
}
