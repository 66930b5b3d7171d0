/*
 * Holds the attributes of a release version in plain fields and implements ReleaseVersion on top
 * of them, leaving subclasses to supply related objects. Scalar values such as name, version
 * number, dates and licence figures are only stored and returned. The release head and the entity
 * lists for installers, projects, jobs, include, exclude and module versions are fetched lazily:
 * each getter calls its abstract load method while its field is still null. Identity rests on a
 * cached EntityAddress built from the object itself, which equals and hashCode both use, while the
 * caption and toString are built from the entity type and getId.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ReleaseHead;
import de.norvovex.pmkernel.ReleaseVersion;

import java.util.Date;

public abstract class ReleaseVersionData implements ReleaseVersion
{
    public ReleaseHead getReleaseHead()
    {
        // A null field counts as not loaded, so loadReleaseHead runs before the field is read. If
        // the load leaves the field null, null is returned and the next call tries loading again.
        if (releaseHead == null)
        {
            loadReleaseHead();
        }

        return releaseHead;
    }

    /**
     * Storing a value before the first get skips loading entirely; storing null makes the next get
     * load again.
     */
    public void setReleaseHead(ReleaseHead releaseHead)
    {
        this.releaseHead = releaseHead;
    }

    private ReleaseHead releaseHead;

    /**
     * The field is private and getReleaseHead reads only the field after this call, so an
     * implementation must hand its result back through setReleaseHead.
     */
    abstract protected void loadReleaseHead();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    private String name;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    private String description;

    public String getVersionNumber()
    {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber)
    {
        this.versionNumber = versionNumber;
    }

    private String versionNumber;

    public Date getVersionDate()
    {
        return versionDate;
    }

    public void setVersionDate(Date versionDate)
    {
        this.versionDate = versionDate;
    }

    private Date versionDate;

    public Date getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(Date validFrom)
    {
        this.validFrom = validFrom;
    }

    private Date validFrom;

    public Date getValidTo()
    {
        return validTo;
    }

    public void setValidTo(Date validTo)
    {
        this.validTo = validTo;
    }

    private Date validTo;

    public Date getInstallationDate()
    {
        return installationDate;
    }

    public void setInstallationDate(Date installationDate)
    {
        this.installationDate = installationDate;
    }

    private Date installationDate;

    public EntityList getInstallationBy()
    {
        // Same lazy rule as the release head: loadInstallationBy runs only while the list is null,
        // and a setInstallationBy call beforehand prevents it.
        if (installationBy == null)
        {
            loadInstallationBy();
        }

        return installationBy;
    }

    public void setInstallationBy(EntityList installationBy)
    {
        this.installationBy = installationBy;
    }

    private EntityList installationBy;

    abstract protected void loadInstallationBy();

    public String getInstallationType()
    {
        return installationType;
    }

    public void setInstallationType(String installationType)
    {
        this.installationType = installationType;
    }

    private String installationType;

    public int getLicenceAmount()
    {
        return licenceAmount;
    }

    public void setLicenceAmount(int licenceAmount)
    {
        this.licenceAmount = licenceAmount;
    }

    /**
     * A primitive int, so a licence amount that was never set reads as 0, not null.
     */
    private int licenceAmount;

    public Date getLicenceBegin()
    {
        return licenceBegin;
    }

    public void setLicenceBegin(Date licenceBegin)
    {
        this.licenceBegin = licenceBegin;
    }

    private Date licenceBegin;

    public Date getLicenceEnd()
    {
        return licenceEnd;
    }

    public void setLicenceEnd(Date licenceEnd)
    {
        this.licenceEnd = licenceEnd;
    }

    private Date licenceEnd;

    public String getReleaseIndex()
    {
        return releaseIndex;
    }

    public void setReleaseIndex(String releaseIndex)
    {
        this.releaseIndex = releaseIndex;
    }

    private String releaseIndex;

    public String getPatch()
    {
        return patch;
    }

    public void setPatch(String patch)
    {
        this.patch = patch;
    }

    private String patch;

    public String getRules()
    {
        return rules;
    }

    public void setRules(String rules)
    {
        this.rules = rules;
    }

    private String rules;

    public EntityList getProjects()
    {
        // Projects, jobs, include, exclude and module versions each load independently; reading
        // one list never triggers another list's load method.
        if (projects == null)
        {
            loadProjects();
        }

        return projects;
    }

    public void setProjects(EntityList projects)
    {
        this.projects = projects;
    }

    private EntityList projects;

    abstract protected void loadProjects();

    public EntityList getJobs()
    {
        if (jobs == null)
        {
            loadJobs();
        }

        return jobs;
    }

    public void setJobs(EntityList jobs)
    {
        this.jobs = jobs;
    }

    private EntityList jobs;

    abstract protected void loadJobs();

    public EntityList getInclude()
    {
        if (include == null)
        {
            loadInclude();
        }

        return include;
    }

    public void setInclude(EntityList include)
    {
        this.include = include;
    }

    private EntityList include;

    abstract protected void loadInclude();

    public EntityList getExclude()
    {
        if (exclude == null)
        {
            loadExclude();
        }

        return exclude;
    }

    public void setExclude(EntityList exclude)
    {
        this.exclude = exclude;
    }

    private EntityList exclude;

    abstract protected void loadExclude();

    public EntityList getModuleVersions()
    {
        if (moduleVersions == null)
        {
            loadModuleVersions();
        }

        return moduleVersions;
    }

    public void setModuleVersions(EntityList moduleVersions)
    {
        this.moduleVersions = moduleVersions;
    }

    private EntityList moduleVersions;

    abstract protected void loadModuleVersions();

    public EntityType getEntityType()
    {
        // The same constant for every instance, independent of any field; getCaption relies on it
        // when the type is requested.
        return EntityType.RELEASE_VERSION;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    private String id;

    public String getCaption(boolean includeType)
    {
        // Without the type the result still starts with a space, so id "42" gives " 42". A null id
        // is rendered by string concatenation as "null", giving " null".
        return ((includeType) ? (getEntityType().toString()) : ("")) + " " + getId();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same address that equals compares, so objects equal by address also share a
        // hash code, as hash-based collections require.
        return getEntityAddress().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false without building an address.
        if (!(obj instanceof Entity))
        {
            return false;
        }

        // Any Entity, not only a ReleaseVersionData, compares equal when its address matches.
        return getEntityAddress().equals(((Entity) obj).getEntityAddress());
    }

    public EntityAddress getEntityAddress()
    {
        // The address is created on first request and reused on every later call; setId and the
        // other setters do not clear it.
        if (entityAddress == null)
        {
            entityAddress = new EntityAddress(this);
        }

        return entityAddress;
    }

    private EntityAddress entityAddress;

    @Override
    public String toString()
    {
        // Always includes the type, so the output is the entity type, a space and the id.
        return getCaption(true);
    }
}
