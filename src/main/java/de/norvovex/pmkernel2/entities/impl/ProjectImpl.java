/*
 * Gives a project entity typed access to values kept in the inherited data object, each under a
 * fixed string key. The constructors choose where that data comes from: a given NamedDataSupport,
 * a Document wrapped by DocumentNamedDataSupport, a new SimpleNamedDataSupport, or another
 * entity's data. Each property has four methods. A getter reads the key through the matching typed
 * call (stringValue, doubleValue, booleanValue, dateValue, dateTimeValue, entityValue or
 * collectionValue) and casts the result, a setter calls setValue, and a pair of methods queries or
 * sets the key's null state. No accessor here validates, derives or cross-checks values, and the
 * identifier is the Project key itself.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;
import java.util.Date;

/**
 * No property has a field of its own, so the key string is the only link between an accessor and
 * the stored value. If a key is renamed in one accessor of a group but not in the others, they
 * read and write different entries, and data already stored under the old name is no longer found.
 */
public class ProjectImpl extends AbstractEntityImpl implements Project {

	/**
	 * Wraps the given data object as it is. The last argument, "Project", is the same text as the
	 * key that getId and setId use, and every constructor fixes the realm type to PROJECT.
	 */
	public ProjectImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, PMKernelEntityRealmType.PROJECT, data, "Project" );
		}

	/**
	 * Builds the data layer over a Document. The realm is cast to AbstractEntityRealm, so passing
	 * any other EntityRealm implementation throws ClassCastException here, before the entity
	 * exists.
	 */
	public ProjectImpl( EntityRealm realm, Document document ) {
		super( realm, PMKernelEntityRealmType.PROJECT,
			new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ),
			"Project" );
		}

	/**
	 * Starts from a new SimpleNamedDataSupport instead of any Document, for a project that is
	 * built up through the setters.
	 */
	public ProjectImpl( EntityRealm realm ) {
		super( realm, PMKernelEntityRealmType.PROJECT,
			new SimpleNamedDataSupport(), "Project" );
		}

	/**
	 * Takes its data from another entity's getData(), so that data can be read through the Project
	 * accessors. The getters only see values that were stored under these same key names.
	 */
	public ProjectImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, PMKernelEntityRealmType.PROJECT,
			entity.getData(), "Project" );
		}


/**
 * Project is the identifier field: getId returns it and setId writes it, so changing this key also
 * changes what the entity reports as its id.
 */
public String getProject() {
    return (String)data.stringValue( "Project" );
    }
public void setProject( String value ) {
    data.setValue( "Project", value );
    }
/**
 * Reports the null state of the key, not its value. Every getNull_ and setNull_ pair below works
 * the same way for its own key.
 */
public boolean getNull_Project() {
    return (boolean)data.getNull( "Project" );
    }
/**
 * Marks the key as null in the data object instead of storing a value. This is how an optional
 * field is cleared in this class.
 */
public void setNull_Project( ) {
    data.setNull( "Project");
    }

public String getNumber() {
    return (String)data.stringValue( "Number" );
    }
public void setNumber( String value ) {
    data.setValue( "Number", value );
    }
public boolean getNull_Number() {
    return (boolean)data.getNull( "Number" );
    }
public void setNull_Number( ) {
    data.setNull( "Number");
    }

public String getDescription() {
    return (String)data.stringValue( "Description" );
    }
public void setDescription( String value ) {
    data.setValue( "Description", value );
    }
public boolean getNull_Description() {
    return (boolean)data.getNull( "Description" );
    }
public void setNull_Description( ) {
    data.setNull( "Description");
    }

/**
 * ParentProject is typed as a plain Entity, so neither the getter nor the setter checks that the
 * referenced entity is a project. Resolving the reference can throw DataNotFoundException, which
 * callers must handle or declare.
 */
public Entity getParentProject() throws DataNotFoundException {
    return (Entity)data.entityValue( "ParentProject" );
    }
public void setParentProject( Entity value ) {
    data.setValue( "ParentProject", value );
    }
public boolean getNull_ParentProject() {
    return (boolean)data.getNull( "ParentProject" );
    }
