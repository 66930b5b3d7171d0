// Stand-in for the host framework's DocumentBasedPlannedAction: a planned action read from a
// TimedAction document.
package com.infodesire.v20.timedaction.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.timedaction.TimedAction;

public class DocumentBasedPlannedAction extends TimedAction {

  private final Document document;

  protected DocumentBasedPlannedAction( Document document, String name, String option, String documentType ) {
    super( name, option, documentType );
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

  public static DocumentBasedPlannedAction loadFrom( Document document ) {
    return new DocumentBasedPlannedAction( document, null, null, null );
  }

}
