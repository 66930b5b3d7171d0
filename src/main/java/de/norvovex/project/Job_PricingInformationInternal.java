/*
 * Builds a timeline of internal hourly rates for the employee on one job, then uses it to estimate
 * planned cost and to cost recorded time. The constructor walks from the planning start to the
 * planning end, each widened by a tracked range when one is requested, and steps from one rate
 * change to the next. It keeps two parallel series: a partial one (salary-type rates) and a total
 * one (internal-price rates). Each entry in a series gets a share of the job's estimated hours,
 * weighted by working days. getPricing supplies the fallback chain of rates, the work-cost methods
 * price each time tracking at the rate valid on its date plus percentage surcharges, and evaluate
 * and format render both series as a chart table.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;
import java.util.Vector;

/**
 * All rate computation happens in the constructor. Every other public method reads the two series
 * it leaves behind, though the cost methods also run fresh datastore queries, so a changed job,
 * contract or rate needs a new instance.
 */
public class Job_PricingInformationInternal extends AbstractProjectileChart {

    /**
     * The job whose planning dates, EstimatedTime and its Employee, Project and Occupation links
     * drive every calculation.
     */
    private Document job;

    private Application application;

    private Projectile projectile;

    /**
     * Chronological partial-rate entries, taken from contract Salary, employee Salary or an
     * internal hourly rate. Each entry starts where the previous one ended and runs to the day
     * before that series' next rate change.
     */
    private Vector pricingElementsInternalPartial;

    /**
     * Same as the partial list but for the total rate (InternalPrice, or HourlyPriceProduction
     * from the occupation). Its change dates advance independently of the partial series.
     */
    private Vector pricingElementsInternalTotal;

    private Collection resources;

    private Vector resourcePricingElements;

    private Hashtable pricingInformation;

    /**
     * The employee's working-day calendar, set by the constructor. createPricing needs it to split
     * the estimated time, and calculateWorkCost uses it to detect holidays.
     */
    private Calendar calendar;
    
    /**
     * Set when a Consulting module is registered. In that case costs use the tracking's assessable
     * time instead of its raw Time field.
     */
    private boolean takeAssessableTime = false;
    
