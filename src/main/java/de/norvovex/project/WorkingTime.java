/*
 * Turns one working-time document into presence periods for time tracking. The "Times" string is
 * parsed lazily into fixed ranges or plain amounts, with an optional running-period index after
 * '>'. If nothing parses, the "Duration" value is used as a single amount. getDependentPeriod
 * turns each entry into a DependentTimePeriod, filling in the per-line note and internal note with
 * the same index. createRights gives the document the employee's access IDs and makes that
 * employee's user its owner. Periods and notes are parsed once and cached, so later edits to the
 * document are not picked up by the same instance.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.User;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.Tokenizer;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class WorkingTime
	implements TimeTrackerConstants
	{



	/**
	 * Null until the first loadPeriods call; getPeriodCount and getDependentPeriod both trigger
	 * that call.
	 */
	private Periods periods;

	

	protected Document document;

	/**
	 * Note lines split at newlines and cached on first use; index i belongs to period i.
	 */
	private List notes;
	private List internalNotes;



	public WorkingTime(Document document) {
		this.document = document;
	}



	/**
	 * An empty parse result falls back to one Double from "Duration", so the count is at least
	 * one. This includes the case where parsing fails and is logged.
	 */
	private void loadPeriods() {
		if (periods == null) {
			periods = new Periods();
			String times = document.stringValue("Times");
			periods.periods = parse(times, document.dateTimeValue("Date"));
			if (periods.periods.size() == 0) {
				periods.periods.add(new Double(document.doubleValue("Duration")));
			}
			// the index of the running period follows a '>'
			if (times != null) {
				if (times.indexOf(">") != -1) {
					periods.running = new Value(times.substring(times.indexOf(">") + 1)).intValue();
				}
			}
		}
	}



	/**
	 * Everything after '>' is ignored. The body is split at ';' and ','. Tokens containing '-' go
	 * to TimePeriod.parse for the given date, and a null result is dropped. Any other token must
	 * be a number. For "A-B;2.5>1" the entries are the range for "A-B" and the Double 2.5. Any
	 * exception logs a warning and discards all entries, including those already parsed.
	 */
	public static Vector parse(String text, DateTime date) {
		Vector periods = new Vector();
		try {
			if (text != null) {
				String body = text.indexOf(">") != -1 ? text.substring(0, text.indexOf(">")) : text;
				StringTokenizer st = new StringTokenizer(body.trim(), ";,");
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					if (token.indexOf("-") != -1) {
						TimePeriod period = TimePeriod.parse(token, date);
						if (period != null) {
							periods.addElement(period);
						}
					} else {
						Double d = new Double(token);
						periods.addElement(d);
					}
				}
			}
		} catch (Exception e) {
			Server.getServer().log(new ApplicationException(e, new LocalizedString("Error", "Warning: could not parse \"" + text + "\": times ignored")));
			periods = new Vector();
		}
		return periods;
	}

	/**
	 * Always at least one after loading, because of the "Duration" fallback.
	 */
	public int getPeriodCount() {
		loadPeriods();
		return periods.periods.size();
	}



	/**
	 * Index i must lie within getPeriodCount, since Vector.get throws otherwise. A range keeps its
	 * start and end with mode 0. An amount carries the document's "Mode" instead.
	 */
	public DependentTimePeriod getDependentPeriod(int i) {
		loadPeriods();
		Object time = periods.periods.get(i);
		DependentTimePeriod period = null;
		if (time instanceof TimePeriod) {
			period = new DependentTimePeriod(document.dateTimeValue("Date"), 
								((TimePeriod) time).getStart(), 
								((TimePeriod) time).getEnd(), 
								null, TTType.PRESENCE, 
								document.stringValue("Presence"), 
								getNote(i), 
								getInternalNote(i), 
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								(byte)0,
								null);
		} else {
			byte mode = (byte)(document.hasValue("Mode") ? document.intValue("Mode") : 0);
			double timeAmount = ((Double) time).doubleValue();
			// A nonzero mode replaces the stored amount with the employee's estimated working time
			// for the date. Mode 1 halves it on days the calendar reports as NO_HOLIDAY, e.g. an
			// estimate of 8.0 becomes 4.0. Any failure logs the error and yields 0.0.
			if (mode != 0) {
				Application application = document.getApplication();
				DocumentLink employeeLink = document.documentLinkValue("Employee");
				employeeLink.setAccessControl(false);
				try {
					Document employee = application.getDocument(employeeLink);
					timeAmount = new Employee(employee).getEstimatedWorkingTime(document.dateTimeValue("Date"));
					if (mode == 1 && new Employee(employee).getCalendar().isHoliday(document.dateTimeValue("Date")) == Calendar.NO_HOLIDAY) {
						timeAmount = timeAmount / 2;
					}
				}
				catch (Exception e) {
					application.log(e);
					timeAmount = 0.0;
				}
			}
			period = new DependentTimePeriod(document.dateTimeValue("Date"), 
												  null, 
												  null, 
												  new Double(timeAmount), 
												  TTType.PRESENCE, 
												  document.stringValue("Presence"), 
												  getNote(i), 
												  getInternalNote(i), 
												  null,
												  null,
												  null,
												  null,
												  null,
												  null,
												  null,
												  mode,
												  null);

		}
		if (!document.getValue("SubType").isNull()) {
			period.setSubType(document.stringValue("SubType"));
		}
		// Only the period whose index followed '>' is opened; running stays -1 when there is none.
		if (i == periods.running) {
			period.open();
		}
		return period;
	}



	/**
	 * Returns after ensuring nothing when no employee is linked. Otherwise the employee is loaded
	 * without access checks, and relatives, friends and owner are taken from the employee's access
	 * IDs and user. The user is found by the employee link's first key. The document is saved only
	 * when a value changed and save is true.
	 */
	public static void createRights(Document document, boolean save) throws DatastoreException, ApplicationException {

		Application application = document.getApplication();
		String clientId = application.getClientId();
		AccessManager accessManager = application.getAccessManager();
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

		DocumentLink employee = document.documentLinkValue("Employee");
		if (employee != null) {
			AccessUtils.assureGroup(accessManager, clientId, Employee.getUnitManagersGroupName(employee));
			AccessUtils.assureGroup(accessManager, clientId, Employee.getUnitMembersGroupName(employee));
		}

		if (employee == null) {
			return;
		}

		try {

			employee.setAccessControl(false);
			Document employeeDoc = application.getDocument(employee);
			Integer[] access = projectile.getAccessIDs(employeeDoc);
			IndividualAccessRights accessRights = AccessManagerImpl.getRights(document, true);
			boolean changes = false;
			if (accessRights.getRelatives() != access[0]) {
				accessRights.setRelatives(access[0]);
				changes = true;
			}
			if (accessRights.getFriends() != access[1]) {
				accessRights.setFriends(access[1]);
				changes = true;
			}
			User user = accessManager.getUserByName(clientId, employee.getKey(0));
			if (accessRights.getOwner() != user.getId()) {
				accessRights.setOwner(user.getId());
				changes = true;
			}
			if (changes && save) {
				try {

					document.save(true);

				}
				catch (ApplicationException ex) {

					application.log(ex); // write to log

				}
			}

		}
		catch (AccessException ex) {

			// should not happen
			application.log(ex);

		}
		catch (DataNotFoundException ex) {

			// this may happen
			application.log(ex);

		}

	}



	/**
	 * Joins the per-period notes with newlines, adding a separator even for periods without a
	 * note. With three periods and a note "X" only on the second, the result is "\nX\n". Note
	 * lines beyond the period count are left out.
	 */
	public String getNote() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < getPeriodCount(); i++) {
			if (i > 0) {
				result.append('\n');
			}
			String note = getNote(i);
			if (note == null) {
				continue;
			} else {
				result.append(note);
			}
		}
		return result.toString();
	}



	/**
	 * Concatenates "Note" with the text from "FurtherNote" and collapses each doubled backslash
	 * into one. The result is split at newlines and cached. A tokenizer failure leaves an empty
	 * list, and an index past the end or an empty line returns null.
	 */
	public String getNote(int index) {
		if (notes == null) {
			String noteString = document.stringValue("Note");

			Value furtherNote = document.getValue("FurtherNote");
			if (!furtherNote.isNull()) {
				noteString = (noteString == null ? "" : noteString) + ExtendedNote.getNote(document.getApplication(), furtherNote.documentLinkValue(), "FurtherNote");
			}

			if (noteString == null) {
				noteString = "";
			}

			noteString = StringUtils.change("\\\\", "\\", noteString);
			try {
				notes = Tokenizer.tokenize(noteString, "\n", null, false, false);
			} catch (Exception e) {}
			if (notes == null) {
				notes = new ArrayList();
			}
		}
		if (notes.size() <= index) {
			return null;
		} else {
			String note = (String) notes.get(index);
			if (note != null && note.length() == 0) {
				return null;
			} else {
				return note;
			}
		}
	}



	/**
	 * Same joining rule as getNote(), applied to internal notes.
	 */
	public String getInternalNote() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < getPeriodCount(); i++) {
			if (i > 0) {
				result.append('\n');
			}
			String internalNote = getInternalNote(i);
			if (internalNote == null) {
				continue;
			} else {
				result.append(internalNote);
			}
		}
		return result.toString();
	}



	/**
	 * Mirrors getNote(int) using "InternalNote" and "FurtherInternalNote", with its own cache.
	 */
	public String getInternalNote(int index) {
		if (internalNotes == null) {
			String internalNoteString = document.stringValue("InternalNote");

			Value furtherInternalNote = document.getValue("FurtherInternalNote");
			if (!furtherInternalNote.isNull()) {
				internalNoteString = (internalNoteString == null ? "" : internalNoteString) + ExtendedNote.getNote(document.getApplication(), furtherInternalNote.documentLinkValue(), "FurtherInternalNote");
			}

			if (internalNoteString == null) {
				internalNoteString = "";
			}
			
			internalNoteString = StringUtils.change("\\\\", "\\", internalNoteString);
			try {
				internalNotes = Tokenizer.tokenize(internalNoteString, "\n", null, false, false);
			} catch (Exception e) {}
			if (internalNotes == null) {
				internalNotes = new ArrayList();
			}
		}
		if (internalNotes.size() <= index) {
			return null;
		} else {
			String internalNote = (String) internalNotes.get(index);
			if (internalNote != null && internalNote.length() == 0) {
				return null;
			} else {
				return internalNote;
			}
		}
	}



	/**
	 * Holder for the parsed entries, each a TimePeriod or a Double, plus the running index, where
	 * -1 means none is running.
	 */
	private class Periods {



		protected Vector periods;
		protected int running = -1;



	}



	}
