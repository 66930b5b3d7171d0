// Stand-in for the host framework's FilesetView: a view listing files for download or display.
// It holds what it is given.
package com.infodesire.v20.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;

public class FilesetView extends View {

  private final String title;
  private final Fileset fileset;
  private final String target;

  public FilesetView( ServletApplication application, String title, Fileset fileset, String target ) {
    super( application );
    this.title = title;
    this.fileset = fileset;
    this.target = target;
  }

  public FilesetView( Application application, String title, Fileset fileset, String target,
                      boolean showInline, boolean showDownload ) {
    super( application );
    this.title = title;
    this.fileset = fileset;
    this.target = target;
  }

  public String getTitle() {
    return title;
  }

  public Fileset getFileset() {
    return fileset;
  }

  public String getTarget() {
    return target;
  }

  public String toString() {
    StringBuilder b = new StringBuilder( title == null ? "" : title );
    for( int i = 0; i < fileset.size(); i++ ) b.append( "\n  " ).append( fileset.get( i ).getPath() );
    return b.toString();
  }

}
