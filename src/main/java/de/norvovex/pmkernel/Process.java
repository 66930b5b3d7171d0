/*
 * Declares a process: a group of jobs in a project that can sit on either end of a ProjectTiming.
 * Like a Job, it holds its plan as Dates, double times and PersonDayTime timepoints. Estimated,
 * target and actual time, the responsible employee and customer approval have getters only here.
 * The graph methods take caches supplied by the caller, and getGanttDepth, findStartAllowed and
 * findEndAllowed declare CircleException. Progress is read and stored per date as for a Job, but
 * saving takes an extra flag.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import java.awt.Color;
import java.util.Date;
import java.util.Map;

public interface Process extends Linkable {

	public void setId(String id);

	/**
	 * Job.getProcess is the reverse direction of this link.
	 */
	public EntityList<Job> getJobs();

	public void setJobs(EntityList<Job> jobs);

	public boolean getHasSapCommissionNumber();

	public String getSapCommissionNumber();

	public void setSapCommissionNumber(String sapCommissionNumber);

	public String getDescription();

	public void setDescription(String description);

	public void setSupportAareonSapCo(boolean supportAareonSapCo);

	public EntityList<ProjectTiming> getIncomingTimings();

	public void setIncomingTimings(EntityList<ProjectTiming> incomingTimings);

	public EntityList<ProjectTiming> getOutgoingTimings();

	public void setOutgoingTimings(EntityList<ProjectTiming> outgoingTimings);

	public Project getProject();

	public void setProject(Project project);

	public Occupation getOccupation();

	public void setOccupation(Occupation occupation);

	public Date getBeginDatePlanning();

	public void setBeginDatePlanning(Date date);

	public double getBeginTime();

	public void setBeginTime(double time);

	public Date getEndDatePlanning();

	public void setEndDatePlanning(Date date);

	public double getEndTime();

	public void setEndTime(double time);

	/**
	 * A boolean beside getClosed, which returns a Date.
	 */
	public boolean getIsClosed();

	public Date getClosed();

	public void setClosed(Date closed);

	public boolean getFixed();

	public void setFixed(boolean fixed);

	public String debug();

	public String getNumber();

	public void setNumber(String number);

	public boolean getHasResponsible();

	public Employee getResponsible();

	public boolean getHasCustomerApproved();

	public boolean getCustomerApproved();

	public PersonDayTime getStartTimepoint();

	public PersonDayTime getEndTimepoint();

	/**
	 * As on Job, only the end time has a null check.
	 */
	public boolean getIsNull_EndTime();

	public void setStartTimepoint(PersonDayTime timepoint);

	public void setEndTimepoint(PersonDayTime timepoint);

	public double getEstimatedTime();

	public double getTargetTime();

	public double getActualTime();

	public int getGanttDepth(Map cache, GanttRelevantEntities relevantEntities) throws CircleException;

	/**
	 * Unlike Milestone.findEarliest, returns a TimePeriod and takes a cache typed as Map<Entity,
	 * TimePeriod>, so a cached value is read back without casting.
	 */
	public TimePeriod findEarliest(Date earliestStart, Map<Entity, TimePeriod> cache, boolean ignoreEmployeeRestrictions, boolean ignoreBuffers);

	public EntityList<TimeTracking> findTimeTrackings();

	public EntityList<TimeTracking> findTimeTrackings(Date start, Date end);

	public Date findFirstTracking();

	public Date findLastTracking();

	public double getPlannedTime();

	public void setPlannedTime(double time);

	/**
	 * The same range overloads, cache and absence flag as on Job.
	 */
	public double getPlannedTime(PersonDayTime start, PersonDayTime end, ComputationCache computationCache, boolean considerAbsences);

	public double getPlannedTime(Date start, Date end, ComputationCache computationCache, boolean considerAbsences);

	public void setPlannedTime(PersonDayTime start, PersonDayTime end, double time, ComputationCache computationCache, boolean considerAbsences);

	public Ranges<PersonDayTime> getBreaks();

	/**
	 * Redeclared from Linkable, so the contract stated there holds.
	 */
	public int findNumberOfWaitingMilestones(Map cache);

	/**
	 * Start and end permission are separate checks, each declaring CircleException.
	 */
	public boolean findStartAllowed() throws CircleException;

	public boolean findEndAllowed() throws CircleException;

	public TimeTracking findLastEstimation(Date limit, TimeTrackingCache cache);

	public Progress findProgress(Date date, TimeTrackingCache timeTrackingCache);

	/**
	 * The independentStateAndTimeToCompletion flag has no counterpart in Job.saveProgress.
	 */
	public void saveProgress(Progress progress, Date date, boolean independentStateAndTimeToCompletion) throws DatastoreException, ApplicationException;

	public void removeProgress(Date date) throws DatastoreException, ApplicationException;

	public LocalizedString getStateValue();

	public Color getStateColor();

}