public void setNull_ParentProject( ) {
    data.setNull( "ParentProject");
    }

/**
 * Subprojects is a raw Collection, stored separately from ParentProject. This class does nothing
 * to keep the two in step, so a caller that links a child must update both sides, and the element
 * types are not checked.
 */
public Collection getSubprojects() {
    return (Collection)data.collectionValue( "Subprojects" );
    }
public void setSubprojects( Collection value ) {
    data.setValue( "Subprojects", value );
    }
public boolean getNull_Subprojects() {
    return (boolean)data.getNull( "Subprojects" );
    }
public void setNull_Subprojects( ) {
    data.setNull( "Subprojects");
    }

/**
 * External is read through booleanValue and returned as a primitive, so the getter cannot return
 * null. getNull_External is the only way here to tell an absent flag from a stored false.
 */
public boolean getExternal() {
    return (boolean)data.booleanValue( "External" );
    }
public void setExternal( boolean value ) {
    data.setValue( "External", value );
    }
public boolean getNull_External() {
    return (boolean)data.getNull( "External" );
    }
public void setNull_External( ) {
    data.setNull( "External");
    }

/**
 * The result of entityValue is cast to Customer. If the stored reference resolves to an entity of
 * another type, the cast throws ClassCastException, which is a separate failure from
 * DataNotFoundException.
 */
public Customer getCustomer() throws DataNotFoundException {
    return (Customer)data.entityValue( "Customer" );
    }
public void setCustomer( Customer value ) {
    data.setValue( "Customer", value );
    }
public boolean getNull_Customer() {
    return (boolean)data.getNull( "Customer" );
    }
public void setNull_Customer( ) {
    data.setNull( "Customer");
    }

public Contact getContact() throws DataNotFoundException {
    return (Contact)data.entityValue( "Contact" );
    }
public void setContact( Contact value ) {
    data.setValue( "Contact", value );
    }
public boolean getNull_Contact() {
    return (boolean)data.getNull( "Contact" );
    }
public void setNull_Contact( ) {
    data.setNull( "Contact");
    }

/**
 * ProjectManagers and ProjectTeam are two independent raw collections. This class does not require
 * managers to appear in the team, or the other way round.
 */
public Collection getProjectManagers() {
    return (Collection)data.collectionValue( "ProjectManagers" );
    }
public void setProjectManagers( Collection value ) {
    data.setValue( "ProjectManagers", value );
    }
public boolean getNull_ProjectManagers() {
    return (boolean)data.getNull( "ProjectManagers" );
    }
public void setNull_ProjectManagers( ) {
    data.setNull( "ProjectManagers");
    }

public Collection getProjectTeam() {
    return (Collection)data.collectionValue( "ProjectTeam" );
    }
public void setProjectTeam( Collection value ) {
    data.setValue( "ProjectTeam", value );
    }
public boolean getNull_ProjectTeam() {
    return (boolean)data.getNull( "ProjectTeam" );
    }
public void setNull_ProjectTeam( ) {
    data.setNull( "ProjectTeam");
    }

/**
 * Unlike Customer and Contact, Responsible accepts any Entity, so it is up to callers which type
 * of entity is referenced.
 */
public Entity getResponsible() throws DataNotFoundException {
    return (Entity)data.entityValue( "Responsible" );
    }
public void setResponsible( Entity value ) {
    data.setValue( "Responsible", value );
    }
public boolean getNull_Responsible() {
    return (boolean)data.getNull( "Responsible" );
    }
public void setNull_Responsible( ) {
    data.setNull( "Responsible");
    }

/**
 * Both planning dates are read with dateValue, while LastActivityChange uses dateTimeValue, so
 * keep the read call that belongs to each key when editing. Nothing here checks that the end date
 * falls after the begin date.
 */
public Date getProjectBeginDatePlanning() {
    return (Date)data.dateValue( "ProjectBeginDatePlanning" );
    }
public void setProjectBeginDatePlanning( Date value ) {
    data.setValue( "ProjectBeginDatePlanning", value );
    }
