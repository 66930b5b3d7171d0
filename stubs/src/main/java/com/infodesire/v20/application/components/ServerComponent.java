// Stand-in for the host framework's ServerComponent: a class the host builds in the server's
// component container; reload is called when its configuration changed.
package com.infodesire.v20.application.components;

public interface ServerComponent {

  void reload();

}
