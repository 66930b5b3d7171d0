package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * Selects the employees of the customer contacts report by unit and cost centre.
 */
public class Report_CustomerContactsFilter extends Filter {

    public Report_CustomerContactsFilter( Application application ) {
        super( application );
        // employees by unit and cost centre
        addFilter( "Employee", new FilterElement( "Unit", "Unit", (byte) 9, true ) );
        addFilter( "Employee", new FilterElement( "CostCenter", "CostCenter", (byte) 9 ) );
    }
}
