package de.norvovex.accounting;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.accounting.view.AccountingSystemView;

/**
 * Entry to the accounting dialogs of an application.
 */
public class Accounting {

	private Application application;

	public Accounting(Application application) {
		this.application = application;
		AccountingSystem2.setAccountingSystem(application);
	}

	/**
	 * Opens the dialog for a simple transaction from one account to another. Values given are
	 * entered in advance; null leaves a field to the user. The parent view is the one the action
	 * came from.
	 */
	public void showTransactionDialog(Value sourceAccount, Value targetAccount, Value currency,
			Value amount, String description, View parent) {
		View view = application.getViewManager().createView();
		new AccountingSystemView(application, view, false);
		Document document = view.getDocument();
		if (sourceAccount != null) document.setValue("SourceAccount", sourceAccount);
		if (targetAccount != null) document.setValue("TargetAccount", targetAccount);
		if (currency != null) document.setValue("Currency", currency);
		if (amount != null) document.setValue("Amount", amount);
		if (description != null) document.setValue("Description", description);
		try {
			application.showView(view);
		} catch (ApplicationException ex) {
			ExceptionHandler.handle(ex);
		}
	}

}
