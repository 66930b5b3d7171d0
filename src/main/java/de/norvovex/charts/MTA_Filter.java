package de.norvovex.charts;

import com.infodesire.v20.application.Application;

/**
 * Milestone trend analysis and project completion select their projects as the project structure
 * chart does: planning period and properties.
 */
public class MTA_Filter extends ProjectStructureChartFilter {

    public MTA_Filter( Application application ) {
        super( application );
    }
}
