/*
 * Holds a completion state and a remaining time, either of which may be null for unknown, and lets
 * callers sum several Progress values into one total through accumulate.
 */
package de.norvovex.pmkernel.info;

import de.norvovex.pmkernel.Progress;

/**
 *	Completion.
 */
public class ProgressImpl implements Progress {


    private Double state;
    private Double timeToCompletion;


    public ProgressImpl( Double state, Double timeToCompletion ) {
        setState( state );
        setTimeToCompletion( timeToCompletion );
    }



    public Double getState() {
        return state;
    }



    public void setState( Double state ) {
        this.state = state;
    }



    public Double getTimeToCompletion( ) {
        return timeToCompletion;
    }



    public void setTimeToCompletion( Double timeToCompletion ) {
        this.timeToCompletion = timeToCompletion;
    }


    
    /**
     * Adds current's state scaled by weight and its time to completion unscaled; null parts of
     * current are skipped, and a null total takes the first value. Example: state 20 plus state 50
     * at weight 0.4 gives 40, and times 3 and 2 give 5.
     */
    public void accumulate( Progress current, double weight ) {
        if( current.getState() != null ) {
            if( state == null ) {
                state = new Double( current.getState().doubleValue() * weight );          
            } else {
                state = new Double( state.doubleValue() + current.getState().doubleValue() * weight );
            }
        }
        if( current.getTimeToCompletion() != null ) {
            if( timeToCompletion == null ) {
                timeToCompletion = current.getTimeToCompletion();
            } else {
                timeToCompletion =
                    new Double( timeToCompletion.doubleValue() + current.getTimeToCompletion().doubleValue() );
            }
        }
    }


    @Override public String toString() {
        // Prints state with a percent sign and time with an hour suffix; null parts print as
        // "null".
        return "State=" + getState() + "% TimeToCompletion=" + getTimeToCompletion() + "h";
    }

}
