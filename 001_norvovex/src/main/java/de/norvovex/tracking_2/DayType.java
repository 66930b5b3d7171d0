/*
 * Fixed set of named day types as a type-safe enumeration. Each instance gets an ordinal from a
 * static counter in declaration order, and compareTo and readResolve both rely on it. forName
 * looks a type up by its name.
 */
package de.norvovex.tracking_2;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class DayType implements Comparable, Serializable {


  private final String name;
  
  /**
   * Declared before the constants, so it is 0 when they are initialised in order.
   */
  private static int nextOrdinal = 0;

  private final int ordinal = nextOrdinal++;

  
  private DayType( String name ) {
    this.name = name;
  }


  public String getName() {
    return name;
  }
  

  public String toString() {
    return getName();
  }
  
  
  public int compareTo( Object object ) {
    // Negative when this type was declared earlier, e.g. ANY_DAY before SUNDAY.
    return ordinal - ((DayType)object).ordinal;
  }
  
  
  public static final DayType ANY_DAY = new DayType( "AnyDay" );
  public static final DayType ACTUAL_DAY = new DayType( "ActualDay" );
  public static final DayType WORK_DAY = new DayType( "WorkDay" );
  public static final DayType HOLIDAY = new DayType( "Holiday" );
  
  public static final DayType MONDAY = new DayType( "Monday" );
  public static final DayType TUESDAY = new DayType( "Tuesday" );
  public static final DayType WEDNESDAY = new DayType( "Wednesday" );
  public static final DayType THURSDAY = new DayType( "Thursday" );
  public static final DayType FRIDAY = new DayType( "Friday" );
  public static final DayType SATURDAY = new DayType( "Saturday" );
  public static final DayType SUNDAY = new DayType( "Sunday" );
  
  /**
   * Order must match declaration order, since readResolve indexes it by ordinal.
   */
  private static final DayType[] VALS =
    { ANY_DAY, ACTUAL_DAY, WORK_DAY, HOLIDAY,
      MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY };
  

  private Object readResolve() throws ObjectStreamException {
    // Replaces a deserialized copy with the shared instance, so identity comparisons keep working.
    return VALS[ordinal];
  }
  
  
  public static DayType forName( String name ) throws ClassNotFoundException {
    for( int i = 0; i < VALS.length; ++i ) {
      if( VALS[i].name.equals( name ) ) return VALS[i];
    }
    // Names are matched exactly, case included, and anything else throws.
    throw new ClassNotFoundException( "Invalid day type name: '"+name+"'" );
  }
  
  
}
