/*
 * Sets which documents the payment chart reads by tying document fields to chart parameters for
 * three document types. InvoiceHeader and ForeignInvoice each get one InvoiceDate element bound to
 * the Start parameter, with a chained element bound to End, so both invoice types are filtered by
 * the same period. Project gets six elements, each matching one field against a parameter, such as
 * Category against CategoryProject and Active against Activity.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.chart.FilterElement;

/**
 * A filter for selecting documents needed for calculating the account payments.
 */
public class AccountPaymentChartFilter extends Filter {

    public AccountPaymentChartFilter( Application application ) {
        super( application );

        // target type "InvoiceHeader"
        FilterElement element;
	    FilterElement temp = null;

        // The End element is built first because the Start element takes it as its chained
        // element.
        temp = new FilterElement( "InvoiceDate", "End",
                                  ( byte ) 3 );
        element = new FilterElement( "InvoiceDate", "Start",
                                     ( byte ) 5,
                                     ( byte ) 0,
                                     temp );
        addFilter( "InvoiceHeader", element );


	    // target type "Project"
        element = new FilterElement( "Customer", "Customer",
                                     ( byte ) 9, true );
        // Each addFilter call adds one more element for Project.
        addFilter( "Project", element );

        element = new FilterElement( "CostCenter", "CostCenter",
                                     ( byte ) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "Category", "CategoryProject",
                                     ( byte ) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "Unit", "Unit",
                                     ( byte ) 9, true );
        addFilter( "Project", element );

        element = new FilterElement( "Active", "Activity",
                                     ( byte ) 9 );
        addFilter( "Project", element );

        element = new FilterElement( "External", "External",
                                     ( byte ) 9 );
        addFilter( "Project", element );

        // target type "ForeignInvoice"
        temp = new FilterElement( "InvoiceDate", "End",
                                  ( byte ) 3 );
        // A new End element is built here, so the ForeignInvoice filter shares no element with the
        // InvoiceHeader one.
        element = new FilterElement( "InvoiceDate", "Start",
                                     ( byte ) 5,
                                     ( byte ) 0,
                                     temp );
        addFilter( "ForeignInvoice", element );

    }


}
