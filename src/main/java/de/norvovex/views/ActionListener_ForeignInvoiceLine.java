/*
 * Handles events of a foreign invoice line view. Confirming Item or NumberItem recomputes
 * AmountInternal as NumberItem times the item's PurchasePrice and copies the item's Description.
 * On view creation and after toolbar actions, the line's StaticAccessRight is capped or removed
 * according to the InvoiceStatus of the parent invoice. Every other command is ignored.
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

//################################################################################
//class ActionListener_ForeignInvoiceLine
//################################################################################

// Aktionsverwaltung

public class ActionListener_ForeignInvoiceLine implements ExtendedActionListener
{
	public void actionPerformed(ActionEvent e) throws Exception
	{
		if (
				(!e.getActionCommand().equals("BeforeViewCreation")) &&
				(!e.getActionCommand().equals("AfterToolbarAction"))
		   )
		{
			// calculate AmountInternal
			if (
					e.getActionCommand().equals("OnConfirm_Item") ||
					e.getActionCommand().equals("OnConfirm_NumberItem")
			   )
			{
				View view=(View)e.getSource();
				Application application=view.getApplication();
				Document foreignInvoiceLine=view.getDocument();

				// Both fields must exist on the document, or confirming does nothing.
				if (foreignInvoiceLine.hasValue("NumberItem") &&
						foreignInvoiceLine.hasValue("Item"))
				{
					Document itemDoc=null;
					int numberItem=1;

					// An empty NumberItem is set to 1 and written back; for example, 3 items at a
					// PurchasePrice of 12.50 give an AmountInternal of 37.50.
					if (foreignInvoiceLine.getValue("NumberItem").isNull())
					{
						foreignInvoiceLine.setValue("NumberItem",new Value(numberItem));
					}
					else
					{
						numberItem=foreignInvoiceLine.intValue("NumberItem");
					}

					if (! foreignInvoiceLine.getValue("Item").isNull())
					{
						DocumentLink itemLink=foreignInvoiceLine.documentLinkValue("Item");
						itemLink.setAccessControl(false);

						try
						{
							// The item is fetched with access control off, and fetch errors are
							// passed to the application's exception handling.
							itemDoc=application.getDocument(itemLink);
						}
						catch (DatastoreException ex)
						{
							application.handleException(ex);
						}
						catch (AccessException ex)
						{
							application.handleException(ex);
						}

						foreignInvoiceLine.setValue(
								"AmountInternal",
								numberItem*itemDoc.doubleValue("PurchasePrice")
						);
						foreignInvoiceLine.setValue(
								"Description",
								itemDoc.stringValue("Description")
						);
					}
				}
			}
		}
		else
		{
			View view=(View)e.getSource();
			Application application=view.getApplication();
			Projectile projectile=(Projectile)application.getData("Projectile");
			Document foreignInvoiceLine=view.getDocument();

			Document foreignInvoice=null;

			try
			{
				DocumentLink invoiceLink=
						foreignInvoiceLine.getValue("Invoice").documentLinkValue();
				invoiceLink.setAccessControl(false);
				foreignInvoice=application.getDocument(invoiceLink);
			}
			catch (DatastoreException ex)
			{
				application.handleException(ex);
			}
			catch (AccessException ex)
			{
				application.handleException(ex);
			}

			// When the invoice could not be loaded, the status stays empty and the else branch
			// runs, removing any restriction.
			String invoiceStatus="";

			if (foreignInvoice != null) {
				invoiceStatus = foreignInvoice.stringValue("InvoiceStatus");
			}

			if (
					invoiceStatus != null && 
					(
						invoiceStatus.equals("Billed") ||
						invoiceStatus.equals("Cancelled")
					)
			   )
			{
				// lines of billed or cancelled invoices are limited to static access right 2
				if (application.getAccessManager().getAccess(foreignInvoiceLine) > 2)
				{
					foreignInvoiceLine.setProperty("StaticAccessRight",new Value(2));
					foreignInvoiceLine.rightsChanged();
				}
			}
			else
			{
				// For any other status the cap is removed, so access again comes from the access
				// manager alone.
				foreignInvoiceLine.removeProperty("StaticAccessRight");
				foreignInvoiceLine.rightsChanged();
			}
		}
	}
}