public boolean getNull_ProjectBeginDatePlanning() {
    return (boolean)data.getNull( "ProjectBeginDatePlanning" );
    }
public void setNull_ProjectBeginDatePlanning( ) {
    data.setNull( "ProjectBeginDatePlanning");
    }

public Date getProjectEndDatePlanning() {
    return (Date)data.dateValue( "ProjectEndDatePlanning" );
    }
public void setProjectEndDatePlanning( Date value ) {
    data.setValue( "ProjectEndDatePlanning", value );
    }
public boolean getNull_ProjectEndDatePlanning() {
    return (boolean)data.getNull( "ProjectEndDatePlanning" );
    }
public void setNull_ProjectEndDatePlanning( ) {
    data.setNull( "ProjectEndDatePlanning");
    }

/**
 * ProjectTimePlanning, ActualTime, BilledTime and TimeToCompletion are independent doubles, and
 * none is computed from the others here. For example, this class does not set TimeToCompletion to
 * ProjectTimePlanning minus ActualTime.
 */
public double getProjectTimePlanning() {
    return (double)data.doubleValue( "ProjectTimePlanning" );
    }
public void setProjectTimePlanning( double value ) {
    data.setValue( "ProjectTimePlanning", value );
    }
public boolean getNull_ProjectTimePlanning() {
    return (boolean)data.getNull( "ProjectTimePlanning" );
    }
public void setNull_ProjectTimePlanning( ) {
    data.setNull( "ProjectTimePlanning");
    }

public double getActualTime() {
    return (double)data.doubleValue( "ActualTime" );
    }
public void setActualTime( double value ) {
    data.setValue( "ActualTime", value );
    }
public boolean getNull_ActualTime() {
    return (boolean)data.getNull( "ActualTime" );
    }
public void setNull_ActualTime( ) {
    data.setNull( "ActualTime");
    }

/**
 * Active is held as a String, not a boolean, so its allowed values are not enforced here and
 * callers compare text.
 */
public String getActive() {
    return (String)data.stringValue( "Active" );
    }
public void setActive( String value ) {
    data.setValue( "Active", value );
    }
public boolean getNull_Active() {
    return (boolean)data.getNull( "Active" );
    }
public void setNull_Active( ) {
    data.setNull( "Active");
    }

/**
 * setActive does not update LastActivityChange. A caller that changes Active and wants this
 * timestamp to match must set both.
 */
public Date getLastActivityChange() {
    return (Date)data.dateTimeValue( "LastActivityChange" );
    }
public void setLastActivityChange( Date value ) {
    data.setValue( "LastActivityChange", value );
    }
public boolean getNull_LastActivityChange() {
    return (boolean)data.getNull( "LastActivityChange" );
    }
public void setNull_LastActivityChange( ) {
    data.setNull( "LastActivityChange");
    }

public Unit getUnit() throws DataNotFoundException {
    return (Unit)data.entityValue( "Unit" );
    }
public void setUnit( Unit value ) {
    data.setValue( "Unit", value );
    }
public boolean getNull_Unit() {
    return (boolean)data.getNull( "Unit" );
    }
public void setNull_Unit( ) {
    data.setNull( "Unit");
    }

/**
 * Priority is also free text. Any ordering by priority depends on what callers store, because no
 * numeric rank is kept here.
 */
public String getPriority() {
    return (String)data.stringValue( "Priority" );
    }
public void setPriority( String value ) {
    data.setValue( "Priority", value );
    }
public boolean getNull_Priority() {
    return (boolean)data.getNull( "Priority" );
    }
public void setNull_Priority( ) {
    data.setNull( "Priority");
    }

/**
 * Processes, Jobs, Resources, Milestones and States are raw collections, written only through
 * setValue with a whole Collection. This class has no add or remove method, so callers always work
 * with the collection as a whole.
 */
public Collection getProcesses() {
    return (Collection)data.collectionValue( "Processes" );
    }
public void setProcesses( Collection value ) {
    data.setValue( "Processes", value );
    }
public boolean getNull_Processes() {
    return (boolean)data.getNull( "Processes" );
    }
