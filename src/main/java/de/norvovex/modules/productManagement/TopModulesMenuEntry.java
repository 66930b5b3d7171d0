package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;

/**
 * Session component of the product management menu (the top-level module heads). It is registered
 * with the application's components; nothing in the program asks it for more than its presence.
 */
public class TopModulesMenuEntry implements ApplicationComponent {

	private Application application;

	public TopModulesMenuEntry( Application application ) {
		this.application = application;
	}

}