	/**
	 * When alsoTrackedInterval is set and either bound is missing, the bounds come from the job's
	 * tracked bookings, so the timeline also covers bookings outside the planning dates.
	 * DatastoreException from the cache or the queries propagates to the caller.
	 */
	public Job_PricingInformationInternal(
			Document job,
			ComputationCache recalculateCache,
			boolean alsoTrackedInterval,
			DateTime requiredBegin,
			DateTime requiredEnd)
			throws DatastoreException {
		super(job.getApplication(), "PricingInformationInternal");
		this.job = job;
		this.application = job.getApplication();
		this.projectile = (Projectile) job.getApplication().getData(
				"Projectile");
        ConsultingModule consultingModule = (ConsultingModule)application.getModule("Consulting");
        if (consultingModule != null) this.takeAssessableTime = true;
		// Both bounds are replaced here whenever either one is null, including a bound the caller
		// did supply.
		if (alsoTrackedInterval && (requiredBegin == null || requiredEnd == null)) {

		    // The cache's tracking period avoids a query. If the cache reports a period but hands
		    // back null, the bounds stay as passed.
		    if (recalculateCache.hasTrackingPeriod(job.stringValue("Job"))) {

			    TimePeriod trackingPeriod = recalculateCache.getTrackingPeriod(job.stringValue("Job"));
                if (trackingPeriod != null) {
			    	requiredBegin = trackingPeriod.getStart();
			    	requiredEnd = trackingPeriod.getEnd();
		        }
	        }
		    else {

		        // Fallback query: all time trackings of the job, oldest first, with access control
		        // off so every booking counts. The first and last dates become the range.
		        Query q = new Query();
                q.setType("TimeTracking");
                q.setAccessControl(false);
                q.add(Query.exp("Job", "=",job.getValue("Job")));
                Sorting sorting = new Sorting(application);
                sorting.sort("Date", true);
                q.setSorting(sorting);
                CollectionDocument allTimeTrackings = application.perform(q);
                // With no trackings the bounds stay null, and only the planning dates limit the
                // walk.
                if (allTimeTrackings.getDocumentCount() > 0) {
                	requiredBegin = allTimeTrackings.getDocument(0).dateTimeValue("Date");
                	requiredEnd = allTimeTrackings.getDocument(allTimeTrackings.getDocumentCount()-1).dateTimeValue("Date");
                }
            }
		}
		this.pricingInformation = pricingInformation;
		pricingElementsInternalPartial = new Vector();
		pricingElementsInternalTotal = new Vector();
		resources = new Collection(this.application);
		resourcePricingElements = new Vector();
		// The walk covers the planning range, pushed outward (never inward) by the required range.
		// Example: planning days 10 to 40 and tracked days 5 to 45 give a walk over days 5 to 45.
		DateTime currentDate = new DateTime(job.dateTimeValue("BeginDatePlanning"));
		DateTime calculationEnd = new DateTime(job.dateTimeValue("EndDatePlanning"));
		if (requiredBegin != null && requiredBegin.compare(currentDate) < 0)
			currentDate = new DateTime(requiredBegin);
		if (requiredEnd != null && requiredEnd.compare(calculationEnd) > 0)
			calculationEnd = new DateTime(requiredEnd);
		// The employee is read through the cache; only its calendar is kept in a field, while the
		// document itself is passed on to getPricing.
		Document employee = recalculateCache.getDocument(application, job.documentLinkValue("Employee"));
		Employee employeeUtil = new Employee(employee);
		calendar = employeeUtil.getCalendar();
		// Each series keeps its own next-change date. Both start due, so the first pass prices
		// both series at the start of the walk.
		DateTime nextChangeInternalPartial = new DateTime(currentDate);
		DateTime nextChangeInternalTotal = new DateTime(currentDate);
		// The loop ends when currentDate passes the end, or when it becomes null because neither
		// series has a known next change.
		while (currentDate != null
				&& currentDate.compareTo(calculationEnd) <= 0) {
			// A series is recomputed only once its change date is reached. The other series keeps
			// its current entry untouched on this pass.
			boolean calculateInternalPartial = (nextChangeInternalPartial != null && nextChangeInternalPartial
					.compare(currentDate) <= 0);
			boolean calculateInternalTotal = (nextChangeInternalTotal != null && nextChangeInternalTotal
					.compare(currentDate) <= 0);
			// A due series' change date is cleared, so the branches below can pick the earliest
			// candidate by replacing only a later or absent one.
			if (calculateInternalPartial)
				nextChangeInternalPartial = null;
			if (calculateInternalTotal)
				nextChangeInternalTotal = null;
			Value internalPricePartial = null, internalPriceTotal = null;
			DocumentLink sourcePartial = null, sourceTotal = null;
			// With contracts, the contract valid on the date supplies the rates. Without
			// contracts, every rate comes from getPricing.
			if (employeeUtil.useContracts()) {
				Document contract = employeeUtil.getContract(currentDate);
				// No contract covers this date. The next contract's begin becomes a change date,
				// so the rate is read again when that contract starts.
				if (contract == null) {
					Document nextContract = employeeUtil
							.getContractAfter(currentDate);
					if (nextContract != null) {
						// Only a due series takes the contract begin, and only when it is earlier
						// than a candidate already chosen.
						if (calculateInternalPartial
								&& (nextChangeInternalPartial == null || nextChangeInternalPartial
										.compare(nextContract
												.dateTimeValue("ContractBegin")) > 0)) {
							nextChangeInternalPartial = nextContract
									.dateTimeValue("ContractBegin");
						}
						if (calculateInternalTotal
								&& (nextChangeInternalTotal == null || nextChangeInternalTotal
										.compare(nextContract
												.dateTimeValue("ContractBegin")) > 0)) {
							nextChangeInternalTotal = nextContract
									.dateTimeValue("ContractBegin");
						}
					}
					// Rates for the gap before the next contract come from the fallback chain in
					// getPricing.
					Value[] pricing = getPricing(currentDate, employee,
							calculateInternalPartial, calculateInternalTotal, recalculateCache);
					if (calculateInternalPartial) {
						internalPricePartial = pricing[0];
						// getPricing slot layout: 0 and 2 hold the partial and total rate, 1 and 3
						// the next change, 4 and 5 the source link.
						sourcePartial = pricing[4].documentLinkValue();
						DateTime nextDate = pricing[1].dateTimeValue();
						if (nextDate != null
								&& (nextChangeInternalPartial == null || nextChangeInternalPartial
										.compare(nextDate) > 0)) {
							nextChangeInternalPartial = nextDate;
						}
					}
					if (calculateInternalTotal) {
						internalPriceTotal = pricing[2];
						sourceTotal = pricing[5].documentLinkValue();
						DateTime nextDate = pricing[3].dateTimeValue();
						if (nextDate != null
								&& (nextChangeInternalTotal == null || nextChangeInternalTotal
										.compare(nextDate) > 0)) {
							nextChangeInternalTotal = nextDate;
						}
					}
				} else {
					// The contract's own rates are read first. A null rate is filled from
					// getPricing below, but only for a series that is due.
					internalPricePartial = contract.getValue("Salary");
					internalPriceTotal = contract.getValue("InternalPrice");
					sourcePartial = new DocumentLink(contract);
					sourceTotal = new DocumentLink(contract);
					// getPricing is asked only for due series that lack a contract rate, so an
					// existing contract rate is never replaced.
					if ((calculateInternalPartial && internalPricePartial
							.isNull())
							|| (calculateInternalTotal && internalPriceTotal
									.isNull())) {
						Value[] pricing = getPricing(currentDate, employee,
								(calculateInternalPartial && internalPricePartial
										.isNull()), (calculateInternalTotal && internalPriceTotal
										.isNull()), recalculateCache);
						if (calculateInternalPartial && internalPricePartial.isNull()) {
							internalPricePartial = pricing[0];
							sourcePartial = pricing[4].documentLinkValue();
							DateTime nextDate = pricing[1].dateTimeValue();
							if (nextDate != null
									&& (nextChangeInternalPartial == null || nextChangeInternalPartial
											.compare(nextDate) > 0)) {
								nextChangeInternalPartial = nextDate;
							}
						}
						if (calculateInternalTotal && internalPriceTotal.isNull()) {
							internalPriceTotal = pricing[2];
							sourceTotal = pricing[5].documentLinkValue();
							DateTime nextDate = pricing[3].dateTimeValue();
							if (nextDate != null
									&& (nextChangeInternalTotal == null || nextChangeInternalTotal
											.compare(nextDate) > 0)) {
								nextChangeInternalTotal = nextDate;
							}
						}
					}
					// The contract's end day belongs to the contract, so the day after it is a
					// change date. It is kept only if it comes before any candidate already found.
					DateTime contractEnd = contract.dateTimeValue("ContractEnd");
					if (contractEnd != null) {
						DateTime nextDate = new DateTime(contractEnd);
						nextDate.add(java.util.Calendar.DAY_OF_MONTH,1);
						if (calculateInternalPartial && nextDate != null
								&& (nextChangeInternalPartial == null || nextChangeInternalPartial
										.compare(nextDate) > 0)) {
							nextChangeInternalPartial = nextDate;
						}
						if (calculateInternalTotal && nextDate != null
								&& (nextChangeInternalTotal == null || nextChangeInternalTotal
										.compare(nextDate) > 0)) {
							nextChangeInternalTotal = nextDate;
						}
					}
				}
			} else {
				// Employees without contracts are priced entirely by the fallback chain.
				Value[] pricing = getPricing(currentDate, employee,
						calculateInternalPartial, calculateInternalTotal, recalculateCache);
				if (calculateInternalPartial) {
					internalPricePartial = pricing[0];
					sourcePartial = pricing[4].documentLinkValue();
					DateTime nextDate = pricing[1].dateTimeValue();
					if (nextDate != null
							&& (nextChangeInternalPartial == null || nextChangeInternalPartial
									.compare(nextDate) > 0)) {
						nextChangeInternalPartial = nextDate;
					}
				}
				if (calculateInternalTotal) {
					internalPriceTotal = pricing[2];
					sourceTotal = pricing[5].documentLinkValue();
					DateTime nextDate = pricing[3].dateTimeValue();
					if (nextDate != null
							&& (nextChangeInternalTotal == null || nextChangeInternalTotal
									.compare(nextDate) > 0)) {
						nextChangeInternalTotal = nextDate;
					}
				}
			}
			// The null check skips a series that was not priced on this pass. When no source had a
			// rate, the entry carries getPricing's default Value.
			if (calculateInternalPartial && internalPricePartial != null) {
				// The entry runs from currentDate to the day before the series' next change, or
				// stays open-ended when that change is null.
				PricingElement newElement = createPricing(currentDate,
						nextChangeInternalPartial, internalPricePartial, sourcePartial);
				pricingElementsInternalPartial.addElement(newElement);
			}
			if (calculateInternalTotal && internalPriceTotal != null) {
				PricingElement newElement = createPricing(currentDate,
						nextChangeInternalTotal, internalPriceTotal, sourceTotal);
				pricingElementsInternalTotal.addElement(newElement);
			}
			// Advance to the earlier pending change of the two series; a null one is ignored, and
			// two nulls give null, which ends the loop. Example: partial next at day 30 and total
			// at day 20 gives day 20, where only the total series is recomputed.
			if (nextChangeInternalPartial == null)
				currentDate = nextChangeInternalTotal;
			else if (nextChangeInternalTotal == null)
				currentDate = nextChangeInternalPartial;
			else if (nextChangeInternalPartial
					.compareTo(nextChangeInternalTotal) < 0)
				currentDate = nextChangeInternalPartial;
			else
				currentDate = nextChangeInternalTotal;
		}
	}

