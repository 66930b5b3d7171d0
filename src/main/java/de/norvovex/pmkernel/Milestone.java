/*
 * Declares a milestone: a dated point in a project that can sit on either end of a ProjectTiming
 * and carries its deadlines. Its moment is held as a Date, as a double time and as a PersonDayTime
 * timepoint. The graph methods take a Map cache supplied by the caller, and getGanttDepth and
 * findMilestoneReached declare CircleException.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.util.time.PersonDayTime;
import java.util.Date;
import java.util.Map;

public interface Milestone extends Linkable {

	public String getMilestone();

	public void setMilestone(String milestone);

	public String getNumber();

	public void setNumber(String number);

	public String getDescription();

	public void setDescription(String description);

	public Project getProject();

	public void setProject(Project project);

	public Date getDate();

	public void setDate(Date date);

	public Employee getEmployee();

	public void setEmployee(Employee employee);

	public Date getDefinitionDate();

	public void setDefinitionDate(Date definitionDate);

	public String getNote();

	public void setNote(String note);

	public EntityList<Deadline> getDeadlines();

	public void setDeadlines(EntityList<Deadline> deadlines);

	public String getMSProjectId();

	public void setMSProjectId(String projectId);

	public String getSortIndex();

	public void setSortIndex(String sortIndex);

	public void setId(String pId);

	public EntityList<ProjectTiming> getIncomingTimings();

	public void setIncomingTimings(EntityList<ProjectTiming> incomingTimings);

	public EntityList<ProjectTiming> getOutgoingTimings();

	public void setOutgoingTimings(EntityList<ProjectTiming> outgoingTimings);

	public boolean getFixed();

	public void setFixed(boolean fixed);

	public String debug();

	public double getTime();

	public void setTime(double time);

	public PersonDayTime getTimepoint();

	public void setTimepoint(PersonDayTime timepoint);

	/**
	 * Depth in the dependency graph, counting only the entities that relevantEntities accepts.
	 */
	public int getGanttDepth(Map cache, GanttRelevantEntities relevantEntities) throws CircleException;

	/**
	 * Returns a Date, whereas Process.findEarliest returns a TimePeriod. The two flags let the
	 * search skip employee restrictions or buffers.
	 */
	public Date findEarliest(Date limit, Map cache, boolean ignoreEmployeeRestrictions, boolean ignoreBuffers);

	/**
	 * Redeclared from Linkable, so the same contract holds.
	 */
	public int findNumberOfWaitingMilestones(Map cache);

	public boolean findMilestoneReached() throws CircleException;

}
