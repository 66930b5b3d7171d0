/*
 * Turns the employees selected in the generator document's "Entries" collection into new
 * ProjectwiseExternalPrice documents. Each new document is linked to the current project and the
 * employee, and takes over the employee's ExternalPrice and Function. Each one opens in its own
 * new view, and this code itself does not call save.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectwiseExternalPriceGenerator implements ExtendedActionListener {

    public void actionPerformed(ActionEvent e) throws Exception {

            View view = (View) e.getSource();
            Application application = view.getApplication();
            Document generator = view.getDocument();

            // Mitarbeiter auswählen
            Collection employees = generator.collectionValue("Entries");

            // The project link comes from application-wide data, not from the generator document.
            DocumentLink project = (DocumentLink) application.getData("CurrentProject");

            for (int i=0; i<employees.size(); i++) {

                // Only selected entries produce a document. Each selected entry produces its own
                // view.
                if (employees.isSelected(i)) {

                    Document employeeDoc = employees.get(i).documentLinkValue().getDocument();

                    // An entry whose linked employee document cannot be resolved is skipped, and
                    // no document or view is created for it.
                    if (employeeDoc != null) {

                        Document projectwise = application.createDocument("ProjectwiseExternalPrice");

                        projectwise.setValue("Project", new Value(project));
                        projectwise.setValue("Employee", new Value(employees.get(i).documentLinkValue()));
                        // The employee's ExternalPrice becomes the hourly price for this project.
                        projectwise.setValue("HourlyPrice", employeeDoc.getValue("ExternalPrice"));
                        projectwise.setValue("Function", employeeDoc.getValue("Function"));

                        // A fresh view per document, so selecting three employees opens three
                        // views.
                        View temp = application.getViewManager().createView();
                        temp.setDocument(projectwise);
                        temp.install((byte) 0, true);

                        application.showView(temp);
                    }
                }
            }
    }

}
