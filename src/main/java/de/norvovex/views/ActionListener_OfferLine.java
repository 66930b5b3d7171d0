/*
 * Adjusts an offer line's access rights from the status of its parent offer. The parent offer is
 * loaded for every command. Only on BeforeViewCreation and AfterToolbarAction, an offer with the
 * status "Offer Included" or "Offer Cancelled" caps the line at access level 2 through
 * StaticAccessRight; any other status removes that property. Calling rightsChanged after each
 * change makes the rights take effect.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_OfferLine
    implements ExtendedActionListener
{
    public void actionPerformed(ActionEvent e)
        throws Exception
    {
        View view = (View)e.getSource();
        Application app = view.getApplication();
        Projectile projectile = (Projectile)app.getData("Projectile");


        Document offerLine = view.getDocument();

        Document offer = null;
        try {
            DocumentLink offerLink = offerLine.get("Offer").documentLinkValue();
            // Access control is switched off on the link before loading, so the offer status is
            // read regardless of the user's rights to the offer itself.
            offerLink.setAccessControl(false);
            offer = app.getDocument(offerLink);
        } catch (DatastoreException ex) {
            app.handleException(ex);
        } catch (AccessException ex) {
            app.handleException(ex);
        }

        // If the offer cannot be loaded, the status stays empty and the else branch below removes
        // any restriction on the line.
        String offerStatus = "";
        if (offer!=null)
        {
            offerStatus = offer.stringValue("OfferStatus");
        }

        if (e.getActionCommand().equals("BeforeViewCreation")
            ||e.getActionCommand().equals("AfterToolbarAction"))
        {
            // lines of included or cancelled offers are limited to access level 2
            if (offerStatus != null
            && (offerStatus.equals("Offer Included") || offerStatus.equals("Offer Cancelled")))
            {
                // Only lowers access: a line whose current level is already 2 or less is left
                // without the property.
                if (app.getAccessManager().getAccess(offerLine)>2)
                {
                    offerLine.setProperty("StaticAccessRight", new Value(2));
                    offerLine.rightsChanged();
                }

            }
            else
            {
                // Any other status, including an empty one, clears the static right, so a line
                // becomes editable again once its offer leaves the included or cancelled state.
                offerLine.removeProperty("StaticAccessRight");
                offerLine.rightsChanged();
            }
        }

    }

}
