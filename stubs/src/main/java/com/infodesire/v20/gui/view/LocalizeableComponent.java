// Stand-in for the host framework's LocalizeableComponent: a view component whose caption may be translated.
package com.infodesire.v20.gui.view;

public interface LocalizeableComponent {

  void setAutoTranslate( boolean autoTranslate );
}
