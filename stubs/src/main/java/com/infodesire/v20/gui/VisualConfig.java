// Stand-in for the host framework's VisualConfig: the colours of the host's look (a component found by type).
package com.infodesire.v20.gui;

import java.awt.Color;

public class VisualConfig {

  public Color getShaded1Color() {
    return new Color( 0xFFFFFF );
  }

  public Color getShaded2Color() {
    return new Color( 0xEEEEEE );
  }

  public Color getListHeaderColor() {
    return new Color( 0xCCCCCC );
  }

  public Color getTabsBackgroundColor() {
    return new Color( 0xDDDDDD );
  }

  public Color getErrorColor() {
    return Color.RED;
  }

  public Color getWarningColor() {
    return Color.ORANGE;
  }

  public Color getInfoColor() {
    return Color.GREEN;
  }
}
