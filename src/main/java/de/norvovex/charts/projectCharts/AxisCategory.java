package de.norvovex.charts.projectCharts;

import com.infodesire.v20.util.TimePeriod;

/**
 * One category of a matrix axis: a key (an id, a collection entry or a time period) with its
 * caption. Categories are ordered by time period, then caption, then key; OTHER, the category of
 * everything no other category takes, comes last and is compared by identity.
 */
public class AxisCategory implements Comparable {

    public static final AxisCategory OTHER = new AxisCategory( ( String ) null, "Other" );

    private final String key;
    private final String caption;
    private final TimePeriod timePeriod;

    public AxisCategory( String key, String caption ) {
        this.key = key;
        this.caption = caption;
        this.timePeriod = null;
    }

    /**
     * A category of the timeline: the period is its key.
     */
    public AxisCategory( TimePeriod timePeriod, String caption ) {
        this.key = timePeriod.toString();
        this.caption = caption;
        this.timePeriod = timePeriod;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public TimePeriod getTimePeriod() {
        return timePeriod;
    }

    public boolean isTimePeriod() {
        return timePeriod != null;
    }

    public int compareTo( Object o ) {
        AxisCategory other = ( AxisCategory ) o;
        if ( this == other ) return 0;
        if ( this == OTHER ) return 1;
        if ( other == OTHER ) return -1;
        int result = 0;
        if ( timePeriod != null && other.timePeriod != null && timePeriod.getStart() != null
             && other.timePeriod.getStart() != null ) {
            result = timePeriod.getStart().compareTo( other.timePeriod.getStart() );
        }
        if ( result == 0 ) result = compare( caption, other.caption );
        if ( result == 0 ) result = compare( key, other.key );
        return result;
    }

    private static int compare( String a, String b ) {
        if ( a == null || b == null ) return a == null ? ( b == null ? 0 : -1 ) : 1;
        return a.compareToIgnoreCase( b ) != 0 ? a.compareToIgnoreCase( b ) : a.compareTo( b );
    }

    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof AxisCategory ) || this == OTHER || o == OTHER ) return false;
        AxisCategory other = ( AxisCategory ) o;
        return key == null ? other.key == null : key.equals( other.key );
    }

    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    public String toString() {
        return caption;
    }
}
