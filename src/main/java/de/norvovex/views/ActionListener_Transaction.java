/*
 * Drives an accounting transaction shown in a view by dispatching on the action command. Commit,
 * delete and edit each go through a confirmation or edit dialog whose buttons send a follow-up
 * command back to this same listener. Every call first copies the view's document into an
 * AccountingSystem.TransactionStruct, so follow-up commands re-read the fields instead of keeping
 * state between calls. The view to refresh is parked in application data under "TransactionView"
 * and reused by reloadTransaction, even when the event comes from the edit dialog. A confirmed
 * commit performs and saves the booking, then writes the amount, converted to the default
 * currency, onto the first payment of a linked invoice.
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
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.accounting.AccountingException;
import de.norvovex.accounting.AccountingSystem;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Transaction implements ExtendedActionListener {
	
	/** Creates a new instance of ActionListener_Transaction */
	public ActionListener_Transaction() {
	}


	/**
	 * The event source must be the View that fired it. For Save and Cancel that is the edit
	 * dialog, so transactionStruct is then built from the dialog document, which has no "Source"
	 * field.
	 */
	public void actionPerformed( ActionEvent e )
			throws Exception {
		
		View view = (View)e.getSource();
		Application application = view.getApplication();
		Document transaction = view.getDocument();
		
		AccountingSystem accountingSystem = new AccountingSystem( application );
		AccountingSystem.TransactionStruct transactionStruct = new AccountingSystem.TransactionStruct();
		transactionStruct.id             = transaction.intValue("Transaction");
		transactionStruct.date           = transaction.dateTimeValue("Date");
		transactionStruct.sourceAccount  = transaction.getValue("SourceAccount");
		transactionStruct.targetAccount  = transaction.getValue("TargetAccount");
		transactionStruct.currency       = transaction.getValue("Currency");
		transactionStruct.amount         = transaction.doubleValue("Amount");
		transactionStruct.state          = transaction.stringValue("State");
		transactionStruct.purpose        = transaction.stringValue("Purpose");
		transactionStruct.sourceDocument = transaction.getValue("Source");
		
		if ( e.getActionCommand().equals( "CommitTransaction" ) ) {
			// This is called when the user asks for the confirmation of a 
			//  previously entered transaction
			
			Document transactionDocument = view.getDocument();
			
			// Only state "AVIS" may be committed; any other state gets an info dialog and nothing
			// is checked or performed.
			if ( ! transactionStruct.state.equals("AVIS") ) {  // aviso
				
				view.showDialog( new ViewDialog( 
						(byte) 1, "Only planned transactions may be commited", null ) );
				
				return;
			}
			
			try {
				
				// The state is changed only on the in-memory struct before the check and the trial
				// perform with true. The balances and currencies printed below are read from the
				// struct after these calls, and save is not called in this branch.
				transactionStruct.state = "VALID";
				accountingSystem.checkTransaction(transactionStruct);
				accountingSystem.perform(transactionStruct, true);
				
				String sourceCurrency = accountingSystem.getPrintConstant(transactionStruct.sourceCurrency);
				String targetCurrency = accountingSystem.getPrintConstant(transactionStruct.targetCurrency);
				
				// The Yes button routes back to this listener as "CommitTransactionYes"; the empty
				// second entry pairs with the No caption.
				String[] options = new String[]                 
                               {
						"actionEvent:CommitTransactionYes",
						""
						};                                                    
				
				String info = ""; 
				info += application.getCaption("Really commit following transaction  ");
				info += application.getCaption("Transaction amount")
							+ ": " + transactionStruct.amount + " " + sourceCurrency + ",   ";
				// Each account line is added only when that side has a linked account, so a
				// one-sided booking shows a single balance change.
				if ( transactionStruct.sourceAccount != null && transactionStruct.sourceAccount.documentLinkValue() != null ) {
					info += application.getCaption("Source account")
						+ ": " + StringUtils.printPrecision(
							transactionStruct.oldAmountSource, 2) + " "
							+ sourceCurrency + "  =>  "
							+ StringUtils.printPrecision(
								transactionStruct.newAmountSource, 2) + " "
								+ sourceCurrency + ";  ";
				}
				if ( transactionStruct.targetAccount != null && transactionStruct.targetAccount.documentLinkValue() != null ) {
					info += application.getCaption("Target account")
						+ ": " + StringUtils.printPrecision(
								transactionStruct.oldAmountTarget, 2) + " "
								+ targetCurrency + "  =>  "
								+ StringUtils.printPrecision(
								transactionStruct.newAmountTarget, 2) + " "
								+ targetCurrency + ";  ";
				}
				
				// Remembered so reloadTransaction can refresh this view after the follow-up
				// command.
				application.putData( "TransactionView", view );
				
				view.showDialog( new ViewDialog( 
						(byte) 4, info, null, options, 
					ViewDialog.yesNoCaptions(application) ) );
				
			} catch (AccountingException ex) {
				
				// A failed check or trial run shows the accounting system's message and leaves the
				// document as loaded.
				view.showDialog( new ViewDialog( 
						(byte) 2, accountingSystem.messageBox(ex), null ) );
			}
		} else if ( e.getActionCommand().equals( "CommitTransactionYes" ) ||
				e.getActionCommand().equals( "TryAgain" ) || e.getActionCommand().equals( "OverrideLockYes" ) ) {
			
			// The confirmed commit and both retries after a lock conflict land here and repeat the
			// full booking.
			Document transactionDocument = view.getDocument();
			
			// Set again because every event rebuilds the struct from the view's document.
			transactionStruct.state = "VALID";
			
			application.putData( "TransactionView", view );
			
			// Both account locks are dropped only after the override was confirmed; TryAgain
			// retries with the locks as they are.
			if ( e.getActionCommand().equals( "OverrideLockYes" ) ) {
				accountingSystem.unlock( transactionStruct.sourceAccount );
				accountingSystem.unlock( transactionStruct.targetAccount );
			}
			
			try {
				
				// Record the payment on the source invoice.
				MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");
				// A missing or inaccessible source document is not an error here. sourceDocument
				// stays null, the booking still runs and no payment is updated.
				Document sourceDocument = null;
				try {
					sourceDocument = application.getDocument(
							transactionStruct.sourceDocument.documentLinkValue());
				} catch (DataNotFoundException ex) {
				} catch (AccessException ex) {
				}
				
				// Starts as the raw amount. If the currency document cannot be loaded, the invoice
				// payment receives the unconverted value, e.g. an amount of 100 is written as
				// Receipt 100.
				double convertedAmount = transactionStruct.amount;
				if ( sourceDocument != null
						&& (sourceDocument.getType()
								.equals("InvoiceHeader") || sourceDocument
								.getType().equals("ForeignInvoice"))) {
					
					Document transCurrency = null;
					String transCurrencySymbol = "";				
					
					double transAmount = transactionStruct.amount;
					
					try {
						transCurrency = application.getDocument(
								transactionStruct.currency.documentLinkValue());
						transCurrencySymbol = transCurrency.stringValue("PrintConstant");
					} catch (DataNotFoundException ex) {
					} catch (AccessException ex) {
					}
					
					if (transCurrency != null) {
						try {
							// Converts from the transaction's currency symbol to the default
							// currency at the transaction date.
							convertedAmount = moneyExchange.convert(transAmount, transCurrencySymbol, moneyExchange
											.getDefaultCurrency(),
									transactionStruct.date);
						} catch (NoExchangeRateException ex) {
							// This is thrown before perform and save run. The outer catch sees it
							// as type 5, so it takes the message path and nothing is stored.
							throw new AccountingException((byte) 5);
						}
					}
				}
				
				// An AccountingException from perform or save, such as a lock conflict, skips the
				// payment update and goes to the dialogs below.
				accountingSystem.perform( transactionStruct, false );
				
				accountingSystem.save( transactionStruct );
				
				// Same invoice test as above; InvoiceHeader keeps its payments in "Payments" and
				// ForeignInvoice in "ForeignPayments".
				if ( sourceDocument != null
						&& (sourceDocument.getType()
								.equals("InvoiceHeader") || sourceDocument
								.getType().equals("ForeignInvoice"))) {
					
					Collection payments = null;
					if (sourceDocument.getType().equals("InvoiceHeader")) {
						payments = sourceDocument.collectionValue("Payments");
					} else {
						payments = sourceDocument
								.collectionValue("ForeignPayments");
					}
					
					// Only the first entry of the payments collection is updated; an invoice
					// without payments has none to update.
					Value payKey = new Value(
							payments.size() > 0 ? payments.get(0).documentLinkValue() : null);
					
					DocumentLink link = payKey.documentLinkValue();
					
					Document payment = null;
					try {
						// A null link, meaning no payments, leaves payment null. Load errors go to
						// the application's handler and also skip the update.
						if ( link != null ) payment = application
								.getDocument(link);
						
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (com.infodesire.v20.access.AccessException ex) {
						application.handleException(ex);
					}
					
					if ( payment != null ) {
	
						// The payment gets the transaction date and the converted amount as its
						// Receipt. A failed payment save is ignored, so the booking that was
						// already saved stays in place.
						payment
								.setValue("Date", transactionStruct.date);
						payment.setValue("Receipt", new Value(convertedAmount));
						
						try {
							payment.save(true);
						} catch (DatastoreException ex) {
						}
					}
				}
				
			} catch (AccountingException ex) {
				// Type 7 is handled as an account lock. The dialog names who holds the source and
				// target locks and offers to override, retry or cancel.
				if (ex.getType() == 7) {
					
					String lockedBy = "";
					
					String lockedBy1 = accountingSystem.isLockedBy(
							transactionStruct.sourceAccount);
					String lockedBy2 = accountingSystem.isLockedBy(
							transactionStruct.targetAccount);
					
					// sep keeps the names comma-separated: both locked gives "A, B", only the
					// target gives "B", and neither gives an empty name.
					String sep = "";
					if ( lockedBy1 != null ) {
						lockedBy += sep + lockedBy1;
						sep = ", ";
					}
					if ( lockedBy2 != null ) {
						lockedBy += sep + lockedBy2;
					}
					
					// OverrideLock first asks for confirmation, while TryAgain re-enters the
					// commit branch directly.
					String[] options = new String[]
					                              {
							"actionEvent:OverrideLock",
							"actionEvent:TryAgain",
							"actionEvent:CancelLoop"
					};
					
					String[] captions = new String[]
					                               {
							application.getCaption("Override lock"),
							application.getCaption("Try again"),
							application.getCaption("Cancel")
					};
					
					String info = "";
					info += application.getCaption("Account locked by")
					+ ": " + lockedBy + "; ";
					info += application.getCaption("How to continue ")
					+ ": ";
					
					view.showDialog( new ViewDialog( (byte) 4, 
							info, null, options, captions ) );
				} else {
					view.showDialog( new ViewDialog( 
							(byte) 2, accountingSystem.messageBox(ex), null ) );
				}
			}
			
			// Runs after success and after a shown error alike, so the view shows the stored state
			// either way.
			reloadTransaction(application);
		} else if ( e.getActionCommand().equals( "OverrideLock" ) ) {
			
			// Only a Yes on this warning reaches the branch that unlocks both accounts.
			String[] options = new String[] {
					"actionEvent:OverrideLockYes",
					""
			};
			
			String info = ""; 
			info += application.getCaption("Overriding the lock of an account may be dangerous, proceed anyway");
			
			view.showDialog( new ViewDialog( 
					(byte) 4, info, null, options, 
				ViewDialog.yesNoCaptions(application) ) );
				
		} else if ( e.getActionCommand().equals( "DeleteTransaction" ) ) {
			
			Document transactionDocument = view.getDocument();
			
			String[] options = new String[] {
					"actionEvent:DeleteTransactionYes",
					""
			};
			
			// Nothing is deleted until the Yes answer comes back as "DeleteTransactionYes".
			view.showDialog( new ViewDialog( 
					(byte) 4, application.getCaption("Really delete the transaction"), null, options, 
				ViewDialog.yesNoCaptions(application) ) );
			
		} else if ( e.getActionCommand().equals( "DeleteTransactionYes" ) ) {
			
			Document transactionDocument = view.getDocument();
			
			try {
				
				// The view closes only when deletion succeeds; on error it stays open with the
				// message.
				accountingSystem.deleteTransaction(transactionStruct);
				application.close(view);
				
			} catch (AccountingException ex) {
				
				view.showDialog( new ViewDialog( 
						(byte) 2, accountingSystem.messageBox(ex), null ) );
			}
			
		} else if ( e.getActionCommand().equals( "EditTransaction" ) ) {

			// Editing, like committing, is limited to AVIS transactions.
			if ( ! transactionStruct.state.equals("AVIS") ) {  // aviso
			
				view.showDialog( new ViewDialog( 
						(byte) 1, "Only planned transactions may be edited", null ) );
				
				return;
			}
			
			// Builds a standalone document holding copies of the editable fields; the stored
			// transaction is touched only by the Save branch.
			Document dialogData = new DocumentImpl( application );
			
			try {
				// The transaction id and State are shown with Enabled set to "0", and Save reads
				// both back from this document.
				dialogData.addValue( "Transaction", new Value( (byte) 1 ), false );
				dialogData.setProperty( "Transaction", "Enabled", new Value("0") );
				dialogData.setValue( "Transaction", new Value( transactionStruct.id ) );
				
				dialogData.addValue( "Date", new Value( (byte) 5 ), false );
				dialogData.setValue( "Date", new Value( new DateTime( transactionStruct.date ) ) );

				// Both account fields use the "Accounts" query and the currency field uses the
				// "Currencies" query.
				dialogData.addValue( "SourceAccount", new Value( (byte) 8 ), false );
				dialogData.setProperty( "SourceAccount", "Query", new Value( "Accounts" ) );
				dialogData.setValue( "SourceAccount", transactionStruct.sourceAccount );
				
				dialogData.addValue( "TargetAccount", new Value( (byte) 8 ), false );
				dialogData.setProperty( "TargetAccount", "Query", new Value( "Accounts" ) );
				dialogData.setValue( "TargetAccount", transactionStruct.targetAccount );
				
				dialogData.addValue( "Currency", new Value( (byte) 8 ), false );
				dialogData.setProperty( "Currency", "Query", new Value( "Currencies" ) );
				dialogData.setValue( "Currency", transactionStruct.currency );
				
				dialogData.addValue( "Amount", new Value( (byte) 2 ), false );
				dialogData.setProperty( "Amount", "SubType", new Value( "MONEY" ) );
				dialogData.setValue( "Amount", transactionStruct.amount );
				
				dialogData.addValue( "Purpose", new Value( (byte) 0 ), false );
				dialogData.setValue( "Purpose", transactionStruct.purpose );
				
				dialogData.addValue( "State", new Value( (byte) 0 ), false );
				dialogData.setProperty( "State", "Enabled", new Value("0") );
				dialogData.setValue( "State", transactionStruct.state );
			} catch (DuplicateValueException ex) {
			}
			
			View dialogView = application.getViewManager().createView();                                                                                    
			dialogView.setDocument( dialogData );                                                                                                       
			dialogView.install( (byte) 0, false );

			// Each created component is cast to both LabelComponent and ButtonComponent, so the
			// kind passed here must give a button that also carries a caption.
			ViewComponent component = view.createViewComponent( (byte) 2, "Save", 1, 
					11, 1, 1 );
			
			((LabelComponent)component).setCaption("Save");
			((ButtonComponent)component).setOnAction("actionEvent:Save");
			
			dialogView.install( component );

			component = view.createViewComponent( (byte) 2, "Cancel", 3, 
					11, 1, 1 );
			
			((LabelComponent)component).setCaption("Cancel");
			((ButtonComponent)component).setOnAction("actionEvent:Cancel");
			
			dialogView.install( component );
			
			// The original view is stored before the dialog opens. The dialog's events come back
			// to this listener, whose Save branch refreshes that stored view through
			// reloadTransaction.
			application.putData( "TransactionView", view );
			dialogView.setActionListener( this );
			
			application.showView( dialogView );
			
			
			} else if (e.getActionCommand().equals("Save")) {
			// Read the edited values from the dialog, check them and save the transaction.
			
			Document dialogData = view.getDocument();
			
			// editTransaction holds the dialog values; transactionStruct was built from the same
			// dialog document at the top of the call.
			AccountingSystem.TransactionStruct editTransaction = new AccountingSystem.TransactionStruct();
			editTransaction.id = dialogData.intValue( "Transaction" );
			editTransaction.date = dialogData.dateTimeValue( "Date" );
			editTransaction.sourceAccount = dialogData.getValue( "SourceAccount" );
			editTransaction.targetAccount = dialogData.getValue( "TargetAccount" );
			editTransaction.currency = dialogData.getValue( "Currency" );
			editTransaction.amount = dialogData.doubleValue( "Amount" );
			editTransaction.purpose = dialogData.stringValue( "Purpose" );
			editTransaction.state = dialogData.stringValue( "State" );
			
			// today at midnight
			DateTime now = new DateTime();
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			
			DateTime transDate = new DateTime(editTransaction.date);
			
			// This state comes from the State field in the dialog, which was copied from the
			// transaction. Any other state skips saving but still reloads.
			if (transactionStruct.state.equals("AVIS")) { // aviso
				
				// The date is judged against midnight rather than the current time, so any time
				// earlier today passes. For example, yesterday 23:00 is refused while today 00:30
				// is accepted.
				if ( now.compare(transDate) > 0 ) {
					
					view.showDialog( new ViewDialog( 
							(byte) 1, "Planned transactions cannot be be in the past", null ) );
					
					return;
				}
				
				try {
					// The dialog closes only after a passing check and save; otherwise it stays
					// open with the message.
					accountingSystem.checkTransaction(editTransaction);
					accountingSystem.save(editTransaction);
					application.close(view);
					
				} catch (AccountingException ex) {
					
					view.showDialog( new ViewDialog( 
							(byte) 2, accountingSystem.messageBox(ex), null ) );
				}
			}
			
			// Also reached after a failed save; the past-date case returns earlier without
			// reloading.
			reloadTransaction(application);
			
		} else if ( e.getActionCommand().equals("Cancel")) {
			
			// Sent by the edit dialog's Cancel button; closes the view that fired it without
			// saving anything.
			Document transactionDocument = view.getDocument();
			
			application.close(view);
		}
	}

	
	/**
	 * Refreshes the view stored under "TransactionView", which one of the branches above must have
	 * set before this is called.
	 */
	public void reloadTransaction(Application application) {

		View oldView = (View) application.getData("TransactionView");
		Document oldDocument = oldView.getDocument();
		
		// On a reload failure the exception goes to the application handler and the user also sees
		// an error dialog; the view is not redisplayed, so the old values stay on screen.
		try {
			oldDocument.reload();
			oldView.redisplay();
		} catch (DatastoreException ex) {
			application.handleException(ex);
			oldView.showDialog( new ViewDialog( 
					(byte) 2, application.getCaption( "Error", "DatastoreException" ), "" ) );
		}
	}
}
