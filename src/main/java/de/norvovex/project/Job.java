package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryManager;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.locale.LocalizeableChain;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.MathUtils;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.StandbyMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * {@code Job} provides access to individual {@code Job} documents.
 */
public class Job extends DirectProjectDependant implements
		MaybeProjectIndependent {

	protected Document job;

	/**
	 * Constructor.
	 * 
	 * @param job
	 *            A Document of type "Job"
	 */
	public Job(Document job) {
		super(job);
		this.job = job;
	}

	/**
	 * Returns the sum of assessable time prices over all employees. Uses the
	 * correspoding time tracking values.
	 * 
	 * @return Sum of assessable time prices over all employees.
	 */
	public double getAssessableTime() {
		Application application = job.getApplication();

		// All time trackings of the job are loaded, with no date limit and without access control.
		Query q = new Query();
		q.setDocumentType("TimeTracking");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression("Job", (byte) 0,
				job.getValue("Job")));
		CollectionDocument allTimes = application.performQuery(q);
		double time = 0;
		for (int i = 0; i < allTimes.getDocumentCount(); i++) {
			TimeTracking ttUtil = new TimeTracking(allTimes.getDocument(i));
			time = time + ttUtil.getAssessableTime();
		}
		return time;
	}

	/**
	 * Returns the sum of assessable time prices over all employees within an
	 * interval. Uses the correspoding time tracking values.
	 * 
	 * @param start
	 *            Date of interval begin (inclusive)
	 * @param end
	 *            Date of interval end (inclusive)
	 * @return Sum of assessable time prices over all employees for the
	 *         specified interval.
	 */
	public double getAssessableTime(DateTime start, DateTime end) {
		return getAssessableTime(start, end, null);
	}

	/**
	 * Returns the sum of assessable time prices over all employees within an
	 * interval. Uses the correspoding time tracking values. Uses cached TTs.
	 * 
	 * @param start
	 *            Date of interval begin (inclusive)
	 * @param end
	 *            Date of interval end (inclusive)
	 * @param timeTrackings
	 *            Cached TTs (maybe <code>null</code>): Hashtable with job
	 *            names as keys and {@code CollectionDocument}s of associated
	 *            tts as values.
	 * @return Sum of assessable time prices over all employees for the
	 *         specified interval.
	 */
	public double getAssessableTime(DateTime start, DateTime end,
			Hashtable timeTrackings) {
		// With a cache the interval is not applied. The cached collection for this job's name is
		// summed as it stands.
		if (timeTrackings != null) {
			CollectionDocument allTimes = (CollectionDocument) timeTrackings
					.get(job.stringValue("Job"));
			// A job without an entry in the cache has no time trackings there, so its total is 0
			// and no query is run.
			if (allTimes == null) {
				return 0;
			}
			double time = 0;
			Application application = job.getApplication();
			DocumentTemplate template = application
					.getTemplate("TimeTracking");
			// The field index is looked up once for all documents. It is -1 when the TimeTracking
			// template lacks the field.
			int assessableTimeIndex = (template
					.hasValue("AssessableTime")) ? template
					.getIndex("AssessableTime") : -1;
			for (int i = 0; i < allTimes.getDocumentCount(); i++) {
				time = time
						+ TimeTracking.getAssessableTime(allTimes
								.getDocument(i), assessableTimeIndex);
			}
			return time;
		} else {
			// Without a cache, only the four named fields are loaded, and start and end narrow the
			// query only when they are non-null.
			Application application = job.getApplication();

			Query q = new Query();
			q.setDocumentType("TimeTracking");
			q.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
			q.setSpecialProperty("SQL_FieldRequired_2", new Value("Date"));
			q.setSpecialProperty("SQL_FieldRequired_3", new Value("Time"));
			q.setSpecialProperty("SQL_FieldRequired_4", new Value(
					"AssessableTime"));
			q.setAccessControl(false);
			q.addQueryExpression(new QueryExpression("Job", (byte) 0,
					job.getValue("Job")));
			if (start != null) {
				q.addQueryExpression(new QueryExpression("Date", (byte) 5,
						new Value(start)));
			}
			if (end != null) {
				q.addQueryExpression(new QueryExpression("Date", (byte) 3,
						new Value(end)));
			}
			CollectionDocument allTimes = application.performQuery(q);
			double time = 0;
			for (int i = 0; i < allTimes.getDocumentCount(); i++) {
				TimeTracking ttUtil = new TimeTracking(allTimes.getDocument(i));
				time = time + ttUtil.getAssessableTime();
			}
			return time;
		}
	}

	/**
	 * Returns the sum of normalized TTs.
	 * 
	 * @return The sum of normalized TTs.
	 */
	public double getNormalizedTime() {
		Application application = job.getApplication();

		Query q = new Query();
		q.setDocumentType("TimeTracking");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression("Job", (byte) 0,
				job.getValue("Job")));
		CollectionDocument allTimes = application.performQuery(q);
		double time = 0;
		for (int i = 0; i < allTimes.getDocumentCount(); i++) {
			TimeTracking ttUtil = new TimeTracking(allTimes.getDocument(i));
			time = time + ttUtil.getNormalizedTime();
		}
		return time;
	}

	/**
	 * Returns the sum of normalized TTs within an interval.
	 * 
	 * @param start
	 *            Date of interval begin (inclusive)
	 * @param end
	 *            Date of interval end (inclusive)
	 * @return The sum of normalized TTs within an interval.
	 */
	public double getNormalizedTime(DateTime start, DateTime end) {
		return getNormalizedTime(start, end, null);
	}

	/**
	 * Returns the sum of normalized TTs within an interval. Uses cached TTs.
	 * 
	 * @param start
	 *            Date of interval begin (inclusive)
	 * @param end
	 *            Date of interval end (inclusive)
	 * @param timeTrackings
	 *            Cached TTs (maybe <code>null</code>): Hashtable with job
	 *            names as keys and {@code CollectionDocument}s of associated
	 *            tts as values.
	 * @return The sum of normalized TTs within an interval.
	 */
	public double getNormalizedTime(DateTime start, DateTime end,
			Hashtable timeTrackings) {
		// As in getAssessableTime, a cached collection is summed without applying start or end.
		if (timeTrackings != null) {
			CollectionDocument allTimes = (CollectionDocument) timeTrackings
					.get(job.stringValue("Job"));
			if (allTimes == null) {
				return 0;
			}
			double time = 0;
			Application application = job.getApplication();
			DocumentTemplate template = application
					.getTemplate("TimeTracking");
			// The index is taken from NormalizedTime, while the per-document sum uses the same
			// static helper as the assessable time.
			int normalizedTimeIndex = (template
					.hasValue("NormalizedTime")) ? template
					.getIndex("NormalizedTime") : -1;
			for (int i = 0; i < allTimes.getDocumentCount(); i++) {
				time = time
						+ TimeTracking.getAssessableTime(allTimes
								.getDocument(i), normalizedTimeIndex);
			}
			return time;
		} else {
			Application application = job.getApplication();

			Query q = new Query();
			q.setDocumentType("TimeTracking");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setAccessControl(false);
			q.add(Query.exp("Job", "=", job.getValue("Job")));
			if (start != null) {
				q.add(Query.exp("Date", ">=", new Value(start)));
			}
			if (end != null) {
				q.add(Query.exp("Date", "<=", new Value(end)));
			}
			CollectionDocument allTimes = application.performQuery(q);
			double time = 0;
			for (int i = 0; i < allTimes.getDocumentCount(); i++) {
				TimeTracking ttUtil = new TimeTracking(allTimes.getDocument(i));
				time = time + ttUtil.getNormalizedTime();
			}
			return time;
		}
	}

	/**
	 * This method returns a {@link de.norvovex.project.Status Status} object
	 * that comprises the actual time, the degree of completion (if available),
	 * a CollectionDocument (always empty) and the estimated time. If the
	 * degree of completion in the job document is not set, the degree of
	 * completion is obtained from the last time tracking document. If there is
	 * no last time tracking document, the degree of completion will be
	 * interpreted as 0%.
	 * 
	 * @return A Status object.
	 */
	public Status getActualTime() {
		return getActualTime(true);
	}

	/**
	 * If available this method returns a {@link de.norvovex.project.Status
	 * Status} object that comprises the actual time, the degree of completion
	 * (if available), a CollectionDocument (always empty) and the estimated
	 * time. If the degree of completion in the job document is not set, the
	 * degree of completion is obtained from the last time tracking document. If
	 * there is no last time tracking document, the degree of completion will be
	 * interpreted as 0%. In this case an additional query to the datastore that
	 * may result in additional overhead will be processed.
	 * 
	 * @param requireState
	 *            Indicator that signifies whether additional processing to find
	 *            the job state should be performed. If <code>false</code> and
	 *            no degree of completion is found in the job, this method does
	 *            not consult the time tracking documents but immediately sets
	 *            the degree of completion to 0%.
	 * @return A Status object.
	 */
	public Status getActualTime(boolean requireState) {
		Application application = job.getApplication();
		// An empty ActualTime triggers a full summation over all trackings, whatever requireState
		// says.
		if (!job.hasValue("ActualTime")
				|| job.getValue("ActualTime").isNull()) {
			Value jobName = job.getValue("Job");

			Query q = new Query();
			q.setDocumentType("TimeTracking");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setAccessControl(false);
			q.addQueryExpression(new QueryExpression("Job", (byte) 0,
					jobName));
			CollectionDocument allTimes = application.performQuery(q);

			return getActualTime(allTimes);
		} else {
			Value jobName = job.getValue("Job");
			Value state = null;
			if (job.hasValue("State")) {
				state = job.getValue("State");
			}
			// When the job has a State field, its value is used directly. With requireState false
			// and no State field, the degree of completion is 0 and no query is run.
			if (!requireState || state != null) {
				return getActualTime(new Value(job
						.doubleValue("ActualTime")),
						state == null ? 0.0 : state.doubleValue());
			}
			// Reached only when ActualTime is set, the job has no State field and requireState is
			// true. One tracking with a State filter is read.
			Query q = new Query();
			q.setDocumentType("TimeTracking");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setAccessControl(false);
			q.add(new QueryExpression("Job", (byte) 0, jobName));
			q.add(Query.exp("State", "!=", new Value((byte) 2)));
			// MaxResultSize 1 together with the Date sorting below limits the result to the first
			// tracking in that order.
			q.setSpecialProperty("MaxResultSize", new Value(1));
			q.setAccessControl(false);
			Sorting s = new Sorting(application);
			s.sort("Date", false);
			q.setSorting(s);
			CollectionDocument tts = application.performQuery(q);
			if (tts.getDocumentCount() == 1) {
				return getActualTime(new Value(job
						.doubleValue("ActualTime")), tts
						.getDocument(0).doubleValue("State"));
			} else {
				// No matching tracking counts as 0 percent.
				return getActualTime(new Value(job
						.doubleValue("ActualTime")), 0);
			}
		}
	}

	/**
	 * The list is always empty. EstimatedTime is wrapped in a new Value.
	 */
	private Status getActualTime(Value time, double percent) {
		return new Status(time, new Value(percent), new Vector(), new Value(job
				.getValue("EstimatedTime")));
	}

	/**
	 * Returns a {@link de.norvovex.project.Status Status} object that
	 * comprises the actual time, the degree of completion, a CollectionDocument
	 * (always empty) and the estimated time. The information
	 * concerning actual time and the degree of completion are derived from an
	 * available CollectionDocument of time Trackings passed to this method.
	 * 
	 * @param allTimes
	 *            The TT CollectinDocument to be used to compute the stats.
	 * @return The Status object.
	 */
	public Status getActualTime(CollectionDocument allTimes) {

		// A null collection falls back to the querying overload instead of returning zero.
		if (allTimes == null) {
			return getActualTime();
		}
		Value time = new Value(0.0);
		double percent = 0;
		DateTime date = null;
		for (int i = 0; i < allTimes.getDocumentCount(); i++) {
			Document actual = allTimes.getDocument(i);
			double actualTime = actual.doubleValue("Time");
			double totalTime = time.doubleValue();
			time.setValue(actualTime + totalTime);

			// The state follows the tracking with the latest date. On equal dates the first one
			// seen wins, and a latest tracking without State keeps the state found before it.
			if (date == null
					|| (date.compare(actual
							.dateTimeValue("Date")) == -1)) {
				date = actual.dateTimeValue("Date");
				Value stateValue = actual.getValue("State");
				// Ignore TTs without state
				if (stateValue != null && !stateValue.isNull()) {
					// For trackings dated 1st (State 20) and 5th (State 60), the result is 60
					// percent, whatever their order in the collection.
					percent = stateValue.doubleValue();
				}
			}
		}
		return getActualTime(time, percent);
	}

	/**
	 * Get temporal development of costs.
	 * 
	 * @param internal
	 *            Type of costs to calculate: true = internal costs, false =
	 *            external costs (where internal costs don't really make sense)
	 * @param begin
	 *            Date of interval begin (inclusive)
	 * @param end
	 *            Date of interval end (inclusive)
	 * @param recalculateCache
	 *            Cache of computations
	 * @return Costs aggregated for working undertaken at the given time
	 *         interval
	 * @throws DatastoreException
	 */
	public double getCostDouble(boolean internal, DateTime begin, DateTime end,
			ComputationCache recalculateCache) throws DatastoreException {
		if (internal) {
			double estimatedTime = 0.0;
			// A failure to estimate the time is logged and treated as 0 hours. Only the external
			// branch lets DatastoreException reach the caller.
			try {
				estimatedTime = getEstimatedWorkingTime(begin, end);
			} catch (DatastoreException ex) {
				application.log(ex);
			}

			// The society check decides the flag passed to the estimated-cost computation. The
			// same estimated time is used either way.
			if (compareProjectEmployeeSociety(recalculateCache)) {
				return JobUtils.getEstimatedCost(job, begin, end, estimatedTime,
						true, recalculateCache);
			} else {
				return JobUtils.getEstimatedCost(job, begin, end, estimatedTime,
						false, recalculateCache);
			}
		} else {
			// The external cost is the estimated hours times the total external price, resources
			// included. For example, 12 h at 95 gives 1140.
			return getEstimatedWorkingTime(begin, end)
					* getHourlyPriceExternal(recalculateCache);
		}
	}
	
	/**
	 * Determines whether this job's employee and project are in the same society (company)
	 * @param computationCache computation cache for efficiency purposes
	 * @return true if the order companies match or cannot be compared
	 */
	public boolean compareProjectEmployeeSociety(ComputationCache computationCache) {
		// The default is true. No OrderCompany field on the job, an empty project or employee, a
		// failed load or a missing field on either side all count as a match.
		boolean societiesMatch = true;
		if (!job.hasValue("OrderCompany")) {
			return societiesMatch;
		}
        // The comparison needs both links, because the cache key is built from the first key of
        // each.
        if (!job.getValue("Project").isNull() && !job.getValue("Employee").isNull()) {
            DocumentLink projectLink = job.documentLinkValue("Project");
            DocumentLink employeeLink = job.documentLinkValue("Employee");
            SimpleCompoundKey sck = new SimpleCompoundKey(projectLink.getKey(0), employeeLink.getKey(0));
            // Results are cached per project and employee pair, including a default true after a
            // failed load, so later calls repeat that answer without reloading.
            if (computationCache.hasOrderCompanayEqual(sck)) { // search in cache first
                societiesMatch = computationCache.getOrderCompanyEqual(sck);
            } else {
                Document employeeDoc = null;
                Document projectDoc = null;
                try {
                    employeeDoc = job.followLink("Employee", false);
                    projectDoc = job.followLink("Project", false);
                } catch (AccessException ex) {
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
                // The companies are compared only when both documents were loaded and both carry
                // OrderCompany. In every other case the default true is cached.
                if (projectDoc != null && employeeDoc != null &&
                        projectDoc.hasValue("OrderCompany") && employeeDoc.hasValue("OrderCompany")) {
                    societiesMatch = projectDoc.getValue("OrderCompany")
                                .compareTo((byte) 0, employeeDoc.getValue("OrderCompany"));
                }
                computationCache.putOrderCompanyEqual(sck, societiesMatch); // update cache
            }
        }
        return societiesMatch;
	}
	
	/**
	 * Get temporal development of work costs (aggregated for working time of own employees and resources in case of resource usage),
	 * supports employee times and resources also used throughout multiple jobs by using provided TT times.
	 * 
	 * @param internal
	 *            Type of costs to calculate: true = internal costs (working
	 *            time), false = external costs (resource time and external
	 *            working time)
	 * @param partial
	 *            Get only part of job costs. If false: all internal costs, if
	 *            true: internal costs for projects with an employee of the same
	 *            society, otherwise external costs
	 * @param begin
	 *            Date of interval begin (inclusive)
	 * @param end
	 *            Date of interval end (inclusive)
	 * @param recalculateCache
	 *            Cache of computations
	 * @param jobTimes
	 *            hashtable with already calculated TT times of several jobs, to consider in case of multiple employees/resources being maybe used in multiple jobs
	 * @param takeAssessableTime
	 *            Take assessable time without extra normalized time
	 * @return Costs aggregated for work undertaken at the given time interval
	 * @throws DatastoreException
	 */
	public double getWorkCostDouble(boolean internal, boolean partial,
			DateTime begin, DateTime end, ComputationCache recalculateCache, Hashtable jobTimes, boolean takeAssessableTime)
			throws DatastoreException {
		if (internal) {
			// takeSalary only matters when partial is set. A non-partial call always returns the
			// full cost.
			boolean takeSalary = compareProjectEmployeeSociety(recalculateCache);

			// With partial and matching societies only the employee salary is counted. Otherwise
			// the full cost is used.
			if (partial && takeSalary) {
				// Return cost of the employee
				return getJobPricing(recalculateCache).getSalary(begin, end, null, recalculateCache);
			} else {
				return getJobPricing(recalculateCache).getFullCost(begin, end, null, recalculateCache);
			}
		} else {
			double jobPrice = 0;
			// Get employee work cost
			double timeTrackedEmployee = getWorkingTime(begin, true, end, true,
					jobTimes,takeAssessableTime);
			// The employee price is requested with resources ignored, because resource hours are
			// priced separately below.
			double jobPriceEmployee = getHourlyPriceExternal(recalculateCache,
					true); // Take employee price instead of resource
			jobPrice += timeTrackedEmployee * jobPriceEmployee;
			// Get resource work cost
			double resourcePrice = getResourcePrice(job, recalculateCache);
			double resourceTime = getTrackedResourceTime(job, begin, end);
			// The external work cost is the employee cost plus the resource cost. For example, 10
			// h at 80 plus 4 resource hours at 25 gives 900. jobTimes affects only the employee
			// hours.
			jobPrice += resourceTime * resourcePrice;
			// return the result
			return jobPrice;
		}
	}

	/**
	 * Get the right pricing information, using the cache hashtable.
	 * 
	 * @param pricingInformation
	 *            Hashtable for caching pricing information
	 * @param request
	 *            the DL for which the document should be retrieved
	 * @return the requested document or null
	 * @throws DatastoreException
	 */
	static public Document _getPricingInformation(Hashtable pricingInformation,
			DocumentLink request, Application application)
			throws DatastoreException {
		// A null request yields null without touching the cache.
		if (request == null)
			return null;

		// Without a cache the document is fetched directly. An access failure here falls through
		// to the cache code below.
		if (pricingInformation == null) {
			request.setAccessControl(false);
			try {
				return application.getDocument(request);
			} catch (AccessException ex) {
			}
		}

		// We have something cached from the requested DL-type
		Hashtable direct = (Hashtable) pricingInformation.get("DocumentLink");
		// Cache layout: the key "DocumentLink" maps to a table from request link to a Value that
		// wraps the link.
		if (direct == null) {
			direct = new Hashtable();
			pricingInformation.put("DocumentLink", direct);
		}

		// We have something cached for this particualar DL
		Value data = (Value) direct.get(request);
		// Only a missing entry triggers a fetch. The link is stored after getDocument has been
		// called on it, and the document is later read back from that stored link.
		if (data == null) {
			request.setAccessControl(false);
			try {
				application.getDocument(request);
				data = new Value(request);
				direct.put(request, data);
			} catch (AccessException ex) {
			}
		}

		if (!data.isNull()) {
			final DocumentLink docLink = data.documentLinkValue();
			return docLink.getDocument();
		}

		return null;
	}

	/**
	 * Determine the external hourly price of the job's employee, project,
	 * occupation and resource items. Calls
	 * {@code getHourlyPriceExternal(Application, DocumentLink, DocumentLink,
	 * DocumentLink, DocumentLink, DocumentLink, ValueList, ComputationCache)}.
	 * 
	 * @param recalculateCache
	 *            Cache of computations
	 * @return The external hourly price.
	 * @throws DatastoreException
	 */
	public double getHourlyPriceExternal(ComputationCache recalculateCache)
			throws DatastoreException {
		return getHourlyPriceExternal(recalculateCache, false);
	}

	/**
	 * Determine the external hourly price of the job's employee, project,
	 * occupation and resource items. Calls
	 * {@code getHourlyPriceExternal(Application, DocumentLink, DocumentLink,
	 * DocumentLink, DocumentLink, DocumentLink, ValueList, ComputationCache)}.
	 * 
	 * @param recalculateCache
	 *            Cache of computations
	 * @param ignoreResourceCost
	 *            If true, resource items of the job are not considered
	 * @return The external hourly price.
	 * @throws DatastoreException
	 */
	public double getHourlyPriceExternal(ComputationCache recalculateCache,
			boolean ignoreResourceCost) throws DatastoreException {

		// get resource item if existing
		DocumentLink ressourceItem = null;
		// With ignoreResourceCost both resource fields are left null, so the returned total is the
		// work price alone.
		if (job.hasValue("ResourceItem") && !ignoreResourceCost) {
			ressourceItem = job.documentLinkValue("ResourceItem");
		}
		ValueList ressourceItems = null;
		if (!ignoreResourceCost
				&& job.hasValue("ResourceItems")) {

			ressourceItems = job.collectionValue("ResourceItems");
		}
		// Returns totalPrice, which includes the summed resource price unless resources were
		// ignored.
		return getHourlyPriceExternal(job.getApplication(),
				job.createDocumentLink(), job
						.documentLinkValue("Project"), job
						.documentLinkValue("Occupation"), job
						.documentLinkValue("Employee"),
				ressourceItem, ressourceItems, recalculateCache);
	}

	/**
	 * Determine the external hourly price of the job document, the project,
	 * occupation and employee. The first price found in this order is used:
	 * external price of the job, hourly price of the project or one of its
	 * parent projects, hourly price of the customer, external price of the
	 * employee (if configured with high priority), project-wise occupation
	 * price, customer-wise occupation price, project-wise external price,
	 * customer-wise external price, occupation price and finally the external
	 * price of the employee.
	 * 
	 * @param jobLink
	 *            DocumentLink of the {@code Job} document that defines the
	 *            employee, project and occupation to be used to be queried for
	 *            within this method.
	 * @param projectLink
	 *            DocumentLink of the {@code Project} document that is associated
	 *            with {@code jobLink}.
	 * @param occupationLink
	 *            DocumentLink of the {@code Occupation} document that is
	 *            associated with {@code jobLink}.
	 * @param employeeLink
	 *            DocumentLink of the {@code Employee} document that is
	 *            associated with {@code jobLink}.
	 * @param resourceLink
	 *            DocumentLink of the {@code Resource} document that is
	 *            associated with {@code jobLink}.
	 * @param resourceLinks
	 *            List of resource item links associated with {@code jobLink}.
	 * @param recalculateCache
	 *            Cache of computations
	 * @return The external hourly price.
	 * @throws DatastoreException
	 */
	public static double getHourlyPriceExternal(Application application,
			DocumentLink jobLink, DocumentLink projectLink, DocumentLink occupationLink,
			DocumentLink employeeLink, DocumentLink resourceLink,
			ValueList resourceLinks, ComputationCache recalculateCache)
			throws DatastoreException {

		return getDetailedHourlyPriceExternal(application, jobLink, projectLink,
				occupationLink, employeeLink, resourceLink, resourceLinks,
				recalculateCache).totalPrice;
	}

	public static double getHourlyPriceExternal(Application application,
			DocumentLink projectLink, DocumentLink occupationLink,
			DocumentLink employeeLink, DocumentLink resourceLink,
			ValueList resourceLinks, ComputationCache recalculateCache)
			throws DatastoreException {

		return getDetailedHourlyPriceExternal(application, projectLink,
				occupationLink, employeeLink, resourceLink, resourceLinks,
				recalculateCache).totalPrice;
	}

	/**
	 * This class contains the result of the getDetailedHourlyPriceExternal()
	 * function. 
	 */
	public static class PricingInformation {
		public Hashtable resourcePrices = new Hashtable();
		public double totalPrice;
		public double workPrice;
		public double resourcePrice;
		public double resourcePriceInternal;
		private DocumentLink workPriceSource = null;

		PricingInformation() {
			totalPrice = 0.0;
			workPrice = 0.0;
			resourcePrice = 0.0;
			resourcePriceInternal = 0.0;
		}

		void setPrice(Document source, double price) {
			workPriceSource = new DocumentLink(source);
			workPrice = price;
			// totalPrice is recomputed only here. Changing resourcePrice after setPrice leaves
			// totalPrice stale. For example, a work price of 80 with a resource price of 15 gives
			// 95.
			totalPrice = workPrice + resourcePrice;
		}

		void addResource(Document resource, Document priceSource, double price) {
			// Only positive prices are recorded in resourcePrices, so a source with a zero or
			// negative price never shows up there. The caller still adds its local price to
			// resourcePrice.
			if (price <= 0)
				return;

			final Object[] data = new Object[2];
			data[0] = new DocumentLink(priceSource);
			data[1] = new Double(price);
			// Entries are keyed by the resource item's link. A second call for the same resource
			// replaces the earlier price source rather than adding to it.
			resourcePrices.put(new DocumentLink(resource), data);
		}

		/**
		 * @return the workPriceSource
		 */
		public DocumentLink getWorkPriceSource() {
			return workPriceSource;
		}

		/**
		 * @param workPriceSource
		 *            the workPriceSource to set
		 */
		public void setWorkPriceSource(DocumentLink workPriceSource) {
			this.workPriceSource = workPriceSource;
		}
	}

	/**
	 * Determine hourly price for employee with more details, without a job
	 * (the search starts at the project's price)
	 * 
	 * @param application
	 * @param projectLink
	 * @param occupationLink
	 * @param employeeLink
	 * @param resourceLink
	 * @param resourceLinks
	 * @param recalculateCache
	 * @return the pricing information including price sources
	 * @throws DatastoreException
	 */
	public static PricingInformation getDetailedHourlyPriceExternal(
			Application application, DocumentLink projectLink,
			DocumentLink occupationLink, DocumentLink employeeLink,
			DocumentLink resourceLink, ValueList resourceLinks,
			ComputationCache recalculateCache) throws DatastoreException {

		return getDetailedHourlyPriceExternal(application, null, projectLink,
				occupationLink, employeeLink, resourceLink, resourceLinks,
				recalculateCache);
	}

	/**
	 * Determine hourly price for employee with more details
	 * 
	 * @param application
	 * @param jobLink
	 *            the job whose own external price comes first; null: start
	 *            with the project's price
	 * @param projectLink
	 * @param occupationLink
	 * @param employeeLink
	 * @param resourceLink
	 * @param resourceLinks
	 * @param recalculateCache
	 * @return the pricing information including price sources
	 * @throws DatastoreException
	 */
	public static PricingInformation getDetailedHourlyPriceExternal(
			Application application, DocumentLink jobLink,
			DocumentLink projectLink, DocumentLink occupationLink,
			DocumentLink employeeLink, DocumentLink resourceLink,
			ValueList resourceLinks, ComputationCache recalculateCache)
			throws DatastoreException {

		// get Projectile
		final Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		// The resource lookup has to run before any work price is chosen. setPrice computes
		// totalPrice as workPrice plus the resourcePrice already stored, so resources added
		// afterwards would be missing from the total.
		PricingInformation pricingInfo = new PricingInformation();

		// get resource price if resource item is existing
		if (resourceLink != null || resourceLinks != null) {
			// find the resource price and check project- and customerwise
			// pricings
			pricingInfo = getResourcePrice(application, projectLink, occupationLink,
					employeeLink, resourceLink, resourceLinks, recalculateCache);
		}

		Value external = null;

		// take the external price of the job if existing
		if (jobLink != null) try {
			jobLink.setAccessControl(false);
			try {
				Document jobDoc = application.getDocument(jobLink);
				if (jobDoc != null && jobDoc.hasValue("ExternalPrice")) {
					external = jobDoc.getValue("ExternalPrice");
					// Unlike the project, customer and employee steps below, a job ExternalPrice
					// of 0 is accepted here and ends the search, because only emptiness is
					// checked.
					if (!external.isNull()) {
						pricingInfo.setPrice(jobDoc, external.doubleValue());
						return pricingInfo;
					}
				}
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		} catch (AccessException ex) {
		}

		// get project and customer document (DoNotIgnoreDraftStatus(true))
		Document project = recalculateCache.getDocument(application, projectLink,
				true);

		Document customer = null;

		if (project != null) {
			DocumentLink customerLink = project
					.documentLinkValue("Customer");
			try {
				// followLink is used only to check that the customer can be reached without access
				// control. The document actually used comes from the computation cache.
				final Document customerDoc = project.followLink(
						"Customer", false);
				if (customerDoc != null) {
					customer = recalculateCache.getDocument(application,
							customerLink, true);
				}

			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}

		// Get projectile configuration document
		Document projectileConfig = projectile
				.getCustomization("Projectile");

		// Check if the project or the subproject has an external price
		if (project != null) {
			external = project.getValue("HourlyPrice");
			if (external != null && !external.isNull()
					&& external.doubleValue() != 0.0) {
				pricingInfo.setPrice(project, external.doubleValue());
				return pricingInfo;
			}

			// check parent project external prices
			DocumentLink parentProject = project
					.documentLinkValue("ParentProject");

			// look up the higher-level project hierarchy
			while (parentProject != null) {
				// Climbs the ParentProject chain until a non-zero HourlyPrice is found or the
				// chain ends. The chain must be free of cycles, or this loop never ends.
				Document parentDoc;
				try {
					parentDoc = recalculateCache.getDocument(application,
							parentProject, true);
					external = parentDoc.getValue("HourlyPrice");
					if (external != null && !external.isNull()
							&& external.doubleValue() != 0.0) {
						pricingInfo.setPrice(parentDoc, external.doubleValue());
						return pricingInfo;
					}
					parentProject = parentDoc
							.documentLinkValue("ParentProject");
				} catch (Exception ex) {
					// Any failure while reading a parent, including a missing document, stops the
					// climb. The search then continues with the customer and later steps instead
					// of aborting.
					application.handleException(ex);
					// stop climbing the hierarchy on errors
					break;
				}
			}

			// Check if the customer has an external price
			if (customer != null) {
				external = customer.getValue("HourlyPrice");
				if (external != null && !external.isNull()
						&& external.doubleValue() != 0.0) {
					pricingInfo.setPrice(customer, external.doubleValue());
					return pricingInfo;
				}
			}
		}

		// Check if the employee has an external price
		if (projectileConfig != null
				&& projectileConfig
						.hasValue("EmployeeHasExternalPrice")
				&& projectileConfig
						.booleanValue("EmployeeHasExternalPrice")
				&& (!projectileConfig
						.hasValue("EmployeeExternalPriceLowPriority")
						|| (projectileConfig
								.hasValue("EmployeeExternalPriceLowPriority") && !projectileConfig
								.booleanValue("EmployeeExternalPriceLowPriority")))) {

			// try employee wise ExternalPrice
			Document employee = recalculateCache.getDocument(application,
					employeeLink, true);
			// This early employee step runs only when EmployeeHasExternalPrice is true and
			// EmployeeExternalPriceLowPriority is absent or false. Otherwise the employee price is
			// tried only as the very last step.
			Value externalPrice = employee
					.getValue("ExternalPrice");
			if (externalPrice != null && !externalPrice.isNull()
					&& externalPrice.doubleValue() != 0.0) {
				pricingInfo.setPrice(employee, externalPrice.doubleValue());
				return pricingInfo;
			}
		}

		if (project != null) {
			Project projectUtil = new Project(project);
			// From here on occupationLink must be set whenever a project was found, because its
			// first key selects the project- and customer-wise entries.
			String occupationId = occupationLink.getKey(0);

			// Check if the project has an occupation-wise external price
			Document projectWise = projectUtil.getProjectWiseOccupation(
					occupationId, recalculateCache);
			if (projectWise != null) {
				external = projectWise.getValue("HourlyPrice");
				// In the occupation-wise and external-price tables below, a stored 0 counts as a
				// price and ends the search. Only an empty value falls through.
				if (external != null && !external.isNull()) {
					pricingInfo.setPrice(projectWise, external.doubleValue());
					return pricingInfo;
				}
			}

			// Check if customer-wise external prices
			if (projectileConfig != null
					&& projectileConfig
							.hasValue("UseCustomerwiseOccupation")
					&& projectileConfig
							.booleanValue("UseCustomerwiseOccupation")
					&& customer != null) {
				final Customer customerUtil = new Customer(customer);
				final Document customerWise = customerUtil
						.getCustomerWiseOccupation(occupationId,
								recalculateCache);
				if (customerWise != null) {
					external = customerWise
							.getValue("HourlyPrice");
					if (external != null && !external.isNull()) {
						pricingInfo.setPrice(customerWise, external
								.doubleValue());
						return pricingInfo;
					}
				}
			}

			// Check if project-wise ExternalPrice
			if (projectileConfig != null
					&& projectileConfig
							.hasValue("UseProjectwiseExternalPrice")
					&& projectileConfig
							.booleanValue("UseProjectwiseExternalPrice")) {
				Document projectWiseEP = projectUtil
						.getProjectWiseExternalPrice(employeeLink.getKey(0),
								recalculateCache);
				if (projectWiseEP != null) {
					external = projectWiseEP
							.getValue("HourlyPrice");
					if (external != null && !external.isNull()) {
						pricingInfo.setPrice(projectWiseEP, external
								.doubleValue());
						return pricingInfo;
					}
				}
			}

			// Check if customer-wise ExternalPrice
			if (projectileConfig != null
					&& projectileConfig
							.hasValue("UseCustomerwiseExternalPrice")
					&& projectileConfig
							.booleanValue("UseCustomerwiseExternalPrice")
					&& customer != null) {

				final Customer customerUtil = new Customer(customer);
				final Document customerWiseEP = customerUtil
						.getCustomerWiseExternalPrice(employeeLink.getKey(0),
								recalculateCache);
				if (customerWiseEP != null) {
					external = customerWiseEP
							.getValue("HourlyPrice");
					if (external != null && !external.isNull()) {
						pricingInfo.setPrice(customerWiseEP, external
								.doubleValue());
						return pricingInfo;
					}
				}
			}
		}

		// If none of the above is true, take the occupation-wise price

		// get the occupation
		Document occupation = recalculateCache.getDocument(application,
				occupationLink, false);
		// get the occupation-wise external price
		external = occupation.getValue("HourlyPrice");

		// The occupation price also accepts 0. A job whose occupation carries an explicit 0 never
		// reaches the employee fallback.
		if (external != null && !external.isNull()) {
			pricingInfo.setPrice(occupation, external.doubleValue());
			return pricingInfo;
		}

		// In the very last step, check employee external price
		Document employee = recalculateCache.getDocument(application,
				employeeLink, true);
		Value externalPrice = employee
				.getValue("ExternalPrice");
		if (externalPrice != null && !externalPrice.isNull()
				&& externalPrice.doubleValue() != 0.0) {
			pricingInfo.setPrice(employee, externalPrice.doubleValue());
			return pricingInfo;
		}

		// If nothing helps, set price to 0
		pricingInfo.setPrice(null, 0);
		return pricingInfo;
	}

	/**
	 * Get the external resource price of the given job
	 * 
	 * @param job
	 *            the job document
	 * @param recalculateCache
	 *            Cache of computations
	 * @return the resource price
	 * @throws DatastoreException
	 */
	public static double getResourcePrice(Document job,
			ComputationCache recalculateCache) throws DatastoreException {
		return getResourcePrice(job, recalculateCache, true);
	}

	/**
	 * Get the resource price from this job and field
	 * 
	 * @param job
	 *            the job document
	 * @param recalculateCache
	 *            Cache of computations
	 * @param external
	 *            if true take the external price, otherwise take the internal
	 *            one
	 * @return the resource price
	 * @throws DatastoreException
	 */
	public static double getResourcePrice(Document job,
			ComputationCache recalculateCache, boolean external)
			throws DatastoreException {

		double resourcePrice = 0.0;

		DocumentLink resourceItem = null;
		ValueList resourceItems = null;

		// A ResourceItem field holding an empty value is treated as no resource item.
		if (job.hasValue("ResourceItem")
				&& !job.getValue("ResourceItem").isNull()) {
			resourceItem = job.documentLinkValue("ResourceItem");
		}
		if (job.hasValue("ResourceItems")) {
			ValueList resColl = job.collectionValue("ResourceItems");
			// An empty ResourceItems list is passed on as null, so it cannot shadow a single
			// ResourceItem.
			if (resColl.size() > 0) {
				resourceItems = resColl;
			}
		}

		// Without any resource the price is 0, and no project or customer lookup happens.
		if (resourceItem != null || resourceItems != null) {
			resourcePrice = getResourcePrice(job.getApplication(), job
					.documentLinkValue("Project"), job.documentLinkValue("Occupation"),
					job.documentLinkValue("Employee"), resourceItem, resourceItems, recalculateCache,
					external).resourcePrice;
		}
		return resourcePrice;
	}

	/**
	 * Get the external price for the specified resourceItem(link) or the list
	 * of resourceItems.
	 * 
	 * @param application
	 *            the application
	 * @param projectLink
	 * @param occupationLink
	 * @param employeeLink
	 * @param resourceLink
	 *            the resource item document link
	 * @param resourceLinks
	 *            the list of resource item document links
	 * @param recalculateCache
	 * @return the pricing information
	 * @throws DatastoreException
	 */
	public static PricingInformation getResourcePrice(Application application, DocumentLink projectLink,
			DocumentLink occupationLink, DocumentLink employeeLink,
			DocumentLink resourceLink, ValueList resourceLinks,
			ComputationCache recalculateCache) throws DatastoreException {

		return getResourcePrice(application, projectLink, occupationLink, employeeLink,
				resourceLink, resourceLinks, recalculateCache, true);
	}

	/**
	 * Get the Price for the specified resourceItem(link) or the list of
	 * resourceItems (link) according to the hierarchy as follows: 1. Price from
	 * the project-wise resource item 2. Price from the customer-wise resource
	 * item 3. Price from the 'ResourceItem' itself 4. Hourly price of the
	 * occupation of the resource item
	 * 
	 * @param application
	 *            the application
	 * @param projectLink
	 * @param occupationLink
	 * @param employeeLink
	 * @param resourceLink
	 *            the resource item document link
	 * @param resourceLinks
	 *            the list of resource item document links
	 * @param recalculateCache
	 * @param externalPrice
	 *            if true get the external price, otherwise get the internal
	 *            price
	 * @return the pricing information
	 * @throws DatastoreException
	 */
	public static PricingInformation getResourcePrice(Application application,
			DocumentLink projectLink, DocumentLink occupationLink,
			DocumentLink employeeLink, DocumentLink resourceLink,
			ValueList resourceLinks, ComputationCache recalculateCache,
			boolean externalPrice) throws DatastoreException {

		// Built fresh here. totalPrice and workPrice stay 0 until a caller runs setPrice on the
		// returned object.
		PricingInformation pricingInfo = new PricingInformation();

		// Load project and customer for project- and customer-wise resource
		// prices (DoNotIgnoreDraftStatus)
		Document project = recalculateCache.getDocument(application, projectLink,
				true);
		Document customer = null;
		if (project != null) {
			DocumentLink customerLink = project
					.documentLinkValue("Customer");
			// Without a customer link the customer-wise steps are skipped, and only project-wise,
			// item-wise and occupation prices remain.
			if (customerLink != null) {
				customer = recalculateCache.getDocument(application,
						customerLink, true);

			}

		}

		// For every resource item find the resource price
		if (resourceLinks != null && resourceLinks.size() > 0) {

			// A non-empty resourceLinks list takes precedence. The single resourceLink is used
			// only when the list is null or empty.
			for (int i = 0; i < resourceLinks.size(); i++) {

				// Each item has its own try block. A failing item is reported and contributes
				// nothing, while the remaining items are still priced.
				try {
					final DocumentLink link = resourceLinks
							.get(i).documentLinkValue();
					link.setAccessControl(false);
					Document resourceItemDoc = application.getDocument(link);

					double localResourcePriceExt = 0.0;
					boolean hasCustomerWiseResource = false;
					boolean hasProjectWiseResource = false;

					if (project != null) {
						Project projectUtil = new Project(project);
						Document projectWiseResource = projectUtil
								.getProjectWiseResourceItem(resourceItemDoc
										.stringValue("Resource"),
										recalculateCache);

						if (projectWiseResource != null) {
							Value external = projectWiseResource
									.getValue("PriceExternal");
							if (!externalPrice) {
								external = projectWiseResource
										.getValue("PriceInternal");
							}

							// The order of precedence per item is: project-wise entry, then
							// customer-wise entry (only without a project-wise price), then the
							// item's own price (only without either), then the occupation price if
							// the result is still not positive.
							if (!external.isNull()) {
								localResourcePriceExt += external
										.doubleValue();
								hasProjectWiseResource = true;
								pricingInfo.addResource(resourceItemDoc,
										projectWiseResource, external
												.doubleValue());
							}
						}
					}

					// Check if a customer-wise resource price exists
					if (!hasProjectWiseResource && customer != null) {
						Customer customerUtil = new Customer(customer);
						Document customerWiseResource = customerUtil
								.getCustomerWiseResourceItem(resourceItemDoc
										.stringValue("Resource"),
										recalculateCache);
						if (customerWiseResource != null) {
							Value external = customerWiseResource
									.getValue("PriceExternal");
							if (!externalPrice) {
								external = customerWiseResource
										.getValue("PriceInternal");
							}

							if (!external.isNull()) {
								localResourcePriceExt += external
										.doubleValue();
								hasCustomerWiseResource = true;
								pricingInfo.addResource(resourceItemDoc,
										customerWiseResource, external
												.doubleValue());
							}
						}
					}

					// Now check resourceItem-wise Price
					if (!hasCustomerWiseResource
							&& !hasProjectWiseResource
							&& resourceItemDoc.getValue("PriceExternal") != null
							&& !resourceItemDoc.getValue(
									"PriceExternal").isNull()) {
						// The item's own price is taken only when PriceExternal is set, even when
						// the internal price is requested.
						if (externalPrice) {
							localResourcePriceExt = resourceItemDoc
									.doubleValue("PriceExternal");
							pricingInfo.addResource(resourceItemDoc,
									resourceItemDoc, resourceItemDoc
											.doubleValue("PriceExternal"));
						} else {
							localResourcePriceExt = resourceItemDoc
									.doubleValue("PriceInternal");
							pricingInfo.addResource(resourceItemDoc,
									resourceItemDoc, resourceItemDoc
											.doubleValue("PriceInternal"));
						}
					}

					// Now check for the Occupation price of the resource
					if (localResourcePriceExt <= 0.0
							&& resourceItemDoc
									.getValue("Occupation") != null
							&& !resourceItemDoc.getValue(
									"Occupation").isNull()) {
						// Reached only when no earlier step gave a positive price. A zero or
						// negative price from the item itself is replaced by the occupation's
						// HourlyPrice.
						DocumentLink resourceOccupationLink = resourceItemDoc
								.documentLinkValue("Occupation");
						resourceOccupationLink.setAccessControl(false);
						try {
							Document resourceOccupationDoc = application
									.getDocument(resourceOccupationLink);

							if (resourceOccupationDoc
									.getValue("HourlyPrice") != null
									&& !resourceOccupationDoc.getValue(
											"HourlyPrice")
											.isNull()) {
								localResourcePriceExt = resourceOccupationDoc
										.doubleValue("HourlyPrice");
								pricingInfo.addResource(resourceItemDoc,
										resourceOccupationDoc,
										resourceOccupationDoc
												.doubleValue("HourlyPrice"));
							}

						} catch (DatastoreException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}

					}

					// Per-item prices are summed. Two items at 20 and 15 give a resourcePrice of
					// 35.
					pricingInfo.resourcePrice += localResourcePriceExt;

				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}
		} else if (resourceLink != null) {

			// The single-link path follows the same precedence as the list path. Its item-wise
			// step is taken only when PriceExternal is set, as in the list path.
			try {
				resourceLink.setAccessControl(false);
				final Document resourceItemDoc = application
						.getDocument(resourceLink);

				double localResourcePrice = 0.0;
				boolean hasCustomerWiseResource = false;
				boolean hasProjectWiseResource = false;

				if (project != null) {
					Project projectUtil = new Project(project);
					Document projectWiseResource = projectUtil
							.getProjectWiseResourceItem(resourceItemDoc
									.stringValue("Resource"),
									recalculateCache);

					if (projectWiseResource != null) {
						Value external = projectWiseResource
								.getValue("PriceExternal");
						if (!externalPrice) {
							external = projectWiseResource
									.getValue("PriceInternal");
						}
						if (!external.isNull()) {
							localResourcePrice += external.doubleValue();
							hasProjectWiseResource = true;
							pricingInfo.addResource(resourceItemDoc,
									projectWiseResource, external
											.doubleValue());
						}
					}
				}
				// Check if a customer-wise resource price exists
				if (!hasProjectWiseResource && customer != null) {

					Customer customerUtil = new Customer(customer);
					Document customerWiseResource = customerUtil
							.getCustomerWiseResourceItem(resourceItemDoc
									.stringValue("Resource"),
									recalculateCache);
					if (customerWiseResource != null) {
						Value external = customerWiseResource
								.getValue("PriceExternal");
						if (!externalPrice) {
							external = customerWiseResource
									.getValue("PriceInternal");
						}
						if (!external.isNull()) {
							localResourcePrice += external.doubleValue();
							hasCustomerWiseResource = true;
							pricingInfo.addResource(resourceItemDoc,
									customerWiseResource, external
											.doubleValue());
						}
					}
				}

				// Now check resourceItem-wise Price
				if (!hasCustomerWiseResource
						&& !hasProjectWiseResource
						&& resourceItemDoc
								.getValue("PriceExternal") != null
						&& !resourceItemDoc.getValue(
								"PriceExternal").isNull()) {
					final String priceField = externalPrice ? "PriceExternal"
							: "PriceInternal";
					localResourcePrice = resourceItemDoc
							.doubleValue(priceField);
					pricingInfo.addResource(resourceItemDoc, resourceItemDoc,
							resourceItemDoc
									.doubleValue(priceField));
				}

				// Now check for the Occupation price of the resource
				if (localResourcePrice <= 0.0
						&& resourceItemDoc.getValue("Occupation") != null
						&& !resourceItemDoc.getValue("Occupation")
								.isNull()) {

					DocumentLink resourceOccupationLink = resourceItemDoc
							.documentLinkValue("Occupation");
					resourceOccupationLink.setAccessControl(false);
					try {
						Document resourceOccupationDoc = application
								.getDocument(resourceOccupationLink);

						if (resourceOccupationDoc
								.getValue("HourlyPrice") != null
								&& !resourceOccupationDoc.getValue(
										"HourlyPrice").isNull()) {
							localResourcePrice = resourceOccupationDoc
									.doubleValue("HourlyPrice");
							pricingInfo.addResource(resourceItemDoc,
									resourceOccupationDoc,
									resourceOccupationDoc
											.doubleValue("HourlyPrice"));
						}
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}

				}

				pricingInfo.resourcePrice += localResourcePrice;

			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

		}

		return pricingInfo;

	}

	/**
	 * This method supposes the job document to be set to an actual job
	 * document. The hourly production price is determined as follows:
	 * <ol>
	 * <li>Occupation-specific price</li>
	 * <li>Price from the Projectile configuration</li>
	 * </ol>
	 * 
	 * @return The per hour production price for this job.
	 */
	public double getHourlyPriceProduction() throws DatastoreException {
		// Get occupation
		DocumentLink occupation = job
				.documentLinkValue("Occupation");
		// Get Application
		Application application = job.getApplication();
		// Get Projectile
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);
		// Get hourly price
		double hourlyPriceInternal = 0;
		// Any failure reading the occupation is ignored and leaves the price at 0.
		try {
			Document occ = application.getDocument(occupation);
			if (occ.hasValue("HourlyPriceProduction")) {
				hourlyPriceInternal = occ
						.doubleValue("HourlyPriceProduction");
			}
		} catch (Exception ex) {
		}
		// Both a missing and a zero occupation price fall back to the configured
		// HourlyPriceProduction. If neither exists the result is 0.
		if (hourlyPriceInternal == 0
				&& projectile.getConfig().hasValue(
						"HourlyPriceProduction")) {
			hourlyPriceInternal = projectile.getConfig().doubleValue(
					"HourlyPriceProduction");
		}
		return hourlyPriceInternal;
	}

	/**
	 * Gets the project of the current job. May return {@code null} if no
	 * project is set.
	 * 
	 * @param useAccessControl
	 *            If <code>true</code>, accessability of the project document
	 *            associated with this job is checked.
	 * @return The project or {@code null}.
	 */
	public Document getProject(boolean useAccessControl) {
		// An absent or empty Project yields null. Access and not-found failures are reported and
		// also yield null.
		Value value = job.getValue("Project");
		if (value == null || value.isNull()) {
			return null;
		}
		DocumentLink documentLink = value.documentLinkValue();
		// This changes the link taken from the job's value, not a copy.
		documentLink.setAccessControl(useAccessControl);
		Document document = null;
		Application application = job.getApplication();
		try {
			document = application.getDocument(documentLink);
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}
		return document;
	}

	/**
	 * Gets the occupation associated with the current job. May return {@code null} if no
	 * occupation is set.
	 * 
	 * @return The occupation or {@code null}.
	 */
	public Document getOccupation() {
		return getOccupation(true);
	}

	/**
	 * Gets the occupation of the current job. May return {@code null} if no
	 * occupation is set.
	 * 
	 * @param useAccessControl
	 *            If <code>true</code>, accessability of the occupation document
	 *            associated with this job is checked.
	 * @return The occupation or {@code null}.
	 */
	public Document getOccupation(boolean useAccessControl) {
		// Same pattern as getProject. The no-argument variant checks access.
		Value value = job.getValue("Occupation");
		if (value == null || value.isNull()) {
			return null;
		}
		DocumentLink documentLink = value.documentLinkValue();
		documentLink.setAccessControl(useAccessControl);
		Document document = null;
		Application application = job.getApplication();
		try {
			document = application.getDocument(documentLink);
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}
		return document;
	}

	/**
	 * Gets the employee associated with the current job. May return {@code null} if no
	 * employee is set.
	 * 
	 * @return The employee or {@code null}.
	 */
	public Document getEmployee() {
		return getEmployee(true);
	}

	/**
	 * Gets the employee of the current job. May return {@code null} if no
	 * employee is set.
	 * 
	 * @param useAccessControl
	 *            If <code>true</code>, accessability of the employee document
	 *            associated with this job is checked.
	 * @return The employee or {@code null}.
	 */
	public Document getEmployee(boolean useAccessControl) {
		// Same pattern as getProject. The no-argument variant checks access.
		Value value = job.getValue("Employee");
		if (value == null || value.isNull()) {
			return null;
		}
		DocumentLink documentLink = value.documentLinkValue();
		documentLink.setAccessControl(useAccessControl);
		Document document = null;
		Application application = job.getApplication();
		try {
			document = application.getDocument(documentLink);
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}

		return document;
	}

	/**
	 * Get begin of job
	 * 
	 * @return begin of job
	 */
	public DateTime begin() {
		return job.dateTimeValue("BeginDatePlanning");
	}

	/**
	 * Get end of job
	 * 
	 * @return end of job
	 */
	public DateTime end() {
		return job.dateTimeValue("EndDatePlanning");
	}

	/**
	 * Get all employees suitable for the occupation of the current job.
	 * 
	 * @return A {@code CollectionDocument} of suitable employees.
	 */
	public CollectionDocument getSuitableEmployees() throws DatastoreException {
		Application application = job.getApplication();
		return getSuitableEmployees(application, job
				.documentLinkValue("Occupation"));
	}

	/**
	 * Get all possible employees for a given occupation (either direct or
	 * inherited).
	 * 
	 * @param application
	 *            Current application context.
	 * @param occupationLink
	 *            The DL of the occupation for which the employees should be
	 *            found.
	 * @return The suitable employees.
	 * @throws DatastoreException
	 */
	public static CollectionDocument getSuitableEmployees(
			Application application, DocumentLink occupationLink)
			throws DatastoreException {
		// The link is copied first so that turning off access control does not affect the caller's
		// link.
		occupationLink = new DocumentLink(occupationLink);
		occupationLink.setAccessControl(false);
		try {
			return getSuitableEmployees(application, application
					.getDocument(occupationLink));
		} catch (AccessException ex) {
			// Callers see an access failure as a NullPointerException carrying this message.
			throw new NullPointerException("Error in the Accessmanagement");
		}
	}

	/**
	 * Get all possible employees for a given occupation (either direct or
	 * inherited).
	 * 
	 * @param application
	 *            Current application context.
	 * @param occupation
	 *            The occupation document for which the employees should be
	 *            found.
	 * @return The suitable employees.
	 * @throws DatastoreException
	 */
	public static CollectionDocument getSuitableEmployees(
			Application application, Document occupation)
			throws DatastoreException {
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		// possible employee states
		ValueList plannableEmployees = new ValueListImpl(application);
		Document projectileConfig = projectile
				.getCustomization("Projectile");
		if (projectileConfig != null
				&& projectileConfig
						.hasValue("PlannableEmployeesTable")) {
			plannableEmployees = projectileConfig
					.collectionValue("PlannableEmployeesTable");

		}

		// One slot for the Active clause plus one per configured state. Two configured states give
		// three clauses.
		int clauseCount = 1;
		clauseCount += plannableEmployees.size();

		Query q = new Query();
		q.setDocumentType("Employee");
		// Query expression 1 checks if the Active checkbox is toggled
		QueryExpression qes1[] = new QueryExpression[clauseCount];
		qes1[0] = Query.exp("Active", "=", new Value(true));
		// Further expressions check for the plannable employee states
		// configured in the Projectile configuration
		for (int i = 0; i < plannableEmployees.size(); i++) {
			String state = plannableEmployees.get(i).stringValue();
			qes1[i + 1] = Query.exp("Status", "=", new Value(state));

		}

		// The clauses are joined with the false flag, the form this file also uses for the
		// either-or conditions in getStandbyExpression.
		q.addQueryExpression(new QueryExpression(false, qes1));
		// Load all employees (SQL)
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		// Sort employees appropriate
		q.setSorting(application.getDescriptiveSorting());

		// Restrict to employees having the occupation as skill
		if (occupation != null) {
			// The skill restriction is added only for a non-null occupation. With null, every
			// plannable employee is returned.
			q.addQueryExpression(new QueryExpression("Skills",
					(byte) 9, new Value(
							new DocumentLink(occupation))));
		}

		CollectionDocument employees = application.performQuery(q);
		// Employees of parent occupations are merged in recursively. The ParentOccupation chain
		// must be free of cycles, or the recursion never ends.
		if (occupation != null
				&& occupation.hasValue("ParentOccupation")
				&& occupation
						.documentLinkValue("ParentOccupation") != null) {
			employees
					.getCollection()
					.add(
							(getSuitableEmployees(
									application,
									occupation
											.documentLinkValue("ParentOccupation")))
									.getCollection(), false, (byte) 1);
		}
		return employees;
	}

	/**
	 * Tells the containing project that the job document has changed. This is
	 * achieved by calling
	 * {@link de.norvovex.project.Project#hasChanged(boolean, boolean, ComputationCache, boolean, boolean)
	 * hasChanged(boolean, boolean, ...)} on the corresponding project. If the
	 * job document has no associated project document, no action is taken.
	 * 
	 * @param setCosts
	 *            Indicator of whether costs should be determined.
	 * @param setTimes
	 *            Indicator of whether times should be determined.
	 * @throws DatastoreException
	 */
	public void hasChanged(boolean setCosts, boolean setTimes,
			ComputationCache recalculateCache) throws DatastoreException,
			ApplicationException {

		// If there is no project attached to this job, return without any
		// action
		DocumentLink link = job.documentLinkValue("Project");
		// A job without a project link does nothing, so no team member is added and no project
		// recalculation runs.
		if (link == null) {
			return;
		}
		link.setAccessControl(false);
		// The document the link may carry is dropped before the project is fetched without access
		// control.
		link.setDocument(null);
		Application application = job.getApplication();
		try {

			// Get the project without access control
			Document project = application.getDocument(link, true);
			Project projectUtil = new Project(project);
			// add the possible employee to the team
			if (setCosts) {
				// Only cost changes add the employee to the team. The buffered flag from the cache
				// decides whether the project is saved right away.
				boolean saveProjectNow = recalculateCache
						.getProjectHasChangedIsBuffered();
				projectUtil.addTeamMember(job
						.documentLinkValue("Employee"),
						saveProjectNow);
			}
			// The first two arguments are fixed as false and true. Only the cost and time flags
			// come from the caller.
			projectUtil.hasChanged(false, true, recalculateCache, setCosts,
					setTimes);
		} catch (AccessException ex) {
			application.handleException(ex);
		}
	}

	/**
	 * Close the job and set degree of completion to 100%. Does nothing if job
	 * is already closed.
	 */
	public void close() {
		// Get closing date
		Value closed = job.getValue("Closed");
		// Already closed
		if (!closed.isNull()) {
			// A set Closed value means the job is already closed. State and TimeToCompletion are
			// then left untouched, and no tracking state is recorded. This method does not save
			// the job document.
			return;
		}
		// Set closing date
		closed.setValue(new DateTime());
		// Set degree of completion
		job.setValue("State", 100.0);
		// Set time to completion to 0
		job.setValue("TimeToCompletion", 0.0);
		// Get Application
		Application application = job.getApplication();
		// Record the state in the time trackings
		TimeTracking.setState(application, job.stringValue("Job"), new DateTime(), new Value(
				100));
	}

	/**
	 * Get estimated working time during time interval [start, end)
	 * 
	 * @param start
	 *            begin of interval o be considered
	 * @param end
	 *            end of interval o be considered
	 * @return estimated working time
	 * @throws DatastoreException
	 */
	public double getEstimatedWorkingTime(DateTime start, DateTime end)
			throws DatastoreException {

		return getEstimatedWorkingTime(start, end, false, null);
	}

	/**
	 * Get estimated working time during time interval [start, end)
	 * 
	 * @param start
	 *            begin of interval o be considered
	 * @param end
	 *            end of interval o be considered
	 * @param reduceJobTimeByAlreadyWorked
	 *            reduce job time by time already worked
	 * @param jobTimes
	 *            already calculated TT times for work that actually might be
	 *            planned (TT again in plan mode)
	 * @return estimated working time
	 * @throws DatastoreException
	 */
	public double getEstimatedWorkingTime(DateTime start, DateTime end,
			boolean reduceJobTimeByAlreadyWorked, Hashtable jobTimes)
			throws DatastoreException {
		return getEstimatedWorkingTime(start, end,
				reduceJobTimeByAlreadyWorked, false, jobTimes);
	}

	/**
	 * Get estimated working time during time interval [start, end)
	 * 
	 * @param start
	 *            begin of interval o be considered
	 * @param end
	 *            end of interval o be considered
	 * @param reduceJobTimeByAlreadyWorked
	 *            reduce job time by time already worked
	 * @param useTimeForecast
	 *            use the latest time forecast that is given in time tracking
	 *            log, if available
	 * @param jobTimes
	 *            already calculated TT times for work that actually might be
	 *            planned (TT again in plan mode)
	 * @return estimated working time
	 * @throws DatastoreException
	 */
	public double getEstimatedWorkingTime(DateTime start, DateTime end,
			boolean reduceJobTimeByAlreadyWorked, boolean useTimeForecast,
			Hashtable jobTimes) throws DatastoreException {
		return getEstimatedWorkingTime(start, end,
				reduceJobTimeByAlreadyWorked, useTimeForecast, jobTimes, null);
	}

	/**
	 * Returns the estimated working time of the job document.
	 * 
	 * @param start
	 *            The date of start. If <code>null</code>, no start date is
	 *            used.
	 * @param end
	 *            The date of the end of the period. If <code>null</code>, no
	 *            end date is used.
	 * @param reduceJobTimeByAlreadyWorked
	 *            Flag that tells whether the time that has already been worked
	 *            on the current job should be deducted from the estimated
	 *            working time.
	 * @param useTimeForecast
	 *            Flag that signifies whether the time forecast as noted in the
	 *            last time tracking document of the job shall be used as
	 *            estimated time.
	 * @param jobTimes
	 *            cache to catch already calculated TT times for jobs
	 * @param employee
	 *            Employee document whose calendar should be considered for
	 *            this calculation. If <code>null</code>, then the employee
	 *            attached to the job document is used.
	 * @return A number representing the estimated working time. If
	 *         <code>start</code> and <code>end</code> are both
	 *         <code>null</code>, the (possibly reduced) estimated time of the
	 *         job is returned. Otherwise it is multiplied by the working hours
	 *         of the intersection of the job's planning interval with
	 *         [start, end] divided by the working hours of the job's whole
	 *         planning interval, both taken from the employee's calendar. If
	 *         one of these working hours is 0, then 0 is returned.
	 * @throws DatastoreException
	 */
	public double getEstimatedWorkingTime(DateTime start, DateTime end,
			boolean reduceJobTimeByAlreadyWorked, boolean useTimeForecast,
			Hashtable jobTimes, Document employee) throws DatastoreException {

		// totalTime starts from EstimatedTime and can only shrink through the reductions below.
		// Negative results are clamped to 0.
		double totalTime = job.doubleValue("EstimatedTime");
		Application application = job.getApplication();

		// If the user demands it, adjust t by the amount of time that has
		// already been worked on this job.
		if (reduceJobTimeByAlreadyWorked) {
			if (useTimeForecast) {
				// The forecast path takes TimeToCompletion from the tracking first in the Date
				// sorting. The hours are then subtracted from that tracking's date onward,
				// excluding the date itself.
				Query q = new Query();
				q.setAccessControl(false);
				q.setDocumentType("TimeTracking");
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
				q.add(Query.exp("Job", "=", new Value(job
						.stringValue("Job"))));
				q.add(Query.exp("TimeToCompletion", "!=",
						new Value((byte) 2)));
				q.setAccessControl(false);
				Sorting s = new Sorting(application);
				s.sort("Date", false);
				q.setSorting(s);
				CollectionDocument completions = application.performQuery(q);

				DateTime startDay = null;
				// Without any forecast tracking, startDay stays null, and all worked hours are
				// subtracted from EstimatedTime.
				if (completions.getDocumentCount() != 0) {
					totalTime = completions.getDocument(0).doubleValue(
							"TimeToCompletion");
					startDay = completions.getDocument(0).dateTimeValue(
							"Date");
				}
				totalTime -= getWorkingTime(startDay, false, null, true,
						jobTimes, false);

			} else {
				// This subtracts the ActualTime field or, if it is empty, the summed tracking time
				// of the whole job.
				totalTime -= getWorkingTime(null, true, null, true, jobTimes, false);
			}
		}

		// Reset specification to account for occasional overrun
		if (totalTime < 0) {
			totalTime = 0;
		}

		// If no dates are given, return the total time that has been determined
		// according to the specification given above.
		if ((start == null) && (end == null)) {
			// The employee, calendar and planning dates are needed only for an interval, so an
			// interval-free call works without them.
			return totalTime;
		}

		// Otherwise calculate t according to the formulae given above.
		if (employee == null) {
			try {
				DocumentLink employeeLink = job
						.documentLinkValue("Employee");
				if (employeeLink != null) {
					employeeLink.setAccessControl(false);
				}
				employee = application.getDocument(employeeLink);
			} catch (AccessException ex) {
			}
		}
		// An interval needs a calendar, which is taken from the employee's Filiale. A missing
		// employee is an error rather than 0.
		if (employee == null) {
			throw new DatastoreException(new LocalizedString("Error",
					"Employee of job was not set: $0", job.getDisplayName()));
		}
		String filiale = employee.stringValue("Filiale");
		Calendar calendar = ((Projectile) application
				.getComponentOfType(Projectile.class)).getCalendar(filiale);

		DateTime start1 = job.dateTimeValue("BeginDatePlanning");
		DateTime end1 = job.dateTimeValue("EndDatePlanning");

		if (start1 == null) {
			throw new DatastoreException(new LocalizedString("Error",
					"Begin date of job was not set: $0", job.getDisplayName()));
		}
		if (end1 == null) {
			throw new DatastoreException(new LocalizedString("Error",
					"End date of job was not set: $0", job.getDisplayName()));
		}
		end1.add(java.util.Calendar.DAY_OF_YEAR, 1);
		// maxTime is the job's whole planning span in calendar hours. For 10 working days at 8 h
		// it is 80.
		double maxTime = calendar.getWorkingDays(start1, end1)
				* calendar.getWorkingHoursDay();
		// A planning span with no working hours returns 0, which also avoids dividing by zero
		// below.
		if (maxTime == 0) {
			return 0;
		}

		// The planning span is narrowed to the requested interval. A start before the planning
		// begin and an end after the planning end leave the span unchanged.
		if (start != null) {
			if (start1.compare(start) == -1) {
				start1 = new DateTime(start);
			}
		}
		if (end != null) {
			if (end1.compare(end) == 1) {
				end1 = new DateTime(end);
				end1.add(java.util.Calendar.DAY_OF_YEAR, 1);
			}
		}
		double maxTimeDuring = calendar.getWorkingDays(start1, end1)
				* calendar.getWorkingHoursDay();

		if (maxTimeDuring == 0) {
			return 0;
		}
		
		// The estimate is spread evenly over working hours. With 40 h estimated, an 80 h span and
		// 32 h inside the interval, the result is 16.
		return (maxTimeDuring / maxTime) * totalTime;
	}

	/**
	 * Returns the estimated working time of the job document.
	 * 
	 * @param start
	 *            The start day of the interval.
	 * @param end
	 *            The end day of the interval
	 * @param reduceJobTimeByAlreadyWorked
	 *            Flag that tells whether the time that has already been worked
	 *            on the current job should be deducted from the estimated
	 *            working time.
	 * @param useTimeForecast
	 *            Flag that signifies whether the time forecast as noted in the
	 *            last time tracking document of the job shall be used as
	 *            estimated time.
	 * @param maxTime
	 *            The working hours of the whole planning interval of the job.
	 *            If <= 0, then 0 is returned.
	 * @param calendar
	 *            The working calendar for proper accounting of weekends,
	 *            absences etc.
	 * @param jobTimes
	 *            cache to catch already calculated TT times for jobs
	 * @param forecastCache
	 *            cache of already determined forecast times per job (maybe
	 *            <code>null</code>)
	 * @return A number representing the estimated working time. The estimated
	 *         working time of the job document is multiplied by the following
	 *         factor:
	 *         
	 * <pre>
	 * <code>
	 * calendar.workingDays(max(job.dateValue("BeginDatePlanning"), start),
	 * 		min(job.dateValue("EndDatePlanning"), end)) / maxTime
	 * </code>
	 * </pre>
	 * 
	 *         (i.e., if start and end define an interval that is only partially
	 *         covered by the planning interval of the job, only a part, given by
	 *         the above formula, corresponding to the working hours of
	 *         intersection of [start, end) and the job project interval of the
	 *         estimated time. Note that this factor can be > 1 and then extends
	 *         the estimated time. If maxTime <= 0, then 0 is returned.
	 * @throws DatastoreException
	 */
	public double getEstimatedWorkingTime(DateTime start, DateTime end,
			boolean reduceJobTimeByAlreadyWorked, boolean useTimeForecast,
			double maxTime, Calendar calendar, Hashtable jobTimes,
			Map forecastCache) throws DatastoreException {

		double totalTime = job.doubleValue("EstimatedTime");

		// If the user demands it, adjust t by the amount of time that has
		// already been worked on this job.
		if (reduceJobTimeByAlreadyWorked) {
			if (useTimeForecast) {
				Double totalTimeCached = null;
				// The forecast cache is keyed by the job's link and holds the reduced time before
				// clamping. It is consulted only on the forecast path.
				if (forecastCache != null) {
					totalTimeCached = (Double) forecastCache.get(job
							.createDocumentLink());
				}
				if (totalTimeCached != null) {
					totalTime = totalTimeCached.doubleValue();
				} else {
					Application application = job.getApplication();

					Query q = new Query();
					q.setAccessControl(false);
					q.setDocumentType("TimeTracking");
					q.setSpecialProperty("SQL_LoadAll", new Value(true));
					q.setSpecialProperty("MaxResultSize", new Value(1));
					q.add(Query.exp("Job", "=", new Value(job
							.stringValue("Job"))));
					q.add(Query
							.exp(
									"TimeToCompletion",
									"!=",
									new Value((byte) 2)));
					Sorting s = new Sorting(application);
					s.sort("Date", false);
					q.setSorting(s);
					CollectionDocument completions = application
							.performQuery(q);

					DateTime startDay = null;
					// Same forecast rule as the uncached overload, but only one tracking is
					// loaded.
					if (completions.getDocumentCount() != 0) {
						totalTime = completions.getDocument(0).doubleValue(
								"TimeToCompletion");
						startDay = completions.getDocument(0).dateTimeValue(
								"Date");
					}
					totalTime -= getWorkingTime(startDay, false, null, true,
							jobTimes, false);
					// The value is cached only after it has been computed, so a failing query
					// leaves no entry behind.
					if (forecastCache != null) {
						forecastCache.put(job.createDocumentLink(), new Double(
								totalTime));
					}
				}

			} else {
				totalTime -= getWorkingTime(null, true, null, true, jobTimes, false);
			}
		}

		// Reset specification to account for occasional overrun
		if (totalTime < 0) {
			totalTime = 0;
		}

		// If no dates are given, return the total time that has been determined
		// according to the specification given above.
		if ((start == null) && (end == null)) {
			return totalTime;
		}

		// Otherwise calculate t according to the formulae given above.
		DateTime start1 = job.dateTimeValue("BeginDatePlanning");
		// Unlike the other overload, both planning dates must be set here, because they are not
		// checked before use.
		DateTime end1 = job.dateTimeValue("EndDatePlanning");
		end1.add(java.util.Calendar.DAY_OF_YEAR, 1);
		if (start != null) {
			if (start1.compare(start) == -1) {
				start1 = new DateTime(start);
			}
		}
		if (end != null) {
			if (end1.compare(end) == 1) {
				end1 = new DateTime(end);
				end1.add(java.util.Calendar.DAY_OF_YEAR, 1);
			}
		}
		double maxTimeDuring = calendar.getWorkingDays(start1, end1)
				* calendar.getWorkingHoursDay();
		// maxTime comes from the caller and may differ from the narrowed span's basis. The factor
		// can therefore exceed 1, as the javadoc notes.
		if (maxTime <= 0) {
			return 0;
		}
		// With totalTime 20, maxTimeDuring 24 and maxTime 48, the result is 10.
		return totalTime * (maxTimeDuring / maxTime);
	}

	/**
	 * Get real working time for this job, identified by job document, within
	 * interval [start, end]
	 * 
	 * @param start
	 *            begin of interval to be considered
	 * @param equalStart
	 *            begin is included/excluded
	 * @param end
	 *            end of interval to be considered
	 * @param equalEnd
	 *            end is included/excluded
	 * @param jobTimes
	 *            cache for already precalculated job times
	 * @param takeAssessableTime
	 *            Take assessable time without extra normalized time
	 * @return real working time of this job within interval [start, end],
	 *         precalculated or calculated with DB search
	 */
	public double getWorkingTime(DateTime start, boolean equalStart,
			DateTime end, boolean equalEnd, Hashtable jobTimes, boolean takeAssessableTime) {
		// The stored field is used only when no interval is given. Any bound forces a query over
		// the trackings.
		if ((start == null) && (end == null)) {
			// Standard attribute?
			String timeField = "ActualTime";
			
			if (takeAssessableTime) {
				timeField = "AssessableTime";
			}
			
			// YES
			if (job.hasValue(timeField)) {
				// Is the standard attribute filled?
				if (!job.getValue(timeField).isNull()) {
					// YES: Return attribute
					return job.doubleValue(timeField);
				} else {
					// NO: fill it from the time trackings
					try {
						// Get job information
						updateWorkflowInformation(job);
						// An empty field is filled by updateWorkflowInformation, which also saves
						// the job and recalculates its project before the value is read.
						return job.doubleValue(timeField);
					} catch (Exception ex) {
						// If filling fails, the code falls through to the tracking query below
						// instead of returning 0.
						job.getApplication().handleException(ex);
					}
				}
			}
		}
		// Not specified OR retrieval of the time was not successful:
		// Calculate actual time by TT search
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);
		// The jobTimes cache is used only when every given bound is inclusive, because that is the
		// only form stored below.
		if (jobTimes != null && (equalStart || start == null)
				&& (equalEnd || end == null)) {
			Double jobTime = projectile.getJobTime(jobTimes,
					new DocumentLink(job), start, end);
			if (jobTime != null) {
				return jobTime.doubleValue();
			}
		}

		// Look for the time trackings of the job
		Query q = new Query();
		q.setDocumentType("TimeTracking");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q
				.addQueryExpression(new QueryExpression("Job",
						(byte) 0, job
								.getValue("Job")));

		// equalStart and equalEnd choose between the inclusive and exclusive comparison codes for
		// each bound.
		if (start != null && end != null) {
			// Begin and end given
			QueryExpression exp1 = null;
			if (equalEnd) {
				exp1 = new QueryExpression("Date",
						(byte) 3, new Value(end));
			} else {
				exp1 = new QueryExpression("Date",
						(byte) 2, new Value(end));
			}
			QueryExpression exp2 = null;
			if (equalStart) {
				exp2 = new QueryExpression("Date",
						(byte) 5, new Value(
								start));
			} else {
				exp2 = new QueryExpression("Date",
						(byte) 4, new Value(start));
			}
			q.addQueryExpression(new QueryExpression(true, exp1, exp2));
		} else if (start != null) {
			// Only begin
			if (equalStart) {
				q.addQueryExpression(new QueryExpression("Date",
						(byte) 5, new Value(
								start)));
			} else {
				q.addQueryExpression(new QueryExpression("Date",
						(byte) 4, new Value(start)));
			}

		} else if (end != null) {
			// Only end
			if (equalEnd) {
				q.addQueryExpression(new QueryExpression("Date",
						(byte) 3, new Value(end)));
			} else {
				q.addQueryExpression(new QueryExpression("Date",
						(byte) 2, new Value(end)));
			}
		}
		q.setAccessControl(false);
		Application application = job.getApplication();
		CollectionDocument wt = application.performQuery(q);

		// Add actual times
		double time = 0;
		for (int i = 0; i < wt.getDocumentCount(); i++) {
			// Assessable time comes from the TimeTracking helper. Otherwise only non-empty Time
			// values are added.
			if (takeAssessableTime) {
				time += (new TimeTracking(wt.getDocument(i))).getAssessableTime();
			} else {
				Value temp = wt.getDocument(i).getValue("Time");
				
				if ((temp != null) && (!temp.isNull())) {
					time += temp.doubleValue();
				}
			}
		}
		// Set it in cache
		if (jobTimes != null && (equalStart || start == null)
				&& (equalEnd || end == null)) {
			// Stored under the same inclusive-bounds condition as the lookup, so the cache never
			// holds a result for an exclusive bound.
			projectile.setJobTime(jobTimes, new DocumentLink(job), start, end,
					time);
		}
		return time;
	}

	/**
	 * Get resource working time for this job, identified by job document, within
	 * interval [begin, end]
	 * 
	 * @param begin
	 *            begin of interval to be considered, including
	 * @param end
	 *            end of interval to be considered, including
	 * @return tracked time of the time trackings marked as resource time within
	 *         interval [begin, end]
	 */
	public double getTTResourceTime(DateTime begin, DateTime end) {

		// Initialize double containing local resource time
		double resourceTime = 0.0;

		// Return 0 if no ressource is planned
		if (!job.hasValue("ResourceItem")) {
			// Only the single ResourceItem field is checked. A job using only ResourceItems
			// returns 0 here.
			return resourceTime;
		}
		// Return 0 if there are no Ressources
		if (job.getValue("ResourceItem").isNull()) {
			return resourceTime;
		}

		// Make a query for the job
		Query ttQuery = new Query();
		ttQuery.setAccessControl(false);
		ttQuery.setDocumentType("TimeTracking");
		ttQuery.add(Query.exp("Job", "=", job
				.getValue("Job")));
		// Unlike getTrackedResourceTime, this adds the whole Time of every matching tracking, not
		// only the periods marked as resource time.
		ttQuery.add(Query.exp("Time", ">", new Value(0.0)));

		// Restrict to the interval
		if (begin != null) {
			ttQuery
					.add(Query.exp("Date", ">=", new Value(begin)));
		}
		if (end != null) {
			ttQuery.add(Query.exp("Date", "<=", new Value(end)));
		}
		// The "~" comparison with "1" selects trackings whose InternalNote carries the resource
		// marker.
		ttQuery.add(Query.exp("InternalNote", "~", new Value("1")));
		// Perform the Query for the Time Tracking entries
		final CollectionDocument result = application.performQuery(ttQuery);

		// add up the time of every matching time tracking
		for (int t = 0; t < result.getDocumentCount(); t++) {
			Document ttDoc = result.getDocument(t);
			resourceTime += ttDoc.doubleValue("Time");
		}
		return resourceTime;
	}

	/**
	 * Get billed working time for this job, identified by job document, within
	 * interval [start, end]
	 * 
	 * @param start
	 *            begin of interval to be considered
	 * @param end
	 *            end of interval to be considered
	 * @param jobTimes
	 *            cache for already precalculated job times
	 * @return billed working time of this job within interval [start, end]
	 */
	public double getBilledWorkingTime(DateTime start, DateTime end,
			Hashtable jobTimes) {
		// Get working time until start
		double timeBefore = getWorkingTime(null, false, start, false, jobTimes, false);
		// Get billed time
		double billed = job.doubleValue("BilledTime");

		// Get working time during
		double timeDuring = getWorkingTime(start, true, end, true, jobTimes,false);
		// Billed time exceeding the time before, at most the time during
		double time = billed - timeBefore;
		// Billed hours are first used up by the work before start. Only the remainder falls into
		// the interval, and it is capped at the work done there.
		if (time < 0) {
			time = 0;
		}
		// For billed 50, 30 h before start and 15 h during the interval: 50 − 30 = 20, capped to
		// 15.
		if (time > timeDuring) {
			time = timeDuring;
		}
		return time;
	}

	/**
	 * Calculate the Start date (Date of the first time tracking found) and End
	 * date (date of last time tracking found). If none found both are null.
	 * 
	 * @return DateTime[0] = Startdate, DateTime[1] = Enddate
	 */
	public DateTime[] getActualStartAndEnd() {
		final DateTime[] result = new DateTime[2];

		result[0] = null;
		result[1] = null;

		final Application application = job.getApplication();
		// get the name of the job
		final Value jobName = job.getValue("Job");

		// find all time tracking entries for the job
		final Query q = new Query();
		q.setDocumentType("TimeTracking");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression("Job",
				(byte) 0, jobName));
		final CollectionDocument allTimes = application.performQuery(q);

		DateTime start = null;
		DateTime end = null;

		for (int i = 0; i < allTimes.getDocumentCount(); i++) {
			final Document actual = allTimes.getDocument(i);

			DateTime date = null;
			if (actual.getValue("Date") != null
					&& !actual.getValue("Date").isNull()) {
				date = actual.dateValue("Date");
			}

			// Trackings without a Date are ignored for both bounds.
			if (date != null) {

				if (start == null) {
					start = new DateTime(date);
				} else if (start.compare(actual
						.dateTimeValue("Date")) > 0) {
					start = new DateTime(date);
				}

				// set end date
				if (end == null) {
					end = new DateTime(date);
				} else if (end.compare(actual
						.dateTimeValue("Date")) < 0) {
					end = new DateTime(date);
				}
			}
		}

		// end is set whenever start is set, so both entries are either null or filled.
		if (start != null) {
			result[0] = new DateTime(start);
			result[1] = new DateTime(end);
		}

		return result;

	}

	/**
	 * Get capacities for time intervals
	 * 
	 * @param periods
	 *            list of time periods
	 * @return capacities belonging to the corresponding time periods, already
	 *         optimized to save database hits
	 * @throws DataNotFoundException
	 */
	public double[] getCapacity(Vector periods) throws DataNotFoundException {
		Application application = job.getApplication();
		double[] capacity = new double[periods.size()];
		for (int i = 0; i < periods.size(); i++) {
			capacity[i] = 0.0;
		}

		// Get employee
		Document employee = null;
		try {
			DocumentLink employeeLink = job
					.documentLinkValue("Employee");
			if (employeeLink != null) {
				employeeLink.setAccessControl(false);
			}
			employee = application.getDocument(employeeLink);
		} catch (AccessException ex) {
		}
		// The employee must be reachable. Its Filiale selects the calendar that all periods share.
		String filiale = employee.stringValue("Filiale");
		Calendar calendar = ((Projectile) application
				.getComponentOfType(Projectile.class)).getCalendar(filiale);

		// Get the planning interval of the job
		DateTime start = job.dateTimeValue("BeginDatePlanning");
		// The planning end is copied before it is shifted, so the job's own value is not moved.
		DateTime end = new DateTime(job
				.dateTimeValue("EndDatePlanning"));
		end.add(java.util.Calendar.DAY_OF_YEAR, 1);

		// maxTime is computed once for the whole planning span and passed to every period, so each
		// period's share is measured against the same basis.
		double maxTime = calendar.getWorkingDays(start, end)
				* calendar.getWorkingHoursDay();

		try {
			// estimation of working time can be optimized by giving methods a
			// forecast cache that avoids unnecessary database hits
			Map forecastCache = new HashMap();
			// One shared forecast cache means the forecast query runs at most once for all
			// periods. jobTimes is null, so worked hours are read freshly.
			for (int i = 0; i < periods.size(); i++) {
				TimePeriod period = (TimePeriod) periods.elementAt(i);
				capacity[i] = getEstimatedWorkingTime(period.getStart(), period
						.getEnd(), true, true, maxTime, calendar, null,
						forecastCache);
			}
		} catch (Exception ex) {
			// A failure stops the loop. Periods already computed keep their values, and the rest
			// stay 0.
			job.getApplication().handleException(ex);
		}

		return capacity;
	}

	/**
	 * Update workflow and status information for the job referred by the given
	 * job document.
	 * 
	 * @param job
	 *            The job document for whose current account entry are to be
	 *            updated.
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public static void updateWorkflowInformation(Document job)
			throws DatastoreException, ApplicationException {
		// Prepare a Query for the TimeTracking database entries
		Application application = job.getApplication();
		// Get a reference to the ComputationCache
		final ComputationCache recalculateCache = ComputationCache
				.getInstance(application);

		// All trackings of the job are loaded without access control, because every total below is
		// rebuilt from scratch.
		Query q = new Query();
		q.setAccessControl(false);
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType("TimeTracking");
		q.addQueryExpression(new QueryExpression("Job",
				(byte) 0, job
						.getValue("Job")));

		double actualTimeEmployee = 0.0;
		double actualTimeResource = 0.0;

		// Resource periods are counted only when the single ResourceItem field is set.
		boolean useResourceTime = false;
		if (job.hasValue("ResourceItem")
				&& !job.getValue("ResourceItem").isNull()) {
			useResourceTime = true;
		}

		double assessableTime = 0.0;
		double actualTimeRest = 0.0;
		double actualTimeRestResource = 0.0;

		// An empty ModifiedTime counts as 0 in the rest time.
		double modifiedTime = 0.0;
		if ((job.hasValue("ModifiedTime"))
				&& (!job.getValue("ModifiedTime").isNull()))
			modifiedTime = job.doubleValue("ModifiedTime");

		Value state = null;
		boolean useState = job.hasValue("State");
		if (useState) {
			// Ascending Date order is requested only when State is used, so the last non-empty
			// State seen belongs to the latest tracking.
			q.sort("Date", true);
		}

		// Add actual times
		CollectionDocument timeTrackings = application.performQuery(q);
		for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
			Document tt = timeTrackings.getDocument(i);

			// Get the time
			actualTimeEmployee += tt.doubleValue("Time");

			// Get the AssessableTime
			if (tt.hasValue("AssessableTime")) {
				assessableTime += tt.doubleValue("AssessableTime");
			}

			// FILL REST TIMES
			if ((job.hasValue("ModificationDate"))
					&& (job.hasValue("ExternalPriceCache"))) {
				// Rest time needs both ModificationDate and ExternalPriceCache on the job. With an
				// empty ModificationDate every tracking counts.
				if (!job.getValue("ModificationDate").isNull()) {
					if (tt.dateValue("Date").compareTo(
							job.dateValue("ModificationDate")) > 0) {
						actualTimeRest += tt.doubleValue("Time");
					}
				} else {
					actualTimeRest += tt.doubleValue("Time");
				}
			}

			if (useState) {
				Value tmp = tt.getValue("State");
				// Empty States are skipped, so a later tracking without State does not erase an
				// earlier value.
				if (!tmp.isNull()) {
					state = tmp;
				}
			}

			// now loop through all ttPeriods and check if there is a note
			// marking resource time
			if (useResourceTime) {
				final TimeTracking ttUtil = new TimeTracking(tt);

				// Within a tracking, only the periods whose internal note equals "1" count as
				// resource hours.
				for (int period = 0; period < ttUtil.getPeriodCount(); period++) {
					if (ttUtil.getInternalNote(period) != null
							&& ttUtil.getInternalNote(period).equals("1")) {
						double resHours = ttUtil.getPeriod(period).getHours();
						actualTimeResource += resHours;

						// FILL REST TIMES FOR RESOURCE
						if ((job.hasValue("ModificationDate"))
								&& (job.hasValue("ExternalPriceCache"))) {
							if (!job.getValue("ModificationDate")
									.isNull()) {
								if (tt.dateValue("Date")
										.compareTo(
												job
														.dateValue("ModificationDate")) > 0) {
									actualTimeRestResource += resHours;
								}
							} else {
								actualTimeRestResource += resHours;
							}
						}
					}
				}

			}

		}

		// ActualTimeRest = actual time - assessable time + modified time
		actualTimeRest = (actualTimeEmployee - assessableTime + modifiedTime);

		// Set Actualtime, Calculated with Time Tracking Document entries
		job.setValue("ActualTime", actualTimeEmployee);

		// Only for job templates containing all cost and rest fields
		if (job.hasValue("ActualCost")
				&& job.hasValue("ActualTimeRest")
				&& job.hasValue("ActualCostRest")
				&& (job.hasValue("DiffPlanActualTime"))
				&& (job.hasValue("DiffPlanActualCost"))
				&& (job.hasValue("DiffPlanActualTimeRest"))
				&& (job.hasValue("DiffPlanActualCostRest"))) {

			// An empty ExternalPriceCache prices the hours at 0.
			double externalPrice = 0.0;
			if (!job.getValue("ExternalPriceCache").isNull()) {
				externalPrice = job
						.doubleValue("ExternalPriceCache");
			}

			double externalPriceResource = 0.0;
			if (job.hasValue("ExternalPriceResourceCache")
					&& !job.getValue("ExternalPriceResourceCache")
							.isNull()) {
				externalPriceResource = job
						.doubleValue("ExternalPriceResourceCache");
			}

			// Calculate the new Actual Costs , if resourceCalculation, take
			// resource price into account
			double jobCost = actualTimeEmployee * externalPrice
					+ actualTimeResource * externalPriceResource;

			// Set actual cost
			job.setValue("ActualCost", jobCost);
			// Actual time rest
			job.setValue("ActualTimeRest", actualTimeRest);
			// Actual cost rest
			job.setValue("ActualCostRest", actualTimeRest
					* externalPrice + actualTimeRestResource
					* externalPriceResource);

			// Calculate Estimated cost/time Rest
			double estimatedTimeRest = job
					.doubleValue("EstimatedTime") - assessableTime;
			// EstimatedTimeRest is not clamped and goes negative once assessable time exceeds the
			// estimate. For estimated 50 and assessable 32 it is 18.
			job.setValue("EstimatedTimeRest", estimatedTimeRest);
			job.setValue("EstimatedCostRest", estimatedTimeRest
					* (externalPrice + externalPriceResource));

			// Calculate JobResults based on EP

			job.setValue("DiffPlanActualTime", job
					.doubleValue("EstimatedTime")
					- job.doubleValue("ActualTime"));
			// EstimatedCost is read as stored. Only ActualCost was recomputed above, at employee
			// hours times ExternalPriceCache plus resource hours times the resource price. For
			// example, 40 × 90 + 5 × 20 = 3700.
			job.setValue("DiffPlanActualCost", job
					.doubleValue("EstimatedCost")
					- job.doubleValue("ActualCost"));

			// REST
			job.setValue("DiffPlanActualTimeRest",
					estimatedTimeRest - actualTimeRest);
			job.setValue("DiffPlanActualCostRest", job
					.doubleValue("EstimatedCostRest")
					- job.doubleValue("ActualCostRest"));

			// Set assessable Cost
			double assessableCost = assessableTime
					* (externalPrice + externalPriceResource);

			// Assessable hours are priced at the sum of both cached prices. For example, 32 h ×
			// (90 + 20) = 3520.
			job.setValue("AssessableCost", new Value(assessableCost));
		}

		// Set assessable Time
		if (job.hasValue("AssessableTime")) {
			// Written only for templates that have the field.
			job.setValue("AssessableTime", assessableTime);
		}

		if (useState) {
			if (state == null) {
				// Without any tracking State the job's State is reset to 0.
				job.setValue("State", 0.0);
			} else {
				job.setValue("State", state);
			}
		}

		// Set the time that is left to completion
		if (job.hasValue("TimeToCompletion")) {
			// The summary helper is run for this single job. Its third entry is the forecast left
			// after the hours logged since the last estimate.
			Vector jobVector = new Vector();
			jobVector.addElement(job);
			Hashtable jobData = Job.getOverallStateAndTimeLeft(jobVector);
			Double[] data = (Double[]) jobData.get((new DocumentLink(job))
					.toString());
			// No estimate from the time trackings
			if (data[2] == null) {
				// Without a forecast, TimeToCompletion is EstimatedTime minus ActualTime, floored
				// at 0. Estimated 50 and actual 40 give 10.
				if (!job.getValue("EstimatedTime").isNull()
						&& !job.getValue("ActualTime").isNull()) {
					// Estimated Time greater than actual time
					if (job.doubleValue("EstimatedTime") >= job
							.doubleValue("ActualTime")) {
						job
								.setValue("TimeToCompletion",
										job
												.doubleValue("EstimatedTime")
												- job
														.doubleValue("ActualTime"));
					} else {
						// Time to completion = 0
						job.setValue("TimeToCompletion",
								new Value(0.0));
					}
				}
			} else {
				double timeToCompletion = data[2].doubleValue();
				// A forecast already overrun by logged hours is stored as 0 rather than negative.
				if (timeToCompletion >= 0) {
					job.setValue("TimeToCompletion",
							timeToCompletion);
				} else {
					// 0 Time to completion
					job.setValue("TimeToCompletion", new Value(0.0));
				}
			}
		}

		// Save document without actions
		job.getDatastore().activateActions(false);
		// The job is saved with datastore actions switched off, so this save does not trigger the
		// job's own actions.
		try {
			job.save(true);
		} finally {
			job.getDatastore().activateActions(true);
		}
		// Make sure that associated project document is updated, if necessary
		final Job jobUtil = new Job(job);
		// The project is loaded without access control and recalculated only for times, not costs.
		final Document project = jobUtil.getProject(false);
		if (project != null) {
			Project projectUtil = new Project(project);
			projectUtil.hasChanged(false, true, recalculateCache, false, true);
		}
	}

	/**
	 * Move the planning interval of the job and save it.
	 * 
	 * @param type
	 *            type of time interval
	 * @param amount
	 *            amount of type steps to move
	 * @param moveBeginOnly
	 *            only the begin is moved
	 * @param moveEndOnly
	 *            only the end is moved
	 * @throws ApplicationException
	 * @throws DatastoreException
	 */
	public void move(int type, int amount, boolean moveBeginOnly,
			boolean moveEndOnly) throws DatastoreException,
			ApplicationException {
		DateTime begin = job.dateTimeValue("BeginDatePlanning");
		// With both flags set, nothing moves, but the job is still saved.
		if (!moveEndOnly) {
			begin.add(type, amount);
			job.setValue("BeginDatePlanning", begin);
		}
		DateTime end = job.dateTimeValue("EndDatePlanning");
		if (!moveBeginOnly) {
			end.add(type, amount);
			job.setValue("EndDatePlanning", end);
		}
		// The finally block switches actions back on even when the save fails.
		try {
			job.getDatastore().activateActions(false);
			job.save(true);
		} finally {
			job.getDatastore().activateActions(true);
		}
	}

	/**
	 * Return the actual completion degree (state) and the time to completion
	 * for every job given in the vector. Additionally, a summary for all jobs
	 * is given.
	 * 
	 * @param jobs
	 *            The jobs that should be checked.
	 * @return The hashtable is filled with an array of three Double objects for
	 *         every job, mapped to the job's general identifier. There is an
	 *         additional entry with key "Total" that gives the above-mentioned
	 *         summary for all jobs. This array has the following structure:
	 *         <ol>
	 *         <li>Is the time to completion or <code>null</code> if no
	 *         estimate is available.</li>
	 *         <li>Is the completion degree or <code>null</code> if no value is
	 *         available.</li>
	 *         <li>Is the estimated time to completion derived as the difference
	 *         between <code>[0]</code> and the sum of the tracked times
	 *         since the last estimate.</li>
	 *         </ol>
	 */
	public static Hashtable getOverallStateAndTimeLeft(Vector jobs) {
		// Create a hashtable for the results that will be returned
		Hashtable resultHashtable = new Hashtable();
		// Overall completion degree
		double overallState = 0;
		// Overall time left
		double overallTimeLeft = 0;

		// Overall done work
		double overallActualTime = 0;

		// Time of all tracked time, that has been logged after the last status
		// was in the time tracking log
		double overallTimeAfterLastEstimate = 0;

		// For all jobs in the vector
		for (int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {
			// Create a result array
			Double[] result = new Double[3];
			// 0 --> Time left
			// 1 --> Completion degree
			// 2 --> Time left after latest estimate
			result[0] = null;
			// Entries stay null when the job has no estimate, or when its estimate leaves no time
			// and its latest State is not 100.
			result[1] = null;
			result[2] = null;
			// The current job
			Document job = (Document) jobs.elementAt(jobIndex);
			// Get application
			Application application = job.getApplication();
			// Make a query for the job
			Query query = new Query();
			query.setDocumentType("TimeTracking");
			query.setAccessControl(false);
			query.addQueryExpression(new QueryExpression("Job",
					(byte) 0, job
							.getValue("Job")));
			// State or TimeToCompletion has been set
			QueryExpression[] exp = new QueryExpression[2];
			// A tracking qualifies when either State or TimeToCompletion passes its filter. The
			// first one in descending Date order is the latest estimate.
			exp[0] = Query.exp("State", "!=", new Value((byte) 2));
			exp[1] = Query.exp("TimeToCompletion", "!=", new Value((byte) 2));
			query.add(new QueryExpression(false, exp));
			// Sort query descending to date
			query.descend("Date");

			// Perform the query for estimated time values
			CollectionDocument estimates = application.performQuery(query);
			// If there is at least one document
			if (estimates.getDocumentCount() > 0) {
				// Init job time left
				double jobTimeLeft = 0;
				// Init job actual time
				double jobActualTime = 0;

				// Will contain date of latest estimate
				DateTime dateOfLastEstimate = null;
				// Get actual time
				if (!job.getValue("ActualTime").isNull()) {
					// ActualTime is read from the job document, not summed from trackings, so it
					// must be current.
					jobActualTime = job.doubleValue("ActualTime");
				}

				// Get latest document
				Document lastTimeTracking = estimates.getDocument(0);
				// Get "Time to completion" value
				if (!lastTimeTracking.getValue("TimeToCompletion")
						.isNull()) {
					// TimeToCompletion takes precedence. State is used only when TimeToCompletion
					// is empty.
					jobTimeLeft = lastTimeTracking
							.doubleValue("TimeToCompletion");
				} else {
					// Derive from "State" (Only if "time to completion"
					// is not set)
					if (!lastTimeTracking.getValue("State")
							.isNull()) {
						double state = lastTimeTracking
								.doubleValue("State");
						if (state > 0) {
							// The remaining time follows linearly from the degree of completion.
							// 30 h done at 60 % gives 30 / 60 × 100 − 30 = 20 h left.
							jobTimeLeft = (jobActualTime / state) * 100
									- jobActualTime;
						}
					}
				}

				if (!lastTimeTracking.getValue("State").isNull()) {
					// if job was finished e.g. state is 100% set timetoCompletion calculation to 0
					double state = lastTimeTracking
					.doubleValue("State");
					// A State of exactly 100 marks the job as finished with no time left. These
					// values are replaced below if a positive forecast exists.
					if (state == 100) {
						result[0] = new Double(0);
						result[1] = new Double(100);
						result[2] = new Double(0);
					}
				}

				// Add values to overall values
				overallTimeLeft += jobTimeLeft;
				// Jobs with zero time left still add their actual time to the totals.
				overallActualTime += jobActualTime;
				// Get the sum of jobActualTime and jobTimeLeft
				double jobSum = jobActualTime + jobTimeLeft;
				// If there is an estimate
				if (jobTimeLeft > 0) {
					// Get date of latest estimate
					dateOfLastEstimate = new DateTime(lastTimeTracking
							.dateValue("Date"));
					// If jobSum has a value, calculate the job's state
					double jobState = 0;
					if (jobSum > 0) {
						// With 30 h done and 20 h left, the state is 30 / 50 × 100 = 60 %.
						jobState = (jobActualTime / jobSum) * 100;
					}
					result[0] = new Double(jobTimeLeft);
					result[1] = new Double(jobState);
					// Calculate time spent after latest valid estimate of the
					// time to completion of the job
					Query internalQuery = new Query();
					internalQuery.setDocumentType("TimeTracking");
					internalQuery.addQueryExpression(new QueryExpression(
							"Job",
							(byte) 0, job
									.getValue("Job")));
					// Only trackings dated after the estimate's date and with positive Time reduce
					// the forecast.
					internalQuery.addQueryExpression(new QueryExpression(
							"Date", (byte) 4,
							new Value(dateOfLastEstimate)));
					internalQuery.addQueryExpression(new QueryExpression(
							"Time", (byte) 4,
							new Value(0.0)));
					// Time after last estimate
					double timeAfterLastEstimate = 0;
					// Add actual time
					CollectionDocument timeTrackings = application
							.performQuery(internalQuery);
					for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
						Document timeTracking = timeTrackings.getDocument(i);
						timeAfterLastEstimate = timeAfterLastEstimate
								+ timeTracking.doubleValue("Time");
					}
					// The third entry can go negative once more hours were logged than forecast.
					overallTimeAfterLastEstimate += timeAfterLastEstimate;
					// Set time left after logged time
					result[2] = new Double(jobTimeLeft - timeAfterLastEstimate);
				}

			}
			// Get a string representation of the document link
			String key = (new DocumentLink(job)).toString();
			// Put the result in the result hashtable
			resultHashtable.put(key, result);
		}
		// Make an array for the totals
		Double[] totalResult = new Double[3];
		// Get the sum of jobActualTime and jobTimeLeft
		double sum = overallActualTime + overallTimeLeft;

		// Get the state
		if (sum > 0) {
			// The overall state weights each job by its hours, not by its percentage.
			overallState = (overallActualTime / sum) * 100;
			totalResult[0] = new Double(overallTimeLeft);
			totalResult[1] = new Double(overallState);
			totalResult[2] = new Double(overallTimeLeft
					- overallTimeAfterLastEstimate);
		} else {
			// Without any actual or remaining hours, all three totals are null.
			totalResult[0] = null;
			totalResult[1] = null;
			totalResult[2] = null;
		}
		// Insert total result in the hashtable
		resultHashtable.put("Total", totalResult);
		// Return the hashtable
		return resultHashtable;
	}

	/**
	 * For a set of jobs, determine the first time tracking (from ascending
	 * timestamp ordering) and the last time tracking - given, that the job
	 * is closed!
	 * 
	 * @param jobs
	 *            The jobs to check: A vector of job documents.
	 * @return A hashtable with a (DateTime[]) array for every job document. The
	 *         array contains the begin of work as first entry and the end of
	 *         work as second entry. Both are <code>null</code> if there is
	 *         no work done at all.
	 */
	public static Hashtable getOverallBeginAndEnd(Vector jobs) {
		// Make a hashtable for the results
		Hashtable resultHashtable = new Hashtable();
		// Profile datetimes: 0 --> totalBeginDate, 1 --> totalEndDate
		DateTime[] overallTimeSpan = new DateTime[2];
		// Start and end date
		DateTime overallBegin = null;
		DateTime overallEnd = null;
		// Flag indicating, that there is at least one job with the attribute
		// "Closed" not set
		boolean oneJobOpen = false;
		// For all jobs in the vector
		for (int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {
			// Get the current job document
			Document job = (Document) jobs.elementAt(jobIndex);
			// remember that there is an open job
			if (job.getValue("Closed").isNull()) {
				// Once one open job has been seen, oneJobOpen stays set for the rest of the loop.
				oneJobOpen = true;
			}
			// Get an application for the job document
			Application application = job.getApplication();
			// Make a query depending on task
			Query query = new Query();
			// The trackings are sorted ascending, so the first document gives the begin and the
			// last gives the end.
			query.setDocumentType("TimeTracking");
			query.setAccessControl(false);
			// Add a query expression related to the job
			query.addQueryExpression(new QueryExpression("Job",
					(byte) 0, job
							.getValue("Job")));
			query.addQueryExpression(new QueryExpression("Time",
					(byte) 4, new Value(0.0)));
			// Sort ascending to date
			query.ascend("Date");
			// Perform the query for actual time values for the job
			CollectionDocument timeTrackings = application.performQuery(query);
			// Get number of results
			int count = timeTrackings.getDocumentCount();
			// Prepare start and end date
			DateTime jobBegin = null;
			DateTime jobEnd = null;
			// If there is at least one document
			if (count > 0) {
				// Get first document in ascending list
				Document firstTimeTracking = timeTrackings.getDocument(0);
				// Get the date
				jobBegin = firstTimeTracking.dateValue("Date");
				// If the job is closed
				if (!job.getValue("Closed").isNull()) {
					// Get last document in ascending list
					Document lastTimeTracking = timeTrackings
							.getDocument(count - 1);
					// Get the date
					jobEnd = lastTimeTracking.dateValue("Date");
				}
				// Check for overall begin
				if (overallBegin == null || jobBegin.compare(overallBegin) < 0) {
					overallBegin = new DateTime(jobBegin);
				}

				// Check if every job so far is closed
				if (!oneJobOpen) {
					// Get last document in ascending list
					Document lastTimeTracking = timeTrackings
							.getDocument(count - 1);
					// Get the date
					DateTime end = lastTimeTracking
							.dateValue("Date");
					// Check for overall end
					if (overallEnd == null || end.compare(overallEnd) > 0) {
				
						overallEnd = new DateTime(end);
					}
				} else {
					// Any open job clears the overall end, even one found earlier, and no later
					// job can set it again.
					overallEnd = null;
				}
			}
			// Put result in its own array
			DateTime[] jobDates = new DateTime[2];
			// A job's end is filled only when the job is closed. Its begin is filled whenever it
			// has a matching tracking.
			jobDates[0] = jobBegin;
			jobDates[1] = jobEnd;
			// Give a key for the current job
			String key = (new DocumentLink(job)).toString();
			// Put the result array in the hashtable
			resultHashtable.put(key, jobDates);
		}
		// Put result in its own array
		overallTimeSpan[0] = overallBegin;
		overallTimeSpan[1] = overallEnd;
		// Put the result array in the hashtable
		resultHashtable.put("Total", overallTimeSpan);
		// Return the hashtable
		return resultHashtable;
	}

	/**
	 * Return all time trackings for the job
	 * 
	 * @return Collection of time tracking documents for current job.
	 */
	public CollectionDocument getTimeTrackings() {
		return getTimeTrackings(false);
	}

	/**
	 * Return time tracking documents for the current job.
	 * 
	 * @param ignoreTimeZero
	 *            Flag that signifies whether tts with time value 0 should be
	 *            excluded from result.
	 * @return Collection of time tracking documents for the current job
	 */
	public CollectionDocument getTimeTrackings(boolean ignoreTimeZero) {
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("TimeTracking");
		query.add(Query.exp("Job", "=", job
				.getValue("Job")));
		// With ignoreTimeZero, trackings with Time 0 are dropped, and so are those failing the
		// second Time comparison.
		if (ignoreTimeZero) {
			query.add(Query.and(Query.exp("Time", "!=",
					new Value(0.0)), Query.exp("Time", "!=",
					new Value((byte) 2))));
		}
		// The result is sorted ascending by Date, the order getState expects.
		query.sort("Date", true);
		return job.getDatastore().query(query);
	}

	/**
	 * Return per diems for the current job
	 * 
	 * @return Collection of per diem documents for the current job.
	 */
	public CollectionDocument getPerDiems() {
		Query query = new Query();
		query.setAccessControl(false);
		query.setType("PerDiem");
		// Per diems are matched on the job's link, whereas time trackings are matched on the Job
		// value.
		query.add(Query.exp("Job", "=", Value.create(new DocumentLink(
				job))));
		return job.getDatastore().query(query);
	}

	/**
	 * Check whether the estimated time of the job document of the projectile
	 * framework does not exceed the working time of the employee on the job
	 * interval.
	 * 
	 * @param jobDocument
	 *            A job as generic document.
	 * @param projectile
	 *            The framework.
	 * @param description
	 *            If invalid, a chain is filled with an error description.
	 * @return <code>true</code> := the estimated time does not exceed the
	 *         working time.
	 */
	public static boolean checkEstimatedTime(Document jobDocument,
			Projectile projectile, LocalizeableChain description) {
		de.norvovex.pmkernel.Job job = new JobDocument(
				jobDocument);
		de.norvovex.pmkernel.Employee employee = job.getEmployee();
		// Without an employee the check always passes.
		if (employee != null) {
			DateList dates = employee.findPlannedWorkingTimes(job
					.getBeginDatePlanning(), job.getEndDatePlanning(),
					projectile.getComputationCache());
			double plannedWorkingTime = CollectionUtils.sumDouble(dates
					.values());
			double jobPlannedTime = job.getPlannedTime();
			// The estimate must exceed the planned working time by more than 1.0e-7 to fail, so
			// rounding noise does not fail the check.
			if (MathUtils.greater(jobPlannedTime, plannedWorkingTime, 1.0e-7)) {
				// The message is built only when a chain was given. The result is false either
				// way.
				if (description != null) {
					String s0 = StringUtils.printPrecision(jobPlannedTime, 1);
					String s1 = job.getCaption(true);
					String s2 = StringUtils.printPrecision(plannedWorkingTime,
							1);
					String s3 = employee.getCaption(true);
					description.append(new LocalizedString(
							"Validity",
							"Estimated time $0 h for $1 exceeds the working time $2 h of $3 within the job interval",
							s0, s1, s2, s3));
				}
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Create a new query with name "PlannableEmployees" that can then be used
	 * to filter down plannable employees: active employees or employees in one
	 * of the states listed in the "PlannableEmployeesTable" of the Projectile
	 * configuration.
	 * 
	 * @param application
	 *            Application context.
	 * @return The name of the new query as string.
	 */
	public static String setPlannableEmployeesQuery(Application application) {
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);
		// Every call registers the same query name for the client.
		String queryName = "PlannableEmployees";

		// possible employee states
		ValueList plannableEmployees = new ValueListImpl(application);
		Document projectileConfig = projectile
				.getCustomization("Projectile");
		if (projectileConfig != null
				&& projectileConfig
						.hasValue("PlannableEmployeesTable")) {
			plannableEmployees = projectileConfig
					.collectionValue("PlannableEmployeesTable");

		}

		// Same layout as in getSuitableEmployees: the Active clause plus one clause per configured
		// state.
		int clauseCount = 1;
		clauseCount += plannableEmployees.size();

		Query q = new Query(queryName);
		q.setDocumentType("Employee");
		// Query expression 1 checks if the Active checkbox is toggled
		QueryExpression qes1[] = new QueryExpression[clauseCount];
		qes1[0] = Query.exp("Active", "=", new Value(true));
		// Further expressions check for the plannable employee states
		// configured in the Projectile configuration
		for (int i = 0; i < plannableEmployees.size(); i++) {
			String state = plannableEmployees.get(i).stringValue();
			qes1[i + 1] = Query.exp("Status", "=", new Value(state));

		}

		q.addQueryExpression(new QueryExpression(false, qes1));
		// Sort employees appropriate
		q.setSorting(application.getDescriptiveSorting());
		QueryManager queryManager = application.getQueryManager();
		// The query is registered under the current client id, and only its name is returned.
		queryManager.addQuery(application.getClientId(), q);
		return queryName;
	}

	/**
	 * Get a job pricing for this job
	 * 
	 * @param recalculateCache
	 *            Cache of computations
	 * @return the job pricing
	 * @throws DatastoreException
	 */
	public JobPricing getJobPricing(ComputationCache recalculateCache)
			throws DatastoreException {
		return new JobPricing(job, recalculateCache, true, null, null);
	}

	/**
	 * The internal pricing of this job in the older form the 001 charts read (work cost partial
	 * and total, hourly internal prices).
	 */
	public Job_PricingInformationInternal getPricingInformationInternal(ComputationCache recalculateCache)
			throws DatastoreException {
		return new Job_PricingInformationInternal(job, recalculateCache, true, null, null);
	}

	/**
	 * Get State.
	 * 
	 * @param timeTrackings
	 *            the tts to consider
	 * @param date
	 *            the time the state should be calculated for
	 * @return the actual state
	 */
	public double getState(CollectionDocument timeTrackings, DateTime date) {
		// The trackings must be sorted ascending by Date. The loop stops at the first tracking
		// after the given date.
		double state = 0.0;
		for (int i = 0; i < timeTrackings.getDocumentCount(); i++) {
			final Document timeTracking = timeTrackings.getDocument(i);
			final DateTime currentDate = timeTracking
					.dateTimeValue("Date");

			// check if relevant regarding to date
			if (currentDate.compare(date) > 0) {
				break;
			}

			// take the state only if it is set (greater than 0)
			double currentState = timeTracking.doubleValue("State");
			// Only positive states count, so a tracking with State 0 never lowers an earlier
			// value.
			if (currentState > 0.0) {
				state = currentState;
			}
		}
		return state;
	}

	/**
	 * This method returns whether or not the job is external, taken from the
	 * job or else from its project.
	 * 
	 * @return true if the job is external
	 */
	public boolean isExternal() {
		boolean external = false;
		// A job-level External field wins even when it is false. The project is asked only when
		// the job has no such field.
		if (job.hasValue("External")) {
			external = job.booleanValue("External");
		} else {
			final Document project = getProject(false);
			if (project != null) {
				external = project.booleanValue("External");
			}
		}
		return external;
	}

	/**
	 * Return if the job is an external effort (e.g. if the employee has status "Freelancer" or "External" or "AbstractExternal")
	 * 
	 * @param job
	 *            The job to check
	 */
	public static boolean isExternalEffort(Document job) {
		boolean effortExternal = false;
		Application application = job.getApplication();
		Document employee = null;
		DocumentLink employeeLink = job
				.documentLinkValue("Employee");
		// The job must have an Employee link, because it is used before any null check.
		employeeLink.setAccessControl(false);
		try {
			employee = application.getDocument(employeeLink);
			// Only these three Status values count as external effort. A missing employee or a
			// failed load gives false.
			if (employee != null
					&& (employee.stringValue("Status").equals(
							"Freelancer")
							|| employee.stringValue("Status")
									.equals(
											"External") || employee
									.stringValue("Status")
									.equals(
											"AbstractExternal"))) {
				effortExternal = true;
			}
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}
		return effortExternal;
	}

	/**
	 * Checks the project field of this job
	 * 
	 * @return true if the project field of the job is empty
	 */
	public boolean hasProject() {

		// Returns true when the Project value is empty, so true means the job has no project.
		return bobData.getValue("Project").isNull();
	}

	/**
	 * Get the difference in working days between the planned end and the
	 * closing date of the job, in percent of the planned working days.
	 * 
	 * @return the difference in percent, negative if the job was closed before
	 *         the planned end, 0 if the job is not closed
	 */
	public double getDayDifference() {
		// Get Projectile
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		// get the dates that were planned as beginning and ending of the job
		final DateTime jobBegin = job
				.dateTimeValue("BeginDatePlanning");
		final DateTime jobEnd = job
				.dateTimeValue("EndDatePlanning");

		// estimated time between begin and end
		double estimatedDays = 0.0;
		// the difference in days
		double differenceDays = 0.0;

		// The employee is loaded with default access control. A failure leaves estimatedDays at 0,
		// so the result is 0.
		try {
			// get the employee for the job
			final Document employee = application.getDocument(job
					.documentLinkValue("Employee"));

			// retrieve the calendar of the employee from the calendar-utility
			// (required for getWorkingDays)
			final Calendar calendar = projectile.getCalendar(employee
					.stringValue("Filiale"));

			// planned working days of the job
			estimatedDays = calendar.getWorkingDays(jobBegin, jobEnd);

			// planned end and closing date
			DateTime beginDate = new DateTime(jobEnd);
			// An empty Closed value leaves differenceDays at 0.
			DateTime endDate = job.dateTimeValue("Closed");

			// if the job is not closed it is not possible to calculate the
			// TimeDiff
			if (endDate != null) {
				// if the job was closed before the planned end we have to
				// negate the difference
				if (beginDate.compare(endDate) > 0) {
					// When the job closed before the planned end, the dates are swapped so the
					// working-day count is positive, and the result is then negated.
					endDate = beginDate;
					beginDate = job.dateTimeValue("Closed");
					differenceDays = -calendar.getWorkingDays(beginDate, endDate);
				} else {
					// get the actual day difference
					differenceDays = calendar.getWorkingDays(beginDate, endDate);
				}

			}

		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DatastoreException ex) {
			application.handleException(ex);
		}
		// For 20 planned working days and closing 2 working days late, the result is 2 × 100 / 20
		// = 10 %.
		if (estimatedDays == 0.0)
			return 0.0;
		// calculate the difference in dependency of predestined workingdays
		return ((differenceDays * 100) / estimatedDays);
	}

	/**
	 * Static method to calculate resourceTimes for a job.
	 * 
	 * @param job
	 *            The job document (must contain the field "Job" as
	 *            identifier)
	 * @param begin
	 *            Date of interval begin (inclusive)
	 * @param end
	 *            Date of interval end (inclusive)
	 * */
	public static double getTrackedResourceTime(Document job, DateTime begin,
			DateTime end) {
		// Return variable (initialized to 0)
		double resourceTime = 0.0;

		// A null job, or a job with neither resource field filled, gives 0 without a query.
		if (job == null)
			return resourceTime;

		// if there is no resource field exit
		if (!job.hasValue("ResourceItem")
				&& !job.hasValue("ResourceItems"))
			return resourceTime;

		// Return 0 if there are no Ressources
		if (!((job.hasValue("ResourceItem") && !job.getValue(
				"ResourceItem").isNull())
				|| (job.hasValue("ResourceItems") && job
						.collectionValue("ResourceItems").size() >= 1)))
			return resourceTime;

		// Make a query for the job
		Application application = job.getApplication();
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("TimeTracking");

		// Restrict the fields to be loaded
		query.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
		// Only the fields needed for the period sums are loaded.
		query.setSpecialProperty("SQL_FieldRequired_2", new Value("Times"));
		query.setSpecialProperty("SQL_FieldRequired_3", new Value("Date"));
		query.setSpecialProperty("SQL_FieldRequired_4", new Value(
				"InternalNote"));

		// only get time trackings of the job
		query.add(Query.exp("Job", "=", job
				.getValue("Job")));

		// only search for ressource times
		query.add(Query.exp("InternalNote", "~", new Value("1")));

		// constrict interval
		if (begin != null)
			query.add(Query.exp("Date", ">=", new Value(begin)));
		if (end != null)
			query.add(Query.exp("Date", "<=", new Value(end)));

		// Perform the Query for the Time Tracking entries
		final CollectionDocument ttResourceQuery = application
				.performQuery(query);

		// for every document get the periods that are marked as
		// resource time and add them to the resourceTime
		for (int t = 0; t < ttResourceQuery.getDocumentCount(); t++) {
			Document ttDoc = ttResourceQuery.getDocument(t);

			TimeTracking ttUtil = new TimeTracking(ttDoc);
			// Only periods whose internal note equals "1" are added, not the tracking's whole
			// time.
			for (int period = 0; period < ttUtil.getPeriodCount(); period++) {
				// get the time if it is marked as resource time
				if (ttUtil.getInternalNote(period) != null
						&& ttUtil.getInternalNote(period).equals("1")) {
					resourceTime += ttUtil.getPeriod(period).getHours();
				}
			}

		}

		return resourceTime;
	}

	/**
	 * Calculate the amount of working time of a job which has been billed for a
	 * specific period.
	 * 
	 * @param begin
	 *            The first date of the period to be considered (inclusive).
	 * @param end
	 *            The last date of the period to be considered (inclusive).
	 * @return The amount of hours for the job found in invoices for the
	 *         specific period.
	 * */
	public double getBilledTime(DateTime begin, DateTime end) {
		return getBilledTime(begin, end, true);
	}

	/**
	 * Calculate the amount of working time of a job which has been billed for a
	 * specific period.
	 * 
	 * @param begin
	 *            The first date of the period to be considered (inclusive).
	 * @param end
	 *            The last date of the period to be considered (inclusive).
	 * @param skipEmployeeShareInvoices
	 *            true: invoices whose amount is split into employee shares are
	 *            left out (callers that count the shares themselves), false:
	 *            their lines count as well.
	 * @return The amount of hours for the job found in invoices for the
	 *         specific period.
	 * */
	public double getBilledTime(DateTime begin, DateTime end,
			boolean skipEmployeeShareInvoices) {
		double billedTime = 0.0;

		if (job == null)
			return billedTime;

		final Application application = job.getApplication();
		// Without bounds, the job's BilledTime field is returned and no invoices are read.
		if (begin == null && end == null) {
			// no interval: take the billed time of the job
			billedTime = job.doubleValue("BilledTime");

		} else {
			// make a query for every InvoiceLine pointing to the job document
			Query query = new Query();
			query.setAccessControl(false);

			query.setDocumentType("InvoiceLine");

			query.addQueryExpression(new QueryExpression(
					"Source", (byte) 0,
					new Value(new DocumentLink(job))));

			// only InvoiceLines of InvoiceHeaders that are billed
			query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
			// Only lines whose InvoiceHeader has status BILLED are counted.
			query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=",
					new Value(InvoiceStatus.BILLED.toString())));

			// perform the Query for the InvoiceLine documents
			final CollectionDocument jobLines = application.performQuery(query);

			// loop through every InvoiceLine to look if the job is just
			// credited, or not billed
			for (int lineIndex = 0; lineIndex < jobLines.getDocumentCount(); lineIndex++) {
				Document lineDoc = jobLines.getDocument(lineIndex);

				// only examine documents that have not been credited
				Document invoice = null;
				double hours = 0.0;

				// if there are billed Hours get them
				if (!lineDoc.getValue("Hours").isNull()) {
					hours = lineDoc.doubleValue("Hours");
				}

				// get the Invoice to check the date
				try {
					if (!lineDoc.getValue("Invoice").isNull()) {

						final DocumentLink invoiceLink = lineDoc
								.documentLinkValue("Invoice");
						invoiceLink.setAccessControl(false);

						invoice = application.getDocument(invoiceLink);

						// an invoice with employee shares is already
						// credited: skip it
						if (skipEmployeeShareInvoices
								&& invoice.hasValue("EmployeeShare")
								&& invoice.collectionValue(
										"EmployeeShare").size() > 0) {
							// An invoice carrying EmployeeShare entries is skipped, so its hours
							// are never added.
							invoice = null;
						}

					}
				} catch (AccessException ex) {
				} catch (DatastoreException ex) {
					application.handleException(ex);
				}

				if (invoice != null) {
					// if there is no time constriction ignore dates
					if (begin == null && end == null) {
						billedTime += hours;
					} else if (!invoice.getValue("DateBegin")
							.isNull()
							&& !invoice.getValue("DateEnd")
									.isNull()) {
						// get the begin and enddate of the invoice

						final DateTime invoiceBegin, invoiceEnd;

						invoiceBegin = invoice
								.dateValue("DateBegin");
						invoiceEnd = invoice
								.dateValue("DateEnd");

						// if there is a begin and an end date an invoiceBegin
						// and invoiceEnd is set as well
						if (begin != null && end != null) {

							// With both bounds, an invoice counts when its range covers begin,
							// covers end, or lies inside the interval. A range covering the whole
							// interval matches the first test.
							if (invoiceEnd.compareTo(begin) >= 0
									&& invoiceBegin.compareTo(begin) <= 0) {

								billedTime += hours;
							} else if (invoiceEnd.compareTo(end) >= 0
									&& invoiceBegin.compareTo(end) <= 0) {
								billedTime += hours;
							} else if (invoiceEnd.compareTo(end) <= 0
									&& invoiceBegin.compareTo(begin) >= 0) {
								billedTime += hours;
							}

						} else if (begin != null) {
							// only the begin date is set, add the time if the
							// invoice doesn't end before begin
							if (invoiceEnd.compareTo(begin) >= 0) {
								billedTime += hours;
							}
						} else if (end != null) {
							// only end date is set, add the time if the
							// invoice doesn't begin after end
							if (invoiceBegin.compareTo(end) <= 0) {
								billedTime += hours;
							}
						}
					} else {

						// An invoice without both DateBegin and DateEnd falls back to InvoiceDate.
						// If that is also empty, it is not counted.
						DateTime invoiceDate = null;

						if (!invoice.getValue("InvoiceDate")
								.isNull()) {
							// get the given invoice date
							invoiceDate = invoice
									.dateValue("InvoiceDate");

							if (begin != null && end != null) {
								// check if date is within begin/end
								if (begin.compareTo(invoiceDate) <= 0
										&& invoiceDate.compareTo(end) <= 0) {
									billedTime += hours;
								}
							} else if (begin != null) {
								// check if date is after begin date
								if (begin.compareTo(invoiceDate) <= 0) {
									billedTime += hours;
								}
							} else if (end != null) {
								// check if date is before end date
								if (invoiceDate.compareTo(end) <= 0) {
									billedTime += hours;
								}
							}

						}
					}
				}
			}
		}

		return billedTime;
	}

	/**
	 * Calculate the amount of working time which has been billed for a specific
	 * period using the ConfirmationLines.
	 * 
	 * @param begin
	 *            The first date to be considered.
	 * @param end
	 *            The last date to be considered.
	 * @return The amount of hours found in confirmations for the specific
	 *         period.
	 * */
	public double getConfirmationTime(DateTime begin, DateTime end) {
		double confirmationTime = 0.0;

		if (job == null)
			return confirmationTime;

		final Application application = job.getApplication();

		// make a query for every ConfirmationLine pointing to the job document
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("ConfirmationLine");

		query.addQueryExpression(new QueryExpression("Source",
				(byte) 0, new Value(new DocumentLink(job))));

		// only ConfirmationLines of ConfirmationHeaders that are billed
		query.add(Query.exp("ConfirmationLine.Confirmation", "->", "ConfirmationHeader"));
		query.add(Query.exp("ConfirmationHeader.ConfirmationStatus", "=",
				new Value(ConfirmationStatus.BILLED.toString())));

		// perform the Query for the ConfirmationLine documents
		final CollectionDocument jobLines = application.performQuery(query);

		// loop through every ConfirmationLine
		for (int lineIndex = 0; lineIndex < jobLines.getDocumentCount(); lineIndex++) {
			Document lineDoc = jobLines.getDocument(lineIndex);

			Document confirmation = null;
			double hours = 0.0;

			// if there are billed Hours get them
			if (!lineDoc.getValue("Hours").isNull()) {
				hours = lineDoc.doubleValue("Hours");
			}

			// get the Confirmation to check the date
			try {
				// An unreadable confirmation is skipped. Access failures are ignored silently.
				if (!lineDoc.getValue("Confirmation").isNull()) {

					final DocumentLink confirmationLink = lineDoc
							.documentLinkValue("Confirmation");
					confirmationLink.setAccessControl(false);

					confirmation = application.getDocument(confirmationLink);
				}
			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}

			// With bounds, only confirmations with a ConfirmationDate inside them count, and both
			// bounds are inclusive.
			if (confirmation != null) {
				// if there is no time constriction ignore dates
				if (begin == null && end == null) {
					confirmationTime += hours;
				} else {

					DateTime confirmationDate = null;

					if (!confirmation.getValue(
							"ConfirmationDate").isNull()) {
						// get the given confirmation date
						confirmationDate = confirmation
								.dateValue("ConfirmationDate");

						if (begin != null && end != null) {
							// check if date is within begin/end
							if (begin.compareTo(confirmationDate) <= 0
									&& confirmationDate.compareTo(end) <= 0) {
								confirmationTime += hours;
							}
						} else if (begin != null) {
							// check if date is after begin date
							if (begin.compareTo(confirmationDate) <= 0) {
								confirmationTime += hours;
							}
						} else if (end != null) {
							// check if date is before end date
							if (confirmationDate.compareTo(end) <= 0) {
								confirmationTime += hours;
							}
						}
					}
				}
			}
		}
		return confirmationTime;
	}

	/**
	 * Get queryExpression that checks for no standby mode (none or empty)
	 * 
	 * @return queryExpression
	 */
	public static QueryExpression getStandbyExpression() {

		final String none = StandbyMode.NONE.toString();
		final QueryExpression exp[] = new QueryExpression[2];
		exp[0] = Query.exp("StandbyMode", "=",
				new Value(none));
		// An empty StandbyMode string is treated the same as NONE.
		exp[1] = Query.exp("StandbyMode", "=",
				new Value(""));
		QueryExpression standbyExpression = new QueryExpression(false, exp);
		return standbyExpression;

	}

	/**
	 * Calculates the Profitability of the job
	 * 
	 * @param job
	 *            The job
	 * @param recalculateCache
	 *            caching object for buffers
	 * 
	 */
	public static void calculateProfitability(Document job,
			ComputationCache recalculateCache) throws ApplicationException,
			DatastoreException {

		// Profitability = (ExtPrice - IntPrice) / ExtPrice * 100 %
		
		final Application application = job.getApplication();

		// initialize profitability to 0
		double profitability = 0;

		// get start date
		DateTime jobBegin = application.getLocalTime().now();
		// Without a planned begin, the salary is taken as of now.
		if (!job.getValue("BeginDatePlanning").isNull()) {
			jobBegin = job.dateValue("BeginDatePlanning");
		}

		// The external price includes resource prices. The internal price is the hourly salary on
		// jobBegin.
		final Job jobUtil = new Job(job);
		// get the external price for the job's employee
		final double extPrice = jobUtil.getHourlyPriceExternal(recalculateCache);
		// get internal price belonging to the job
		final double intPrice = JobPricing.getHourlySalary(application, job,
				jobBegin, recalculateCache, true).doubleValue();

		// only change the profitability if extPrice isn't 0.0
		if (extPrice != 0) {
			// calculate the actual profitability of the job
			profitability = (extPrice - intPrice) / extPrice * 100;
			// set the value to the job document
			job.setValue("Profitability", profitability);

			// save the document without installed actions
			job.save(true);

		}

	}

}
