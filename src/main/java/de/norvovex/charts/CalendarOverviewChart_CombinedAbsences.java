package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;

/**
 * The calendar overview with all absences combined under one caption ("Absent"), as the project
 * planning shows it for the project team.
 */
public class CalendarOverviewChart_CombinedAbsences extends CalendarOverviewChart {

   public CalendarOverviewChart_CombinedAbsences() {
   }

   public CalendarOverviewChart_CombinedAbsences( Application application ) {
      super( application, "CalendarOverviewChart_CombinedAbsences" );
      combineAbsences = true;
   }

   /**
    * Registered under the name the project planning gives it, not under the calendar overview's
    * own actions.
    */
   @Override
   public void registerChart() {
      ChartRegistry.registerChart( "ProjectPlanning", "CalendarOverviewChart_CombineAbsences", getClass() );
   }
}
