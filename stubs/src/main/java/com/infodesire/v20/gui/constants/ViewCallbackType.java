// Stand-in for the host framework's ViewCallbackType: the view events a ViewCallback can be told of.
package com.infodesire.v20.gui.constants;

public enum ViewCallbackType {
  AFTER_INSERT, AFTER_UPDATE, AFTER_DELETE
}
