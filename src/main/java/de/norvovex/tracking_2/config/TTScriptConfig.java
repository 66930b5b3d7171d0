package de.norvovex.tracking_2.config;

import com.infodesire.v20.document.Document;

/**
 * The configuration the time tracker script builds: a document with the collections "Tables",
 * "Restrictions", "Attributes" and "Colors".
 */
public interface TTScriptConfig {

    Document getConfiguration() throws Exception;

}
