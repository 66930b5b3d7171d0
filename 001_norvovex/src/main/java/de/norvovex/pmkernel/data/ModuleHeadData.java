/*
 * Abstract in-memory holder for a module head. Name, description, type, obtaining mode and current
 * version number sit in plain fields. Alongside them are a parent, a supplier and twelve entity
 * lists: keywords, sub-modules, informed, developers, testers, approvers, projects, dependent and
 * depended-on module heads, jobs, tickets and versions. These fourteen references load on demand.
 * Each getter calls an abstract hook while its field is null, and the subclass stores the result
 * through the public setter, since the fields are private. Identity uses EntityAddress, and
 * toString prints the caption.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ModuleHead;

public abstract class ModuleHeadData implements ModuleHead
{

	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public void setName( String name )
	{
		this.name = name;
	}


	@Override
	public String getDescription()
	{
		return description;
	}


	@Override
	public void setDescription( String description )
	{
		this.description = description;
	}


	@Override
	public String getType()
	{
		return type;
	}


	@Override
	public void setType( String type )
	{
		this.type = type;
	}


	/**
	 * Shared lazy pattern: loadKeywords runs only while the field is null. A hook that leaves the
	 * field null is invoked again on every call, which matters for lists that may be absent.
	 */
	@Override
	public EntityList getKeywords()
	{
		if ( keywords == null )
		{
			loadKeywords();
		}
		return keywords;
	}


	/**
	 * Subclass hook for getKeywords; it must store its result via setKeywords.
	 */
	protected abstract void loadKeywords();


	@Override
	public void setKeywords( EntityList keywords )
	{
		this.keywords = keywords;
	}


	/**
	 * For a module without a parent, loadParent may leave the field null. getParent then returns
	 * null and calls loadParent again on each later call.
	 */
	@Override
	public ModuleHead getParent()
	{
		if ( parent == null )
		{
			loadParent();
		}
		return parent;
	}


	/**
	 * Only this module's parent link changes; the parent's sub-module list is not touched, so both
	 * sides must be set if they are to agree.
	 */
	@Override
	public void setParent( ModuleHead parent )
	{
		this.parent = parent;
	}


	protected abstract void loadParent();


	/**
	 * Sub-modules are loaded independently of any child's parent field.
	 */
	@Override
	public EntityList getSubModules()
	{
		if ( subModules == null )
		{
			loadSubModules();
		}
		return subModules;
	}


	@Override
	public void setSubModules( EntityList subModules )
	{
		this.subModules = subModules;
	}


	protected abstract void loadSubModules();


	@Override
	public EntityList getInformed()
	{
		if ( informed == null )
		{
			loadInformed();
		}
		return informed;
	}


	@Override
	public void setInformed( EntityList informed )
	{
		this.informed = informed;
	}


	protected abstract void loadInformed();


	@Override
	public EntityList getDevelopers()
	{
		if ( developers == null )
		{
			loadDevelopers();
		}
		return developers;
	}


	@Override
	public void setDevelopers( EntityList developers )
	{
		this.developers = developers;
	}


	protected abstract void loadDevelopers();


	@Override
	public EntityList getTesters()
	{
		if ( testers == null )
		{
			loadTesters();
		}
		return testers;
	}


	@Override
	public void setTesters( EntityList testers )
	{
		this.testers = testers;
	}


	protected abstract void loadTesters();


	@Override
	public EntityList getApprovers()
	{
		if ( approvers == null )
		{
			loadApprovers();
		}
		return approvers;
	}


	@Override
	public void setApprovers( EntityList approvers )
	{
		this.approvers = approvers;
	}


	protected abstract void loadApprovers();


	@Override
	public EntityList getProjects()
	{
		if ( projects == null )
		{
			loadProjects();
		}
		return projects;
	}


	@Override
	public void setProjects( EntityList projects )
	{
		this.projects = projects;
	}


	protected abstract void loadProjects();


	/**
	 * Dependencies are kept in two directions as separate lists with separate hooks. Setting one
	 * does not update the other, or the matching list on the other module.
	 */
	@Override
	public EntityList getDependentModuleHeads()
	{
		if ( dependentModuleHeads == null )
		{
			loadDependentModuleHeads();
		}
		return dependentModuleHeads;
	}


	@Override
	public void setDependentModuleHeads( EntityList dependentModuleHeads )
	{
		this.dependentModuleHeads = dependentModuleHeads;
	}


	protected abstract void loadDependentModuleHeads();


	/**
	 * Lazy counterpart of getDependentModuleHeads, filled by loadDependsOnModuleHeads through
	 * setDependsOnModuleHeads.
	 */
	@Override
	public EntityList getDependsOnModuleHeads()
	{
		if ( dependsOnModuleHeads == null )
		{
			loadDependsOnModuleHeads();
		}
		return dependsOnModuleHeads;
	}


	@Override
	public void setDependsOnModuleHeads( EntityList dependsOnModuleHeads )
	{
		this.dependsOnModuleHeads = dependsOnModuleHeads;
	}


	protected abstract void loadDependsOnModuleHeads();


	@Override
	public EntityList getJobs()
	{
		if ( jobs == null )
		{
			loadJobs();
		}
		return jobs;
	}


	@Override
	public void setJobs( EntityList jobs )
	{
		this.jobs = jobs;
	}


	protected abstract void loadJobs();


	@Override
	public EntityList getTickets()
	{
		if ( tickets == null )
		{
			loadTickets();
		}
		return tickets;
	}


	@Override
	public void setTickets( EntityList tickets )
	{
		this.tickets = tickets;
	}


	protected abstract void loadTickets();


	@Override
	public String getObtainingMode()
	{
		return obtainingMode;
	}


	@Override
	public void setObtainingMode( String obtainingMode )
	{
		this.obtainingMode = obtainingMode;
	}


	/**
	 * The supplier is typed as a Customer and loaded lazily through loadSupplier while the field
	 * is null.
	 */
	@Override
	public Customer getSupplier()
	{
		if ( supplier == null )
		{
			loadSupplier();
		}
		return supplier;
	}


	@Override
	public void setSupplier( Customer supplier )
	{
		this.supplier = supplier;
	}


	protected abstract void loadSupplier();


	/**
	 * Plain int that stays 0 until set; it is not derived from the versions list.
	 */
	@Override
	public int getCurrentVersionNumber()
	{
		return currentVersionNumber;
	}


	@Override
	public void setCurrentVersionNumber( int currentVersionNumber )
	{
		this.currentVersionNumber = currentVersionNumber;
	}


	/**
	 * Lazy list, filled by loadVersions through setVersions; it is independent of
	 * currentVersionNumber.
	 */
	@Override
	public EntityList getVersions()
	{
		if ( versions == null )
		{
			loadVersions();
		}
		return versions;
	}


	@Override
	public void setVersions( EntityList versions )
	{
		this.versions = versions;
	}


	protected abstract void loadVersions();


	public EntityType getEntityType()
	{
		return EntityType.MODULE_HEAD;
	}


	@Override
	public String getId()
	{
		return id;
	}


	@Override
	public void setId( String id )
	{
		this.id = id;
	}


	/**
	 * Type prefix, a space, then the id; with includeEntityType false the text starts with the
	 * space.
	 */
	@Override
	public String getCaption( boolean includeEntityType )
	{
		return ( includeEntityType ? getEntityType().toString() : "" )
			+ " " + getId();
	}


	@Override
	public int hashCode()
	{
		return new EntityAddress( this ).hashCode();
	}


	@Override
	public boolean equals( Object entity )
	{
		// The argument is cast to Entity before comparing EntityAddress values, so it must be an
		// Entity.
		return new EntityAddress( this ).equals(
			new EntityAddress( (Entity)entity ) );
	}


	public String toString()
	{
		return getCaption( true );
	}

	private String name;

	private String description;

	private String type;

	/**
	 * Null means not loaded yet, the same convention as the other list fields here.
	 */
	private EntityList keywords;

	/**
	 * Null means not loaded yet, or that loadParent found no parent; the getter cannot tell these
	 * apart.
	 */
	private ModuleHead parent;

	private EntityList subModules;

	private EntityList informed;

	private EntityList developers;

	private EntityList testers;

	private EntityList approvers;

	private EntityList projects;

	private EntityList dependentModuleHeads;

	private EntityList dependsOnModuleHeads;

	private EntityList jobs;

	private EntityList tickets;

	private String obtainingMode;

	private Customer supplier;

	private int currentVersionNumber;

	private EntityList versions;

	private String id;

}
