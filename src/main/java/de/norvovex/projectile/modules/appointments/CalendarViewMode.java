/*
 * Holds four fixed calendar view modes as singleton instances, with a private constructor, an
 * index per instance, lookup by name and deserialization that returns the shared instance. The
 * public constructor instead builds a nameless helper that adds each mode name, in VALS order, to
 * a server collection named CalendarViewMode and answers the ProgrammingConstants calls.
 */
package de.norvovex.projectile.modules.appointments;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.ProgrammingConstants;
import com.infodesire.v20.application.components.SimpleServerCollection;
import com.infodesire.v20.application.components.impl.ReloadableCollection;
import com.infodesire.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CalendarViewMode implements Comparable, Serializable, ProgrammingConstants {

	public static final String COLLECTION_NAME = "CalendarViewMode";

	private final String name;

    public CalendarViewMode( ServerCollectionManager serverCollectionManager ) {
		name = null;
		ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager,
				COLLECTION_NAME );
		for ( Iterator i = getAll().iterator(); i.hasNext(); ) {
			collection.add( Value.create( ((CalendarViewMode) i.next()).getName() ) );
		}
	}

    public String getCollectionName() {
		return COLLECTION_NAME;
	}

    /**
     * Declared before the constants, so it is already 0 when they are built; that numbers
     * TEAM_FULL 0 through WEEK_VIEW 3, and a helper built later gets 4.
     */
    private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;

    private CalendarViewMode( String name ) {
		this.name = name;
	}

    public String getName() {
		return name;
	}

    public String toString() {
		return getName();
	}

    /**
     * Orders by creation index: TEAM_FULL compared with WEEK_VIEW gives 0 - 3 = -3; an argument
     * that is not a CalendarViewMode throws ClassCastException.
     */
    public int compareTo( Object object ) {
		return ordinal - ((CalendarViewMode) object).ordinal;
	} 

    public static final CalendarViewMode TEAM_FULL = new CalendarViewMode("TeamFull");
    public static final CalendarViewMode TEAM_OVERVIEW = new CalendarViewMode("TeamOverview");
    public static final CalendarViewMode MONTH_VIEW = new CalendarViewMode("MonthView");
    public static final CalendarViewMode WEEK_VIEW = new CalendarViewMode("WeekView");
    public static final CalendarViewMode DEFAULT = null;
    

    /**
     * readResolve indexes this array by ordinal, so its order must match the order in which the
     * constants above are declared.
     */
    private static final CalendarViewMode[] VALS = {
            TEAM_FULL,
            TEAM_OVERVIEW,
            MONTH_VIEW,
            WEEK_VIEW
    };

    private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}

    /**
     * Compares with equals on each stored name, so matching is exact and case-sensitive; null or
     * an unknown name throws ClassNotFoundException.
     */
    public static CalendarViewMode forName( String name ) throws ClassNotFoundException {
		for ( int i=0 ; i<VALS.length ; i++ )
			if ( VALS[i].name.equals( name ) )
				return VALS[i];
		throw new ClassNotFoundException( "Invalid CalendarViewMode name: '" + name + "'" );
	}

    public CalendarViewMode create( String name ) throws ClassNotFoundException {
    	return forName( name );
    }

    public void reload() {}

    public List getAll() {
        return Arrays.asList( VALS );
    }

    public static CalendarViewMode[] all() {
        return VALS;
    }

    /**
     * DEFAULT is null, so no mode is offered as the default.
     */
    public ProgrammingConstants getDefault() {
		return DEFAULT;
	}

    public void start() {}

    public void stop() {}

    public int getOrder() {
		return Integer.MIN_VALUE;
	}

}
