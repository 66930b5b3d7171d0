// Stand-in for the host framework's TableComponent: a view component that holds other components in a grid.
package com.infodesire.v20.gui.view;

public interface TableComponent {

  void setComponentSpacing( int spacing );

  void setComponentPadding( int padding );
}
