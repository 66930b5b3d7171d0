// Stand-in for the host framework's ReportResult: the files a report run wrote; its view lists
// them.
package com.infodesire.v20.report.selection;

import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.FilesetView;

public class ReportResult {

  private final Fileset files;
  private final String title;

  public ReportResult( Fileset files, String title ) {
    this.files = files;
    this.title = title;
  }

  public Fileset getFiles() {
    return files;
  }

  public View getView() {
    return new FilesetView( null, title, files, "_new", true, true );
  }

}
