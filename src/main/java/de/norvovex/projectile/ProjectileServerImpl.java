/*
 * Builds the server-side application on top of ProjectileImpl and, while constructing it,
 * registers the "come" and "leave" external servlet commands with their tracking handlers.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.gui.cgi.ServletApplicationImpl;

import de.norvovex.config.ProjectileSettings;

public class ProjectileServerImpl extends ProjectileImpl implements ServerComponent {

	public ProjectileServerImpl( Server server, ProjectileSettings settings) throws LoginException {
		super( server, settings);

		// Registration is static on ServletApplicationImpl, so it runs again each time an instance
		// is built.
		ServletApplicationImpl.registerExternalCommand( "come", "pico:de.norvovex.tracking_2.Come" );
		ServletApplicationImpl.registerExternalCommand( "leave", "pico:de.norvovex.tracking_2.Leave" );
	}



	@Override
	public void reload() {
		// ignore for now
	}

}
