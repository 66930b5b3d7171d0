package de.norvovex.projectPlanning.util;

import com.infodesire.v20.application.Application;

import java.text.ParseException;

/**
 * One entry of the predecessor or successor field of the planning view: the row number of the
 * linked entity, optionally followed by the timing's type as two letters, the end of the source
 * and the end of the target that are linked, e.g. "7" or "7EB" (end of 7 to begin of this row).
 * The letters are the captions "B" and "E" of the ProjectPlanning category.
 */
public class LinkString {

    private Integer id;
    private boolean hasType;
    private boolean sourceIsB;
    private boolean targetIsB;
    private String begin;
    private String end;

    public LinkString( int id, boolean hasType, boolean sourceIsB, boolean targetIsB, Application application ) {
        this.id = new Integer( id );
        this.hasType = hasType;
        this.sourceIsB = sourceIsB;
        this.targetIsB = targetIsB;
        setLetters( application );
    }

    /**
     * Reads "7" or "7EB"; anything else throws ParseException.
     */
    public LinkString( String text, Application application ) throws ParseException {
        setLetters( application );
        String s = text.trim();
        int digits = 0;
        while ( digits < s.length() && Character.isDigit( s.charAt( digits ) ) ) {
            digits++;
        }
        if ( digits == 0 ) {
            throw new ParseException( "No number in '" + text + "'", 0 );
        }
        id = Integer.valueOf( s.substring( 0, digits ) );
        String type = s.substring( digits );
        if ( type.length() == 0 ) {
            hasType = false;
            targetIsB = true;
        }
        else if ( type.length() == 2 ) {
            hasType = true;
            sourceIsB = isBegin( type.substring( 0, 1 ), text, digits );
            targetIsB = isBegin( type.substring( 1 ), text, digits );
        }
        else {
            throw new ParseException( "Invalid timing type in '" + text + "'", digits );
        }
    }

    private void setLetters( Application application ) {
        begin = application.getCaption( "ProjectPlanning", "B" );
        end = application.getCaption( "ProjectPlanning", "E" );
    }

    private boolean isBegin( String letter, String text, int offset ) throws ParseException {
        if ( letter.equalsIgnoreCase( begin ) )
            return true;
        if ( letter.equalsIgnoreCase( end ) )
            return false;
        throw new ParseException( "Invalid timing type in '" + text + "'", offset );
    }

    public Integer getId() {
        return id;
    }

    public boolean getHasType() {
        return hasType;
    }

    /**
     * The timing's order: StartStart, StartEnd, EndStart or EndEnd.
     */
    public String getOrderString() {
        return ( sourceIsB ? "Start" : "End" ) + ( targetIsB ? "Start" : "End" );
    }

    public String toString() {
        if ( !hasType )
            return id.toString();
        return id + ( sourceIsB ? begin : end ) + ( targetIsB ? begin : end );
    }

    public boolean equals( Object o ) {
        if ( !( o instanceof LinkString ) )
            return false;
        LinkString other = (LinkString) o;
        return id.equals( other.id ) && hasType == other.hasType
            && ( !hasType || ( sourceIsB == other.sourceIsB && targetIsB == other.targetIsB ) );
    }

    public int hashCode() {
        return id.hashCode();
    }

}
