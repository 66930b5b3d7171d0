package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ModuleHead;

import java.util.SortedSet;

public abstract class ModuleHeadData
	extends Object
	implements ModuleHead
	{
	
	/**
	 * The entity lists, parent, supplier and versions are loaded on demand. A null field makes the
	 * getter call the abstract loader, which is expected to fill it through the setter. The plain
	 * strings and currentVersionNumber are never loaded; they hold whatever was last set.
	 */
	private String				name;
	private String				description;
	private String				type;
	private EntityList			keywords;
	private ModuleHead			parent;
	private EntityList			subModules;
	private EntityList			informed;
	private EntityList			developers;
	private EntityList			testers;
	private EntityList			approvers;
	private EntityList			projects;
	private EntityList			dependentModuleHeads;
	private EntityList			dependsOnModuleHeads;
	private EntityList			jobs;
	private EntityList			tickets;
	private String				obtainingMode;
	private Customer			supplier;
	/**
	 * Kept apart from versions. No code here derives it from the version set or checks it against
	 * that set, and it reads 0 until set.
	 */
	private int 				currentVersionNumber;
	/**
	 * Protected so that a subclass loader may assign the set directly instead of going through
	 * setVersions.
	 */
	protected SortedSet			versions;
	private String				id;
	private EntityAddress		entityAddress;
	
	/** Creates a new instance of ModuleHeadData */
	protected ModuleHeadData()
		{
		super();
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getName()
		{
		return name;
		}
	
	
	/** Sets given String.
	 * @param name the String to set.
	 */
	public void setName( String name )
		{
		this.name = name;
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getDescription()
		{
		return description;
		}
	
	
	/** Sets given String.
	 * @param description the String to set.
	 */
	public void setDescription( String description )
		{
		this.description = description;
		}
	
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getType()
		{
		return type;
		}
	
	
	/** Sets given String.
	 * @param type the String to set.
	 */
	public void setType( String type )
		{
		this.type = type;
		}
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getKeywords()
		{
		if( keywords == null )
			{
			loadKeywords();
			}
		return keywords;
		}
	
	
	/** Sets given EntityList.
	 * @param keywords the EntityList to set.
	 */
	public void setKeywords( EntityList keywords )
		{
		this.keywords = keywords;
		}
	
	/** Loads the Keywords.
	 */
	protected abstract void loadKeywords();
	
	public ModuleHead getParent()
		{
		// A top-level module has no parent, so its field stays null and loadParent runs on every
		// call. setParent(null) likewise makes the next call load again.
		if( parent == null )
			{
			loadParent();
			}
		return parent;
		}
	
	
	/** Sets given ModuleHead.
	 * @param parent the ModuleHead to set.
	 */
	public void setParent( ModuleHead parent )
		{
		this.parent = parent;
		}
	
	/** Loads the Parent.
	 */
	protected abstract void loadParent();
	
	public EntityList getSubModules()
		{
		if( subModules == null )
			{
			loadSubModules();
			}
		return subModules;
		}
	
	
	/** Sets given EntityList.
	 * @param subModules the EntityList to set.
	 */
	public void setSubModules( EntityList subModules )
		{
		this.subModules = subModules;
		}
	
	/** Loads the SubModules.
	 */
	protected abstract void loadSubModules();
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getInformed()
		{
		if( informed == null )
			{
			loadInformed();
			}
		return informed;
		}
	
	
	/** Sets given EntityList.
	 * @param informed the EntityList to set.
	 */
	public void setInformed( EntityList informed )
		{
		this.informed = informed;
		}
	
	/** Loads the Informed.
	 */
	protected abstract void loadInformed();
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getDevelopers()
		{
		if( developers == null )
			{
			loadDevelopers();
			}
		return developers;
		}
	
	
	/** Sets given EntityList.
	 * @param developers the EntityList to set.
	 */
	public void setDevelopers( EntityList developers )
		{
		this.developers = developers;
		}
	
	/** Loads the Developers.
	 */
	protected abstract void loadDevelopers();
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getTesters()
		{
		if( testers == null )
			{
			loadTesters();
			}
		return testers;
		}
	
	
	/** Sets given EntityList.
	 * @param testers the EntityList to set.
	 */
	public void setTesters( EntityList testers )
		{
		this.testers = testers;
		}
	
	/** Loads the Testers.
	 */
	protected abstract void loadTesters();
	
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getApprovers()
		{
		if( approvers == null )
			{
			loadApprovers();
			}
		return approvers;
		}
	
	
	/** Sets given EntityList.
	 * @param approvers the EntityList to set.
	 */
	public void setApprovers( EntityList approvers )
		{
		this.approvers = approvers;
		}
	
	/** Loads the Approvers.
	 */
	protected abstract void loadApprovers();
	
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getProjects()
		{
		if( projects == null )
			{
			loadProjects();
			}
		return projects;
		}
	
	
	/** Sets given EntityList.
	 * @param projects the EntityList to set.
	 */
	public void setProjects( EntityList projects )
		{
		this.projects = projects;
		}
	
	/** Loads the Projects.
	 */
	protected abstract void loadProjects();
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getDependentModuleHeads()
		{
		if( dependentModuleHeads == null )
			{
			// Dependents and dependencies are stored and loaded separately. Adding a module to one
			// list here does not add the reverse link to the other module's list.
			loadDependentModuleHeads();
			}
		return dependentModuleHeads;
		}
	
	
	/** Sets given EntityList.
	 * @param dependentModuleHeads the EntityList to set.
	 */
	public void setDependentModuleHeads( EntityList dependentModuleHeads )
		{
		this.dependentModuleHeads = dependentModuleHeads;
		}
	
	/** Loads the DependentModuleHeads.
	 */
	protected abstract void loadDependentModuleHeads();
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getDependsOnModuleHeads()
		{
		if( dependsOnModuleHeads == null )
			{
			loadDependsOnModuleHeads();
			}
		return dependsOnModuleHeads;
		}
	
	
	/** Sets given EntityList.
	 * @param dependsOnModuleHeads the EntityList to set.
	 */
	public void setDependsOnModuleHeads( EntityList dependsOnModuleHeads )
		{
		this.dependsOnModuleHeads = dependsOnModuleHeads;
		}
	
	/** Loads the DependsOnModuleHeads.
	 */
	protected abstract void loadDependsOnModuleHeads();
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getJobs()
		{
		if( jobs == null )
			{
			loadJobs();
			}
		return jobs;
		}
	
	
	/** Sets given EntityList.
	 * @param jobs the EntityList to set.
	 */
	public void setJobs( EntityList jobs )
		{
		this.jobs = jobs;
		}
	
	/** Loads the Jobs.
	 */
	protected abstract void loadJobs();
	
	/** Gets a EntityList.
	 * @return a EntityList.
	 */
	public EntityList getTickets()
		{
		if( tickets == null )
			{
			loadTickets();
			}
		return tickets;
		}
	
	
	/** Sets given EntityList.
	 * @param tickets the EntityList to set.
	 */
	public void setTickets( EntityList tickets )
		{
		this.tickets = tickets;
		}
	
	/** Loads the Tickets.
	 */
	protected abstract void loadTickets();
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getObtainingMode()
		{
		return obtainingMode;
		}
	
	
	/** Sets given String.
	 * @param obtainingMode the String to set.
	 */
	public void setObtainingMode( String obtainingMode )
		{
		this.obtainingMode = obtainingMode;
		}
	
	/** Gets a Customer.
	 * @return a Customer.
	 */
	public Customer getSupplier()
		{
		if( supplier == null )
			{
			// The supplier is held as a Customer; no separate supplier type is used.
			loadSupplier();
			}
		return supplier;
		}
	
	
	/** Sets given Customer.
	 * @param supplier the Customer to set.
	 */
	public void setSupplier( Customer supplier )
		{
		this.supplier = supplier;
		}
	
	/** Loads the Supplier.
	 */
	protected abstract void loadSupplier();

	public int getCurrentVersionNumber()
		{
		return currentVersionNumber;
		}

	public void setCurrentVersionNumber( int versionNumber )
		{
		this.currentVersionNumber = versionNumber;
		}


	/** Gets a SortedSet.
	 * @return a SortedSet.
	 */
	public SortedSet getVersions()
		{
		if( versions == null )
			{
			loadVersions();
			}
		return versions;
		}
	
	
	/** Sets given SortedSet.
	 * @param versions the SortedSet to set.
	 */
	public void setVersions( SortedSet versions )
		{
		this.versions = versions;
		}
	
	/** Loads the Versions.
	 */
	protected abstract void loadVersions();


	/** Gets a EntityType.
	 * @return a EntityType.
	 */
	public EntityType getEntityType()
		{
		return EntityType.MODULE_HEAD;
		}

	/** Gets a String.
	 * @return a String.
	 */
	public String getId()
		{
		return id;
		}
	
	
	/** Sets given String.
	 * @param id the String to set.
	 */
	public void setId( String id )
		{
		this.id = id;
		}
	
	/** Gets a String.
	 * @return a String.
	 */
	public String getCaption( boolean includingType )
		{
		// Without the type, the result still starts with the separating space, so an id of "5"
		// gives " 5".
		return( includingType ? getEntityType().toString() : "" ) + " " + getId();
		}
	
	/** Gets a int.
	 * @return a int.
	 */
	public int hashCode()
		{
		// Hash and equality rest only on the entity address, so two instances with the same
		// address are treated as one key.
		return getEntityAddress().hashCode();
		}
	
	public boolean equals( Object o )
		{
		if( !( o instanceof Entity ) )
			{
			return false;
			}
		return getEntityAddress().equals( ( (Entity) o ).getEntityAddress() );
		}
	
	/** Gets a EntityAddress.
	 * @return a EntityAddress.
	 */
	public EntityAddress getEntityAddress()
		{
		if( entityAddress == null )
			{
			// Created on first use and then reused for every later hashCode and equals call.
			entityAddress = new EntityAddress( this );
			}
		return entityAddress;
		}

	public String toString()
		{
		return getCaption( true );
		}

	}
