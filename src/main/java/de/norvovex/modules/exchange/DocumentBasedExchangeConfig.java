package de.norvovex.modules.exchange;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

/**
 * Configuration of the Exchange module, held in a document (field mappings, leading system,
 * import/export directions).
 */
public class DocumentBasedExchangeConfig extends DefaultDocumentBasedModuleConfig {

	public DocumentBasedExchangeConfig( Document document ) {
		super( document );
	}

}
