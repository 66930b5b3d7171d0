// Stand-in for the host framework's ChartResult: whether a chart run is valid (with an error
// message if not) and the files it wrote; its view lists those files.
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.FilesetView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChartResult {

  private final Document parameters;
  private boolean valid = true;
  private LocalizedString errorMessage;
  private final List<File> files = new ArrayList<File>();
  private final List<Boolean> embedded = new ArrayList<Boolean>();
  private String title;

  public ChartResult( Document parameters ) {
    this.parameters = parameters;
  }

  public static ChartResult create( Document parameters ) {
    return new ChartResult( parameters );
  }

  /** Root directory of all chart output: the "charts" folder of the application folder. */
  public static String getChartsRoot() {
    return new File( System.getProperty( "applicationPath", "." ), "charts" ).getPath();
  }

  /** The folder of the results of a stored chart: charts/<type>/<key> below the charts root. */
  public static File getChartDirectory( Document chart ) {
    com.infodesire.v20.document.DocumentLink link = chart.createDocumentLink();
    String key = link == null || link.getKeyCount() == 0 ? "new" : link.getKey( 0 );
    return new File( new File( getChartsRoot(), chart.getType() ), key.replaceAll( "[^A-Za-z0-9_.-]+", "_" ) );
  }

  public Document getParameters() {
    return parameters;
  }

  public void setValid( boolean valid ) {
    this.valid = valid;
  }

  public boolean getValid() {
    return valid;
  }

  public void setErrorMessage( LocalizedString errorMessage ) {
    this.errorMessage = errorMessage;
  }

  public LocalizedString getErrorMessage() {
    return errorMessage;
  }

  public void setTitle( String title ) {
    this.title = title;
  }

  /** Adds a result file; embedded: shown inside the result page (images) rather than as a link. */
  public void addFile( File file, boolean embedded ) {
    files.add( file );
    this.embedded.add( Boolean.valueOf( embedded ) );
  }

  public void addFiles( Fileset fileset ) {
    if( fileset == null ) return;
    for( int i = 0; i < fileset.size(); i++ ) addFile( fileset.get( i ), false );
  }

  /** The result files, in the order they were added. */
  public Vector<File> getFiles() {
    return new Vector<File>( files );
  }

  /** A view listing the result files. */
  public View getView() {
    Fileset fileset = new Fileset();
    for( File f : files ) fileset.add( f );
    return new FilesetView( null, title, fileset, "_new", true, true );
  }

}
