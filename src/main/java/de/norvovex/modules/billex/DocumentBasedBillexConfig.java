package de.norvovex.modules.billex;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

/**
 * Document based configuration of the Billex module.
 */
public class DocumentBasedBillexConfig 
					extends DefaultDocumentBasedModuleConfig {
	
	/**
	 * Constructor.
	 * @param document Configuration document.
	 */
	public DocumentBasedBillexConfig ( Document document ) {
		
		super ( document );
		
	}
	
	/**
	 * Storno is on when "ShowStorno" is absent; otherwise the configured flag decides. BillexView
	 * applies the same rule to its stage document.
	 */
	public boolean stornoEnabled(){
		if ( !document.hasValue("ShowStorno")) return true;
		return document.booleanValue("ShowStorno");
	}
	
	
}
