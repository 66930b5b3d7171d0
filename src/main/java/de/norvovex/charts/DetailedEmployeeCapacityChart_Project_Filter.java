/*
 * Defines the Project filter fields Active, Category, External and Customer, each bound to a
 * second name and created with code 9.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

class DetailedEmployeeCapacityChart_Project_Filter extends Filter {

    public DetailedEmployeeCapacityChart_Project_Filter(Application app) {
        super(app);
        FilterElement element;
        element =
            new FilterElement("Active", "RelevantProjectActivities", (byte) 9);
        this.addFilter("Project", element);
        element = new FilterElement("Category", "CategoryProject", (byte) 9);
        this.addFilter("Project", element);
        element = new FilterElement("External", "External", (byte) 9);
        this.addFilter("Project", element);
        // Only the Customer element passes the extra true flag to FilterElement.
        element = new FilterElement("Customer", "Customer", (byte) 9, true);
        this.addFilter("Project", element);
    }
}
