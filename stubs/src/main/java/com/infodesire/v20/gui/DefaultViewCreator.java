// Stand-in for the host framework's DefaultViewCreator: makes the documents and views of a document type
// whose views are built in code.
package com.infodesire.v20.gui;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

public interface DefaultViewCreator {

  Document createDocument( String type );

  void setTemplate( Document template );

  View createView( Application application, Document document );
}
