/*
 * Action that opens the ticket overview view in the application.
 */
package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;

/**
 * Opens the ticket overview view.
 */
public class ViewTicketsViewStarter extends GeneralAction{

    public void perform(Object source) {
        try {
            application.showView(new ViewTicketsView(application));
        } catch (ApplicationException ex) {
            // A failure while building or showing the view is logged, not rethrown.
            application.log(ex);
        }
    }
}
