// Stand-in for the host framework's QueryDefaultInputCreator: supplies the default inputs (name to
// value) the application offers to queries.
package com.infodesire.v20.application;

import java.util.Map;

public interface QueryDefaultInputCreator {

  Map createDefaultInput();

}
