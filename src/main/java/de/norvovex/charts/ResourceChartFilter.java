package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the resources booked in the period Start to End, and of the chosen projects.
 */
public class ResourceChartFilter extends Filter {

    public ResourceChartFilter( Application application ) {
        super( application );
        // DateStart to DateEnd overlaps Start to End
        addFilter( "Resource", new FilterElement( "DateStart", "End", (byte) 3, (byte) 0,
                                            new FilterElement( "DateEnd", "Start", (byte) 5 ) ) );
        addFilter( "Resource", new FilterElement( "Project", "Project", (byte) 9, true ) );
    }
}
