// Stand-in for the host framework's RapidView: a view layout read from a .rav file of the application
// folder (<application folder>/views/<name>) and installed into a view. The stand-in's plain form, one
// component a line:
//   <kind> <name> <x> <y> <width> <height> [caption="..."] [action=actionEvent:Cmd] [image=..] [tab=..] [parent=..]
// kind: space, label, button, field, subview, tabs, html, table (or the type number); '#' starts a comment;
// lines between "if <DEFINITION>" and "endif" count only when the definition is given.
package com.infodesire.v20.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Fullname;

public class RapidView {

  private static final String[] KINDS = { "space", "label", "button", "field", "subview", "", "tabs" };

  private final String fileName;
  private final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();

  public RapidView( Application application, Object context, String fileName ) throws IOException {
    this( application, context, fileName, Collections.<String>emptySet() );
  }

  public RapidView( Application application, Object context, String fileName, Set<String> definitions )
      throws IOException {
    this.fileName = fileName;
    read( file( fileName ), definitions == null ? Collections.<String>emptySet() : definitions );
  }

  /** A view definition given by its path (absolute, or in the views folder), with the names defined for its if-blocks. */
  public RapidView( Application application, String fileName, Set<String> definitions ) throws IOException {
    this( application, null, fileName, definitions );
  }

  private static File file( String fileName ) throws FileNotFoundException {
    File f = new File( fileName ).isAbsolute() ? new File( fileName ) : new File( new File( Fullname.getApplicationFolder(), "views" ), fileName );
    if( !f.isFile() ) {
      throw new FileNotFoundException( "View definition not found: " + f.getPath() );
    }
    return f;
  }

  private void read( File file, Set<String> definitions ) throws IOException {
    BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "UTF-8" ) );
    try {
      int skip = 0;
      int lineNo = 0;
      String line;
      while( ( line = in.readLine() ) != null ) {
        lineNo++;
        line = line.trim();
        if( line.length() == 0 || line.startsWith( "#" ) ) {
          continue;
        }
        List<String> t = tokens( line );
        if( t.get( 0 ).equals( "if" ) ) {
          if( skip > 0 || t.size() < 2 || !definitions.contains( t.get( 1 ) ) ) {
            skip++;
          }
          continue;
        }
        if( t.get( 0 ).equals( "endif" ) ) {
          if( skip > 0 ) {
            skip--;
          }
          continue;
        }
        if( skip > 0 ) {
          continue;
        }
        if( t.size() < 6 ) {
          throw new IOException( file + ":" + lineNo + ": expected <kind> <name> <x> <y> <width> <height>" );
        }
        Map<String, String> e = new LinkedHashMap<String, String>();
        e.put( "kind", t.get( 0 ) );
        e.put( "name", t.get( 1 ) );
        e.put( "x", t.get( 2 ) );
        e.put( "y", t.get( 3 ) );
        e.put( "width", t.get( 4 ) );
        e.put( "height", t.get( 5 ) );
        for( String a : t.subList( 6, t.size() ) ) {
          int eq = a.indexOf( '=' );
          if( eq > 0 ) {
            e.put( a.substring( 0, eq ), a.substring( eq + 1 ) );
          }
        }
        entries.add( e );
      }
    }
    finally {
      in.close();
    }
  }

  /** Splits at blanks; a value in double quotes keeps its blanks (the quotes are dropped). */
  private static List<String> tokens( String line ) {
    List<String> t = new ArrayList<String>();
    StringBuilder b = new StringBuilder();
    boolean quoted = false;
    for( char c : line.toCharArray() ) {
      if( c == '"' ) {
        quoted = !quoted;
      }
      else if( Character.isWhitespace( c ) && !quoted ) {
        if( b.length() > 0 ) {
          t.add( b.toString() );
          b.setLength( 0 );
        }
      }
      else {
        b.append( c );
      }
    }
    if( b.length() > 0 ) {
      t.add( b.toString() );
    }
    return t;
  }

  private static byte type( String kind ) {
    for( int i = 0; i < KINDS.length; i++ ) {
      if( KINDS[i].equals( kind ) ) {
        return (byte) i;
      }
    }
    if( kind.equals( "html" ) ) {
      return ViewComponent.HTML;
    }
    if( kind.equals( "table" ) ) {
      return ViewComponent.TABLE;
    }
    return Byte.parseByte( kind );
  }

  public String getFileName() {
    return fileName;
  }

  /** Installs the components of the file into the view. */
  public void install( View view ) {
    for( Map<String, String> e : entries ) {
      String name = e.get( "name" );
      // a component installed before at the same name, tab and place is replaced
      for( ViewComponent old : new ArrayList<ViewComponent>( view.getComponents() ) ) {
        if( Objects.equals( old.getName(), name.equals( "-" ) ? null : name ) && Objects.equals( old.getTab(), e.get( "tab" ) )
            && old.getX() == Integer.parseInt( e.get( "x" ) ) && old.getY() == Integer.parseInt( e.get( "y" ) ) ) {
          view.remove( old );
        }
      }
      ViewComponent c = view.createViewComponent( type( e.get( "kind" ) ), name.equals( "-" ) ? null : name,
          Integer.parseInt( e.get( "x" ) ), Integer.parseInt( e.get( "y" ) ), Integer.parseInt( e.get( "width" ) ),
          Integer.parseInt( e.get( "height" ) ), e.get( "tab" ) );
      c.setParent( e.get( "parent" ) );
      if( e.containsKey( "caption" ) ) {
        c.setCaption( e.get( "caption" ) );
      }
      if( e.containsKey( "action" ) ) {
        c.setOnAction( e.get( "action" ) );
      }
      if( e.containsKey( "image" ) ) {
        c.setImage( e.get( "image" ) );
      }
      view.install( c );
    }
  }
}
