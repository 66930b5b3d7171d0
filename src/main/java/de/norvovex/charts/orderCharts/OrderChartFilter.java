package de.norvovex.charts.orderCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the invoices (by InvoiceDate) and offers (by OfferDate) of the order charts in the
 * period Start to End.
 */
public class OrderChartFilter extends Filter {

    public OrderChartFilter( Application application ) {
        super( application );
        // InvoiceDate from Start to End (either bound may be open)
        addFilter( "InvoiceHeader", new FilterElement( "InvoiceDate", "Start", (byte) 5, (byte) 0,
                                            new FilterElement( "InvoiceDate", "End", (byte) 3 ) ) );
        // OfferDate from Start to End (either bound may be open)
        addFilter( "OfferHeader", new FilterElement( "OfferDate", "Start", (byte) 5, (byte) 0,
                                            new FilterElement( "OfferDate", "End", (byte) 3 ) ) );
    }
}
