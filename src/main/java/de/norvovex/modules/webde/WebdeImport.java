package de.norvovex.modules.webde;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import de.norvovex.projectile.Projectile;

/**
 * The "WebdeImport" customization of a session: made when its customization document sets
 * UseFeature and kept as the session's data "WebdeImport". It holds what it was built with.
 */
public class WebdeImport {

	private Application application;
	private Projectile projectile;
	private Document config;

	public WebdeImport( Application application, Projectile projectile, Document config ) {
		this.application = application;
		this.projectile = projectile;
		this.config = config;
	}

}
