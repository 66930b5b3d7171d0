// Stand-in for the host framework's Duration: a length in hours read from or shown as "H:MM"
// (a decimal "1.5"/"1,5" is read as well; "2d" counts hoursPerDay a day).
package com.infodesire.v20.util;

public class Duration {

  private final double hoursPerDay;
  private final double hours;

  public Duration( double hoursPerDay, double hours ) {
    this.hoursPerDay = hoursPerDay;
    this.hours = hours;
  }

  /** Reads "[-]H:MM", "[-]H.h", "[-]H,h" or "[-]Nd"; an empty text is 0. */
  public Duration( double hoursPerDay, String text ) {
    this.hoursPerDay = hoursPerDay;
    this.hours = parse( text, hoursPerDay );
  }

  private static double parse( String text, double hoursPerDay ) {
    if( text == null ) {
      return 0;
    }
    String s = text.trim().replace( " ", "" );
    if( s.length() == 0 ) {
      return 0;
    }
    boolean negative = s.startsWith( "-" );
    if( negative || s.startsWith( "+" ) ) {
      s = s.substring( 1 );
    }
    if( s.endsWith( "h" ) ) {
      s = s.substring( 0, s.length() - 1 );
    }
    double h;
    try {
      if( s.endsWith( "d" ) ) {
        h = Double.parseDouble( s.substring( 0, s.length() - 1 ).replace( ',', '.' ) ) * hoursPerDay;
      }
      else if( s.indexOf( ':' ) >= 0 ) {
        String[] p = s.split( ":" );
        h = ( p[ 0 ].length() == 0 ? 0 : Integer.parseInt( p[ 0 ] ) ) + ( p.length > 1 && p[ 1 ].length() > 0 ? Integer.parseInt( p[ 1 ] ) : 0 ) / 60.0;
      }
      else {
        h = Double.parseDouble( s.replace( ',', '.' ) );
      }
    }
    catch( NumberFormatException ex ) {
      throw new IllegalArgumentException( "Not a duration: " + text );
    }
    return negative ? -h : h;
  }

  public double getHours() {
    return hours;
  }

  public double getHoursPerDay() {
    return hoursPerDay;
  }

  /** "H:MM", e.g. 1.5 gives "1:30" and -0.25 gives "-0:15". */
  public String hoursString() {
    return StringUtils.formatDuration( hours, 2, DurationDisplayStyle.CLASSIC );
  }

  public String toString() {
    return hoursString();
  }

}
