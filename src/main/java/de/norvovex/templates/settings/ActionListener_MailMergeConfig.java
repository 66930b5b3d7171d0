/*
 * Dispatches mail-merge-config document events by action command. "ValidityChecking" runs valid(),
 * "AcceptChange" runs acceptChange(), and "AfterInsert" refreshes the MailMerge_View kept in
 * application data under "MailMergeConfigView". "AfterCreate" and "BeforeDelete" do nothing.
 */
package de.norvovex.templates.settings;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.modules.mailmerge.MailMerge_View;

import java.awt.event.ActionEvent;

public class ActionListener_MailMergeConfig implements ExtendedActionListener {

	public void actionPerformed(ActionEvent e) throws Exception {

		Document document = (Document) e.getSource();

		if (e.getActionCommand().equals("AfterCreate")) {

		} else if (e.getActionCommand().equals("ValidityChecking")) {

			valid(document);

		} else if (e.getActionCommand().equals("AcceptChange")) {

			acceptChange(document);

		} else if (e.getActionCommand().equals("AfterInsert")) {

			final Application application = document.getApplication();

			// This relies on the view having been stored under this key before any insert event
			// fires.
			final MailMerge_View original = (MailMerge_View) application
					.getData("MailMergeConfigView");
			original.reloadMailMergeConfigs();
			original.redisplay();

		} else if (e.getActionCommand().equals("BeforeDelete")) {

		}

	}

	/**
	 * Merges the validator's result with whatever validity the document already holds. If either
	 * is non-null, the merged result is written back and false is returned. True comes back only
	 * when both are null.
	 */
	protected boolean valid(Document document) {

		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);

		// The boolean from acceptChange is ignored here; only the document's validity afterwards
		// feeds into the merge.
		acceptChange(document);

		if (validity == null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}

		if (validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;
	}

	/**
	 * Returns true and leaves the document unchanged, because its local validity starts as null.
	 */
	protected boolean acceptChange(Document document) {

		DocumentValidity validity = null;

		if (validity != null) {
			document.setValidity(validity);
			return false;
		}

		return true;
	}

}
