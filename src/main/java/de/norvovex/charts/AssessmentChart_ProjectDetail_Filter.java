/*
 * Defines the settings for the project detail chart's filter: a Start to End range on TimeTracking
 * Date, project limits on cost center, category, unit, external flag and activity, and an employee
 * limit on jobs. Each FilterElement pairs a document field with a setting name, and addFilter()
 * files it under the document type it narrows.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

public class AssessmentChart_ProjectDetail_Filter
    extends
      Filter {

  public AssessmentChart_ProjectDetail_Filter( Application application ) {
    this( application, false );
  }

  /**
   * takeEmployeeUnit: the chosen units stand for their employees, so they do not select projects.
   */
  public AssessmentChart_ProjectDetail_Filter( Application application, boolean takeEmployeeUnit ) {
    super( application );
    FilterElement temp = null;
    FilterElement element = null;

    // The End element is nested in the Start element, so both bounds form one Date filter.
    temp = new FilterElement( "Date", "End", (byte) 3 );
    element = new FilterElement( "Date", "Start", (byte) 5, (byte) 0, temp );
    addFilter( "TimeTracking", element );

    element = new FilterElement( "CostCenter", "CostCenter", (byte) 9 );
    addFilter( "Project", element );

    element = new FilterElement( "Category", "CategoryProject", (byte) 9 );
    addFilter( "Project", element );

    // Units narrow projects only when takeEmployeeUnit is false.
    element = new FilterElement( "Unit", "Unit", (byte) 9, true );
    if ( !takeEmployeeUnit ) addFilter( "Project", element );

    element = new FilterElement( "External", "External", (byte) 9 );
    addFilter( "Project", element );

    element = new FilterElement( "Active", "Activity", (byte) 9 );
    addFilter( "Project", element );

    element = new FilterElement( "Employee", "Employee", (byte) 9, true );
    addFilter( "Job", element );
  }

}