public void setNull_Processes( ) {
    data.setNull( "Processes");
    }

public Collection getJobs() {
    return (Collection)data.collectionValue( "Jobs" );
    }
public void setJobs( Collection value ) {
    data.setValue( "Jobs", value );
    }
public boolean getNull_Jobs() {
    return (boolean)data.getNull( "Jobs" );
    }
public void setNull_Jobs( ) {
    data.setNull( "Jobs");
    }

public Collection getResources() {
    return (Collection)data.collectionValue( "Resources" );
    }
public void setResources( Collection value ) {
    data.setValue( "Resources", value );
    }
public boolean getNull_Resources() {
    return (boolean)data.getNull( "Resources" );
    }
public void setNull_Resources( ) {
    data.setNull( "Resources");
    }

public Collection getMilestones() {
    return (Collection)data.collectionValue( "Milestones" );
    }
public void setMilestones( Collection value ) {
    data.setValue( "Milestones", value );
    }
public boolean getNull_Milestones() {
    return (boolean)data.getNull( "Milestones" );
    }
public void setNull_Milestones( ) {
    data.setNull( "Milestones");
    }

public Collection getStates() {
    return (Collection)data.collectionValue( "States" );
    }
public void setStates( Collection value ) {
    data.setValue( "States", value );
    }
public boolean getNull_States() {
    return (boolean)data.getNull( "States" );
    }
public void setNull_States( ) {
    data.setNull( "States");
    }

/**
 * Like getCustomer, this cast throws ClassCastException if the reference resolves to another
 * entity type. The same holds for getUnit and getContact.
 */
public Currency getCurrency() throws DataNotFoundException {
    return (Currency)data.entityValue( "Currency" );
    }
public void setCurrency( Currency value ) {
    data.setValue( "Currency", value );
    }
public boolean getNull_Currency() {
    return (boolean)data.getNull( "Currency" );
    }
public void setNull_Currency( ) {
    data.setNull( "Currency");
    }

/**
 * Rate, HourlyPrice and TradeDiscount are plain doubles with no range checks. A negative rate or a
 * discount above 100 is stored as given, and this class does not fix whether TradeDiscount is a
 * fraction or a percent.
 */
public double getRate() {
    return (double)data.doubleValue( "Rate" );
    }
public void setRate( double value ) {
    data.setValue( "Rate", value );
    }
public boolean getNull_Rate() {
    return (boolean)data.getNull( "Rate" );
    }
public void setNull_Rate( ) {
    data.setNull( "Rate");
    }

public double getHourlyPrice() {
    return (double)data.doubleValue( "HourlyPrice" );
    }
public void setHourlyPrice( double value ) {
    data.setValue( "HourlyPrice", value );
    }
public boolean getNull_HourlyPrice() {
    return (boolean)data.getNull( "HourlyPrice" );
    }
public void setNull_HourlyPrice( ) {
    data.setNull( "HourlyPrice");
    }

public double getTradeDiscount() {
    return (double)data.doubleValue( "TradeDiscount" );
    }
public void setTradeDiscount( double value ) {
    data.setValue( "TradeDiscount", value );
    }
public boolean getNull_TradeDiscount() {
    return (boolean)data.getNull( "TradeDiscount" );
    }
public void setNull_TradeDiscount( ) {
    data.setNull( "TradeDiscount");
    }

public Collection getBudgets() {
    return (Collection)data.collectionValue( "Budgets" );
    }
public void setBudgets( Collection value ) {
    data.setValue( "Budgets", value );
    }
public boolean getNull_Budgets() {
    return (boolean)data.getNull( "Budgets" );
    }
public void setNull_Budgets( ) {
    data.setNull( "Budgets");
    }

/**
 * The key is spelled TypeCommision and must stay that way to match the stored entry. Its value is
 * free text and is not checked against any list of types.
 */
public String getTypeCommision() {
    return (String)data.stringValue( "TypeCommision" );
    }
public void setTypeCommision( String value ) {
    data.setValue( "TypeCommision", value );
    }
public boolean getNull_TypeCommision() {
    return (boolean)data.getNull( "TypeCommision" );
    }
