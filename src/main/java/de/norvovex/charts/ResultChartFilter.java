/*
 * Configures filter conditions on Project documents. The first is a combined element of three
 * alternatives, each pairing a condition on ProjectBeginDatePlanning or ProjectEndDatePlanning
 * against Start or End with a nested second condition. The rest are single elements that pair a
 * project field with a parameter name, such as ProjectManagers with Employee or Active with
 * Activity.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;
import com.infodesire.v20.document.Value;

import java.util.Vector;

public class ResultChartFilter extends Filter {

  public ResultChartFilter( Application application ) {

    super( application );

    // Each alternative is built from a nested element (temp) that is passed into an outer one. All
    // three are then grouped into one element with an empty name and a null value, and that group
    // is registered as a single Project filter.
    Vector times = new Vector();
    FilterElement temp = new FilterElement( "ProjectBeginDatePlanning", "End", ( byte )3 );
    FilterElement element = new FilterElement( "ProjectBeginDatePlanning", "Start", ( byte )5, ( byte )0, temp );
    times.addElement( element );
    temp = new FilterElement( "ProjectEndDatePlanning", "End", ( byte )3 );
    element = new FilterElement( "ProjectEndDatePlanning", "Start", ( byte )5, ( byte )0, temp );
    times.addElement( element );
    temp = new FilterElement( "ProjectEndDatePlanning", "End", ( byte )5 );
    element = new FilterElement( "ProjectBeginDatePlanning", "Start", ( byte )3, ( byte )0, temp );
    times.addElement( element );
    element = new FilterElement( "", ( Value )null, ( byte )-1, ( byte )1, times );
    addFilter( "Project", element );

    // Only the ProjectManagers and Unit elements pass the extra true argument.
    element = new FilterElement( "ProjectManagers", "Employee", ( byte )9, true );
    addFilter( "Project", element );

    element = new FilterElement( "Unit", "Unit", ( byte )9, true );
    addFilter( "Project", element );

    element = new FilterElement( "CostCenter", "CostCenter", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "Category", "CategoryProject", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "Category2", "Category2", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "Category3", "Category3", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "Category4", "Category4", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "Category5", "Category5", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "Active", "Activity", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "Priority", "Priority", ( byte )9 );
    addFilter( "Project", element );

    element = new FilterElement( "External", "External", ( byte )9 );
    addFilter( "Project", element );

  }
}
