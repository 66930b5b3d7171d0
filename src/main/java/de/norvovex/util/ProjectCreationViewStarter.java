/*
 * Opens the project creation dialog on this action. A failure to show it is only logged, so no
 * error reaches the user and the action simply does nothing.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;

import de.norvovex.projectCreation.ProjectCreationView;

/**
 * Shows the project creation dialog.
 *
 */
public class ProjectCreationViewStarter
extends GeneralAction {

    public void perform(Object actionSource) {


        try {
            application.showView(new ProjectCreationView( application ));
        } catch( ApplicationException ex ) {
            application.log(ex);
        }
    }

}
