// Stand-in for the host framework's TimeInterval: the length of a planning interval, with its
// Calendar field and amount (a quarter is 3 months).
package com.infodesire.v20.common.constants;

import java.io.Serializable;
import java.util.Calendar;

public final class TimeInterval implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final TimeInterval DAILY = new TimeInterval( "DAILY", Calendar.DAY_OF_MONTH, 1 );
  public static final TimeInterval WEEKLY = new TimeInterval( "WEEKLY", Calendar.WEEK_OF_YEAR, 1 );
  public static final TimeInterval MONTHLY = new TimeInterval( "MONTHLY", Calendar.MONTH, 1 );
  public static final TimeInterval QUARTERLY = new TimeInterval( "QUARTERLY", Calendar.MONTH, 3 );
  public static final TimeInterval YEARLY = new TimeInterval( "YEARLY", Calendar.YEAR, 1 );

  private static final TimeInterval[] ALL = { DAILY, WEEKLY, MONTHLY, QUARTERLY, YEARLY };

  private final String name;
  private final int field;
  private final int amount;

  private TimeInterval( String name, int field, int amount ) {
    this.name = name;
    this.field = field;
    this.amount = amount;
  }

  public String getName() {
    return name;
  }

  /** The Calendar field one interval steps. */
  public int getCalendarField() {
    return field;
  }

  /** How many units of the field one interval is. */
  public int getAmount() {
    return amount;
  }

  public static TimeInterval[] values() {
    return ALL.clone();
  }

  public static TimeInterval forName( String name ) throws ClassNotFoundException {
    for( TimeInterval t : ALL ) {
      if( t.name.equalsIgnoreCase( name ) ) {
        return t;
      }
    }
    throw new ClassNotFoundException( "No TimeInterval named " + name );
  }

  private Object readResolve() throws ClassNotFoundException {
    return forName( name );
  }

  public String toString() {
    return name;
  }

}
