// Stand-in for the host framework's LabelComponent: a view component that shows a caption or image.
package com.infodesire.v20.gui.view;

import com.infodesire.v20.gui.HAlign;

public interface LabelComponent {

  void setCaption( String caption );

  void setImage( String image );

  void setIsLocalImage( boolean isLocalImage );

  void setToolTip( String toolTip );

  void setBold( boolean bold );

  void setHAlign( HAlign hAlign );

  void setFontSize( int fontSize );
}
