/*
 * Defines filter criteria for Project documents: twelve elements, each registered under "Project"
 * with a name, a second name and the same value 9. Only ProjectManagers, Unit and Customer pass
 * the extra true argument.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

public class FakturaFilter
  extends Filter
{
  public FakturaFilter( Application application )
  {
    super( application );

    // One variable is reused for each element, and addFilter is called right after each
    // assignment, so every element is registered before it is replaced.
    FilterElement element = new FilterElement( "ProjectManagers", "Employee", (byte)9, true );
    addFilter( "Project", element );
    element = new FilterElement( "Unit", "Unit", (byte)9, true );
    addFilter( "Project", element );
    element = new FilterElement( "Customer", "Customer", (byte)9, true );
    addFilter( "Project", element );
    element = new FilterElement( "CostCenter", "CostCenter", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category", "CategoryProject", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "Active", "Activity", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "Priority", "Priority", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "External", "External", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category2", "Category2", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category3", "Category3", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category4", "Category4", (byte)9 );
    addFilter( "Project", element );
    element = new FilterElement( "Category5", "Category5", (byte)9 );
    addFilter( "Project", element );
  }
}
