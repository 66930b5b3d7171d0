// Stand-in for the host framework's TimeLegend: the caption column beside a timeline chart. It
// holds the captions by line (counted from 1) and measures the column width from them; it draws them
// plainly, one a line of its height, on their background color if they have one (the host's look is
// not reproduced).
package com.infodesire.v20.chart;

import com.infodesire.v20.util.ImageMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class TimeLegend {

  private static class Entry {
    final int line;
    final String text;
    final int style;
    final Color background;

    Entry( int line, String text, int style, Color background ) {
      this.line = line;
      this.text = text == null ? "" : text;
      this.style = style;
      this.background = background;
    }
  }

  private final ImageMaker imageMaker;
  private final int x;
  private final int y;
  private final int height;
  private final ImageMap map;
  private final List<Entry> entries = new ArrayList<Entry>();

  public TimeLegend( ImageMaker imageMaker, int x, int y, int height ) {
    this( imageMaker, x, y, height, null );
  }

  public TimeLegend( ImageMaker imageMaker, int x, int y, int height, ImageMap map ) {
    this.imageMaker = imageMaker;
    this.x = x;
    this.y = y;
    this.height = height;
    this.map = map;
  }

  /** Adds a caption on a line (counted from 1); style 1 is bold. */
  public void add( int line, String text, int color, int style ) {
    entries.add( new Entry( line, text, style, null ) );
  }

  public void add( int line, String text, int color, int style, Color background, Object reference ) {
    entries.add( new Entry( line, text, style, background ) );
  }

  /** Width of the widest caption in the image's font, plus a margin. */
  public int calculateWidth() {
    Graphics2D g = imageMaker.getGraphics();
    int width = 0;
    for( Entry e : entries ) {
      int w;
      if( g != null ) {
        FontMetrics fm = g.getFontMetrics( g.getFont().deriveFont( e.style == 1 ? Font.BOLD : Font.PLAIN ) );
        w = fm.stringWidth( e.text );
      }
      else w = e.text.length() * 7;
      width = Math.max( width, w );
    }
    return width + 10;
  }

  /** Draws the captions: line n in the n-th of as many equal lines as the last line's number fills the height. */
  public void draw() {
    Graphics2D g = imageMaker.getGraphics();
    int lines = 0;
    for( Entry e : entries ) {
      lines = Math.max( lines, e.line );
    }
    if( g == null || lines == 0 ) {
      return;
    }
    int row = Math.max( 1, height / lines );
    int width = calculateWidth();
    Font font = g.getFont();
    for( Entry e : entries ) {
      int top = y + ( e.line - 1 ) * row;
      if( e.background != null ) {
        g.setColor( e.background );
        g.fillRect( x, top, width, row );
      }
      g.setColor( Color.black );
      g.setFont( font.deriveFont( e.style == 1 ? Font.BOLD : Font.PLAIN ) );
      FontMetrics fm = g.getFontMetrics();
      g.drawString( e.text, x + 5, top + ( row + fm.getAscent() - fm.getDescent() ) / 2 );
    }
    g.setFont( font );
  }

}
