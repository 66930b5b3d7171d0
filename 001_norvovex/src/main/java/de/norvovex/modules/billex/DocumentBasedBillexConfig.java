package de.norvovex.modules.billex;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

/**
 * The module configuration is stored in a single document.
 */
public class DocumentBasedBillexConfig extends DefaultDocumentBasedModuleConfig
{
    
    /**
     * Wraps the given document; BillexView reads ExportedTypes from it.
     */
    public DocumentBasedBillexConfig(Document doc)
    {
        super(doc);
    }
    
}
