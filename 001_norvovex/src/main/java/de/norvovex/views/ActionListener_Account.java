/*
 * Handles the commands fired from an account view and from the transaction search dialog it opens.
 * NewTransaction and NewTransaction2 hand off to the accounting classes. ShowTransactions builds a
 * search form and a dialog view whose Select and Cancel buttons route back into this same
 * listener, and Select turns the filled form into a Transaction query whose result is shown.
 * Correct walks the account's VALID transactions in date order, writes a running balance onto each
 * and stores the final sum on the account.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.accounting.Accounting;
import de.norvovex.accounting.AccountingSystem;
import de.norvovex.accounting.view.AccountingSystemManager;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class ActionListener_Account
		implements ExtendedActionListener {



	protected AccountingSystem accountingSystem;

	public void actionPerformed(ActionEvent e) throws Exception {

		// For Select and Cancel the source is the dialog view built under ShowTransactions, so
		// view and account then refer to that dialog and its form document, not to an account.
		View view = (View)e.getSource();
		Application application = view.getApplication();
		Document account = view.getDocument();

		if (e.getActionCommand().equals("NewTransaction")) {

			// An account in state 0 is refused with a dialog asking the user to save first; the
			// same guard opens the NewTransaction2 and ShowTransactions branches.
			if (account.getState() == 0) {

				view.showDialog(new ViewDialog((byte) 1,
						application.getCaption("System",
								"Please save the Document before performing Actions with it"), null));

				return;
			}

			Accounting accounting = new Accounting(application);
			accounting.showTransactionDialog(null, null, null, null, null, view);
		}


		if (e.getActionCommand().equals("NewTransaction2")) {

			if (account.getState() == 0) {

				view.showDialog(new ViewDialog((byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));

				return;
			}

			// The manager is looked up by name in the application data and must have been stored
			// there beforehand; otherwise the lookup gives null and the call fails.
			AccountingSystemManager accountingSystemManager = (AccountingSystemManager)application.getData("AccountingSystemManager");
			accountingSystemManager.newSimpleTransaction();
		}






		if (e.getActionCommand().equals("ShowTransactions")) {

			if (account.getState() == 0) {

				view.showDialog(new ViewDialog((byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));

				return;
			}

			Projectile projectile = (Projectile)application.getData("Projectile");

			Document dialogData = new DocumentImpl(application);

			try {

				dialogData.addValue("ID", new Value((byte) 1), false);
				dialogData.addValue("Begin", new Value((byte) 5), false);
				dialogData.addValue("End", new Value((byte) 5), false);
				dialogData.addValue("SourceAccount", new Value((byte) 8), false);
				// Both account fields carry a Query property of Accounts, and Currency below gets
				// one of Currencies.
				dialogData.setProperty("SourceAccount", "Query", new Value("Accounts"));
				dialogData.addValue("TargetAccount", new Value((byte) 8), false);
				dialogData.setProperty("TargetAccount", "Query", new Value("Accounts"));

				dialogData.addValue("Currency", new Value((byte) 8), false);
				dialogData.setProperty("Currency", "Query", new Value("Currencies"));

				Document config = projectile.getConfig();

				// Currency is preset from the projectile configuration only when a configuration
				// exists and holds a Currency link; otherwise the field stays empty.
				if (config != null) {

					DocumentLink link = config.documentLinkValue("Currency");

					if (link != null) {

						dialogData.setValue("Currency", link);
					}
				}

				dialogData.addValue("Amount", new Value((byte) 2), false);
				dialogData.setProperty("Amount", "SubType", new Value("MONEY"));

				dialogData.addValue("Purpose", new Value((byte) 0), false);

				// The state choices go into an application-wide collection named by the
				// TransactionState field's Collection property. It is cleared first, so opening
				// the dialog again leaves exactly VALID and AVIS rather than repeated entries.
				Collection states = new Collection(application);
				states.add(new Value("VALID"));
				states.add(new Value("AVIS"));

				dialogData.addValue("TransactionState", new Value((byte) 0), false);
				dialogData.setProperty("TransactionState", "Collection", new Value("TransActionStateQuery"));

				Collection transActionStateQuery = application.getCollectionManager().getCollection("TransActionStateQuery");
				transActionStateQuery.clear();

				for (int i = 0; i < states.size(); i++)
					transActionStateQuery.add(states.get(i));
			}
			catch (DuplicateValueException x) {}

			View dialogView = application.getViewManager().createView();
			dialogView.setDocument(dialogData);
			dialogView.install((byte) 0, false);

			dialogView.setProperty("Caption",
					new Value(application.getCaption("TransactionSelection")));

			ViewComponent component = new ViewComponent(view,
					(byte) 2, "Select", 2, 12, 1, 1);
			component.setCaption("Select");
			component.setOnAction("actionEvent:Select");
			dialogView.install(component);

			component = new ViewComponent(view,
					(byte) 2, "Cancel", 3, 12, 1, 1);
			component.setCaption("Cancel");
			component.setOnAction("actionEvent:Cancel");
			dialogView.install(component);

			// Registering this listener is what makes the Select and Cancel buttons, whose
			// onAction names those commands, arrive back in this method.
			dialogView.setActionListener(this);

			dialogView.redisplay();
			application.showView(dialogView);
		}

		if (e.getActionCommand().equals("Select")) {

			Document dialogData = view.getDocument();

			Value id = null;
			DateTime begin = null;
			DateTime end = null;
			Value sourceAccount = null;
			Value targetAccount = null;
			boolean searchForSourceORTarget = false;
			Value currency = null;
			Value amount = null;
			Value purpose = null;
			Value state = null;

			// Each criterion is taken only when the field exists and is not null; an empty field
			// adds no restriction to the query.
			if (dialogData.getValue("ID") != null
					&& !dialogData.getValue("ID").isNull())
				id = dialogData.getValue("ID");

			if (dialogData.getValue("Begin") != null
					&& !dialogData.getValue("Begin").isNull())
				begin = dialogData.dateTimeValue("Begin");

			if (dialogData.getValue("End") != null
					&& !dialogData.getValue("End").isNull())
				end = dialogData.dateTimeValue("End");

			if (dialogData.getValue("SourceAccount") != null
					&& !dialogData.getValue("SourceAccount").isNull())
				sourceAccount = dialogData.getValue("SourceAccount");

			if (dialogData.getValue("TargetAccount") != null
					&& !dialogData.getValue("TargetAccount").isNull())
				targetAccount = dialogData.getValue("TargetAccount");

			// When both accounts are filled and compareTo with code 0 holds between them, the else
			// branch below groups the two account filters into one compound expression built with
			// false. Otherwise each filled account is added as a separate expression.
			if (sourceAccount != null && targetAccount != null
					&& targetAccount.compareTo((byte) 0, sourceAccount))
				searchForSourceORTarget = true;

			if (dialogData.getValue("Currency") != null
					&& !dialogData.getValue("Currency").isNull())
				currency = dialogData.getValue("Currency");

			if (dialogData.getValue("Amount") != null
					&& !dialogData.getValue("Amount").isNull())
				amount = dialogData.getValue("Amount");

			if (dialogData.getValue("Purpose") != null
					&& !dialogData.getValue("Purpose").isNull())
				purpose = dialogData.getValue("Purpose");

			if (dialogData.getValue("TransactionState") != null
					&& !dialogData.getValue("TransactionState").isNull())
				state = dialogData.getValue("TransactionState");

			Query query = new Query();
			query.setSpecialProperty("SQL_LoadAll", new Value(true));
			query.setDocumentType("Transaction");

			if (id != null)
				query.addQueryExpression(new QueryExpression("Transaction",
						(byte) 0, id));

			// Begin and End both constrain Date, each with its own operator code, and either bound
			// may be left open.
			if (begin != null)
				query.addQueryExpression(new QueryExpression("Date",
						(byte) 5, new Value(begin)));

			if (end != null)
				query.addQueryExpression(new QueryExpression("Date",
						(byte) 3, new Value(end)));

			if (currency != null)
				query.addQueryExpression(new QueryExpression("Currency",
						(byte) 0, currency));

			if (amount != null)
				query.addQueryExpression(new QueryExpression("Amount",
						(byte) 0, amount));

			if (purpose != null)
				query.addQueryExpression(new QueryExpression("Purpose",
						(byte) 8, purpose));

			if (state != null)
				query.addQueryExpression(new QueryExpression("State",
						(byte) 0, state));

			if (!searchForSourceORTarget) {

				if (sourceAccount != null)
					query.addQueryExpression(new QueryExpression("SourceAccount",
							(byte) 0, sourceAccount));

				if (targetAccount != null)
					query.addQueryExpression(new QueryExpression("TargetAccount",
							(byte) 0, targetAccount));
			}

			else {

				QueryExpression[] expressions = new QueryExpression[2];

				expressions[0] = new QueryExpression(
						"SourceAccount", (byte) 0, sourceAccount);

				expressions[1] = new QueryExpression(
						"TargetAccount", (byte) 0, targetAccount);

				query.addQueryExpression(new QueryExpression(false, expressions));
			}

			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			query.setSorting(sorting);

			// The result opens as its own document, and the dialog view stays open, so the user
			// can change the criteria and select again.
			CollectionDocument result = application.performQuery(query);
			application.showDocument(result);
		}

		if (e.getActionCommand().equals("Cancel")) {

			view = (View)e.getSource();
			Document dialogData = view.getDocument();

			application.close(view);
		}



		if (e.getActionCommand().equals("Correct")) {

			view = (View)e.getSource();
			account = view.getDocument();

			// oldAmount is the running balance, starting at zero before the earliest transaction.
			double oldAmount = 0.;

			Vector<String> oldAmountsSource = new Vector<String>();
			Vector<String> oldAmountsTarget = new Vector<String>();

			Vector<String> newAmountsSource = new Vector<String>();
			Vector<String> newAmountsTarget = new Vector<String>();

			// The query compares both account fields with this account through one compound
			// expression and keeps only VALID transactions. Sorting by Date and then Transaction
			// fixes the order of same-day entries, which the running balance below depends on.
			Query query = new Query();
			query.setDocumentType("Transaction");
			QueryExpression q[] = new QueryExpression[2];
			q[0] = new QueryExpression("SourceAccount", (byte) 0, new Value(new DocumentLink(account)));
			q[1] = new QueryExpression("TargetAccount", (byte) 0, new Value(new DocumentLink(account)));

			query.addQueryExpression(new QueryExpression(false, q));
			query.addQueryExpression(new QueryExpression("State", (byte) 0, new Value("VALID")));

			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			sorting.sort("Transaction", true);
			query.setSorting(sorting);

			CollectionDocument transactions = application.performQuery(query);

			for (int i = 0; i < transactions.getDocumentCount(); i++) {

				Document transaction = transactions.getDocument(i);

				double amount = transaction.doubleValue("Amount");

				Value source = transaction.getValue("SourceAccount");
				Value target = transaction.getValue("TargetAccount");

				// A transaction where this account is the source counts as an outflow and is
				// negated; every other one counts as an inflow. If the account is both source and
				// target, only this branch applies. For example, an inflow of 100 followed by an
				// outflow of 30 writes OldAmountTarget 0 and NewAmountTarget 100, then
				// OldAmountSource 100 and NewAmountSource 70, leaving a balance of 70.
				if (source.compareTo((byte) 0, new Value(new DocumentLink(account)))) {

					amount = 0. - amount;

					transaction.setValue("OldAmountSource", oldAmount);
					transaction.setValue("NewAmountSource", oldAmount + amount);
				}
				else {

					transaction.setValue("OldAmountTarget", oldAmount);
					transaction.setValue("NewAmountTarget", oldAmount + amount);
				}

				// A failed save ends the walk and is passed on to the caller.
				try {

					transaction.save(true);
				}
				catch (DatastoreException x) {
					throw x;
				}

				// The balance advances only after the save succeeds, so each stored New value
				// equals the next transaction's Old value.
				oldAmount += amount;
			}

			// The account's Amount is set to the final balance, which is zero when no transaction
			// matched. If an earlier save failed, this step is never reached: the transactions
			// already saved keep their new values and the account is left unchanged.
			try {

				account.setValue("Amount", oldAmount);
				account.save(true);
			}
			catch (DatastoreException x) {
				throw x;
			}
		}
	}
}
