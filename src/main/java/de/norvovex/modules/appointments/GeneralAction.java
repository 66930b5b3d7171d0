/*
 * Action that opens the team calendar through Appointments.start, keeping the configured start and
 * end.
 */
package de.norvovex.modules.appointments;

import de.norvovex.projectile.Projectile;

public class GeneralAction extends com.infodesire.v20.application.GeneralAction {

	public void perform( Object source ) {

		Projectile projectile = (Projectile) application
				.getComponentOfType( Projectile.class );

		Appointments.start(application,projectile,null,null);

	}

}
