/*
 * Handles the action commands of a transaction view and of the edit sub-view it opens. Each event
 * rebuilds an AccountingSystem.TransactionStruct from the source view's document and then branches
 * on the command string. Commit runs a check booking and asks for confirmation. The confirmed,
 * retried or lock-overriding commit performs and saves the booking and can update the first
 * payment of a source invoice. Edit opens a sub-view whose Save and Cancel come back to this same
 * listener, and delete asks before removing. The view that must be refreshed afterwards is kept
 * under the application data key "TransactionView" and read back by reloadTransaction.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.accounting.AccountingException;
import de.norvovex.accounting.AccountingSystem;

import java.awt.event.ActionEvent;

/**
 * Keeps no fields of its own; each event creates a fresh AccountingSystem, and anything that must
 * outlive one event is stored in the application's data.
 */
public class ActionListener_Transaction
    implements ExtendedActionListener {


    /**
     * The event source must be a View, since it is cast without a check. Dialogs created here
     * carry follow-up commands such as CommitTransactionYes or OverrideLockYes, which arrive here
     * as later events, so one user action may pass through several calls.
     */
    public void actionPerformed(ActionEvent e) throws Exception {
        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document transaction = view.getDocument();
        AccountingSystem as = new AccountingSystem(application);

        // The struct is filled before the command is examined, so every branch, including the
        // sub-view's Save and Cancel, sees the field values of whatever document the source view
        // holds at this moment.
        AccountingSystem.TransactionStruct t = new AccountingSystem.TransactionStruct();
        t.id = transaction.intValue("Transaction");
        t.date = transaction.dateTimeValue("Date");
        t.sourceAccount = transaction.getValue("SourceAccount");
        t.targetAccount = transaction.getValue("TargetAccount");
        t.currency = transaction.getValue("Currency");
        t.amount = transaction.doubleValue("Amount");
        t.state = transaction.stringValue("State");
        t.purpose = transaction.stringValue("Purpose");
        t.sourceDocument = transaction.getValue("Source");

        if (e.getActionCommand().equals("CommitTransaction")) {
            transaction = view.getDocument();
            // Only transactions in state "AVIS" may be committed; any other state ends the event
            // after a message.
            if (!t.state.equals("AVIS")) {
                view.showDialog(
                    new ViewDialog(
                        (byte) 1,
                        "Only planned transactions may be commited",
                        null));
                return;
            }
            try {
                // The state is switched to "VALID" before the check, so checkTransaction and the
                // check run treat the struct as a booking that is about to be committed.
                t.state = "VALID";
                as.checkTransaction(t);

                as.perform(t, true); //throws AccountingException
                    // last parameter "true" indicates check run:
                    //    the transaction is not saved in the database,
                    // we only learn the new amounts on the accounts
                String currSymbolSource = as.getPrintConstant(t.sourceCurrency);
                String currSymbolTarget = as.getPrintConstant(t.targetCurrency);
                String text = "";
                text += application.getCaption("Really commit following transaction  ");
                text += application.getCaption("Transaction amount") +": " +
                    t.amount + " " + currSymbolSource +",   ";

                // An account side appears in the text only if it has a link, so a transaction
                // without a source or target account shows just the other side. Example: amount
                // 100, source balance 500 becomes "Source account: 500.00 X  =>  400.00 X" for
                // symbol X.
                if (t.sourceAccount != null && t.sourceAccount.documentLinkValue() != null) {
                    text +=
                        application.getCaption("Source account") +": "+
                        StringUtils.printPrecision(t.oldAmountSource, 2) +
                        " "+ currSymbolSource +"  =>  "+
                        StringUtils.printPrecision(t.newAmountSource, 2) +
                        " " + currSymbolSource +";  ";
                }

                if (t.targetAccount != null && t.targetAccount.documentLinkValue() != null) {
                    text +=
                        application.getCaption("Target account") + ": " +
                        StringUtils.printPrecision(t.oldAmountTarget, 2) +
                        " " + currSymbolTarget +"  =>  "+
                        StringUtils.printPrecision(t.newAmountTarget, 2) +
                        " " + currSymbolTarget +";  ";
                }
                // The second action is empty, so only the first choice sends a follow-up command,
                // CommitTransactionYes; the other choice adds nothing.
                String[] actions = new String[2];
                actions[0] = "actionEvent:CommitTransactionYes";
                actions[1] = "";
                // Stored before the dialog opens because the follow-up event ends by calling
                // reloadTransaction, which reads this entry.
                application.putData("TransactionView", view);
                view.showDialog(
                    new ViewDialog(
                        (byte) 4,
                        text,
                        null,
                        actions,
                        ViewDialog.yesNoCaptions(application)));
            } catch (AccountingException ex) {
                view.showDialog(
                    new ViewDialog(
                        (byte) 2,
                        as.messageBox(ex),
                        null));
            }
        }

        else if (e.getActionCommand().equals("CommitTransactionYes") ||
                 e.getActionCommand().equals("TryAgain")  ||
                 e.getActionCommand().equals("OverrideLockYes")) {

            transaction = view.getDocument();

            // The three commands share one path: an answered commit dialog, a retry after a lock,
            // or a confirmed lock override.
            t.state = "VALID";
            application.putData("TransactionView", view);

            // Clearing both account locks before the attempt lets the booking below proceed
            // despite the accounts being marked as locked by others.
            if (e.getActionCommand().equals("OverrideLockYes")) {
                as.unlock(t.sourceAccount);
                as.unlock(t.targetAccount);
            }
            try {
                MoneyExchange exchange =
                    (MoneyExchange) application.getData("MoneyExchange");

                Document sourceDoc = null;
                // A missing or inaccessible source document is ignored; sourceDoc stays null and
                // both the currency conversion and the payment update are skipped.
                try {
                    sourceDoc =
                        application.getDocument(t.sourceDocument.documentLinkValue());
                } catch (DataNotFoundException ex) {
                } catch (AccessException ex) {
                }
                // amountDef stays the raw transaction amount unless the source is an invoice and
                // its currency document can be read, in which case it becomes the amount converted
                // at the transaction date.
                double amountDef = t.amount;
                if (sourceDoc != null &&
                    (sourceDoc.getType().equals("InvoiceHeader") ||
                     sourceDoc.getType().equals("ForeignInvoice"))) {

                    Document docTransCurrency = null;
                    String transCurrencySymbol = "";
                    double amount = t.amount;
                    try {

                        docTransCurrency =
                            application.getDocument(t.currency.documentLinkValue());
                        transCurrencySymbol = docTransCurrency.stringValue("PrintConstant");
                    } catch (DataNotFoundException ex1) {
                    } catch (AccessException ex1) {
                    }
                    // If the currency document could not be loaded, no conversion takes place and
                    // the unconverted amount is written to the payment later.
                    if (docTransCurrency != null) {
                        //convert the payment into the default currency,
                        //it is stored as the receipt of the payment:
                        try {
                            amountDef =
                                exchange.convert(amount,
                                                 transCurrencySymbol,
                                                 exchange.getDefaultCurrency(),
                                                 t.date);
                        } catch (NoExchangeRateException ex3) {
                            // This is thrown before perform and save run. It reaches the catch
                            // below, so the user sees an error and nothing is stored.
                            throw new AccountingException((byte) 5);
                        }
                    }
                }
                as.perform(t, false);
                    // last parameter "false" indicates real transaction:
                    // all changes are fixed in the database
                as.save(t); //throws AccountingException
                // The payment update runs only after perform and save have returned, so an
                // AccountingException above leaves the payment unchanged.
                if (sourceDoc != null &&
                    (sourceDoc.getType().equals("InvoiceHeader") ||
                     sourceDoc.getType().equals("ForeignInvoice"))) {
                    Collection c = null;
                    if (sourceDoc.getType().equals("InvoiceHeader"))
                        c = sourceDoc.collectionValue("Payments");
                    else
                        c = sourceDoc.collectionValue("ForeignPayments");
                    // Only the first entry of the payments collection is updated; an invoice
                    // without payments has none to update.
                    Value key = new Value(c.size() > 0 ? c.get(0).documentLinkValue() : null);
                    DocumentLink pLink = key.documentLinkValue();
                    Document payment = null;
                    try {
                        if (pLink != null) payment = application.getDocument(pLink);
                    } catch (DatastoreException ex1) {
                        application.handleException(ex1);
                    } catch (AccessException ex1) {
                        application.handleException(ex1);
                    }
                    // The payment gets the transaction date and the converted amount. A
                    // DatastoreException on saving it is swallowed, so the booking remains saved
                    // even if the payment keeps its old values.
                    if (payment != null) {
                        payment.setValue("Date", t.date);
                        payment.setValue("Receipt", new Value(amountDef) );
                        try {
                            payment.save(true);
                        } catch (DatastoreException ex1) {
                        }
                    }

                } //end if(sourceDoc != null ...)

           } //end try

           catch (AccountingException ex) {

                // Exception type 7 leads to the lock dialog, which offers OverrideLock, TryAgain
                // or CancelLoop; every other type shows the accounting system's message.
                if (ex.getType() == 7) {
                    String accs = "";
                    String accs1 = as.isLockedBy(t.sourceAccount);
                    String accs2 = as.isLockedBy(t.targetAccount);
                    String filler = "";
                    // The filler adds a comma only between two names. Example: if only the target
                    // account is locked by B, accs is "B"; if both are locked, by A and B, it is
                    // "A, B".
                    if (accs1 != null) {
                        accs += filler + accs1;
                        filler = ", ";
                    }
                    if (accs2 != null) {
                        accs += filler + accs2;
                    }
                    String[] actions = new String[3];
                    actions[0] = "actionEvent:OverrideLock";
                    actions[1] = "actionEvent:TryAgain";
                    actions[2] = "actionEvent:CancelLoop";
                    String[] captions = new String[3];
                    captions[0] = application.getCaption("Override lock");
                    captions[1] = application.getCaption("Try again");
                    captions[2] = application.getCaption("Cancel");
                    String text= "";
                    text += application.getCaption("Account locked by") + ": " +
                        accs + "; ";
                    text +=  application.getCaption("How to continue ") +": ";
                    view.showDialog(
                        new ViewDialog(
                            (byte) 4,
                            text,
                            null, actions, captions));

                } else {
                    view.showDialog(
                        new ViewDialog(
                            (byte) 2,
                            as.messageBox(ex),
                            null));
                }
            }
            // Runs after success and after every handled error, so the original transaction view
            // always shows what is currently stored.
            reloadTransaction(application);
        }

        else if (e.getActionCommand().equals("OverrideLock")) {

            // Asks once more before overriding a lock; confirming sends OverrideLockYes, which
            // unlocks both accounts and then books.
            String[] actions = new String[2];
            actions[0] = "actionEvent:OverrideLockYes";
            actions[1] = "";
            String text = "";
            text +=
                application.getCaption("Overriding the lock of an account may be dangerous, proceed anyway");
            view.showDialog(
                new ViewDialog(
                    (byte) 4,
                    text,
                    null,
                    actions,
                    ViewDialog.yesNoCaptions(application)));
        }

        else if (e.getActionCommand().equals("EditTransaction")) {
            // Only planned transactions, in state "AVIS", can be edited, the same rule as for
            // committing.
            if (!t.state.equals("AVIS")) {
                view.showDialog(
                    new ViewDialog(
                        (byte) 1,
                        "Only planned transactions may be edited",
                        null));
                return;
            }

            // Builds an in-memory document with one typed field per struct field and copies the
            // current values into it. Only Transaction and State get the Enabled property set to
            // "0", unlike the fields the user may change.
            Document transEdit = new DocumentImpl(application);
            try {
                transEdit.addValue("Transaction", new Value((byte) 1), false);
                transEdit.setProperty("Transaction", "Enabled",
                                      new Value("0"));

                transEdit.setValue("Transaction", new Value(t.id));
                transEdit.addValue("Date", new Value((byte) 5), false);
                transEdit.setValue("Date", new Value(new DateTime(t.date)));
                transEdit.addValue("SourceAccount", new Value((byte) 8), false);
                // The Query properties name the collections that the account and currency link
                // fields select from.
                transEdit.setProperty("SourceAccount", "Query", new Value("Accounts"));
                transEdit.setValue("SourceAccount", t.sourceAccount);
                transEdit.addValue("TargetAccount", new Value((byte) 8), false);
                transEdit.setProperty("TargetAccount", "Query", new Value("Accounts"));
                transEdit.setValue("TargetAccount", t.targetAccount);
                transEdit.addValue("Currency", new Value((byte) 8), false);
                transEdit.setProperty("Currency", "Query", new Value("Currencies"));
                transEdit.setValue("Currency", t.currency);
                transEdit.addValue("Amount", new Value((byte) 2), false);
                transEdit.setProperty("Amount", "SubType", new Value("MONEY"));
                transEdit.setValue("Amount", t.amount);
                transEdit.addValue("Purpose", new Value((byte) 0), false);
                transEdit.setValue("Purpose", t.purpose);
                transEdit.addValue("State", new Value((byte) 0), false);
                transEdit.setProperty("State", "Enabled", new Value("0"));
                transEdit.setValue("State", t.state);

            } catch (DuplicateValueException ex) {
                //cannot occur
            }
            // The sub-view gets its own Save and Cancel buttons, and setActionListener(this)
            // routes their commands back into this method, with the sub-view as event source.
            View subView =
                application.getViewManager().createView();
            subView.setDocument(transEdit);
            subView.install((byte) 0, false);
            ViewComponent saveButton =
                new ViewComponent(view, (byte) 2, "Save", 1, 11, 1, 1);
            saveButton.setCaption("Save");
            saveButton.setOnAction("actionEvent:Save");
            subView.install(saveButton);

            ViewComponent cancelButton =
                new ViewComponent(view, (byte) 2, "Cancel", 3, 11, 1, 1);
            cancelButton.setCaption("Cancel");
            cancelButton.setOnAction("actionEvent:Cancel");
            subView.install(cancelButton);

            application.putData("TransactionView", view); //is restored after subView is closed.
            // Registered before showView so the buttons already reach this listener once the
            // sub-view is visible.
            subView.setActionListener(this);

            application.showView(subView);

        }

        else if (e.getActionCommand().equals("Save")) {
            // Here the source is the edit sub-view, so view.getDocument() is the in-memory edit
            // document, not the stored transaction.
            Document transEdit = view.getDocument();
            AccountingSystem.TransactionStruct tt = new AccountingSystem.TransactionStruct();
            tt.id = transEdit.intValue("Transaction");
            tt.date = transEdit.dateTimeValue("Date");
            tt.sourceAccount = transEdit.getValue("SourceAccount");
            tt.targetAccount = transEdit.getValue("TargetAccount");
            tt.currency = transEdit.getValue("Currency");
            tt.amount = transEdit.doubleValue("Amount");
            tt.purpose = transEdit.stringValue("Purpose");
            tt.state = transEdit.stringValue("State");

            // Today is taken from the current moment with four fields set to zero and is then
            // compared with the edited date; a positive result is refused with the past-date
            // message.
            DateTime today = new DateTime();
            today.set(11, 0);
            today.set(12, 0);
            today.set(13, 0);
            today.set(14, 0);
            DateTime newDate = new DateTime(tt.date);
            // t was read from the same edit document as tt, so both carry the same state; for any
            // state other than "AVIS" nothing is checked or saved.
            if (t.state.equals("AVIS")) {
                if (today.compare(newDate) > 0) {
                    view.showDialog(
                        new ViewDialog(
                            (byte) 1,
                            "Planned transactions cannot be be in the past",
                            null));
                    return;
                }
                try {
                    as.checkTransaction(tt);
                    // The sub-view closes only after a successful check and save; on an
                    // AccountingException it stays open so the user can correct the input.
                    as.save(tt);
                    application.close(view);
                } catch (AccountingException ex) {
                    view.showDialog(
                        new ViewDialog(
                            (byte) 2,
                            as.messageBox(ex),
                            null));
                }
            } // end if "AVIS"  (planned transaction)
            // Refreshes the original transaction view, whose reference was stored when the
            // sub-view was opened.
            reloadTransaction(application);

        } //end "Save"

        else if (e.getActionCommand().equals("DeleteTransaction")) {

            transaction = view.getDocument();
            String[] actions = new String[2];
            // Only DeleteTransactionYes triggers a follow-up event; the empty second action adds
            // nothing.
            actions[0] = "actionEvent:DeleteTransactionYes";
            actions[1] = "";
            view.showDialog(
                new ViewDialog(
                    (byte) 4,
                    application.getCaption("Really delete the transaction"),
                    null,
                    actions,
                    ViewDialog.yesNoCaptions(application)));
        }

        else if (e.getActionCommand().equals("DeleteTransactionYes")) {
            transaction = view.getDocument();
            try {
                // The delete uses the struct read from the current document. Its state is not
                // checked here, so whether a booked transaction may be deleted is left to
                // deleteTransaction. The view closes only if the delete succeeds.
                as.deleteTransaction(t);
                application.close(view);
            } catch (AccountingException ex) {
                view.showDialog(
                    new ViewDialog(
                        (byte) 2,
                        as.messageBox(ex),
                        null));
            }

        }

        else if (e.getActionCommand().equals("Cancel")) {
            transaction = view.getDocument();

            // Closes the source view without saving or reloading; from the edit sub-view this
            // discards the edits.
            application.close(view);
        }

    } //end actionPerformed()

    //______________________________________

    public void reloadTransaction(Application application) {
        //show up-to-date data in the Transaction-view:
        View oldView = (View) application.getData("TransactionView");
        // Relies on an earlier putData under "TransactionView" in this application; the document
        // is reloaded first, so redisplay shows the fresh values.
        Document oldDoc = oldView.getDocument();
        try {
            oldDoc.reload();
            oldView.redisplay();
        } catch (DatastoreException dse) {
            // On a failed reload the view keeps showing its old values, and an error dialog is
            // shown on that original view.
            application.handleException(dse);
            oldView.showDialog(
                new ViewDialog(
                    (byte) 2,
                    application.getCaption("Error", "DatastoreException"), ""));
        }
    }
}
