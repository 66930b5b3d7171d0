/*
 * Creates a ProjectwiseOccupation document for each selected entry in the generator's "Entries"
 * collection. Each document is linked to the current project from application data and to the
 * selected occupation. Prices, note and description are copied from the occupation when its
 * document can be resolved. Each new document is shown in its own new view, and this code itself
 * does not call save.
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

public class ActionListener_ProjectwiseOccupationGenerator implements ExtendedActionListener {

    public void actionPerformed(ActionEvent e) throws Exception {

            View view = (View) e.getSource();
            Application application = view.getApplication();
            Document generator = view.getDocument();

            // Verfügbare Stellnbesetzungen auswählen
            Collection occupations = generator.collectionValue("Entries");

            DocumentLink project = (DocumentLink) application.getData("CurrentProject");

            for (int i=0; i<occupations.size(); i++) {

                if (occupations.isSelected(i)) {

                    // The document is created before the occupation is resolved. An unresolvable
                    // occupation therefore still yields a view, with only Project and Occupation
                    // set.
                    Document projectwise = application.createDocument("ProjectwiseOccupation");

                    projectwise.setValue("Project", new Value(project));
                    projectwise.setValue("Occupation", new Value(occupations.get(i).documentLinkValue()));

                    Document occ = occupations.get(i).documentLinkValue().getDocument();
                    // When the occupation document is null, prices, per-diem amount, note and
                    // description stay unset.
                    if (occ != null) {

                    // Prices are read as doubles and wrapped in new Values, not passed through as
                    // the stored Value objects.
                    projectwise.setValue("HourlyPrice", new Value(occ.doubleValue("HourlyPrice")));
                    projectwise.setValue("HourlyPriceInternal", new Value(occ.doubleValue("HourlyPriceInternal")));

                    // The per-diem amount is optional. It is copied only when the field exists and
                    // holds a value.
                    if (occ.hasValue("PerDiemAmount") && !occ.getValue("PerDiemAmount").isNull()) {

                        projectwise.setValue("PerDiemAmount", new Value(occ.doubleValue("PerDiemAmount")));
                    }
                    projectwise.setValue("Note", occ.getValue("Note"));
                    projectwise.setValue("Description", occ.getValue("Description"));
                    }

                    // One view opens per selected entry.
                    View temp = application.getViewManager().createView();
                    temp.setDocument(projectwise);
                    temp.install((byte) 0, true);

                    application.showView(temp);
                }
            }
    }

}
