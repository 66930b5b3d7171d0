// Stand-in for the host framework's DownloadableFileset: files in a download directory given by a
// symbolic path (e.g. "$invoices/", "$charts/user", "$tmp": the folder the session's
// getDownloadableDirectories gave that name, else the folder of that name in the application folder),
// added by name.
package com.infodesire.v20.util;

import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.gui.cgi.ServletApplication;

import java.io.File;

public class DownloadableFileset extends Fileset {

  private final String directory;
  private final ServletApplication application;

  public DownloadableFileset( String directory, ServletApplication application, boolean temporary ) {
    super( temporary );
    this.directory = directory;
    this.application = application;
  }

  /** Adds a file of the download directory by its name; returns it (its directory is made). */
  public File add( String filename ) {
    int slash = ( directory + "/" ).indexOf( '/' );
    File file = new File( !directory.startsWith( "$" ) ? directory : application == null ? Fullname.fullname( directory.substring( 1 ) )
      : application.getDownloadableDirectory( directory.substring( 0, slash ) ) + directory.substring( slash ), filename );
    file.getParentFile().mkdirs();
    add( file );
    return file;
  }

}
