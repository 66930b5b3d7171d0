// Stand-in for the host framework's ArchiveManagerContainer: the archives deleted documents may go
// to, named; DEFAULT is the standard archive.
package com.infodesire.v20.archive;

public class ArchiveManagerContainer {

  public static final String DEFAULT = "Default";

}
