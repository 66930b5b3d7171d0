package de.norvovex.charts.earnedValue;

import com.infodesire.v20.application.Application;

/**
 * The earned value analysis chart under the name the project planning uses: the EarnedValueChart
 * of the charts package.
 */
public class EarnedValueChart extends de.norvovex.charts.EarnedValueChart {

    public EarnedValueChart() {
    }

    public EarnedValueChart( Application application ) {
        super( application );
    }

}
