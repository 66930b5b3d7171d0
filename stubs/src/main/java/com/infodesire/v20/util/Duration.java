// Stand-in for the host framework's Duration: a length in hours read from or shown as "H:MM"
// (a decimal "1.5"/"1,5" is read as well; "2d" counts hoursPerDay a day).
package com.infodesire.v20.util;

import com.infodesire.v20.locale.LocalizedString;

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

  /**
   * The duration in a display format: 0 decimal hours ("12.50 h"), 1 hours and minutes
   * ("12:30 h"), 2 days of hoursPerDay ("1.56 d"), 3 days and hours ("1 d 4:30 h").
   */
  public LocalizedString format( byte format ) {
    String text;
    switch( format ) {
      case 1:
        text = hoursString() + " h";
        break;
      case 2:
        text = StringUtils.printPrecision( hoursPerDay == 0 ? 0 : hours / hoursPerDay, 2 ) + " d";
        break;
      case 3:
        long days = hoursPerDay == 0 ? 0 : (long) ( Math.abs( hours ) / hoursPerDay );
        double rest = Math.abs( hours ) - days * hoursPerDay;
        text = ( hours < 0 ? "-" : "" ) + days + " d " + StringUtils.formatDuration( rest, 2, DurationDisplayStyle.CLASSIC ) + " h";
        break;
      default:
        text = StringUtils.printPrecision( hours, 2 ) + " h";
    }
    return new LocalizedString( null, text );
  }

  public String toString() {
    return hoursString();
  }

}
