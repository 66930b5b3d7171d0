/*
 * Creates a ProjectwiseResourceItem document for each selected entry in the generator's "Entries"
 * collection. Each document is linked to the current project from application data and to the
 * selected resource item. External and internal prices, note and description are copied from the
 * item when its document can be resolved. Each new document opens in its own new view, and this
 * code itself does not call save.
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

public class ActionListener_ProjectwiseResourceItemGenerator implements ExtendedActionListener {

    public void actionPerformed(ActionEvent e) throws Exception {

        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document generator = view.getDocument();

        // Ressourcenposten auswählen
        Collection resourceItems = generator.collectionValue("Entries");

        // The project comes from application-wide data, not from the generator document.
        DocumentLink project = (DocumentLink) application.getData("CurrentProject");

        for (int i=0; i<resourceItems.size(); i++) {

            if (resourceItems.isSelected(i)) {

                // The document is created before the resource item is resolved. An unresolvable
                // item still yields a view with only the two links set.
                Document projectwise = application.createDocument("ProjectwiseResourceItem");

                projectwise.setValue("Project", new Value(project));
                projectwise.setValue("ResourceItem", new Value(resourceItems.get(i).documentLinkValue()));

                Document resourceItem = resourceItems.get(i).documentLinkValue().getDocument();
                // When the item document is null, prices, note and description stay unset.
                if (resourceItem != null) {

                // Prices are read as doubles and wrapped in new Values.
                projectwise.setValue("PriceExternal", new Value(resourceItem.doubleValue("PriceExternal")));
                projectwise.setValue("PriceInternal", new Value(resourceItem.doubleValue("PriceInternal")));
                projectwise.setValue("Note", resourceItem.getValue("Note"));
                projectwise.setValue("Description", resourceItem.getValue("Description"));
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
