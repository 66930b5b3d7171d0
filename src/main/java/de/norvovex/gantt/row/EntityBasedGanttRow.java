/*
 * Adapts one pmkernel entity to the GanttRow interface. Each getter checks the entity's EntityType
 * and casts to Project, Process, Job or Milestone to read that type's planning dates, state,
 * breaks or tracking dates. The morning and evening helpers turn dates into PersonDayTime values
 * and pass null through, so a missing date gives a null start or end. Nothing is cached: values
 * are read from the entity on each call. Identity rests on the entity's EntityAddress, which
 * getId, equals and hashCode all use.
 */
package de.norvovex.gantt.row;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.range.SimpleRanges;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttColors;
import de.norvovex.gantt.GanttRow;
import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Project;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The row of a project, process, job or milestone. The bar is the planned period (from the
 * morning of the planned begin to the evening of the planned end; a milestone has its date only);
 * processes and jobs have their tracked period as secondary line, milestones their deadlines as
 * markers. Rows of the same entity are equal.
 */
public class EntityBasedGanttRow implements GanttRow {

	/**
	 * The only state. The row keeps the entity itself rather than copies of its values, so later
	 * edits to that entity show on the next call.
	 */
	private final Entity entity;

	public EntityBasedGanttRow( Entity entity ) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getId() {
		// A new EntityAddress is built on each call, and its string form is the id. equals and
		// hashCode below use the same address, so rows with equal ids compare equal.
		return new EntityAddress( entity ).toString();
	}

	public String getCaption( boolean includeType ) {
		return entity.getCaption( includeType );
	}

	/**
	 * Projects are shown bold.
	 */
	public boolean getBold() {
		return entity.getEntityType() == EntityType.PROJECT;
	}

	public PersonDayTime getStart() {
		EntityType type = entity.getEntityType();
		// The type check guards each cast, so a cast is reached only for the matching type, and
		// any other type falls through to null. Process here is the imported pmkernel class, not
		// java.lang.Process.
		if ( type == EntityType.PROJECT )
			return morning( ( (Project) entity ).getProjectBeginDatePlanning() );
		if ( type == EntityType.PROCESS )
			return morning( ( (Process) entity ).getBeginDatePlanning() );
		if ( type == EntityType.JOB )
			return morning( ( (Job) entity ).getBeginDatePlanning() );
		if ( type == EntityType.MILESTONE )
			return morning( ( (Milestone) entity ).getDate() );
		return null;
	}

	public PersonDayTime getEnd() {
		EntityType type = entity.getEntityType();
		// Milestones get no end here, so their bar rests on the single date from getStart.
		// Milestones and any type outside the other three return null.
		if ( type == EntityType.PROJECT )
			return evening( ( (Project) entity ).getProjectEndDatePlanning() );
		if ( type == EntityType.PROCESS )
			return evening( ( (Process) entity ).getEndDatePlanning() );
		if ( type == EntityType.JOB )
			return evening( ( (Job) entity ).getEndDatePlanning() );
		return null;
	}

	public Color getColor() {
		EntityType type = entity.getEntityType();
		if ( type == EntityType.PROJECT )
			return GanttColors.PLANNED_PROJECT;
		if ( type == EntityType.MILESTONE )
			return GanttColors.PLANNED_MILESTONE;
		// Processes, jobs and any other type share the job color.
		return GanttColors.PLANNED_JOB;
	}

	public LocalizedString getState() {
		EntityType type = entity.getEntityType();
		if ( type == EntityType.PROJECT )
			return ( (Project) entity ).getStateValue();
		if ( type == EntityType.PROCESS )
			return ( (Process) entity ).getStateValue();
		if ( type == EntityType.JOB )
			return ( (Job) entity ).getStateValue();
		return null;
	}

	public Color getStateColor() {
		EntityType type = entity.getEntityType();
		if ( type == EntityType.PROJECT )
			return ( (Project) entity ).getStateColor();
		if ( type == EntityType.PROCESS )
			return ( (Process) entity ).getStateColor();
		if ( type == EntityType.JOB )
			return ( (Job) entity ).getStateColor();
		return null;
	}

	public Ranges<PersonDayTime> getBreaks() {
		EntityType type = entity.getEntityType();
		if ( type == EntityType.PROCESS )
			return ( (Process) entity ).getBreaks();
		if ( type == EntityType.JOB )
			return ( (Job) entity ).getBreaks();
		// Projects, milestones and other types get a fresh empty range set rather than null, so
		// callers can iterate it without a null check.
		return new SimpleRanges<PersonDayTime>();
	}

	/**
	 * Processes and jobs show their tracked period.
	 */
	public boolean getShowSecondaryLine() {
		return entity.getEntityType() == EntityType.PROCESS || entity.getEntityType() == EntityType.JOB;
	}

	public PersonDayTime getStartSecondary() {
		if ( entity.getEntityType() == EntityType.PROCESS )
			return morning( ( (Process) entity ).findFirstTracking() );
		if ( entity.getEntityType() == EntityType.JOB )
			return morning( ( (Job) entity ).findFirstTracking() );
		return null;
	}

	public PersonDayTime getEndSecondary() {
		if ( entity.getEntityType() == EntityType.PROCESS )
			return evening( ( (Process) entity ).findLastTracking() );
		if ( entity.getEntityType() == EntityType.JOB )
			return evening( ( (Job) entity ).findLastTracking() );
		return null;
	}

	public Color getSecondaryColor() {
		return GanttColors.TRACKED_JOB;
	}

	/**
	 * Milestones show their deadlines.
	 */
	public boolean getShowExtraMarkers() {
		return entity.getEntityType() == EntityType.MILESTONE;
	}

	public List getExtraMarkers() {
		// A new list is built on each call. For types other than milestones it stays empty rather
		// than null.
		List result = new ArrayList();
		if ( entity.getEntityType() == EntityType.MILESTONE ) {
			EntityList deadlines = ( (Milestone) entity ).getDeadlines();
			for ( int d = 0; d < deadlines.size(); d++ ) {
				// Each deadline's milestone date becomes a morning marker, and deadlines without a
				// date are skipped. For example, three deadlines with one of them undated give two
				// markers.
				Date date = ( (Deadline) deadlines.getEntity( d ) ).getMilestoneDate();
				if ( date != null )
					result.add( morning( date ) );
			}
		}
		return result;
	}

	public Color getExtraMarkerColor() {
		return GanttColors.TRACKED_MILESTONE;
	}

	private static PersonDayTime morning( Date day ) {
		// The second argument is 0 for the start of a day and 1 in evening for the end. A null day
		// gives null instead of a PersonDayTime.
		return day == null ? null : new PersonDayTime( day, 0 );
	}

	private static PersonDayTime evening( Date day ) {
		return day == null ? null : new PersonDayTime( day, 1 );
	}

	public boolean equals( Object o ) {
		// Also true for a ProcessGanttRow, since it is a subclass. Two rows are equal when their
		// entities have equal addresses, even if the entity objects are different.
		return o instanceof EntityBasedGanttRow
			&& new EntityAddress( entity ).equals( new EntityAddress( ( (EntityBasedGanttRow) o ).entity ) );
	}

	public int hashCode() {
		// Hashes the same address that equals compares, which keeps both consistent for hash sets
		// and maps.
		return new EntityAddress( entity ).hashCode();
	}

}
