package de.norvovex.charts.orderCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

/**
 * AssumedOffers_Reduced
 * Is subclass of AssumedOffers_Overview
 * displays only unincluded offers for given time range.
 *
 */
public class AssumedOffers_Reduced extends AssumedOffers_Overview {

    /**
     * Standard constructor.
     */
	public AssumedOffers_Reduced() {

        super();

    }

    /**
     * Constructor.
     * @param application the application
     */
	public AssumedOffers_Reduced( Application application ) {

        // The flag is only switched after the parent constructor has run, but that constructor
        // creates both templates, so the reduced one exists.
        super( application, "AssumedOffers_Reduced" );
        showIncludedOffers = false;
    }

    /***********************************************************************
     * Register this chart.
     **********************************************************************/
    public void registerChart() {

        // Registered under its own name, so it is offered next to the full overview.
        ChartRegistry.registerChart( "OrderChart",
            "PerformAssumedOffers_Reduced", this.getClass() );

    }
}
