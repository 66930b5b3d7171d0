// Stand-in for the host framework's FolderView: a view listing the files of a Folder.
package com.infodesire.v20.flyer;

import java.io.File;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;

public class FolderView extends View {

  private final Folder folder;

  public FolderView( Application application, Folder folder ) {
    super( application );
    this.folder = folder;
    setCaption( folder.getName() );
    File[] files = folder.getFiles();
    for( int i = 0; i < files.length; i++ ) {
      ViewComponent c = createViewComponent( ViewComponent.LABEL, files[i].getName(), 0, i, 1, 1 );
      c.setCaption( files[i].getName() );
      install( c );
    }
  }

  public Folder getFolder() {
    return folder;
  }
}
