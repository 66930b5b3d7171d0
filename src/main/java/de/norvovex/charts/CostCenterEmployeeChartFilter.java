/*
 * Defines the filter set for the employee cost center chart. It registers filter elements against
 * the Project, Job, Employee, TimeTracking and WorkingTime document types, including the project
 * categories, an employee unit and cost center, and Start/End date ranges for both time trackings
 * and working times.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;
import com.infodesire.v20.document.Value;

class CostCenterEmployeeChartFilter extends Filter {
    
    public CostCenterEmployeeChartFilter(Application application) {
        // Every element is built and registered in the constructor. The element variable is reused
        // for each one, so an element must be passed to addFilter before the variable is
        // reassigned.
        super(application);
        
        FilterElement element;
        FilterElement temp;
        
        element = new FilterElement("ProjectManagers", "Employee", (byte) 9, true);
        this.addFilter("Project", element);
        
        element = new FilterElement("Category", "CategoryProject", (byte) 9);
        this.addFilter("Project", element);
        
        element = new FilterElement("Active", "Activity", (byte) 9);
        this.addFilter("Project", element);
        
        element = new FilterElement("Priority", "Priority", (byte) 9);
        this.addFilter("Project", element);
        
        element = new FilterElement("External", "External", (byte) 9);
        this.addFilter("Project", element);
        
        element = new FilterElement("Category2", "Category2", (byte) 9);
        this.addFilter("Project", element);
        
        element = new FilterElement("Category3", "Category3", (byte) 9);
        this.addFilter("Project", element);
        
        element = new FilterElement("Category4", "Category4", (byte) 9);
        this.addFilter("Project", element);
        
        element = new FilterElement("Category5", "Category5", (byte) 9);
        this.addFilter("Project", element);
        
        
        element = new FilterElement("Employee", "Employee", (byte) 9, true);
        this.addFilter("Job", element);
        
        element = new FilterElement("Unit", "Unit", (byte) 9, true);
        this.addFilter("Employee", element);

        // Here the cost center filter sits on Employee, which matches the chart grouping hours by
        // the employee's cost center.
        element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
        this.addFilter("Employee", element); 
        
        
        
        // The date range is one Start element that carries a separate End element as its last
        // argument. Only the Start element is registered.
        temp =  new FilterElement("Date", "End", (byte) 3);
        element = new FilterElement("Date", "Start", (byte) 5,
        (byte) 0, temp);
        this.addFilter("TimeTracking", element); 

        element = new FilterElement("Job", "Job", (byte) 9);
        this.addFilter("TimeTracking", element);
        
        // Compares Time against the fixed Value "0.0" rather than a named parameter. It is
        // registered directly through temp.
        temp =  new FilterElement("Time", new Value("0.0"), (byte) 4, (byte) 2);
        this.addFilter("TimeTracking", temp);
        
        
        // A second, separate End/Start pair is built so that working times get their own
        // date-range element.
        temp =  new FilterElement("Date", "End", (byte) 3);
        element = new FilterElement("Date", "Start", (byte) 5,
        (byte) 0, temp);
        this.addFilter("WorkingTime", element); 
        
        
        // Ties working times to the employee parameter, because working times have no job or
        // project to filter by.
        element = new FilterElement("Employee", "Employee", (byte) 9);
        this.addFilter("WorkingTime", element);
    }
    
}
