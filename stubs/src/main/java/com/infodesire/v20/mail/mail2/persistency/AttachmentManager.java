// Stand-in for the host framework's attachment manager of persistent mails: the folder that holds
// attached files.
package com.infodesire.v20.mail.mail2.persistency;

import java.io.File;

public class AttachmentManager {

  private final File directory;

  public AttachmentManager( File directory ) {
    this.directory = directory;
  }

  public File getDirectory() {
    return directory;
  }

}
