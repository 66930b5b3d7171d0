/*
 * Sets up the chart's filter criteria by registering filter elements under three document types:
 * one under Employee, three under Project and two under Job, each built with the byte value 9 as
 * its third argument.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

public class ProducingChartFilter extends Filter
{

    public ProducingChartFilter(Application application)
    {
        super(application);

        FilterElement element;
        // The Unit, Occupation and Employee elements pass an extra true argument, which the three
        // Project elements leave out.
        element = new FilterElement("Unit","Unit",(byte) 9,true);
        addFilter("Employee",element);

        element = new FilterElement("CostCenter", "CostCenter", (byte) 9);
        addFilter("Project",element);
        element = new FilterElement("Category", "CategoryProject", (byte) 9);
        addFilter("Project",element);
        element = new FilterElement("External", "External", (byte) 9);
        addFilter("Project",element);

        element = new FilterElement("Occupation","Occupation",(byte) 9,true);
        addFilter("Job", element);

        element = new FilterElement("Employee", "Employee", (byte) 9,true);
        addFilter("Job", element);
    }
}
