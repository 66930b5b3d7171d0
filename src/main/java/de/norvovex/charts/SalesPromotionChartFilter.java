package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the sales promotions in the period Start to End, of the chosen customers and projects.
 */
public class SalesPromotionChartFilter extends Filter {

    public SalesPromotionChartFilter( Application application ) {
        super( application );
        // DateBegin to DateEnd overlaps Start to End
        addFilter( "SalesPromotionHeader", new FilterElement( "DateBegin", "End", (byte) 3, (byte) 0,
                                            new FilterElement( "DateEnd", "Start", (byte) 5 ) ) );
        addFilter( "SalesPromotionHeader", new FilterElement( "Customer", "Customer", (byte) 9 ) );
        addFilter( "SalesPromotionHeader", new FilterElement( "Project", "Project", (byte) 9, true ) );
    }
}
