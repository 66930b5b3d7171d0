// Stand-in for the host framework's ViewCallback: told by a view of the events it registered for.
package com.infodesire.v20.gui;

import com.infodesire.v20.gui.constants.ViewCallbackType;

public interface ViewCallback {

  void callBack( ViewCallbackType type, View source );
}
