// Stand-in for the host framework's Value: a typed value (type by byte code), null values keep their type.
// Type codes as the callers use them: 0 string, 1 integer, 2 double, 3 boolean, 4 date, 5 date and time,
// 6 time of day, 7 collection, 8 document link; 9 colour (held for views).
package com.infodesire.v20.document;

import com.infodesire.v20.util.DateTime;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class Value implements Comparable<Value>, java.io.Serializable {

  public static final byte STRING = 0;
  public static final byte INTEGER = 1;
  public static final byte DOUBLE = 2;
  public static final byte BOOLEAN = 3;
  public static final byte DATE = 4;
  public static final byte DATETIME = 5;
  public static final byte TIME = 6;
  public static final byte COLLECTION = 7;
  public static final byte DOCUMENTLINK = 8;
  public static final byte COLOR = 9;

  private static final String[] TYPE_NAMES = { "STRING", "INTEGER", "DOUBLE", "BOOLEAN", "DATE",
      "DATE_TIME", "TIME", "COLLECTION", "DOCUMENT_LINK", "COLOR" };

  private byte type;
  // String, Long, Double, Boolean, Long (millis for 4/5/6), Collection, DocumentLink, Color; null = null value
  private Object data;
  private boolean changed;

  public Value() {
    this( STRING );
  }

  /** A null value of the given type. */
  public Value( byte type ) {
    this.type = type;
  }

  public Value( String value ) {
    this.type = STRING;
    this.data = value;
  }

  public Value( int value ) {
    this.type = INTEGER;
    this.data = Long.valueOf( value );
  }

  public Value( long value ) {
    this.type = INTEGER;
    this.data = Long.valueOf( value );
  }

  public Value( double value ) {
    this.type = DOUBLE;
    this.data = Double.valueOf( value );
  }

  public Value( boolean value ) {
    this.type = BOOLEAN;
    this.data = Boolean.valueOf( value );
  }

  public Value( DateTime value ) {
    this.type = DATETIME;
    this.data = value == null || value.isNoDate() ? null : Long.valueOf( millis( value ) );
  }

  public Value( Date value ) {
    this.type = DATETIME;
    this.data = value == null ? null : Long.valueOf( value.getTime() );
  }

  public Value( DocumentLink value ) {
    this.type = DOCUMENTLINK;
    this.data = value;
  }

  public Value( ValueList value ) {
    this.type = COLLECTION;
    this.data = Collection.of( value );
  }

  public Value( Color value ) {
    this.type = COLOR;
    this.data = value;
  }

  /** A copy of the given value (a collection is shared, as the callers expect). */
  public Value( Value value ) {
    if( value == null ) {
      this.type = STRING;
    }
    else {
      this.type = value.type;
      this.data = value.data;
    }
  }

  public Value( String value, byte type ) {
    this( new Value( value ), type );
  }

  public Value( int value, byte type ) {
    this( new Value( value ), type );
  }

  public Value( long value, byte type ) {
    this( new Value( value ), type );
  }

  public Value( double value, byte type ) {
    this( new Value( value ), type );
  }

  public Value( boolean value, byte type ) {
    this( new Value( value ), type );
  }

  public Value( byte value, byte type ) {
    this( new Value( (long)value ), type );
  }

  public Value( DateTime value, byte type ) {
    this( new Value( value ), type );
  }

  public Value( DocumentLink value, byte type ) {
    this( new Value( value ), type );
  }

  public Value( ValueList value, byte type ) {
    this( new Value( value ), type );
  }

  /** The given value converted to the given type. */
  public Value( Value value, byte type ) {
    this.type = type;
    this.data = value == null ? null : value.convert( type );
  }

  // ---------------------------------------------------------------- factories

  public static Value create( byte type ) {
    return new Value( type );
  }

  public static Value create( String value ) {
    return new Value( value );
  }

  public static Value create( int value ) {
    return new Value( value );
  }

  public static Value create( long value ) {
    return new Value( value );
  }

  public static Value create( double value ) {
    return new Value( value );
  }

  public static Value create( boolean value ) {
    return new Value( value );
  }

  public static Value create( DateTime value ) {
    return new Value( value );
  }

  public static Value create( DocumentLink value ) {
    return new Value( value );
  }

  public static Value create( ValueList value ) {
    return new Value( value );
  }

  public static Value create( Color value ) {
    return new Value( value );
  }

  public static Value create( Value value ) {
    return new Value( value );
  }

  public static Value create( String value, byte type ) {
    return new Value( value, type );
  }

  public static Value create( DateTime value, byte type ) {
    return new Value( value, type );
  }

  // ---------------------------------------------------------------- state

  public byte getType() {
    return type;
  }

  public boolean isNull() {
    return data == null;
  }

  /** True once the value was set after it was created or loaded. */
  public boolean hasChanged() {
    return changed;
  }

  public void setChanged( boolean changed ) {
    this.changed = changed;
  }

  /** Converts this value in place to the given type. */
  public void convertTo( byte newType ) {
    this.data = convert( newType );
    this.type = newType;
  }

  /** Rounds a double value in place to the given number of decimals. */
  public void round( int decimals ) {
    if( data == null ) {
      return;
    }
    if( type == DOUBLE ) {
      data = Double.valueOf( round( ( (Double)data ).doubleValue(), decimals ) );
    }
    else if( type == STRING ) {
      data = format( round( doubleValue(), decimals ) );
    }
  }

  /**
   * Applies an operation with the other value to this one, keeping this type. Operation 0 adds:
   * numbers are summed (a null side counts as 0), texts are joined.
   */
  public void apply( byte operation, Value other ) {
    if( operation != 0 ) {
      throw new IllegalArgumentException( "Unknown value operation " + operation );
    }
    if( other == null || other.isNull() ) {
      return;
    }
    if( type == INTEGER ) {
      setValue( ( isNull() ? 0L : longValue() ) + other.longValue() );
    }
    else if( type == DOUBLE ) {
      setValue( ( isNull() ? 0.0 : doubleValue() ) + other.doubleValue() );
    }
    else if( type == STRING ) {
      setValue( ( isNull() ? "" : stringValue() ) + other.stringValue() );
    }
    else {
      throw new IllegalArgumentException( "Cannot add to a value of type " + typeName( type ) );
    }
  }

  public static double round( double value, int decimals ) {
    if( Double.isNaN( value ) || Double.isInfinite( value ) ) {
      return value;
    }
    return new BigDecimal( Double.toString( value ) ).setScale( decimals, java.math.RoundingMode.HALF_UP )
        .doubleValue();
  }

  // ---------------------------------------------------------------- setters (keep the type)

  public void setValue( Value value ) {
    set( value == null ? null : value.convert( type ) );
  }

  public void setValue( String value ) {
    setValue( new Value( value ) );
  }

  public void setValue( int value ) {
    setValue( new Value( value ) );
  }

  public void setValue( long value ) {
    setValue( new Value( value ) );
  }

  public void setValue( double value ) {
    setValue( new Value( value ) );
  }

  public void setValue( boolean value ) {
    setValue( new Value( value ) );
  }

  public void setValue( DateTime value ) {
    setValue( new Value( value ) );
  }

  public void setValue( DocumentLink value ) {
    setValue( new Value( value ) );
  }

  public void setValue( ValueList value ) {
    setValue( new Value( value ) );
  }

  public void setValue( Color value ) {
    setValue( new Value( value ) );
  }

  private void set( Object newData ) {
    if( newData == null ? data != null : !newData.equals( data ) ) {
      changed = true;
    }
    data = newData;
  }

  /** Sets this value to null, keeping its type. */
  public void setNull() {
    set( null );
  }

  // ---------------------------------------------------------------- getters

  /** The value itself (for a collection value: the collection). */
  public Object getValue() {
    if( data instanceof Long && ( type == DATE || type == DATETIME || type == TIME ) ) {
      return dateTimeValue();
    }
    if( data instanceof Long ) {
      return Integer.valueOf( ( (Long)data ).intValue() );
    }
    return data;
  }

  /** The text of this value; null for a null value. A link gives its text (//server:datastore/type/key). */
  public String stringValue() {
    if( data == null ) {
      return null;
    }
    switch( type ) {
      case STRING:
        return (String)data;
      case INTEGER:
        return data.toString();
      case DOUBLE:
        return format( ( (Double)data ).doubleValue() );
      case BOOLEAN:
        return data.toString();
      case DATE:
        return dateFormat( "dd.MM.yyyy" ).format( new Date( ( (Long)data ).longValue() ) );
      case DATETIME:
        return dateFormat( "dd.MM.yyyy HH:mm" ).format( new Date( ( (Long)data ).longValue() ) );
      case TIME:
        return dateFormat( "HH:mm" ).format( new Date( ( (Long)data ).longValue() ) );
      case COLLECTION:
        return data.toString();
      case DOCUMENTLINK:
        return data.toString();
      case COLOR:
        return toHex( (Color)data );
      default:
        return data.toString();
    }
  }

  /** The text of this value as a part of a key: a link gives its key(s), any other value its text. */
  String keyText() {
    return type == DOCUMENTLINK && data != null ? ( (DocumentLink)data ).getKeyString() : stringValue();
  }

  public int intValue() {
    Object d = convert( INTEGER );
    return d == null ? 0 : ( (Long)d ).intValue();
  }

  public long longValue() {
    if( data instanceof Long ) {
      return ( (Long)data ).longValue();
    }
    Object d = convert( INTEGER );
    return d == null ? 0 : ( (Long)d ).longValue();
  }

  public double doubleValue() {
    Object d = convert( DOUBLE );
    return d == null ? 0 : ( (Double)d ).doubleValue();
  }

  public float floatValue() {
    return (float)doubleValue();
  }

  public boolean booleanValue() {
    Object d = convert( BOOLEAN );
    return d != null && ( (Boolean)d ).booleanValue();
  }

  /** The date and time of this value; null for a null value. */
  public DateTime dateTimeValue() {
    Object d = ( type == DATE || type == DATETIME || type == TIME ) ? data : convert( DATETIME );
    return d == null ? null : toDateTime( ( (Long)d ).longValue() );
  }

  /** The date and time of this value as a java.util.Date; null for a null value. */
  public Date javaDateValue() {
    Object d = ( type == DATE || type == DATETIME || type == TIME ) ? data : convert( DATETIME );
    return d == null ? null : new Date( ( (Long)d ).longValue() );
  }

  /** The day of this value (time of day cut off); null for a null value. */
  public DateTime dateValue() {
    Object d = convert( DATE );
    return d == null ? null : toDateTime( ( (Long)d ).longValue() );
  }

  /** The time of day of this value; null for a null value. */
  public DateTime timeValue() {
    Object d = ( type == DATETIME ) ? data : convert( TIME );
    return d == null ? null : toDateTime( ( (Long)d ).longValue() );
  }

  /** The collection of a collection value (shared, so changes go into this value; a null one gets a new empty one); null for other null values. */
  public Collection collectionValue() {
    if( type == COLLECTION && data == null ) {
      data = new Collection();
    }
    Object d = convert( COLLECTION );
    if( type == COLLECTION ) {
      data = d;
    }
    return (Collection)d;
  }

  public DocumentLink documentLinkValue() {
    return (DocumentLink)convert( DOCUMENTLINK );
  }

  public Color colorValue() {
    return (Color)convert( COLOR );
  }

  // ---------------------------------------------------------------- conversion

  /** This value's data converted to the representation of the given type (null stays null). */
  Object convert( byte to ) {
    if( data == null ) {
      return null;
    }
    if( to == type ) {
      if( to == DATE ) {
        return Long.valueOf( startOfDay( ( (Long)data ).longValue() ) );
      }
      return data;
    }
    switch( to ) {
      case STRING:
        return stringValue();
      case INTEGER:
        if( data instanceof Long ) {
          return data;
        }
        if( data instanceof Double ) {
          return Long.valueOf( (long)( (Double)data ).doubleValue() );
        }
        if( data instanceof Boolean ) {
          return Long.valueOf( ( (Boolean)data ).booleanValue() ? 1 : 0 );
        }
        if( data instanceof String ) {
          String s = ( (String)data ).trim();
          if( s.length() == 0 ) {
            return null;
          }
          return Long.valueOf( (long)toDouble( s ) );
        }
        if( data instanceof DocumentLink ) {
          return Long.valueOf( toInt( ( (DocumentLink)data ).getKeyString() ) );
        }
        return null;
      case DOUBLE:
        if( data instanceof Double ) {
          return data;
        }
        if( data instanceof Long ) {
          return Double.valueOf( ( (Long)data ).doubleValue() );
        }
        if( data instanceof Boolean ) {
          return Double.valueOf( ( (Boolean)data ).booleanValue() ? 1 : 0 );
        }
        if( data instanceof String ) {
          String s = ( (String)data ).trim();
          if( s.length() == 0 ) {
            return null;
          }
          return Double.valueOf( toDouble( s ) );
        }
        if( data instanceof DocumentLink ) {
          return Double.valueOf( toDouble( ( (DocumentLink)data ).getKeyString() ) );
        }
        return null;
      case BOOLEAN:
        if( data instanceof Boolean ) {
          return data;
        }
        if( data instanceof Long && type == INTEGER ) {
          return Boolean.valueOf( ( (Long)data ).longValue() != 0 );
        }
        if( data instanceof Double ) {
          return Boolean.valueOf( ( (Double)data ).doubleValue() != 0 );
        }
        if( data instanceof String ) {
          String s = ( (String)data ).trim();
          if( s.length() == 0 ) {
            return null;
          }
          return Boolean.valueOf( toBoolean( s ) );
        }
        if( data instanceof Collection ) {
          return Boolean.valueOf( ( (Collection)data ).size() > 0 );
        }
        return Boolean.TRUE;
      case DATE:
      case DATETIME:
      case TIME: {
        Long millis = null;
        if( data instanceof Long ) {
          millis = (Long)data;
        }
        else if( data instanceof String ) {
          millis = parseDate( ( (String)data ).trim(), to );
        }
        if( millis == null ) {
          return null;
        }
        if( to == DATE ) {
          return Long.valueOf( startOfDay( millis.longValue() ) );
        }
        if( to == TIME && type != TIME ) {
          return Long.valueOf( timeOfDay( millis.longValue() ) );
        }
        return millis;
      }
      case COLLECTION: {
        if( data instanceof Collection ) {
          return data;
        }
        Collection c = new Collection();
        c.add( new Value( this ) );
        return c;
      }
      case DOCUMENTLINK:
        if( data instanceof DocumentLink ) {
          return data;
        }
        if( data instanceof String ) {
          String s = ( (String)data ).trim();
          if( s.length() == 0 ) {
            return null;
          }
          return new DocumentLink( s );
        }
        return null;
      case COLOR:
        if( data instanceof Color ) {
          return data;
        }
        if( data instanceof String ) {
          return parseColor( (String)data );
        }
        if( data instanceof Long ) {
          return new Color( ( (Long)data ).intValue() );
        }
        return null;
      default:
        return data;
    }
  }

  // ---------------------------------------------------------------- comparison

  /**
   * Compares with the given operator code (0 =, 1 !=, 2 &lt;, 3 &lt;=, 4 &gt;, 5 &gt;=, 6 regular
   * expression, 7 regular expression ignoring case, 8 like, 9 contains), this value on the left.
   */
  public boolean compareTo( byte operator, Value other ) {
    switch( operator ) {
      case 0:
        return sameAs( other );
      case 1:
        return !sameAs( other );
      case 2:
        return !isNull() && other != null && !other.isNull() && compareTo( other ) < 0;
      case 3:
        return !isNull() && other != null && !other.isNull() && compareTo( other ) <= 0;
      case 4:
        return !isNull() && other != null && !other.isNull() && compareTo( other ) > 0;
      case 5:
        return !isNull() && other != null && !other.isNull() && compareTo( other ) >= 0;
      case 6:
      case 7:
        return matches( other, operator == 7 );
      case 8:
        return like( other );
      case 9:
        return contains( other );
      default:
        throw new IllegalArgumentException( "Unknown operator " + operator );
    }
  }

  /** Equality as queries see it: null equals null of any type, otherwise compared in this type. */
  private boolean sameAs( Value other ) {
    if( other == null || other.isNull() ) {
      return isNull() || ( type == STRING && ( (String)data ).length() == 0 );
    }
    if( isNull() ) {
      return other.type == STRING && ( (String)other.data ).length() == 0;
    }
    if( type == COLLECTION && other.type != COLLECTION ) {
      return contains( other );
    }
    return compareTo( other ) == 0;
  }

  private boolean matches( Value other, boolean ignoreCase ) {
    if( isNull() || other == null || other.isNull() ) {
      return false;
    }
    Pattern p = Pattern.compile( other.stringValue(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0 );
    if( type == COLLECTION ) {
      for( Value v : (Collection)data ) {
        if( v.matches( other, ignoreCase ) ) {
          return true;
        }
      }
      return false;
    }
    String text = type == DOCUMENTLINK ? ( (DocumentLink)data ).toStorageString() : stringValue();
    return p.matcher( text ).find();
  }

  /** SQL like with % and _; a pattern without wildcards matches as a part of the text. */
  private boolean like( Value other ) {
    if( isNull() || other == null || other.isNull() ) {
      return false;
    }
    if( type == COLLECTION ) {
      return contains( other );
    }
    if( type == DOCUMENTLINK ) {
      return sameAs( other );
    }
    String text = stringValue().toLowerCase();
    String pattern = other.stringValue().toLowerCase();
    if( pattern.indexOf( '%' ) < 0 && pattern.indexOf( '_' ) < 0 ) {
      return text.contains( pattern );
    }
    StringBuilder regex = new StringBuilder();
    for( char c : pattern.toCharArray() ) {
      if( c == '%' ) {
        regex.append( ".*" );
      }
      else if( c == '_' ) {
        regex.append( '.' );
      }
      else {
        regex.append( Pattern.quote( String.valueOf( c ) ) );
      }
    }
    return Pattern.compile( regex.toString(), Pattern.DOTALL ).matcher( text ).matches();
  }

  private boolean contains( Value other ) {
    if( isNull() || other == null || other.isNull() ) {
      return false;
    }
    if( type == COLLECTION ) {
      return ( (Collection)data ).contains( other );
    }
    return stringValue().contains( other.stringValue() );
  }

  /** Orders values: null first, numbers by number, dates by time, text by text. */
  public int compareTo( Value other ) {
    if( other == null || other.isNull() ) {
      return isNull() ? 0 : 1;
    }
    if( isNull() ) {
      return -1;
    }
    byte t = type;
    if( t == COLLECTION ) {
      return stringValue().compareTo( other.stringValue() );
    }
    if( t == DOCUMENTLINK && other.type == STRING && ( (String)other.data ).indexOf( '/' ) < 0 ) {
      return ( (DocumentLink)data ).getKeyString().compareTo( (String)other.data ); // a link's key
    }
    Object o = other.convert( t );
    if( o == null ) {
      return 1;
    }
    switch( t ) {
      case INTEGER:
      case DATE:
      case DATETIME:
      case TIME:
        if( other.type == DOUBLE && t == INTEGER ) {
          return Double.compare( doubleValue(), other.doubleValue() );
        }
        return ( (Long)data ).compareTo( (Long)o );
      case DOUBLE:
        return ( (Double)data ).compareTo( (Double)o );
      case BOOLEAN:
        return ( (Boolean)data ).compareTo( (Boolean)o );
      case DOCUMENTLINK:
        return ( (DocumentLink)data ).compareTo( (DocumentLink)o );
      case COLOR:
        return Integer.compare( ( (Color)data ).getRGB(), ( (Color)o ).getRGB() );
      default:
        return ( (String)data ).compareTo( (String)o );
    }
  }

  // ---------------------------------------------------------------- Object

  /** Equal values: numbers by number (a text that is a number too), others by value or text. */
  public boolean equals( Object o ) {
    if( this == o ) {
      return true;
    }
    if( !( o instanceof Value ) ) {
      return false;
    }
    Value other = (Value)o;
    if( isNull() || other.isNull() ) {
      return isNull() && other.isNull();
    }
    Double a = number();
    Double b = other.number();
    if( ( isNumber() || other.isNumber() ) && a != null && b != null ) {
      return a.doubleValue() == b.doubleValue();
    }
    if( isNumber() || other.isNumber() ) {
      return false;
    }
    if( type == other.type ) {
      return data.equals( other.data );
    }
    if( type == DOCUMENTLINK || other.type == DOCUMENTLINK || type == COLLECTION || other.type == COLLECTION ) {
      return false;
    }
    return stringValue().equals( other.stringValue() );
  }

  public int hashCode() {
    if( data == null ) {
      return 0;
    }
    Double n = number();
    if( n != null ) {
      return Double.valueOf( n.doubleValue() == 0 ? 0 : n.doubleValue() ).hashCode();
    }
    if( type == DOCUMENTLINK || type == COLLECTION ) {
      return data.hashCode();
    }
    return stringValue().hashCode();
  }

  /** The number of a number value, or of a text that is exactly a number; else null. */
  private Double number() {
    if( data instanceof Double ) {
      return (Double)data;
    }
    if( data instanceof Long && type == INTEGER ) {
      return Double.valueOf( ( (Long)data ).doubleValue() );
    }
    if( data instanceof String ) {
      String s = (String)data;
      if( s.length() > 0 && s.length() < 30 && s.matches( "-?\\d+(\\.\\d+)?" ) ) {
        return Double.valueOf( s );
      }
    }
    return null;
  }

  private boolean isNumber() {
    return type == INTEGER || type == DOUBLE;
  }

  /** The text of the value, "" for a null value. */
  public String toString() {
    if( data == null ) {
      return "";
    }
    return stringValue();
  }

  // ---------------------------------------------------------------- static helpers

  public static String typeName( byte type ) {
    return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "Unknown(" + type + ")";
  }

  public static int toInt( String s ) {
    return (int)toDouble( s );
  }

  /** Reads a number; accepts a decimal comma; text reads as the number it begins with (e.g. 6 of "6:2;4"), else 0. */
  public static double toDouble( String s ) {
    if( s == null ) {
      return 0;
    }
    s = s.trim();
    if( s.length() == 0 ) {
      return 0;
    }
    try {
      return Double.parseDouble( s );
    }
    catch( NumberFormatException ex ) {
      String t = s;
      if( t.indexOf( ',' ) >= 0 ) {
        t = t.indexOf( '.' ) >= 0 ? t.replace( ".", "" ).replace( ',', '.' ) : t.replace( ',', '.' );
      }
      try {
        return Double.parseDouble( t );
      }
      catch( NumberFormatException ex2 ) {
        java.util.regex.Matcher begin = java.util.regex.Pattern.compile( "^[-+]?\\d+([.,]\\d+)?" ).matcher( s );
        return begin.find() ? toDouble( begin.group() ) : 0;
      }
    }
  }

  public static boolean toBoolean( String s ) {
    if( s == null ) {
      return false;
    }
    s = s.trim().toLowerCase();
    return s.equals( "true" ) || s.equals( "1" ) || s.equals( "yes" ) || s.equals( "ja" )
        || s.equals( "on" ) || s.equals( "y" ) || s.equals( "j" ) || s.equals( "x" );
  }

  /** A colour as six hex digits, e.g. "FF0000". */
  public static String toHex( Color color ) {
    if( color == null ) {
      return null;
    }
    return String.format( "%06X", Integer.valueOf( color.getRGB() & 0xFFFFFF ) );
  }

  private static Color parseColor( String s ) {
    s = s.trim();
    if( s.startsWith( "#" ) ) {
      s = s.substring( 1 );
    }
    try {
      return new Color( Integer.parseInt( s, 16 ) );
    }
    catch( NumberFormatException ex ) {
      try {
        return (Color)Color.class.getField( s.toLowerCase() ).get( null );
      }
      catch( Exception ex2 ) {
        return null;
      }
    }
  }

  /** A double's short text: 15 significant digits at most (7.000000000000001 is "7"), no trailing zeros. */
  private static String format( double d ) {
    if( Double.isNaN( d ) || Double.isInfinite( d ) ) {
      return Double.toString( d );
    }
    if( d == Math.rint( d ) && Math.abs( d ) < 1e15 ) {
      return Long.toString( (long)d );
    }
    return new BigDecimal( Double.toString( d ) ).round( new MathContext( 15 ) ).stripTrailingZeros().toPlainString();
  }

  private static SimpleDateFormat dateFormat( String pattern ) {
    SimpleDateFormat f = new SimpleDateFormat( pattern );
    f.setLenient( false );
    return f;
  }

  private static final String[] DATE_PATTERNS = { "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm",
      "dd.MM.yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
      "dd.MM.yy", "HH:mm:ss", "HH:mm" };

  /** Reads a date, date and time, or time of day in the usual forms, or milliseconds. */
  static Long parseDate( String s, byte type ) {
    if( s.length() == 0 ) {
      return null;
    }
    for( String pattern : DATE_PATTERNS ) {
      try {
        java.text.ParsePosition pos = new java.text.ParsePosition( 0 );
        Date d = dateFormat( pattern ).parse( s, pos );
        if( d != null && pos.getIndex() == s.length() ) {
          return Long.valueOf( d.getTime() );
        }
      }
      catch( RuntimeException ex ) {
        // next pattern
      }
    }
    try {
      return Long.valueOf( Long.parseLong( s ) );
    }
    catch( NumberFormatException ex ) {
      throw new IllegalArgumentException( "Not a date: " + s );
    }
  }

  static long startOfDay( long millis ) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis( millis );
    c.set( Calendar.HOUR_OF_DAY, 0 );
    c.set( Calendar.MINUTE, 0 );
    c.set( Calendar.SECOND, 0 );
    c.set( Calendar.MILLISECOND, 0 );
    return c.getTimeInMillis();
  }

  static long timeOfDay( long millis ) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis( millis );
    Calendar t = Calendar.getInstance();
    t.clear();
    t.set( 1970, Calendar.JANUARY, 1, c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ),
        c.get( Calendar.SECOND ) );
    return t.getTimeInMillis();
  }

  static DateTime toDateTime( long millis ) {
    return new DateTime( millis );
  }

  static long millis( DateTime dateTime ) {
    return dateTime.getTimeInMillis();
  }

  static Date toDate( Value v ) {
    DateTime d = v.dateTimeValue();
    return d == null ? null : new Date( millis( d ) );
  }

  /** The value as text for a file or table (null for a null value); decode reads it back. */
  public String encode() {
    if( data == null ) {
      return null;
    }
    switch( type ) {
      case DOUBLE:
        return Double.toString( ( (Double)data ).doubleValue() );
      case DATE:
      case DATETIME:
      case TIME:
      case INTEGER:
        return data.toString();
      case COLLECTION: {
        StringBuilder b = new StringBuilder();
        for( Value v : (Collection)data ) {
          if( b.length() > 0 ) {
            b.append( ';' );
          }
          String e = v == null ? null : v.encode();
          b.append( v == null ? 0 : v.type ).append( e == null ? "!" : ":" + e.replace( "%", "%25" ).replace( ";", "%3B" ) );
        }
        return b.toString();
      }
      case DOCUMENTLINK:
        return data.toString();
      case COLOR:
        return toHex( (Color)data );
      default:
        return stringValue();
    }
  }

  /** The value of the type that encode gave as text. */
  public static Value decode( byte type, String text ) {
    Value v = new Value( type );
    if( text == null ) {
      return v;
    }
    switch( type ) {
      case STRING:
        v.data = text;
        break;
      case INTEGER:
      case DATE:
      case DATETIME:
      case TIME:
        v.data = text.length() == 0 ? null : Long.valueOf( Long.parseLong( text.trim() ) );
        break;
      case DOUBLE:
        v.data = text.length() == 0 ? null : Double.valueOf( Double.parseDouble( text.trim() ) );
        break;
      case BOOLEAN:
        v.data = text.length() == 0 ? null : Boolean.valueOf( toBoolean( text ) );
        break;
      case COLLECTION: {
        Collection c = new Collection();
        if( text.length() > 0 ) {
          for( String item : text.split( ";", -1 ) ) {
            int colon = item.indexOf( ':' );
            int bang = item.indexOf( '!' );
            int cut = colon < 0 ? bang : bang < 0 ? colon : Math.min( colon, bang );
            byte t = Byte.parseByte( item.substring( 0, cut ) );
            c.add( item.charAt( cut ) == '!' ? new Value( t )
                : decode( t, item.substring( cut + 1 ).replace( "%3B", ";" ).replace( "%25", "%" ) ) );
          }
        }
        v.data = c;
        break;
      }
      case DOCUMENTLINK:
        v.data = text.length() == 0 ? null : new DocumentLink( text );
        break;
      case COLOR:
        v.data = parseColor( text );
        break;
      default:
        v.data = text;
    }
    return v;
  }

  /** A copy that shares nothing: a collection and a link are copied too. */
  Value deepCopy() {
    Value v = new Value( type );
    if( data instanceof Collection ) {
      Collection c = new Collection( ( (Collection)data ).getApplication() );
      Collection from = (Collection)data;
      for( int i = 0; i < from.size(); i++ ) {
        c.add( from.get( i ) == null ? null : from.get( i ).deepCopy() );
        c.setSelected( i, from.isSelected( i ) );
      }
      v.data = c;
    }
    else if( data instanceof DocumentLink ) {
      v.data = new DocumentLink( (DocumentLink)data );
    }
    else {
      v.data = data;
    }
    v.changed = changed;
    return v;
  }

  public void setUnchanged() {
    changed = false;
  }

}
