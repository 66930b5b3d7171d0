// Stand-in for the host framework's ContainerComponent: a view component that shows a data object (e.g. a Pane).
package com.infodesire.v20.gui.view;

public interface ContainerComponent {

  void setBackgroundColor( int color );

  Object getData();
}
