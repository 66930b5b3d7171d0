// Stand-in for the host framework's ImageMaker: an image to draw on (java.awt, headless), saved to
// the file it was created with, in the format its name says (JPEG for .jpg or .jpeg, else PNG).
package com.infodesire.v20.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageMaker {

  private BufferedImage image;
  private Graphics2D graphics;
  private String filename;

  public void createImage( int width, int height ) {
    createImage( width, height, null );
  }

  /** The size of an image whose width or height is not given (0 or less). */
  public static final int DEFAULT_WIDTH = 800;
  public static final int DEFAULT_HEIGHT = 600;

  /** Starts a white image of the given size (or the default size); save() writes it to the file. */
  public void createImage( int width, int height, String filename ) {
    this.filename = filename;
    image = new BufferedImage( width > 0 ? width : DEFAULT_WIDTH, height > 0 ? height : DEFAULT_HEIGHT, BufferedImage.TYPE_INT_RGB );
    graphics = image.createGraphics();
    graphics.setColor( Color.white );
    graphics.fillRect( 0, 0, image.getWidth(), image.getHeight() );
    graphics.setColor( Color.black );
  }

  public Image getImage() {
    return image;
  }

  public Graphics2D getGraphics() {
    return graphics;
  }

  public void setColor( Color color ) {
    graphics.setColor( color );
  }

  public void setFont( Font font ) {
    graphics.setFont( font );
  }

  public void drawString( String text, int x, int y ) {
    if( text != null ) graphics.drawString( text, x, y );
  }

  public void drawLine( int x1, int y1, int x2, int y2 ) {
    graphics.drawLine( x1, y1, x2, y2 );
  }

  public void drawRect( int x, int y, int width, int height ) {
    graphics.drawRect( x, y, width, height );
  }

  public void fillRect( int x, int y, int width, int height ) {
    graphics.fillRect( x, y, width, height );
  }

  public void fillPolygon( int[] xs, int[] ys, int points ) {
    graphics.fillPolygon( xs, ys, points );
  }

  public void save() throws IOException {
    if( filename == null ) throw new IOException( "image was created without a file name" );
    File file = new File( filename );
    if( file.getParentFile() != null ) file.getParentFile().mkdirs();
    String name = file.getName().toLowerCase();
    ImageIO.write( image, name.endsWith( ".jpg" ) || name.endsWith( ".jpeg" ) ? "jpeg" : "png", file );
  }

}
