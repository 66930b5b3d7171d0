// Stand-in for the host framework's ChartReport: a business graphic over report rows. The host's
// drawing is not reproduced: generate writes a blank PNG of the definition's chart size.
package com.infodesire.v20.report.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.Fileset;

import java.io.File;
import java.io.IOException;

public class ChartReport extends Report {

  public ChartReport( Application application, CollectionDocument data, ReportDefinition definition ) {
    super( application, definition, data, OutputFormat.CHART, null, null );
  }

  public Fileset generate( String directory ) throws IOException {
    File file = newFile( directory, getTitle(), "png" );
    ImageMaker maker = new ImageMaker();
    maker.createImage( definition.getChartWidth(), definition.getChartHeight(), file.getPath() );
    maker.save();
    Fileset files = new Fileset();
    files.add( file );
    return files;
  }

  /** A chart report has no text part. */
  protected void write( IOWriter writer ) {
  }

}