public void setNull_TypeCommision( ) {
    data.setNull( "TypeCommision");
    }

/**
 * Budget and ProjectBudget are separate double keys, and this class does not sum either of them
 * from the Budgets collection.
 */
public double getBudget() {
    return (double)data.doubleValue( "Budget" );
    }
public void setBudget( double value ) {
    data.setValue( "Budget", value );
    }
public boolean getNull_Budget() {
    return (boolean)data.getNull( "Budget" );
    }
public void setNull_Budget( ) {
    data.setNull( "Budget");
    }

/**
 * FixPriceShare is stored without bounds, so its scale is up to callers.
 */
public double getFixPriceShare() {
    return (double)data.doubleValue( "FixPriceShare" );
    }
public void setFixPriceShare( double value ) {
    data.setValue( "FixPriceShare", value );
    }
public boolean getNull_FixPriceShare() {
    return (boolean)data.getNull( "FixPriceShare" );
    }
public void setNull_FixPriceShare( ) {
    data.setNull( "FixPriceShare");
    }

public double getProjectBudget() {
    return (double)data.doubleValue( "ProjectBudget" );
    }
public void setProjectBudget( double value ) {
    data.setValue( "ProjectBudget", value );
    }
public boolean getNull_ProjectBudget() {
    return (boolean)data.getNull( "ProjectBudget" );
    }
public void setNull_ProjectBudget( ) {
    data.setNull( "ProjectBudget");
    }

/**
 * ProjectWorkCost and ProjectMiscCost are not added into ProjectCostPlanning or ActualCost here.
 * Each key holds only what its own setter was given.
 */
public double getProjectWorkCost() {
    return (double)data.doubleValue( "ProjectWorkCost" );
    }
public void setProjectWorkCost( double value ) {
    data.setValue( "ProjectWorkCost", value );
    }
public boolean getNull_ProjectWorkCost() {
    return (boolean)data.getNull( "ProjectWorkCost" );
    }
public void setNull_ProjectWorkCost( ) {
    data.setNull( "ProjectWorkCost");
    }

public double getProjectMiscCost() {
    return (double)data.doubleValue( "ProjectMiscCost" );
    }
public void setProjectMiscCost( double value ) {
    data.setValue( "ProjectMiscCost", value );
    }
public boolean getNull_ProjectMiscCost() {
    return (boolean)data.getNull( "ProjectMiscCost" );
    }
public void setNull_ProjectMiscCost( ) {
    data.setNull( "ProjectMiscCost");
    }

public double getProjectCostPlanning() {
    return (double)data.doubleValue( "ProjectCostPlanning" );
    }
public void setProjectCostPlanning( double value ) {
    data.setValue( "ProjectCostPlanning", value );
    }
public boolean getNull_ProjectCostPlanning() {
    return (boolean)data.getNull( "ProjectCostPlanning" );
    }
public void setNull_ProjectCostPlanning( ) {
    data.setNull( "ProjectCostPlanning");
    }

/**
 * The net and gross offer amounts are stored separately, and the gross figure is not derived from
 * the net one with any tax rate. Setting the net amount to 100 leaves the gross amount unchanged
 * until it is set as well.
 */
public double getCurrentOfferAmountNetto() {
    return (double)data.doubleValue( "CurrentOfferAmountNetto" );
    }
public void setCurrentOfferAmountNetto( double value ) {
    data.setValue( "CurrentOfferAmountNetto", value );
    }
public boolean getNull_CurrentOfferAmountNetto() {
    return (boolean)data.getNull( "CurrentOfferAmountNetto" );
    }
public void setNull_CurrentOfferAmountNetto( ) {
    data.setNull( "CurrentOfferAmountNetto");
    }

public double getCurrentOfferAmountBrutto() {
    return (double)data.doubleValue( "CurrentOfferAmountBrutto" );
    }
public void setCurrentOfferAmountBrutto( double value ) {
    data.setValue( "CurrentOfferAmountBrutto", value );
    }
