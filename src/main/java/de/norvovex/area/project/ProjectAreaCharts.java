package de.norvovex.area.project;

import com.infodesire.v20.chart.ChartRegistry;

import java.util.List;

/**
 * The charts the project area offers: those registered for the ProjectChart document type.
 */
public class ProjectAreaCharts {

    public static final String CHART_DOCUMENT_TYPE = "ProjectChart";


    /**
     * The chart actions. Read from the registry on each call, since charts register when the
     * Projectile classes load.
     */
    public List<String> getChartActions() {
        return ChartRegistry.getChartActions( CHART_DOCUMENT_TYPE );
    }

}
