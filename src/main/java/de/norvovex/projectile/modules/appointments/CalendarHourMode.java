/*
 * Implements three fixed calendar hour modes as a type-safe enumeration: a private constructor,
 * one shared instance per name, lookup by name and ordering by creation index. A separate public
 * constructor builds an unnamed helper that adds the three names, in VALS order, to a server
 * collection called CalendarHourMode and answers the ProgrammingConstants calls.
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

public class CalendarHourMode implements Comparable, Serializable, ProgrammingConstants {

	public static final String COLLECTION_NAME = "CalendarHourMode";

	private final String name;

    /**
     * This runs after class initialization has filled VALS, since getAll reads it; the helper's
     * own name is null, so its toString returns null.
     */
    public CalendarHourMode( ServerCollectionManager serverCollectionManager ) {
		name = null;
		ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager,
				COLLECTION_NAME );
		for ( Iterator i = getAll().iterator(); i.hasNext(); ) {
			collection.add( Value.create( ((CalendarHourMode) i.next()).getName() ) );
		}
	}

    public String getCollectionName() {
		return COLLECTION_NAME;
	}

    /**
     * Static initializers run in text order, so this counter is already 0 when the constants below
     * are built; each instance, helpers included, takes the next number, giving FULL_DAY 0,
     * DAY_7_21 1 and DAY_9_19 2.
     */
    private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;

    private CalendarHourMode( String name ) {
		this.name = name;
	}

    public String getName() {
		return name;
	}

    public String toString() {
		return getName();
	}

    public int compareTo( Object object ) {
		return ordinal - ((CalendarHourMode) object).ordinal;
	} 

    public static final CalendarHourMode FULL_DAY = new CalendarHourMode("FullDay");
    public static final CalendarHourMode DAY_7_21 = new CalendarHourMode("Day_7_21");
    public static final CalendarHourMode DAY_9_19 = new CalendarHourMode("Day_9_19");
    public static final CalendarHourMode DEFAULT = null;
    

    private static final CalendarHourMode[] VALS = {
            FULL_DAY,
            DAY_7_21,
            DAY_9_19
    };

    /**
     * Deserialization hands back the shared constant at the stored ordinal, so == comparisons keep
     * working; VALS must therefore list the constants in creation order.
     */
    private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}

    /**
     * Matching is exact and case-sensitive: "day_9_19", an unknown name or null leaves the loop
     * without a match and throws.
     */
    public static CalendarHourMode forName( String name ) throws ClassNotFoundException {
		for ( int i=0 ; i<VALS.length ; i++ )
			if ( VALS[i].name.equals( name ) )
				return VALS[i];
		throw new ClassNotFoundException( "Invalid CalendarHourMode name: '" + name + "'" );
	}

    public CalendarHourMode create( String name ) throws ClassNotFoundException {
    	return forName( name );
    }

    public void reload() {}

    public List getAll() {
        return Arrays.asList( VALS );
    }

    public static CalendarHourMode[] all() {
        return VALS;
    }

    public ProgrammingConstants getDefault() {
		return DEFAULT;
	}

    public void start() {}

    public void stop() {}

    public int getOrder() {
		return Integer.MIN_VALUE;
	}

}
