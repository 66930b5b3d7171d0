// Stand-in for the host framework's HtmlUtils: HTML text and colours.
package com.infodesire.v20.util;

import java.awt.Color;

public class HtmlUtils {

  /** The text with the HTML special characters escaped, so it shows as typed. */
  public static String filterHtml( String text ) {
    if( text == null ) {
      return "";
    }
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
  }

  /** "#rrggbb" */
  public static String format( Color color ) {
    return String.format( "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue() );
  }

}
