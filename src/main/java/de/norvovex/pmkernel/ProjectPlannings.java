/*
 * The plannings of one job, kept in a SortedSet. They can be read, and the planned time can be set
 * for the whole job or for a period. Changes are persisted through save, and removeAll deletes
 * them.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import java.util.Date;
import java.util.SortedSet;

/**
 * The plannings of one job and the hours they plan.
 */
public interface ProjectPlannings {

	public Job getJob();

	public void setJob(Job job);

	public SortedSet<ProjectPlanning> getPlannings();

	/**
	 * In a SortedSet, two plannings that compare as equal cannot both be kept.
	 */
	public void setPlannings(SortedSet<ProjectPlanning> plannings);

	public void reload();

	public double getPlannedTime();

	public void setPlannedTime(double time);

	/**
	 * The period can be given as PersonDayTime or as Date. considerAbsences says whether absences
	 * count.
	 */
	public double getPlannedTime(PersonDayTime start, PersonDayTime end, ComputationCache computationCache, boolean considerAbsences);

	public double getPlannedTime(Date start, Date end, ComputationCache computationCache, boolean considerAbsences);

	public void setPlannedTime(PersonDayTime start, PersonDayTime end, double time, ComputationCache computationCache, boolean considerAbsences);

	/**
	 * The widest period the plannings may cover.
	 */
	public Range<PersonDayTime> getMaxPlanningPeriod();

	public void save() throws ApplicationException, DatastoreException;

	public void removeAll() throws ApplicationException, DatastoreException;

}
