// Stand-in for the host framework's AllTab: whether a tab set has an extra tab showing all fields.
package com.infodesire.v20.gui;

public enum AllTab {
  NONE
}
