/*
 * Flags that choose which entity types and which layers (planned, tracked, dates, employees,
 * links) a chart draws; the drawing code reads the getters and callers change them through the
 * setters. getShowStates has a false default and no setter, so only an implementation that
 * overrides it reports true.
 */
package de.norvovex.gantt;

public interface GanttConfiguration {

  public boolean getShowMilestones();
  
  public boolean getShowProjects();
  
  public boolean getShowProcesses();
  
  public boolean getShowJobs();
  
  public boolean getShowPlanned();
  
  public boolean getShowTracked();

  public boolean getShowDates();

  public boolean getShowEmployees();
  
  public boolean getShowLinks();
  
  /**
   * Adds a legend column with the state of each row; configurations that know no states show
   * none.
   */
  public default boolean getShowStates() {
    return false;
  }
  
  
  
  public void setShowMilestones( boolean showMilestones );
  
  public void setShowProjects( boolean showProjects );
  
  public void setShowProcesses( boolean showProcesses );
  
  public void setShowJobs( boolean showJobs );
  
  public void setShowPlanned( boolean showPlanned );
  
  public void setShowTracked( boolean showTracked );

  public void setShowDates( boolean showDates);

  public void setShowEmployees( boolean showEmployees );
  
  public void setShowLinks( boolean showLinks );
  
  
  
}