	/**
	 * Builds one entry and its share of the job's EstimatedTime. end is the next change date, or
	 * null for an open end. The share is the entry's working days, clipped to the planning range,
	 * divided by the working days of the whole planning range. Example: 40 planning working days,
	 * an entry covering 10 of them and EstimatedTime 80 give a factor of 0.25 and 20 hours.
	 */
	private PricingElement createPricing(DateTime start, DateTime end,
			Value hourlyPrice, DocumentLink source) {
		// Turns the next change date into the entry's inclusive last day. A new DateTime is built
		// first, so the caller's change date is not shifted.
		if (end != null) {
			end = new DateTime(end);
			end.add(java.util.Calendar.DAY_OF_MONTH, -1);
		}
		// Clips the counted interval to the planning range, because the walk can start before it
		// or end after it when tracked bookings lie outside. The stored begin and end stay
		// unclipped.
		DateTime intervalStart = new DateTime(job
				.dateTimeValue("BeginDatePlanning"));
		DateTime intervalEnd = new DateTime(job.dateTimeValue("EndDatePlanning"));
		if (start != null && start.compareTo(intervalStart) > 0)
			intervalStart = new DateTime(start);
		if (end != null && end.compareTo(intervalEnd) < 0)
			intervalEnd = new DateTime(end);
		DateTime jobEnd = job.dateTimeValue("EndDatePlanning");
		// Both end bounds are moved one day later, so the two working-day counts use the same
		// convention for the end.
		jobEnd.add(java.util.Calendar.DAY_OF_MONTH, 1);
		intervalEnd.add(java.util.Calendar.DAY_OF_MONTH, 1);
		double jobDays = calendar.getWorkingDays(job
				.dateTimeValue("BeginDatePlanning"), jobEnd);
		double intervalDays = calendar
				.getWorkingDays(intervalStart, intervalEnd);
		// If the planning range has no working days, this is a double division by zero, which
		// yields NaN or infinity rather than an exception.
		double timeFactor = intervalDays / jobDays;
		double time = job.doubleValue("EstimatedTime") * timeFactor;
		return new PricingElement(start, end, hourlyPrice, time, timeFactor,source);
	}

