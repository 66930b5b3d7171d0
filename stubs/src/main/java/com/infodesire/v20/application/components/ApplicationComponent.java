// Stand-in for the host framework's ApplicationComponent: marks a class the host builds in a
// session's component container.
package com.infodesire.v20.application.components;

public interface ApplicationComponent {

}
