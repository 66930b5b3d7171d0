/*
 * Handles the commands of a receipt document view. On view creation or after a toolbar action, it
 * caps access at 2 for receipts whose Status is "Included" or "Cancelled", and removes that cap
 * for any other status. Booking and un-booking go through ReceiptUtil.bookReceipt, guarded by the
 * document state and the "Booked" flag. The DATEV actions call DatevExport.dokumentBuchen and move
 * Status from "Not Included" to "Included" to "Cancelled", and a reset goes back to "Not
 * Included". A null Status is treated as "Not Included". The remaining commands cover delete
 * confirmation and deletion, the Enoplan cost print, and copying the cost key and VAT from a
 * linked Cost on confirm.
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
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.modules.agenda.ReceiptUtil;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.travel.Print_ReceiptCost_Enoplan;

import java.awt.event.ActionEvent;

/**
 * Class for Actions on Receipt Documents
 * 
 */
public class ActionListener_Receipt implements ExtendedActionListener {

    // -------------------------------------------------------------------------------------------
    public void actionPerformed(ActionEvent e) throws Exception {

        // Both flags are set only in the "OnConfirm_Cost" branch, from the Projectile
        // customization.
        boolean fillReceiptDescription = false;
        boolean changeTaxOnSaveReceipt = false;

        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document receipt = view.getDocument();

        // Document muss gespeichert sein, sonst kann man keine Operationen mit
        // ihm gezielt durchführen

        if (receipt.hasValue("Status")) {

            String status = "";

            status = receipt.stringValue("Status");
            if (status == null) {
                // Initialisierung
                status = "Not Included";
            }
            // Document kann nur verändert werden, wenn der Status weder 'Included' noch 'Cancelled' ist
            if (e.getActionCommand().equals("BeforeViewCreation") || e.getActionCommand().equals("AfterToolbarAction")) {
                // Included and Cancelled receipts are lowered to access 2, but only if the current
                // access is higher. Any other status, including null, removes the property, so a
                // receipt reset to "Not Included" loses the cap the next time its view is created.
                if ((receipt.stringValue("Status") != null) && (receipt.stringValue("Status").equals("Included") || receipt.stringValue("Status").equals("Cancelled"))) {
                    if (application.getAccessManager().getAccess(receipt) > 2) {

                        receipt.setProperty("StaticAccessRight", new Value(2));
                        receipt.rightsChanged();
                    }
                }
                else {
                    receipt.removeProperty("StaticAccessRight");
                    receipt.rightsChanged();
                }
            }
        }

        // Buchen des Dokuments
        if (e.getActionCommand().equals("BookReceipt")) {

            // Booking requires state exactly 1. The DATEV actions further down reject only state
            // 0.
            if (receipt.getState() != 1) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            // The receipt type must define the "Booked" field at all. Otherwise a dialog is shown
            // and nothing is booked.
            if (!receipt.hasValue("Booked")) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The document does not contain flag to display whether or not it has already been booked"), null));
                return;
            }
            // A null Booked counts as not booked, so booking goes ahead.
            if (!receipt.getValue("Booked").isNull() && receipt.booleanValue("Booked")) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The receipt has already been booked"), null));
                return;
            }

