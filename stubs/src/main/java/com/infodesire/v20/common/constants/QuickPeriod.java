// Stand-in for the host framework's QuickPeriod: a part of a calendar year (the year, a half, a
// quarter or a month), by name ("Year", "HalfYear1", "Quarter3", "Month12"). Periods of one kind
// follow each other; DateUtils scrolls and builds them.
package com.infodesire.v20.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class QuickPeriod implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final List<QuickPeriod> ALL = new ArrayList<QuickPeriod>();

  public static final QuickPeriod YEAR = new QuickPeriod( "Year", 12, 0 );
  public static final QuickPeriod HALF_YEAR_1 = new QuickPeriod( "HalfYear1", 6, 0 );
  public static final QuickPeriod HALF_YEAR_2 = new QuickPeriod( "HalfYear2", 6, 1 );
  public static final QuickPeriod QUARTER_1 = new QuickPeriod( "Quarter1", 3, 0 );
  public static final QuickPeriod QUARTER_2 = new QuickPeriod( "Quarter2", 3, 1 );
  public static final QuickPeriod QUARTER_3 = new QuickPeriod( "Quarter3", 3, 2 );
  public static final QuickPeriod QUARTER_4 = new QuickPeriod( "Quarter4", 3, 3 );
  public static final QuickPeriod MONTH_1 = new QuickPeriod( "Month1", 1, 0 );
  public static final QuickPeriod MONTH_2 = new QuickPeriod( "Month2", 1, 1 );
  public static final QuickPeriod MONTH_3 = new QuickPeriod( "Month3", 1, 2 );
  public static final QuickPeriod MONTH_4 = new QuickPeriod( "Month4", 1, 3 );
  public static final QuickPeriod MONTH_5 = new QuickPeriod( "Month5", 1, 4 );
  public static final QuickPeriod MONTH_6 = new QuickPeriod( "Month6", 1, 5 );
  public static final QuickPeriod MONTH_7 = new QuickPeriod( "Month7", 1, 6 );
  public static final QuickPeriod MONTH_8 = new QuickPeriod( "Month8", 1, 7 );
  public static final QuickPeriod MONTH_9 = new QuickPeriod( "Month9", 1, 8 );
  public static final QuickPeriod MONTH_10 = new QuickPeriod( "Month10", 1, 9 );
  public static final QuickPeriod MONTH_11 = new QuickPeriod( "Month11", 1, 10 );
  public static final QuickPeriod MONTH_12 = new QuickPeriod( "Month12", 1, 11 );

  private final String name;
  private final int months;
  private final int index;

  private QuickPeriod( String name, int months, int index ) {
    this.name = name;
    this.months = months;
    this.index = index;
    ALL.add( this );
  }

  public String getName() {
    return name;
  }

  /** Length in months (12, 6, 3 or 1). */
  public int getMonths() {
    return months;
  }

  /** Position within the year among the periods of the same length, from 0. */
  public int getIndex() {
    return index;
  }

  /** First month (0-based, as Calendar.MONTH). */
  public int getFirstMonth() {
    return index * months;
  }

  /** The period of the same length at the given position in the year, or null. */
  public static QuickPeriod find( int months, int index ) {
    for( QuickPeriod q : ALL ) {
      if( q.months == months && q.index == index ) {
        return q;
      }
    }
    return null;
  }

  public static List<QuickPeriod> values() {
    return new ArrayList<QuickPeriod>( ALL );
  }

  public static QuickPeriod forName( String name ) throws ClassNotFoundException {
    for( QuickPeriod q : ALL ) {
      if( q.name.equalsIgnoreCase( name ) ) {
        return q;
      }
    }
    throw new ClassNotFoundException( "No QuickPeriod named " + name );
  }

  private Object readResolve() throws ClassNotFoundException {
    return forName( name );
  }

  public String toString() {
    return name;
  }

}
