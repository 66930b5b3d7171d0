// Stand-in for the host framework's TimeScale: the date scale above a timeline chart, drawn by the
// host when it is made; the stand-in leaves the image as it is.
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.Time;

public class TimeScale {

  private final DateTime start;
  private final DateTime end;

  public TimeScale( Application application, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height ) {
    this.start = start;
    this.end = end;
  }

  public TimeScale( Translator translator, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height ) {
    this.start = start;
    this.end = end;
  }

  public TimeScale( Translator translator, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height, Time morning, Time evening ) {
    this.start = start;
    this.end = end;
  }

  public TimeScale( Application application, ImageMaker imageMaker, DateTime start, DateTime end,
                    int x, int y, int width, int height, Time morning, Time evening ) {
    this.start = start;
    this.end = end;
  }

}
