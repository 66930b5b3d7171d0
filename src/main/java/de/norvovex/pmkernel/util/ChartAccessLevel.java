package de.norvovex.pmkernel.util;

/**
 * What a user may see in charts beyond the jobs whose documents he may read himself: as project
 * manager the jobs of the projects he manages, as unit manager the jobs of the members of the
 * units he manages (and their sub units). Obtained from ChartUtils.getChartAccessLevels and
 * applied by ChartUtils.isJobToBeAdded.
 */
public class ChartAccessLevel {

  private final boolean projectManager;
  private final boolean unitManager;

  public ChartAccessLevel( boolean projectManager, boolean unitManager ) {
    this.projectManager = projectManager;
    this.unitManager = unitManager;
  }

  /**
   * True if the user manages at least one project.
   */
  public boolean isProjectManager() {
    return projectManager;
  }

  /**
   * True if the user manages at least one unit.
   */
  public boolean isUnitManager() {
    return unitManager;
  }

  public String toString() {
    return "ChartAccessLevel[projectManager=" + projectManager + ", unitManager=" + unitManager + "]";
  }

}
