package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EmployeeModel;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Document based {@link Employee} implementation.
 */
public class EmployeeDocument extends EmployeeModel implements DocumentBasedEntity {
	
	/**
	 * Document.
	 */
	private Document document;
	
	/**
	 * Application object.
	 */
	private Application application;

	/**
	 * Datastore.
	 */
	private Datastore datastore;
	
	/**
	 * Constructor.
	 * @param datastore - used datastore.
	 */
	public EmployeeDocument(Datastore datastore) {
		// This constructor leaves document null. Only find works on such an instance, since it
		// reads just the datastore and application fields. Every other member reads the wrapped
		// document.
		this.datastore = datastore;
                this.application = datastore.getApplication();
	}

	/**
	 * Constructor.
	 * @param document - document to wrap
	 */
	public EmployeeDocument(Document document) {
		this.document = document;
                this.application = document.getApplication();
                this.datastore = document.getDatastore();
	}

	/**
	 * Get ID of entity.
	 * @return ID of entity.
	 */
	public String getId() {
		// The ID is stored in the "Employee" field. This is the same name used as the link key in
		// find and in every query on this employee.
		return document.stringValue("Employee");
	}	

	/**
	 * Set ID of entity.
	 * @param id - ID to set.
	 */
	public void setId(String id) {
		document.setValue("Employee", id);
	}

	/**
	 * Get caption.
	 * @return caption.
	 */
	public String getCaption(boolean includeType) {
		return document.getDisplayName(includeType);
	}

	/**
	 * Find entity.
	 * @param id - ID of entity
	 * @return entity or null.
	 */
	public Entity find(String id) {
		// The lookup is made with access control turned off. A denied read or an unknown ID both
		// give null instead of an exception.
		DocumentLink link = new DocumentLink(datastore.getName(), "Employee",
			Value.create(id));
		link.setAccessControl(false);
		try {
			Document document = application.getDocument(link);
			return new EmployeeDocument(document);
		}
		catch (AccessException ex) {
			return null;
		} catch (DataNotFoundException ex) {
			return null;
		}
	}
	