	/**
	 * Returns six Values in the slot layout the constructor reads. Each requested rate comes from
	 * the first source that has it: the employee (Salary or InternalPrice), then the project-wise
	 * occupation (HourlyPriceInternal for both series), then the job's occupation
	 * (HourlyPriceInternal or HourlyPriceProduction).
	 */
	private Value[] getPricing(DateTime date, Document employee,boolean calculateInternalPartial,boolean calculateInternalTotal, ComputationCache recalculateCache)
			throws DatastoreException {
		Value[] data = new Value[6];
		if (calculateInternalPartial && employee.hasValue("Salary") && ! employee.getValue("Salary").isNull()) {
			data[0] = employee.getValue("Salary");
			// Next-change slots always receive a fixed Value built from a byte code, never a date
			// read from a document. The constructor moves a change date only when dateTimeValue()
			// of that slot is non-null.
			data[1] = new Value((byte) 5);
			data[4] = new Value(new DocumentLink(employee));
		}
		if (calculateInternalTotal && employee.hasValue("InternalPrice") && ! employee.getValue("InternalPrice").isNull()) {
			data[2] = employee.getValue("InternalPrice");
			data[3] = new Value((byte) 5);
			data[5] = new Value(new DocumentLink(employee));
		}
		// Later sources are consulted only for a requested rate that is still missing, so an
		// employee rate always wins over project or occupation rates.
		if ((calculateInternalPartial && data[0] == null) ||
			(calculateInternalTotal && data[2] == null)) {
			Document project = recalculateCache.getDocument(application, job.documentLinkValue("Project"));
			if (project != null) {
				Projectile projectile = (Projectile)job.getApplication().getData("Projectile");
				Project projectUtil = new Project(project);
				// Looks up the project-specific record for the job's occupation, using the first
				// key of the occupation link.
				Document projectWise = projectUtil.getProjectWiseOccupation(job.documentLinkValue("Occupation").getKey(0),recalculateCache);
				if (projectWise != null) {
					if (calculateInternalPartial && data[0] == null && (!projectWise.getValue("HourlyPriceInternal").isNull())) {
						data[0] = projectWise.getValue("HourlyPriceInternal");
						data[1] = new Value((byte) 5);
						data[4] = new Value(new DocumentLink(projectWise));
					}
					if (calculateInternalTotal && data[2] == null && (!projectWise.getValue("HourlyPriceInternal").isNull())) {
						data[2] = projectWise.getValue("HourlyPriceInternal");
						data[3] = new Value((byte) 5);
						data[5] = new Value(new DocumentLink(projectWise));
					}
				}
			}
		}
		// Last step is the job's occupation. Here the partial and total series read different
		// fields, unlike the project-wise step.
		if ((calculateInternalPartial && data[0] == null) ||
			(calculateInternalTotal && data[2] == null)) {
			Document occupation = recalculateCache.getDocument(application, job.documentLinkValue("Occupation"));
			if (calculateInternalPartial && data[0] == null && (!occupation.getValue("HourlyPriceInternal").isNull())) {
				data[0] = occupation.getValue("HourlyPriceInternal");
				data[1] = new Value((byte) 5);
				data[4] = new Value(new DocumentLink(occupation));
			}
			if (calculateInternalTotal && data[2] == null && (!occupation.getValue("HourlyPriceProduction").isNull())) {
				data[2] = occupation.getValue("HourlyPriceProduction");
				data[3] = new Value((byte) 5);
				data[5] = new Value(new DocumentLink(occupation));
			}
		}
		// Every empty slot is filled, including slots of series that were not requested, so
		// callers can call doubleValue() or dateTimeValue() on any slot.
		for (int i=0; i<6; i++) {
			if (data[i] == null)
				data[i] = new Value((byte) 2);
		}
		return data;
	}

	/**
	 * Planned partial cost is the sum of each entry's share of EstimatedTime times its rate. With
	 * no entries the result is 0.
	 */
	public double getEstimatedWorkCostPartial() {
		double amount = 0;
		for (int i = 0; i < pricingElementsInternalPartial.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalPartial
					.elementAt(i);
			amount += element.getCost();
		}
		return amount;
	}

	/**
	 * Valid indexes for the element getters run from 0 to this count minus one.
	 */
	public int getPricingElementsPartialCount() {
		return pricingElementsInternalPartial.size();
	}

