// Stand-in for the host framework's GraphicsUtils: font lookup by line height and JPEG output.
package com.infodesire.v20.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphicsUtils {

  /** The metrics of the largest font of that name and style whose height fits the line height. */
  public static FontMetrics findFont( String name, int lineHeight, int style ) {
    BufferedImage scratch = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
    Graphics2D g = scratch.createGraphics();
    try {
      FontMetrics best = g.getFontMetrics( new Font( name, style, 1 ) );
      for( int size = 2; size <= Math.max( 2, lineHeight ); size++ ) {
        FontMetrics m = g.getFontMetrics( new Font( name, style, size ) );
        if( m.getHeight() > lineHeight ) {
          break;
        }
        best = m;
      }
      return best;
    }
    finally {
      g.dispose();
    }
  }

  /** Writes the image as a JPEG file. */
  public static void saveJpg( Image image, String fileName ) throws IOException {
    BufferedImage out = new BufferedImage( Math.max( 1, image.getWidth( null ) ), Math.max( 1, image.getHeight( null ) ), BufferedImage.TYPE_INT_RGB );
    Graphics2D g = out.createGraphics();
    g.drawImage( image, 0, 0, null );
    g.dispose();
    if( !ImageIO.write( out, "jpg", new File( fileName ) ) ) {
      throw new IOException( "No JPEG writer" );
    }
  }

}
