// Stand-in for the host framework's ReportDatastoreConfiguration: the server component that sets up the
// "Reports" datastore (report definitions as XML files in the application folder's reports directory).
package com.infodesire.v20.report.base;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.XMLDatastore;

import java.io.File;

public class ReportDatastoreConfiguration {

  public static final String NAME = "Reports";

  public ReportDatastoreConfiguration( Server server ) {
    if( server.getDatastore( NAME ) == null ) {
      server.addDatastore( NAME, new XMLDatastore( NAME, server, new File( server.getApplicationFolder(), "reports" ).getPath() ) );
    }
  }

}
