package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the transaction positions of the chosen accounts in the period Start to End.
 */
public class TransactionPositionChartFilter extends Filter {

    public TransactionPositionChartFilter( Application application ) {
        super( application );
        addFilter( "TransactionPosition", new FilterElement( "Account", "Account", (byte) 9 ) );
        // Date from Start to End (either bound may be open)
        addFilter( "TransactionPosition", new FilterElement( "Date", "Start", (byte) 5, (byte) 0,
                                            new FilterElement( "Date", "End", (byte) 3 ) ) );
    }
}
