package de.norvovex.pmkernel.info;

import java.util.Date;

/**
 * How far the prognosed ends of a job lie from its planned end: the earliest and the planned prognosed end, and each as a percentage of the planned duration (100 is exactly as planned).
 */
public class JobEndDeviations {

    private double earliestDeviation;
    private double plannedDeviation;
    private Date earliestEnd;
    private Date plannedEnd;


    public double getEarliestDeviation() {
        return earliestDeviation;
    }


    public void setEarliestDeviation( double earliestDeviation ) {
        this.earliestDeviation = earliestDeviation;
    }


    public double getPlannedDeviation() {
        return plannedDeviation;
    }


    public void setPlannedDeviation( double plannedDeviation ) {
        this.plannedDeviation = plannedDeviation;
    }


    public Date getEarliestEnd() {
        return earliestEnd;
    }


    public void setEarliestEnd( Date earliestEnd ) {
        this.earliestEnd = earliestEnd;
    }


    public Date getPlannedEnd() {
        return plannedEnd;
    }


    public void setPlannedEnd( Date plannedEnd ) {
        this.plannedEnd = plannedEnd;
    }

}