public boolean getNull_CurrentOfferAmountBrutto() {
    return (boolean)data.getNull( "CurrentOfferAmountBrutto" );
    }
public void setNull_CurrentOfferAmountBrutto( ) {
    data.setNull( "CurrentOfferAmountBrutto");
    }

/**
 * The invoice amounts follow the same rule as the offer amounts: net and gross are written and
 * read independently.
 */
public double getCurrentInvoiceAmountNetto() {
    return (double)data.doubleValue( "CurrentInvoiceAmountNetto" );
    }
public void setCurrentInvoiceAmountNetto( double value ) {
    data.setValue( "CurrentInvoiceAmountNetto", value );
    }
public boolean getNull_CurrentInvoiceAmountNetto() {
    return (boolean)data.getNull( "CurrentInvoiceAmountNetto" );
    }
public void setNull_CurrentInvoiceAmountNetto( ) {
    data.setNull( "CurrentInvoiceAmountNetto");
    }

public double getCurrentInvoiceAmountBrutto() {
    return (double)data.doubleValue( "CurrentInvoiceAmountBrutto" );
    }
public void setCurrentInvoiceAmountBrutto( double value ) {
    data.setValue( "CurrentInvoiceAmountBrutto", value );
    }
public boolean getNull_CurrentInvoiceAmountBrutto() {
    return (boolean)data.getNull( "CurrentInvoiceAmountBrutto" );
    }
public void setNull_CurrentInvoiceAmountBrutto( ) {
    data.setNull( "CurrentInvoiceAmountBrutto");
    }

public double getActualCost() {
    return (double)data.doubleValue( "ActualCost" );
    }
public void setActualCost( double value ) {
    data.setValue( "ActualCost", value );
    }
public boolean getNull_ActualCost() {
    return (boolean)data.getNull( "ActualCost" );
    }
public void setNull_ActualCost( ) {
    data.setNull( "ActualCost");
    }

/**
 * DiffPlanActual is stored, not computed. With ProjectCostPlanning at 1000 and ActualCost at 800,
 * this getter returns whatever was last set rather than 200, until a caller writes the difference.
 */
public double getDiffPlanActual() {
    return (double)data.doubleValue( "DiffPlanActual" );
    }
public void setDiffPlanActual( double value ) {
    data.setValue( "DiffPlanActual", value );
    }
public boolean getNull_DiffPlanActual() {
    return (boolean)data.getNull( "DiffPlanActual" );
    }
public void setNull_DiffPlanActual( ) {
    data.setNull( "DiffPlanActual");
    }

/**
 * CostCenter, CostUnit and OrderNumber are Strings, so codes with leading zeros or letters are
 * stored as given, without any numeric conversion.
 */
public String getCostCenter() {
    return (String)data.stringValue( "CostCenter" );
    }
public void setCostCenter( String value ) {
    data.setValue( "CostCenter", value );
    }
public boolean getNull_CostCenter() {
    return (boolean)data.getNull( "CostCenter" );
    }
public void setNull_CostCenter( ) {
    data.setNull( "CostCenter");
    }

public String getCostUnit() {
    return (String)data.stringValue( "CostUnit" );
    }
public void setCostUnit( String value ) {
    data.setValue( "CostUnit", value );
    }
public boolean getNull_CostUnit() {
    return (boolean)data.getNull( "CostUnit" );
    }
public void setNull_CostUnit( ) {
    data.setNull( "CostUnit");
    }

public String getOrderNumber() {
    return (String)data.stringValue( "OrderNumber" );
    }
public void setOrderNumber( String value ) {
    data.setValue( "OrderNumber", value );
    }
public boolean getNull_OrderNumber() {
    return (boolean)data.getNull( "OrderNumber" );
    }
public void setNull_OrderNumber( ) {
    data.setNull( "OrderNumber");
    }

/**
 * InvoiceRecipients is a raw collection, and this class does not check its elements against
 * Customer, Contact or any other type.
 */
public Collection getInvoiceRecipients() {
    return (Collection)data.collectionValue( "InvoiceRecipients" );
    }
public void setInvoiceRecipients( Collection value ) {
    data.setValue( "InvoiceRecipients", value );
    }
