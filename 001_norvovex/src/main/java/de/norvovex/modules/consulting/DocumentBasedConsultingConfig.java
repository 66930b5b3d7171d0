package de.norvovex.modules.consulting;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

/**
 * Configuration of consulting module.
 */
public class DocumentBasedConsultingConfig extends DefaultDocumentBasedModuleConfig
{

    /**
     * The given document holds the consulting configuration; nothing is added to the base class.
     */
    public DocumentBasedConsultingConfig (Document d)
    {
        super (d);
    }

}
