// Stand-in for the host framework's DirectoryService: written from the callers in both parts.
package com.infodesire.v20.access;

public interface DirectoryService {

}
