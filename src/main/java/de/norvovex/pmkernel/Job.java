/*
 * Declares a job: a unit of work in a project with a process, an employee, an occupation, planned
 * and tracked times, and a place in the dependency graph through Linkable. Its plan is held three
 * ways at once: as Date fields, as double begin and end times, and as PersonDayTime timepoints. A
 * second "cleared" set of estimated time and planning dates sits beside the working values. The
 * status and find methods that take a Date and a TimeTrackingCache evaluate the job as of that
 * date. saveProgress and removeProgress store or drop a Progress for one date and may fail with
 * DatastoreException or ApplicationException.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.CompoundComparable;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.info.JobEndDeviations;
import java.awt.Color;
import java.util.Date;
import java.util.Map;

public interface Job extends Linkable {

	public void setId(String pId);

	public Project getProject();

	public void setProject(Project project);

	public Employee getEmployee();

	public void setEmployee(Employee pEmployee);

	/**
	 * The Has flag is its own setting, separate from the number read by getSapCommissionNumber.
	 */
	public boolean getHasSapCommissionNumber();

	public void setHasSapCommissionNumber(boolean pHasSapCommissionNumber);

	public String getSapCommissionNumber();

	public void setSapCommissionNumber(String pSapCommissionNumber);

	public void setSupportAareonSapCo(boolean pHasSapComissionNumber);

	/**
	 * Fully qualified so the type is this package's Process and not java.lang.Process.
	 */
	public de.norvovex.pmkernel.Process getProcess();

	public void setProcess(de.norvovex.pmkernel.Process process);

	public String getDescription();

	public void setDescription(String description);

	public double getEstimatedTime();

	public double getTargetTime();

	public void setEstimatedTime(double estimatedTime);

	public double getClearedEstimatedTime();

	public void setClearedEstimatedTime(double clearedEstimatedTime);

	public Occupation getOccupation();

	public void setOccupation(Occupation occupation);

	public double getActualTime();

	public void setActualTime(double actualTime);

	public Date getClosed();

	public void setClosed(Date closed);

	public double getProfitability();

	public void setProfitability(double profitability);

	public boolean getHasResourceItems();

	public void setHasResourceItems(boolean hasResourceItems);

	/**
	 * The list of resource items sits beside the single item read by getResourceItem, and each has
	 * its own Has flag.
	 */
	public EntityList getResourceItems();

	public void setResourceItems(EntityList resourceItems);

	public boolean getHasResourceItem();

	public void setHasResourceItem(boolean hasResourceItem);

	/**
	 * Returns a plain Entity although setResourceItem takes a ResourceItem, so a caller that needs
	 * ResourceItem's own methods must cast.
	 */
	public Entity getResourceItem();

	public void setResourceItem(ResourceItem resourceItem);

	public Date getBeginDatePlanning();

	public void setBeginDatePlanning(Date beginDatePlanning);

	public Date getEndDatePlanning();

	public void setEndDatePlanning(Date endDatePlanning);

	public Date getClearedBeginDatePlanning();

	public void setClearedBeginDatePlanning(Date clearedBeginDatePlanning);

	public Date getClearedEndDatePlanning();

	public void setClearedEndDatePlanning(Date clearedEndDatePlanning);

	public boolean getHasPhase();

	public void setHasPhase(boolean hasPhase);

	public String getPhase();

	public void setPhase(String phase);

	public boolean getHasProfitability();

	public void setHasProfitability(boolean hasProfitability);

	public String getNumber();

	public void setNumber(String number);

	public boolean getFixed();

	public void setFixed(boolean fixed);

	public String getPriority();

	public void setPriority(String priority);

	public ProjectPlannings getProjectPlannings();

	public void setProjectPlannings(ProjectPlannings projectPlannings);

	public String getProcessId();

	public void setProcessId(String processId);

	public String getProcessNumber();

	public void setProcessNumber(String processNumber);

	public String debug();

	public boolean getAutomatedReleaseForTimeTracker();

	public void setAutomatedReleaseForTimeTracker(boolean automatedReleaseForTimeTracker);

	public boolean getExternal();

	public void setExternal(boolean external);

	/**
	 * A primitive double cannot be null, so getIsNull_ExternalPrice tells whether a price is set;
	 * the boxed setExternalPrice overload is the only setter that can pass null.
	 */
	public double getExternalPrice();

	public boolean getIsNull_ExternalPrice();

	public void setExternalPrice(Double externalPrice);

	public void setExternalPrice(double externalPrice);

	public double getProcessEstimatedTime();

	public void setProcessEstimatedTime(double processEstimatedTime);

	public boolean getHasProgressCalculation();

	public String getProgressCalculation();

	public void setHasProgressCalculation(boolean hasProgressCalculation);

	public void setProgressCalculation(String progressCalculation);

	public StandbyMode getStandbyMode();

	public void setStanbyMode(StandbyMode standbyMode);

	public boolean getHasResponsible();

	public void setHasResponsible(boolean hasResponsible);

	public Employee getResponsible();

	public void setResponsible(Employee employee);

	public boolean getHasCustomerApproved();

	public void setHasCustomerApproved(boolean hasCustomerApproved);

	public boolean getCustomerApproved();

	public void setCustomerApproved(boolean customerApproved);

	public boolean getHasRelevantForUtilization();

	public boolean getIsRelevantForUtilization();

	public void setIsRelevantForUtilization(boolean relevantForUtilization);

	public PersonDayTime getStartTimepoint();

	public PersonDayTime getEndTimepoint();

	public void setStartTimepoint(PersonDayTime start);

	public void setEndTimepoint(PersonDayTime end);

	/**
	 * A boolean view beside getClosed, which returns a Date.
	 */
	public boolean isClosed();

	public double findRemainingTime(Date date, TimeTrackingCache timeTrackingCache);

	public CompoundComparable getAbsolutePriority();

	public double getPlannedTime();

	public void setPlannedTime(double time);

	/**
	 * Planned time within a range. The PersonDayTime and Date overloads take the same
	 * ComputationCache and considerAbsences flag, while getPlannedTime() without arguments has no
	 * range.
	 */
	public double getPlannedTime(PersonDayTime start, PersonDayTime end, ComputationCache computationCache, boolean considerAbsences);

	public double getPlannedTime(Date start, Date end, ComputationCache computationCache, boolean considerAbsences);

	/**
	 * Sets planned time for one range only, with the same cache and absence flag as the range
	 * getters.
	 */
	public void setPlannedTime(PersonDayTime start, PersonDayTime end, double time, ComputationCache computationCache, boolean considerAbsences);

	public Ranges<PersonDayTime> getBreaks();

	public double findTrackedTime();

	public double findTrackedTime(Date start, Date end, TimeTrackingCache cache);

	public double findTrackingForecastFactor(Date date, TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache, boolean considerAbsences, TimeTrackingCache timeTrackingCache);

	/**
	 * Same as the overload before it, plus one more flag, usePrognozedHoliday.
	 */
	public double findTrackingForecastFactor(Date date, TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache, boolean considerAbsences, TimeTrackingCache timeTrackingCache, boolean usePrognozedHoliday);

	/**
	 * Redeclared from Linkable with the same signature, so the contract stated there holds.
	 */
	public int findNumberOfWaitingMilestones(Map cache);

	/**
	 * The JobStatus on the given date. JobStatus.add folds the states of several jobs into one, so
	 * a group counts as late as soon as one part is late.
	 */
	public JobStatus getStatus(Date date);

	public Progress findProgress(Date date, TimeTrackingCache timeTrackingCache);

	public PrognosedJobEnd findPrognosedJobEnd(Date date, TimeTrackingCache timeTrackingCache);

	public JobEndDeviations findJobEndDeviations(Date date, TimeTrackingCache timeTrackingCache);

	public Range<PersonDayTime> getMaxPlanningPeriod();

	public EntityList<TimeTracking> findTimeTrackings();

	public EntityList<TimeTracking> findTimeTrackings(Date start, Date end);

	public Date findFirstTracking();

	public Date findLastTracking();

	public TimeTracking findLastEstimation(Date date, TimeTrackingCache cache);

	/**
	 * Progress is stored per date. Unlike Process.saveProgress, there is no flag for independent
	 * state and time to completion.
	 */
	public void saveProgress(Progress progress, Date date) throws DatastoreException, ApplicationException;

	public void removeProgress(Date date) throws DatastoreException, ApplicationException;

	public double getBeginTime();

	public void setBeginTime(double beginTime);

	public double getEndTime();

	public void setEndTime(double endTime);

	/**
	 * Only the end time has a null check here; getBeginTime has none.
	 */
	public boolean getIsNull_EndTime();

	/**
	 * State caption and colour for display, the same pair that Process and Portfolio declare.
	 */
	public LocalizedString getStateValue();

	public Color getStateColor();

}
