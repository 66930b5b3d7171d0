/*
 * Declares the employee entity and its time-planning and absence queries. An employee links to a
 * Calendar, a list of EmployeeContracts selectable by date, a Set of Jobs, Units and a CostCenter.
 * Planned working time is asked for per day or over a range, in several methods with a
 * ComputationCache passed in by the caller. Holidays, other absences by WorkingTimeType and
 * spare-time compensations move through apply, approve, deny and remove methods, each declared to
 * throw ApplicationException and DatastoreException. The rest are personal, contact and
 * tracking-restriction fields.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface Employee extends Entity {

	public Calendar getCalendar();

	public void setCalendar(Calendar calendar);

	public EntityList<EmployeeContract> getContracts();

	public void setContracts(EntityList<EmployeeContract> contracts);

	/**
	 * Jobs are held in a Set, unlike the EntityList of contracts and units, so they have no order
	 * and no duplicates.
	 */
	public Set<Job> getJobs();

	public void setJobs(Set<Job> jobs);

	/**
	 * getCostCenterDocument returns a CostCenter entity, while getCostCenter further down returns
	 * a plain String; the two are separate accessors.
	 */
	public CostCenter getCostCenterDocument();

	public void setCostCenterDocument(CostCenter costCenterDocument);

	public EntityList<Unit> getUnits();

	public void setUnits(EntityList<Unit> units);

	/**
	 * Takes one Date and returns a single EmployeeContract; EmployeeContract carries its own begin
	 * and end Dates.
	 */
	public EmployeeContract getContract(Date date);

	public DateList<Double> findPlannedWorkingTimes(Date start, Date end, ComputationCache computationCache);

	public DateList<Double> findPlannedWorkingTimes(PersonDayTime start, PersonDayTime end, ComputationCache computationCache);

	/**
	 * The two booleans are positional, usePassiveEmployees then considerAbsences. A call with them
	 * swapped still compiles, so call sites must keep the order.
	 */
	public DateList<Double> findPlannedWorkingTimes(PersonDayTime start, PersonDayTime end, ComputationCache computationCache, boolean usePassiveEmployees, boolean considerAbsences);

	public DateList<Double> findPlannedWorkingTimes(Date start, Date end, ComputationCache computationCache, boolean usePassiveEmployees, boolean considerAbsences);

	public double findPlannedWorkingTime(Date date, ComputationCache computationCache);

	public double findPlannedWorkingTime(Date date, ComputationCache computationCache, boolean usePassiveEmployees, boolean considerAbsences);

	public boolean getHasContracts();

	public boolean isWorkingAfter(Date date);

	public boolean isWorkingBefore(Date date);

	/**
	 * Working days come back as a double, so fractions of a day can be represented.
	 */
	public double findWorkingDays(Date start, Date end, ComputationCache computationCache);

	public double findWorkingDays(PersonDayTime start, PersonDayTime end, ComputationCache computationCache);

	public WorkLoadInfo findWorkLoad(Date start, Date end, ComputationCache computationCache);

	public double findDailyHoliday(Date date, TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache);

	/**
	 * restrictTimeTracking takes a Date while unrestrictTimeTracking takes none. The restriction
	 * date and its previous value are also exposed as fields below.
	 */
	public void restrictTimeTracking(Date date);

	public void unrestrictTimeTracking();

	/**
	 * The apply, approve, deny and remove methods for holidays, absences and spare-time
	 * compensations take a start and end Date. All but the remove methods also take an
	 * EntityFactory.
	 */
	public void applyForHoliday(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void applyForAbsence(Date startDate, Date endDate, EntityFactory entityFactory, WorkingTimeType absenceType) throws ApplicationException, DatastoreException;

	public void applyForAbsenceRemoval(Date startDate, Date endDate, EntityFactory entityFactory, WorkingTimeType absenceType) throws ApplicationException, DatastoreException;

	public void applyForHolidayRemoval(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void approveAbsenceRemoval(Date startDate, Date endDate, EntityFactory entityFactory, WorkingTimeType absenceType) throws ApplicationException, DatastoreException;

	public void approveHolidayRemoval(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void denyAbsenceRemoval(Date startDate, Date endDate, EntityFactory entityFactory, WorkingTimeType absenceType) throws ApplicationException, DatastoreException;

	public void denyHolidayRemoval(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void approveAbsence(Date startDate, Date endDate, EntityFactory entityFactory, WorkingTimeType absenceType) throws ApplicationException, DatastoreException;

	public void approveHoliday(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void denyAbsence(Date startDate, Date endDate, EntityFactory entityFactory, WorkingTimeType absenceType) throws ApplicationException, DatastoreException;

	public void denyHoliday(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void removeHoliday(Date startDate, Date endDate) throws ApplicationException, DatastoreException;

	public void removeAbsence(Date startDate, Date endDate, WorkingTimeType absenceType) throws ApplicationException, DatastoreException;

	/**
	 * The parameter order differs from the apply methods, with the WorkingTimeType before the
	 * EntityFactory. Because the types differ, a swapped call fails to compile.
	 */
	public void createAbsences(Date startDate, Date endDate, WorkingTimeType absenceType, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void applyForSparetimeCompensation(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void approveSparetimeCompensation(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void denySparetimeCompensation(Date startDate, Date endDate, EntityFactory entityFactory) throws ApplicationException, DatastoreException;

	public void removeSparetimeCompensation(Date startDate, Date endDate) throws ApplicationException, DatastoreException;

	/**
	 * Takes a DateTime rather than a Date, plus two positional booleans that compile in either
	 * order.
	 */
	public double calculateRemainingHoliday(DateTime calculationDate, boolean includingAppliedForHoliday, boolean forCurrentYearOnly);

	public List<TimePeriod> findAbsencePeriods(WorkingTimeType type, ComputationCache computationCache);

	public void setId(String id);

	/**
	 * Returns a Set, so a caller must handle zero or several employees for one personal number.
	 */
	public Set<Employee> findByPersonalNumber(String personalNumber);

	public String getPersonalNumber();

	public void setPersonalNumber(String personalNumber);

	/**
	 * EmployeeContract also declares capability and work time, and this interface does not state
	 * how the two relate.
	 */
	public double getMaxCapability();

	public void setMaxCapability(double maxCapability);

	public double getWorkTime();

	public void setWorkTime(double workTime);

	public boolean getActive();

	public void setActive(boolean active);

	public String getFiliale();

	public void setFiliale(String filiale);

	public DateList<WorkingTime> findVacations(Date start, Date end);

	public DateList<WorkingTime> findAppliedForAbsences(Date start, Date end, WorkingTimeType absenceType);

	public DateList<WorkingTime> findDeniedAbsences(Date start, Date end, WorkingTimeType absenceType);

	public DateList<WorkingTime> findAppliedForVacations(Date start, Date end);

	public DateList<WorkingTime> findDeniedVacations(Date start, Date end);

	public DateList<WorkingTime> findAbsences(Date start, Date end, WorkingTimeType type);

	public DateList<WorkingTime> findAbsences(Date start, Date end);

	public DateList<WorkingTime> findAllWorkingTimes(Date start, Date end);

	/**
	 * Unlike the neighbouring find methods, this one returns DateList<Double> and takes a presence
	 * String instead of a WorkingTimeType.
	 */
	public DateList<Double> findWorkingTimesInDays(Date start, Date end, String presence);

	public DateList<WorkingTime> findAppliedForSparetimeCompensations(Date start, Date end);

	public DateList<WorkingTime> findDeniedSparetimeCompensations(Date start, Date end);

	public DateList<WorkingTime> findSparetimeCompensations(Date start, Date end);

	public String getAddress();

	public void setAddress(String address);

	public String getPostalCode();

	public void setPostalCode(String postalCode);

	public String getCity();

	public void setCity(String city);

	public String getCountry();

	public void setCountry(String country);

	public String getCostCenter();

	public void setCostCenter(String costCenter);

	public String getWorkPhone();

	public void setWorkPhone(String workPhone);

	public String getHomePhone();

	public void setHomePhone(String homePhone);

	public String getHandy();

	public void setHandy(String handy);

	public String getEmail();

	public void setEmail(String email);

	public String getDepartment();

	public void setDepartment(String department);

	public String getFunction();

	public void setFunction(String function);

	public String getName();

	public void setName(String name);

	public String getFirstName();

	public void setFirstName(String firstName);

	public Date getTrackingRestriction();

	public void setTrackingRestriction(Date trackingRestriction);

	public Date getTrackingRestrictionPrev();

	public void setTrackingRestrictionPrev(Date trackingRestrictionPrev);

	public Date getLastHolidayBookingDate();

	public void setLastHolidayBookingDate(Date bookingDate);

	/**
	 * Status is a plain String here, not one of the typesafe status classes such as
	 * ConfirmationStatus.
	 */
	public String getStatus();

	public void setStatus(String status);

}
