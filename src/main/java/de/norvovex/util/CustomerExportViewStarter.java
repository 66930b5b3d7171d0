/*
 * Opens the customer export dialog: perform builds a CustomerExportView for the current
 * application, shows it, and passes any ApplicationException to ExceptionHandler.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.GeneralAction;

public class CustomerExportViewStarter extends GeneralAction{
    public void perform(Object target) {

        try {
            CustomerExportView customerExportView = new CustomerExportView(this.application);
            application.showView(customerExportView);
        } catch (ApplicationException exception) {
            ExceptionHandler.handle(exception);
        }


    }
}
