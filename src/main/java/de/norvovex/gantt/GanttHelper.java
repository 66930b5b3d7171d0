/*
 * Static factories that hand out a new chart implementation, typed as GanttChart, and a new simple
 * configuration on every call.
 */
package de.norvovex.gantt;

import de.norvovex.gantt.chart.GanttChartImpl;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;

public class GanttHelper {

  public static GanttChart createGanttChart() {
    return new GanttChartImpl();
  }
  
  public static SimpleGanttConfiguration createSimpleGanttConfiguration() {
    return new SimpleGanttConfiguration();
  }
  
}
