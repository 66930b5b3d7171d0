// Stand-in for the host framework's ParentComponent: a view component that shows another view inside.
package com.infodesire.v20.gui.view;

import com.infodesire.v20.gui.View;

public interface ParentComponent {

  View getSubView();

  void setSubView( View subView );
}
