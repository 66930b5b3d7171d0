/*
 * Keeps reminder mails in step with a time entry's Date and Users. Insertion creates one mail to
 * all users, scheduled the configured lead time before Date, and an update mails only the users
 * missing from the stored version. A date change reschedules the entry's unsent scheduled mails,
 * and deletion removes them. valid checks the date order and that at least one user is set, and
 * sendMail either adjusts existing mails or builds and sends a new one, depending on whether
 * scheduled mails are passed in.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.mail.DocumentBasedMailerConfig;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.mail.mail2.persistency.PersistentMail;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.List;

public class ActionListener_TimeEntry implements ExtendedActionListener {

	public void actionPerformed(ActionEvent e) throws Exception {
		Document timeEntry = (Document) e.getSource();
		
		if (e.getActionCommand().equals("ValidityChecking")) {
			valid(timeEntry);
		} else if (e.getActionCommand().equals("AfterInsert")) {
			// E-Mail an eingetragene Benutzer senden
			sendMail(timeEntry, timeEntry.collectionValue("Users"), null);
		} else if (e.getActionCommand().equals("OnChange_Date")) {
			// Geplante Mails an das neue Datum anpassen
			if (timeEntry.getState() != 0 && !timeEntry.getValue("Date").isNull()) {
				// This runs only for an entry whose state is not 0 and which has a Date.
				Mailer mailer = (Mailer) Server.getServer().getModule("Mailer");

				if (mailer != null) {
					// Mails are found through their reference to this entry, which sendMail
					// attaches. If none are found, sendMail creates and sends a fresh mail to all
					// users instead of rescheduling.
					List<PersistentMail> scheduledMails = mailer.findScheduledMails(new DocumentLink(timeEntry));

					sendMail(timeEntry, timeEntry.collectionValue("Users"), scheduledMails);
				}
			}
		} else if (e.getActionCommand().equals("BeforeUpdate")) {
			// Mails nur an neu eingetragene Benutzer versenden; dazu wird
			// das Dokument zum Vergleich aus dem Datenspeicher geladen

			Application application = timeEntry.getApplication();
			ValueList usersNow = timeEntry.collectionValue("Users");
			Document original = new DocumentImpl(timeEntry, true, false);

			if (timeEntry.getState() != 0) {// nicht zu speichern
				// beim Anlegen
				try {
					ValueList newUsers = new ValueListImpl(application);

					// After the copy from the edited entry, reload is what makes usersThen reflect
					// the stored record rather than the edit.
					original.cloneFrom(timeEntry, true, false, false); // nur
					// Diff
					original.reload(); // gegen die Datenbank prüfen

					if (original != null) {
						ValueList usersThen = original.collectionValue("Users");

						// If the stored users are A and B and the edited list is A and C, newUsers
						// holds only C. Only C is mailed, and the removed B gets nothing.
						for (int i = 0; i < usersNow.size(); i++) {
							Value user = usersNow.get(i);

							if (!usersThen.contains(user)) {
								newUsers.add(user);
							}
						}
					}

					if (newUsers.size() > 0) {
						sendMail(timeEntry, newUsers, null);
					}
				} catch (DataNotFoundException ex) {
					// A load failure is logged and the update continues without any mail.
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				}
			}
		} else if (e.getActionCommand().equals("BeforeDelete")) {
			Mailer mailer = (Mailer) Server.getServer().getModule("Mailer");

			if (mailer != null) {
				// Every mail returned for the entry is deleted before the entry itself, so no
				// reminder outlives it.
				List<PersistentMail> scheduledMails = mailer.findScheduledMails(new DocumentLink(timeEntry));
				for (int i = 0; i < scheduledMails.size(); i++) {
					PersistentMail mailDoc = scheduledMails.get(i);
					mailDoc.delete(ArchiveManagerContainer.DEFAULT);
				}
			}
		} else if (e.getActionCommand().equals("AfterDelete")) {
			// Nichts tun
		}
	}

	/**
	 * Validiert das übergebene Dokument.
	 * 
	 * @param document
	 *            Das zu validierende Dokument
	 */
	private boolean valid(Document document) {
		document.getApplication();

		// Automatische Prüfung
		DocumentValidator validator = new DocumentValidator();
		// The custom checks below run only while this generic validation has returned null.
		DocumentValidity validity = validator.validate(document);

		DateTime begin = new DateTime(document.getValue("Date").dateTimeValue());
		DateTime end = new DateTime(document.getValue("DateEnd").dateTimeValue());

		// Date 14:00 with DateEnd 13:00 flags DateEnd at level 2. Because each check requires
		// validity to still be null, the users check is skipped once the date check fails.
		if (begin.compare(end) > 0 && validity == null) {
			validity = new DocumentValidity(document, (byte) 2, null);

			validity.invalidateField(
					"DateEnd",
					(byte) 2,
					"Dates of begin and end of time entry in wrong order");
		}

		// Mindestens ein Benutzer muss eingetragen werden
		ValueList users = document.collectionValue("Users");
		if (users.size() < 1 && validity == null) {
			validity = new DocumentValidity(document, (byte) 2, null);

			validity.invalidateField(
					"Users",
					(byte) 2,
					"Time entry must at least have one user allocated to it");
		}

		// Zusatzprüfung
		acceptChange(document);

		// Any validity that acceptChange stored on the document is merged with the result here.
		if (validity == null)
			validity = document.getValidity();
		else
			validity.add(document.getValidity());

		if (validity != null) {
			document.setValidity(validity);
			// Ungültig
			return false;
		} else {
			// Gültig
			return true;
		}
	}

	private boolean acceptChange(Document document) {
		DocumentValidity validity = null;

		if (validity != null) {
			document.setValidity(validity);

			// Ungültig
			return false;
		} else {
			// Gültig
			return true;
		}
	}

	private void sendMail(Document timeEntry, ValueList users, List<PersistentMail> scheduledMails)
			throws ApplicationException, DatastoreException {
		Application application = timeEntry.getApplication();
		Mailer mailer = (Mailer) Server.getServer().getModule("Mailer");

		if (mailer != null) {
			// The lead time is 0 when the mailer config lacks MinutesAdvanceWarning or leaves it
			// empty, so mails are then scheduled exactly at Date.
			int minutesAdvance = 0;
			Document config = ((DocumentBasedMailerConfig) mailer.getConfig()).getDocument();

			if (config != null
					&& config.hasValue("MinutesAdvanceWarning")
					&& !config.getValue("MinutesAdvanceWarning").isNull()) {
				minutesAdvance = config.intValue("MinutesAdvanceWarning");
			}

			// Without a Date no mail is created or adjusted.
			if (!timeEntry.getValue("Date").isNull()) {

				if (scheduledMails != null && scheduledMails.size() > 0) {

					// Mail existiert bereits für den Termin...in diesem Fall
					// wird das vorhandene Mail angepasst
					// Nicht unterstützt wird an dieser Stelle, wenn bereits eine
					// Mail nach dem 0. Versand ein weiteres mal versendet
					// werden soll

					DateTime mailDate = new DateTime(timeEntry.dateTimeValue("Date"));
					// With Date 10:00 and MinutesAdvanceWarning 15, the mails are moved to 09:45.
					mailDate.add(Calendar.MINUTE, (0 - minutesAdvance));

					for (int i = 0; i < scheduledMails.size(); i++) {
						PersistentMail mailDoc = scheduledMails.get(i);

						// Mail darf noch nicht versendet worden sein
						if (!mailDoc.getSent()) {
							// Only unsent mails are moved, and their recipients are left as they
							// are; the users argument plays no part in this branch.
							mailDoc.setScheduled(mailDate);
							mailDoc.setSubject(timeEntry.getDisplayName());
							mailDoc.save(true);
						}
					}
				} else {
					// Mail Dokument anlegen

					PersistentMail mail = PersistentMail.createNew(
							application,
							(byte) 1,
							"DRAFTS",
							mailer.getAttachmentManager());

					// Empfänger übernehmen
					if (users != null && users.size() > 0) {
						// Each user link becomes an internal recipient; an empty or null user list
						// leaves the new mail unsent.
						DirectoryService directoryService = (DirectoryService) application
								.getComponentOfType(DirectoryService.class);
						for (int i = 0; i < users.size(); i++) {
							mail.addRecipient(new EntityBasedInternalRecipient(
									application.getClientId(),
									directoryService,
									application.getAccessManager(),
									users.get(i).documentLinkValue()));
						}

						// Geplanten Versendezeitpunkt übernehmen

						if (!timeEntry.getValue("Date").isNull()) {
							DateTime timeEntryDate = new DateTime(timeEntry.dateTimeValue("Date"));
							// Vorwarnzeit berücksichtigen
							timeEntryDate.add(Calendar.MINUTE, (0 - minutesAdvance));

							mail.setScheduled(timeEntryDate);
						}

						mail.addReference(new DocumentLink(timeEntry));
						mail.setSubject(timeEntry.getDisplayName());

						// Text übernehmen
						StringBuffer text = new StringBuffer();
						if (!timeEntry.getValue("Text1").isNull()) {
							// The non-empty Text1 to Text3 fields are joined, each followed by a
							// space, e.g. "Weekly review Room 2 ".
							text.append(timeEntry.stringValue("Text1"));
							text.append(" ");
						}
						if (!timeEntry.getValue("Text2").isNull()) {
							text.append(timeEntry.stringValue("Text2"));
							text.append(" ");
						}
						if (!timeEntry.getValue("Text3").isNull()) {
							text.append(timeEntry.stringValue("Text3"));
							text.append(" ");
						}
						mail.setText(text.toString());

						// Send now...

						SimpleMemoryLog log = new SimpleMemoryLog(application);
						// The mail handed to send already carries its scheduled time, and send
						// errors are only logged.
						mailer.send(mail, log);

						if (log.hasErrors()) {
							application.log(log.toString(application));
						}
					}
				}
			}
		}
	}
}
