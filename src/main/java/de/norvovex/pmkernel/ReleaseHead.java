/*
 * Entity contract for a release head, made of getter/setter pairs. It holds plain text fields, a
 * customer, a parent head, and EntityList collections for included, excluded and sub releases,
 * projects, jobs and versions. createModuleListing derives a List from the head.
 */
package de.norvovex.pmkernel;

import java.util.List;

public interface ReleaseHead extends Entity {

    public String getId();
	
	public void setId(String id);
	
	
    public String getName();
	
	public void setName(String name);


    public String getDescription();
	
	public void setDescription(String description);

	
	public Customer getCustomer();
	
	public void setCustomer(Customer customer);


    /**
     * Parent and sub-releases are both ReleaseHead, so heads can nest; this interface itself does
     * not keep the two directions in step.
     */
    public ReleaseHead getParent();

    public void setParent(ReleaseHead parent);


    /**
     * EntityList carries no element type; the inline comment names what the elements are, and
     * callers must cast.
     */
    public EntityList /* of ReleaseHead */ getInclude();

    public void setInclude(EntityList include);


    public EntityList /* of ReleaseHead */ getExclude();

    public void setExclude(EntityList exclude);

	
    public EntityList /* of ReleaseHead */ getSubReleases();

    public void setSubReleases(EntityList subReleases);

	
    public String getOperatingSystem();

    public void setOperatingSystem(String operatingSystem);

	
	public String getDatabase();
	
	public void setDatabase(String database);
	
	
    public EntityList /* of Project */ getProjects();

    public void setProjects(EntityList projects);

	
    public EntityList /* of Job */ getJobs();

    public void setJobs(EntityList jobs);
    
    
    public EntityList /* of ReleaseVersion */ getVersions();

    public void setVersions(EntityList versions);


    /**
     * Returns a raw List, so its element type is not fixed by this signature.
     */
    public List createModuleListing();

}
