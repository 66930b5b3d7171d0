/*
 * A module configuration that passes its document straight to DefaultDocumentBasedModuleConfig
 * without adding anything.
 */
package de.norvovex.modules.callCenter;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

public class DocumentBasedCallCenterConfig
    extends DefaultDocumentBasedModuleConfig {
    
    public DocumentBasedCallCenterConfig( Document document ) {
        
        super( document );
    }

}
