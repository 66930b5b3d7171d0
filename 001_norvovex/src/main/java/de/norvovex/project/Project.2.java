package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class Project extends BusinessObjectImpl {
    protected Document document;

	/**
	 * One rule to remember:
	 * This method does not set the PlanTimeEnd
	 * of the given job. The setting must be done
	 * by the calling method
	 */

	private static void backwardCalculateInternalJob(Document job, CollectionDocument projectTimings,
		Hashtable calculatedTimes, DateTime latestEnd, Hashtable allJobs, HashSet stackTrace, boolean includeEmployeeData, boolean calculateProcessGroup) throws CircleException, DatastoreException, AccessException, ApplicationException {

		// Computes a [begin, end] pair for the job and stores it in calculatedTimes under the
		// job's link. Dependencies are resolved first and push the end and begin earlier, never
		// later than latestEnd. Each job is calculated once; later calls return at once.
		Application application = job.getApplication();

		DocumentLink jobLink = new DocumentLink(job);

		Query q = null;

		CollectionDocument jobGroup = null;
		// Wenn der Job in Process-Group von anderen Jobs da ist
		// und derjenige derjenige ist, der noch nicht berechnet wurde
		// dann alle anderen Jobs fuer die Process-Group gleich mit berechnen
		// und der Rest entfaellt fuer diesen Job
		if (stackTrace.contains(jobLink)) {
			// stackTrace holds the links on the current dependency path. Meeting one again means
			// the dependencies form a cycle.
			throw new CircleException(application.getCaption("Error", "Circular reference!") + " " + job.getDisplayName());
		} else if (calculatedTimes.get(jobLink) != null) { // does not need to be calculated twice
			return;
		} else if ((!calculateProcessGroup) && (job.hasValue("ProcessGroup")) && (job.booleanValue("ProcessGroup"))) { // Work on a process group

			// Load Process Group
			q = new Query();
			q.setAccessControl(false);
			q.setType("Job");
			q.add(Query.exp("ProcessNumber", "=", job.getValue("ProcessNumber")));
			jobGroup = application.perform(q);

			// Execute calculation once for every single Job in the Job Group
			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {
				// Members are calculated with calculateProcessGroup true so they are not
				// regrouped. The query also returns this job, so its own entry gets written too.
				backwardCalculateInternalJob(jobGroup.getDocument(i), projectTimings, calculatedTimes, latestEnd, allJobs, stackTrace, includeEmployeeData, true);
			}

			// Find best values to put into group
			DateTime[] group = new DateTime[2];

			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {

				// Every member has an entry here, because it was either just calculated or had
				// been calculated before.
				DateTime[] jobData = (DateTime[])(calculatedTimes.get(jobGroup.getDocumentLink(i)));

				if ((group[0] == null) || (jobData[0].compare(group[0]) < 0))
					group[0] = new DateTime(jobData[0]);

				if ((group[1] == null) || (jobData[1].compare(group[1]) > 0))
					group[1] = new DateTime(jobData[1]);

			}

			// Overwrite values with new ones
			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {

				// Every member gets the group's earliest begin and latest end as fresh copies. For
				// example, members spanning 3-5 and 4-9 both become 3-9.
				DateTime[] jobData = new DateTime[2];
				jobData[0] = new DateTime(group[0]);
				jobData[1] = new DateTime(group[1]);
				calculatedTimes.put(jobGroup.getDocumentLink(i), jobData);

			}

			return;

		}


		//******************************************************
		// The following code works only for simple jobs
		//******************************************************

		DateTime actualBegin = null;

		// Add current start date, if any booking was done

		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("TimeTracking");
		q.add(Query.exp("Job", "=", job.getValue("Job")));
		Sorting sorting = new Sorting(application);
		sorting.sort("Date", true);
		q.setSorting(sorting);
		CollectionDocument timeTrackingsOfJob = application.performQuery(q);
		if (timeTrackingsOfJob.getDocumentCount() > 0) {
			// Bookings are sorted by Date, and the first one is taken as the day work actually
			// began.
			actualBegin = timeTrackingsOfJob.getDocument(0).dateTimeValue("Date");
		}

		// Add current end date, if job is marked as closed

		if (job.dateTimeValue("Closed") != null) {

			// A closed job is fixed to first booking and close date, and its dependencies are not
			// evaluated.
			DateTime actualEnd = job.dateTimeValue("Closed");

			DateTime[] times = new DateTime[2];
			times[0] = new DateTime(actualBegin);
			times[1] = new DateTime(actualEnd);
			calculatedTimes.put(jobLink, times);

			return;
		}


		// Now perform planning on the given job

		// Building a query
		Query dependenceQuery = new Query();
		dependenceQuery.add(Query.exp("JobA", "=", new Value(jobLink)));

		// All dependencies for the given job
		CollectionDocument dependencies = projectTimings.filterDocuments(dependenceQuery);

		// Calculate all dependencies first and use the stack trace
		// to get an error when trying to run in circles

		for (int i = 0; i < dependencies.getDocumentCount(); i++) {

			// Each dependency gets its own copy of the path. That way a job reached twice through
			// different branches, like a diamond, is not taken for a cycle.
			HashSet subStackTrace = (HashSet)(stackTrace.clone());
			subStackTrace.add(jobLink);

			backwardCalculateInternalJob((Document)(allJobs.get(dependencies.getDocument(i).documentLinkValue("JobB"))), projectTimings, calculatedTimes, latestEnd, allJobs, subStackTrace, includeEmployeeData, false);
		}

		// Dependencies are calculated now.
		// Take latest end date to start from
		DateTime latestBeginLocal = new DateTime(latestEnd);
		DateTime latestEndLocal = new DateTime(latestEnd);

		for (int i = 0; i < dependencies.getDocumentCount(); i++) {

			Document projectTiming = dependencies.getDocument(i);

			DocumentLink dependenceLink = projectTiming.documentLinkValue("JobB");
			String type = projectTiming.stringValue("ProjectOrder");
			DateTime[] dependenceTimes = (DateTime[])(calculatedTimes.get(dependenceLink));

			if (type.equals("StartStart")) {

				DateTime dependenceStart = dependenceTimes[0];

				// passTime with calculateBackwards true moves MinTime counted days earlier,
				// skipping days beyond DaysPerWeek.
				dependenceStart = Project.passTime(dependenceStart, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestBeginLocal.compare(dependenceStart) > 0) // depB before latestBegin
					latestBeginLocal = dependenceStart;

			} else if (type.equals("StartEnd")) {

				DateTime dependenceEnd = dependenceTimes[1];

				dependenceEnd = Project.passTime(dependenceEnd, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestBeginLocal.compare(dependenceEnd) > 0) // depB before latestBegin
					latestBeginLocal = dependenceEnd;

			} else if (type.equals("EndStart")) {

				DateTime dependenceStart = dependenceTimes[0];

				dependenceStart = Project.passTime(dependenceStart, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				// One more day back, so this job ends the day before the dependent job's shifted
				// start.
				dependenceStart.add(java.util.Calendar.DAY_OF_YEAR, -1);

				if (latestEndLocal.compare(dependenceStart) > 0) // depB before latestEnd
					latestEndLocal = dependenceStart;

			} else if (type.equals("EndEnd")) {

				DateTime dependenceEnd = dependenceTimes[1];

				dependenceEnd = Project.passTime(dependenceEnd, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestEndLocal.compare(dependenceEnd) > 0) // depB before latestEnd
					latestEndLocal = dependenceEnd;

			}
		}

		// Now we have the end of the task, we can go backwards and sum up the workTime

		// First check the vacation of the requested employee

		CollectionDocument jobs = null;

		// create a hashtable for all vacations
		Map vacations = new HashMap();

		Employee employee = new Employee(application.getDocument(job.documentLinkValue("Employee")));


		// Include vacations and other jobs of the employee
		if (includeEmployeeData) {

			// Working Time
			q = new Query();
			q.setDocumentType("WorkingTime");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));

			// Presence of Holyday
			q.add(Query.exp("Presence", "=", new Value("Holyday")));

			// Date before or equal the estimated end date
			q.add(Query.exp("Date", "<=", new Value(latestEndLocal)));

			// Query for employee
			q.add(Query.exp("Employee", "=", job.getValue("Employee")));

			CollectionDocument holidays = application.performQuery(q);

			for (int i = 0; i < holidays.getDocumentCount(); i++) {

				Document holiday = holidays.getDocument(i);

				if (!(vacations.containsKey(holiday)))
					vacations.put(holiday.dateValue("Date"), (Document)(holiday));

			}

			// Get all relevant jobs of same employee

			q = new Query();
			q.setDocumentType("Job");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));

			q.add(Query.exp("Employee", "=", new Value(job.documentLinkValue("Employee"))));

			CollectionDocument allJobsForEmployee = application.performQuery(q);

			// Merge already calculated and other jobs of same employee
			// to see, how much would be free for this task

			jobs = new CollectionDocumentImpl(application, "");

			for (int i = 0; i < allJobsForEmployee.getDocumentCount(); i++) {

				DocumentLink link = allJobsForEmployee.getDocumentLink(i);

				// An employee job that is part of this planning run counts only once it has been
				// calculated. Jobs outside the run always count, using their planned dates.
				if (allJobs.get(link) != null) {
					if (calculatedTimes.get(link) != null)
						jobs.addDocumentLink(link);
				} else
					jobs.addDocumentLink(link);

			}

		}


		// What calendar for what employee?
		Calendar calendar = employee.getCalendar();


		// This Hashtable holds for every job the factor of how much
		// it would take off a working day.
		// A job that would fill the whole working day
		// would be loaded with a factor of 1.0 on this day
		// A job that would fill only half of the working day,
		// would have a factor of 0.5

		Hashtable jobTimePerDay = new Hashtable(); // Key: DocumentLink, Value: Double


		if (jobs != null) {

			for (int i = 0; i < jobs.getDocumentCount(); i++) {

				Document localJob = jobs.getDocument(i);

				if (calculatedTimes.get(new DocumentLink(localJob)) != null) {
					DateTime[] times = (DateTime[])(calculatedTimes.get(new DocumentLink(localJob)));
					DateTime start = new DateTime(times[0]);
					DateTime end = new DateTime(times[1]);
					// The end is moved one day on so that the last day falls inside the range
					// given to getWorkingDays. For example, 16 estimated hours over 4 working days
					// of 8 hours gives a factor of 16 / 32 = 0.5.
					end.add(java.util.Calendar.DAY_OF_YEAR, 1);
					double maxTime = 0;

					// here: work times for single employee
					maxTime = calendar.getWorkingDays(start, end) * calendar.getWorkingHoursDay();

					jobTimePerDay.put(new DocumentLink(localJob), (new Double(localJob.doubleValue("EstimatedTime") / maxTime)));
				} else {
					DateTime start = localJob.dateTimeValue("BeginDatePlanning");
					DateTime end = localJob.dateTimeValue("EndDatePlanning");
					end.add(java.util.Calendar.DAY_OF_YEAR, 1);
					double maxTime = 0;

					// Work Time Settings for one employee
					maxTime = calendar.getWorkingDays(start, end) * calendar.getWorkingHoursDay();

					jobTimePerDay.put(new DocumentLink(localJob), (new Double(localJob.doubleValue("EstimatedTime") / maxTime)));
				}


			}

		}

		DateTime calculatedBegin = new DateTime(latestEndLocal);

		// Calculate backwards from EndDate

		double timeToPerform = job.doubleValue("EstimatedTime");

		// Counts back from latestEndLocal day by day until the estimate is used up. For example,
		// 20 hours at 8 per day gives 12, then 4, then -4, so the begin is two days before the
		// end.
		while (timeToPerform > 0) {

			if (includeEmployeeData) {
				double time = getTimeOnDay(calculatedBegin, vacations, jobs, employee, jobTimePerDay, calculatedTimes, job, false);

				timeToPerform -= time;
			} else {
				Calendar employeeCalendar = employee.getCalendar();

				// Without employee data, only work days that are not holidays count, each as a
				// full working day.
				if (employeeCalendar.isWorkDay(calculatedBegin) && (employeeCalendar.isHoliday(calculatedBegin) == 0))
					timeToPerform -= employeeCalendar.getWorkingHoursDay();
			}

			// As long as there is still task to do
			// Substract a day
			if (timeToPerform > 0)
				calculatedBegin.add(java.util.Calendar.DAY_OF_YEAR, -1);
		}

		// Set New Start, if it is earlier than the start date
		// found by backward calculation

		if (calculatedBegin.compare(latestBeginLocal) < 0)
			latestBeginLocal = calculatedBegin;

		// never plan before actual start date
		if (actualBegin != null) {
			// A booked actual begin always wins, even over an earlier calculated begin.
			latestBeginLocal = actualBegin;
		}

		// Copies are stored so that later date arithmetic on local values does not change the
		// stored times.
		DateTime[] times = new DateTime[2];
		times[0] = new DateTime(latestBeginLocal);
		times[1] = new DateTime(latestEndLocal);
		calculatedTimes.put(jobLink, times);


	}

	/**
	 * Pass a certain amount of time through a week,
	 * if the job on the given date only works on
	 * <code>daysPerWeek</code> Days
	 * This is neccessary, if the end of any job
	 * arrices in a weekend. Then it can be moved on
	 * the next Working day
	 */

	public static DateTime passTime(DateTime startDay, Value dayAmount, Value daysPerWeek, boolean calculateBackwards, boolean includeEmployeeData) {

		// A missing or null amount returns an unchanged copy; zero or a negative amount does the
		// same.
		if ((dayAmount == null) || (dayAmount.isNull()))
			return new DateTime(startDay);

		int days = dayAmount.intValue();

		int weeklyLimit = 7;

		// A limit of 7, or any value outside 1 to 6, matches no case, so every day counts.
		if ((daysPerWeek == null) || (daysPerWeek.isNull()))
			weeklyLimit = 7;
		else
			weeklyLimit = daysPerWeek.intValue();

		DateTime day = new DateTime(startDay);

		int daysPassed = 0;
		int weekDay;

		while (daysPassed < days) {

			//Day of Week
			weekDay = day.get(java.util.Calendar.DAY_OF_WEEK);

			// The cases fall through on purpose: limit 1 skips Tuesday to Sunday, and limit 5
			// skips only Saturday and Sunday. A skipped day moves the date without counting. For
			// example, with limit 5, going forwards 2 days from Friday: Saturday counts 1,
			// Saturday jumps to Monday, and Tuesday counts 2.
			boolean addDay = true;

			// Always Construct from 7 Days, then cut it down
			switch (weeklyLimit) {

				case 1: // nur Montag
					if (weekDay == java.util.Calendar.TUESDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 6); // move from tuesday to next monday

						addDay = false;

						break;

					}

				case 2: // nur Montag, Dienstag
					if (weekDay == java.util.Calendar.WEDNESDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 5); // move from wednesday to next monday
						addDay = false;

						break;
					}

				case 3: // nur Montag, Dienstag, Mittwoch
					if (weekDay == java.util.Calendar.THURSDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 4); // move from thursday to next monday
						addDay = false;

						break;
					}

				case 4: // nur Montag, Dienstag, Mittwoch, Donnerstag
					if (weekDay == java.util.Calendar.FRIDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 3); // move from friday to next monday
						addDay = false;

						break;
					}

				case 5: // nur Montag, Dienstag, Mittwoch, Donnerstag, Freitag
					if (weekDay == java.util.Calendar.SATURDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 2); // move from saturday to next monday
						addDay = false;

						break;
					}

				case 6: // nur Montag, Dienstag, Mittwoch, Donnerstag, Freitag, Samstag
					if (weekDay == java.util.Calendar.SUNDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 1); // move from sunday to next monday
						addDay = false;

						break;
					}

			}

			if (addDay) {
				if (calculateBackwards) // not forwards, but backwards
					day.add(java.util.Calendar.DAY_OF_WEEK, -1);
				else
					day.add(java.util.Calendar.DAY_OF_WEEK, 1);

				daysPassed++;
			}

		}

		return new DateTime(day);

	}

		/**
		 * Hours the employee has free on the day: base working time minus vacation duration, minus
		 * a share for each other job running that day.
		 */
		private static double getTimeOnDay(DateTime day, Map vacations, CollectionDocument jobs, Employee employee, Hashtable jobTimePerDay, Hashtable alreadyCalculatedJobs, Document jobDocument, boolean checkForward) throws DatastoreException, ApplicationException {

		// Holiday?
		if (employee.getCalendar().isWorkingDay(day) == 2) {
			return 0;
		}

		// Get basic worktime
		double time = employee.getEstimatedWorkingTime(day);
		double workTimeOnDay = time;

		// Get vacation, 0 when no Vacation for this employee on the given day
		if (time > 0) {

			Document holiday = (Document)(vacations.get(day));
			if (holiday != null) {
				time -= holiday.doubleValue("Duration");

			}
		}

		if (time < 0)
			time = 0;

		// Now try to find out if there are any jobs on this day

		if (workTimeOnDay != 0) {

			for (int i = 0; i < jobs.getDocumentCount(); i++) {

				Document job = jobs.getDocument(i);

				DateTime start = job.dateTimeValue("BeginDatePlanning");
				DateTime end = job.dateTimeValue("EndDatePlanning");

				// Times from this calculation run take precedence over a job's stored planning
				// dates.
				if (alreadyCalculatedJobs.get(new DocumentLink(job)) != null) {

					DateTime[] times = (DateTime[])(alreadyCalculatedJobs.get(new DocumentLink(job)));
					start = new DateTime(times[0]);
					end = new DateTime(times[1]);

				}

				if ((day.compare(start) >= 0) && (day.compare(end) <= 0)) {

					// Each overlapping job takes its factor times the full working time. For
					// example, an 8-hour day with one job at 0.5 leaves 4 hours.
					time -= workTimeOnDay * ((Double)(jobTimePerDay.get(new DocumentLink(job)))).doubleValue();

				}
			}

		}

		return time;


	}

	/**
	 * Recomputes the invoice and offer totals of the project. It then recurses up through every
	 * parent, so each ancestor is refreshed in turn.
	 */
	public static void updateAssessmentData(DocumentLink projectLink, Application application) throws DatastoreException, ApplicationException {

		projectLink.setAccessControl(false);

		try {

			Document project = application.getDocument(projectLink);
			Project projectUtil = new Project(project);

			boolean save = false;

			///////////////////////////////////////////////////////////////////////////////
			// Invoices

			if ((project.hasValue("CurrentInvoiceAmountBrutto")) || (project.hasValue("CurrentInvoiceAmountNetto"))) {

				Vector invoices = new Vector();
				// Only invoices with status Billed are summed.
				invoices.addElement(new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));

				CollectionDocument allInvoices = projectUtil.getActualOfType(true, false, "InvoiceHeader", new Vector(), invoices);

				double currentInvoiceBrutto = 0;
				double currentInvoiceNetto = 0;

				for (int i = 0; i < allInvoices.getDocumentCount(); i++) {

					Document invoiceHeader = allInvoices.getDocument(i);

					currentInvoiceBrutto += invoiceHeader.doubleValue("InvoiceTotal");
					currentInvoiceNetto += invoiceHeader.doubleValue("InvoiceAmount");

					///////////////////////////////////////////////////////////////////////////////
					// Gutschriften

					if (invoiceHeader.hasValue("CreditNotes")) {

						double vatAmount = InvoiceHeader.getVatAmount(invoiceHeader);

						Collection creditNotes = invoiceHeader.collectionValue("CreditNotes");

						for (int creditIndex = 0; creditIndex < creditNotes.size(); creditIndex++) {

							DocumentLink link = creditNotes.get(creditIndex).documentLinkValue();
							link.setAccessControl(false);
							Document creditNoteDoc = null;

							try {

								creditNoteDoc = application.getDocument(link);

							} catch (DataNotFoundException ex) {

								// A credit note that is missing or not accessible is logged and
								// left out of the totals.
								application.log(ex);

							} catch (AccessException ex) {

								application.log(ex);

							}

							if (creditNoteDoc != null) {

								double creditNetto = 0;
								double creditBrutto = 0;

								if (!(creditNoteDoc.getValue("Amount").isNull())) {

									creditBrutto = creditNoteDoc.doubleValue("Amount");
									// The credit amount is gross, and net is derived using the
									// invoice VAT rate. For example, 119 at 19 gives 119 / 1.19 =
									// 100.
									creditNetto = creditBrutto / ((100 + vatAmount) / 100);
									currentInvoiceBrutto -= creditBrutto;
									currentInvoiceNetto -= creditNetto;

								}

							}

						}

					}


				}

				// A field is only written if the project already has a value in it.
				if (project.hasValue("CurrentInvoiceAmountBrutto"))
					project.setValue("CurrentInvoiceAmountBrutto", currentInvoiceBrutto);

				if (project.hasValue("CurrentInvoiceAmountNetto"))
					project.setValue("CurrentInvoiceAmountNetto", currentInvoiceNetto);

				// Any invoice field that is present forces a save, even when the totals did not
				// change.
				save = true;
			}


			///////////////////////////////////////////////////////////////////////////////
			// Offers (they are not in sub-projects)

			if ((project.hasValue("CurrentOfferAmountBrutto")) || (project.hasValue("CurrentOfferAmountNetto"))) {

				Query q = new Query();
				q.setAccessControl(false);
				q.setType("OfferHeader");
				q.add(Query.exp("OfferStatus", "=", new Value("Offer Included")));
				// Only offers linked directly to this project are counted, not those of
				// sub-projects.
				q.add(Query.exp("Project", "=", new Value(projectLink)));

				CollectionDocument allOffers = application.perform(q);

				double currentOfferBrutto = 0;
				double currentOfferNetto = 0;

				for (int i = 0; i < allOffers.getDocumentCount(); i++) {

					Document offerHeader = allOffers.getDocument(i);

					currentOfferBrutto += offerHeader.doubleValue("OfferTotal");
					currentOfferNetto += offerHeader.doubleValue("Amount");

				}

				if (project.hasValue("CurrentOfferAmountBrutto"))
					project.setValue("CurrentOfferAmountBrutto", currentOfferBrutto);

				if (project.hasValue("CurrentOfferAmountNetto"))
					project.setValue("CurrentOfferAmountNetto", currentOfferNetto);

				save = true;

			}

			// Save, if needed
			if (save) {
				project.save(true);
			}

			// Update parent project
			Document parentProject = projectUtil.getParent(false);

			// An AccessException on any level ends the walk up the parents silently.
			if (parentProject != null)
				updateAssessmentData(new DocumentLink(parentProject), application);

		} catch (AccessException ex) {

			//Der Anwender hat zu diesem Projekt keinen Zugriff, er bekommt somit
			//keine Breitstellung der Daten und untergeordneten Projekten

		}

	}


	private static CollectionDocument loadTimings(Document topProject) {

		Application application = topProject.getApplication();
		Projectile projectile = (Projectile)(application.getData("Projectile"));

		// Load timings from everywhere in the project
		CollectionDocument projectTimings = new CollectionDocumentImpl(application);

		// Collect all jobs of the project to load their timings in packages
		CollectionDocument jobs = new Project(topProject).getJobs(true, false);
		Vector jobVector = new Vector();

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			jobVector.addElement(jobs.getDocumentLink(i));
		}

		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));

		// Loads the ProjectTiming rows whose JobA is one of the project's jobs, queried in
		// packages of job links.
		projectTimings = projectile.bulkLoad(q, projectile.getQueryPackages("JobA", "=", jobVector));

		return projectTimings;

	}

	public Project(Document document) {
		super(document);
		this.document = document;
	}

}
