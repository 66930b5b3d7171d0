// Stand-in for the host framework's ButtonComponent: a view component that sends an action when pressed.
package com.infodesire.v20.gui.view;

public interface ButtonComponent extends LabelComponent {

  void setOnAction( String onAction );

  void setShowButtonAsText( boolean showButtonAsText );
}
