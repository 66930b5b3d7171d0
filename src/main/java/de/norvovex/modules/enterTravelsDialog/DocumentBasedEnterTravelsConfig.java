package de.norvovex.modules.enterTravelsDialog;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

/**
 * Configuration of the EnterTravels module, held in a document.
 */
public class DocumentBasedEnterTravelsConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedEnterTravelsConfig( Document document ) {
        super( document );
    }

}
