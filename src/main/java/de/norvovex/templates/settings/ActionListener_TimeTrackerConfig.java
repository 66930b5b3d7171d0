/*
 * Validates a TimeTrackerConfig on "ValidityChecking" and allows at most one config with UseConfig
 * set to true. If the checked document has UseConfig true, every active config is queried, and the
 * UseConfig field is flagged at level 2 unless the result is empty or holds only this document.
 * The validity is written back only when its level is non-zero. "BeforeUpdate" does nothing.
 */
package de.norvovex.templates.settings;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_TimeTrackerConfig implements
		ExtendedActionListener {

	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		if (e.getActionCommand().equals("ValidityChecking")) {

			Document document = (Document) e.getSource();

			Application application = document.getApplication();

			DocumentValidator validator = new DocumentValidator();
			DocumentValidity validity = validator.validate(document);

			// Replacing null with an empty level-0 validity lets invalidateField below be called
			// without a null check.
			if (validity == null)
				validity = new DocumentValidity(application,
						(byte) 0, "");

			if (document.booleanValue("UseConfig")) {
				Query q = new Query();
				// Access control is off, so configs the current user cannot read are still
				// counted.
				q.setAccessControl(false);
				q.setDocumentType("TimeTrackerConfig");
				q.addQueryExpression(new QueryExpression("UseConfig",
						(byte) 0, new Value(true)));
				CollectionDocument allConfigs = application.performQuery(q);

				if (allConfigs.getDocumentCount() == 0) {
					// this is ok because document will be the first one to
					// have UseConfig=true
				} else if (allConfigs.getDocumentCount() == 1) {

					// this is tolerable only if the one active config is
					// the saved document itself
					System.out.println(allConfigs.getDocumentLink(0));
					System.out.println(new DocumentLink(document));
					// Links are compared rather than documents. For example, re-saving the one
					// active config gives one hit linking to itself and passes, while a hit
					// linking to a different config flags the field.
					if (!allConfigs.getDocumentLink(0).equals(
							new DocumentLink(document))) {
						validity.invalidateField("UseConfig",
								(byte) 2,
								"Only one TimeTrackerConfig may be active");
					}
				} else {
					// Two or more active configs are always flagged, even when one of them is this
					// document.
					validity.invalidateField("UseConfig",
							(byte) 2,
							"Only one TimeTrackerConfig may be active");
				}
			}

			// Stored only at a non-zero level. An unflagged level-0 validity leaves the document's
			// validity as it was.
			if (validity != null && validity.getValidity() != 0) {
				document.setValidity(validity);
				return;
			}

		} else if (e.getActionCommand().equals("BeforeUpdate")) {

		}

	}

}
