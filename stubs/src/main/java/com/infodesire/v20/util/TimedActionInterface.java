// Stand-in for the host framework's TimedActionInterface: what the timed action editor asks of the
// installed timed actions (the collections it shows, the actions offered for a document type and
// the configuration document of a new action).
package com.infodesire.v20.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

public interface TimedActionInterface {

  void createCollections( Application application );

  /** Fills the collection "TimedAction" with the actions offered for documents of that type (all if null). */
  void setAvailableActions( Application application, String documentType );

  /** A new configuration document for an action on that document type, or null. */
  Document createConfigurationDocument( Application application, String documentType, String option );

}
