// Stand-in for the host framework's TemplateReplacer: fills a text template (RTF or HTML, e.g. an
// offer or invoice template) and writes the result.
//   <<Name>>                     a field, replaced by replace("Name", value)
//   <<#Table>> ... <</Table>>    a table block: repeated once a row given by
//                                replacePosition("Table", "Column", value), its <<Column>>
//                                placeholders taking the row's values; the table's first
//                                column starts a row, the others fill the current one (a
//                                column written again within it replaces its value)
// A placeholder that is never replaced prints empty (the program fills only what applies, e.g. a
// box's "X" or a month's days). forceNewPage starts another copy of the template body (a new
// page) for the next set of values.
package com.infodesire.v20.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateReplacer {

  private static final Pattern TABLE = Pattern.compile( "<<#([^<>]+?)>>(.*?)<</\\1>>", Pattern.DOTALL );
  private static final Pattern FIELD = Pattern.compile( "<<([^<>#/][^<>]*?)>>" );

  /** The values of one page: fields, and table columns (each a list of row values). */
  private static class Page {
    final Map<String, String> fields = new HashMap<String, String>();
    final Map<String, Map<String, List<String>>> tables = new LinkedHashMap<String, Map<String, List<String>>>();

    boolean isEmpty() {
      return fields.isEmpty() && tables.isEmpty();
    }
  }

  private final String filename;
  private String template;
  private final boolean rtf;
  private final List<Page> pages = new ArrayList<Page>();

  /** Reads the template file (ISO-8859-1, as RTF files are). */
  public TemplateReplacer( String filename ) {
    this.filename = filename;
    try {
      template = new String( Files.readAllBytes( new File( filename ).toPath() ), StandardCharsets.ISO_8859_1 );
    }
    catch( IOException ex ) {
      throw new BaseException( "cannot read template " + filename, ex );
    }
    rtf = template.startsWith( "{\\rtf" );
    pages.add( new Page() );
  }

  public void replace( String name, String value ) {
    current().fields.put( name, value == null ? "" : value );
  }

  public void replace( String name, Value value ) {
    replace( name, value == null ? "" : value.toString() );
  }

  /**
   * Sets a column of a table block: the table's first column (the one written first) starts a new
   * row, any other column takes the current row, replacing a value written there before.
   */
  public void replacePosition( String table, String column, String value ) {
    Map<String, List<String>> columns = current().tables.get( table );
    if( columns == null ) {
      columns = new LinkedHashMap<String, List<String>>();
      current().tables.put( table, columns );
    }
    List<String> values = columns.get( column );
    if( values == null ) {
      values = new ArrayList<String>();
      columns.put( column, values );
    }
    List<String> first = columns.values().iterator().next();
    int row = values == first ? first.size() : Math.max( first.size() - 1, 0 );
    while( values.size() < row ) values.add( "" );
    if( values.size() > row ) values.set( row, value == null ? "" : value );
    else values.add( value == null ? "" : value );
  }

  public void replacePosition( String table, String column, Value value ) {
    replacePosition( table, column, value == null ? "" : value.toString() );
  }

  /**
   * Starts a new page (a new copy of the template body) for the values that follow, unless the
   * current page has none yet. remaining: the pages still to come after this one.
   */
  public void forceNewPage( int remaining ) {
    if( !current().isEmpty() ) pages.add( new Page() );
  }

  /** The names of the table blocks of the template. */
  public Enumeration getTableNames() {
    Set<String> names = new LinkedHashSet<String>();
    Matcher m = TABLE.matcher( template );
    while( m.find() ) names.add( m.group( 1 ) );
    return new Vector<String>( names ).elements();
  }

  /** The rows of a table block as they were given: column name to its values, row by row. */
  public Map<String, List<String>> getTable( String table ) {
    Map<String, List<String>> columns = current().tables.get( table );
    return columns == null ? new LinkedHashMap<String, List<String>>() : columns;
  }

  /**
   * The rows given to a table block so far, as documents of the type: one a row, one text field a
   * column.
   */
  public CollectionDocument buildLetterData( Application application, String table, String documentType ) {
    CollectionDocument rows = new CollectionDocumentImpl( application );
    Map<String, List<String>> columns = getTable( table );
    int count = 0;
    for( List<String> values : columns.values() ) count = Math.max( count, values.size() );
    for( int r = 0; r < count; r++ ) {
      Document row = new DocumentImpl( application, documentType );
      for( Map.Entry<String, List<String>> c : columns.entrySet() ) {
        row.addValue( c.getKey(), new Value( r < c.getValue().size() ? c.getValue().get( r ) : "" ), false );
      }
      rows.addDocument( row );
    }
    return rows;
  }

  /** Writes the filled template to the file; link is where the file is offered for download. */
  public void print( String file, String link ) {
    String out;
    if( pages.size() == 1 ) out = fill( template, pages.get( 0 ) );
    else out = joinPages();
    try {
      File f = new File( file );
      if( f.getParentFile() != null ) f.getParentFile().mkdirs();
      Files.write( f.toPath(), out.getBytes( StandardCharsets.ISO_8859_1 ) );
    }
    catch( IOException ex ) {
      throw new BaseException( "cannot write " + file, ex );
    }
  }

  /** Drops the template and the values. */
  public void finalize() {
    pages.clear();
    pages.add( new Page() );
  }

  public String getFilename() {
    return filename;
  }

  // --- filling

  private Page current() {
    return pages.get( pages.size() - 1 );
  }

  private String fill( String text, Page page ) {
    StringBuffer b = new StringBuffer();
    Matcher t = TABLE.matcher( text );
    while( t.find() ) {
      Map<String, List<String>> columns = page.tables.get( t.group( 1 ) );
      StringBuilder rows = new StringBuilder();
      if( columns != null ) {
        int count = 0;
        for( List<String> values : columns.values() ) count = Math.max( count, values.size() );
        for( int r = 0; r < count; r++ ) {
          Map<String, String> row = new HashMap<String, String>();
          for( Map.Entry<String, List<String>> c : columns.entrySet() ) {
            row.put( c.getKey(), r < c.getValue().size() ? c.getValue().get( r ) : "" );
          }
          rows.append( fields( t.group( 2 ), row ) );
        }
      }
      t.appendReplacement( b, Matcher.quoteReplacement( rows.toString() ) );
    }
    t.appendTail( b );
    return fields( b.toString(), page.fields );
  }

  private String fields( String text, Map<String, String> values ) {
    StringBuffer b = new StringBuffer();
    Matcher f = FIELD.matcher( text );
    while( f.find() ) {
      String v = values.get( f.group( 1 ) );
      f.appendReplacement( b, Matcher.quoteReplacement( v == null ? "" : encode( v ) ) );
    }
    f.appendTail( b );
    return b.toString();
  }

  /** Characters the file's encoding cannot hold: RTF escapes, HTML/text character references. */
  private String encode( String value ) {
    StringBuilder b = new StringBuilder();
    for( char c : value.toCharArray() ) {
      if( c < 128 ) b.append( c );
      else if( rtf ) b.append( c < 256 ? String.format( "\\'%02x", (int) c ) : "\\u" + (int) c + "?" );
      else if( c < 256 ) b.append( c );
      else b.append( "&#" ).append( (int) c ).append( ';' );
    }
    return b.toString();
  }

  /** Several pages: the template body is filled once a page, the pages joined by page breaks. */
  private String joinPages() {
    int start;
    int end;
    String pageBreak;
    if( rtf ) {
      int pard = template.indexOf( "\\pard" );
      start = pard >= 0 ? pard : template.indexOf( '{', 1 ) >= 0 ? template.indexOf( '{', 1 ) : 0;
      end = template.lastIndexOf( '}' );
      pageBreak = "\\page ";
    }
    else {
      int body = template.toLowerCase().indexOf( "<body" );
      start = body >= 0 ? template.indexOf( '>', body ) + 1 : 0;
      int close = template.toLowerCase().lastIndexOf( "</body>" );
      end = close >= 0 ? close : template.length();
      pageBreak = body >= 0 ? "<div style=\"page-break-before:always\"></div>" : "\f";
    }
    if( end < start ) end = template.length();
    String head = template.substring( 0, start );
    String body = template.substring( start, end );
    String tail = template.substring( end );
    StringBuilder out = new StringBuilder( fields( head, pages.get( 0 ).fields ) );
    for( int i = 0; i < pages.size(); i++ ) {
      if( i > 0 ) out.append( pageBreak );
      out.append( fill( body, pages.get( i ) ) );
    }
    out.append( fields( tail, pages.get( 0 ).fields ) );
    return out.toString();
  }

}
