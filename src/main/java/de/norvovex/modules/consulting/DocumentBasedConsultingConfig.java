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

    /**
     * Whether assessable time replaces the tracked time in costing: the field UseAssessableTime,
     * on when the document does not set it (as the module's presence alone means in older code).
     */
    public boolean getUseAssessableTime ()
    {
        if (document == null || !document.hasValue ("UseAssessableTime") || document.getValue ("UseAssessableTime").isNull ())
            return true;
        return document.booleanValue ("UseAssessableTime");
    }

}
