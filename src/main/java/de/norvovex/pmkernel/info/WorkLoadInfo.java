package de.norvovex.pmkernel.info;

/**
 * The work load of an employee in a period, as a share of the planned working time: the load, the load weighted by project probability, and the most the employee may carry.
 */
public class WorkLoadInfo {

    private double load;
    private double estimatedLoad;
    private double maxLoad;


    public double getLoad() {
        return load;
    }


    public void setLoad( double load ) {
        this.load = load;
    }


    public double getEstimatedLoad() {
        return estimatedLoad;
    }


    public void setEstimatedLoad( double estimatedLoad ) {
        this.estimatedLoad = estimatedLoad;
    }


    public double getMaxLoad() {
        return maxLoad;
    }


    public void setMaxLoad( double maxLoad ) {
        this.maxLoad = maxLoad;
    }

}
