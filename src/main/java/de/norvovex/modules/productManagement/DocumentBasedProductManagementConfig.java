package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

/**
 * Configuration of the product management module, held in a document.
 */
public class DocumentBasedProductManagementConfig extends DefaultDocumentBasedModuleConfig {

	public DocumentBasedProductManagementConfig( Document document ) {
		super( document );
	}

}
