/*
 * Holds a ticket: names, four description fields, keyword data, type, schedule, dates, severity,
 * status, effort and cost estimates, and benefit. Related objects are loaded lazily through
 * abstract methods that a subclass implements: the module head, the found, first-occurrence and
 * fixed versions, the developer, tester and finder, and the lists of keywords, developers,
 * testers, projects, jobs and related tickets. Each such getter calls its load method while the
 * field is null, and the load is expected to fill it through the matching setter. Each version has
 * a separately stored date that is not taken from the version object. Identity comes from a cached
 * EntityAddress shared by equals and hashCode.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.Ticket;

import java.util.Date;

public abstract class TicketData implements Ticket
{
    public ModuleHead getModuleHead()
    {
        // A null field triggers loadModuleHead first; if the field is still null afterwards, null
        // is returned and the next call tries again.
        if (moduleHead == null)
        {
            loadModuleHead();
        }

        return moduleHead;
    }

    public void setModuleHead(ModuleHead moduleHead)
    {
        this.moduleHead = moduleHead;
    }

    private ModuleHead moduleHead;

    /**
     * The field is private, so an implementation must hand its result to setModuleHead for
     * getModuleHead to return it.
     */
    abstract protected void loadModuleHead();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    private String name;

    public String getNameLong()
    {
        return nameLong;
    }

    public void setNameLong(String nameLong)
    {
        this.nameLong = nameLong;
    }

    private String nameLong;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    private String description;

    public String getDescription2()
    {
        return description2;
    }

    public void setDescription2(String description2)
    {
        this.description2 = description2;
    }

    private String description2;

    public String getDescription3()
    {
        return description3;
    }

    public void setDescription3(String description3)
    {
        this.description3 = description3;
    }

    private String description3;

    public String getDescription4()
    {
        return description4;
    }

    public void setDescription4(String description4)
    {
        this.description4 = description4;
    }

    private String description4;

    public String getKeyword()
    {
        return keyword;
    }

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    private String keyword;

    public EntityList getKeywords()
    {
        // This list is independent of the single keyword string above; neither is derived from the
        // other here, and the list loads only while null.
        if (keywords == null)
        {
            loadKeywords();
        }

        return keywords;
    }

    public void setKeywords(EntityList keywords)
    {
        this.keywords = keywords;
    }

    private EntityList keywords;

    abstract protected void loadKeywords();

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    private String type;

    public Date getScheduledFrom()
    {
        return scheduledFrom;
    }

    public void setScheduledFrom(Date scheduledFrom)
    {
        this.scheduledFrom = scheduledFrom;
    }

    private Date scheduledFrom;

    public Date getScheduledTo()
    {
        return scheduledTo;
    }

    public void setScheduledTo(Date scheduledTo)
    {
        this.scheduledTo = scheduledTo;
    }

    private Date scheduledTo;

    public Date getFoundDate()
    {
        return foundDate;
    }

    public void setFoundDate(Date foundDate)
    {
        this.foundDate = foundDate;
    }

    private Date foundDate;

    public String getSeverity()
    {
        return severity;
    }

    public void setSeverity(String severity)
    {
        this.severity = severity;
    }

    private String severity;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    private String status;

    public Date getFoundVersionDate()
    {
        // A stored value only; it is not read from foundVersion, so setting one leaves the other
        // unchanged.
        return foundVersionDate;
    }

    public void setFoundVersionDate(Date foundVersionDate)
    {
        this.foundVersionDate = foundVersionDate;
    }

    private Date foundVersionDate;

    public ModuleVersion getFoundVersion()
    {
        // Loads the found version lazily, independent of foundVersionDate.
        if (foundVersion == null)
        {
            loadFoundVersion();
        }

        return foundVersion;
    }

    public void setFoundVersion(ModuleVersion foundVersion)
    {
        this.foundVersion = foundVersion;
    }

    private ModuleVersion foundVersion;

    abstract protected void loadFoundVersion();

    public Date getFirstOccurrenceVersionDate()
    {
        // Like the found version date, this date is kept apart from the version object it belongs
        // to.
        return firstOccurrenceVersionDate;
    }

    public void setFirstOccurrenceVersionDate(Date firstOccurrenceVersionDate)
    {
        this.firstOccurrenceVersionDate = firstOccurrenceVersionDate;
    }

    private Date firstOccurrenceVersionDate;

    public ModuleVersion getFirstOccurrenceVersion()
    {
        // loadFirstOccurrenceVersion runs only while the field is null.
        if (firstOccurrenceVersion == null)
        {
            loadFirstOccurrenceVersion();
        }

        return firstOccurrenceVersion;
    }

    public void setFirstOccurrenceVersion(ModuleVersion firstOccurrenceVersion)
    {
        this.firstOccurrenceVersion = firstOccurrenceVersion;
    }

    private ModuleVersion firstOccurrenceVersion;

    abstract protected void loadFirstOccurrenceVersion();

    public Date getFixedVersionDate()
    {
        // Set separately from fixedVersion; changing either leaves the other as it was.
        return fixedVersionDate;
    }

    public void setFixedVersionDate(Date fixedVersionDate)
    {
        this.fixedVersionDate = fixedVersionDate;
    }

    private Date fixedVersionDate;

    public ModuleVersion getFixedVersion()
    {
        // A version stored through setFixedVersion before the first get means loadFixedVersion
        // never runs.
        if (fixedVersion == null)
        {
            loadFixedVersion();
        }

        return fixedVersion;
    }

    public void setFixedVersion(ModuleVersion fixedVersion)
    {
        this.fixedVersion = fixedVersion;
    }

    private ModuleVersion fixedVersion;

    abstract protected void loadFixedVersion();

    public EntityList getDevelopers()
    {
        // The developer and tester lists are independent of the single developer and tester
        // fields; each loads on its own.
        if (developers == null)
        {
            loadDevelopers();
        }

        return developers;
    }

    public void setDevelopers(EntityList developers)
    {
        this.developers = developers;
    }

    private EntityList developers;

    abstract protected void loadDevelopers();

    public EntityList getTesters()
    {
        if (testers == null)
        {
            loadTesters();
        }

        return testers;
    }

    public void setTesters(EntityList testers)
    {
        this.testers = testers;
    }

    private EntityList testers;

    abstract protected void loadTesters();

    public Employee getDeveloper()
    {
        // Same lazy rule for the single developer: loaded only while null, retried on the next
        // call if the load leaves it null.
        if (developer == null)
        {
            loadDeveloper();
        }

        return developer;
    }

    public void setDeveloper(Employee developer)
    {
        this.developer = developer;
    }

    private Employee developer;

    abstract protected void loadDeveloper();

    public Employee getTester()
    {
        // The tester loads on its own; loading the developer never fills it.
        if (tester == null)
        {
            loadTester();
        }

        return tester;
    }

    public void setTester(Employee tester)
    {
        this.tester = tester;
    }

    private Employee tester;

    abstract protected void loadTester();

    public double getEstimatedEffort()
    {
        // Primitive doubles, so unset effort and cost read as 0.0; cost is not computed from
        // effort here.
        return estimatedEffort;
    }

    public void setEstimatedEffort(double estimatedEffort)
    {
        this.estimatedEffort = estimatedEffort;
    }

    private double estimatedEffort;

    public double getEstimatedCosts()
    {
        return estimatedCosts;
    }

    public void setEstimatedCosts(double estimatedCosts)
    {
        this.estimatedCosts = estimatedCosts;
    }

    private double estimatedCosts;

    public String getBenefit()
    {
        return benefit;
    }

    public void setBenefit(String benefit)
    {
        this.benefit = benefit;
    }

    private String benefit;

    public EntityList getProjects()
    {
        // Projects, jobs and related tickets each load independently, only while their own field
        // is null.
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

    public EntityList getRelatedTickets()
    {
        if (relatedTickets == null)
        {
            loadRelatedTickets();
        }

        return relatedTickets;
    }

    public void setRelatedTickets(EntityList relatedTickets)
    {
        this.relatedTickets = relatedTickets;
    }

    private EntityList relatedTickets;

    abstract protected void loadRelatedTickets();

    public EntityType getEntityType()
    {
        // The same constant for every ticket, used by getCaption when the type is requested.
        return EntityType.TICKET;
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
        // Without the type, id "100" gives " 100"; a null id gives " null".
        return ((includeType) ? (getEntityType().toString()) : ("")) + " " + getId();
    }

    @Override
    public int hashCode()
    {
        // Uses the address equals compares, keeping equal objects on equal hash codes.
        return getEntityAddress().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // null fails instanceof and gives false; any Entity with a matching address counts as
        // equal.
        if (!(obj instanceof Entity))
        {
            return false;
        }

        return getEntityAddress().equals(((Entity) obj).getEntityAddress());
    }

    public EntityAddress getEntityAddress()
    {
        if (entityAddress == null)
        {
            // Created on first use and reused afterwards; no setter resets it.
            entityAddress = new EntityAddress(this);
        }

        return entityAddress;
    }

    private EntityAddress entityAddress;

    @Override
    public String toString()
    {
        return getCaption(true);
    }

    /**
     * Must fill the field through setFoundBy, because getFoundBy reads only the private field
     * after this call.
     */
    abstract protected void loadFoundBy();

    public Employee getFoundBy()
    {
        // Loads the finder lazily, like the other related objects; a null result means the next
        // call loads again.
        if (foundBy == null)
        {
            loadFoundBy();
        }

        return foundBy;
    }

    public void setFoundBy(Employee foundBy)
    {
        this.foundBy = foundBy;
    }

    private Employee foundBy;
}
