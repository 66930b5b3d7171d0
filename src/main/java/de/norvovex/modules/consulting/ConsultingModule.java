/*
 * Module built from the application and a DocumentBasedConsultingConfig; getConsultingConfig
 * returns the stored configuration cast back to that type.
 */
package de.norvovex.modules.consulting;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;

/**
 * Consulting module.
 */
public class ConsultingModule extends SimpleModule
{

    public ConsultingModule (Application app, DocumentBasedConsultingConfig cfg)
    {
        super (app, cfg);
    }

    /**
     * The module's configuration.
     */
    public DocumentBasedConsultingConfig getConsultingConfig ()
    {
        return (DocumentBasedConsultingConfig) getConfig ();
    }



}
