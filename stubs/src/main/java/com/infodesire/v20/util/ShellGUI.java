// Stand-in for the host framework's ShellGUI: a text user interface on the console (messages
// wrapped to a width, numbered menus read from standard input).
package com.infodesire.v20.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ShellGUI {

  private final String title;
  private final int width;
  private final PrintStream out = System.out;
  private final BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );

  public ShellGUI( String title, int width ) {
    this.title = title;
    this.width = width;
    line( '=' );
    out.println( title );
    line( '=' );
  }

  private void line( char c ) {
    StringBuilder text = new StringBuilder();
    for( int i = 0; i < width; i++ ) {
      text.append( c );
    }
    out.println( text );
  }

  /** Prints the text, its lines wrapped at the width. */
  public void message( String text ) {
    String[] lines = text.split( "\n", -1 );
    for( int i = 0; i < lines.length; i++ ) {
      String rest = lines[i];
      while( rest.length() > width ) {
        int cut = rest.lastIndexOf( ' ', width );
        if( cut <= 0 ) {
          cut = width;
        }
        out.println( rest.substring( 0, cut ) );
        rest = rest.substring( cut ).trim();
      }
      out.println( rest );
    }
    out.println();
  }

  /**
   * Shows the items (separated by ';') numbered from 1 and reads the choice; returns its index
   * from 0, or -1 if the input ended or was no item's number.
   */
  public int menu( String menuTitle, String items ) {
    String[] entries = items.split( ";" );
    out.println( menuTitle );
    line( '-' );
    for( int i = 0; i < entries.length; i++ ) {
      out.println( ( i + 1 ) + ") " + entries[i] );
    }
    out.print( "> " );
    out.flush();
    try {
      String answer = in.readLine();
      if( answer == null ) {
        return -1;
      }
      int choice = Integer.parseInt( answer.trim() ) - 1;
      return choice >= 0 && choice < entries.length ? choice : -1;
    }
    catch( IOException | NumberFormatException ex ) {
      return -1;
    }
  }

  public String getTitle() {
    return title;
  }

}
