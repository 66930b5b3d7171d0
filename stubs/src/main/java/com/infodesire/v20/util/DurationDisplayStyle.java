// Stand-in for the host framework's DurationDisplayStyle: how a duration in hours is shown.
// CLASSIC "H:MM" (StringUtils.HOUR_MINUTE), INDUSTRIAL decimal hours (StringUtils.HOUR_DECIMAL);
// DEFAULT is INDUSTRIAL.
package com.infodesire.v20.util;

import java.io.Serializable;

public final class DurationDisplayStyle implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final DurationDisplayStyle CLASSIC = new DurationDisplayStyle( "CLASSIC", StringUtils.HOUR_MINUTE );
  public static final DurationDisplayStyle INDUSTRIAL = new DurationDisplayStyle( "INDUSTRIAL", StringUtils.HOUR_DECIMAL );
  public static final DurationDisplayStyle DEFAULT = INDUSTRIAL;

  private final String name;
  private final String pattern;

  private DurationDisplayStyle( String name, String pattern ) {
    this.name = name;
    this.pattern = pattern;
  }

  public String getName() {
    return name;
  }

  /** The StringUtils pattern of the style (HOUR_MINUTE or HOUR_DECIMAL). */
  public String getPattern() {
    return pattern;
  }

  /** By name or by pattern. */
  public static DurationDisplayStyle forName( String name ) throws ClassNotFoundException {
    for( DurationDisplayStyle s : new DurationDisplayStyle[] { CLASSIC, INDUSTRIAL } ) {
      if( s.name.equalsIgnoreCase( name ) || s.pattern.equals( name ) ) {
        return s;
      }
    }
    throw new ClassNotFoundException( "No DurationDisplayStyle named " + name );
  }

  private Object readResolve() {
    return CLASSIC.name.equals( name ) ? CLASSIC : INDUSTRIAL;
  }

  public String toString() {
    return name;
  }

}
