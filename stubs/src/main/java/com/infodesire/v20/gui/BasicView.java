// Stand-in for the host framework's BasicView: the base of views the program builds in code (see View).
package com.infodesire.v20.gui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;

import com.infodesire.v20.application.Application;

public class BasicView extends View {

  /** A view not yet bound to an application (e.g. one used only as a DefaultViewCreator). */
  public BasicView() {
    super( null );
  }

  public BasicView( Application application ) {
    super( application );
  }

  /** Reads a view definition file (see RapidView); a missing or unreadable file is an unchecked error. */
  public RapidView getRapidView( String fileName ) {
    return getRapidView( this, fileName, null );
  }

  public RapidView getRapidView( Object context, String fileName, Set<String> definitions ) {
    try {
      return new RapidView( application, context, fileName, definitions );
    }
    catch( IOException ex ) {
      throw new UncheckedIOException( ex );
    }
  }
}
