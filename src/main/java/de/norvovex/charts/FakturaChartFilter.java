package de.norvovex.charts;

import com.infodesire.v20.application.Application;

import de.norvovex.charts.assessmentCharts.FakturaFilter;

/**
 * The Faktura filter under the name the cost and invoice detail charts use: projects by their
 * properties.
 */
public class FakturaChartFilter extends FakturaFilter {

    public FakturaChartFilter( Application application ) {
        super( application );
    }
}
