// Stand-in for the host framework's ArchiveManagerContainer: written from the callers in both parts.
package com.infodesire.v20.archive;

public class ArchiveManagerContainer {

}
