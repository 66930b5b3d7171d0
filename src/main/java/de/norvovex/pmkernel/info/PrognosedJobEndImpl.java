/*
 * Holds a job's earliest and planned prognosed end dates as plain mutable values behind
 * PrognosedJobEnd.
 */
package de.norvovex.pmkernel.info;

import de.norvovex.pmkernel.PrognosedJobEnd;

import java.util.Date;

/**
 * The prognosed ends of a job.
 */
public class PrognosedJobEndImpl implements PrognosedJobEnd {

    /**
     * Both stay null until set; the setters store any Date given, null included, and never check
     * that earliest precedes planned.
     */
    private Date earliestJobEnd;
    private Date plannedJobEnd;


    public Date getEarliestJobEnd() {
        return earliestJobEnd;
    }


    public void setEarliestJobEnd( Date earliestJobEnd ) {
        this.earliestJobEnd = earliestJobEnd;
    }


    public Date getPlannedJobEnd() {
        return plannedJobEnd;
    }


    public void setPlannedJobEnd( Date plannedJobEnd ) {
        this.plannedJobEnd = plannedJobEnd;
    }

}
