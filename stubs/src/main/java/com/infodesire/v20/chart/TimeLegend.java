// Stand-in for the host framework's TimeLegend: the caption column beside a timeline chart. It
// holds the captions by line and measures the column width from them; drawing leaves the image as
// it is (the host's drawing is not reproduced).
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

    Entry( int line, String text, int style ) {
      this.line = line;
      this.text = text == null ? "" : text;
      this.style = style;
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
    entries.add( new Entry( line, text, style ) );
  }

  public void add( int line, String text, int color, int style, Color background, Object reference ) {
    entries.add( new Entry( line, text, style ) );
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

  /** The host draws the captions here; the stand-in leaves the image as it is. */
  public void draw() {
  }

}
