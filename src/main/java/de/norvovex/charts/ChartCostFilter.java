package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the projects of the cost charts by their properties, and their cost documents (item
 * sheets, receipts, direct costs, travels, drives, resource usages) by the period Start to End.
 */
public class ChartCostFilter extends Filter {

    public ChartCostFilter( Application application ) {
        this( application, false );
    }

    /**
     * takeEmployeeUnit: the chosen units stand for their employees (the chart takes them from
     * the unit selection), so they do not select projects.
     */
    public ChartCostFilter( Application application, boolean takeEmployeeUnit ) {
        super( application );
        // the project properties, each against the chart parameter of its kind
        addFilter( "Project", new FilterElement( "ProjectManagers", "Employee", (byte) 9, true ) );
        if ( !takeEmployeeUnit ) {
            addFilter( "Project", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
        }
        addFilter( "Project", new FilterElement( "Customer", "Customer", (byte) 9, true ) );
        addFilter( "Project", new FilterElement( "CostCenter", "CostCenter", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category", "CategoryProject", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Active", "Activity", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Priority", "Priority", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "External", "External", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category2", "Category2", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category3", "Category3", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category4", "Category4", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category5", "Category5", (byte) 9 ) );
        // Date from Start to End (either bound may be open)
        addFilter( "ItemSheet", new FilterElement( "Date", "Start", (byte) 5, (byte) 0,
                                            new FilterElement( "Date", "End", (byte) 3 ) ) );
        // Date from Start to End (either bound may be open)
        addFilter( "Receipt", new FilterElement( "Date", "Start", (byte) 5, (byte) 0,
                                            new FilterElement( "Date", "End", (byte) 3 ) ) );
        // Date from Start to End (either bound may be open)
        addFilter( "DirectCost", new FilterElement( "Date", "Start", (byte) 5, (byte) 0,
                                            new FilterElement( "Date", "End", (byte) 3 ) ) );
        // TimeBegin to TimeEnd overlaps Start to End
        addFilter( "Travel", new FilterElement( "TimeBegin", "End", (byte) 3, (byte) 0,
                                            new FilterElement( "TimeEnd", "Start", (byte) 5 ) ) );
        // DriveBegin to DriveEnd overlaps Start to End
        addFilter( "Drive", new FilterElement( "DriveBegin", "End", (byte) 3, (byte) 0,
                                            new FilterElement( "DriveEnd", "Start", (byte) 5 ) ) );
        // DateStart to DateEnd overlaps Start to End
        addFilter( "ResourceUsage", new FilterElement( "DateStart", "End", (byte) 3, (byte) 0,
                                            new FilterElement( "DateEnd", "Start", (byte) 5 ) ) );
    }
}