public boolean getNull_InvoiceRecipients() {
    return (boolean)data.getNull( "InvoiceRecipients" );
    }
public void setNull_InvoiceRecipients( ) {
    data.setNull( "InvoiceRecipients");
    }

/**
 * Probability has no bounds check, so values outside both 0 to 1 and 0 to 100 are accepted, and
 * callers decide the scale.
 */
public double getProbability() {
    return (double)data.doubleValue( "Probability" );
    }
public void setProbability( double value ) {
    data.setValue( "Probability", value );
    }
public boolean getNull_Probability() {
    return (boolean)data.getNull( "Probability" );
    }
public void setNull_Probability( ) {
    data.setNull( "Probability");
    }

/**
 * The five category keys are independent strings, and this class enforces no hierarchy or
 * dependency between Category and Category2 to Category5.
 */
public String getCategory() {
    return (String)data.stringValue( "Category" );
    }
public void setCategory( String value ) {
    data.setValue( "Category", value );
    }
public boolean getNull_Category() {
    return (boolean)data.getNull( "Category" );
    }
public void setNull_Category( ) {
    data.setNull( "Category");
    }

public String getCategory2() {
    return (String)data.stringValue( "Category2" );
    }
public void setCategory2( String value ) {
    data.setValue( "Category2", value );
    }
public boolean getNull_Category2() {
    return (boolean)data.getNull( "Category2" );
    }
public void setNull_Category2( ) {
    data.setNull( "Category2");
    }

public String getCategory3() {
    return (String)data.stringValue( "Category3" );
    }
public void setCategory3( String value ) {
    data.setValue( "Category3", value );
    }
public boolean getNull_Category3() {
    return (boolean)data.getNull( "Category3" );
    }
public void setNull_Category3( ) {
    data.setNull( "Category3");
    }

public String getCategory4() {
    return (String)data.stringValue( "Category4" );
    }
public void setCategory4( String value ) {
    data.setValue( "Category4", value );
    }
public boolean getNull_Category4() {
    return (boolean)data.getNull( "Category4" );
    }
public void setNull_Category4( ) {
    data.setNull( "Category4");
    }

public String getCategory5() {
    return (String)data.stringValue( "Category5" );
    }
public void setCategory5( String value ) {
    data.setValue( "Category5", value );
    }
public boolean getNull_Category5() {
    return (boolean)data.getNull( "Category5" );
    }
public void setNull_Category5( ) {
    data.setNull( "Category5");
    }

/**
 * TopProject is a stored reference; it is not found by following ParentProject upward. After
 * moving a project under a new parent, callers must set it again if it should change.
 */
public Entity getTopProject() throws DataNotFoundException {
    return (Entity)data.entityValue( "TopProject" );
    }
public void setTopProject( Entity value ) {
    data.setValue( "TopProject", value );
    }
public boolean getNull_TopProject() {
    return (boolean)data.getNull( "TopProject" );
    }
public void setNull_TopProject( ) {
    data.setNull( "TopProject");
    }

/**
 * BilledTime is independent of ActualTime here, so billing more time than was recorded is not
 * prevented.
 */
public double getBilledTime() {
    return (double)data.doubleValue( "BilledTime" );
    }
public void setBilledTime( double value ) {
    data.setValue( "BilledTime", value );
    }
public boolean getNull_BilledTime() {
    return (boolean)data.getNull( "BilledTime" );
    }
public void setNull_BilledTime( ) {
    data.setNull( "BilledTime");
    }

public double getTimeToCompletion() {
    return (double)data.doubleValue( "TimeToCompletion" );
    }
public void setTimeToCompletion( double value ) {
    data.setValue( "TimeToCompletion", value );
    }
public boolean getNull_TimeToCompletion() {
    return (boolean)data.getNull( "TimeToCompletion" );
    }
public void setNull_TimeToCompletion( ) {
    data.setNull( "TimeToCompletion");
    }

/**
 * Although the name is singular, Link holds a raw Collection and is read through collectionValue,
 * like the other multi-valued keys.
 */
