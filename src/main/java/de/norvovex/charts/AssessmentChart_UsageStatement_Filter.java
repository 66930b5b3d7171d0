package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the receipts of the usage statement: of the chosen projects and employees, dated from
 * Start to End.
 */
public class AssessmentChart_UsageStatement_Filter extends Filter {

    public AssessmentChart_UsageStatement_Filter( Application application ) {
        super( application );
        // Date from Start to End (either bound may be open)
        addFilter( "Receipt", new FilterElement( "Date", "Start", (byte) 5, (byte) 0,
                                            new FilterElement( "Date", "End", (byte) 3 ) ) );
        addFilter( "Receipt", new FilterElement( "Project", "Project", (byte) 9, true ) );
        addFilter( "Receipt", new FilterElement( "Employee", "Employee", (byte) 9 ) );
    }
}
