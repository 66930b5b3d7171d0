// Stand-in for the host framework's AutoNumber: numbers documents by a definition document
// (Settings/AutoNumber). Its NumberFormat is text with placeholders: ${UID} a unique id; ${0000} the
// running number, zero-padded to that many digits (NumberExceededException when it no longer fits);
// ${YYYY} ${YY} ${MM} ${DD} today's date; ${Field} a field of the numbered document. The running
// number is kept in CurrentNumber when UseCurrentNumber is set, else it is one more than the highest
// number of the field in the datastore; AutoCheckExistence skips numbers already used.
package com.infodesire.v20.util.autonumber;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleFastIdGenerator;
import com.infodesire.v20.util.StringUtils;

public class AutoNumber {

  private static final Pattern PLACEHOLDER = Pattern.compile( "\\$\\{([^}]*)\\}" );
  private static final SimpleFastIdGenerator UIDS = new SimpleFastIdGenerator();

  private final Document definition;
  private final String format;

  /** Checks the definition's NumberFormat; FormatException if it is malformed. */
  public AutoNumber( Document definition ) {
    this.definition = definition;
    String f = definition == null || !definition.hasValue( "NumberFormat" ) ? null : definition.stringValue( "NumberFormat" );
    this.format = f == null || f.trim().length() == 0 ? "${0}" : f;
    check( format );
  }

  private static void check( String format ) {
    int counters = 0;
    Matcher m = PLACEHOLDER.matcher( format );
    int end = 0;
    while( m.find() ) {
      if( format.substring( end, m.start() ).contains( "${" ) ) {
        throw new FormatException( "Unclosed placeholder in number format '" + format + "'" );
      }
      String p = m.group( 1 );
      if( p.length() == 0 ) {
        throw new FormatException( "Empty placeholder in number format '" + format + "'" );
      }
      if( p.matches( "0+" ) ) {
        counters++;
      }
      end = m.end();
    }
    if( format.substring( end ).contains( "${" ) ) {
      throw new FormatException( "Unclosed placeholder in number format '" + format + "'" );
    }
    if( counters > 1 ) {
      throw new FormatException( "More than one running number in number format '" + format + "'" );
    }
  }

  public String getFormat() {
    return format;
  }

  /**
   * Sets the field of the document to a new number. With a last value whose running number can be
   * read back, that running number is kept (only the rest of the format is built again); otherwise
   * the next one is taken, and with saveDefinition the definition keeps it. With force the field is
   * numbered even if it holds a value already (and no last value is given).
   */
  public void generateID( Document document, String field, boolean saveDefinition, String lastValue, boolean force ) {
    if( !force && lastValue == null && document.hasValue( field ) && !document.getValue( field ).isNull() ) {
      return;
    }
    Long kept = lastValue == null ? null : readCounter( lastValue );
    String id = build( document, field, kept, saveDefinition );
    document.setValue( field, new Value( id ) );
  }

  /** The running number within a value made by this format, or null. */
  private Long readCounter( String value ) {
    StringBuilder re = new StringBuilder();
    Matcher m = PLACEHOLDER.matcher( format );
    int end = 0;
    boolean counter = false;
    while( m.find() ) {
      re.append( Pattern.quote( format.substring( end, m.start() ) ) );
      if( m.group( 1 ).matches( "0+" ) ) {
        re.append( "(\\d+)" );
        counter = true;
      }
      else {
        re.append( ".*?" );
      }
      end = m.end();
    }
    re.append( Pattern.quote( format.substring( end ) ) );
    if( !counter ) {
      return null;
    }
    Matcher v = Pattern.compile( re.toString() ).matcher( value );
    return v.matches() ? Long.valueOf( v.group( 1 ) ) : null;
  }

  private String build( Document document, String field, Long kept, boolean saveDefinition ) {
    Datastore ds = document.getDatastore();
    long counter = kept != null ? kept.longValue() : -1;
    for( int attempt = 0; attempt < 100000; attempt++ ) {
      boolean usesCounter = false;
      StringBuffer sb = new StringBuffer();
      Matcher m = PLACEHOLDER.matcher( format );
      while( m.find() ) {
        String p = m.group( 1 );
        String text;
        if( p.matches( "0+" ) ) {
          usesCounter = true;
          if( counter < 0 ) {
            counter = nextCounter( ds, document, field );
          }
          text = StringUtils.writeDigits( (int) counter, p.length() );
          if( p.length() > 1 && text.length() > p.length() ) {
            throw new NumberExceededException( "Number " + counter + " does not fit the format '" + format + "'" );
          }
        }
        else {
          text = placeholder( p, document );
        }
        m.appendReplacement( sb, Matcher.quoteReplacement( text ) );
      }
      m.appendTail( sb );
      String id = sb.toString();
      boolean check = definition != null && definition.hasValue( "AutoCheckExistence" ) && definition.booleanValue( "AutoCheckExistence" );
      if( kept == null && check && usesCounter && ds != null && exists( ds, document, field, id ) ) {
        counter++;
        continue;
      }
      if( kept == null && usesCounter ) {
        remember( counter, saveDefinition );
      }
      return id;
    }
    throw new AutoNumberException( "No free number for format '" + format + "'" );
  }

  private long nextCounter( Datastore ds, Document document, String field ) {
    boolean useCurrent = definition != null && definition.hasValue( "UseCurrentNumber" ) && definition.booleanValue( "UseCurrentNumber" );
    if( useCurrent ) {
      return ( definition.hasValue( "CurrentNumber" ) ? (long) definition.doubleValue( "CurrentNumber" ) : 0 ) + 1;
    }
    return ds == null ? 1 : ds.nextNumber( document.getType(), field );
  }

  private void remember( long counter, boolean save ) {
    if( definition != null && definition.hasValue( "CurrentNumber" ) ) {
      definition.setValue( "CurrentNumber", counter );
      if( save ) {
        definition.save( true );
      }
    }
  }

  private static boolean exists( Datastore ds, Document document, String field, String id ) {
    com.infodesire.v20.document.CollectionDocument all = ds.query( com.infodesire.v20.datastore.Query.create( false, document.getType() ) );
    for( int i = 0; i < all.getDocumentCount(); i++ ) {
      if( id.equals( all.getDocument( i ).stringValue( field ) ) ) {
        return true;
      }
    }
    return false;
  }

  private static String placeholder( String p, Document document ) {
    DateTime now = new DateTime();
    switch( p ) {
      case "UID":
        return UIDS.newId();
      case "YYYY":
        return String.valueOf( now.get( Calendar.YEAR ) );
      case "YY":
        return StringUtils.writeDigits( now.get( Calendar.YEAR ) % 100, 2 );
      case "MM":
        return StringUtils.writeDigits( now.get( Calendar.MONTH ) + 1, 2 );
      case "DD":
        return StringUtils.writeDigits( now.get( Calendar.DAY_OF_MONTH ), 2 );
      default:
        String v = document.hasValue( p ) ? document.stringValue( p ) : null;
        return v == null ? "" : v;
    }
  }

}
