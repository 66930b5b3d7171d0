/*
 * Variant of EmployeeOccupation_Overview that is constructed under its own chart name, clears
 * showIndicatorLines after the parent constructor runs, and registers its own AssessmentChart
 * action.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

public class EmployeeOccupation_Reduced extends EmployeeOccupation_Overview {

	public EmployeeOccupation_Reduced(){}
	public EmployeeOccupation_Reduced( Application application ){
		super( application, "EmployeeOccupation_Reduced" );
		showIndicatorLines = false;
	}

	public void registerChart(){
		ChartRegistry.registerChart( "AssessmentChart", "PerformEmployeeOccupation_Reduced", getClass() );
	}
}
