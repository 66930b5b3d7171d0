// Stand-in for the host framework's TimeScale: the date scale above a timeline chart, drawn by the
// host when it is made. The stand-in draws it plainly into the area (a y below 0 is the image's
// top): the months (MM.yyyy) in its upper half, the days (their number, else the Mondays') in its
// lower half, where there is room for them, and a line below (the host's look is not reproduced).
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.Time;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeScale {

  private final DateTime start;
  private final DateTime end;

  public TimeScale( Application application, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height ) {
    this( imageMaker, start, end, x, y, width, height );
  }

  public TimeScale( Translator translator, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height ) {
    this( imageMaker, start, end, x, y, width, height );
  }

  public TimeScale( Translator translator, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height, Time morning, Time evening ) {
    this( imageMaker, start, end, x, y, width, height );
  }

  public TimeScale( Application application, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height, Time morning, Time evening ) {
    this( imageMaker, start, end, x, y, width, height );
  }

  private TimeScale( ImageMaker imageMaker, DateTime start, DateTime end, int x, int y, int width, int height ) {
    this.start = start;
    this.end = end;
    Graphics2D g = imageMaker == null ? null : imageMaker.getGraphics();
    if( g == null || start == null || end == null || width <= 0 || height <= 0 || !start.before( end ) ) {
      return;
    }
    int top = Math.max( 0, y );
    int half = height / 2;
    FontMetrics fm = g.getFontMetrics();
    long span = end.getTimeInMillis() - start.getTimeInMillis();
    long dayWidth = width * 24L * 3600 * 1000 / span;
    boolean days = dayWidth >= fm.stringWidth( "30" ) + 4;
    boolean mondays = !days && dayWidth * 7 >= fm.stringWidth( "30" ) + 4;
    g.setColor( Color.black );
    Calendar day = Calendar.getInstance();
    day.setTime( start.getTime() );
    day.set( Calendar.HOUR_OF_DAY, 0 );
    day.set( Calendar.MINUTE, 0 );
    day.set( Calendar.SECOND, 0 );
    day.set( Calendar.MILLISECOND, 0 );
    for( ; day.getTimeInMillis() < end.getTimeInMillis(); day.add( Calendar.DAY_OF_MONTH, 1 ) ) {
      long offset = day.getTimeInMillis() - start.getTimeInMillis();
      int at = x + (int) ( Math.max( 0, offset ) * width / span );
      if( day.get( Calendar.DAY_OF_MONTH ) == 1 || offset <= 0 ) {
        g.drawLine( at, top, at, top + height - 1 );
        g.drawString( new SimpleDateFormat( "MM.yyyy" ).format( day.getTime() ), at + 2, top + ( half + fm.getAscent() - fm.getDescent() ) / 2 );
      }
      if( days || mondays && day.get( Calendar.DAY_OF_WEEK ) == Calendar.MONDAY ) {
        g.drawLine( at, top + half, at, top + height - 1 );
        g.drawString( String.valueOf( day.get( Calendar.DAY_OF_MONTH ) ), at + 2, top + half + ( height - half + fm.getAscent() - fm.getDescent() ) / 2 );
      }
    }
    g.drawLine( x, top + height - 1, x + width - 1, top + height - 1 );
  }

}