	/**
	 * Find employees by personal number.
	 * @param personalNumber - personal number to search for.
	 * @return matching employees.
	 */
	public Set<Employee> findByPersonalNumber(String personalNumber) {
		Set<Employee> result = new HashSet<Employee>();
		// This method reads the application from the wrapped document, not from the field, so it
		// needs an instance built around a document.
		Application application=document.getApplication();
		Query query = Query.create(false, "Employee");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("PersonalNumber", "=", Value.create(personalNumber)));
		CollectionDocument documents = application.performQuery(query);
		// Several employees may share a personal number, and every match is returned. An unknown
		// number gives an empty set.
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			result.add((Employee)DocumentEntityFactory.create(document));
		}
		return result;
	}
	
	/**
	 * Load all contracts for the entity.
	 */
	protected void loadContracts() {
		EntityListImpl<EmployeeContract> contracts = new EntityListImpl<EmployeeContract>();
		Application application = document.getApplication();
		ValueList collection = document.collectionValue("Contracts");
		for (int i = 0; i < collection.size(); i++) {
			try {
				// The index i refers to the position inside the "Contracts" collection of this
				// document. A broken link is logged and skipped, so the list can be shorter than
				// the collection.
				contracts.add((EmployeeContract)DocumentEntityFactory.load(
					document, "Contracts", i));
			} catch (BrokenLinkException ex) {
				application.log(ex);
			}
		}
		setContracts(contracts);
	}

	/**
	 * Get Personal Number.
	 * @return Personal Number.
	 */
	public String getPersonalNumber() {
		return document.stringValue("PersonalNumber");
	}

	/**
	 * Set Personal Number.
	 * @param personalNumber - personal Number to set.
	 */
	public void setPersonalNumber(String personalNumber) {
		document.setValue("PersonalNumber", personalNumber);
	}

	/**
	 * Get backing document.
	 * @return document
	 */
	public Document getDocument() {
		return document;
	}	
	
	/**
	 * Save the CE.
	 * @throws ApplicationException in case of error.
	 * @throws DatastoreException in case of error.
	 */	
	public void save() throws ApplicationException, DatastoreException {
		document.save(true, false);
	}	
	
	/**
	 * Remove from datastore.
	 * @throws ApplicationException in case of error.
	 * @throws DatastoreException in case of error.
	 */
	public void remove() throws ApplicationException, DatastoreException {
		try {
			// A denied delete is logged and passed on to the caller.
			document.delete(true, true, ArchiveManagerContainer.DEFAULT);
		} catch (AccessException ex) {
			document.getApplication().log(ex);
			throw ex;
		}
	}

	/**
	 * Get maximal capability in percent.
	 * @return maximal capability in percent (e.g., 80 for 20% reduced).
	 */
	public double getMaxCapability() {
		return document.doubleValue("MaxCapability");
	}

	/**
	 * Set maximal capability in percent.
	 * @param maxCapability - maximal capability in percent.
	 */
	public void setMaxCapability(double maxCapability) {
		document.setValue("MaxCapability", maxCapability);
	}

	/**
	 * Get work time in hours.
	 * @return work time in hours.
	 */
	public double getWorkTime() {
		return document.doubleValue("WorkTime");
	}

	/**
	 * Set work time in hours.
	 * @param workTime - work time to set in hours.
	 */
	public void setWorkTime(double workTime) {
		document.setValue("WorkTime", workTime);
	}

	/**
	 * Get active state.
	 * @return active state.
	 */
	public boolean getActive() {
		return document.booleanValue("Active");
	}

	/**
	 * Set active state.
	 * @param active - active state to set.
	 */
	public void setActive(boolean active) {
		document.setValue("Active", active);
	}
	
	/**
	 * Load calendar of the employee's filiale, falling back to the filiale
	 * of the config document.
	 */
	protected void loadCalendar() {
		// The employee's own filiale is tried first. The config document's filiale is used only
		// when that finds no calendar.
		loadCalendarImpl(getFiliale());
		// This relies on setCalendar in loadCalendarImpl filling the inherited calendar field. The
		// field is still null here when the first lookup matched nothing.
		if (calendar == null) {
			Query query = Query.create(false, "Config");
			CollectionDocument configs = application.performQuery(query);
			// A missing config document is a hard error, because there is no filiale left to fall
			// back to.
			if (configs.getDocumentCount() == 0) throw new RuntimeException(
				"No config document available");
			// Several config documents are tolerated. The error is logged and the first document
			// returned by the query is used.
			if (configs.getDocumentCount() > 1) application.logError("More than one config "
				+ "documents found: '" + configs.getCollection() + "' Using first "
				+ "document. Please delete surplus config documents.");
			String defaultFiliale = configs.getDocument(0).stringValue("Filiale");
			loadCalendarImpl (defaultFiliale);
			// If the fallback filiale also has no calendar, the employee is left without one, and
			// this is treated as a configuration error.
			if (calendar == null) throw new RuntimeException(
				"System configuration problem: no calendar found for '" 
				+ defaultFiliale + "'");
		}
	}
	
	/**
	 * Load calendar.
	 * @param filiale - name of filiale
	 */
	private void loadCalendarImpl(String filiale) {
		Application application = document.getApplication();
		Query query = Query.create(false, "Calendar");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Filiale", "=", Value.create(filiale)));
		CollectionDocument calendars = application.performQuery(query);
		// With no matching calendar the method returns without touching the current calendar, so
		// the caller can detect the miss. If several calendars match, the first one is used.
		if (calendars.getDocumentCount() == 0) return;
		setCalendar((Calendar)DocumentEntityFactory.create(calendars.getDocument(0)));
	}

	
	/**
	 * Get filiale.
	 * @return filiale.
	 */
	public String getFiliale() {
		return document.stringValue("Filiale");
	}

	/**
	 * Set filiale.
	 * @param filiale - filiale to set.
	 */
	public void setFiliale(String filiale) {
		document.setValue("Filiale", filiale);
	}
	
	/**
	 * Find all vacations in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @return list of vacations
	 */
	public DateList<WorkingTime> findVacations(Date start, Date end) {
		DateList<WorkingTime> result = new DateList<WorkingTime>(start, end);
		Application application = document.getApplication();
		Query query = Query.create(false, "WorkingTime");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));			
		// Only the three vacation kinds count here. Applied-for and denied vacations are separate
		// types and are found through findAbsences with a specific type.
		query.add(Query.or(
			Query.exp("Presence", "=", new Value(WorkingTimeType.HOLIDAY.toString())),
			Query.exp("Presence", "=", new Value(WorkingTimeType.HALF_VACATION.toString())),
			Query.exp("Presence", "=", new Value(WorkingTimeType.SPECIAL_VACATION.toString()))));
		// Both date bounds are inclusive. A null bound leaves that side of the range open.
		if (start != null) query.add(
			Query.exp("Date", ">=", Value.create(new DateTime(start))));
		if (end != null) query.add(
			Query.exp("Date", "<=", Value.create(new DateTime(end))));
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			// Each entry is keyed by the date of its working time.
			result.put(document.dateValue("Date").getTime(),
				(WorkingTime)DocumentEntityFactory.create(document));
		}	
		return result;
	}
	
	/**
	 * Find all applied for absences in a time frame.
	 * @param start - start or null
	 * @param end - end or null
	 * @return absences
	 */
	public DateList<WorkingTime> findAppliedForAbsences(Date start, Date end,
		WorkingTimeType absenceType) {
		// Types with no applied-for counterpart are rejected rather than queried.
		WorkingTimeType appliedForType = WorkingTimeType.getAppliedForType(absenceType);
		if (appliedForType == null) throw new RuntimeException("Absence type '" 
			+ absenceType + "' not supported.");
		return findAbsences(start, end, appliedForType);
	}        
	
	/**
	 * Find all denied absences in a time frame.
	 * @param start - start or null
	 * @param end - end or null
	 * @return absences
	 */
	public DateList<WorkingTime> findDeniedAbsences(Date start, Date end, 
		WorkingTimeType absenceType) {
		// Types with no denied counterpart are rejected rather than queried.
		WorkingTimeType deniedType = WorkingTimeType.getDeniedType(absenceType);
		if (deniedType == null) throw new RuntimeException("Absence type '" 
			+ absenceType + "' not supported.");
		return findAbsences(start, end, deniedType);
	}          
	
	/**
	 * Find all applied for vacations in a time frame.
	 * @param start - start or null
	 * @param end - end or null
	 * @return vacations
	 */
	public DateList<WorkingTime> findAppliedForVacations(Date start, Date end) {
		return findAbsences(start, end, WorkingTimeType.APPLIED_FOR_HOLIDAY);
	}        
	
	/**
	 * Find all denied vacations in a time frame.
	 * @param start - start or null
	 * @param end - end or null
	 * @return vacations
	 */
	public DateList<WorkingTime> findDeniedVacations(Date start, Date end) {
		return findAbsences(start, end, WorkingTimeType.DENIED_HOLIDAY);
	}           
	
	/**
	 * Find all absences in time frame of a specific absence type.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @param type - type of absence.
	 * @return list of vacations
	 */
	public DateList<WorkingTime> findAbsences(Date start, Date end, WorkingTimeType type) {
		DateList<WorkingTime> result = new DateList<WorkingTime>(start, end);
		Application application = document.getApplication();
		Query query = Query.create(false, "WorkingTime");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));	
		// The match is on the exact string form of the given type.
		query.add(Query.exp("Presence", "=", new Value(type.toString())));
		if (start != null) query.add(
			Query.exp("Date", ">=", Value.create(new DateTime(start))));
		if (end != null) query.add(
			Query.exp("Date", "<=", Value.create(new DateTime(end))));
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			result.put(document.dateValue("Date").getTime(),
				(WorkingTime)DocumentEntityFactory.create(document));
		}	
		return result;
	}
	
	/**
	 * Find all absences in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @return list of absences
	 */
	public DateList<WorkingTime> findAbsences(Date start, Date end) {
		DateList<WorkingTime> result = new DateList<WorkingTime>(start, end);
		Application application = document.getApplication();
		Query query = Query.create(false, "WorkingTime");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));
		// Everything except presence entries counts as an absence. Plain and planned presence are
		// excluded first.
		query.add(Query.exp("Presence", "<>", 
			Value.create(WorkingTimeType.PRESENT.toString())));
		query.add(Query.exp("Presence", "<>", 
			Value.create(WorkingTimeType.PRESENT_PLANNED.toString())));
		// exclude preliminary absence types
		List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
		Iterator iterator = preliminaryAbsences.iterator();
		// Preliminary absence types are excluded as well, so applied-for and similar entries do
		// not appear among the absences.
		while (iterator.hasNext()) {
			WorkingTimeType type = (WorkingTimeType)iterator.next();
			query.add(Query.exp("Presence", "!=", new Value(type.toString())));
		}
		if (start != null) query.add(
			Query.exp("Date", ">=", Value.create(new DateTime(start))));
		if (end != null) query.add(
			Query.exp("Date", "<=", Value.create(new DateTime(end))));
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			result.put(document.dateValue("Date").getTime(),
				(WorkingTime)DocumentEntityFactory.create(document));
		}	
		return result;
	}
	
	/**
	 * Find all working times in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @return list of working times.
	 */
	public DateList<WorkingTime> findAllWorkingTimes(Date start, Date end) {
		// No presence filter is applied, so presence and absence entries of every type are
		// returned for the range.
		DateList<WorkingTime> result = new DateList<WorkingTime>(start, end);
		Application application = document.getApplication();
		Query query = Query.create(false, "WorkingTime");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));
		if (start != null) query.add(
			Query.exp("Date", ">=", Value.create(new DateTime(start))));
		if (end != null) query.add(
			Query.exp("Date", "<=", Value.create(new DateTime(end))));
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			result.put(document.dateValue("Date").getTime(),
				(WorkingTime)DocumentEntityFactory.create(document));
		}	
		return result;
	}
	
	/**
	 * Find all working times of a specific type in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @param presence - presence type of the working times.
	 * @return working times in days, keyed by date
	 */
	public DateList<Double> findWorkingTimesInDays(Date start, Date end, String presence) {
		// The result is keyed by date. Each value is a day fraction of 0, 0.5 or 1, not hours.
		DateList<Double> result = new DateList<Double>(start, end);
		Application application = document.getApplication();
		Query query = Query.create(false, "WorkingTime");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));	
		query.add(Query.exp("Presence", "=", Value.create(presence)));
		if (start != null) query.add(
			Query.exp("Date", ">=", Value.create(new DateTime(start))));
		if (end != null) query.add(
			Query.exp("Date", "<=", Value.create(new DateTime(end))));
		// The rows are sorted by ascending date, so they are put into the result in date order.
		Sorting sort = new Sorting(application);
		sort.sort("Date", true);
		query.setSorting(sort);
		ComputationCache computationCache = ComputationCache.getInstance(application);
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			// Stays 0 unless one of the branches below assigns a value.
			double day = 0;
			WorkingTime workingTime = new WorkingTimeDocument(document);
			WorkingTimeMode mode = workingTime.getMode();
			// The full-day and half-day modes give fixed values and ignore the recorded duration.
			if (mode == WorkingTimeMode.FULL_DAY) day = 1.0;
			else if (mode == WorkingTimeMode.HALF_DAY) day = 0.5;
			else { 
				// Only entries that are neither full-day nor half-day need the planned time. The
				// shared computation cache is fetched once before the loop and passed to every
				// lookup.
				double workingTimeDay = findPlannedWorkingTime(workingTime.getDate(),
					computationCache);
				// A date with no planned working time (zero or less) would divide by zero, so the
				// entry is kept with a value of 0 days.
				if (workingTimeDay > 0) {
					// The share of a day is the recorded duration over the planned working time
					// for that date, snapped to a half or a whole day. For example, 3 h of 8 h
					// planned gives 0.375, which becomes 0.5; 6 h of 8 h gives 0.75, which becomes
					// 1. Exactly 0.5 stays 0.5, so a booking never counts as less than half a day.
					day = (workingTime.getDuration()) / workingTimeDay; 
					if (day > 0.5) day = 1;
					if (day < 0.5) day = 0.5;
				}
			}
			result.put(document.dateValue("Date").getTime(),
				new Double(day));
		}	
		return result;
	}        
	
	/**
	 * Find all applied for Sparetime compensations in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @return list of sparetime compensations
	 */
	public DateList<WorkingTime> findAppliedForSparetimeCompensations(Date start, Date end) {
		return findSparetimeCompensations(start, end, 
			WorkingTimeType.APPLIED_FOR_SPARE_TIME_COMPENSATION);
	}
	
	/**
	 * Find all denied Sparetime compensations in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @return list of sparetime compensations
	 */
	public DateList<WorkingTime> findDeniedSparetimeCompensations(Date start, Date end) {
		return findSparetimeCompensations(start, end, 
			WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION);
	}
	
	/**
	 * Find all Sparetime compensations in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @return list of sparetime compensations
	 */
	public DateList<WorkingTime> findSparetimeCompensations(Date start, Date end) {
		DateList<WorkingTime> result = new DateList<WorkingTime>(start, end);
		Application application = document.getApplication();
		Query query = Query.create(false, "WorkingTime");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));			
		// This returns only granted compensations. The applied-for and denied variants go through
		// the private overload below.
		query.add(Query.exp("Presence", "=", new Value(WorkingTimeType.SPARE_TIME_COMPENSATION.toString())));
		if (start != null) query.add(
			Query.exp("Date", ">=", Value.create(new DateTime(start))));
		if (end != null) query.add(
			Query.exp("Date", "<=", Value.create(new DateTime(end))));
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			result.put(document.dateValue("Date").getTime(),
				(WorkingTime)DocumentEntityFactory.create(document));
		}	
		return result;
	}
	
	/**
	 * Find all Sparetime compensations of a specific type in time frame.
	 * @param start - start date or null.
	 * @param end - end date or null.
	 * @param type - the sparetime compensation type.
	 * @return list of sparetime compensations
	 */
	private DateList<WorkingTime> findSparetimeCompensations(Date start, Date end, 
		WorkingTimeType type) {
		DateList<WorkingTime> result = new DateList<WorkingTime>(start, end);
		Application application = document.getApplication();
		Query query = Query.create(false, "WorkingTime");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));			
		query.add(Query.exp("Presence", "=", new Value(type.toString())));
		if (start != null) query.add(
			Query.exp("Date", ">=", Value.create(new DateTime(start))));
		if (end != null) query.add(
			Query.exp("Date", "<=", Value.create(new DateTime(end))));
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			result.put(document.dateValue("Date").getTime(),
				(WorkingTime)DocumentEntityFactory.create(document));
		}	
		return result;
	}
	
	/**
	 * Load all jobs for that employee.
	 */
	protected void loadJobs() {
		// The jobs set is rebuilt from scratch on every load. It holds each job that links to this
		// employee.
		jobs = new HashSet<Job>();
		Query query = Query.create(false, "Job");
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Employee", "=", Value.create(
			document.createDocumentLink())));
		Application application = document.getApplication();
		CollectionDocument documents = application.performQuery(query);
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			jobs.add((Job)DocumentEntityFactory.create(document));
		}
	}
	
	/**
	 * @see de.norvovex.pmkernel.document.DocumentBasedEntity#reload()
	 * @throws DatastoreException
	 */
	public void reload() throws DatastoreException {
		// The document is reloaded first. Then the calendar, contracts and jobs built from the
		// earlier state are dropped. Units and the cost center document are left as they are.
		document.reload();
		super.setCalendar(null);
		super.setContracts(null);
		super.setJobs(null);
	}

	/**
	 * Get address.
	 * @return address.
	 */
	public String getAddress() {
		return document.stringValue("Address");
	}

	/**
	 * Set address.
	 * @param address - address to set.
	 */
	public void setAddress(String address) {
		document.setValue("Address", address);
	}

	/**
	 * Get postal code.
	 * @return postal code.
	 */
	public String getPostalCode() {
		return document.stringValue("PostalCode");
	}

	/**
	 * Set postal code.
	 * @param postalCode - postal code to set.
	 */
	public void setPostalCode(String postalCode) {
		document.setValue("PostalCode", postalCode);
	}

	/**
	 * Get city.
	 * @return city.
	 */
	public String getCity() {
		return document.stringValue("City");
	}

	/**
	 * Set city.
	 * @param city - city to set.
	 */
	public void setCity(String city) {
		document.setValue("City", city);
	}

	/**
	 * Get country.
	 * @return country.
	 */
	public String getCountry() {
		return document.stringValue("Country");
	}

	/**
	 * Set country.
	 * @param country - country to set.
	 */
	public void setCountry(String country) {
		document.setValue("Country", country);
	}
	
	/**
	 * Get cost center.
	 * @return cost center.
	 */
	public String getCostCenter() {
		return document.stringValue("CostCenter");
	}

	/**
	 * Set cost center.
	 * @param costCenter - cost center to set.
	 */
	public void setCostCenter(String costCenter) {
		document.setValue("CostCenter", costCenter);
	}

	/**
	 * Get work phone.
	 * @return work phone.
	 */
	public String getWorkPhone() {
		return document.stringValue("WorkPhone");
	}

	/**
	 * Set work phone.
	 * @param workPhone - work phone to set.
	 */
	public void setWorkPhone(String workPhone) {
		document.setValue("WorkPhone", workPhone);
	}

	/**
	 * Get home phone.
	 * @return home phone.
	 */
	public String getHomePhone() {
		return document.stringValue("HomePhone");
	}

	/**
	 * Set home phone.
	 * @param homePhone - home phone to set.
	 */
	public void setHomePhone(String homePhone) {
		document.setValue("HomePhone", homePhone);
	}

	/**
	 * Get handy.
	 * @return handy.
	 */
	public String getHandy() {
		return document.stringValue("Handy");
	}

	/**
	 * Set handy.
	 * @param handy - handy to set.
	 */
	public void setHandy(String handy) {
		document.setValue("Handy", handy);
	}

	/**
	 * Get e-mail.
	 * @return e-mail.
	 */
	public String getEmail() {
		return document.stringValue("Email");
	}

	/**
	 * Set e-mail.
	 * @param email - e-mail to set.
	 */
	public void setEmail(String email) {
		document.setValue("Email", email);
	}
	
	/**
	 * Get department.
	 * @return department.
	 */
	public String getDepartment() {
		return document.stringValue("Department");		
	}
	
	/**
	 * Set department.
	 * @param department department to set.
	 */
	public void setDepartment(String department) {
		document.setValue("Department", department);
	}
	
	/**
	 * Get function.
	 * @return function.
	 */
	public String getFunction() {
		return document.stringValue("Function");
	}
	
	/**
	 * Set function.
	 * @param function function to set.
	 */
	public void setFunction(String function) {
		document.setValue("Function", function);
	}
	
	/**
	 * Get last name.
	 * @return last name.
	 */
	public String getName() {
		return document.stringValue("Name");
	}
	
	/**
	 * Set name.
	 * @param name name to set.
	 */
	public void setName(String name) {
		document.setValue("Name", name);
	}
	
	/**
	 * Get first name.
	 * @return first name.
	 */
	public String getFirstName() {
		return document.stringValue("FirstName");
	}
	
	/**
	 * Set first name.
	 * @param firstName first name to set.
	 */
	public void setFirstName(String firstName) {
		document.setValue("FirstName", firstName);
	}
	
	/**
	 * Load cost center.
	 */
	protected void loadCostCenterDocument() {
		try {
			// A broken cost center link is logged and the cost center document is not set.
			setCostCenterDocument((CostCenter)DocumentEntityFactory.load(document, "CostCenter"));
		} catch (BrokenLinkException ex) {
			application.log(ex);
		}
	}
	
	/**
	 * Get tracking restriction.
	 * @return tracking restriction or null
	 */
	public Date getTrackingRestriction() {
		// This returns null when the field holds no date.
		DateTime date = document.dateTimeValue("TrackingRestriction");
		return date == null ? null : date.getTime();
	}

	/**
	 * Set tracking restriction.
	 * @param trackingRestriction - tracking restriction date or null.
	 */
	public void setTrackingRestriction(Date trackingRestriction) {
		document.setValue("TrackingRestriction", trackingRestriction == null ? null : new DateTime(trackingRestriction));
	}
	
	/**
	 * Get previous tracking restriction.
	 * @return previous tracking restriction or null
	 */
	public Date getTrackingRestrictionPrev() {
		// This returns null when the field holds no date.
		DateTime date = document.dateTimeValue("TrackingRestrictionPrev");
		return date == null ? null : date.getTime();
	}

	/**
	 * Set previous tracking restriction.
	 * @param trackingRestrictionPrev - previous tracking restriction date or null.
	 */
	public void setTrackingRestrictionPrev(Date trackingRestrictionPrev) {
		document.setValue("TrackingRestrictionPrev", trackingRestrictionPrev == null ? null : new DateTime(trackingRestrictionPrev));
	}	
	
	/**
	 * Get last holiday booking date.
	 * @return date of last holiday booking
	 */
	public Date getLastHolidayBookingDate() {
		// A document without this field reports no booking date.
		if (!document.hasValue("DateEntryHoliday")) return null;
		DateTime date = document.dateTimeValue("DateEntryHoliday");
		return date == null ? null : date.getTime();
	}

	/**
	 * Set last holiday booking date. Null dates are ignored.
	 * @param bookingDate - last holiday booking date.
	 */
	public void setLastHolidayBookingDate(Date bookingDate) {
		// The date is written only when the document already has a value for this field, so this
		// setter never creates it. A null date leaves the stored value unchanged.
		if (!document.hasValue("DateEntryHoliday")) return;
		if (bookingDate == null) return;
		document.setValue("DateEntryHoliday", new DateTime(bookingDate));
	}
	
	/**
	 * Get status of employee.
	 * @return status of employee.
	 */
	public String getStatus() {
		return document.stringValue("Status");
	}
	
	/**
	 * Set status of employee.
	 * @param status of employee
	 */
	public void setStatus(String status) {
		document.setValue("Status", status);
	}
	
	/**
	 * Load units.
	 */
	protected void loadUnits() {
		EntityListImpl<Unit> units = new EntityListImpl<Unit>();
		Application application = document.getApplication();
		ValueList collection = document.collectionValue("Unit");
		for (int i = 0; i < collection.size(); i++) {
			try {
				// The factory must return a UnitDocument for "Unit" links, or the cast fails. A
				// broken link is logged and skipped, so the list can be shorter than the
				// collection.
				UnitDocument unit=(UnitDocument)DocumentEntityFactory.load(
					document, "Unit", i);
				units.add(unit);
			} catch (BrokenLinkException ex) {
				application.log(ex);
			}
		}
		setUnits(units);
	}
	
	/**
	 * @see com.infodesire.v20.document.Document#getStateValue()
	 * @return status value
	 */
	public LocalizedString getStateValue() {
            return document.getStateValue();
	}
	
	/**
	 * @see com.infodesire.v20.document.Document#getStateColor()
	 * @return color for status
	 */
	public Color getStateColor() {
            return document.getStateColor();
	}

	/**
         * @see com.infodesire.v20.document.Document#recalculateFigures(FigureAgeDefinition, boolean, boolean)
	 */
	public boolean recalculateFigures(FigureAgeDefinition age, 
		boolean onlyVisible, boolean recalculateOutdated) {
            return document.recalculateFigures(age, onlyVisible, recalculateOutdated);
	}
}
