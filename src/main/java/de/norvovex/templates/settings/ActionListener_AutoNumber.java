/*
 * Runs only on the "ValidityChecking" event. The document first goes through the standard
 * DocumentValidator. Only if that passes is the document's auto-number format tested by building
 * an AutoNumber from it. Any other action command is ignored.
 */
package de.norvovex.templates.settings;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.autonumber.AutoNumber;
import com.infodesire.v20.util.autonumber.FormatException;

import java.awt.event.ActionEvent;

public class ActionListener_AutoNumber implements ExtendedActionListener {

	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		if (e.getActionCommand().equals("ValidityChecking")) {

			Document document = (Document) e.getSource();

			Application application = document.getApplication();

			DocumentValidator validator = new DocumentValidator();
			DocumentValidity validity = validator.validate(document);

			// A level of 0 counts as valid. Any other level is stored on the document, and the
			// method returns before the format test, so format errors are reported only for
			// documents that already pass the general checks.
			if (validity != null && validity.getValidity() != 0) {
				document.setValidity(validity);
				return;
			}

			// constructing the auto number checks its format
			try {
				new AutoNumber(document);
			} catch (FormatException ex) {
				// A FormatException becomes a new level-2 validity that carries the exception
				// message, replacing the validator's result.
				validity = new DocumentValidity(application,
						(byte) 2, ex.getMessage());
				document.setValidity(validity);
				return;
			}

		}

	}
}
