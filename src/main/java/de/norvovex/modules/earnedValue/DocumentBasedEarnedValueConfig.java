package de.norvovex.modules.earnedValue;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

/**
 * Configuration of the earned value module, held in a document.
 */
public class DocumentBasedEarnedValueConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedEarnedValueConfig( Document document ) {
        super( document );
    }

}
