package de.norvovex.modules.datev.config;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.Document;

import de.norvovex.modules.datev.LexwareConfig;

/**
 * Reads the Lexware settings from the customization document "Lexware" (key "Default"):
 * "Prefix&lt;DocType&gt;" and "Privatfahrzeug", as the older export reads them.
 */
public class StandardLexwareConfig implements LexwareConfig {

	private ConfigDatastore configDatastore;
	private Document document;

	public StandardLexwareConfig(ConfigDatastore configDatastore) {
		this.configDatastore = configDatastore;
		reload();
	}

	public void reload() {
		document = configDatastore.getConfigDocument("Lexware", "Default");
	}

	private String string(String field) {
		if (document == null || !document.hasValue(field) || document.getValue(field).isNull())
			return null;
		return document.stringValue(field);
	}

	/** The prefix configured for the key (a document type), or null. */
	public String getPrefix(String key) {
		return string("Prefix" + key);
	}

	public String getPrivateVehicle() {
		return string("Privatfahrzeug");
	}

}
