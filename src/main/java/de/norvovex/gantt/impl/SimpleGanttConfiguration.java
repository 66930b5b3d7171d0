/*
 * Holds ten independent boolean switches, each with a getter and a setter and nothing else. No
 * combination is checked: jobs can be shown while projects are hidden, or planned and tracked
 * entries both switched off. The values change only through the setters.
 */
package de.norvovex.gantt.impl;

import de.norvovex.gantt.GanttConfiguration;

/**
 * A gantt configuration held in fields. By default processes, projects, milestones, planned
 * entries, dates, links and states are shown; jobs, tracked entries and employees are not.
 */
public class SimpleGanttConfiguration implements GanttConfiguration {

	private boolean showMilestones = true;
	private boolean showProjects = true;
	private boolean showProcesses = true;
	/**
	 * Jobs and employees start hidden, while every other entity kind starts shown.
	 */
	private boolean showJobs = false;
	/**
	 * Planned and tracked are separate flags, so both, either or neither can be on.
	 */
	private boolean showPlanned = true;
	/**
	 * Off by default; the GanttRow contract ties secondary lines and extra markers to charts that
	 * show tracked entries.
	 */
	private boolean showTracked = false;
	private boolean showDates = true;
	private boolean showEmployees = false;
	/**
	 * Links and states start on, as do dates.
	 */
	private boolean showLinks = true;
	private boolean showStates = true;

	public boolean getShowMilestones() { return showMilestones; }
	public void setShowMilestones( boolean showMilestones ) { this.showMilestones = showMilestones; }
	public boolean getShowProjects() { return showProjects; }
	public void setShowProjects( boolean showProjects ) { this.showProjects = showProjects; }
	public boolean getShowProcesses() { return showProcesses; }
	public void setShowProcesses( boolean showProcesses ) { this.showProcesses = showProcesses; }
	public boolean getShowJobs() { return showJobs; }
	public void setShowJobs( boolean showJobs ) { this.showJobs = showJobs; }
	public boolean getShowPlanned() { return showPlanned; }
	public void setShowPlanned( boolean showPlanned ) { this.showPlanned = showPlanned; }
	public boolean getShowTracked() { return showTracked; }
	public void setShowTracked( boolean showTracked ) { this.showTracked = showTracked; }
	public boolean getShowDates() { return showDates; }
	public void setShowDates( boolean showDates ) { this.showDates = showDates; }
	public boolean getShowEmployees() { return showEmployees; }
	public void setShowEmployees( boolean showEmployees ) { this.showEmployees = showEmployees; }
	public boolean getShowLinks() { return showLinks; }
	public void setShowLinks( boolean showLinks ) { this.showLinks = showLinks; }
	public boolean getShowStates() { return showStates; }
	public void setShowStates( boolean showStates ) { this.showStates = showStates; }

}
