/*
 * Builds and saves one project document for a ProjectCreator, tracking its child jobs,
 * subprojects, milestones and budgets by name and resolving them through projectCreator whenever
 * they are needed. prepareDown copies field values from the parent chain into this document, and
 * prepareTime moves dates off full holidays, widens the project range to cover its children and
 * writes readable change lines. validate and validateTimes append messages and raise the creator's
 * validity level. prepareSave saves this document first and then walks the child tree, and save
 * later saves each parent before its child. The flags make prepareDown, prepareSave, save and
 * checkEmpty do their work only once per object.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Project;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class ProjectLet extends BobLet implements ProjectCreationConstants {
	/**
	 * Set by save so that a second call, for example one coming up from a child's save, does
	 * nothing.
	 */
	protected boolean saved = false;

	/**
	 * Set by prepareSave. save does nothing until this is true, so prepareSave must run first.
	 */
	protected boolean savePrepared = false;

	/**
	 * The four vectors hold child names, not objects; each name is resolved through projectCreator
	 * when it is used, and the add methods keep every name unique.
	 */
	protected Vector jobs = new Vector();

	protected Vector subProjects = new Vector();

	protected Vector milestones = new Vector();

	protected Vector budgets = new Vector();

	/**
	 * Guards prepareDown so that parent values are copied once per run; prepareRunComplete clears
	 * it.
	 */
	protected boolean preparedDown = false;

	/**
	 * Only meaningful after checkEmpty has run; until then it stays at its default of true.
	 */
	protected boolean isEmpty = true;

	protected boolean isCheckedEmpty = false;

	/**
	 * Created lazily by setFieldValue and copied into the saved project's own
	 * additional-information document at the end of prepareSave.
	 */
	protected Document additionalInformation;

	public ProjectLet(ProjectCreator projectCreator, String name, String parent) {
		super(projectCreator, name, parent);
	}

	public void setFieldValue(String field, String value) {
		// The prefix test ignores case, so "additionalinformation.Cost" is stored as field "Cost"
		// in the staging document, which is created on first use.
		if (field.toUpperCase().startsWith("ADDITIONALINFORMATION.")) {
			if (additionalInformation == null)
				additionalInformation = projectCreator.getApplication()
						.createDocument("AdditionalInformation");
			field = field.substring(field.indexOf(".") + 1);
			projectCreator.setValue(additionalInformation, field, value);
		} else
			super.setFieldValue(field, value);
	}

	/**
	 * Shifts the planned begin and end by the same Calendar field and amount, for example
	 * Calendar.MONTH and 1 moves both a month later; a missing date is left alone.
	 */
	public void move(int type, int amount) {
		DateTime start = document.dateTimeValue("ProjectBeginDatePlanning");
		if (start != null) {
			start.add(type, amount);
			document.setValue("ProjectBeginDatePlanning", start);
		}

		DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
		if (end != null) {
			end.add(type, amount);
			document.setValue("ProjectEndDatePlanning", end);
		}
	}

	public void addMilestone(String milestone) {
		if (!milestones.contains(milestone))
			milestones.addElement(milestone);
	}

	public void removeMilestone(String milestone) {
		milestones.remove(milestone);
	}

	public void addBudget(String budget) {
		if (!budgets.contains(budget))
			budgets.addElement(budget);
	}

	public void removeBudget(String budget) {
		budgets.remove(budget);
	}

	public void addJob(String job) {
		if (!jobs.contains(job))
			jobs.addElement(job);
	}

	public void removeJob(String job) {
		jobs.remove(job);
	}

	public void addSubProject(String subproject) {
		if (!subProjects.contains(subproject))
			subProjects.addElement(subproject);
	}

	public void removeSubProject(String subproject) {
		subProjects.remove(subproject);
	}

	/**
	 * Sets the Active flag from the customization preset, then either makes sure a top-level
	 * project has at least one manager or copies values down from its parent.
	 */
	public void prepareDown() {
		if (preparedDown)
			return;
		Document config = projectCreator.getProjectile().getCustomization(
				"Projectile");
		if (config != null && config.hasValue("ProjectActivePreset")
				&& config.booleanValue("ProjectActivePreset"))
			document.setValue("Active", "Active");
		else
			document.setValue("Active", "Passive");

		// A top-level project with no managers gets the current user as its only manager; a
		// failure there is logged and does not stop the preparation.
		if (parent == null || parent.equals("")) {
			Collection managers = document.collectionValue("ProjectManagers");
			if (managers.size() == 0) {
				try {
					managers.add(new Value(new DocumentLink(projectCreator
							.getProjectile().getUser())));
				} catch (Exception ex) {
					projectCreator.getApplication().log(ex);
				}
			}
		} else {
			// The parent is prepared first, so values reach this project only after they have been
			// copied down from the root to the parent.
			ProjectLet parentP = projectCreator.getProject(parent);
			parentP.prepareDown();
			Document parentProject = parentP.getDocument();
			for (int i = 0; i < document.size(); i++) {
				String fieldName = document.getName(i);
				// Budget is never inherited, and OrderNumber is skipped only when its
				// CopyToDuplicate property is explicitly false.
				if (fieldName.equals("Budget"))
					continue;
				if (fieldName.equals("OrderNumber")) {
					Value copy = document.getProperty("OrderNumber",
							"CopyToDuplicate");
					if (copy != null && copy.booleanValue() == false)
						continue;
				}

				projectCreator.setValue(document, fieldName, false,
						parentProject, fieldName);
			}
			// These three fields are copied once more with the flag set to true after the general
			// loop has passed over them with false.
			projectCreator.setValue(document, "External", true, parentProject,
					"External");
			projectCreator.setValue(document, "Probability", true,
					parentProject, "Probability");
			projectCreator.setValue(document, "ProjectManagers", true,
					parentProject, "ProjectManagers");
		}
		preparedDown = true;
	}

	/**
	 * Clears the guard so the next run of prepareDown copies parent values again.
	 */
	public void prepareRunComplete() {
		preparedDown = false;
	}

	/**
	 * Runs recursively over the subproject tree. This project's own dates are adjusted first, then
	 * each job and subproject can push the project begin earlier or the end later, and only at the
	 * end is the net change of the project reported.
	 */
	public void prepareTime(Collection changed) {
		DateTime projectBeginOriginal = document
				.dateTimeValue("ProjectBeginDatePlanning");
		DateTime projectEndOriginal = document
				.dateTimeValue("ProjectEndDatePlanning");
		DateTime thisProjectBegin = document
				.dateTimeValue("ProjectBeginDatePlanning");
		DateTime thisProjectEnd = document
				.dateTimeValue("ProjectEndDatePlanning");

		int projectDaysMoved = 0;

		// Modes 1 and 3 move dates forward. Example: the begin is day 10, days 10 and 11 are full
		// holidays, so the begin becomes day 12, projectDaysMoved is 2 and the end is first pushed
		// 2 days and then itself moved off any holiday.
		if (projectCreator.getBeautifyBeginEndDatesMode() == 1
				|| projectCreator.getBeautifyBeginEndDatesMode() == 3) {
			if (thisProjectBegin != null) {
				thisProjectBegin = getAcceptableDate(thisProjectBegin);
				if (projectBeginOriginal != null
						&& projectBeginOriginal.compare(thisProjectBegin) != 0) {
					document.setValue("ProjectBeginDatePlanning",
							thisProjectBegin);
					projectDaysMoved = (int) projectBeginOriginal
							.daysTill(thisProjectBegin);
				}
			}
			if (thisProjectEnd != null) {
				// Only a forward shift is passed on to the end; with projectDaysMoved at 0 the end
				// is just snapped on its own.
				if (projectDaysMoved > 0) {
					thisProjectEnd.add(Calendar.DATE, projectDaysMoved);
					document.setValue("ProjectEndDatePlanning", thisProjectEnd);
				}
				thisProjectEnd = getAcceptableDate(thisProjectEnd);
				if (projectEndOriginal != null
						&& projectEndOriginal.compare(thisProjectEnd) != 0) {
					document.setValue("ProjectEndDatePlanning", thisProjectEnd);
				}
			}
		} else if (projectCreator.getBeautifyBeginEndDatesMode() == 2
				|| projectCreator.getBeautifyBeginEndDatesMode() == 4) {
			if (thisProjectEnd != null) {
				thisProjectEnd = getAcceptableDate(thisProjectEnd);
				if (projectEndOriginal != null
						&& projectEndOriginal.compare(thisProjectEnd) != 0) {
					document.setValue("ProjectEndDatePlanning", thisProjectEnd);
				}
				projectDaysMoved = (int) projectEndOriginal
						.daysTill(thisProjectEnd);
			}
			if (thisProjectBegin != null) {
				if (projectDaysMoved < 0) {
					thisProjectBegin.add(Calendar.DATE, projectDaysMoved);
					document.setValue("ProjectBeginDatePlanning",
							thisProjectBegin);
				}
				thisProjectBegin = getAcceptableDate(thisProjectBegin);
				if (projectBeginOriginal != null
						&& projectBeginOriginal.compare(thisProjectBegin) != 0) {
					document.setValue("ProjectBeginDatePlanning",
							thisProjectBegin);
				}
			}
		}

		// jobs
		for (int jobID = 0; jobID < jobs.size(); jobID++) {
			String jobName = (String) jobs.elementAt(jobID);
			JobLet jobUtil = projectCreator.getJob(jobName);
			Document job = jobUtil.getDocument();
			DateTime jobBeginOriginal = job.dateTimeValue("BeginDatePlanning");
			DateTime jobEndOriginal = job.dateTimeValue("EndDatePlanning");
			DateTime jobBegin = job.dateTimeValue("BeginDatePlanning");
			DateTime jobEnd = job.dateTimeValue("EndDatePlanning");

			// Jobs use the same two direction rules as the project, but their new dates are
			// written only in the comparison blocks below.
			if (projectCreator.getBeautifyBeginEndDatesMode() == 1
					|| projectCreator.getBeautifyBeginEndDatesMode() == 3) {
				int jobDaysMoved = 0;
				if (jobBegin != null) {
					jobBegin = getAcceptableDate(jobBegin);
					jobDaysMoved = (int) jobBeginOriginal.daysTill(jobBegin);
				}
				if (jobEnd != null) {
					if (jobDaysMoved > 0)
						jobEnd.add(Calendar.DATE, jobDaysMoved);
					jobEnd = getAcceptableDate(jobEnd);
				}
			} else if (projectCreator.getBeautifyBeginEndDatesMode() == 2
					|| projectCreator.getBeautifyBeginEndDatesMode() == 4) {
				int jobDaysMoved = 0;
				if (jobEnd != null) {
					jobEnd = getAcceptableDate(jobEnd);
					jobDaysMoved = (int) jobEndOriginal.daysTill(jobEnd);
				}
				if (jobBegin != null) {
					if (jobDaysMoved < 0)
						jobBegin.add(Calendar.DATE, jobDaysMoved);
					jobBegin = getAcceptableDate(jobBegin);
				}
			}

			// A job begin that differs from its original is written back, and one change line is
			// reported only in modes 1 and 2; modes 3 and 4 make the change without reporting it.
			if (jobBeginOriginal != null
					&& jobBeginOriginal.compare(jobBegin) != 0) {
				job.setValue("BeginDatePlanning", jobBegin);
				String[] parameters = new String[6];
				parameters[0] = jobUtil.name;
				parameters[1] = projectCreator.getApplication().getCaption(
						"Document", "Job");
				parameters[2] = job.stringValue("Description");
				parameters[3] = job.getCaption("BeginDatePlanning");
				parameters[4] = jobBeginOriginal.getDateString();
				parameters[5] = jobBegin.getDateString();

				if (projectCreator.getBeautifyBeginEndDatesMode() == 1
						|| projectCreator.getBeautifyBeginEndDatesMode() == 2) {
					changed.add(new Value(new LocalizedString(
							"ProjectCreator", "$0 $1 '$2' $3: $4 -> $5",
							parameters).toString(projectCreator
							.getApplication())), (byte) 3);
				}
			}

			if (jobEndOriginal != null
					&& jobEndOriginal.compare(jobEnd) != 0) {
				job.setValue("EndDatePlanning", jobEnd);
				String[] parameters = new String[6];
				parameters[0] = jobUtil.name;
				parameters[1] = projectCreator.getApplication().getCaption(
						"Document", "Job");
				parameters[2] = job.stringValue("Description");
				parameters[3] = job.getCaption("EndDatePlanning");
				parameters[4] = jobEndOriginal.getDateString();
				parameters[5] = jobEnd.getDateString();

				if (projectCreator.getBeautifyBeginEndDatesMode() == 1
						|| projectCreator.getBeautifyBeginEndDatesMode() == 2) {
					changed.add(new Value(new LocalizedString(
							"ProjectCreator", "$0 $1 '$2' $3: $4 -> $5",
							parameters).toString(projectCreator
							.getApplication())), (byte) 3);
				}
			}

			// The project range is widened to cover the job: a project begin treated as later
			// (compare result 1) is replaced by the job begin, and a missing begin is filled.
			// Actions are turned off around the write.
			if (jobBegin != null
					&& (document.dateTimeValue("ProjectBeginDatePlanning") == null || document
							.dateTimeValue("ProjectBeginDatePlanning").compare(
									jobBegin) == 1)) {
				projectCreator.disableActions();
				document.setValue("ProjectBeginDatePlanning", new DateTime(
						jobBegin));
				projectCreator.enableActions();
			}
			if (jobEnd != null
					&& (document.dateTimeValue("ProjectEndDatePlanning") == null || document
							.dateTimeValue("ProjectEndDatePlanning").compare(
									jobEnd) == -1)) {
				projectCreator.disableActions();
				document.setValue("ProjectEndDatePlanning", new DateTime(
						jobEnd));
				projectCreator.enableActions();
			}
		}

		for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
			String projectName = (String) subProjects.elementAt(subProjectID);
			ProjectLet projectUtil = projectCreator.getProject(projectName);
			// The subproject is adjusted first, so its final dates are what can widen this
			// project's range.
			projectUtil.prepareTime(changed);

			Document project = projectUtil.getDocument();
			DateTime projectBegin = project
					.dateTimeValue("ProjectBeginDatePlanning");
			DateTime projectEnd = project
					.dateTimeValue("ProjectEndDatePlanning");

			if (projectBegin != null
					&& (document.dateTimeValue("ProjectBeginDatePlanning") == null || document
							.dateTimeValue("ProjectBeginDatePlanning").compare(
									projectBegin) == 1)) {
				projectCreator.disableActions();
				document.setValue("ProjectBeginDatePlanning", new DateTime(
						projectBegin));
				projectCreator.enableActions();
			}
			if (projectEnd != null
					&& (document.dateTimeValue("ProjectEndDatePlanning") == null || document
							.dateTimeValue("ProjectEndDatePlanning").compare(
									projectEnd) == -1)) {
				projectCreator.disableActions();
				document
						.setValue("ProjectEndDatePlanning", new DateTime(
								projectEnd));
				projectCreator.enableActions();
			}
		}

		DateTime projectBegin = document
				.dateTimeValue("ProjectBeginDatePlanning");
		DateTime projectEnd = document.dateTimeValue("ProjectEndDatePlanning");

		// Compares against the dates read before any adjustment, so one line reports the net
		// effect of snapping and widening together.
		if (projectBeginOriginal != null
				&& projectBeginOriginal.compare(projectBegin) != 0) {
			document.setValue("ProjectBeginDatePlanning", projectBegin);
			String[] parameters = new String[6];
			parameters[0] = name;
			parameters[1] = projectCreator.getApplication().getCaption(
					"Document", "Project");
			parameters[2] = document.stringValue("Description");
			parameters[3] = document.getCaption("ProjectBeginDatePlanning");
			parameters[4] = projectBeginOriginal.getDateString();
			parameters[5] = projectBegin.getDateString();

			if (projectCreator.getBeautifyBeginEndDatesMode() == 1
					|| projectCreator.getBeautifyBeginEndDatesMode() == 2)
				changed.add(new Value(new LocalizedString("ProjectCreator",
						"$0 $1 '$2' $3: $4 -> $5", parameters)
						.toString(projectCreator.getApplication())),
						(byte) 3);
		}

		// Unlike the begin block, this reports the end change without writing it again, since
		// every earlier step has already stored it in the document.
		if (projectEndOriginal != null
				&& projectEndOriginal.compare(projectEnd) != 0) {
			String[] parameters = new String[6];
			parameters[0] = name;
			parameters[1] = projectCreator.getApplication().getCaption(
					"Document", "Project");
			parameters[2] = document.stringValue("Description");
			parameters[3] = document.getCaption("ProjectEndDatePlanning");
			parameters[4] = projectEndOriginal.getDateString();
			parameters[5] = projectEnd.getDateString();

			if (projectCreator.getBeautifyBeginEndDatesMode() == 1
					|| projectCreator.getBeautifyBeginEndDatesMode() == 2)
				changed.add(new Value(new LocalizedString("ProjectCreator",
						"$0 $1 '$2' $3: $4 -> $5", parameters)
						.toString(projectCreator.getApplication())),
						(byte) 3);
		}

		// Each milestone date is moved off full holidays in the current direction; a change is
		// written back and reported in modes 1 and 2.
		for (int milestoneID = 0; milestoneID < milestones.size(); milestoneID++) {
			String milestoneName = (String) milestones.elementAt(milestoneID);
			MilestoneLet milestoneUtil = projectCreator
					.getMilestone(milestoneName);

			DateTime milestoneDate = milestoneUtil.document
					.dateTimeValue("Date");
			DateTime milestoneDateOriginal = milestoneUtil.document
					.dateTimeValue("Date");
			if (milestoneDate != null)
				milestoneDate = getAcceptableDate(milestoneDate);
			if (milestoneDateOriginal != null
					&& milestoneDateOriginal.compare(milestoneDate) != 0) {
				milestoneUtil.document.setValue("Date", milestoneDate);
				milestoneDate = getAcceptableDate(milestoneDate);
				String[] parameters = new String[6];
				parameters[0] = milestoneUtil.name;
				parameters[1] = projectCreator.getApplication().getCaption(
						"Document", "Milestone");
				parameters[2] = milestoneUtil.document
						.stringValue("Description");
				parameters[3] = milestoneUtil.document.getCaption("Date");
				parameters[4] = milestoneDateOriginal.getDateString();
				parameters[5] = milestoneDate.getDateString();

				if (projectCreator.getBeautifyBeginEndDatesMode() == 1
						|| projectCreator.getBeautifyBeginEndDatesMode() == 2)
					changed.add(new Value(new LocalizedString("ProjectCreator",
							"$0 $1 '$2' $3: $4 -> $5", parameters)
							.toString(projectCreator.getApplication())),
							(byte) 3);
			}
		}
	}

	/**
	 * Mode 0 returns the input unchanged. Modes 1 and 3 search forward, and every other mode
	 * searches backward; a null input gives null in those modes. Because the search works on a new
	 * DateTime built from the input, the argument is not modified.
	 */
	private DateTime getAcceptableDate(DateTime originalDate) {
		if (projectCreator.getBeautifyBeginEndDatesMode() == 0)
			return originalDate;
		if (projectCreator.getBeautifyBeginEndDatesMode() == 1
				|| projectCreator.getBeautifyBeginEndDatesMode() == 3) {
			if (originalDate != null) {
				DateTime date = new DateTime(originalDate);
				// step forward while the calendar reports status 2 for the day
				while (projectCreator.getCalendar().isWorkingDay(date) == de.norvovex.calendar.Calendar.FULL_HOLIDAY)
					date.add(Calendar.DATE, 1);
				return date;
			}
		} else {
			if (originalDate != null) {
				DateTime date = new DateTime(originalDate);
				// step backward while the calendar reports status 2 for the day
				while (projectCreator.getCalendar().isWorkingDay(date) == de.norvovex.calendar.Calendar.FULL_HOLIDAY)
					date.add(Calendar.DATE, -1);
				return date;
			}
		}

		return null;
	}

	/**
	 * Runs the document's own validation and turns each invalid field into a message;
	 * ProjectManagers is skipped. Level 2 raises the creator's validity to 2, while level 1 only
	 * lifts it from 0 to 1, so an existing error level is never lowered.
	 */
	public void validate(ItemString message) {
		document.validate();
		DocumentValidity documentValidity = document.getValidity();
		String name = document.stringValue("Description");
		if (documentValidity != null) {
			Enumeration fields = documentValidity.invalidFields();
			if (fields != null) {
				while (fields.hasMoreElements()) {
					String fieldname = (String) fields.nextElement();
					if (fieldname.equals("ProjectManagers"))
						continue;
					byte validityLevel = documentValidity
							.getValidity(fieldname);
					if (validityLevel == 2) {
						message
								.add("Project  : "
										+ projectCreator.getApplication()
												.getCaption("Error", "Error")
										+ ": "
										+ projectCreator.getApplication()
												.getCaption("Document",
														fieldname) + " "
										+ projectCreator.getApplication()
												.getCaption("ProjectCreator",
														"at project") + " "
										+ name);
						projectCreator.setValidity((byte) 2);
					}
					if (validityLevel == 1) {
						message
								.add("Project  : "
										+ projectCreator.getApplication()
												.getCaption("Error", "Warning")
										+ " "
										+ projectCreator.getApplication()
												.getCaption("Document",
														fieldname) + " "
										+ projectCreator.getApplication()
												.getCaption("ProjectCreator",
														"at project") + " "
										+ name);
						if (projectCreator._getValidity() == 0)
							projectCreator.setValidity((byte) 1);
					}
				}
			}
		}
	}

	/**
	 * Finds the earliest begin and the latest end over all subprojects and then all jobs, and
	 * warns where the project's own dates differ from them; compare results 1 and -1 are read as
	 * later and earlier.
	 */
	public void validateTimes(ItemString message) {
		DateTime lastEnd = null;
		DateTime firstStart = null;

		for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
			String projectName = (String) subProjects.elementAt(subProjectID);
			ProjectLet projectUtil = projectCreator.getProject(projectName);
			Document subProject = projectUtil.getDocument();
			DateTime subEnd = subProject.dateTimeValue("ProjectEndDatePlanning");
			DateTime subStart = subProject.dateTimeValue("ProjectBeginDatePlanning");

			// While lastEnd is still null it takes the next value even if that is null too, so the
			// first non-null end found becomes the starting point.
			if (lastEnd == null || (subEnd != null && subEnd.compare(lastEnd) == 1))
				lastEnd = subEnd;
			if (firstStart == null || (subStart != null && subStart.compare(firstStart) == -1))
				firstStart = subStart;
		}

		for (int jobID = 0; jobID < jobs.size(); jobID++) {
			String jobName = (String) jobs.elementAt(jobID);
			JobLet jobUtil = projectCreator.getJob(jobName);
			Document job = jobUtil.getDocument();
			DateTime jobBegin = job.dateTimeValue("BeginDatePlanning");
			DateTime jobEnd = job.dateTimeValue("EndDatePlanning");

			if (lastEnd == null || (jobEnd != null && jobEnd.compare(lastEnd) == 1))
				lastEnd = jobEnd;
			if (firstStart == null || (jobBegin != null && jobBegin.compare(firstStart) == -1))
				firstStart = jobBegin;
		}

		DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
		DateTime start = document.dateTimeValue("ProjectBeginDatePlanning");
		String name = document.stringValue("Description");
		// A warning is added only when both dates exist; it lifts validity from 0 to 1 and never
		// lowers a higher level.
		if (end != null && lastEnd != null && end.compare(lastEnd) != 0) {
			message
					.add(projectCreator.getApplication().getCaption("Error", "Warning")
							+ " "
							+ document.getCaption(document.getIndex("ProjectEndDatePlanning"))
							+ " "
							+ projectCreator.getApplication().getCaption("ProjectCreator", "at project")
							+ " "
							+ name
							+ " "
							+ projectCreator.getApplication().getCaption("ProjectCreator", "is")
							+ " "
							+ end.getDateString()
							+ " "
							+ projectCreator.getApplication().getCaption("ProjectCreator", "but project ends on")
							+ " " + lastEnd.getDateString());
			if (projectCreator._getValidity() == 0)
				projectCreator.setValidity((byte) 1);
		}
		if (start != null && firstStart != null && start.compare(firstStart) != 0) {
			message
					.add(projectCreator.getApplication().getCaption("Error", "Warning")
							+ " "
							+ document.getCaption(document.getIndex("ProjectBeginDatePlanning"))
							+ " "
							+ projectCreator.getApplication().getCaption("ProjectCreator", "at project")
							+ " "
							+ name
							+ " "
							+ projectCreator.getApplication().getCaption("ProjectCreator", "is")
							+ " "
							+ start.getDateString()
							+ " "
							+ projectCreator.getApplication().getCaption("ProjectCreator", "but project begins on")
							+ " " + firstStart.getDateString());
			if (projectCreator._getValidity() == 0)
				projectCreator.setValidity((byte) 1);
		}
	}

	/**
	 * Saves this project before its children so that they can link to a stored document, then
	 * prepares subprojects, jobs, milestones and budgets, and saves again after the Subprojects
	 * collection and team have changed. Nothing is saved when the project is empty and empty
	 * projects are not wanted.
	 */
	protected void prepareSave() throws Exception {
		if (savePrepared)
			return;

		// Emptiness must be known before the flag is set, because the save decision just below
		// depends on it.
		checkEmpty();

		savePrepared = true;
		if (projectCreator.getCreateEmptyProjects() || !isEmpty) {
			if (getParent() != null) {
				DocumentLink parentLink = new DocumentLink(getParentObject()
						.getDocument());
				projectCreator.disableActions();
				// The number is read before the parent link is set and written back afterwards
				// when numbers are imported, so the imported number is kept.
				String projectNumber = document.stringValue("Number");
				document.setValue("ParentProject", parentLink);
				if (projectCreator.getImportNumbers())
					document.setValue("Number", projectNumber);
				projectCreator.enableActions();
			}

			projectCreator.disableActions();
			try {
			// Only child projects are autonumbered; the finally block turns actions back on even
			// if saving fails.
			if (getParent() != null)
				projectCreator.autonumbers(document);

			Project projectUtil = new Project(document);
			projectUtil.generateAccessGroups(null, document
					.documentLinkValue("ParentProject"), false);

			document.save(true);
			} finally {
				projectCreator.enableActions();
			}

			// A subproject failure is logged and rethrown, which stops this save; only non-empty
			// subprojects, or all of them when empty projects are wanted, are linked into
			// Subprojects.
			for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
				try {
					ProjectLet subProjectUtil = projectCreator
							.getProject((String) subProjects
									.elementAt(subProjectID));
					subProjectUtil.prepareSave();

					if (subProjectUtil.isEmpty == false
							|| projectCreator.getCreateEmptyProjects()) {
						projectCreator.disableActions();
						document
								.collectionValue("Subprojects")
								.add(
										new Value(
												new DocumentLink(
														subProjectUtil
																.getDocument())));
						projectCreator.enableActions();
					}
				} catch (Exception ex) {
					projectCreator.getApplication().log(ex);
					throw ex;
				}
			}

			// Unlike the other child kinds, a failing job is only logged, and the loop continues
			// with the next job.
			for (int jobID = 0; jobID < jobs.size(); jobID++) {
				try {
					JobLet jobUtil = projectCreator.getJob((String) jobs
							.elementAt(jobID));
					jobUtil.prepareSave();
				} catch (Exception ex) {
					projectCreator.getApplication().log(ex);
				}
			}

			// This project's team members are added to the parent's team collection.
			if (getParent() != null) {
				Collection team = document.collectionValue("ProjectTeam");
				Collection parentTeam = getParentObject().document
						.collectionValue("ProjectTeam");
				parentTeam.add(team, false, (byte) 1);
			}

			for (int milestoneID = 0; milestoneID < milestones.size(); milestoneID++) {
				try {
					MilestoneLet milestoneUtil = projectCreator
							.getMilestone((String) milestones
									.elementAt(milestoneID));
					milestoneUtil.prepareSave();
				} catch (Exception ex) {
					projectCreator.getApplication().log(ex);
					throw ex;
				}
			}

			for (int budgetID = 0; budgetID < budgets.size(); budgetID++) {
				try {
					BudgetLet budgetUtil = projectCreator
							.getBudget((String) budgets.elementAt(budgetID));
					budgetUtil.prepareSave();
				} catch (Exception ex) {
					projectCreator.getApplication().log(ex);
					throw ex;
				}
			}

			projectCreator.disableActions();
			try {
				if (getParent() != null)
					projectCreator.autonumbers(document);
				document.save(true);
			} finally {
				projectCreator.enableActions();
			}

			// Values are copied by position, so the staged document and the saved one must list
			// their fields in the same order; the field named "Document" is left as it is.
			if (additionalInformation != null) {
				Document additionalInformation = document
						.getAdditionalInformation(true);
				for (int i = 0; i < additionalInformation.size(); i++) {
					if (!additionalInformation.getName(i).equals("Document")) {
						additionalInformation.setValue(i,
								this.additionalInformation.getValue(i));
					}
				}
				projectCreator.disableActions();
				additionalInformation.save(true);
				projectCreator.enableActions();
			}
		}
	}

	/**
	 * Saves the parent chain first, through the parent's own save, then this project and its
	 * manager and team groups. Calls before prepareSave, or after a successful save, do nothing.
	 */
	public void save() throws Exception {
		if (saved)
			return;
		if (!savePrepared)
			return;

		if (getParent() != null)
			getParentObject().save();

		if (projectCreator.getCreateEmptyProjects() || !isEmpty) {
			projectCreator.disableActions();
			document.save(true);
			assureGroups();
			projectCreator.enableActions();
		}

		saved = true;
	}

	/**
	 * Makes sure the manager and team groups whose names the project document yields exist in the
	 * datastore.
	 */
	protected void assureGroups() throws DatastoreException {
		String managerGroupName = getProjectManagerGroupName();
		String teamGroupName = getProjectTeamGroupName();
		projectCreator.getProjectile().assureGroup(managerGroupName);
		projectCreator.getProjectile().assureGroup(teamGroupName);
	}

	protected String getProjectManagerGroupName() {
		return new Project(document).getProjectManagerGroupName();
	}

	protected String getProjectTeamGroupName() {
		return new Project(document).getProjectTeamGroupName();
	}

	/**
	 * Deletes the stored document only when its state is not 0; any failure is logged, and actions
	 * are turned back on in either case.
	 */
	public void delete() {
		projectCreator.disableActions();
		try {
			if (document.getState() != 0)
				document.delete(false, true);
		} catch (Exception ex) {
			projectCreator.getApplication().log(ex);
		}
		projectCreator.enableActions();
	}

	/**
	 * Memoized: a project is non-empty if any of its jobs has documents or any subproject is
	 * non-empty, checked recursively, and the first hit ends the search.
	 */
	protected void checkEmpty() {
		if (isCheckedEmpty)
			return;
		isCheckedEmpty = true;
		if (hasJobs()) {
			// cannot be empty
			isEmpty = false;
			return;
		}

		for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
			String projectName = (String) subProjects.elementAt(subProjectID);
			ProjectLet projectUtil = projectCreator.getProject(projectName);
			projectUtil.checkEmpty();
			if (!projectUtil.isEmpty) {
				// one of my subprojects is not empty
				isEmpty = false;
				return;
			}
		}

		isEmpty = true;
	}

	protected boolean hasJobs() {
		for (int jobID = 0; jobID < jobs.size(); jobID++) {
			String jobName = (String) jobs.elementAt(jobID);
			JobLet job = projectCreator.getJob(jobName);
			// A job counts only when it holds at least one document, so a job entry with none
			// leaves the project empty.
			if (job.getDocumentCount() > 0) {
				return true;
			}
		}

		return false;
	}

	/** Remove the BobLet */
	public void remove(BobLet child) {
		// Dispatches on the child's runtime type; a child of any other type is ignored.
		if (child instanceof JobLet)
			removeJob(child.getName());
		else if (child instanceof BudgetLet)
			removeBudget(child.getName());
		else if (child instanceof MilestoneLet)
			removeMilestone(child.getName());
		else if (child instanceof ProjectLet)
			removeSubProject(child.getName());
	}

	/** Add the BobLet */
	public void add(BobLet child) {
		// Names already present are not added twice, because each add method checks the vector
		// first.
		if (child instanceof JobLet)
			addJob(child.getName());
		else if (child instanceof BudgetLet)
			addBudget(child.getName());
		else if (child instanceof MilestoneLet)
			addMilestone(child.getName());
		else if (child instanceof ProjectLet)
			addSubProject(child.getName());
	}

	public String getDocumentType() {
		return "Project";
	}
	
	public String debug() {
		return debug( 0 );
	}	

	/**
	 * Each level of nesting adds one leading dot: the root line has none, its jobs get one, and a
	 * subproject's own jobs get two.
	 */
	private String debug( int level ) {
		StringBuffer result = new StringBuffer();
		result.append( StringUtils.repeat( ".", level ) + super.debug() + "\n" );
		
		for( int i=0; i<jobs.size(); i++ ) {
			BobLet bobLet = projectCreator.getJob((String)jobs.get(i));
			result.append( StringUtils.repeat( ".", level+1 ) + bobLet.debug() + "\n" );
		}
		
		for( int i=0; i<subProjects.size(); i++ ) {
			ProjectLet projectLet = projectCreator.getProject( (String)subProjects.get( i ) );
			result.append( projectLet.debug( level+1 ) + "\n" );
		}
		
		return result.toString();
	}
}
