/*
 * Keeps plan view settings in its own fields with defaults and forwards the Gantt and planning
 * strategy interface methods to two delegates. Each show flag getter and setter goes to
 * ganttConfiguration, and the priority, consumption, job limit and employee restriction methods go
 * to projectPlanningStrategy. Both delegates must be set before any forwarding call, otherwise
 * that call throws NullPointerException. Because the class implements GanttConfiguration and
 * ProjectPlanningStrategy itself, it can be passed where either is expected while their state
 * lives in the delegates.
 */
package de.norvovex.projectPlanning.config;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.projectPlanning.PlanViewConfiguration;
import de.norvovex.projectPlanning.TimingColorMode;
import de.norvovex.projectPlanning.TimingEditMode;

import java.util.Collection;
import java.util.List;

/**
 * Easiest configuration.
 *
 */

public class SimpleConfiguration
    implements PlanViewConfiguration, GanttConfiguration, ProjectPlanningStrategy {

    /**
     * Null until setColumns; the list passed in is kept by reference.
     */
    private List columns;

    public List getColumns() {
        return columns;
    }

    public void setColumns( List columns ) {
        this.columns = columns;
    }

    /**
     * Defaults to 3; the setter checks no range.
     */
    private byte detailLevel = 3;

    public byte getDetailLevel() {
        return detailLevel;
    }

    public void setDetailLevel( byte detailLevel ) {
        this.detailLevel = detailLevel;
    }

    /**
     * Defaults to "EndStart"; the setter checks no value.
     */
    private String order = "EndStart";

    public String getOrder() {
        return order;
    }

    public void setOrder( String order ) {
        this.order = order;
    }

    /**
     * Read by getNewEntityRowsCount and written by setNewEntityRows, default 10.
     */
    private int newEntityRowsCount = 10;

    public int getNewEntityRowsCount() {
        return newEntityRowsCount;
    }

    public void setNewEntityRows( int newEntityRows ) {
        this.newEntityRowsCount = newEntityRows;
    }

    /**
     * Defaults to 0; the setter checks no range.
     */
    private byte durationFormat = 0;

    public byte getDurationFormat() {
        return durationFormat;
    }

    @Override
    public void setDurationFormat( byte durationFormat ) {
        this.durationFormat = durationFormat;
    }

    /**
     * Defaults to 0; the setter checks no range.
     */
    private byte viewMode = 0;

    @Override
    public byte getViewMode() {
        return viewMode;
    }

    @Override
    public void setViewMode( byte viewMode ) {
        this.viewMode = viewMode;
    }

    private boolean jobMode = false;
    /**
     * Target of every show flag getter and setter; null until setGanttConfiguration.
     */
    private GanttConfiguration ganttConfiguration;

    public boolean getJobMode() {
        return jobMode;
    }

    public void setJobMode( boolean jobMode ) {
        this.jobMode = jobMode;
    }



    public GanttConfiguration getGanttConfiguration() {
        return ganttConfiguration;
    }

    public void setGanttConfiguration(GanttConfiguration ganttConfiguration) {
        this.ganttConfiguration = ganttConfiguration;
    }

    @Override
    public boolean getShowMilestones() {
        // Nothing is cached here, so changes made on the delegate show up at once.
        return ganttConfiguration.getShowMilestones();
    }

    @Override
    public boolean getShowProjects() {
        return ganttConfiguration.getShowProjects();
    }

    @Override
    public boolean getShowProcesses() {
        return ganttConfiguration.getShowProcesses();
    }

    @Override
    public boolean getShowJobs() {
        return ganttConfiguration.getShowJobs();
    }

    @Override
    public boolean getShowPlanned() {
        return ganttConfiguration.getShowPlanned();
    }

    @Override
    public boolean getShowTracked() {
        return ganttConfiguration.getShowTracked();
    }

    @Override
    public boolean getShowDates() {
        return ganttConfiguration.getShowDates();
    }

    @Override
    public boolean getShowEmployees() {
        return ganttConfiguration.getShowEmployees();
    }

    @Override
    public boolean getShowLinks() {
        return ganttConfiguration.getShowLinks();
    }


    @Override
    public void setShowMilestones( boolean showMilestones ) {
        // Writes through, so every holder of the same GanttConfiguration instance sees the change.
        ganttConfiguration.setShowMilestones( showMilestones );
    }

    @Override
    public void setShowProjects( boolean showProjects ) {
        ganttConfiguration.setShowProjects( showProjects );
    }

    @Override
    public void setShowProcesses( boolean showProcesses ) {
        ganttConfiguration.setShowProcesses( showProcesses );
    }

    @Override
    public void setShowJobs(boolean showJobs) {
        ganttConfiguration.setShowJobs( showJobs );
    }

    @Override
    public void setShowPlanned( boolean showPlanned ) {
        ganttConfiguration.setShowPlanned( showPlanned );
    }

    @Override
    public void setShowTracked( boolean showTracked ) {
        ganttConfiguration.setShowTracked( showTracked );
    }

    @Override
    public void setShowDates( boolean showDates ) {
        ganttConfiguration.setShowDates( showDates );
    }

    @Override
    public void setShowEmployees( boolean showEmployees ) {
        ganttConfiguration.setShowEmployees( showEmployees );
    }

    @Override
    public void setShowLinks( boolean showLinks ) {
        ganttConfiguration.setShowLinks( showLinks );
    }


    public ProjectPlanningStrategy getProjectPlanningStrategy() {
        return projectPlanningStrategy;
    }

    public void setProjectPlanningStrategy(ProjectPlanningStrategy projectPlanningStrategy) {
        this.projectPlanningStrategy = projectPlanningStrategy;
    }

    /**
     * Target of the ProjectPlanningStrategy methods; null until setProjectPlanningStrategy.
     */
    private ProjectPlanningStrategy projectPlanningStrategy;


    @Override
    public void clearPriorityModes() {
        // Clears the modes on the delegate itself, so every holder of that strategy loses them.
        projectPlanningStrategy.clearPriorityModes();
    }

    @Override
    public Collection getPriorityModes() {
        // Returns the delegate's collection as it comes.
        return projectPlanningStrategy.getPriorityModes();
    }

    @Override
    public void addPriorityMode( PriorityMode priorityMode ) {
        projectPlanningStrategy.addPriorityMode( priorityMode );
    }


    public ConsumptionMode getConsumptionMode() {
        // Forwards like the annotated methods, even without @Override.
        return projectPlanningStrategy.getConsumptionMode();
    }


    @Override
    public int getMaxJobsPerDay() {
        // Read from the delegate on each call, like the other strategy limits.
        return projectPlanningStrategy.getMaxJobsPerDay();
    }


    @Override
    public double getMinHoursPerJob() {
        return projectPlanningStrategy.getMinHoursPerJob();
    }


    @Override
    public double getCooperativeDecreaseFactor() {
        return projectPlanningStrategy.getCooperativeDecreaseFactor();
    }

    @Override
    public void setApplyEmployeeRestrictions( boolean applyEmployeeRestrictions ) {
        // Written on the delegate; getApplyEmployeeRestrictions reads it back from there.
        projectPlanningStrategy.setApplyEmployeeRestrictions( applyEmployeeRestrictions );
    }


    public boolean getApplyEmployeeRestrictions() {
        return projectPlanningStrategy.getApplyEmployeeRestrictions();
    }


    /**
     * Null until setTimingEditMode.
     */
    private TimingEditMode timingEditMode;
    
    public TimingEditMode getTimingEditMode() {
        return timingEditMode;
    }


    public void setTimingEditMode(TimingEditMode timingEditMode) {
        this.timingEditMode = timingEditMode;
    }

    /**
     * Null until setTimingColorMode.
     */
    private TimingColorMode timingColorMode;

    public TimingColorMode getTimingColorMode() {
        return timingColorMode;
    }
    public void setTimingColorMode(TimingColorMode timingColorMode) {
        this.timingColorMode = timingColorMode;
    }


    /**
     * Defaults to false and is kept here, not in a delegate.
     */
    private boolean sortDescriptive = false;

    @Override
    public boolean getSortDescriptive() {
        return sortDescriptive;
    }

    @Override
    public void setSortDescriptive( boolean sortDescriptive ) {
        this.sortDescriptive = sortDescriptive;
    }
}
