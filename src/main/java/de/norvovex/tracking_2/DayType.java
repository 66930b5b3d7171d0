package de.norvovex.tracking_2;

import java.io.ObjectStreamException;
import java.io.Serializable;

//clas:class.DayType/ Type for a day, e.g. workday, Monday,...
public class DayType implements Comparable, Serializable
{


    // Members

    //var:field:String/ Day type name
    private final String name;


    // Ordinal

    // Next ordinal to assign.
    private static int nextOrdinal = 0;

    // Assign an ordinal to this day type.
    private final int ordinal = nextOrdinal++;



    // Constructor

    /**
     * Creates Day type
     *
     * @param name Day type name
     */
    private DayType ( String name )
    {
        // Private, so the constants below are the only instances. Each takes the next ordinal in
        // declaration order.
        this.name = name;
    }



    // Accessing

    //clas:method.getName/ Gets the day type name
    public String getName ()
    {
        return name;
    }



    // Overridden

    public String toString ()
    {
        return getName();
    }



    public int compareTo ( Object object )
    {
        // Orders by declaration order, for example ANY_DAY before SUNDAY. Ordinals run from 0 to
        // 10, so the subtraction cannot overflow.
        return ordinal - ( (DayType) object ).ordinal;
    }



    // Prototypic Instances

    //clas:var:static.DayType.ANY_DAY/ All days
    public static final DayType ANY_DAY = new DayType( "AnyDay" );

    //clas:var:static.DayType.ACTUAL_DAY/ Currently selected date
    public static final DayType ACTUAL_DAY = new DayType( "ActualDay" );

    //clas:var:static.DayType.WORK_DAY/ Any day marked as work day
    public static final DayType WORK_DAY = new DayType( "WorkDay" );

    public static final DayType HOLIDAY = new DayType( "Holiday" );

    public static final DayType MONDAY = new DayType( "Monday" );

    public static final DayType TUESDAY = new DayType( "Tuesday" );

    public static final DayType WEDNESDAY = new DayType( "Wednesday" );

    public static final DayType THURSDAY = new DayType( "Thursday" );

    public static final DayType FRIDAY = new DayType( "Friday" );

    public static final DayType SATURDAY = new DayType( "Saturday" );

    public static final DayType SUNDAY = new DayType( "Sunday" );

    // List of all instances for serialization

    private static final DayType[] VALS =
    {
        ANY_DAY, ACTUAL_DAY, WORK_DAY, HOLIDAY, MONDAY, TUESDAY, WEDNESDAY,
        THURSDAY, FRIDAY, SATURDAY, SUNDAY
    };



    // Serialization

    private Object readResolve () throws ObjectStreamException
    {
        // Returns the shared constant so that identity comparisons still hold after
        // deserialization. This relies on VALS listing the constants in the same order as their
        // declarations: MONDAY is the fifth created, so it has ordinal 4 and sits at VALS[4].
        return VALS[ ordinal ];
    }



    /**
     * Searches for type having passed name.
     *
     * @param name Name of type to search for
     * @return Found type; never null
     * @throws ClassNotFoundException Type not found
     */
    public static DayType forName ( String name )
        throws ClassNotFoundException
    {
        // Matching is case-sensitive. A null or unknown name ends in ClassNotFoundException.
        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[ i ].name.equals( name ) )
                return VALS[ i ];

        throw new ClassNotFoundException( "Invalid day type name: '" + name + "'" );
    }
}
