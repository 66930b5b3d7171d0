package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the resource usages in the period Start to End, and of the chosen projects.
 */
public class ResourceUsageChartFilter extends Filter {

    public ResourceUsageChartFilter( Application application ) {
        super( application );
        // DateStart to DateEnd overlaps Start to End
        addFilter( "ResourceUsage", new FilterElement( "DateStart", "End", (byte) 3, (byte) 0,
                                            new FilterElement( "DateEnd", "Start", (byte) 5 ) ) );
        addFilter( "ResourceUsage", new FilterElement( "Project", "Project", (byte) 9, true ) );
    }
}
