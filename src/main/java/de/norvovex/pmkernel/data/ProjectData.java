/*
 * Holds the data of one project in an abstract base: plain attributes sit in fields with getters
 * and setters. Related objects are fetched lazily: jobs, budgets, currency, milestones, states,
 * subprojects, parent and top project, customer, contact, unit, cost centers, managers, team and
 * responsible person. Each of their getters calls a matching abstract loader while its field is
 * null. Identity comes from an EntityAddress that is built from the object on first use and
 * cached, and hashCode and equals rest on it. Planned begin and end dates combine with separate
 * day-part times into PersonDayTime timepoints, and can be set from them.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Budget;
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
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.FlatListUtils;

import java.util.Date;
import java.util.List;

/**
 * The class must be abstract because every lazily fetched reference declares an abstract load
 * method that it does not implement.
 */
abstract public class ProjectData implements Project {

	/**
	 * Printed by getCaption and toString after the entity type.
	 */
	private String id;
	private Project parentProject;
	private EntityList<Job> jobs;
	private EntityList<Budget> budgets;
	private Currency currency;

	public EntityType getEntityType() {
		return EntityType.PROJECT;
	}
	/**
	 * Every has-flag starts out false. It is changed either one at a time through its own setter
	 * or in groups by the two bulk setters further down.
	 */
	private boolean hasSapCommissionType = false;
	private String sapCommissionType;
	private boolean hasSapCompany = false;
	private String sapCompany;
	private boolean hasSapCostCenter0010 = false;
	private CostCenter sapCostCenter0010;
	private boolean hasSapCostCenter0050 = false;
	private CostCenter sapCostCenter0050;
	