            // true books the receipt, and the "CancelReceipt" branch reverses the booking with
            // false.
            ReceiptUtil.bookReceipt(receipt, true);

        } // Buchen widerrufen (Belegposten)
        else if (e.getActionCommand().equals("CancelReceipt")) {

            if (receipt.getState() != 1) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The document has to be saved before this Action may be performed"), null));
                return;
            }
            if (!receipt.hasValue("Booked")) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The document does not contain flag to display whether or not it has already been booked"), null));
                return;
            }
            // Only an explicit false is rejected. A null Booked also lets the reversal go ahead.
            if (!receipt.getValue("Booked").isNull() && !receipt.booleanValue("Booked")) {
                view.showDialog(new ViewDialog((byte) 2, application.getCaption("System", "The receipt has already been cancelled"), null));
                return;
            }

            ReceiptUtil.bookReceipt(receipt, false);

        } // Belegposten buchen auf Datev
        else if (e.getActionCommand().equals("BookToDatev")) {

            // Only state 0 is rejected here, unlike booking, which needs state 1.
            if (receipt.getState() == 0) {
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            // A receipt type without a Status field skips the export entirely, without any
            // message.
            if (receipt.hasValue("Status")) {

                String status = "";

                if (!receipt.getValue("Status").isNull()) {
                    status = receipt.stringValue("Status");
                }
                else {
                    // Initialisierung
                    status = "Not Included";
                }
                // Belegposten kann nur gebucht werden, wenn der Status 'Not Included' ist
                if (!status.equals("Not Included")) {

                    String message = application.getCaption("Warning", "Included or cancelled documents may not be modified");
                    view.showDialog(new ViewDialog((byte) 1, message, null));
                }
                else {

                    // Belegposten darf nur exportiert werden, wenn ein Betrag eingegeben wurde

                    if (receipt.getValue("AmountTotal").isNull() || receipt.doubleValue("AmountTotal") <= 0.0) {
                        // Export nicht möglich, da kein Betrag eingegeben wurde
                        view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Export of receipts without any amount not possible"), null));
                        // A null, zero or negative AmountTotal, for example 0.0 or -5.0, stops the
                        // export before any DATEV record is written.
                        return;
                    }
                    else if (receipt.hasValue("CounterAccount") && receipt.getValue("CounterAccount").isNull()) {

                        // Bei einem Augtrag mit Gegenkonto (der bebuchte Sachkonto wird hier als Gegenkonto bezeichnet)
                        // ist eine Geldkonto nötig

                        view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Counter account field has to set for a complete transaction"), null));
                        // A CounterAccount field that exists but is empty blocks the export. A
                        // receipt type without this field matches none of the branches, and
                        // nothing is exported or changed.
                        return;
                    }
                    else if (receipt.hasValue("CounterAccount")) {

                        String message = "";
                        // Einstellungen für Datev
                        Projectile projectile = (Projectile) application.getData("Projectile");
                        Document datevConfig = projectile.getCustomization("Datev");

                        // The DATEV record is written only when a "Datev" customization exists.
                        // Without one, the receipt is still marked Included and saved below.
                        if (datevConfig != null) {

                            // Erstellt Datev-Datensatz
                            DatevExport.dokumentBuchen(receipt, false, true);
                        }
                        // message is not assigned in this branch, so control reaches the else
                        // branch that sets Status to "Included" and saves.
                        if (!message.equals("")) {

                            view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", message), null));
                            return;
                        }
                        else {
                            // Wenn der Vorgang abgeschlossen ist, erhält das Receipt den Status 'Included'
                            receipt.setValue("Status", new Value("Included"));
                            // Saving right after the status change keeps the Included state, which
                            // the next view creation turns into the access cap of 2.
                            receipt.save(true);
                        }
                    }
                }
            }
        } // Belegposten Storno Datev
        else if (e.getActionCommand().equals("CancelToDatev")) {

            // Reversal rejects only state 0, like the export.
            if (receipt.getState() == 0) {
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            if (receipt.hasValue("Status")) {

                String status = "";

                if (!receipt.getValue("Status").isNull()) {
                    status = receipt.stringValue("Status");
                }
                else {
                    // Initialisierung
                    status = "Not Included";
                }
                // Bei jedem Beleg darf der Storno Vorgang nur einmal möglich sein
                if (status.equals("Not Included")) {

                    String message = application.getCaption("Warning", "Only Included documents may be cancelled");
                    view.showDialog(new ViewDialog((byte) 1, message, null));

                }
                else if (status.equals("Cancelled")) {

                    String message = application.getCaption("Warning", "Document has already been cancelled");
                    view.showDialog(new ViewDialog((byte) 1, message, null));
                }
                else if (receipt.hasValue("CounterAccount") && !receipt.getValue("CounterAccount").isNull()) {

                    Projectile projectile = (Projectile) application.getData("Projectile");
                    Document datevConfig = projectile.getCustomization("Datev");

                    // The second argument is true here and false in the export, which marks this
                    // record as the reversal.
                    if (datevConfig != null) {

                        // Erstellt Datev-Datensatz
                        DatevExport.dokumentBuchen(receipt, true, true);
                    }
                    // Der Vorgang ist ein Storno-Vorgang, deshalb wird der Status gesetzt
                    receipt.setValue("Status", new Value("Cancelled"));
                    // Once saved as "Cancelled", this receipt is refused by a second reversal and
                    // by the export, until it is reset.
                    receipt.save(true);
                }
            }
        } // Datev-Status zurücksetzen
        else if (e.getActionCommand().equals("ResetDatevState")) {

            if (receipt.getState() == 0) {
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            if (receipt.hasValue("Status")) {

                String status = "";

                if (!receipt.getValue("Status").isNull()) {
                    status = receipt.stringValue("Status");
                }
                else {
                    // Initialisierung
                    status = "Not Included";
                }
                // Only Cancelled receipts can be reset. Reset returns them to "Not Included", so
                // they can be exported again.
                if (!status.equals("Cancelled")) {

                    String message = application.getCaption("Warning", "Only cancelled documents may be resetted");
                    view.showDialog(new ViewDialog((byte) 1, message, null));
                }
                else {
                    receipt.setValue("Status", "Not Included");
                    receipt.save(true);
                }
            }
        } // Document löschen
        else if (e.getActionCommand().equals("DeleteDocument")) {

            // Deletion needs a saved document. State 0 shows the save prompt.
            if (receipt.getState() == 0) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            // Only "Included" blocks deletion. Cancelled, "Not Included" and null statuses go on
            // to the yes/no confirmation.
            if ("Included".equals(receipt.stringValue("Status"))) {

                String message = application.getCaption("Warning", "Included documents may not be deleted");
                view.showDialog(new ViewDialog((byte) 1, message, null));
            }
            else {
                // The confirmation dialog carries the command string "actionEvent:DeleteDocument"
                // and yes/no options.
                view.showDialog(
                        new ViewDialog(
                                (byte) 4,
                                application.getCaption("Application", "Really delete the document"),
                                "actionEvent:DeleteDocument",
                                ViewDialog.yesNoOptions(),
                                ViewDialog.yesNoCaptions(application)));
            }
        } else if (e.getActionCommand().equals("DeleteReceipt")) {

            // This shows the same confirmation as "DeleteDocument" but skips the Included check.
            if (receipt.getState() == 0) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            view.showDialog(
                    new ViewDialog(
                            (byte) 4,
                            application.getCaption("Application", "Really delete the document"),
                            "actionEvent:DeleteDocument",
                            ViewDialog.yesNoOptions(),
                            ViewDialog.yesNoCaptions(application)));

        } else if (e.getActionCommand().equals("DeleteDocumentYes")) {

            if (receipt.getState() == 0) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            // Removes the cap of 2 that view creation puts on Included or Cancelled receipts
            // before the delete call runs.
            receipt.removeProperty("StaticAccessRight");
            receipt.rightsChanged();
            try {

                // The view is closed only after a successful delete. Datastore or access failures
                // go to handleException, and the view stays open.
                receipt.delete(true, true);
                application.close(view);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
        } // Kostenerfassung für Enoplan
        else if (e.getActionCommand().equals("ReceiptCost_Enoplan")) {

            // The Enoplan print requires state exactly 1, like booking.
            if (receipt.getState() != 1) {

                view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            Print_ReceiptCost_Enoplan.writeData(receipt, application);
        } // Daten aus Kosten übernehmen beim Speichern einer Rechnung (verschiedene Möglichkeiten /
          // Einstellungen möglich)
        else if (e.getActionCommand().equals("OnConfirm_Cost")) {

            // Einstellungen für Projectile
            Projectile projectile = (Projectile) application.getData("Projectile");
            // Both flags stay false when the Projectile customization is missing.
            Document config = projectile.getCustomization("Projectile");

            if (config != null) {

                // A non-null setting turns the flag on only when its stored value is true.
                if (config.hasValue("FillReceiptDescription") && !config.getValue("FillReceiptDescription").isNull() && config.booleanValue("FillReceiptDescription")) {
                    fillReceiptDescription = true;
                }
                if (config.hasValue("ChangeTaxOnSaveReceipt") && !config.getValue("ChangeTaxOnSaveReceipt").isNull() && config.booleanValue("ChangeTaxOnSaveReceipt")) {
                    changeTaxOnSaveReceipt = true;
                }
            }

            // Kosten müssen verlinkt sein
            if (receipt.hasValue("Cost") && !receipt.getValue("Cost").isNull()) {

                DocumentLink costLink = receipt.documentLinkValue("Cost");
                Document costDoc = null;
                try {

                    // Access control is switched off before loading. An AccessException is ignored
                    // without logging, a DatastoreException is logged, and in both cases costDoc
                    // stays null and the receipt is left unchanged.
                    costLink.setAccessControl(false);
                    costDoc = application.getDocument(costLink);
                } catch (AccessException ex) {
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

                if (costDoc != null) {

                    // A Cost with a ParentCost copies its VAT every time, and its key only when
                    // description filling is on. A Cost without a ParentCost copies VAT only when
                    // changeTaxOnSaveReceipt is set.
                    if (!costDoc.getValue("ParentCost").isNull()) {

                        if (fillReceiptDescription) {

                            String desc = "";
                            // The first key component of the Cost link is used as the text added
                            // to the description.
                            String key = String.valueOf(costLink.getKey(0));

                            if (!receipt.getValue("Description").isNull()) {
                                desc = receipt.stringValue("Description") + " ";
                            }
                            // Appends the cost key after a space: "Taxi" with key K becomes "Taxi
                            // K", and an empty description gives just K. A key already present is not
                            // appended again.
                            if (!(" " + desc).contains(" " + key + " ")) {
                                receipt.setValue("Description", desc + key);
                            }
                        }
                        // A null VAT on the cost leaves the receipt's own VAT unchanged.
                        if (!costDoc.getValue("ValueAddedTax").isNull()) {

                            Value tax = costDoc.getValue("ValueAddedTax");
                            receipt.setValue("ValueAddedTax", tax);
                        }
                        // Redraws the view in this branch even when neither the description nor
                        // the VAT changed.
                        view.redisplay();
                    }
                    else {
                        if (changeTaxOnSaveReceipt) {

                            if (!costDoc.getValue("ValueAddedTax").isNull()) {

                                Value tax = costDoc.getValue("ValueAddedTax");
                                receipt.setValue("ValueAddedTax", tax);
                            }
                            // Redraws only when the tax flag is set, whether or not a VAT value
                            // was copied.
                            view.redisplay();
                        }
                    }
                }
            }
        }
    }// actionPerformed
}// class
