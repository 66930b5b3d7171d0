package de.norvovex.area.project;

import com.infodesire.v20.chart.ChartRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The charts the project area offers: those registered for the ProjectChart document type.
 */
public class ProjectAreaCharts {

    public static final String CHART_DOCUMENT_TYPE = "ProjectChart";


    /**
     * The chart actions, sorted. Read from the registry on each call, since charts register when
     * the Projectile classes load.
     */
    public List<String> getChartActions() {

        List<String> actions = new ArrayList<String>();
        String prefix = CHART_DOCUMENT_TYPE + "/";
        Iterator<String> i = ChartRegistry.getCharts().keySet().iterator();
        while ( i.hasNext() ) {
            String name = i.next();
            if ( name.startsWith( prefix ) ) {
                actions.add( name.substring( prefix.length() ) );
            }
        }
        return actions;

    }

}
