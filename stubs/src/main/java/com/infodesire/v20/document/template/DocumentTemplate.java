// Stand-in for the host framework's DocumentTemplate: the template of a document type. It is a
// document itself (the type's fields with their defaults and properties) and describes each field.
package com.infodesire.v20.document.template;

import com.infodesire.v20.access.model.GeneralAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;

public interface DocumentTemplate extends Document {

  /** The description of the named field, or null. */
  DocumentField getField( String name );

  /** The description of the field at the index. */
  DocumentField getField( int index );

  /** The name of the icon shown for documents of the type, or null. */
  String getIcon();

  /** The access the type grants in general (to relatives and friends of the owner). */
  GeneralAccessRights getGeneralAccessRights();

  /** A new document of the type, not stored and without running actions. */
  Document createQuietly( Application application, Datastore datastore );

}
