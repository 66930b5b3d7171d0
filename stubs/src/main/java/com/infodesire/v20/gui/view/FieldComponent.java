// Stand-in for the host framework's FieldComponent: a view component that edits a value of the view's document.
package com.infodesire.v20.gui.view;

public interface FieldComponent {

  void setTextColumns( int columns );

  void setTextRows( int rows );

  void setCollection( String collection );

  void setQuery( String query );
}
