/*
 * Appointments module configuration that passes its document unchanged to the default
 * document-based configuration.
 */
package de.norvovex.modules.appointments;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;


public class DocumentBasedAppointmentsConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedAppointmentsConfig(Document configDocument) {
        super( configDocument );
    }
}
