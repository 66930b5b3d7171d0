/*
 * Project controlling chart variant that calls the parent constructor with true and registers
 * itself under "ProjectControllingOverview" in the "ProjectChart" group.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class Report_ProjectControllingChart_Overview
    extends de.norvovex.charts.projectCharts.Report_ProjectControllingChart {



    /**
     * The default constructor.
     */
    public Report_ProjectControllingChart_Overview() { 
        super(); 
    }



    /**
     * The constructor to be used for instantiation.
     */
    public Report_ProjectControllingChart_Overview (Application application) { 
	super (application, true);
    }



    public void registerChart() {
        // Registers the runtime class, so a subclass would be registered under these same names.
        ChartRegistry.registerChart ("ProjectChart", "ProjectControllingOverview", this.getClass());
    }

}
