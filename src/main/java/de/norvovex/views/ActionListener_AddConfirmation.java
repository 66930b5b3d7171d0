/*
 * Adds the entries ticked in a selection view as new lines of the confirmation whose view was
 * stored under CurrentConfirmation. For each selected entry it loads the linked document, builds a
 * ConfirmationLine of the kind named by the command, and copies the source's additional text
 * fields onto the new line. It saves the line unless an existing line of the confirmation already
 * has the same Source. Duplicates are collected into one message, and the selection view closes
 * only when there were none.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.ItemString;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.ConfirmationLine;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_AddConfirmation
	implements ExtendedActionListener {

	public void actionPerformed(ActionEvent e) throws Exception {

		View view = (View)e.getSource();
		Application application = view.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");

		// Cache holen
		ComputationCache recalculateCache = projectile.getRecalculateCache();

		// The confirmation view must have been put into the application data under this name
		// before the selection view fires; otherwise this lookup has nothing to read.
		View original = (View)application.getData("CurrentConfirmation");
		Document confirmation = original.getDocument();
		Document selectDocument = view.getDocument();
		Collection selected = selectDocument.collectionValue("Entries");
		Collection lines = confirmation.collectionValue("ConfirmationLines");

		ItemString errorMsg = new ItemString("\n");
		boolean error = false;

		for (int i = 0; i < selected.size(); i++) {

			if (selected.isSelected(i)) {

				DocumentLink link = selected.get(i).documentLinkValue();
				Document document = null;
				ConfirmationLine line;

				// An entry that cannot be loaded because of an access refusal or a missing record
				// is reported and skipped; other exceptions leave the method.
				try {

					document = application.getDocument(link);
					line = null;
				}
				catch (AccessException x) {

					application.handleException(x);
					continue;
				}
				catch (DataNotFoundException x) {

					application.handleException(x);
					continue;
				}

				try {

					// IncludeJobs, IncludeBudgets and IncludeItems pick line kinds 0, 1 and 2. A
					// failure while building the line is reported, and the entry is skipped.
					if (e.getActionCommand().equals("IncludeJobs"))
						line = new ConfirmationLine(confirmation, document,
							(byte) 0,
								recalculateCache);
					else if (e.getActionCommand().equals("IncludeBudgets"))
						line = new ConfirmationLine(confirmation, document,
							(byte) 1,
								recalculateCache);
					else if (e.getActionCommand().equals("IncludeItems"))
						line = new ConfirmationLine(confirmation, document,
							(byte) 2,
								recalculateCache);
				}
				catch (Exception x) {

					application.handleException(x);
					continue;
				}

				Document confirmationLine = line.getDocument();

				// Zusatzinformationen mitkopieren
				if (document.hasAdditionalInformation()) {

					Document sourceDetail =
						document.getAdditionalInformation(false);

					Document newDetail =
						confirmationLine.getAdditionalInformation(true);

					if (sourceDetail != null) {

						// Indexes 1 to 9 give Text01 to Text09. Text10 is copied separately
						// because appending 10 to Text0 would give a different name. Only non-null
						// texts are copied.
						for (int addFieldIndex = 1;
							addFieldIndex < 10; addFieldIndex++) {

							if (sourceDetail.getValue("Text0" +
								new Value(addFieldIndex).stringValue()) != null &&
									!sourceDetail.getValue("Text0" +
										new Value(addFieldIndex).stringValue()).isNull())
							{
								newDetail.setValue("Text0" +
									new Value(addFieldIndex).stringValue(),
									sourceDetail.getValue("Text0" +
										new Value(addFieldIndex).stringValue()).stringValue());
							}
						}

						if (sourceDetail.getValue("Text10") != null &&
								!sourceDetail.getValue("Text10").isNull())
							newDetail.setValue("Text10",
								sourceDetail.getValue("Text10").stringValue());

						newDetail.save(true);
					}
				}

				// pruefen, ob es zu dieser Quelle schon eine Zeile in der
				// Bestaetigung gibt.
				Value sourceLink = confirmationLine.getValue("Source");
				boolean localError = false;

				// The scan stops at the first existing line with an equal Source. Lines that fail
				// to load are reported, and the scan goes on with the next one.
				for (int j = 0; j < lines.size(); j++) {

					DocumentLink oldLineLink = lines.get(j).documentLinkValue();
					oldLineLink.setAccessControl(false);

					try {

						Document oldLine = application.getDocument(oldLineLink);
						Value oldSource = oldLine.getValue("Source");

						if (oldSource != null) {

							if (oldSource.equals(sourceLink)) {

								errorMsg.add( new String( application.getCaption("A confirmation line with this source already exists") +
									": " + application.getCaption(sourceLink.documentLinkValue()) ) );

								localError = true;
								error = true;
								break;
							}
						}
					}
					catch (Exception x) {

						application.handleException(x);
					}
				}

				if (!localError) {

					try {

						// A failed save is only logged and does not set error, so the selection
						// view can still close.
						confirmationLine.save(true);
					}
					catch (DatastoreException x) {

						application.log(x);
					}
				}
			}
		}

		if (!error)
			application.close(view);
		else
			view.showDialog(new ViewDialog((byte) 1, errorMsg.toString(), ""));
	}
}
