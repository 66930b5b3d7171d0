/*
 * Entity contract for one version of a release, made of getter/setter pairs. It links back to its
 * ReleaseHead and carries naming and version-number fields, and validity, installation and licence
 * dates. It also holds include/exclude lists of other versions and lists of projects, jobs and
 * module versions. createModuleListing derives a List from the version.
 */
package de.norvovex.pmkernel;

import java.util.Date;
import java.util.List;

public interface ReleaseVersion extends Entity {

    public String getId();
	
	public void setId(String id);
	
	
	/**
	 * Back-reference to the head; ReleaseHead.getVersions is the list going the other way.
	 */
	public ReleaseHead getReleaseHead();
	
	public void setReleaseHead(ReleaseHead releaseHead);
	

    public String getName();
	
	public void setName(String name);


    public String getDescription();
	
	public void setDescription(String description);


	public String getVersionNumber();
	
	public void setVersionNumber(String versionNumber);
	
	
	public Date getVersionDate();
	
	public void setVersionDate(Date versionDate);
	

	/**
	 * Validity is given as two separate dates; neither signature forces from to lie before to.
	 */
	public Date getValidFrom();
	
	public void setValidFrom(Date validFrom);
	

	public Date getValidTo();
	
	public void setValidTo(Date validTo);
	
	
	public Date getInstallationDate();
	
	public void setInstallationDate(Date installationDate);
	
	
	public EntityList getInstallationBy();
	
	public void setInstallationBy(EntityList installationBy);
	
	
    public String getInstallationType();

    public void setInstallationType(String installationType);
    
    
    /**
     * Primitive int, so "no amount set" cannot be told apart from 0.
     */
    public int getLicenceAmount();

    public void setLicenceAmount(int licenceAmount);
    
    
    public Date getLicenceBegin();

    public void setLicenceBegin(Date licenceBegin);
    
    
    public Date getLicenceEnd();

    public void setLicenceEnd(Date licenceEnd);


    public String getReleaseIndex();
    
    public void setReleaseIndex(String releaseIndex);


    public String getPatch();
	
	public void setPatch(String patch);
	
	
    public String getRules();
	
	public void setRules(String rules);
	
	

    public EntityList /* of Project */ getProjects();

    public void setProjects(EntityList projects);

	
    public EntityList /* of Job */ getJobs();

    public void setJobs(EntityList jobs);
    
    
    /**
     * Unlike ReleaseHead, whose include/exclude lists hold heads, these lists hold other
     * ReleaseVersion entities.
     */
    public EntityList /* of ReleaseVersion */ getInclude();

    public void setInclude(EntityList include);
    

    public EntityList /* of ReleaseVersion */ getExclude();

    public void setExclude(EntityList exclude);
    

    /**
     * EntityList of ModuleVersion, as the inline comment states; elements must be cast on read.
     */
    public EntityList /* of ModuleVersion */ getModuleVersions();

    public void setModuleVersions(EntityList moduleVersions);
    
    
    /**
     * Returns a raw List; its element type is not fixed by this signature.
     */
    public List createModuleListing ();
    
}