public Collection getLink() {
    return (Collection)data.collectionValue( "Link" );
    }
public void setLink( Collection value ) {
    data.setValue( "Link", value );
    }
public boolean getNull_Link() {
    return (boolean)data.getNull( "Link" );
    }
public void setNull_Link( ) {
    data.setNull( "Link");
    }

public String getNote() {
    return (String)data.stringValue( "Note" );
    }
public void setNote( String value ) {
    data.setValue( "Note", value );
    }
public boolean getNull_Note() {
    return (boolean)data.getNull( "Note" );
    }
public void setNull_Note( ) {
    data.setNull( "Note");
    }

/**
 * Fixed is only stored. Nothing in this class stops setters from changing other fields while it is
 * true.
 */
public boolean getFixed() {
    return (boolean)data.booleanValue( "Fixed" );
    }
public void setFixed( boolean value ) {
    data.setValue( "Fixed", value );
    }
public boolean getNull_Fixed() {
    return (boolean)data.getNull( "Fixed" );
    }
public void setNull_Fixed( ) {
    data.setNull( "Fixed");
    }

/**
 * MSProjectId and MSProjectDuration are stored like any other key, and nothing here links
 * MSProjectDuration to ProjectTimePlanning.
 */
public String getMSProjectId() {
    return (String)data.stringValue( "MSProjectId" );
    }
public void setMSProjectId( String value ) {
    data.setValue( "MSProjectId", value );
    }
public boolean getNull_MSProjectId() {
    return (boolean)data.getNull( "MSProjectId" );
    }
public void setNull_MSProjectId( ) {
    data.setNull( "MSProjectId");
    }

public double getMSProjectDuration() {
    return (double)data.doubleValue( "MSProjectDuration" );
    }
public void setMSProjectDuration( double value ) {
    data.setValue( "MSProjectDuration", value );
    }
public boolean getNull_MSProjectDuration() {
    return (boolean)data.getNull( "MSProjectDuration" );
    }
public void setNull_MSProjectDuration( ) {
    data.setNull( "MSProjectDuration");
    }

/**
 * SortIndex is a String, so if it is compared as text, "10" comes before "9" unless the values are
 * padded to equal length.
 */
public String getSortIndex() {
    return (String)data.stringValue( "SortIndex" );
    }
public void setSortIndex( String value ) {
    data.setValue( "SortIndex", value );
    }
public boolean getNull_SortIndex() {
    return (boolean)data.getNull( "SortIndex" );
    }
public void setNull_SortIndex( ) {
    data.setNull( "SortIndex");
    }

/**
 * This flag is only stored; nothing in this class reads it, so code that plans projects has to
 * check it itself.
 */
public boolean getPreventProjectPlanning() {
    return (boolean)data.booleanValue( "PreventProjectPlanning" );
    }
public void setPreventProjectPlanning( boolean value ) {
    data.setValue( "PreventProjectPlanning", value );
    }
public boolean getNull_PreventProjectPlanning() {
    return (boolean)data.getNull( "PreventProjectPlanning" );
    }
public void setNull_PreventProjectPlanning( ) {
    data.setNull( "PreventProjectPlanning");
    }

/**
 * Like PreventProjectPlanning, this flag is only stored here and has no effect inside this class.
 */
public boolean getFlatProjectAccess() {
    return (boolean)data.booleanValue( "FlatProjectAccess" );
    }
public void setFlatProjectAccess( boolean value ) {
    data.setValue( "FlatProjectAccess", value );
    }
public boolean getNull_FlatProjectAccess() {
    return (boolean)data.getNull( "FlatProjectAccess" );
    }
public void setNull_FlatProjectAccess( ) {
    data.setNull( "FlatProjectAccess");
    }



	/**
	 * The id is the Project value itself. After setId("P-100"), getId and getProject both read the
	 * same entry under the Project key, and no separate id key exists.
	 */
	@Override
	public String getId() {

		return getProject();
	}

	/**
	 * Writes through setProject, so an id change takes the same setValue path as any other field.
	 */
	@Override
	public void setId(String value) {

		setProject( value );

	}

}
