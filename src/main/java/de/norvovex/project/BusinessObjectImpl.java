package de.norvovex.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

/**
 * Base of the business objects: holds the document and the application it belongs to. A null
 * document gives a null application.
 */
public abstract class BusinessObjectImpl implements BusinessObject {

	protected Document bobData;

	protected Application application;

	public BusinessObjectImpl( Document bobData ) {
		this.bobData = bobData;
		this.application = bobData == null ? null : bobData.getApplication();
	}

	public Document getBobData() {
		return bobData;
	}

}
