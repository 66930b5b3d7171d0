package de.norvovex.pmkernel.consolidation.budget;

/**
 * The budget time and cost summed up in one cell of a budget consolidation.
 */
public class ConsolidatedBudget {

    private double time;
    private double cost;

    public ConsolidatedBudget( double time, double cost ) {
        this.time = time;
        this.cost = cost;
    }


    public double getTime() {
        return time;
    }


    /**
     * Adds time and cost of one more budget to this cell.
     */
    public void add( double time, double cost ) {
        this.time += time;
        this.cost += cost;
    }

}
