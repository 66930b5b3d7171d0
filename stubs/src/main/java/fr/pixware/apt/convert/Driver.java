// Stand-in for the APT (almost plain text) converter's command line driver, which no registry serves:
// main(output, input) converts the APT input file into the output file. HTML output gets titles
// (lines at column 0), paragraphs (indented blocks), "*" list items and "+--" verbatim blocks; any
// other format gets the text as it is.
package fr.pixware.apt.convert;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Driver {

  public static void main( String[] args ) throws IOException {
    if ( args.length < 2 )
      throw new IllegalArgumentException( "usage: Driver <output file> <input file>" );
    File out = new File( args[ 0 ] );
    String text = new String( Files.readAllBytes( new File( args[ 1 ] ).toPath() ), StandardCharsets.UTF_8 );
    String result = out.getName().toLowerCase().endsWith( ".html" ) || out.getName().toLowerCase().endsWith( ".htm" )
        ? toHtml( text ) : text;
    Files.write( out.toPath(), result.getBytes( StandardCharsets.UTF_8 ) );
  }

  static String toHtml( String text ) {
    StringBuilder html = new StringBuilder( "<html><body>\n" );
    List<String> block = new ArrayList<String>();
    boolean verbatim = false;
    for ( String line : text.replace( "\r\n", "\n" ).split( "\n", -1 ) ) {
      if ( line.trim().startsWith( "+--" ) ) {
        flush( html, block );
        html.append( verbatim ? "</pre>\n" : "<pre>\n" );
        verbatim = !verbatim;
      } else if ( verbatim ) {
        html.append( escape( line ) ).append( "\n" );
      } else if ( line.trim().length() == 0 ) {
        flush( html, block );
      } else if ( !Character.isWhitespace( line.charAt( 0 ) ) && block.isEmpty() ) {
        html.append( "<h2>" ).append( escape( line.trim() ) ).append( "</h2>\n" );
      } else {
        block.add( line.trim() );
      }
    }
    flush( html, block );
    if ( verbatim )
      html.append( "</pre>\n" );
    return html.append( "</body></html>\n" ).toString();
  }

  private static void flush( StringBuilder html, List<String> block ) {
    if ( block.isEmpty() )
      return;
    if ( block.get( 0 ).startsWith( "* " ) ) {
      html.append( "<ul>\n" );
      StringBuilder item = null;
      for ( String line : block ) {
        if ( line.startsWith( "* " ) ) {
          if ( item != null )
            html.append( "<li>" ).append( escape( item.toString() ) ).append( "</li>\n" );
          item = new StringBuilder( line.substring( 2 ).trim() );
        } else {
          item.append( ' ' ).append( line );
        }
      }
      html.append( "<li>" ).append( escape( item.toString() ) ).append( "</li>\n</ul>\n" );
    } else {
      html.append( "<p>" ).append( escape( String.join( " ", block ) ) ).append( "</p>\n" );
    }
    block.clear();
  }

  private static String escape( String s ) {
    return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
  }

}