	public int getPricingElementsTotalCount() {
		return pricingElementsInternalTotal.size();
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the list.
	 */
	public PricingElement getPricingElementPartial(int index) {
		return (PricingElement) pricingElementsInternalPartial.elementAt(index);
	}

	public PricingElement getPricingElementTotal(int index) {
		return (PricingElement) pricingElementsInternalTotal.elementAt(index);
	}

	/**
	 * Planned total cost, summed the same way as the partial cost but over the total series.
	 */
	public double getEstimatedWorkCostTotal() {
		double amount = 0;
		for (int i = 0; i < pricingElementsInternalTotal.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalTotal
					.elementAt(i);
			amount += element.getCost();
		}
		return amount;
	}
	
	/**
	 * Actual partial cost of recorded time. The trackings come from the given collection or, when
	 * it is null, from every tracking of the job between begin and end. Each tracking is priced at
	 * the partial rate valid on its date. The timeline entry covering the date is tried first, and
	 * dates outside the timeline use contract Salary or getPricing.
	 */
	public double getWorkCostPartial(DateTime begin, DateTime end,CollectionDocument timeTrackings, ComputationCache recalculateCache) throws DatastoreException {
		// Surcharges apply only when the Presences collection offers SpecialTime or OverTime.
		boolean hasSpecialTimeMode = false;
		Collection presences = job.getApplication().getCollectionManager().getCollection("Presences");
		if (presences.contains(new Value("SpecialTime"))) hasSpecialTimeMode = true;
		if (presences.contains(new Value("OverTime"))) hasSpecialTimeMode = true;

        double overTimeSurcarge = 0;
        double surchargeNight = 0;
        double surchargeSaturday = 0;
        double surchargeSunday = 0;
        double surchargeHoliday = 0;
        Calendar calendar = null;

        // Each surcharge is a percentage. A project value wins over the global config when it is
        // set, and a value missing from both stays 0, which removes that surcharge.
        if (hasSpecialTimeMode) {
            Application application = job.getApplication();
            Projectile projectile = (Projectile)application.getData("Projectile");
            Document config = projectile.getConfig();
            Document project = recalculateCache.getDocument(application, job.documentLinkValue("Project"));
            // If the employee or its Filiale calendar cannot be read, the error is logged and the
            // cost is still computed.
            try {
                Document employee = recalculateCache.getDocument(application, job.documentLinkValue("Employee"));
                calendar = projectile.getCalendar(employee.stringValue("Filiale"));
	        }
	        catch (DatastoreException ex) {
	            application.log(ex);
	        }

	        if (config != null && config.hasValue("SurchargeSpecialTime"))
	            overTimeSurcarge = config.doubleValue("SurchargeSpecialTime");

            if (project != null && project.hasValue("SurchargeNight") && ! project.getValue("SurchargeNight").isNull())
            	surchargeNight = project.doubleValue("SurchargeNight");
            else if (config != null && config.hasValue("SurchargeNight"))
            	surchargeNight = config.doubleValue("SurchargeNight");

            if (project != null && project.hasValue("SurchargeSaturday") && ! project.getValue("SurchargeSaturday").isNull())
            	surchargeSaturday = project.doubleValue("SurchargeSaturday");
            else if (config != null && config.hasValue("SurchargeSaturday"))
            	surchargeSaturday = config.doubleValue("SurchargeSaturday");

            if (project != null && project.hasValue("SurchargeSunday") && ! project.getValue("SurchargeSunday").isNull())
            	surchargeSunday = project.doubleValue("SurchargeSunday");
            else if (config != null && config.hasValue("SurchargeSunday"))
            	surchargeSunday = config.doubleValue("SurchargeSunday");

            if (project != null && project.hasValue("SurchargeHoliday") && ! project.getValue("SurchargeHoliday").isNull())
            	surchargeHoliday = project.doubleValue("SurchargeHoliday");
            else if (config != null && config.hasValue("SurchargeHoliday"))
            	surchargeHoliday = config.doubleValue("SurchargeHoliday");
        }

        if (timeTrackings == null) {
            Query q = new Query();
            q.setType("TimeTracking");
            q.setAccessControl(false);
            q.add(Query.exp("Job", "=",job.getValue("Job")));
            q.setSpecialProperty("SQL_FieldRequired",new Value("Time"));
            // Either date bound may be null to leave that side open; both bounds are inclusive.
            if (begin != null) q.add(Query.exp("Date",">=",new Value(begin)));
            if (end != null) q.add(Query.exp("Date","<=",new Value(end)));
            timeTrackings = (CollectionDocument) application.perform(q);
        }


        double totalCost = 0;
		for (int t=0; t<timeTrackings.getDocumentCount(); t++) {
            Document timeTracking = timeTrackings.getDocument(t);
            DateTime date = timeTracking.dateTimeValue("Date");
            boolean haveInterval = false;
			// The first entry whose inclusive begin-to-end range holds the date is used. Entries
			// in one series follow each other without overlap, so at most one can match.
			for (int i = 0; i < pricingElementsInternalPartial.size(); i++) {
				PricingElement element = (PricingElement) pricingElementsInternalPartial.elementAt(i);
				if (element.getBeginDate().compare(date) <= 0 && element.getEndDate().compare(date) >= 0) {
                    haveInterval = true;
					totalCost += calculateWorkCost(timeTracking,element.getHourlyPrice().doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                    break;
				}
			}
            // Dates outside every entry, such as bookings after an open series ends, are priced
            // directly with the same contract-then-fallback order as the constructor.
            if (! haveInterval) {
                DocumentLink employeeLink = (DocumentLink) job.documentLinkValue("Employee");
                // Access control is switched off on the link so the employee can be read for this
                // lookup.
                employeeLink.setAccessControl(false);
                try {
                    Document employee = (Document) application.getDocument(employeeLink);
                    Employee employeeUtil = new Employee(employee);

                    if (! employeeUtil.useContracts()) {
                        Value[] pricingInfo = getPricing(date, employee, true, false, recalculateCache);
                        Value internalPricePartial = pricingInfo[0];
                        totalCost += calculateWorkCost(timeTracking,internalPricePartial.doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                    }
                    else {
                        Document contract = employeeUtil.getContract(date);
                        if (contract == null) {
                            Value[] pricingInfo = getPricing(date, employee, true, false, recalculateCache);
                            Value internalPricePartial = pricingInfo[0];
                            totalCost += calculateWorkCost(timeTracking,internalPricePartial.doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                        }
                        else {
                            // Contract Salary applies only when it is set; otherwise the fallback
                            // chain supplies the rate.
                            if (! contract.getValue("Salary").isNull()) {
                                totalCost += calculateWorkCost(timeTracking,contract.doubleValue("Salary"),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                            }
                            else {
                                Value[] pricingInfo = getPricing(date, employee, true, false, recalculateCache);
                                Value internalPricePartial = pricingInfo[0];
                                totalCost += calculateWorkCost(timeTracking,internalPricePartial.doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                            }
                        }
                    }
                }
                catch (AccessException ex) {
                    // An unreadable employee leaves this tracking uncosted, and the loop continues
                    // with the next tracking.
                    application.log(ex);
                }
            }
		}
		return totalCost;
	}
	
	/**
	 * Cost of one tracking is its hours times the rate. In special-time mode, a surcharge is added
	 * for each hour that overlaps an OverTime or SpecialTime working-time entry of the employee on
	 * that day. Example: 8 hours at rate 40 with 2 overlapping Sunday hours and a 50 percent
	 * Sunday surcharge gives 320 + 2 * 0.5 * 40 = 360.
	 */
	private double calculateWorkCost(Document timeTracking,double hourlyPrice, 
			boolean hasSpecialTimeMode, double surchargeNight,double surchargeSaturday, 
			double surchargeSunday,double surchargeHoliday, double overTimeSurcarge) {
		double time = 0;
		// Assessable time replaces raw Time only with the Consulting module. The surcharges below
		// use overlap hours from the periods instead.
		if (! takeAssessableTime)
			time = timeTracking.doubleValue("Time");
		else
			time = new TimeTracking(timeTracking).getAssessableTime();
		double localCost = time * hourlyPrice;

		DateTime date = timeTracking.dateTimeValue("Date");
        
        if (hasSpecialTimeMode) {
            // One query runs per tracking: the employee's special-time and overtime presences on
            // the same date.
            Query q = new Query();
            q.setDocumentType("WorkingTime");
            q.setAccessControl(false);
            q.add(Query.exp("Employee", "=",job.getValue("Employee")));
            q.add(Query.exp("Date", "=",new Value(date)));
            q.add(Query.or(Query.exp("Presence", "=",new Value("SpecialTime")),Query.exp("Presence", "=",new Value("OverTime"))));

            CollectionDocument workingTimes = (CollectionDocument) application.perform(q);

            for (int wt=0; wt<workingTimes.getDocumentCount(); wt++) {
                Document workingTime = workingTimes.getDocument(wt);
            	if (workingTime.stringValue("Presence").equals("OverTime")) {
            		// Overtime is surcharged with the amount stored in the config
                    WorkingTime wtUtil = new WorkingTime(workingTime);
                    TimePeriods presenceTimes = new TimePeriods();
                    for (int p=0; p<wtUtil.getPeriodCount(); p++) presenceTimes.add(wtUtil.getDependentPeriod(p));
                    TimeTracking ttUtil = new TimeTracking(timeTracking);
                    TimePeriods jobTimes = new TimePeriods();
                    for (int p=0; p<ttUtil.getPeriodCount(); p++) jobTimes.add(ttUtil.getDependentPeriod(p));
                    // Only the tracking's hours that fall inside the presence periods are
                    // surcharged.
                    TimePeriods overlappingTime = jobTimes.cut(presenceTimes);
                    double overlapping = overlappingTime.getTimeInHours();
                    // Example: 1.5 overlapping hours at rate 40 with a 25 percent overtime
                    // surcharge add 15.
                    localCost += (overlapping * overTimeSurcarge / 100 * hourlyPrice);
            	}
            	else {
                    WorkingTime wtUtil = new WorkingTime(workingTime);
                    TimePeriods presenceTimes = new TimePeriods();
                    for (int p=0; p<wtUtil.getPeriodCount(); p++) presenceTimes.add(wtUtil.getDependentPeriod(p));
                    TimeTracking ttUtil = new TimeTracking(timeTracking);
                    TimePeriods jobTimes = new TimePeriods();
                    for (int p=0; p<ttUtil.getPeriodCount(); p++) jobTimes.add(ttUtil.getDependentPeriod(p));
                    TimePeriods overlappingTime = jobTimes.cut(presenceTimes);
                    double overlapping = overlappingTime.getTimeInHours();

                    // The night rate is the default. Saturday and Sunday take precedence, and the
                    // holiday rate applies only to a weekday holiday found in the instance
                    // calendar.
                    double surchargePercentage = surchargeNight;
                    if (date.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY) surchargePercentage = surchargeSaturday;
                    else if (date.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) surchargePercentage = surchargeSunday;
                    else if (calendar != null && calendar.isHoliday(date) != Calendar.NO_HOLIDAY) surchargePercentage = surchargeHoliday;
                    
                    localCost += (overlapping * surchargePercentage / 100 * hourlyPrice);
                }
            }
        }
        
        return localCost;
	}


	/**
	 * Partial rate on a date, ignoring the precomputed timeline. It is the contract Salary when
	 * contracts are used and a contract with a salary covers the date; otherwise it is getPricing
	 * slot 0, which holds the default Value when no source has a rate.
	 */
	public Value getHourlyPriceInternalPartial(DateTime date,ComputationCache recalculateCache) throws DatastoreException {
		Document employee = recalculateCache.getDocument(application, job.documentLinkValue("Employee"));
        Employee employeeUtil = new Employee(employee);
        if (employeeUtil.useContracts() && employeeUtil.getContract(date) != null) {
			Document contract = employeeUtil.getContract(date);
            if (! contract.getValue("Salary").isNull()) return contract.getValue("Salary");
        }
        Value[] data = getPricing(date, employee, true,false, recalculateCache);
		return data[0];
	}


    /**
     * Same procedure as getWorkCostPartial, but for the total series. It uses the total list and,
     * off the timeline, contract InternalPrice or getPricing slot 2.
     */
    public double getWorkCostTotal(DateTime begin,DateTime end, CollectionDocument timeTrackings, ComputationCache recalculateCache) throws DatastoreException {
        boolean hasSpecialTimeMode = false;
        Collection presences = job.getApplication().getCollectionManager().getCollection("Presences");
        if (presences.contains(new Value("SpecialTime"))) hasSpecialTimeMode = true;
        if (presences.contains(new Value("OverTime"))) hasSpecialTimeMode = true;

        double overTimeSurcarge = 0;
        double surchargeNight = 0;
        double surchargeSaturday = 0;
        double surchargeSunday = 0;
        double surchargeHoliday = 0;
        Calendar calendar = null;

        if (hasSpecialTimeMode) {
            Application application = job.getApplication();
            Projectile projectile = (Projectile)application.getData("Projectile");
            Document config = projectile.getConfig();
            Document project = recalculateCache.getDocument(application, job.documentLinkValue("Project"));
            try {
                Document employee = recalculateCache.getDocument(application, job.documentLinkValue("Employee"));
                calendar = projectile.getCalendar(employee.stringValue("Filiale"));
	        }
	        catch (DatastoreException ex) {
	            application.log(ex);
	        }

	        if (config != null && config.hasValue("SurchargeSpecialTime"))
	            overTimeSurcarge = config.doubleValue("SurchargeSpecialTime");

            if (project != null && project.hasValue("SurchargeNight") && ! project.getValue("SurchargeNight").isNull())
            	surchargeNight = project.doubleValue("SurchargeNight");
            else if (config != null && config.hasValue("SurchargeNight"))
            	surchargeNight = config.doubleValue("SurchargeNight");

            if (project != null && project.hasValue("SurchargeSaturday") && ! project.getValue("SurchargeSaturday").isNull())
            	surchargeSaturday = project.doubleValue("SurchargeSaturday");
            else if (config != null && config.hasValue("SurchargeSaturday"))
            	surchargeSaturday = config.doubleValue("SurchargeSaturday");

            if (project != null && project.hasValue("SurchargeSunday") && ! project.getValue("SurchargeSunday").isNull())
            	surchargeSunday = project.doubleValue("SurchargeSunday");
            else if (config != null && config.hasValue("SurchargeSunday"))
            	surchargeSunday = config.doubleValue("SurchargeSunday");

            if (project != null && project.hasValue("SurchargeHoliday") && ! project.getValue("SurchargeHoliday").isNull())
            	surchargeHoliday = project.doubleValue("SurchargeHoliday");
            else if (config != null && config.hasValue("SurchargeHoliday"))
            	surchargeHoliday = config.doubleValue("SurchargeHoliday");
        }

        if (timeTrackings == null) {
            Query q = new Query();
            q.setType("TimeTracking");
            q.setAccessControl(false);
            q.add(Query.exp("Job", "=",job.getValue("Job")));
            q.setSpecialProperty("SQL_FieldRequired",new Value("Time"));
            if (begin != null) q.add(Query.exp("Date",">=",new Value(begin)));
            if (end != null) q.add(Query.exp("Date","<=",new Value(end)));
            timeTrackings = (CollectionDocument) application.perform(q);
       }

        double totalCost = 0;
		for (int t=0; t<timeTrackings.getDocumentCount(); t++) {
            Document timeTracking = timeTrackings.getDocument(t);
            DateTime date = timeTracking.dateTimeValue("Date");
            boolean haveInterval = false;
			// The rate comes from the total series; otherwise the lookup is the same as for the
			// partial cost.
			for (int i = 0; i < pricingElementsInternalTotal.size(); i++) {
				PricingElement element = (PricingElement) pricingElementsInternalTotal.elementAt(i);
				if (element.getBeginDate().compare(date) <= 0 && element.getEndDate().compare(date) >= 0) {
                    haveInterval = true;
					totalCost += calculateWorkCost(timeTracking,element.getHourlyPrice().doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                    break;
				}
			}
            if (! haveInterval) {
                DocumentLink employeeLink = (DocumentLink) job.documentLinkValue("Employee");
                employeeLink.setAccessControl(false);
                try {
                    Document employee = (Document) application.getDocument(employeeLink);
                    Employee employeeUtil = new Employee(employee);

                    if (! employeeUtil.useContracts()) {
                        Value[] pricingInfo = getPricing(date, employee, false, true, recalculateCache);
                        Value internalPriceTotal = pricingInfo[2];
                        totalCost += calculateWorkCost(timeTracking,internalPriceTotal.doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                    }
                    else {
                        Document contract = employeeUtil.getContract(date);
                        if (contract == null) {
                            Value[] pricingInfo = getPricing(date, employee, false, true, recalculateCache);
                            Value internalPriceTotal = pricingInfo[2];
                            totalCost += calculateWorkCost(timeTracking,internalPriceTotal.doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                        }
                        else {
                            // Contract InternalPrice applies only when it is set; otherwise the
                            // fallback chain supplies the rate.
                            if (! contract.getValue("InternalPrice").isNull()) {
                                totalCost += calculateWorkCost(timeTracking,contract.doubleValue("InternalPrice"),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                            }
                            else {
                                Value[] pricingInfo = getPricing(date, employee, false, true, recalculateCache);
                                Value internalPriceTotal = pricingInfo[2];
                                totalCost += calculateWorkCost(timeTracking,internalPriceTotal.doubleValue(),hasSpecialTimeMode,surchargeNight, surchargeSaturday, surchargeSunday, surchargeHoliday,overTimeSurcarge);
                            }
                        }
                    }
                }
                catch (AccessException ex) {
                    application.log(ex);
                }
            }
		}
		return totalCost;
	}
	
	/**
	 * One stretch of constant rate within a series. begin is inclusive, and end is the inclusive
	 * last day or null when the series had no further change. time holds the planned hours for the
	 * stretch, timeFactor its share of the job's working days, and source the document that
	 * supplied the rate.
	 */
	public class PricingElement {

		private DateTime begin, end;

		private Value hourlyPrice;
		
		private double time, timeFactor;
		
		private DocumentLink source;

		public PricingElement(DateTime begin, DateTime end, Value hourlyPrice,
				double time, double timeFactor,DocumentLink source) {
			this.begin = begin;
			this.end = end;
			this.hourlyPrice = hourlyPrice;
			this.time = time;
			this.timeFactor = timeFactor;
			this.source = source;
		}

		/**
		 * Merges a following stretch into this one: hours and factors add up and the end moves to
		 * the other stretch's end, while begin, rate and source stay as they are.
		 */
		public void add(PricingElement nextElement) {
			time += nextElement.time;
			timeFactor += nextElement.timeFactor;
			end = nextElement.end;
		}

		/**
		 * Planned cost of the stretch; for example, 20 hours at rate 45 gives 900.
		 */
		public double getCost() {
			return time * hourlyPrice.doubleValue();
		}

		public DateTime getBeginDate() {
			return new DateTime(begin);
		}

		/**
		 * The cost methods check a tracking date against this inclusive end.
		 */
		public DateTime getEndDate() {
			return new DateTime(end);
		}

		public Value getHourlyPrice() {
			return new Value(hourlyPrice);
		}
		
		public Value getSource() {
			return new Value(source);
		}

		public double getTime() {
			return time;
		}
		public double getTimeFactor() {
			return timeFactor;
		}		
	}

	// ChartInterface *****************************************
	
	public boolean evaluate(Document output,ChartResult result) {
		// Builds a table with one row per collected begin date of either series. Each entry's
		// cells span the rows until the next entry of its own series starts.
		int x = 0;
		addColumn("default",x++,"Date",new TemplateBasedValueFormat());
		addColumn("default",x++,"Netto Cost",new DoubleFormat());
		addColumn("default",x++,"Netto Source",new TemplateBasedValueFormat());
		addColumn("default",x++,"Brutto Cost",new DoubleFormat());
		addColumn("default",x++,"Brutto Source",new TemplateBasedValueFormat());
		// The begin dates of both series are merged and sorted, and they define the rows.
		Collection dates = new Collection(application);
		for (int i = 0; i < pricingElementsInternalPartial.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalPartial.elementAt(i);
			dates.add(new Value(element.getBeginDate()),(byte) 2);
		}
		for (int i = 0; i < pricingElementsInternalTotal.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalTotal.elementAt(i);
			dates.add(new Value(element.getBeginDate()),(byte) 2);
		}
		dates.sort();
		// Each partial entry spans the rows up to the next entry's begin, and the last entry spans
		// to the final row. Example: sorted dates A, B, C, D with partial entries at A and C give
		// spans 2 and 2, and total entries at A, B and D give 1, 2 and 1.
		int[] rowCountNetto = new int[pricingElementsInternalPartial.size()];
		int rowForLastElement = 0;
		for (int i = 0; i < pricingElementsInternalPartial.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalPartial.elementAt(i);
			DateTime begin = element.getBeginDate();
			int rowForElement = dates.getIndex(new Value(begin));
			// The last entry's span is set when it is reached, and each earlier span is set when
			// its successor is reached. An empty series leaves the array empty.
			if (i == pricingElementsInternalPartial.size()-1)
				rowCountNetto[i] = dates.size() - rowForElement;
			if (i != 0)
				rowCountNetto[i-1] = rowForElement - rowForLastElement;
			rowForLastElement = rowForElement;
		}
		int[] rowCountBrutto = new int[pricingElementsInternalTotal.size()];
		rowForLastElement = 0;
		for (int i = 0; i < pricingElementsInternalTotal.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalTotal.elementAt(i);
			DateTime begin = element.getBeginDate();
			int rowForElement = dates.getIndex(new Value(begin));
			if (i == pricingElementsInternalTotal.size()-1)
				rowCountBrutto[i] = dates.size() - rowForElement;
			if (i != 0)
				rowCountBrutto[i-1] = rowForElement - rowForLastElement;
			rowForLastElement = rowForElement;
		}
		// Row labels run from each date to the day before the next date, and the last row ends at
		// the planning end.
		for (int i = 0; i < dates.size(); i++) {
			String text = dates.get(i).dateValue().getDateString();
			if (i != dates.size()-1) {
				DateTime otherDate = new DateTime(dates.get(i+1).dateValue());
				otherDate.add(java.util.Calendar.DAY_OF_MONTH,-1);
				text = text+" - "+otherDate.getDateString();
			}
			else
				text = text+" - "+job.dateTimeValue("EndDatePlanning").getDateString();
			setFieldValue("Date",i+1,text);
		}
		for (int i = 0; i < pricingElementsInternalPartial.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalPartial.elementAt(i);
			DateTime begin = element.getBeginDate();
			// Chart rows start at 1, hence the +1 on the date index.
			int rowForElement = dates.getIndex(new Value(begin))+1;
			Cell cell = new Cell(element.getHourlyPrice());
			cell.setRowSpan(rowCountNetto[i]);
			setFieldValue("default","Netto Cost",rowForElement,cell);
			// The source column shows the caption of the contract, employee or occupation document
			// that supplied the rate.
			cell = new Cell(application.getCaption(element.getSource().documentLinkValue(),true));
			cell.setRowSpan(rowCountNetto[i]);
			setFieldValue("default","Netto Source",rowForElement,cell);
			cell = new Cell(element.getTime());
			cell.setRowSpan(rowCountNetto[i]);
			setFieldValue("default","Netto Time",rowForElement,cell);
			cell = new Cell(element.getTimeFactor());
			cell.setRowSpan(rowCountNetto[i]);
			setFieldValue("default","Netto TimeFactor",rowForElement,cell);
		}
		for (int i = 0; i < pricingElementsInternalTotal.size(); i++) {
			PricingElement element = (PricingElement) pricingElementsInternalTotal.elementAt(i);
			DateTime begin = element.getBeginDate();
			int rowForElement = dates.getIndex(new Value(begin))+1;
			Cell cell = new Cell(element.getHourlyPrice());
			cell.setRowSpan(rowCountBrutto[i]);
			setFieldValue("default","Brutto Cost",rowForElement,cell);
			cell = new Cell(application.getCaption(element.getSource().documentLinkValue(),true));
			cell.setRowSpan(rowCountBrutto[i]);
			setFieldValue("default","Brutto Source",rowForElement,cell);
			cell = new Cell(element.getTime());
			cell.setRowSpan(rowCountBrutto[i]);
			setFieldValue("default","Brutto Time",rowForElement,cell);
			cell = new Cell(element.getTimeFactor());
			cell.setRowSpan(rowCountBrutto[i]);
			setFieldValue("default","Brutto TimeFactor",rowForElement,cell);
		}
		generateColumnHeaders();
		return true;
	}
	
	/**
	 * Renders the job's display name in bold, a space, then the default worksheet.
	 */
	public void format(DocumentWriter output) {
		Text title = new Text(job.getDisplayName());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());
		
		ChartUtils.addWorksheet(this,output,null,"default");		
	}
	
	/**
	 * Registers this chart class with the chart registry.
	 */
	public void registerChart() {
		ChartRegistry.registerChart("???", "???", this.getClass());
	}
	
	
}
