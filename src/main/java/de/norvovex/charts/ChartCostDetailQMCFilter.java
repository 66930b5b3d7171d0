package de.norvovex.charts;

import com.infodesire.v20.application.Application;

/**
 * The cost detail chart (QMC) selects its projects and cost documents as the cost chart does.
 */
public class ChartCostDetailQMCFilter extends ChartCostFilter {

    public ChartCostDetailQMCFilter( Application application ) {
        super( application );
    }
}
