// Stand-in for the host framework's Action_UpdateDefaultDSDocument: updates a default datastore
// document from its custom datastore document along the mapping; yields the document if it changed.
package com.infodesire.v20.document.mapping.action;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.mapping.processor.TemplateMappingProcessor;

public class Action_UpdateDefaultDSDocument extends MappingActionExecuter {

  private final Document customDSDocument;
  private final Document defaultDSDocument;
  private final TemplateMappingProcessor processor;

  public Action_UpdateDefaultDSDocument( Document customDSDocument, Document defaultDSDocument,
      TemplateMappingProcessor processor ) {
    this.customDSDocument = customDSDocument;
    this.defaultDSDocument = defaultDSDocument;
    this.processor = processor;
  }

  public Document execute() {
    boolean changed = copyFields( processor.getMappingEntity( defaultDSDocument.getType(), false ), customDSDocument,
        defaultDSDocument );
    return changed ? defaultDSDocument : null;
  }

}