	private boolean external;
	private String active;
	private EntityAddress entityAddress;
	private EntityList<Milestone> milestones;
	/**
	 * Raw EntityList, so its elements are typed Object rather than a specific entity class.
	 */
	private EntityList states;
	private EntityList<Project> subprojects;
	private Date projectBeginDatePlanning;
	private Date projectEndDatePlanning;
	private boolean preventProjectPlanning;
	private Project topProject;
	private Customer customer;
	private Contact contact;
	private Unit unit;
	private String typeCommission;
	private String priority;
	private boolean fixed;
	private String number;
	private String costCenter;
	private String category;
	private String category3;
	private String category4;
	private String description;
	private double projectTimePlanning;
	private double probability;
	private double profitability;
	/**
	 * No initializer: like any boolean field it starts out false, the same as the explicitly
	 * initialized flags above.
	 */
	private boolean hasSapOrderNo0010;
	private String sapOrderNo0010;
	private boolean hasSapOrderNo0050;
	private String sapOrderNo0050;
	private Date lastActivityChange;
	private EntityList<Employee> projectManagers;
	private EntityList<Employee> projectTeam;
	private Employee responsible;

	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * A top project answers null at once, without reading the field or calling the loader. Any
	 * other project loads its parent on first access. If loadParentProject leaves the field null,
	 * each later call loads again.
	 */
	public Project getParentProject() {
		if (getIsTopProject()) {
			return null;
		}
		if (this.parentProject == null) {
			loadParentProject();
		}
		return this.parentProject;
	}
	/**
	 * Protected raw read of the field. It makes no top-project check and never calls
	 * loadParentProject, so it returns null both for a top project and for a parent that is not
	 * loaded yet.
	 */
	protected Project getParentProjectRef() {
		return this.parentProject;
	}
	public void setParentProject(Project parentProject) {
		this.parentProject = parentProject;
	}
	abstract protected void loadParentProject();
	/**
	 * The pattern shared by every getter below that has a load method: a null field means not
	 * loaded, so the loader runs and the field is returned afterwards. Passing null to the setter
	 * therefore makes the next get load again, and a loader that leaves the field null is retried
	 * on each call.
	 */
	public EntityList<Job> getJobs() {
		if (this.jobs == null) {
			loadJobs();
		}
		return this.jobs;
	}
	public void setJobs(EntityList<Job> jobs) {
		this.jobs = jobs;
	}
	abstract protected void loadJobs();
	public EntityList<Budget> getBudgets() {
		if (this.budgets == null) {
			loadBudgets();
		}
		return this.budgets;
	}
	public void setBudgets(EntityList<Budget> budgets) {
		this.budgets = budgets;
	}
	abstract protected void loadBudgets();
	public Currency getCurrency() {
		if (this.currency == null) {
			loadCurrency();
		}
		return this.currency;
	}
	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
	abstract protected void loadCurrency();
	public boolean getHasSapCommissionType() {
		return this.hasSapCommissionType;
	}
	public void setHasSapCommissionType(boolean hasSapCommissionType) {
		this.hasSapCommissionType = hasSapCommissionType;
	}
	public String getSapCommissionType() {
		return this.sapCommissionType;
	}
	public void setSapCommissionType(String sapCommissionType) {
		this.sapCommissionType = sapCommissionType;
	}
	public boolean getHasSapCompany() {
		return this.hasSapCompany;
	}
	public void setHasSapCompany(boolean hasSapCompany) {
		this.hasSapCompany = hasSapCompany;
	}
	public String getSapCompany() {
		return this.sapCompany;
	}
	public void setSapCompany(String sapCompany) {
		this.sapCompany = sapCompany;
	}
	public boolean getHasSapCostCenter0010() {
		return this.hasSapCostCenter0010;
	}
	public void setHasSapCostCenter0010(boolean hasSapCostCenter0010) {
		this.hasSapCostCenter0010 = hasSapCostCenter0010;
	}
	/**
	 * The has-flag for this cost center is not consulted: the loader runs whenever the field is
	 * null, whatever the flag says. The same holds for the second cost center below.
	 */
	public CostCenter getSapCostCenter0010() {
		if (this.sapCostCenter0010 == null) {
			loadSapCostCenter0010();
		}
		return this.sapCostCenter0010;
	}
	abstract protected void loadSapCostCenter0010();
	public void setSapCostCenter0010(CostCenter sapCostCenter0010) {
		this.sapCostCenter0010 = sapCostCenter0010;
	}
	public boolean getHasSapCostCenter0050() {
		return this.hasSapCostCenter0050;
	}
	public void setHasSapCostCenter0050(boolean hasSapCostCenter0050) {
		this.hasSapCostCenter0050 = hasSapCostCenter0050;
	}
	public CostCenter getSapCostCenter0050() {
		if (this.sapCostCenter0050 == null) {
			loadSapCostCenter0050();
		}
		return this.sapCostCenter0050;
	}
	public void setSapCostCenter0050(CostCenter sapCostCenter0050) {
		this.sapCostCenter0050 = sapCostCenter0050;
	}
	abstract protected void loadSapCostCenter0050();
	/**
	 * Sets the commission-type, company and both cost-center has-flags to one value in a single
	 * call. The two order-number flags are left alone and are handled by the next method.
	 */
	public void setSupportAareonSapCo(boolean supportAareonSapCo) {
		this.hasSapCommissionType = supportAareonSapCo;
		this.hasSapCompany = supportAareonSapCo;
		this.hasSapCostCenter0010 = supportAareonSapCo;
		this.hasSapCostCenter0050 = supportAareonSapCo;
	}
	/**
	 * Sets both order-number has-flags together and leaves the four flags set by the method above
	 * untouched.
	 */
	public void setSupportAareonSapCo2(boolean supportAareonSapCo2) {
		this.hasSapOrderNo0010 = supportAareonSapCo2;
		this.hasSapOrderNo0050 = supportAareonSapCo2;
	}
	public boolean getExternal() {
		return this.external;
	}
	public void setExternal(boolean external) {
		this.external = external;
	}
	public String getActive() {
		return this.active;
	}
	public void setActive(String active) {
		this.active = active;
	}
	/**
	 * Joins the type text, or an empty string, with the id through one space. With includeType
	 * false the result still starts with a space, for example " 42" for id 42, and a null id
	 * prints as "null".
	 */
	public String getCaption(boolean includeType) {
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}
	/**
	 * Hashing uses only the address, so two project objects with the same address share a hash
	 * code even when their other fields differ.
	 */
	@Override
	public int hashCode() {
		return getEntityAddress().hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		// Any Entity can be equal to this project if its address matches, whatever its class. Null
		// and non-entities fail this instanceof test and give false.
		if (!(obj instanceof Entity)) {
			return false;
		}
		return getEntityAddress().equals(((Entity) obj).getEntityAddress());
	}
	/**
	 * Built from this object on the first call and then kept. Every later call, including those
	 * from hashCode and equals, returns the same address object.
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
	public EntityList<Milestone> getMilestones() {
		if (this.milestones == null) {
			loadMilestones();
		}
		return this.milestones;
	}
	public void setMilestones(EntityList<Milestone> milestones) {
		this.milestones = milestones;
	}
	abstract protected void loadMilestones();
	public EntityList getStates() {
		if (this.states == null) {
			loadStates();
		}
		return this.states;
	}
	public void setStates(EntityList states) {
		this.states = states;
	}
	abstract protected void loadStates();
	public EntityList<Project> getSubprojects() {
		if (this.subprojects == null) {
			loadSubprojects();
		}
		return this.subprojects;
	}
	public void setSubprojects(EntityList<Project> subprojects) {
		this.subprojects = subprojects;
	}
	abstract protected void loadSubprojects();
	public Date getProjectBeginDatePlanning() {
		return this.projectBeginDatePlanning;
	}
	public void setProjectBeginDatePlanning(Date projectBeginDatePlanning) {
		this.projectBeginDatePlanning = projectBeginDatePlanning;
	}
	public Date getProjectEndDatePlanning() {
		return this.projectEndDatePlanning;
	}
	public void setProjectEndDatePlanning(Date projectEndDatePlanning) {
		this.projectEndDatePlanning = projectEndDatePlanning;
	}
	public boolean getPreventProjectPlanning() {
		return this.preventProjectPlanning;
	}
	public void setPreventProjectPlanning(boolean preventProjectPlanning) {
		this.preventProjectPlanning = preventProjectPlanning;
	}
	/**
	 * Loaded like the other references. There is no shortcut for a project that is its own top, so
	 * a loader that leaves the field null runs again on every call.
	 */
	public Project getTopProject() {
		if (this.topProject == null) {
			loadTopProject();
		}
		return this.topProject;
	}
	public void setTopProject(Project topProject) {
		this.topProject = topProject;
	}
	abstract protected void loadTopProject();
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
	public Contact getContact() {
		if (this.contact == null) {
			loadContact();
		}
		return this.contact;
	}
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	abstract protected void loadContact();
	public Unit getUnit() {
		if (this.unit == null) {
			loadUnit();
		}
		return this.unit;
	}
	abstract protected void loadUnit();
	public void setUnit(Unit unit) {
		this.unit = unit;
	}
	public String getTypeCommission() {
		return this.typeCommission;
	}
	public void setTypeCommission(String typeCommission) {
		this.typeCommission = typeCommission;
	}
	public String getPriority() {
		return this.priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	/**
	 * The cast means this only works on objects that are also a ProjectDocument. Both planned
	 * dates are formatted through DateTime. The round brackets show this object's address hash and
	 * the square brackets show the hash of the document behind it.
	 */
	public String debug() {
		return toString() + " " + new DateTime(getProjectBeginDatePlanning()).getDateString() + " - " + new DateTime(getProjectEndDatePlanning()).getDateString() + " (" + hashCode() + ") [" + ((ProjectDocument) this).getDocument().hashCode() + "]";
	}
	/**
	 * Flattens the project into a list using the configuration from
	 * createConfigurationFullProcessesAndJobs. That list is then rendered as text by
	 * FlatListUtils.debugFlatList.
	 */
	public String debugDeep() {
		FlatListConfiguration config = FlatListUtils.createConfigurationFullProcessesAndJobs();
		List flatList = flatten(config);
		return FlatListUtils.debugFlatList(flatList);
	}
	public boolean getFixed() {
		return this.fixed;
	}
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
	public String getNumber() {
		return this.number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getCostCenter() {
		return this.costCenter;
	}
	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}
	public String getCategory() {
		return this.category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getCategory3() {
		return this.category3;
	}
	public void setCategory3(String category3) {
		this.category3 = category3;
	}
	public String getCategory4() {
		return this.category4;
	}
	public void setCategory4(String category4) {
		this.category4 = category4;
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public double getProjectTimePlanning() {
		return this.projectTimePlanning;
	}
	public void setProjectTimePlanning(double projectTimePlanning) {
		this.projectTimePlanning = projectTimePlanning;
	}
	public double getProbability() {
		return this.probability;
	}
	public void setProbability(double probability) {
		this.probability = probability;
	}
	public double getProfitability() {
		return this.profitability;
	}
	public boolean getHasSapOrderNo0010() {
		return this.hasSapOrderNo0010;
	}
	public void setHasSapOrderNo0010(boolean hasSapOrderNo0010) {
		this.hasSapOrderNo0010 = hasSapOrderNo0010;
	}
	public String getSapOrderNo0010() {
		return this.sapOrderNo0010;
	}
	public void setSapOrderNo0010(String sapOrderNo0010) {
		this.sapOrderNo0010 = sapOrderNo0010;
	}
	public boolean getHasSapOrderNo0050() {
		return this.hasSapOrderNo0050;
	}
	public void setHasSapOrderNo0050(boolean hasSapOrderNo0050) {
		this.hasSapOrderNo0050 = hasSapOrderNo0050;
	}
	public String getSapOrderNo0050() {
		return this.sapOrderNo0050;
	}
	public void setSapOrderNo0050(String sapOrderNo0050) {
		this.sapOrderNo0050 = sapOrderNo0050;
	}
	public Date getLastActivityChange() {
		return this.lastActivityChange;
	}
	public void setLastActivityChange(Date lastActivityChange) {
		this.lastActivityChange = lastActivityChange;
	}
	public EntityList<Employee> getProjectManagers() {
		if (this.projectManagers == null) {
			loadProjectManagers();
		}
		return this.projectManagers;
	}
	public void setProjectManagers(EntityList<Employee> projectManagers) {
		this.projectManagers = projectManagers;
	}
	abstract protected void loadProjectManagers();
	public EntityList<Employee> getProjectTeam() {
		if (this.projectTeam == null) {
			loadProjectTeam();
		}
		return this.projectTeam;
	}
	public void setProjectTeam(EntityList<Employee> projectTeam) {
		this.projectTeam = projectTeam;
	}
	abstract protected void loadProjectTeam();
	public Employee getResponsible() {
		if (this.responsible == null) {
			loadResponsible();
		}
		return this.responsible;
	}
	public void setResponsible(Employee responsible) {
		this.responsible = responsible;
	}
	abstract protected void loadResponsible();

	/**
	 * Pairs the planned begin date with getBeginTime as the day part. Unlike the end timepoint, no
	 * fallback applies, so the begin time is used as it comes.
	 */
	public PersonDayTime getStartTimepoint() {
		double dayPart = getBeginTime();
		return new PersonDayTime(getProjectBeginDatePlanning(), dayPart);
	}
	public PersonDayTime getEndTimepoint() {
		// without an end time the project ends with the whole day
		double dayPart = getEndTime();
		// Example: end date D with no end time gives PersonDayTime(D, 1.0), while an end time of
		// 0.5 gives PersonDayTime(D, 0.5). The value read just above is simply overwritten in the
		// first case.
		if (getIsNull_EndTime()) {
            dayPart = 1.0d;
        }
		return new PersonDayTime(getProjectEndDatePlanning(), dayPart);
	}
	/**
	 * Splits the timepoint into its day, stored as the planned begin date, and its person time,
	 * stored as the begin time. The argument must not be null.
	 */
	public void setStartTimepoint(PersonDayTime start) {
		setProjectBeginDatePlanning(start.getDay());
		setBeginTime(start.getPersonTime());
	}
	/**
	 * Mirror of setStartTimepoint for the end. A person time written here is read back as is by
	 * getEndTimepoint, unless the end time counts as null there, in which case 1.0 is used
	 * instead.
	 */
	public void setEndTimepoint(PersonDayTime end) {
		setProjectEndDatePlanning(end.getDay());
		setEndTime(end.getPersonTime());
	}
}
