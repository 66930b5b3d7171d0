// Stand-in for the host framework's StringUtils: text and number formatting helpers (numbers with a
// '.' decimal point and no grouping; durations "H:MM" or decimal).
package com.infodesire.v20.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtils {

  /** cutToFit: cut at the beginning (keep the end), at the end, or in the middle. */
  public static final int CUT_BEGIN = 0;
  public static final int CUT_END = 1;
  public static final int CUT_MIDDLE = 2;

  /** Duration display patterns: hours and minutes, or decimal hours. */
  public static final String HOUR_MINUTE = "HH:MM";
  public static final String HOUR_DECIMAL = "HH.HH";

  /** The number rounded half up to the given decimals, e.g. (119.004, 2) gives "119.00". */
  public static String printPrecision( double value, int precision ) {
    if( Double.isNaN( value ) || Double.isInfinite( value ) ) {
      return String.valueOf( value );
    }
    BigDecimal d = new BigDecimal( Double.toString( value ) ).setScale( Math.max( precision, 0 ), RoundingMode.HALF_UP );
    if( d.signum() == 0 ) {
      d = d.abs();
    }
    return d.toPlainString();
  }

  /** The number with at least the given digits, zero-padded: (7, 3) gives "007". */
  public static String writeDigits( int number, int digits ) {
    String s = String.valueOf( Math.abs( number ) );
    StringBuilder sb = new StringBuilder();
    for( int i = s.length(); i < digits; i++ ) {
      sb.append( '0' );
    }
    return ( number < 0 ? "-" : "" ) + sb + s;
  }

  /** Replaces every occurrence of from by to in text (note the argument order). */
  public static String change( String from, String to, String text ) {
    return replace( text, from, to );
  }

  /** Replaces every occurrence of from by to in text. */
  public static String replace( String text, String from, String to ) {
    if( text == null || from == null || from.length() == 0 ) {
      return text;
    }
    return text.replace( from, to == null ? "" : to );
  }

  /** The text after the first occurrence of marker, or "" if it does not occur. */
  public static String after( String text, String marker ) {
    int i = text.indexOf( marker );
    return i < 0 ? "" : text.substring( i + marker.length() );
  }

  /** The text before the first occurrence of marker, or the whole text if it does not occur. */
  public static String before( String text, String marker ) {
    int i = text.indexOf( marker );
    return i < 0 ? text : text.substring( 0, i );
  }

  public static String repeat( String text, int times ) {
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < times; i++ ) {
      sb.append( text );
    }
    return sb.toString();
  }

  /** Non-overlapping occurrences of part in text. */
  public static int countOccurrence( String text, String part ) {
    if( text == null || part == null || part.length() == 0 ) {
      return 0;
    }
    int count = 0;
    for( int i = text.indexOf( part ); i >= 0; i = text.indexOf( part, i + part.length() ) ) {
      count++;
    }
    return count;
  }

  /**
   * Shortens the text to at most length characters, cutting at the given place (CUT_*); the
   * filler (e.g. "...", may be null) marks the cut and counts into the length.
   */
  public static String cutToFit( String text, int length, int mode, String filler ) {
    if( text == null || text.length() <= length ) {
      return text;
    }
    String f = filler == null ? "" : filler;
    if( f.length() >= length ) {
      f = "";
    }
    int keep = length - f.length();
    switch( mode ) {
      case CUT_BEGIN:
        return f + text.substring( text.length() - keep );
      case CUT_MIDDLE:
        int head = ( keep + 1 ) / 2;
        return text.substring( 0, head ) + f + text.substring( text.length() - ( keep - head ) );
      default:
        return text.substring( 0, keep ) + f;
    }
  }

  /**
   * Compares two texts. nullIsEmpty: null counts as ""; trim: outer blanks are ignored;
   * ignoreCase: case is ignored. Otherwise null comes before any text.
   */
  public static int compare( String a, String b, boolean nullIsEmpty, boolean trim, boolean ignoreCase ) {
    if( nullIsEmpty ) {
      a = a == null ? "" : a;
      b = b == null ? "" : b;
    }
    if( a == null || b == null ) {
      return a == b ? 0 : ( a == null ? -1 : 1 );
    }
    if( trim ) {
      a = a.trim();
      b = b.trim();
    }
    return ignoreCase ? a.compareToIgnoreCase( b ) : a.compareTo( b );
  }

  public static boolean equal( String a, String b, boolean nullIsEmpty, boolean trim, boolean ignoreCase ) {
    return compare( a, b, nullIsEmpty, trim, ignoreCase ) == 0;
  }

  /** hours as "H:MM" (HOUR_MINUTE / CLASSIC) or as decimal hours with the given precision. */
  public static String formatDuration( double hours, int precision, DurationDisplayStyle style ) {
    return formatDuration( hours, precision, style == null ? null : style.getPattern() );
  }

  public static String formatDuration( double hours, int precision, String pattern ) {
    if( !HOUR_MINUTE.equals( pattern ) ) {
      return printPrecision( hours, precision );
    }
    long minutes = Math.round( Math.abs( hours ) * 60.0 );
    String s = ( minutes / 60 ) + ":" + writeDigits( (int) ( minutes % 60 ), 2 );
    return hours < 0 && minutes != 0 ? "-" + s : s;
  }

  /**
   * A CSV field: the quote character doubled inside; with surround the field is put in quotes.
   */
  public static String encode( String text, String quote, boolean surround ) {
    String t = text == null ? "" : text;
    if( quote != null && quote.length() > 0 ) {
      t = t.replace( quote, quote + quote );
    }
    return surround && quote != null ? quote + t + quote : t;
  }

  /**
   * Escapes XML markup (&amp; &lt; &gt;); with quotes also &quot; and &apos;; with nonAscii all
   * characters the encoding (e.g. "US-ASCII") or 7-bit ASCII cannot hold become character references.
   */
  public static String encodeXML( String text, String encoding, boolean quotes, boolean nonAscii ) {
    if( text == null ) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      switch( c ) {
        case '&':
          sb.append( "&amp;" );
          break;
        case '<':
          sb.append( "&lt;" );
          break;
        case '>':
          sb.append( "&gt;" );
          break;
        case '"':
          sb.append( quotes ? "&quot;" : "\"" );
          break;
        case '\'':
          sb.append( quotes ? "&apos;" : "'" );
          break;
        default:
          if( nonAscii && c > 127 ) {
            sb.append( "&#" ).append( (int) c ).append( ';' );
          }
          else {
            sb.append( c );
          }
      }
    }
    return sb.toString();
  }

  /** The text with the characters a file name cannot hold (\ / : * ? " < > | and controls) replaced by '_'. */
  public static String purifyFileName( String name ) {
    if( name == null ) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < name.length(); i++ ) {
      char c = name.charAt( i );
      sb.append( c < 32 || "\\/:*?\"<>|".indexOf( c ) >= 0 ? '_' : c );
    }
    return sb.toString();
  }

}
