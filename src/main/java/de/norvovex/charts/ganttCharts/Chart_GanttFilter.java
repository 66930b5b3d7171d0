/*
 * Defines the filter criteria that Chart_Gantt3 passes to ChartInputDataFilter to pick projects
 * from report parameters. The constructor first builds three two-part criteria that pair a
 * project's planned begin and end dates with the Start and End parameters. It groups them in one
 * element and registers that element for Project. It then registers one criterion per further
 * project field, each naming the report parameter it is matched against. Every criterion is added
 * under Project, in the order it is built.
 */
package de.norvovex.charts.ganttCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;
import com.infodesire.v20.document.Value;

import java.util.Vector;

public class Chart_GanttFilter
    extends Filter
{

    public Chart_GanttFilter(Application application) {
        
        super(application);
        
        // creates the main critera
        FilterElement element;

        Vector times = new Vector();

        // ProjectBeginDatePlanning compared with Start and End
        FilterElement temp;
        // Each date criterion is made of two linked elements: temp holds the part for End and is
        // passed as the last argument of the element for Start, so both parts belong to one
        // criterion.
        temp
            = new FilterElement( "ProjectBeginDatePlanning","End",
                    (byte) 3  );

        element
            = new FilterElement ( "ProjectBeginDatePlanning","Start",
                    (byte) 5,
                    (byte) 0,
                    temp );

        times.addElement( element );


        // ProjectEndDatePlanning compared with Start and End
       temp
           = new FilterElement( "ProjectEndDatePlanning","End",
                   (byte) 3
                   );

       element
           = new FilterElement ( "ProjectEndDatePlanning","Start",
                   (byte) 5,
                   (byte) 0,
                   temp );

       times.addElement( element );


       // ProjectBeginDatePlanning with Start, ProjectEndDatePlanning with End

       temp
           = new FilterElement ( "ProjectEndDatePlanning","End",
                   (byte) 5 );

       // The third criterion reverses the codes of the first two: the begin date goes with Start
       // under code 3, and the end date with End under code 5.
       element
           = new FilterElement( "ProjectBeginDatePlanning","Start",
                   (byte) 3, (byte) 0, temp);

       times.addElement( element );

       // Wraps the three date criteria from the times vector in one element that has no field or
       // value, so they enter the Project filter as a single grouped criterion.
       element
           = new FilterElement("",(Value)null,(byte) -1,
                   (byte) 1,
                   times);

       // The date group is registered first, ahead of the single-field criteria that follow.
       addFilter("Project", element);

        // project managers

        element
            = new FilterElement("ProjectManagers","Employee",(byte) 9, true );

        // Each following criterion names a project field and then a parameter name, all with code
        // 9. Only ProjectManagers, Unit, Customer and Milestones also pass true.
        addFilter("Project", element);


        // Unit,Unit
        element
            = new FilterElement("Unit","Unit",(byte) 9, true );

        addFilter("Project", element);

        // customer
        element
            = new FilterElement("Customer","Customer",(byte) 9, true );

        addFilter("Project", element);

        // cost-center
        element
            = new FilterElement("CostCenter","CostCenter",(byte) 9);

        // Unlike the three criteria before it, CostCenter is built without the true argument, as
        // are all the later criteria except Milestones.
        addFilter("Project", element);

        // category
        element
            = new FilterElement("Category","CategoryProject",(byte) 9);

        addFilter("Project", element);

        // active
        element
            = new FilterElement("Active","Activity",(byte) 9);

        addFilter("Project", element);

        // Priority
        element
            = new FilterElement("Priority","Priority",(byte) 9);

        addFilter("Project", element);

        // External
        element
            = new FilterElement("External","External",(byte) 9);

        addFilter("Project", element);

        // Category2
        element
            = new FilterElement("Category2","Category2",(byte) 9);

        addFilter("Project", element);

        // Category3
        element
            = new FilterElement("Category3","Category3",(byte) 9);

        addFilter("Project", element);

        // Category4
        element
            = new FilterElement("Category4","Category4",(byte) 9);

        addFilter("Project", element);

        // Category5
        element
            = new FilterElement("Category5","Category5",(byte) 9);

        addFilter("Project", element);


        // milestones
        element
            = new FilterElement("Milestones","Milestone",(byte) 9, true );

        // Milestones closes the list and, like every other criterion here, is filed under Project.
        addFilter("Project", element);

        
    }

}
