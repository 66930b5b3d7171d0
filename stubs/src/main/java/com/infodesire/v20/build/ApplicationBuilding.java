// Stand-in for the host framework's ApplicationBuilding: written from the callers in both parts.
package com.infodesire.v20.build;

public class ApplicationBuilding {

}
