// Stand-in for the host framework's HAlign: horizontal alignment of a component's content.
package com.infodesire.v20.gui;

public enum HAlign {
  LEFT, CENTER, RIGHT
}
