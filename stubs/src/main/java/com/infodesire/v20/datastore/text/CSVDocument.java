// Stand-in for the host framework's CSVDocument: reading and writing of CSV text (items split by a
// separator, texts in delimiters with the delimiter doubled inside), and of a collection as one line.
package com.infodesire.v20.datastore.text;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

public class CSVDocument {

  private CSVDocument() {
  }

  /** The lines of the text, each split into its items. */
  public static List<List<String>> parse( String text, String separator, String delimiter ) {
    List<List<String>> rows = new ArrayList<List<String>>();
    List<String> row = new ArrayList<String>();
    StringBuilder item = new StringBuilder();
    char sep = separator == null || separator.length() == 0 ? ';' : separator.charAt( 0 );
    char del = delimiter == null || delimiter.length() == 0 ? 0 : delimiter.charAt( 0 );
    boolean quoted = false;
    boolean any = false;
    int n = text.length();
    for( int i = 0; i < n; i++ ) {
      char c = text.charAt( i );
      if( quoted ) {
        if( c == del ) {
          if( i + 1 < n && text.charAt( i + 1 ) == del ) {
            item.append( del );
            i++;
          }
          else {
            quoted = false;
          }
        }
        else {
          item.append( c );
        }
      }
      else if( del != 0 && c == del ) {
        quoted = true;
        any = true;
      }
      else if( c == sep ) {
        row.add( item.toString() );
        item.setLength( 0 );
        any = true;
      }
      else if( c == '\n' || c == '\r' ) {
        if( c == '\r' && i + 1 < n && text.charAt( i + 1 ) == '\n' ) {
          i++;
        }
        row.add( item.toString() );
        rows.add( row );
        row = new ArrayList<String>();
        item.setLength( 0 );
        any = false;
      }
      else {
        item.append( c );
        any = true;
      }
    }
    if( any || item.length() > 0 || !row.isEmpty() ) {
      row.add( item.toString() );
      rows.add( row );
    }
    return rows;
  }

  /** The item as CSV: in delimiters if forced or if it holds the separator, a delimiter or a line break. */
  public static String quote( String text, String separator, String delimiter, boolean force ) {
    if( text == null ) {
      return "";
    }
    if( delimiter == null || delimiter.length() == 0 ) {
      return text;
    }
    boolean need = force || text.contains( separator ) || text.contains( delimiter ) || text.indexOf( '\n' ) >= 0
        || text.indexOf( '\r' ) >= 0;
    return need ? delimiter + text.replace( delimiter, delimiter + delimiter ) + delimiter : text;
  }

  /** A collection of texts from one CSV line (";" between items, texts in double quotes). */
  public static Collection parseCollection( String line ) {
    Collection c = new Collection();
    if( line == null || line.length() == 0 ) {
      return c;
    }
    List<List<String>> rows = parse( line, ";", "\"" );
    if( !rows.isEmpty() ) {
      for( String s : rows.get( 0 ) ) {
        c.add( new Value( s ) );
      }
    }
    return c;
  }

}
