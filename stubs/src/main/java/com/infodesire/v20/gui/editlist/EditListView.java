// Stand-in for the host framework's EditListView: a list view whose documents can be edited in place.
package com.infodesire.v20.gui.editlist;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.gui.ListView;

public class EditListView extends ListView {

  public EditListView( Application application ) {
    super( application );
  }
}
