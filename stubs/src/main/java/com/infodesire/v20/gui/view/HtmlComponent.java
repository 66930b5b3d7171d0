// Stand-in for the host framework's HtmlComponent: a view component that shows raw HTML.
package com.infodesire.v20.gui.view;

public interface HtmlComponent {

  void setRawHTML( String rawHTML );
}
