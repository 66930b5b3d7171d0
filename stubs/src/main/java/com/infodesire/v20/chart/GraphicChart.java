// Stand-in for the host framework's GraphicChart: a business graphic over spreadsheet ranges. It
// holds the series it is given; the host's drawing is not reproduced, draw writes a blank image of
// the asked size.
package com.infodesire.v20.chart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GraphicChart {

  private final SpreadSheet sheet;
  private final Selection titles;
  private final List<Selection> series = new ArrayList<Selection>();
  private final List<String> captions = new ArrayList<String>();

  public GraphicChart( SpreadSheet sheet, Selection titles ) {
    this.sheet = sheet;
    this.titles = titles;
  }

  public void addSeries( Selection values, String caption ) {
    series.add( values );
    captions.add( caption );
  }

  public void draw( String title, String xCaption, String yCaption, int width, int height, byte chartType,
                    boolean legend, File file, byte fileFormat ) throws IOException {
    ImageMaker maker = new ImageMaker();
    maker.createImage( width, height, file.getPath() );
    maker.save();
  }

}
