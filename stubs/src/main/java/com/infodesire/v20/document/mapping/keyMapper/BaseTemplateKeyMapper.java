// Stand-in for the host framework's BaseTemplateKeyMapper: pairs documents of a default datastore with
// documents of a custom (mapping-enabled) one; the program's key mappers say how.
package com.infodesire.v20.document.mapping.keyMapper;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.MappingEnabledDatastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;

public abstract class BaseTemplateKeyMapper {

  protected Datastore defaultDatastore;
  protected MappingEnabledDatastore customDatastore;

  public BaseTemplateKeyMapper( Datastore defaultDatastore, MappingEnabledDatastore customDatastore ) {
    this.defaultDatastore = defaultDatastore;
    this.customDatastore = customDatastore;
  }

  /** A query document for the default datastore built from the custom document's key. */
  public abstract Document buildDefaultDSQueryDocument( Document customDSDocument );

  /** A query document for the custom datastore built from the default document's key. */
  public abstract Document buildCustomDSQueryDocument( Document defaultDSDocument );

  /** The default datastore document that belongs to the custom document. */
  public abstract Document identifyDefaultDSDocument( Document customDSDocument, CollectionDocument defaultDSDocuments );

  /** The custom datastore document that belongs to the default document. */
  public abstract Document identifyCustomDSDocument( Document defaultDSDocument, CollectionDocument customDSDocuments );

}
