/*
 * Holds the data of a release head. Name, description, operating system and database are plain
 * fields. A customer, a parent release head and the include, exclude, sub-release, project, job
 * and version lists are fetched lazily, each getter calling its matching abstract loader while the
 * field is null. Identity, hashing and equality rest on an EntityAddress that is built from the
 * object on first use and then cached.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ReleaseHead;

abstract public class ReleaseHeadData implements ReleaseHead {

	private String name;
	private String description;
	private Customer customer;
	private ReleaseHead parent;
	private EntityList include;
	private EntityList exclude;
	private EntityList subReleases;
	private String operatingSystem;
	private String database;
	private EntityList projects;
	private EntityList jobs;
	private EntityList versions;
	private String id;
	private EntityAddress entityAddress;

	public String getName() {
		return this.name;
	}
    public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Customer getCustomer() {
		if (this.customer == null) {
			loadCustomer();
		}
		return this.customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	abstract protected void loadCustomer();
	/**
	 * Unlike the parent lookup of a project, there is no root check here. A release head without a
	 * parent calls loadParent on every access for as long as the field stays null.
	 */
	public ReleaseHead getParent() {
		if (this.parent == null) {
			loadParent();
		}
		return this.parent;
	}
	public void setParent(ReleaseHead parent) {
		this.parent = parent;
	}
	abstract protected void loadParent();
	/**
	 * All lists in this class are raw EntityList types, so their elements are typed Object. As
	 * with the other references, setting a list to null makes the next get load it again.
	 */
	public EntityList getInclude() {
		if (this.include == null) {
			loadInclude();
		}
		return this.include;
	}
    public void setInclude(EntityList include) {
		this.include = include;
	}
	abstract protected void loadInclude();
    public EntityList getExclude() {
		if (this.exclude == null) {
			loadExclude();
		}
		return this.exclude;
	}
	public void setExclude(EntityList exclude) {
		this.exclude = exclude;
	}
	abstract protected void loadExclude();
	public EntityList getSubReleases() {
		if (this.subReleases == null) {
			loadSubReleases();
		}
		return this.subReleases;
	}
	public void setSubReleases(EntityList subReleases) {
		this.subReleases = subReleases;
	}
	abstract protected void loadSubReleases();
	public String getOperatingSystem() {
		return this.operatingSystem;
	}
	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
	public String getDatabase() {
		return this.database;
	}
	public void setDatabase(String database) {
		this.database = database;
	}
	public EntityList getProjects() {
		if (this.projects == null) {
			loadProjects();
		}
		return this.projects;
	}
	public void setProjects(EntityList projects) {
		this.projects = projects;
	}
	abstract protected void loadProjects();
	public EntityList getJobs() {
		if (this.jobs == null) {
			loadJobs();
		}
		return this.jobs;
	}
	public void setJobs(EntityList jobs) {
		this.jobs = jobs;
	}
	abstract protected void loadJobs();
	public EntityList getVersions() {
		if (this.versions == null) {
			loadVersions();
		}
		return this.versions;
	}
	public void setVersions(EntityList versions) {
		this.versions = versions;
	}
	abstract protected void loadVersions();

	public EntityType getEntityType() {
		return EntityType.RELEASE_HEAD;
	}
	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * The type text or an empty string, then a space, then the id. For id 5 without the type this
	 * gives " 5", and a null id prints as "null".
	 */
	public String getCaption(boolean includeType) {
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}
	@Override
	public int hashCode() {
		return getEntityAddress().hashCode();
	}
	/**
	 * Any Entity with the same address counts as equal, whatever its class. Null and non-entities
	 * give false through the instanceof test.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Entity && getEntityAddress().equals(((Entity) obj).getEntityAddress());
	}
	/**
	 * Created once from this object and kept, so the address object behind hashCode and equals
	 * stays the same for the life of this instance.
	 */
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
