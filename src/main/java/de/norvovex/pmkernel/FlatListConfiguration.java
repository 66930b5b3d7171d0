package de.norvovex.pmkernel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * What a project tree is flattened into (see ProjectModel.flatten): which entity types, in which
 * order, each sorted by an optional comparator. Types come in the order they are added; when
 * projects are added first, each subproject is listed above the entities of its parent.
 */
public class FlatListConfiguration {

	private List<EntityType> order = new ArrayList<EntityType>();
	private Comparator<Entity> jobComparator;
	private Comparator<Entity> processComparator;
	private Comparator<Entity> milestoneComparator;
	private Comparator<Entity> projectComparator;
	private Comparator<Entity> deadlineComparator;
	private boolean includeProjects;
	private boolean includeRoot;
	private boolean includeDeadlines = true;
	private boolean sortDepth;

	public void addJobs() {
		addJobs(null);
	}

	public void addJobs(Comparator<Entity> comparator) {
		order.add(EntityType.JOB);
		jobComparator = comparator;
	}

	public void addProcesses() {
		addProcesses(null);
	}

	public void addProcesses(Comparator<Entity> comparator) {
		order.add(EntityType.PROCESS);
		processComparator = comparator;
	}

	public void addMilestones() {
		addMilestones(null);
	}

	public void addMilestones(Comparator<Entity> comparator) {
		order.add(EntityType.MILESTONE);
		milestoneComparator = comparator;
	}

	/**
	 * Subprojects are walked and listed; setIncludeProjects(false) walks them without listing.
	 */
	public void addProjects() {
		addProjects(null);
	}

	public void addProjects(Comparator<Entity> comparator) {
		order.add(EntityType.PROJECT);
		projectComparator = comparator;
		includeProjects = true;
	}

	public List<EntityType> getOrder() {
		return order;
	}

	public Comparator<Entity> getJobComparator() {
		return jobComparator;
	}

	public Comparator<Entity> getProcessComparator() {
		return processComparator;
	}

	public Comparator<Entity> getMilestoneComparator() {
		return milestoneComparator;
	}

	public Comparator<Entity> getProjectComparator() {
		return projectComparator;
	}

	/**
	 * Deadlines follow their milestone, in their stored order.
	 */
	public Comparator<Entity> getDeadlineCompator() {
		return deadlineComparator;
	}

	public boolean getIncludeProjects() {
		return includeProjects;
	}

	public void setIncludeProjects(boolean includeProjects) {
		this.includeProjects = includeProjects;
	}

	public boolean getIncludeRoot() {
		return includeRoot;
	}

	public void setIncludeRoot(boolean includeRoot) {
		this.includeRoot = includeRoot;
	}

	public boolean getIncludeDeadlines() {
		return includeDeadlines;
	}

	public void setIncludeDeadlines(boolean includeDeadlines) {
		this.includeDeadlines = includeDeadlines;
	}

	public boolean getSortDepth() {
		return sortDepth;
	}

	public void setSortDepth(boolean sortDepth) {
		this.sortDepth = sortDepth;
	}

	/**
	 * True when projects were added before any other type.
	 */
	public boolean getShowProjectAbove() {
		return !order.isEmpty() && order.get(0) == EntityType.PROJECT;
	}

}
