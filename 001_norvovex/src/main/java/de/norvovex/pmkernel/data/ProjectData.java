/*
 * Holds a project's plain attributes (number, description, planning dates and time, probability,
 * priority, flags), several Sap-prefixed values each paired with a has-flag, and references to
 * related entities. The hierarchy (parent, top project, subprojects), jobs, milestones, states,
 * currency, customer, contact, cost centres, managers, team and responsible employee are cached in
 * fields. They are fetched on first access through abstract load methods that subclasses
 * implement. Because the fields are private, a loader can fill them only through the matching
 * setter. Identity and caption come from EntityAddress and the id, and two debug methods render
 * the project as text.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Contact;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.FlatListUtils;

import java.util.Date;
import java.util.List;

public abstract class ProjectData implements Project {
    
    
    public EntityType getEntityType() { 
        return EntityType.PROJECT; 
    }
    
       
    /**
     * Each has-flag defaults to false and is stored apart from its value, so a value may be
     * present while its flag is false, and the reverse.
     */
    private boolean hasSapCommissionType = false;
    private String sapCommissionType;
    
    private boolean hasSapCompany = false;
    private String sapCompany;

    private boolean hasSapCostCenter0010 = false;
    /**
     * The cost centres are loaded on demand, unlike the plain commission type and company strings
     * next to them.
     */
    private CostCenter sapCostCenter0010; 
    private boolean hasSapCostCenter0050 = false;
    private CostCenter sapCostCenter0050;
    

    private String id;
    
    /**
     * Cached parent; it is only used for projects that are not top projects, as getParentProject
     * shows.
     */
    private Project parentProject;    

    private EntityList jobs;

    private Currency currency;
 
    private boolean external;
    
    private String active;
    
    private EntityList milestones;
    private EntityList states;
    private EntityList subprojects;
    
    private Date projectBeginDatePlanning;
    private Date projectEndDatePlanning;
    private boolean preventProjectPlanning;
    
    private Project topProject;
    private Customer customer;
    private Contact contact;
    
    private String typeCommission;
    private String priority;
    
    private boolean fixed;
    private String number;
    private String description;
    private double projectTimePlanning;
    private double probability;
    private boolean hasSapOrderNo0010;
    private String sapOrderNo0010;
    private boolean hasSapOrderNo0050;
    private String sapOrderNo0050;
    private Date lastActivityChange;
    private EntityList projectManagers;
    private EntityList projectTeam;
    
    private Employee responsible;
    
    
    public String getId() { 
        return id; 
    }
    
    public void setId( String id ) { 
        this.id = id; 
    }
    
    
    public Project getParentProject() {
        // getIsTopProject() is checked first, so a top project returns null and never calls
        // loadParentProject, even when a parent was set.
        if ( getIsTopProject() ) return null;
        if ( parentProject == null ) loadParentProject();
        return parentProject;
    }
    
    /**
     * Reads the cached parent without triggering a load, so a subclass can see whether it is known
     * yet.
     */
    protected Project getParentProjectRef() { 
        return parentProject; 
    }
    
    public void setParentProject( Project parentProject ) { 
        this.parentProject = parentProject; 
    }
    
    protected abstract void loadParentProject();
    
    
    
    public EntityList getJobs() {
        // Only null counts as not loaded, so an empty list set through setJobs is kept and never
        // reloaded.
        if ( jobs == null ) loadJobs();
        return jobs;
    }
    
    public void setJobs( EntityList jobs ) { 
        this.jobs = jobs; 
    }
    
    protected abstract void loadJobs();
    
    
    
    public Currency getCurrency() {
        // Loaded only while nothing is cached, so a currency set through setCurrency before the
        // first read means the loader is never called.
        if ( currency == null ) loadCurrency();
        return currency;
    }
    
    
    public void setCurrency( Currency currency ) {
        this.currency = currency;
    }
    
    
    protected abstract void loadCurrency();

    
	public boolean getHasSapCommissionType() {
		return hasSapCommissionType;
	}

	public void setHasSapCommissionType(boolean hasSapCommissionType) {
		this.hasSapCommissionType = hasSapCommissionType;
	}



	public String getSapCommissionType() {
		return sapCommissionType;
	}

	public void setSapCommissionType(String sapCommissionType) {
		this.sapCommissionType = sapCommissionType;
	}

	public boolean getHasSapCompany() {
		return hasSapCompany;
	}

	public void setHasSapCompany(boolean hasSapCompany) {
		this.hasSapCompany = hasSapCompany;
	}



	public String getSapCompany() {
		return sapCompany;
	}

	public void setSapCompany(String sapCompany) {
		this.sapCompany = sapCompany;
	}

	public boolean getHasSapCostCenter0010() {
		return hasSapCostCenter0010;
	}

	public void setHasSapCostCenter0010(boolean hasSapCostCenter0010) {
		this.hasSapCostCenter0010 = hasSapCostCenter0010;
	}



	public CostCenter getSapCostCenter0010() {
		// The cost centre is loaded even when getHasSapCostCenter0010() is false; the flag does
		// not control loading.
		if ( sapCostCenter0010 == null ) loadSapCostCenter0010();
		return sapCostCenter0010;
	}
	
	protected abstract void loadSapCostCenter0010();
	
	public void setSapCostCenter0010( CostCenter sapCostCenter0010 ) {
		this.sapCostCenter0010 = sapCostCenter0010;
	}

	public boolean getHasSapCostCenter0050() {
		return hasSapCostCenter0050;
	}

	public void setHasSapCostCenter0050(boolean hasSapCostCenter0050) {
		this.hasSapCostCenter0050 = hasSapCostCenter0050;
	}


	public CostCenter getSapCostCenter0050() {
		if ( sapCostCenter0050 == null ) loadSapCostCenter0050();
		return sapCostCenter0050;
	}

	public void setSapCostCenter0050(CostCenter sapCostCenter0050) {
		this.sapCostCenter0050 = sapCostCenter0050;
	}
    
	protected abstract void loadSapCostCenter0050();

	
    public void setSupportAareonSapCo( boolean supportAareonSapCo ) {
    	// Switches the four has-flags for commission type, company and both cost centres together.
    	// The values themselves are left as they are, so turning the flags off does not clear
    	// them.
    	this.hasSapCommissionType = supportAareonSapCo;
    	this.hasSapCompany  = supportAareonSapCo;
    	this.hasSapCostCenter0010 = supportAareonSapCo;
    	this.hasSapCostCenter0050 = supportAareonSapCo;
    }

    
    public void setSupportAareonSapCo2( boolean supportAareonSapCo2 ) {
    	// Switches only the two order-number flags. The four flags set by the method above are
    	// untouched, so the two groups can differ.
    	this.hasSapOrderNo0010 = supportAareonSapCo2;
    	this.hasSapOrderNo0050 = supportAareonSapCo2;
    }

    
    public boolean getExternal() {
        return external;
    }
    
    public void setExternal( boolean external ) {
        this.external = external;
    }
    
    public String getActive() {
        return active;
    }
    
    public void setActive( String active ) {
        this.active = active;
    }
    
    
    public String getCaption( boolean includeType ) {
        // With includeType false the result still starts with a space, so id 7 gives " 7". A null
        // id prints as "null".
        return
            (includeType ? getEntityType().toString() : "" ) +
            " " + getId();
    }
    
    
    public int hashCode() {
        // Derived from the same EntityAddress that equals compares, which keeps hashCode and
        // equals in agreement.
        return new EntityAddress( this ).hashCode();
    }
    
    
    public boolean equals( Object obj ) {
        // obj must be an Entity, because any other type makes the cast throw ClassCastException.
        return 
            new EntityAddress( this )
                .equals( new EntityAddress( (Entity) obj ));
    }
    

    public String toString() {
        return getCaption( true );
    }
    
    
    public EntityList getMilestones() {
        // Milestones, states and subprojects follow the same pattern: each is loaded on first
        // access and cached until it is replaced through its setter.
        if ( milestones == null ) loadMilestones();
        return milestones;
    }
    
    public void setMilestones( EntityList milestones ) { 
    	this.milestones = milestones; 
    }
    
    protected abstract void loadMilestones();

    
    public EntityList getStates() {
        if ( states == null ) loadStates();
        return states;
    }
    
    public void setStates( EntityList states ) { 
    	this.states = states; 
    }
    
    protected abstract void loadStates();

    
    public EntityList getSubprojects() {
        if ( subprojects == null ) loadSubprojects();
        return subprojects;
    }
    
    public void setSubprojects( EntityList subprojects ) { 
    	this.subprojects = subprojects; 
    }
    
	protected abstract void loadSubprojects();


	/**
	 * Planning dates are plain fields here, while a process reads them from its first job.
	 */
	public Date getProjectBeginDatePlanning() {
		return projectBeginDatePlanning;
	}

	public void setProjectBeginDatePlanning(Date projectBeginDatePlanning) {
		this.projectBeginDatePlanning = projectBeginDatePlanning;
	}

	public Date getProjectEndDatePlanning() {
		return projectEndDatePlanning;
	}

	public void setProjectEndDatePlanning(Date projectEndDatePlanning) {
		this.projectEndDatePlanning = projectEndDatePlanning;
	}

	public boolean getPreventProjectPlanning() {
		return preventProjectPlanning;
	}

	public void setPreventProjectPlanning(boolean preventProjectPlanning) {
		this.preventProjectPlanning = preventProjectPlanning;
	}

	public Project getTopProject() {
		// Unlike getParentProject, there is no top-project check, so this calls loadTopProject
		// even on a top project when nothing is cached.
		if ( topProject == null ) loadTopProject();
		return topProject;
	}

	public void setTopProject(Project topProject) {
		this.topProject = topProject;
	}

	protected abstract void loadTopProject();

	public Customer getCustomer() {
		if ( customer == null ) loadCustomer();
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	protected abstract void loadCustomer();

	public Contact getContact() {
		if ( contact == null ) loadContact();
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	protected abstract void loadContact();

	public String getTypeCommission() {
		return typeCommission;
	}

	public void setTypeCommission(String typeCommission) {
		this.typeCommission = typeCommission;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
	
	
    public String debug() {
        // Casts this to ProjectDocument, so it works only on concrete classes that implement that
        // interface; otherwise it throws ClassCastException. The number in parentheses is this
        // project's address hash. The number in brackets is the hashCode of whatever getDocument()
        // returns, cast to Object first.
        return
            toString() + " " +
            new DateTime( getProjectBeginDatePlanning() ).getDateString() + " - " +
            new DateTime( getProjectEndDatePlanning()   ).getDateString() + " (" +
            hashCode() + ") [" +
            ((Object) ((ProjectDocument) this).getDocument()).hashCode() + "]";
    }
	

    public String debugDeep() {
    	
    	// The configuration from createConfigurationFullProcessesAndJobs decides what flatten
    	// includes, and debugFlatList then turns that list into the returned text.
    	FlatListConfiguration config = 
    		FlatListUtils.createConfigurationFullProcessesAndJobs();
    	
    	List flatList = flatten( config );     	
    	
    	return FlatListUtils.debugFlatList( flatList ); 
        
    }
    
    

	public boolean getFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getProjectTimePlanning() {
		return projectTimePlanning;
	}

	public void setProjectTimePlanning(double projectTimePlanning) {
		this.projectTimePlanning = projectTimePlanning;
	}

	public double getProbability() {
		return probability;
	}

	public void setProbability(double probability) {
		this.probability = probability;
	}

	public boolean getHasSapOrderNo0010() {
		return hasSapOrderNo0010;
	}

	public void setHasSapOrderNo0010(boolean hasSapOrderNo0010) {
		this.hasSapOrderNo0010 = hasSapOrderNo0010;
	}

	public String getSapOrderNo0010() {
		return sapOrderNo0010;
	}

	public void setSapOrderNo0010(String sapOrderNo0010) {
		this.sapOrderNo0010 = sapOrderNo0010;
	}

	public boolean getHasSapOrderNo0050() {
		return hasSapOrderNo0050;
	}

	public void setHasSapOrderNo0050(boolean hasSapOrderNo0050) {
		this.hasSapOrderNo0050 = hasSapOrderNo0050;
	}

	public String getSapOrderNo0050() {
		return sapOrderNo0050;
	}

	public void setSapOrderNo0050(String sapOrderNo0050) {
		this.sapOrderNo0050 = sapOrderNo0050;
	}

	public Date getLastActivityChange() {
		return lastActivityChange;
	}

	public void setLastActivityChange(Date lastActivityChange) {
		this.lastActivityChange = lastActivityChange;
	}

	public EntityList getProjectManagers() {
		// Managers, team and the responsible employee are loaded on first access. A loader that
		// leaves the field null causes a new load on every call.
		if ( projectManagers == null ) loadProjectManagers();
		return projectManagers;
	}

	public void setProjectManagers(EntityList projectManagers) {
		this.projectManagers = projectManagers;
	}

	protected abstract void loadProjectManagers();

	public EntityList getProjectTeam() {
		if ( projectTeam == null ) loadProjectTeam();
		return projectTeam;
	}

	public void setProjectTeam(EntityList projectTeam) {
		this.projectTeam = projectTeam;
	}
	
	protected abstract void loadProjectTeam();

	public Employee getResponsible() {
		if ( responsible == null ) loadResponsible();
		return responsible;
	}

	public void setResponsible(Employee responsible) {
		this.responsible = responsible;
	}
	
	protected abstract void loadResponsible();

    
}
