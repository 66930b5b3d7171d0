// Stand-in for the host framework's KneDataFile: one DATEV KNE data file (EDnnnnn) of a KneSet: its
// header ("Vorlaufsatz"), version record and booking records, written and read in the KNE layout
// (field markers, records ended by 'y', the file by 'z', 256-byte blocks filled with zero bytes).
package com.infodesire.v20.thirdparty.datev.kne;

import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KneDataFile {

  static final char FIELD_END = 0x1C;
  static final char RECORD_END = 'y';
  static final char FILE_END = 'z';
  static final int BLOCK = 256;

  /** Text fields of a booking: marker, field name. */
  static final Object[][] TEXT_FIELDS = {
      { (char) 0xBD, "InvoiceNumber" }, { (char) 0xBE, "InvoiceNumber2" },
      { (char) 0xBB, "Cost1" }, { (char) 0xBC, "Cost2" },
      { (char) 0x1E, "TransactionText" }, { (char) 0xB3, "Currency" } };

  private final int number;
  private final DataItem headerData = new KneRecord( "Header" );
  private final DataItem versionData = new KneRecord( "Version" );
  private final List<DataItem> transactions = new ArrayList<DataItem>();

  KneDataFile( int number, int consultantNumber, int clientNumber, int statementNumber ) {
    this.number = number;
    headerData.set( "ConsultantNumber", new Value( consultantNumber ) );
    headerData.set( "ClientNumber", new Value( clientNumber ) );
    headerData.set( "StatementNumber", new Value( statementNumber ) );
    headerData.set( "ApplicationNumber", new Value( 11 ) );
    versionData.set( "TrackedAccountNumberLength", new Value( 4 ) );
    versionData.set( "StoredAccountNumberLength", new Value( 4 ) );
  }

  /** Number of the file in its set: 1 is ED00001. */
  public int getNumber() {
    return number;
  }

  public String getFileName() {
    return "ED" + pad( number, 5 );
  }

  /** ConsultantNumber, ClientNumber, StatementNumber, ShortName, Password, ApplicationInfo, InputInfo. */
  public DataItem getHeaderData() {
    return headerData;
  }

  /** TrackedAccountNumberLength, StoredAccountNumberLength. */
  public DataItem getVersionData() {
    return versionData;
  }

  /**
   * A booking of the amount (positive debit, negative credit) from the counter account to the account
   * on the date, in the currency; the returned record takes InvoiceNumber, Cost1, TransactionText....
   */
  public DataItem addTransaction( double amount, Integer transactionKey, int fromAccount, DateTime date,
      int toAccount, String currency ) {
    DataItem transaction = new KneRecord( "Transaction" );
    transaction.set( "Amount", new Value( amount ) );
    if ( transactionKey != null )
      transaction.set( "TransactionKey", new Value( transactionKey.intValue() ) );
    transaction.set( "CounterAccount", new Value( fromAccount ) );
    transaction.set( "Date", new Value( date ) );
    transaction.set( "Account", new Value( toAccount ) );
    if ( currency != null )
      transaction.set( "Currency", new Value( currency ) );
    transactions.add( transaction );
    return transaction;
  }

  /** Earliest and latest booking date (null if there are none). */
  DateTime[] getPeriod() {
    DateTime from = null;
    DateTime to = null;
    for ( DataItem transaction : transactions ) {
      DateTime date = transaction.get( "Date" ).dateTimeValue();
      if ( date == null )
        continue;
      if ( from == null || date.before( from ) )
        from = date;
      if ( to == null || date.after( to ) )
        to = date;
    }
    return from == null ? null : new DateTime[] { from, to };
  }

  /** Sum of the amounts in cents, debit positive. */
  long getSum() {
    long sum = 0;
    for ( DataItem transaction : transactions )
      sum += Math.round( transaction.get( "Amount" ).doubleValue() * 100 );
    return sum;
  }

  /** Number of 256-byte blocks the file takes. */
  int getBlockCount() {
    return toBytes().length / BLOCK;
  }

  // ----- writing -----

  byte[] toBytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StringBuilder record = new StringBuilder();
    DateTime[] period = getPeriod();
    record.append( (char) 0x1D ).append( (char) 0x18 ).append( '1' ).append( "001" )
        .append( pad( intOf( headerData, "ApplicationNumber" ), 2 ) )
        .append( text( headerData, "ShortName", 2 ) )
        .append( pad( intOf( headerData, "ConsultantNumber" ), 7 ) )
        .append( pad( intOf( headerData, "ClientNumber" ), 5 ) )
        .append( pad( intOf( headerData, "StatementNumber" ) % 10000, 4 ) )
        .append( period == null ? "00" : pad( period[ 0 ].get( Calendar.YEAR ) % 100, 2 ) )
        .append( period == null ? "000000" : date6( period[ 0 ] ) )
        .append( period == null ? "000000" : date6( period[ 1 ] ) )
        .append( "001" )
        .append( text( headerData, "Password", 4 ) )
        .append( text( headerData, "ApplicationInfo", 16 ) )
        .append( text( headerData, "InputInfo", 16 ) )
        .append( RECORD_END );
    write( out, record );
    record.setLength( 0 );
    record.append( (char) 0xB5 ).append( "1," ).append( intOf( versionData, "TrackedAccountNumberLength" ) )
        .append( ',' ).append( intOf( versionData, "StoredAccountNumberLength" ) ).append( ",SELF" )
        .append( FIELD_END ).append( RECORD_END );
    write( out, record );
    for ( DataItem transaction : transactions ) {
      record.setLength( 0 );
      long cents = Math.round( transaction.get( "Amount" ).doubleValue() * 100 );
      record.append( cents < 0 ? '-' : '+' ).append( Math.abs( cents ) );
      if ( has( transaction, "TransactionKey" ) )
        record.append( 'l' ).append( pad( intOf( transaction, "TransactionKey" ), 2 ) );
      record.append( 'a' ).append( intOf( transaction, "CounterAccount" ) );
      for ( Object[] field : TEXT_FIELDS ) {
        if ( field[ 1 ].equals( "Currency" ) )
          continue;
        if ( has( transaction, (String) field[ 1 ] ) )
          record.append( (char) (Character) field[ 0 ] ).append( transaction.get( (String) field[ 1 ] ).stringValue() )
              .append( FIELD_END );
      }
      DateTime date = transaction.get( "Date" ).dateTimeValue();
      record.append( 'd' ).append( date == null ? "0000" : date6( date ).substring( 0, 4 ) );
      record.append( 'e' ).append( intOf( transaction, "Account" ) );
      if ( has( transaction, "Currency" ) )
        record.append( (char) 0xB3 ).append( transaction.get( "Currency" ).stringValue() ).append( FIELD_END );
      record.append( RECORD_END );
      write( out, record );
    }
    record.setLength( 0 );
    long sum = getSum();
    record.append( 'x' ).append( sum < 0 ? '-' : '+' ).append( pad( Math.abs( sum ), 14 ) ).append( RECORD_END )
        .append( FILE_END );
    write( out, record );
    int fill = ( BLOCK - out.size() % BLOCK ) % BLOCK;
    for ( int i = 0; i < fill; i++ )
      out.write( 0 );
    return out.toByteArray();
  }

  /** A record does not cross a block border: the block is filled with zero bytes first. */
  private static void write( ByteArrayOutputStream out, CharSequence record ) {
    int used = out.size() % BLOCK;
    if ( used + record.length() > BLOCK ) {
      for ( int i = used; i < BLOCK; i++ )
        out.write( 0 );
    }
    for ( int i = 0; i < record.length(); i++ )
      out.write( record.charAt( i ) & 0xFF );
  }

  // ----- reading -----

  static KneDataFile parse( int number, byte[] bytes ) {
    StringBuilder content = new StringBuilder();
    for ( byte b : bytes ) {
      if ( b != 0 )
        content.append( (char) ( b & 0xFF ) );
    }
    String s = content.toString();
    int pos = 2;
    // header: '1', medium number, application, short name, consultant, client, statement, year, from, to, page,
    // password, application info, input info
    pos += 1 + 3;
    int application = Integer.parseInt( s.substring( pos, pos + 2 ) );
    pos += 2;
    String shortName = s.substring( pos, pos + 2 ).trim();
    pos += 2;
    int consultant = Integer.parseInt( s.substring( pos, pos + 7 ) );
    pos += 7;
    int client = Integer.parseInt( s.substring( pos, pos + 5 ) );
    pos += 5;
    int statement = Integer.parseInt( s.substring( pos, pos + 4 ) );
    pos += 4;
    int year = 2000 + Integer.parseInt( s.substring( pos, pos + 2 ) );
    pos += 2 + 6 + 6 + 3;
    String password = s.substring( pos, pos + 4 ).trim();
    pos += 4;
    String applicationInfo = s.substring( pos, pos + 16 ).trim();
    pos += 16;
    String inputInfo = s.substring( pos, pos + 16 ).trim();
    pos += 16 + 1;
    KneDataFile file = new KneDataFile( number, consultant, client, statement );
    file.headerData.set( "ApplicationNumber", new Value( application ) );
    file.headerData.set( "ShortName", new Value( shortName ) );
    file.headerData.set( "Password", new Value( password ) );
    file.headerData.set( "ApplicationInfo", new Value( applicationInfo ) );
    file.headerData.set( "InputInfo", new Value( inputInfo ) );
    // version record
    int end = s.indexOf( FIELD_END, pos );
    String[] version = s.substring( pos + 1, end ).split( "," );
    file.versionData.set( "TrackedAccountNumberLength", new Value( Integer.parseInt( version[ 1 ] ) ) );
    file.versionData.set( "StoredAccountNumberLength", new Value( Integer.parseInt( version[ 2 ] ) ) );
    pos = end + 2;
    // bookings until the sum record 'x'
    while ( pos < s.length() && s.charAt( pos ) != 'x' && s.charAt( pos ) != FILE_END ) {
      int recordEnd = recordEnd( s, pos );
      file.transactions.add( parseBooking( s.substring( pos, recordEnd ), year ) );
      pos = recordEnd + 1;
    }
    return file;
  }

  /** Index of the 'y' that ends the record starting at pos (text fields may hold a 'y'). */
  private static int recordEnd( String s, int pos ) {
    boolean inText = false;
    for ( int i = pos; i < s.length(); i++ ) {
      char c = s.charAt( i );
      if ( inText ) {
        if ( c == FIELD_END )
          inText = false;
      } else if ( isTextMarker( c ) ) {
        inText = true;
      } else if ( c == RECORD_END ) {
        return i;
      }
    }
    return s.length();
  }

  private static boolean isTextMarker( char c ) {
    for ( Object[] field : TEXT_FIELDS ) {
      if ( (Character) field[ 0 ] == c )
        return true;
    }
    return false;
  }

  private static DataItem parseBooking( String record, int year ) {
    DataItem transaction = new KneRecord( "Transaction" );
    int i = 0;
    while ( i < record.length() ) {
      char marker = record.charAt( i++ );
      if ( isTextMarker( marker ) ) {
        int end = record.indexOf( FIELD_END, i );
        for ( Object[] field : TEXT_FIELDS ) {
          if ( (Character) field[ 0 ] == marker )
            transaction.set( (String) field[ 1 ], new Value( record.substring( i, end ) ) );
        }
        i = end + 1;
        continue;
      }
      int start = i;
      while ( i < record.length() && Character.isDigit( record.charAt( i ) ) )
        i++;
      String digits = record.substring( start, i );
      switch ( marker ) {
        case '+':
          transaction.set( "Amount", new Value( Long.parseLong( digits ) / 100.0 ) );
          break;
        case '-':
          transaction.set( "Amount", new Value( -Long.parseLong( digits ) / 100.0 ) );
          break;
        case 'l':
          transaction.set( "TransactionKey", new Value( Integer.parseInt( digits ) ) );
          break;
        case 'a':
          transaction.set( "CounterAccount", new Value( Integer.parseInt( digits ) ) );
          break;
        case 'e':
          transaction.set( "Account", new Value( Integer.parseInt( digits ) ) );
          break;
        case 'd':
          transaction.set( "Date", new Value( new DateTime( year, Integer.parseInt( digits.substring( 2, 4 ) ) - 1,
              Integer.parseInt( digits.substring( 0, 2 ) ) ) ) );
          break;
        default:
          break;
      }
    }
    return transaction;
  }

  // ----- helpers -----

  static String pad( long number, int width ) {
    String s = Long.toString( number );
    while ( s.length() < width )
      s = "0" + s;
    return s.length() > width ? s.substring( s.length() - width ) : s;
  }

  static String date6( DateTime date ) {
    return pad( date.get( Calendar.DAY_OF_MONTH ), 2 ) + pad( date.get( Calendar.MONTH ) + 1, 2 )
        + pad( date.get( Calendar.YEAR ) % 100, 2 );
  }

  private static boolean has( DataItem item, String name ) {
    return item.has( name ) && item.get( name ) != null && !item.get( name ).isNull();
  }

  private static int intOf( DataItem item, String name ) {
    return has( item, name ) ? item.get( name ).intValue() : 0;
  }

  private static String text( DataItem item, String name, int width ) {
    String s = has( item, name ) ? item.get( name ).stringValue() : "";
    if ( s.length() > width )
      return s.substring( 0, width );
    StringBuilder padded = new StringBuilder( s );
    while ( padded.length() < width )
      padded.append( ' ' );
    return padded.toString();
  }

}
