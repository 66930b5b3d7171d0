// Stand-in for the host framework's TimeLines: the time bars, symbols, texts and links of a
// timeline chart. It holds what it is given and draws it plainly: a bar a line, a mark a symbol,
// the texts as labels (the host's look is not reproduced).
package com.infodesire.v20.chart;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ImageMap;
import com.infodesire.v20.util.time.Time;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeLines {

  /** A bar from start to end on a line of the chart. */
  public static class Line {
    private final Object clickable;
    private final int line;
    private final DateTime start;
    private final DateTime end;
    private final Color color;
    private final int type;
    private final Paint paint;
    private final Object reference;
    private final List<Object> breaks = new ArrayList<Object>();
    private String extraText;

    public Line( Object clickable, int line, DateTime start, DateTime end, Color color, int type ) {
      this( clickable, line, start, end, color, type, color, null );
    }

    /** A bar colored by palette index (see NiceColors). */
    public Line( Object clickable, int line, DateTime start, DateTime end, int color, int type ) {
      this( clickable, line, start, end, NiceColors.getColor( color ), type );
    }

    /** A bar whose area is filled with the paint (e.g. a striped paint or a second color). */
    public Line( Object clickable, int line, DateTime start, DateTime end, Color color, int type, Paint paint ) {
      this( clickable, line, start, end, color, type, paint, null );
    }

    public Line( Object clickable, int line, DateTime start, DateTime end, Color color, int type,
                 Paint paint, Object reference ) {
      this.clickable = clickable;
      this.line = line;
      this.start = start;
      this.end = end;
      this.color = color;
      this.type = type;
      this.paint = paint;
      this.reference = reference;
    }

    /** A period (e.g. a TimePeriod or range) in which the bar is interrupted. */
    public void addBreak( Object period ) {
      breaks.add( period );
    }

    public List<Object> getBreaks() {
      return Collections.unmodifiableList( breaks );
    }

    public void setExtraText( String extraText ) {
      this.extraText = extraText;
    }

    public String getExtraText() {
      return extraText;
    }

    /** Background color of the bar on a day; none by default. */
    public Color getBgColor( DateTime day ) {
      return null;
    }

    public Object getClickable() {
      return clickable;
    }

    public int getLine() {
      return line;
    }

    public DateTime getStart() {
      return start;
    }

    public DateTime getEnd() {
      return end;
    }

    public Color getColor() {
      return color;
    }

    public int getType() {
      return type;
    }

    public Paint getPaint() {
      return paint;
    }

    public Object getReference() {
      return reference;
    }
  }

  /** A symbol (milestone, marker) at a date on a line. */
  public static class Symbol {
    private final Object clickable;
    private final int line;
    private final DateTime date;
    private final Color color;
    private final int symbol;
    private final Object reference;
    private String extraText;

    public Symbol( Object clickable, int line, DateTime date, Color color, int symbol ) {
      this( clickable, line, date, color, symbol, null );
    }

    public Symbol( Object clickable, int line, DateTime date, Color color, int symbol, Object reference ) {
      this.clickable = clickable;
      this.line = line;
      this.date = date;
      this.color = color;
      this.symbol = symbol;
      this.reference = reference;
    }

    /** A symbol colored by palette index (see NiceColors). */
    public Symbol( Object clickable, int line, DateTime date, int color, int symbol ) {
      this( clickable, line, date, NiceColors.getColor( color ), symbol, null );
    }

    public void setExtraText( String extraText ) {
      this.extraText = extraText;
    }

    public String getExtraText() {
      return extraText;
    }

    public Object getClickable() {
      return clickable;
    }

    public int getLine() {
      return line;
    }

    public DateTime getDate() {
      return date;
    }

    public Color getColor() {
      return color;
    }

    public Object getReference() {
      return reference;
    }
  }

  /** A text at a date on a line. */
  public static class Text {
    private final Object clickable;
    private final int line;
    private final DateTime date;
    private final Color color;
    private final String text;

    public Text( Object clickable, int line, DateTime date, Color color, String text ) {
      this.clickable = clickable;
      this.line = line;
      this.date = date;
      this.color = color;
      this.text = text;
    }

    public Object getClickable() {
      return clickable;
    }

    public int getLine() {
      return line;
    }

    public DateTime getDate() {
      return date;
    }

    public Color getColor() {
      return color;
    }

    public String getText() {
      return text;
    }
  }

  /** A dependency arrow between two clickables (21..24: start-start, start-end, end-start, end-end). */
  public static class Link {
    private final Object from;
    private final Object to;
    private final int type;

    public Link( Object from, Object to, int type ) {
      this.from = from;
      this.to = to;
      this.type = type;
    }

    public Object getFrom() {
      return from;
    }

    public Object getTo() {
      return to;
    }

    public int getType() {
      return type;
    }
  }

  private final ImageMaker imageMaker;
  private final DateTime start;
  private final DateTime end;
  private final int x;
  private final int y;
  private final int width;
  private final int height;
  private final boolean showDates;
  private final Time morning;
  private final Time evening;
  private final List<Object> elements = new ArrayList<Object>();
  private final List<Object[]> markerLines = new ArrayList<Object[]>();
  private boolean showExtraText;
  private boolean showInteractiveHandles;
  private byte dateCoordinateMode;
  private int linesCount;

  public TimeLines( ImageMaker imageMaker, DateTime start, DateTime end, int x, int y, int width, int height,
                    boolean showDates ) {
    this( imageMaker, start, end, x, y, width, height, showDates, null, null );
  }

  public TimeLines( ImageMaker imageMaker, DateTime start, DateTime end, int x, int y, int width, int height,
                    boolean showDates, Time morning, Time evening ) {
    this.imageMaker = imageMaker;
    this.start = start;
    this.end = end;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.showDates = showDates;
    this.morning = morning;
    this.evening = evening;
  }

  /** A two-tone paint for striped bars of the given color. */
  public static Paint getStripedPaint( Color color ) {
    Color light = color == null ? Color.lightGray : color.brighter();
    return new java.awt.GradientPaint( 0, 0, color == null ? Color.gray : color, 4, 4, light, true );
  }

  /** Adds a Line, Symbol, Text or Link. */
  public void add( Object element ) {
    elements.add( element );
  }

  public List<Object> getElements() {
    return Collections.unmodifiableList( elements );
  }

  public void addMarkerLine( DateTime time, Color color ) {
    markerLines.add( new Object[] { time, color } );
  }

  public void setShowExtraText( boolean showExtraText ) {
    this.showExtraText = showExtraText;
  }

  public void setShowInteractiveHandles( boolean showInteractiveHandles ) {
    this.showInteractiveHandles = showInteractiveHandles;
  }

  public void setDateCoordinateMode( byte dateCoordinateMode ) {
    this.dateCoordinateMode = dateCoordinateMode;
  }

  public void setLinesCount( int linesCount ) {
    this.linesCount = linesCount;
  }

  /**
   * Draws the elements into the area (the rest of the image where the width or height is not
   * given): the lines (counted from 1) one above the other, time from left to right; bars filled
   * with their paint (a bar of type 1, the actual one beside the planned, thinner below it; a bar
   * without a start is none), symbols as small squares, texts (and extra texts, if shown) as labels,
   * marker lines across where their time lies in the period.
   */
  public void draw() {
    java.awt.Graphics2D g = imageMaker.getGraphics();
    java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) imageMaker.getImage();
    if( g == null || start == null || end == null ) {
      return;
    }
    int w = width > 0 ? width : image.getWidth() - x;
    int h = height > 0 ? height : image.getHeight() - y;
    int lines = linesCount;
    for( Object e : elements ) {
      int line = e instanceof Line ? ( (Line) e ).getLine() : e instanceof Symbol ? ( (Symbol) e ).getLine()
        : e instanceof Text ? ( (Text) e ).getLine() : -1;
      lines = Math.max( lines, line );
    }
    int row = Math.max( 1, h / Math.max( 1, lines ) );
    for( Object[] marker : markerLines ) {
      DateTime time = (DateTime) marker[0];
      if( time == null || time.before( start ) || time.after( end ) ) {
        continue;
      }
      g.setColor( marker[1] == null ? Color.red : (Color) marker[1] );
      int mx = at( time, w );
      g.drawLine( mx, y, mx, y + h );
    }
    for( Object e : elements ) {
      if( e instanceof Line && ( (Line) e ).getStart() != null ) {
        Line l = (Line) e;
        int from = at( l.getStart(), w );
        int to = at( l.getEnd() == null ? end : l.getEnd(), w );
        g.setPaint( l.getPaint() != null ? l.getPaint() : l.getColor() != null ? l.getColor() : Color.gray );
        int top = y + ( l.getLine() - 1 ) * row + ( l.getType() == 1 ? row * 3 / 4 : row / 4 );
        g.fillRect( from, top, Math.max( 1, to - from ), Math.max( 1, l.getType() == 1 ? row / 6 : row / 2 ) );
        label( g, showExtraText ? l.getExtraText() : null, to + 2, l.getLine(), row );
      }
      else if( e instanceof Symbol ) {
        Symbol s = (Symbol) e;
        g.setColor( s.getColor() != null ? s.getColor() : Color.black );
        int size = Math.max( 2, row / 2 );
        int sx = at( s.getDate(), w );
        g.fillRect( sx - size / 2, y + ( s.getLine() - 1 ) * row + row / 4, size, size );
        label( g, showExtraText ? s.getExtraText() : null, sx + size, s.getLine(), row );
      }
      else if( e instanceof Text ) {
        Text t = (Text) e;
        g.setColor( t.getColor() != null ? t.getColor() : Color.black );
        label( g, t.getText(), at( t.getDate(), w ), t.getLine(), row );
      }
    }
    g.setColor( Color.black );
  }

  /** The x of the time in an area of that width (times outside the period at its edges). */
  private int at( DateTime time, int w ) {
    long span = Math.max( 1, end.getTimeInMillis() - start.getTimeInMillis() );
    long offset = time == null ? 0 : Math.max( 0, Math.min( span, time.getTimeInMillis() - start.getTimeInMillis() ) );
    return x + (int) ( offset * w / span );
  }

  private void label( java.awt.Graphics2D g, String text, int lx, int line, int row ) {
    if( text != null ) {
      g.setColor( Color.black );
      g.drawString( text, lx, y + ( line - 1 ) * row + row / 2 + g.getFontMetrics().getAscent() / 2 );
    }
  }

  /** As draw(); the stand-in adds no clickable areas to the map. */
  public void draw( ImageMap map ) {
    draw();
  }

}
