// Stand-in for the host framework's EMailPart: a file attached to an e-mail.
package com.infodesire.v20.util;

import com.infodesire.v20.application.Application;

import java.io.File;

public class EMailPart {

  private final File file;

  public EMailPart( File file ) {
    this.file = file;
  }

  /** A part for the file; the file must exist. */
  public static EMailPart createMailPart( Application application, String filename ) {
    File file = new File( filename );
    if ( !file.isFile() )
      throw new EMailException( "Cannot attach missing file " + filename );
    return new EMailPart( file );
  }

  public File getFile() {
    return file;
  }

}
