/*
 * A fixed set of five issue priorities named "1" to "5", with DEFAULT aliasing NORMAL. Each
 * constant takes an ordinal from a static counter in declaration order; it drives compareTo and
 * lets readResolve return the shared constant after deserialization, so identity checks such as
 * those in getTicketSeverity keep working. forName maps a stored name back to its constant.
 */
package de.norvovex.modules.callCenter;

import com.infodesire.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class IssuePriority
    implements Comparable, Serializable {
    
    private static final long serialVersionUID = 1L;

    private final String name;

    private IssuePriority( String n ) {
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
     * Instance initializers run in each constructor, so LOW gets 0 up to IMMEDIATELY 4, and
     * compareTo orders LOW below IMMEDIATELY.
     */
    private final int ordinal = nextOrdinal++;

    public int compareTo( Object o ) {
        return( ordinal-((IssuePriority)o).ordinal );
    }

    public static final IssuePriority LOW = new IssuePriority( "1" );
    public static final IssuePriority NORMAL = new IssuePriority( "2" );
    public static final IssuePriority IMPORTANT = new IssuePriority( "3" );
    public static final IssuePriority URGENT = new IssuePriority( "4" );
    public static final IssuePriority IMMEDIATELY = new IssuePriority( "5" );
    
    public static final IssuePriority DEFAULT = NORMAL;

    /**
     * DEFAULT repeats NORMAL at the end; readResolve uses only indexes 0 to 4, and forName finds
     * NORMAL at its first match.
     */
    private static final IssuePriority[] VALS = {
        LOW, NORMAL, IMPORTANT, URGENT, IMMEDIATELY, DEFAULT
    };

    private Object readResolve()
        throws ObjectStreamException {
      return( VALS[ ordinal ] );
    }

    public static IssuePriority forName( String s ) 
        throws ClassNotFoundException {
        // Null or blank gives DEFAULT; any other name must match exactly, so " 3 " with spaces
        // throws ClassNotFoundException.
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
     * Each severity equals the priority's name; IMMEDIATELY reaches the last branch and yields
     * "5".
     */
    public String getTicketSeverity() {
        if( this==LOW ) {
            return( "1" );
        }
        else if( this==NORMAL ) {
            return( "2" );
        }
        else if( this==IMPORTANT ) {
            return( "3" );
        }
        else if( this==URGENT ) {
            return( "4" );
        }
        else {
            return( "5" );
        }
    }
    
}
