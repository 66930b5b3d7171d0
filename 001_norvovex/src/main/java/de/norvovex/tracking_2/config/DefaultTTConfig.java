/*
 * Loads the Default TimeTracker config document through a link with access control turned off, and
 * uses it as this config's document.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

public class DefaultTTConfig extends DocumentBasedConfig implements ApplicationComponent {

	public DefaultTTConfig( Application application )
		throws DataNotFoundException {

		super(null);

		DocumentLink link = new DocumentLink( ".", "Config", "TimeTracker", new Value( "Default" ) );
		link.setAccessControl( false );

		try {

			// DataNotFoundException from the lookup leaves the constructor uncaught. An
			// AccessException skips setDocument, keeping the state left by super(null).
			setDocument( application.getDocument( link ) );

		} catch ( AccessException ex ) {

			// access control is switched off for this link

		}

	}

}
