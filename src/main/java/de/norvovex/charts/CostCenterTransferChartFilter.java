/*
 * Registers filter elements on Project, Job, Employee and TimeTracking for the cost center
 * transfer chart. Unlike the employee variant, unit and cost center are applied to Project, and
 * there are no WorkingTime or Time elements.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Filter for CostCenterChart transfer
 */

 
class CostCenterTransferChartFilter extends Filter {
    
    public CostCenterTransferChartFilter(Application application) {
        // All elements are created and registered in the constructor. The element variable is
        // reused, so each element is added before the next assignment.
        super(application);
        
        FilterElement element;
        FilterElement temp;
        
        element = new FilterElement("ProjectManagers", "Employee", (byte) 9, true);
        this.addFilter("Project", element);
        
        
        // The Unit and CostCenter elements are attached to the Project type here, so the project's
        // fields are filtered rather than the employee's.
        element = new FilterElement("Unit", "Unit", (byte) 9, true);
        this.addFilter("Project", element);
        
        element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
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
        
        // Unit is also registered on Employee, so it applies at both the project level and the
        // employee level.
        element = new FilterElement("Unit", "Unit", (byte) 9, true);
        this.addFilter("Employee", element);
        
        
        
        // The date range is a Start element holding its End counterpart. Only the Start element is
        // registered, on TimeTracking.
        temp =  new FilterElement("Date", "End", (byte) 3);
        element = new FilterElement("Date", "Start", (byte) 5,
        (byte) 0, temp);
        this.addFilter("TimeTracking", element); 
        
        element = new FilterElement("Job", "Job", (byte) 9);
        this.addFilter("TimeTracking", element); 
    }
    
}
