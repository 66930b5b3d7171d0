/*
 * Delegates to PrintTravelsViewStarter.perform, passing application, source and true as its flag.
 */
package de.norvovex.util;

import com.infodesire.v20.application.GeneralAction;

public class PrintTravelsExternalViewStarter extends GeneralAction {

	public void perform( Object source ) {
		PrintTravelsViewStarter.perform( application, source, true);
	}
}
