/*
 * Defines which project fields a chart's input parameters can restrict. The constructor registers
 * every element under the document type "Project": first one compound element that gathers three
 * comparisons between the planning begin and end dates and the Start and End parameters, then one
 * element per classification field. These fields are unit, customer, cost center, the categories,
 * activity, priority and external. Each element pairs a project field with a parameter name, and a
 * chart input filter then reads these elements.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;
import com.infodesire.v20.document.Value;

import java.util.Vector;

public class ProjectStructureChartFilter extends Filter {



  /**
   * Constructor.<br>
   *
   * @param pApplication Saved for later access to application data
   */
  public ProjectStructureChartFilter( Application pApplication ) {

    // The superclass must be built first because addFilter is called on it right after.
    super( pApplication );

    // Planning dates compared with the period, combined into one subexpression.
    Vector moreTemp = new Vector();
    FilterElement ft = new FilterElement( "ProjectBeginDatePlanning", "End", (byte)3 );
    // Each date comparison is built in two steps: the inner element on the End parameter is
    // created first and handed to the outer element on the Start parameter, so both bounds travel
    // as one element.
    FilterElement f = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte)5, (byte)0, ft );
    moreTemp.addElement( f );
    ft = new FilterElement( "ProjectEndDatePlanning", "End", (byte)3 );
    f = new FilterElement( "ProjectEndDatePlanning", "Start", (byte)5, (byte)0, ft );
    moreTemp.addElement( f );

    // The third comparison swaps the pairing: the end date is now checked against End and the
    // begin date against Start, with the two comparison codes exchanged.
    ft = new FilterElement( "ProjectEndDatePlanning", "End", (byte)5 );
    f = new FilterElement( "ProjectBeginDatePlanning", "Start", (byte)3, (byte)0, ft );
    moreTemp.addElement( f );
    // The wrapper has no field and no value of its own; it only carries the three collected
    // comparisons, so they are registered as one subexpression instead of three separate filters.
    f = new FilterElement( "", (Value)null, (byte)-1, (byte)1, moreTemp );
    addFilter( "Project", f );

    // Unit.
    f = new FilterElement( "Unit", "Unit", (byte)9, true );
    addFilter( "Project", f );

    // Customer.
    f = new FilterElement( "Customer", "Customer", (byte)9, true );
    addFilter( "Project", f );

    // Cost Center.
    f = new FilterElement( "CostCenter", "CostCenter", (byte)9 );
    addFilter( "Project", f );

    // Project Category.
    f = new FilterElement( "Category", "CategoryProject", (byte)9 );
    addFilter( "Project", f );

    // Activity.
    f = new FilterElement( "Active", "Activity", (byte)9 );
    addFilter( "Project", f );

    // Priority.
    f = new FilterElement( "Priority", "Priority", (byte)9 );
    addFilter( "Project", f );

    // External.
    f = new FilterElement( "External", "External", (byte)9 );
    addFilter( "Project", f );

    // Extended Category.
    f = new FilterElement( "Category2", "Category2", (byte)9 );
    addFilter( "Project", f );
    f = new FilterElement( "Category3", "Category3", (byte)9 );
    addFilter( "Project", f );
    f = new FilterElement( "Category4", "Category4", (byte)9 );
    addFilter( "Project", f );
    f = new FilterElement( "Category5", "Category5", (byte)9 );
    addFilter( "Project", f );

  }


}
