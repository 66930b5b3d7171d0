package de.norvovex.charts.projectCharts.projectSectionMatrix;

/**
 * The planned and actual time of one section and project of the project section matrix, in hours
 * and in full-time equivalents; the chart adds to them step by step.
 */
public class MatrixEntry {

    private double plannedTime;
    private double actualTime;
    private double plannedTimeFTE;
    private double actualTimeFTE;

    public double getPlannedTime() { return plannedTime; }
    public void setPlannedTime( double plannedTime ) { this.plannedTime = plannedTime; }
    public double getActualTime() { return actualTime; }
    public void setActualTime( double actualTime ) { this.actualTime = actualTime; }
    public double getPlannedTimeFTE() { return plannedTimeFTE; }
    public void setPlannedTimeFTE( double plannedTimeFTE ) { this.plannedTimeFTE = plannedTimeFTE; }
    public double getActualTimeFTE() { return actualTimeFTE; }
    public void setActualTimeFTE( double actualTimeFTE ) { this.actualTimeFTE = actualTimeFTE; }
}
