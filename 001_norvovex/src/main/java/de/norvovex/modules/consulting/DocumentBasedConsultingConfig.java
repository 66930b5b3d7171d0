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
     * Whether consulting figures take the assessable time of time trackings instead of the
     * tracked time (field UseAssessableTime; off when the field is missing or empty).
     */
    public boolean getUseAssessableTime ()
    {
        Document document = getDocument ();
        return document != null && document.hasValue ("UseAssessableTime")
               && !document.getValue ("UseAssessableTime").isNull ()
               && document.booleanValue ("UseAssessableTime");
    }

}
