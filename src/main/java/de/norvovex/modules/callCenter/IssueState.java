/*
 * Six issue states plus DEFAULT, which aliases RECORDED. As in IssuePriority, ordinals from a
 * static counter drive compareTo and readResolve, and forName maps stored names back to constants.
 * A static table combines any two states into one through add, which CallCenterUtilities uses to
 * fold the states of all a call's issues into the call's state.
 */
package de.norvovex.modules.callCenter;

import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.SimpleCompoundKey;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class IssueState
    implements Comparable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private IssueState( String n ) {
        name = n;
    }
    
    public String getName() {
        return( name );
    }
    
    public String toString() {
        return( getName() );
    }
    
    public String toString( Translator t ) {
        return( t.getCaption( "Value.JobStatus", getName() ) );
    }
    
    private static int nextOrdinal = 0;
    /**
     * Declaration order gives RECORDED 0 up to CLOSED 5, the order compareTo uses and the index
     * readResolve reads from VALS.
     */
    private final int ordinal = nextOrdinal++;
    
    public int compareTo( Object o ) {
        return( ordinal-((IssueState)o).ordinal );
    }
    

    public static final IssueState RECORDED = new IssueState( "Recorded" );
    public static final IssueState TO_BE_APPROVED = new IssueState( "ToBeApproved" );
    public static final IssueState TO_BE_PROCESSED = new IssueState( "ToBeProcessed" );
    public static final IssueState PROCESSING = new IssueState( "Processing" );
    public static final IssueState TO_BE_ANSWERED = new IssueState( "ToBeAnswered" );
    public static final IssueState CLOSED = new IssueState( "Closed" );

    public static final IssueState DEFAULT = RECORDED;

    /**
     * DEFAULT repeats RECORDED at index 6; no ordinal reaches it, and forName stops at index 0
     * first.
     */
    private static final IssueState[] VALS = {
        RECORDED,
        TO_BE_APPROVED,
        TO_BE_PROCESSED,
        PROCESSING,
        TO_BE_ANSWERED,
        CLOSED,
        DEFAULT
    };
    
    /**
     * Swaps a deserialized copy for the shared constant; IssueState inherits identity equals from
     * Object, so a copy would not equal the constants used in the stateTransitions keys.
     */
    private Object readResolve()
        throws ObjectStreamException {
        return( VALS[ ordinal ] );
    }
    
    public static IssueState forName( String s )
        throws ClassNotFoundException {
        // Null or blank yields RECORDED; names are case-sensitive, so "closed" throws
        // ClassNotFoundException.
        if( s==null || s.trim().length()==0 ) {
            return( DEFAULT );
        }
        else {
            for( int i=0; i<VALS.length; ++i ) {
                if( VALS[ i ].name.equals( s ) ) {
                    return( VALS[ i ] );
                }
            }
            throw new ClassNotFoundException( "Invalid job status: '"+s+"'" );
        }
    }
    
    /**
     * Holds all 36 ordered pairs of the six states. The table is symmetric and each entry is one
     * of its two keys, the one ranking higher in this order: ToBeApproved, ToBeProcessed,
     * Processing, Recorded, ToBeAnswered, Closed.
     */
    static Map stateTransitions = new HashMap();
    
    static {
        // Examples: Recorded with ToBeAnswered gives Recorded, and Recorded with Processing gives
        // Processing.
        stateTransitions.put( new SimpleCompoundKey( RECORDED, RECORDED ), RECORDED );
        stateTransitions.put( new SimpleCompoundKey( RECORDED, TO_BE_APPROVED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( RECORDED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( RECORDED, PROCESSING ), PROCESSING );
        stateTransitions.put( new SimpleCompoundKey( RECORDED, TO_BE_ANSWERED ), RECORDED );
        stateTransitions.put( new SimpleCompoundKey( RECORDED, CLOSED ), RECORDED );
    
        // ToBeApproved wins against every state.
        stateTransitions.put( new SimpleCompoundKey( TO_BE_APPROVED, RECORDED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_APPROVED, TO_BE_APPROVED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_APPROVED, TO_BE_PROCESSED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_APPROVED, PROCESSING ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_APPROVED, TO_BE_ANSWERED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_APPROVED, CLOSED ), TO_BE_APPROVED );
    
        // ToBeProcessed wins against all but ToBeApproved.
        stateTransitions.put( new SimpleCompoundKey( TO_BE_PROCESSED, RECORDED ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_PROCESSED, TO_BE_APPROVED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_PROCESSED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_PROCESSED, PROCESSING ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_PROCESSED, TO_BE_ANSWERED ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_PROCESSED, CLOSED ), TO_BE_PROCESSED );
    
        // Processing wins against Recorded, ToBeAnswered and Closed.
        stateTransitions.put( new SimpleCompoundKey( PROCESSING, RECORDED ), PROCESSING );
        stateTransitions.put( new SimpleCompoundKey( PROCESSING, TO_BE_APPROVED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( PROCESSING, TO_BE_PROCESSED ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( PROCESSING, PROCESSING ), PROCESSING );
        stateTransitions.put( new SimpleCompoundKey( PROCESSING, TO_BE_ANSWERED ), PROCESSING );
        stateTransitions.put( new SimpleCompoundKey( PROCESSING, CLOSED ), PROCESSING );
    
        // ToBeAnswered wins only against Closed.
        stateTransitions.put( new SimpleCompoundKey( TO_BE_ANSWERED, RECORDED ), RECORDED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_ANSWERED, TO_BE_APPROVED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_ANSWERED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_ANSWERED, PROCESSING ), PROCESSING );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_ANSWERED, TO_BE_ANSWERED ), TO_BE_ANSWERED );
        stateTransitions.put( new SimpleCompoundKey( TO_BE_ANSWERED, CLOSED ), TO_BE_ANSWERED );
    
        // Closed loses to every other state, so folding gives Closed only when every state folded
        // in is Closed.
        stateTransitions.put( new SimpleCompoundKey( CLOSED, RECORDED ), RECORDED );
        stateTransitions.put( new SimpleCompoundKey( CLOSED, TO_BE_APPROVED ), TO_BE_APPROVED );
        stateTransitions.put( new SimpleCompoundKey( CLOSED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
        stateTransitions.put( new SimpleCompoundKey( CLOSED, PROCESSING ), PROCESSING );
        stateTransitions.put( new SimpleCompoundKey( CLOSED, TO_BE_ANSWERED ), TO_BE_ANSWERED );
        stateTransitions.put( new SimpleCompoundKey( CLOSED, CLOSED ), CLOSED );
    }

    /**
     * Acts as a maximum over the ranking above, so it is associative as well as symmetric: folding
     * Closed, ToBeAnswered, Processing gives ToBeAnswered, then Processing, and any order gives
     * the same result.
     */
    public static IssueState add( IssueState status1, IssueState status2 ) {
        return( ( IssueState )stateTransitions.get( new SimpleCompoundKey( status1, status2 ) ) );
    }
  
}
