/*
 * Builds the project selection of its charts by registering twelve Project filter elements with
 * the inherited addFilter when constructed. It keeps no state of its own, and its list is the
 * same, in the same order, as in OrderChartFilter and ProjectChartFilter.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the projects of the skill matrix and the project controlling and billed effort reports
 * by their properties.
 */
public class ProjectChart_SkillMatrix_Filter extends Filter {

    public ProjectChart_SkillMatrix_Filter( Application application ) {
        super( application );
        // the project properties, each against the chart parameter of its kind
        addFilter( "Project", new FilterElement( "ProjectManagers", "Employee", (byte) 9, true ) );
        addFilter( "Project", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
        addFilter( "Project", new FilterElement( "Customer", "Customer", (byte) 9, true ) );
        // Unlike the three elements above, this one and every later one leave out the trailing
        // true argument.
        addFilter( "Project", new FilterElement( "CostCenter", "CostCenter", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category", "CategoryProject", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Active", "Activity", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Priority", "Priority", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "External", "External", (byte) 9 ) );
        // Category2 to Category5 use one name for both property and parameter, unlike Category,
        // Active and ProjectManagers.
        addFilter( "Project", new FilterElement( "Category2", "Category2", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category3", "Category3", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category4", "Category4", (byte) 9 ) );
        addFilter( "Project", new FilterElement( "Category5", "Category5", (byte) 9 ) );
    }
}
