// Stand-in for the host framework's Action_AddDefaultDSDocument: creates a new (unsaved) default
// datastore document from a custom datastore document along the mapping.
package com.infodesire.v20.document.mapping.action;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.mapping.processor.MappingEntity;
import com.infodesire.v20.document.mapping.processor.TemplateMappingProcessor;

public class Action_AddDefaultDSDocument extends MappingActionExecuter {

  private final Document customDSDocument;
  private final TemplateMappingProcessor processor;

  public Action_AddDefaultDSDocument( Document customDSDocument, TemplateMappingProcessor processor ) {
    this.customDSDocument = customDSDocument;
    this.processor = processor;
  }

  public Document execute() {
    MappingEntity entity = processor.getMappingEntity( customDSDocument.getType(), true );
    Document document = processor.getDefaultDatastore().createDocument( entity.getDefaultDSTemplateName() );
    copyFields( entity, customDSDocument, document );
    return document;
  }

}
