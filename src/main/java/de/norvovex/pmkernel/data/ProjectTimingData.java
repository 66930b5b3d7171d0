/*
 * Describes a timing link between two linkable entities of a project, carrying a minimum and a
 * maximum time, days per week, an order string and a note. The source and target setters accept
 * only processes and milestones. The project is fetched lazily through loadProject, and identity
 * comes from a cached EntityAddress that backs hashCode and equals.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;

abstract public class ProjectTimingData implements ProjectTiming {

    private Linkable source;
	private Linkable target;
	private Project project;
	private String projectOrder;
	private int minTime;
	private int maxTime;
	private int daysPerWeek;
	private String note;
	private String id;
	private EntityAddress entityAddress;

    public Linkable getSource() {
        return this.source;
    }
    /**
     * The source must not be null, since its type is read without a check. Any type other than
     * process or milestone is rejected with a RuntimeException before the field changes, so the
     * previous source stays in place.
     */
    public void setSource(Linkable source) {
		if (source.getEntityType() != EntityType.PROCESS && source.getEntityType() != EntityType.MILESTONE) {
			throw new RuntimeException("Project timings are allowed only between entities of types: Process and Milestone");
		} 
        this.source = source;
    }
	public Linkable getTarget() {
        return this.target;
    }
    /**
     * Unlike the source, the target may be null and is then stored as is. A non-null target goes
     * through the same process-or-milestone check.
     */
    public void setTarget(Linkable target) {
		if (target != null && target.getEntityType() != EntityType.PROCESS && target.getEntityType() != EntityType.MILESTONE) {
			throw new RuntimeException("Project timings are allowed only between entities of types: Process and Milestone");
		} 
        this.target = target;
    }
	/**
	 * Loaded on first access. If loadProject leaves the field null, it runs again on every call.
	 */
	public Project getProject() {
		if (this.project == null) {
			loadProject();
		}
        return this.project;
    }
    public void setProject(Project project) {
        this.project = project;
    }
	abstract protected void loadProject();

	public String getProjectOrder() {
        return this.projectOrder;
    }
    public void setProjectOrder(String projectOrder) {
        this.projectOrder = projectOrder;
    }
	public int getMinTime() {
        return this.minTime;
    }
    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }
	public int getMaxTime() {
        return this.maxTime;
    }
    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }
	public int getDaysPerWeek() {
        return this.daysPerWeek;
    }
    public void setDaysPerWeek(int daysPerWeek) {
        this.daysPerWeek = daysPerWeek;
    }
	public String getNote() {
        return this.note;
    }
    public void setNote(String note) {
        this.note = note;
    }

	public EntityType getEntityType() {
		return EntityType.PROJECT_TIMING;
	}
	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Source and target appear through their own toString, and a null target prints as "null". For
	 * example, without the type, id 7 with source a and no target gives " 7 a -> null".
	 */
	public String getCaption(boolean includeType) {
		return (includeType ? getEntityType().toString() : "") + " " + getId() + " " + getSource() + " -> " + getTarget();
	}
	@Override
	public int hashCode() {
		return getEntityAddress().hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		// Any Entity with the same address counts as equal, whatever its class. Null and
		// non-entities give false.
		return obj instanceof Entity && getEntityAddress().equals(((Entity) obj).getEntityAddress());
	}
	public EntityAddress getEntityAddress() {
		if (this.entityAddress == null) {
			this.entityAddress = new EntityAddress(this);
		}
		return this.entityAddress;
	}
	@Override
	public String toString() {
		return getCaption(true);
	}
}
