/*
 * Declares a module in a tree of modules, linked upward through getParent and downward through
 * getSubModules. It carries lists of informed people, developers, testers and approvers, plus its
 * projects, jobs and tickets. It also holds module dependencies in both directions, a supplier and
 * a sorted set of versions. Every list is a raw EntityList, so the compiler does not check element
 * types.
 */
package de.norvovex.pmkernel;

import java.util.List;
import java.util.SortedSet;

public interface ModuleHead extends Entity {

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public String getType();

	public void setType(String type);

	public EntityList getKeywords();

	public void setKeywords(EntityList keywords);

	public ModuleHead getParent();

	public void setParent(ModuleHead parent);

	public EntityList getSubModules();

	public void setSubModules(EntityList subModules);

	public EntityList getInformed();

	public void setInformed(EntityList informed);

	public EntityList getDevelopers();

	public void setDevelopers(EntityList developers);

	public EntityList getTesters();

	public void setTesters(EntityList testers);

	public EntityList getApprovers();

	public void setApprovers(EntityList approvers);

	public EntityList getProjects();

	public void setProjects(EntityList projects);

	/**
	 * This list and getDependsOnModuleHeads are the two directions of module dependencies: the
	 * modules that depend on this one, and the ones this one depends on.
	 */
	public EntityList getDependentModuleHeads();

	public void setDependentModuleHeads(EntityList dependentModuleHeads);

	public EntityList getDependsOnModuleHeads();

	public void setDependsOnModuleHeads(EntityList dependsOnModuleHeads);

	public EntityList getJobs();

	public void setJobs(EntityList jobs);

	public EntityList getTickets();

	public void setTickets(EntityList tickets);

	public String getObtainingMode();

	public void setObtainingMode(String obtainingMode);

	public Customer getSupplier();

	public void setSupplier(Customer supplier);

	public int getCurrentVersionNumber();

	public void setCurrentVersionNumber(int versionNumber);

	/**
	 * A raw SortedSet, ordered by whatever ordering the set was built with.
	 */
	public SortedSet getVersions();

	public void setVersions(SortedSet versions);

	public void setId(String id);

	/**
	 * Returns void; the caller supplies the list to collect into.
	 */
	public void findSubModulesDeep(List list);

	public ModuleVersion findCurrentReleaseVersion();

	public ModuleVersion findCurrentDeveloperVersion();

}
