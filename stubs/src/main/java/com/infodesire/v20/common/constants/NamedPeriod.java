// Stand-in for the host framework's NamedPeriod: a period relative to a day, by name (e.g.
// "LastCalendarMonth", "NextMonth", "UntilNow") or by its byte code 1..21. "Current"/"LastCalendar"
// periods are calendar weeks (Monday first), months, quarters and years; "Last"/"Next" periods
// run one week, month, quarter or year back from or on from the day. DateUtils builds them.
package com.infodesire.v20.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class NamedPeriod implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Kinds of period. */
  public static final int DAY = 0, CURRENT = 1, PREVIOUS = 2, LAST = 3, NEXT = 4, UNTIL = 5, FROM = 6;

  private static final List<NamedPeriod> ALL = new ArrayList<NamedPeriod>();

  public static final NamedPeriod TODAY = new NamedPeriod( "Today", 1, DAY, Calendar.DAY_OF_MONTH, 0 );
  public static final NamedPeriod YESTERDAY = new NamedPeriod( "Yesterday", 2, DAY, Calendar.DAY_OF_MONTH, -1 );
  public static final NamedPeriod CURRENT_WEEK = new NamedPeriod( "CurrentWeek", 3, CURRENT, Calendar.WEEK_OF_YEAR, 1 );
  public static final NamedPeriod CURRENT_MONTH = new NamedPeriod( "CurrentMonth", 4, CURRENT, Calendar.MONTH, 1 );
  public static final NamedPeriod CURRENT_QUARTER = new NamedPeriod( "CurrentQuarter", 5, CURRENT, Calendar.MONTH, 3 );
  public static final NamedPeriod CURRENT_YEAR = new NamedPeriod( "CurrentYear", 6, CURRENT, Calendar.YEAR, 1 );
  public static final NamedPeriod LAST_CALENDAR_WEEK = new NamedPeriod( "LastCalendarWeek", 7, PREVIOUS, Calendar.WEEK_OF_YEAR, 1 );
  public static final NamedPeriod LAST_CALENDAR_MONTH = new NamedPeriod( "LastCalendarMonth", 8, PREVIOUS, Calendar.MONTH, 1 );
  public static final NamedPeriod LAST_CALENDAR_QUARTER = new NamedPeriod( "LastCalendarQuarter", 9, PREVIOUS, Calendar.MONTH, 3 );
  public static final NamedPeriod LAST_CALENDAR_YEAR = new NamedPeriod( "LastCalendarYear", 10, PREVIOUS, Calendar.YEAR, 1 );
  public static final NamedPeriod LAST_WEEK = new NamedPeriod( "LastWeek", 11, LAST, Calendar.WEEK_OF_YEAR, 1 );
  public static final NamedPeriod LAST_MONTH = new NamedPeriod( "LastMonth", 12, LAST, Calendar.MONTH, 1 );
  public static final NamedPeriod LAST_QUARTER = new NamedPeriod( "LastQuarter", 13, LAST, Calendar.MONTH, 3 );
  public static final NamedPeriod LAST_YEAR = new NamedPeriod( "LastYear", 14, LAST, Calendar.YEAR, 1 );
  public static final NamedPeriod NEXT_WEEK = new NamedPeriod( "NextWeek", 15, NEXT, Calendar.WEEK_OF_YEAR, 1 );
  public static final NamedPeriod NEXT_MONTH = new NamedPeriod( "NextMonth", 16, NEXT, Calendar.MONTH, 1 );
  public static final NamedPeriod NEXT_QUARTER = new NamedPeriod( "NextQuarter", 17, NEXT, Calendar.MONTH, 3 );
  public static final NamedPeriod NEXT_YEAR = new NamedPeriod( "NextYear", 18, NEXT, Calendar.YEAR, 1 );
  public static final NamedPeriod UNTIL_NOW = new NamedPeriod( "UntilNow", 19, UNTIL, Calendar.DAY_OF_MONTH, 0 );
  public static final NamedPeriod UNTIL_YESTERDAY = new NamedPeriod( "UntilYesterday", 20, UNTIL, Calendar.DAY_OF_MONTH, -1 );
  public static final NamedPeriod FROM_NOW = new NamedPeriod( "FromNow", 21, FROM, Calendar.DAY_OF_MONTH, 0 );

  private final String name;
  private final byte code;
  private final int kind;
  private final int field;
  private final int amount;

  private NamedPeriod( String name, int code, int kind, int field, int amount ) {
    this.name = name;
    this.code = (byte) code;
    this.kind = kind;
    this.field = field;
    this.amount = amount;
    ALL.add( this );
  }

  public String getName() {
    return name;
  }

  public byte getCode() {
    return code;
  }

  /** DAY, CURRENT, PREVIOUS, LAST, NEXT, UNTIL or FROM. */
  public int getKind() {
    return kind;
  }

  /** The Calendar field of the period's unit. */
  public int getField() {
    return field;
  }

  /** Units of the field (for DAY and UNTIL: the day offset from the reference day). */
  public int getAmount() {
    return amount;
  }

  public static List<NamedPeriod> values() {
    return new ArrayList<NamedPeriod>( ALL );
  }

  public static NamedPeriod forName( String name ) throws ClassNotFoundException {
    for( NamedPeriod p : ALL ) {
      if( p.name.equalsIgnoreCase( name ) ) {
        return p;
      }
    }
    throw new ClassNotFoundException( "No NamedPeriod named " + name );
  }

  public static NamedPeriod forCode( byte code ) throws ClassNotFoundException {
    for( NamedPeriod p : ALL ) {
      if( p.code == code ) {
        return p;
      }
    }
    throw new ClassNotFoundException( "No NamedPeriod with code " + code );
  }

  private Object readResolve() throws ClassNotFoundException {
    return forName( name );
  }

  public String toString() {
    return name;
  }

}
