// Stand-in for the host framework's DescriptiveSorting: orders documents by their caption.
package com.infodesire.v20.document;

import com.infodesire.v20.application.Application;

public class DescriptiveSorting extends Sorting {

  public DescriptiveSorting( Application application ) {
    super( application, false, true );
  }

}
