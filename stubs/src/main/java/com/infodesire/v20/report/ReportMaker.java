// Stand-in for the host framework's ReportMaker: the report designer view, opened on sample rows
// of a chart; and the maker of report results for a list of documents.
package com.infodesire.v20.report;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.report.selection.ReportResult;
import com.infodesire.v20.report.selection.ReportSelection;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ReportMaker extends View {

  private final CollectionDocument data;
  private final ReportSelection selection;

  public ReportMaker( CollectionDocument data ) {
    this( data, null );
  }

  ReportMaker( CollectionDocument data, ReportSelection selection ) {
    super( data == null ? null : data.getApplication() );
    this.data = data;
    this.selection = selection;
  }

  public CollectionDocument getData() {
    return data;
  }

  public ReportSelection getSelection() {
    return selection;
  }

  /** Writes a report of the documents into the charts folder; the result shows the file. */
  public static ReportResult createReportResult( Application application, ReportDefinition definition,
                                                 List<Document> documents, OutputFormat format ) {
    FormatingReport report = new FormatingReport( application, definition, null, format, null, null );
    report.setRows( documents );
    try {
      return new ReportResult( report.generate( new File( ChartResult.getChartsRoot(), "reports" ).getPath() ),
                               report.getTitle() );
    }
    catch( IOException ex ) {
      throw new com.infodesire.v20.util.BaseException( "writing the report failed", ex );
    }
  }

}
