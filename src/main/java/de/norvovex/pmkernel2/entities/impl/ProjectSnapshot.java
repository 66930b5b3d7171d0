/*
 * Keeps an in-memory copy of one project's values that reads like a Project but cannot be saved.
 * Each value sits in its own SnapshotValue field. A getter returns a type-specific default (a
 * DEFAULT_ constant, 0 or false) when the field is unset or its isNull() holds; a setter wraps a
 * new value, getNull_ tests for unset and setNull_ clears the field. The copy constructor reads
 * the original's getters once, in field order, and passes each result to the matching setter,
 * skipping any reference whose lookup throws DataNotFoundException. has() finds a field by name
 * and reports only whether its SnapshotValue reference exists, and getId() and setId() share the
 * project field. The lifecycle, view and access-rights methods do nothing or return null, false or
 * true, so changes stay in this object.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;
import java.util.Date;

/**
 * A project snapshot
 */

public class ProjectSnapshot extends AbstractSnapshotEntity implements Project {


	/**
	 * Every field holds a SnapshotValue reference, and null means unset. Read fields only through
	 * the getter and getNull_ pair, so that unset fields and stored null values are treated alike.
	 */
	private SnapshotValue project;
	/**
	 * Holds text read back with stringValue(), so getNumber() returns a String. Compared as text,
	 * "10" sorts before "9", so a caller that needs numeric order must parse the value itself.
	 */
	private SnapshotValue number;
	private SnapshotValue description;
	/**
	 * One of seven entity reference fields, together with customer, contact, responsible, unit,
	 * currency and topProject. Each is read through entityValue(), which is where
	 * DataNotFoundException can arise, and each is copied inside its own try block in the copy
	 * constructor.
	 */
	private SnapshotValue parentProject;
	/**
	 * One of eleven collection fields, each read with collectionValue(). The Collection type is
	 * raw, so elements come back typed as Object and callers have to cast them.
	 */
	private SnapshotValue subprojects;
	/**
	 * Set from a primitive boolean, so setExternal() can never be handed null. The only way back
	 * to the unset state is setNull_External(), which is also the only way to make has("external")
	 * false again.
	 */
	private SnapshotValue external;
	private SnapshotValue customer;
	private SnapshotValue contact;
	private SnapshotValue projectManagers;
	private SnapshotValue projectTeam;
	private SnapshotValue responsible;
	private SnapshotValue projectBeginDatePlanning;
	private SnapshotValue projectEndDatePlanning;
	/**
	 * Double-valued, like the time, money, share and probability fields that follow. Their setters
	 * take a primitive double, so each of these fields can be made unset only through its setNull_
	 * method.
	 */
	private SnapshotValue projectTimePlanning;
	private SnapshotValue actualTime;
	/**
	 * Stored and returned as a String, not a boolean. getActive() hands back whatever text was
	 * set, or DEFAULT_Active when the field is unset.
	 */
	private SnapshotValue active;
	private SnapshotValue lastActivityChange;
	private SnapshotValue unit;
	/**
	 * Text like active; no set of allowed values is checked by the getter or the setter.
	 */
	private SnapshotValue priority;
	private SnapshotValue processes;
	private SnapshotValue jobs;
	private SnapshotValue resources;
	private SnapshotValue milestones;
	private SnapshotValue states;
	private SnapshotValue currency;
	private SnapshotValue rate;
	private SnapshotValue hourlyPrice;
	private SnapshotValue tradeDiscount;
	private SnapshotValue budgets;
	private SnapshotValue typeCommision;
	/**
	 * A single double, separate from the budgets collection above and from projectBudget below.
	 * None of the three is derived from another, and nothing here keeps them consistent with each
	 * other.
	 */
	private SnapshotValue budget;
	private SnapshotValue fixPriceShare;
	private SnapshotValue projectBudget;
	private SnapshotValue projectWorkCost;
	private SnapshotValue projectMiscCost;
	private SnapshotValue projectCostPlanning;
	private SnapshotValue currentOfferAmountNetto;
	private SnapshotValue currentOfferAmountBrutto;
	private SnapshotValue currentInvoiceAmountNetto;
	private SnapshotValue currentInvoiceAmountBrutto;
	private SnapshotValue actualCost;
	private SnapshotValue diffPlanActual;
	private SnapshotValue costCenter;
	private SnapshotValue costUnit;
	private SnapshotValue orderNumber;
	private SnapshotValue invoiceRecipients;
	private SnapshotValue probability;
	private SnapshotValue category;
	private SnapshotValue category2;
	private SnapshotValue category3;
	private SnapshotValue category4;
	private SnapshotValue category5;
	private SnapshotValue topProject;
	private SnapshotValue billedTime;
	private SnapshotValue timeToCompletion;
	private SnapshotValue link;
	private SnapshotValue note;
	private SnapshotValue fixed;
	private SnapshotValue mSProjectId;
	private SnapshotValue mSProjectDuration;
	/**
	 * Text, not a number. If sortIndex values such as "2" and "11" are compared as strings, "11"
	 * comes first.
	 */
	private SnapshotValue sortIndex;
	private SnapshotValue preventProjectPlanning;
	/**
	 * has() tests the same names in the same order as these fields, and the copy constructor
	 * copies them in that order too. A new field therefore needs a branch in has(), a copy line in
	 * the constructor and its own getter, setter, getNull_ and setNull_ methods.
	 */
	private SnapshotValue flatProjectAccess;

	/**
	 * Construct a new project snapshot
	 */
	public ProjectSnapshot() {
	}


	/**
	 * Construct a new project snapshot from another project
	 *
	 * @param original the project to read the data from
	 */
	public ProjectSnapshot( final Project original ) {

		// Only the original's getter results are copied. An unset number or boolean on the
		// original, which its getter reads as 0 or false, arrives here as the value 0 or false and
		// is set like any other value. original must not be null, or this first call throws
		// NullPointerException.
		setProject( original.getProject() );
		// No setter reads another field, so the order of these calls has no effect on the result.
		// The only link between fields is that setProject() above also fixes what getId() returns.
		setNumber( original.getNumber() );
		setDescription( original.getDescription() );
		try {
			// If the parent project cannot be loaded, the exception is dropped and parentProject
			// stays null. getNull_ParentProject() then reports true and getParentProject() returns
			// DEFAULT_ParentProject. Every reference field copied inside a try block below is
			// handled the same way, so one missing reference never stops the copy.
			setParentProject( original.getParentProject() );
		}
		catch ( DataNotFoundException ex ) {
		}
		// Collections are handed to SnapshotValue exactly as the original's getter returns them.
		setSubprojects( original.getSubprojects() );
		// Because setExternal() is always called here, external ends up non-null and
		// has("external") returns true afterwards, even when the original had the flag unset and
		// reported false.
		setExternal( original.getExternal() );
		try {
			// If the original's customer cannot be resolved, customer stays null and
			// has("customer") returns false, while every later field is still copied.
			setCustomer( original.getCustomer() );
		}
		catch ( DataNotFoundException ex ) {
		}
		try {
			setContact( original.getContact() );
		}
		catch ( DataNotFoundException ex ) {
		}
		setProjectManagers( original.getProjectManagers() );
		setProjectTeam( original.getProjectTeam() );
		try {
			// Only DataNotFoundException is caught around the reference reads. Any other exception
			// from one of the original's getters leaves the constructor, and no snapshot object is
			// produced.
			setResponsible( original.getResponsible() );
		}
		catch ( DataNotFoundException ex ) {
		}
		// A null date from the original still produces a non-null SnapshotValue, so has() reports
		// the field as present. Whether getNull_ then reports true depends on
		// SnapshotValue.isNull() for that wrapped null.
		setProjectBeginDatePlanning( original.getProjectBeginDatePlanning() );
		setProjectEndDatePlanning( original.getProjectEndDatePlanning() );
		setProjectTimePlanning( original.getProjectTimePlanning() );
		setActualTime( original.getActualTime() );
		setActive( original.getActive() );
		setLastActivityChange( original.getLastActivityChange() );
		try {
			setUnit( original.getUnit() );
		}
		catch ( DataNotFoundException ex ) {
		}
		setPriority( original.getPriority() );
		setProcesses( original.getProcesses() );
		setJobs( original.getJobs() );
		setResources( original.getResources() );
		setMilestones( original.getMilestones() );
		setStates( original.getStates() );
		try {
			setCurrency( original.getCurrency() );
		}
		catch ( DataNotFoundException ex ) {
		}
		setRate( original.getRate() );
		setHourlyPrice( original.getHourlyPrice() );
		setTradeDiscount( original.getTradeDiscount() );
		setBudgets( original.getBudgets() );
		setTypeCommision( original.getTypeCommision() );
		setBudget( original.getBudget() );
		setFixPriceShare( original.getFixPriceShare() );
		setProjectBudget( original.getProjectBudget() );
		setProjectWorkCost( original.getProjectWorkCost() );
		setProjectMiscCost( original.getProjectMiscCost() );
		setProjectCostPlanning( original.getProjectCostPlanning() );
		setCurrentOfferAmountNetto( original.getCurrentOfferAmountNetto() );
		setCurrentOfferAmountBrutto( original.getCurrentOfferAmountBrutto() );
		setCurrentInvoiceAmountNetto( original.getCurrentInvoiceAmountNetto() );
		setCurrentInvoiceAmountBrutto( original.getCurrentInvoiceAmountBrutto() );
		setActualCost( original.getActualCost() );
		setDiffPlanActual( original.getDiffPlanActual() );
		setCostCenter( original.getCostCenter() );
		setCostUnit( original.getCostUnit() );
		setOrderNumber( original.getOrderNumber() );
		setInvoiceRecipients( original.getInvoiceRecipients() );
		setProbability( original.getProbability() );
		setCategory( original.getCategory() );
		setCategory2( original.getCategory2() );
		setCategory3( original.getCategory3() );
		setCategory4( original.getCategory4() );
		setCategory5( original.getCategory5() );
		try {
			// The value is read from the original as a plain Entity and stored without a cast,
			// just like parentProject and responsible.
			setTopProject( original.getTopProject() );
		}
		catch ( DataNotFoundException ex ) {
		}
		setBilledTime( original.getBilledTime() );
		setTimeToCompletion( original.getTimeToCompletion() );
		setLink( original.getLink() );
		setNote( original.getNote() );
		setFixed( original.getFixed() );
		// The accessor names use MSProjectId, but the field and the has() key are spelled
		// mSProjectId, with a lower-case m.
		setMSProjectId( original.getMSProjectId() );
		setMSProjectDuration( original.getMSProjectDuration() );
		setSortIndex( original.getSortIndex() );
		setPreventProjectPlanning( original.getPreventProjectPlanning() );
		// After this last call every non-reference field holds a SnapshotValue. Only the reference
		// fields whose lookup threw remain null.
		setFlatProjectAccess( original.getFlatProjectAccess() );

	}


	public String getProject() {
		// A missing value and a SnapshotValue whose isNull() is true both fall back to
		// DEFAULT_Project. Every string, reference, date and collection getter below follows this
		// pattern with its own DEFAULT_ constant.
		if ( getNull_Project() ) {
			return DEFAULT_Project;
		}
		else {
			// This branch runs only when getNull_Project() is false, which rules out a null
			// project, so stringValue() cannot be called on a null reference.
			return project.stringValue();
		}
	}


	public void setProject( String value ) {
		// Each setter replaces the whole stored SnapshotValue. Nothing is written back to the
		// copied project.
		project = new SnapshotValue( value );
	}


	/**
	 * True when the field was never set, was cleared by setNull_Project(), or holds a value whose
	 * isNull() is true. Every getNull_ method below uses the same test.
	 */
	public boolean getNull_Project() {
		return project == null || project.isNull();
	}


	/**
	 * Clearing drops the stored value, and getProject() returns DEFAULT_Project until a new value
	 * is set.
	 */
	public void setNull_Project() {
		project = null;
	}


	public String getNumber() {
		if ( getNull_Number() ) {
			return DEFAULT_Number;
		}
		else {
			return number.stringValue();
		}
	}


	/**
	 * setNumber(null) still stores a non-null wrapper, unlike setNull_Number(). Example: after
	 * setNumber(null), has("number") is true, while getNull_Number() depends on isNull() of the
	 * wrapped null.
	 */
	public void setNumber( String value ) {
		number = new SnapshotValue( value );
	}


	public boolean getNull_Number() {
		return number == null || number.isNull();
	}


	/**
	 * After this call, getNull_Number() is true and has("number") is false. setNumber(null) does
	 * not give has() that result.
	 */
	public void setNull_Number() {
		number = null;
	}


	public String getDescription() {
		if ( getNull_Description() ) {
			return DEFAULT_Description;
		}
		else {
			return description.stringValue();
		}
	}


	public void setDescription( String value ) {
		description = new SnapshotValue( value );
	}


	public boolean getNull_Description() {
		return description == null || description.isNull();
	}


	public void setNull_Description() {
		description = null;
	}


	public Entity getParentProject() throws DataNotFoundException {
		if ( getNull_ParentProject() ) {
			return DEFAULT_ParentProject;
		}
		else {
			// entityValue() may throw DataNotFoundException when the referenced entity cannot be
			// resolved. The default branch never throws.
			return parentProject.entityValue();
		}
	}


	public void setParentProject( Entity value ) {
		parentProject = new SnapshotValue( value );
	}


	public boolean getNull_ParentProject() {
		return parentProject == null || parentProject.isNull();
	}


	public void setNull_ParentProject() {
		parentProject = null;
	}


	public Collection getSubprojects() {
		if ( getNull_Subprojects() ) {
			return DEFAULT_Subprojects;
		}
		else {
			// Returns the collection held by the SnapshotValue. The constructor stores exactly
			// what the original's getter returned, and nothing here filters or checks its
			// elements.
			return subprojects.collectionValue();
		}
	}


	public void setSubprojects( Collection value ) {
		subprojects = new SnapshotValue( value );
	}


	public boolean getNull_Subprojects() {
		return subprojects == null || subprojects.isNull();
	}


	public void setNull_Subprojects() {
		subprojects = null;
	}


	public boolean getExternal() {
		if ( getNull_External() ) {
			// An unset boolean reads as false, so getExternal() alone cannot tell unset from
			// false; check getNull_External() for that. getFixed(), getPreventProjectPlanning()
			// and getFlatProjectAccess() follow the same rule.
			return false;
		}
		else {
			return external.booleanValue();
		}
	}


	public void setExternal( boolean value ) {
		external = new SnapshotValue( value );
	}


	public boolean getNull_External() {
		return external == null || external.isNull();
	}


	public void setNull_External() {
		external = null;
	}


	public Customer getCustomer() throws DataNotFoundException {
		if ( getNull_Customer() ) {
			return DEFAULT_Customer;
		}
		else {
			// The cast holds for values stored through setCustomer(), which accepts only a
			// Customer. Contact, Unit and Currency rely on their typed setters in the same way.
			return ( Customer ) customer.entityValue();
		}
	}


	public void setCustomer( Customer value ) {
		customer = new SnapshotValue( value );
	}


	public boolean getNull_Customer() {
		return customer == null || customer.isNull();
	}


	public void setNull_Customer() {
		customer = null;
	}


	public Contact getContact() throws DataNotFoundException {
		if ( getNull_Contact() ) {
			return DEFAULT_Contact;
		}
		else {
			return ( Contact ) contact.entityValue();
		}
	}


	public void setContact( Contact value ) {
		contact = new SnapshotValue( value );
	}


	public boolean getNull_Contact() {
		return contact == null || contact.isNull();
	}


	public void setNull_Contact() {
		contact = null;
	}


	public Collection getProjectManagers() {
		if ( getNull_ProjectManagers() ) {
			return DEFAULT_ProjectManagers;
		}
		else {
			return projectManagers.collectionValue();
		}
	}


	public void setProjectManagers( Collection value ) {
		projectManagers = new SnapshotValue( value );
	}


	public boolean getNull_ProjectManagers() {
		return projectManagers == null || projectManagers.isNull();
	}


	public void setNull_ProjectManagers() {
		projectManagers = null;
	}


	public Collection getProjectTeam() {
		if ( getNull_ProjectTeam() ) {
			return DEFAULT_ProjectTeam;
		}
		else {
			// projectManagers and projectTeam are independent collections. Nothing here keeps one
			// a subset of the other or removes duplicates between them.
			return projectTeam.collectionValue();
		}
	}


	public void setProjectTeam( Collection value ) {
		projectTeam = new SnapshotValue( value );
	}


	public boolean getNull_ProjectTeam() {
		return projectTeam == null || projectTeam.isNull();
	}


	public void setNull_ProjectTeam() {
		projectTeam = null;
	}


	public Entity getResponsible() throws DataNotFoundException {
		if ( getNull_Responsible() ) {
			return DEFAULT_Responsible;
		}
		else {
			// Unlike getCustomer(), getContact(), getUnit() and getCurrency(), there is no cast
			// here: the result is whatever Entity entityValue() yields.
			return responsible.entityValue();
		}
	}


	public void setResponsible( Entity value ) {
		responsible = new SnapshotValue( value );
	}


	public boolean getNull_Responsible() {
		return responsible == null || responsible.isNull();
	}


	public void setNull_Responsible() {
		responsible = null;
	}


	public Date getProjectBeginDatePlanning() {
		if ( getNull_ProjectBeginDatePlanning() ) {
			return DEFAULT_ProjectBeginDatePlanning;
		}
		else {
			return projectBeginDatePlanning.dateValue();
		}
	}


	public void setProjectBeginDatePlanning( Date value ) {
		projectBeginDatePlanning = new SnapshotValue( value );
	}


	public boolean getNull_ProjectBeginDatePlanning() {
		return projectBeginDatePlanning == null || projectBeginDatePlanning.isNull();
	}


	public void setNull_ProjectBeginDatePlanning() {
		projectBeginDatePlanning = null;
	}


	public Date getProjectEndDatePlanning() {
		if ( getNull_ProjectEndDatePlanning() ) {
			return DEFAULT_ProjectEndDatePlanning;
		}
		else {
			return projectEndDatePlanning.dateValue();
		}
	}


	public void setProjectEndDatePlanning( Date value ) {
		projectEndDatePlanning = new SnapshotValue( value );
	}


	public boolean getNull_ProjectEndDatePlanning() {
		return projectEndDatePlanning == null || projectEndDatePlanning.isNull();
	}


	public void setNull_ProjectEndDatePlanning() {
		projectEndDatePlanning = null;
	}


	public double getProjectTimePlanning() {
		if ( getNull_ProjectTimePlanning() ) {
			// An unset number reads as 0, so a caller that must tell unset from a stored 0 has to
			// check getNull_ProjectTimePlanning(). Every double getter in this class shares this
			// rule; for example, an unset rate and a rate of 0 both give getRate() == 0.
			return 0;
		}
		else {
			return projectTimePlanning.doubleValue();
		}
	}


	public void setProjectTimePlanning( double value ) {
		projectTimePlanning = new SnapshotValue( value );
	}


	public boolean getNull_ProjectTimePlanning() {
		return projectTimePlanning == null || projectTimePlanning.isNull();
	}


	public void setNull_ProjectTimePlanning() {
		projectTimePlanning = null;
	}


	public double getActualTime() {
		if ( getNull_ActualTime() ) {
			return 0;
		}
		else {
			return actualTime.doubleValue();
		}
	}


	public void setActualTime( double value ) {
		actualTime = new SnapshotValue( value );
	}


	public boolean getNull_ActualTime() {
		return actualTime == null || actualTime.isNull();
	}


	public void setNull_ActualTime() {
		actualTime = null;
	}


	public String getActive() {
		if ( getNull_Active() ) {
			return DEFAULT_Active;
		}
		else {
			return active.stringValue();
		}
	}


	public void setActive( String value ) {
		active = new SnapshotValue( value );
	}


	public boolean getNull_Active() {
		return active == null || active.isNull();
	}


	public void setNull_Active() {
		active = null;
	}


	public Date getLastActivityChange() {
		if ( getNull_LastActivityChange() ) {
			return DEFAULT_LastActivityChange;
		}
		else {
			// Read with dateTimeValue(), unlike the planning dates, which use dateValue(). Keep
			// each field on its own accessor when copying this pattern.
			return lastActivityChange.dateTimeValue();
		}
	}


	public void setLastActivityChange( Date value ) {
		lastActivityChange = new SnapshotValue( value );
	}


	public boolean getNull_LastActivityChange() {
		return lastActivityChange == null || lastActivityChange.isNull();
	}


	public void setNull_LastActivityChange() {
		lastActivityChange = null;
	}


	public Unit getUnit() throws DataNotFoundException {
		if ( getNull_Unit() ) {
			return DEFAULT_Unit;
		}
		else {
			return ( Unit ) unit.entityValue();
		}
	}


	public void setUnit( Unit value ) {
		unit = new SnapshotValue( value );
	}


	public boolean getNull_Unit() {
		return unit == null || unit.isNull();
	}


	public void setNull_Unit() {
		unit = null;
	}


	public String getPriority() {
		if ( getNull_Priority() ) {
			return DEFAULT_Priority;
		}
		else {
			return priority.stringValue();
		}
	}


	public void setPriority( String value ) {
		priority = new SnapshotValue( value );
	}


	public boolean getNull_Priority() {
		return priority == null || priority.isNull();
	}


	public void setNull_Priority() {
		priority = null;
	}


	public Collection getProcesses() {
		if ( getNull_Processes() ) {
			return DEFAULT_Processes;
		}
		else {
			return processes.collectionValue();
		}
	}


	public void setProcesses( Collection value ) {
		processes = new SnapshotValue( value );
	}


	public boolean getNull_Processes() {
		return processes == null || processes.isNull();
	}


	public void setNull_Processes() {
		processes = null;
	}


	public Collection getJobs() {
		if ( getNull_Jobs() ) {
			return DEFAULT_Jobs;
		}
		else {
			return jobs.collectionValue();
		}
	}


	public void setJobs( Collection value ) {
		jobs = new SnapshotValue( value );
	}


	public boolean getNull_Jobs() {
		return jobs == null || jobs.isNull();
	}


	public void setNull_Jobs() {
		jobs = null;
	}


	public Collection getResources() {
		if ( getNull_Resources() ) {
			return DEFAULT_Resources;
		}
		else {
			return resources.collectionValue();
		}
	}


	public void setResources( Collection value ) {
		resources = new SnapshotValue( value );
	}


	public boolean getNull_Resources() {
		return resources == null || resources.isNull();
	}


	public void setNull_Resources() {
		resources = null;
	}


	public Collection getMilestones() {
		if ( getNull_Milestones() ) {
			return DEFAULT_Milestones;
		}
		else {
			return milestones.collectionValue();
		}
	}


	public void setMilestones( Collection value ) {
		milestones = new SnapshotValue( value );
	}


	public boolean getNull_Milestones() {
		return milestones == null || milestones.isNull();
	}


	public void setNull_Milestones() {
		milestones = null;
	}


	public Collection getStates() {
		if ( getNull_States() ) {
			return DEFAULT_States;
		}
		else {
			return states.collectionValue();
		}
	}


	public void setStates( Collection value ) {
		states = new SnapshotValue( value );
	}


	public boolean getNull_States() {
		return states == null || states.isNull();
	}


	public void setNull_States() {
		states = null;
	}


	public Currency getCurrency() throws DataNotFoundException {
		if ( getNull_Currency() ) {
			return DEFAULT_Currency;
		}
		else {
			return ( Currency ) currency.entityValue();
		}
	}


	public void setCurrency( Currency value ) {
		currency = new SnapshotValue( value );
	}


	public boolean getNull_Currency() {
		return currency == null || currency.isNull();
	}


	public void setNull_Currency() {
		currency = null;
	}


	public double getRate() {
		if ( getNull_Rate() ) {
			return 0;
		}
		else {
			return rate.doubleValue();
		}
	}


	public void setRate( double value ) {
		rate = new SnapshotValue( value );
	}


	public boolean getNull_Rate() {
		return rate == null || rate.isNull();
	}


	public void setNull_Rate() {
		rate = null;
	}


	public double getHourlyPrice() {
		if ( getNull_HourlyPrice() ) {
			return 0;
		}
		else {
			return hourlyPrice.doubleValue();
		}
	}


	public void setHourlyPrice( double value ) {
		hourlyPrice = new SnapshotValue( value );
	}


	public boolean getNull_HourlyPrice() {
		return hourlyPrice == null || hourlyPrice.isNull();
	}


	public void setNull_HourlyPrice() {
		hourlyPrice = null;
	}


	public double getTradeDiscount() {
		if ( getNull_TradeDiscount() ) {
			return 0;
		}
		else {
			// Returned exactly as stored. No range is checked, and neither rate nor hourlyPrice is
			// adjusted by the discount in this class.
			return tradeDiscount.doubleValue();
		}
	}


	public void setTradeDiscount( double value ) {
		tradeDiscount = new SnapshotValue( value );
	}


	public boolean getNull_TradeDiscount() {
		return tradeDiscount == null || tradeDiscount.isNull();
	}


	public void setNull_TradeDiscount() {
		tradeDiscount = null;
	}


	public Collection getBudgets() {
		if ( getNull_Budgets() ) {
			return DEFAULT_Budgets;
		}
		else {
			return budgets.collectionValue();
		}
	}


	public void setBudgets( Collection value ) {
		budgets = new SnapshotValue( value );
	}


	public boolean getNull_Budgets() {
		return budgets == null || budgets.isNull();
	}


	public void setNull_Budgets() {
		budgets = null;
	}


	public String getTypeCommision() {
		if ( getNull_TypeCommision() ) {
			return DEFAULT_TypeCommision;
		}
		else {
			return typeCommision.stringValue();
		}
	}


	public void setTypeCommision( String value ) {
		typeCommision = new SnapshotValue( value );
	}


	public boolean getNull_TypeCommision() {
		return typeCommision == null || typeCommision.isNull();
	}


	public void setNull_TypeCommision() {
		typeCommision = null;
	}


	public double getBudget() {
		if ( getNull_Budget() ) {
			return 0;
		}
		else {
			return budget.doubleValue();
		}
	}


	public void setBudget( double value ) {
		// Example: setBudget(0) followed by getBudget() gives 0, the same as an unset budget, but
		// has("budget") is now true. After setNull_Budget() it is false again.
		budget = new SnapshotValue( value );
	}


	public boolean getNull_Budget() {
		return budget == null || budget.isNull();
	}


	public void setNull_Budget() {
		budget = null;
	}


	public double getFixPriceShare() {
		if ( getNull_FixPriceShare() ) {
			return 0;
		}
		else {
			// Returned as stored. Neither the getter nor the setter enforces a range, so a share
			// can be negative or above any bound a caller expects.
			return fixPriceShare.doubleValue();
		}
	}


	public void setFixPriceShare( double value ) {
		fixPriceShare = new SnapshotValue( value );
	}


	public boolean getNull_FixPriceShare() {
		return fixPriceShare == null || fixPriceShare.isNull();
	}


	public void setNull_FixPriceShare() {
		fixPriceShare = null;
	}


	public double getProjectBudget() {
		if ( getNull_ProjectBudget() ) {
			return 0;
		}
		else {
			return projectBudget.doubleValue();
		}
	}


	public void setProjectBudget( double value ) {
		projectBudget = new SnapshotValue( value );
	}


	public boolean getNull_ProjectBudget() {
		return projectBudget == null || projectBudget.isNull();
	}


	public void setNull_ProjectBudget() {
		projectBudget = null;
	}


	public double getProjectWorkCost() {
		if ( getNull_ProjectWorkCost() ) {
			return 0;
		}
		else {
			return projectWorkCost.doubleValue();
		}
	}


	public void setProjectWorkCost( double value ) {
		projectWorkCost = new SnapshotValue( value );
	}


	public boolean getNull_ProjectWorkCost() {
		return projectWorkCost == null || projectWorkCost.isNull();
	}


	public void setNull_ProjectWorkCost() {
		projectWorkCost = null;
	}


	public double getProjectMiscCost() {
		if ( getNull_ProjectMiscCost() ) {
			return 0;
		}
		else {
			return projectMiscCost.doubleValue();
		}
	}


	public void setProjectMiscCost( double value ) {
		projectMiscCost = new SnapshotValue( value );
	}


	public boolean getNull_ProjectMiscCost() {
		return projectMiscCost == null || projectMiscCost.isNull();
	}


	public void setNull_ProjectMiscCost() {
		projectMiscCost = null;
	}


	public double getProjectCostPlanning() {
		if ( getNull_ProjectCostPlanning() ) {
			return 0;
		}
		else {
			// projectCostPlanning is its own stored value. It is not summed from projectWorkCost
			// and projectMiscCost here, so setting those two leaves this one unchanged.
			return projectCostPlanning.doubleValue();
		}
	}


	public void setProjectCostPlanning( double value ) {
		projectCostPlanning = new SnapshotValue( value );
	}


	public boolean getNull_ProjectCostPlanning() {
		return projectCostPlanning == null || projectCostPlanning.isNull();
	}


	public void setNull_ProjectCostPlanning() {
		projectCostPlanning = null;
	}


	public double getCurrentOfferAmountNetto() {
		if ( getNull_CurrentOfferAmountNetto() ) {
			return 0;
		}
		else {
			// The netto and brutto amounts are separate fields. Neither is computed from the other
			// or from tradeDiscount, so a caller that changes one must set the other as well.
			return currentOfferAmountNetto.doubleValue();
		}
	}


	public void setCurrentOfferAmountNetto( double value ) {
		currentOfferAmountNetto = new SnapshotValue( value );
	}


	public boolean getNull_CurrentOfferAmountNetto() {
		return currentOfferAmountNetto == null || currentOfferAmountNetto.isNull();
	}


	public void setNull_CurrentOfferAmountNetto() {
		currentOfferAmountNetto = null;
	}


	public double getCurrentOfferAmountBrutto() {
		if ( getNull_CurrentOfferAmountBrutto() ) {
			return 0;
		}
		else {
			return currentOfferAmountBrutto.doubleValue();
		}
	}


	public void setCurrentOfferAmountBrutto( double value ) {
		currentOfferAmountBrutto = new SnapshotValue( value );
	}


	public boolean getNull_CurrentOfferAmountBrutto() {
		return currentOfferAmountBrutto == null || currentOfferAmountBrutto.isNull();
	}


	public void setNull_CurrentOfferAmountBrutto() {
		currentOfferAmountBrutto = null;
	}


	public double getCurrentInvoiceAmountNetto() {
		if ( getNull_CurrentInvoiceAmountNetto() ) {
			return 0;
		}
		else {
			return currentInvoiceAmountNetto.doubleValue();
		}
	}


	public void setCurrentInvoiceAmountNetto( double value ) {
		currentInvoiceAmountNetto = new SnapshotValue( value );
	}


	public boolean getNull_CurrentInvoiceAmountNetto() {
		return currentInvoiceAmountNetto == null || currentInvoiceAmountNetto.isNull();
	}


	public void setNull_CurrentInvoiceAmountNetto() {
		currentInvoiceAmountNetto = null;
	}


	public double getCurrentInvoiceAmountBrutto() {
		if ( getNull_CurrentInvoiceAmountBrutto() ) {
			return 0;
		}
		else {
			// Like the offer amounts, the invoice brutto is stored on its own and is not derived
			// from currentInvoiceAmountNetto.
			return currentInvoiceAmountBrutto.doubleValue();
		}
	}


	public void setCurrentInvoiceAmountBrutto( double value ) {
		currentInvoiceAmountBrutto = new SnapshotValue( value );
	}


	public boolean getNull_CurrentInvoiceAmountBrutto() {
		return currentInvoiceAmountBrutto == null || currentInvoiceAmountBrutto.isNull();
	}


	public void setNull_CurrentInvoiceAmountBrutto() {
		currentInvoiceAmountBrutto = null;
	}


	public double getActualCost() {
		if ( getNull_ActualCost() ) {
			return 0;
		}
		else {
			return actualCost.doubleValue();
		}
	}


	public void setActualCost( double value ) {
		actualCost = new SnapshotValue( value );
	}


	public boolean getNull_ActualCost() {
		return actualCost == null || actualCost.isNull();
	}


	public void setNull_ActualCost() {
		actualCost = null;
	}


	public double getDiffPlanActual() {
		if ( getNull_DiffPlanActual() ) {
			return 0;
		}
		else {
			// Only the stored number is returned; no difference of projectCostPlanning and
			// actualCost is computed. After setActualCost(), this keeps its old value until
			// setDiffPlanActual() is called.
			return diffPlanActual.doubleValue();
		}
	}


	public void setDiffPlanActual( double value ) {
		diffPlanActual = new SnapshotValue( value );
	}


	public boolean getNull_DiffPlanActual() {
		return diffPlanActual == null || diffPlanActual.isNull();
	}


	public void setNull_DiffPlanActual() {
		diffPlanActual = null;
	}


	public String getCostCenter() {
		if ( getNull_CostCenter() ) {
			return DEFAULT_CostCenter;
		}
		else {
			return costCenter.stringValue();
		}
	}


	public void setCostCenter( String value ) {
		costCenter = new SnapshotValue( value );
	}


	public boolean getNull_CostCenter() {
		return costCenter == null || costCenter.isNull();
	}


	public void setNull_CostCenter() {
		costCenter = null;
	}


	public String getCostUnit() {
		if ( getNull_CostUnit() ) {
			return DEFAULT_CostUnit;
		}
		else {
			return costUnit.stringValue();
		}
	}


	public void setCostUnit( String value ) {
		costUnit = new SnapshotValue( value );
	}


	public boolean getNull_CostUnit() {
		return costUnit == null || costUnit.isNull();
	}


	public void setNull_CostUnit() {
		costUnit = null;
	}


	public String getOrderNumber() {
		if ( getNull_OrderNumber() ) {
			return DEFAULT_OrderNumber;
		}
		else {
			return orderNumber.stringValue();
		}
	}


	public void setOrderNumber( String value ) {
		orderNumber = new SnapshotValue( value );
	}


	public boolean getNull_OrderNumber() {
		return orderNumber == null || orderNumber.isNull();
	}


	public void setNull_OrderNumber() {
		orderNumber = null;
	}


	public Collection getInvoiceRecipients() {
		if ( getNull_InvoiceRecipients() ) {
			return DEFAULT_InvoiceRecipients;
		}
		else {
			return invoiceRecipients.collectionValue();
		}
	}


	public void setInvoiceRecipients( Collection value ) {
		invoiceRecipients = new SnapshotValue( value );
	}


	public boolean getNull_InvoiceRecipients() {
		return invoiceRecipients == null || invoiceRecipients.isNull();
	}


	public void setNull_InvoiceRecipients() {
		invoiceRecipients = null;
	}


	public double getProbability() {
		if ( getNull_Probability() ) {
			return 0;
		}
		else {
			// setProbability() accepts any double and this returns it unchanged. No clamping to a
			// percentage or fraction range happens in this class.
			return probability.doubleValue();
		}
	}


	public void setProbability( double value ) {
		probability = new SnapshotValue( value );
	}


	public boolean getNull_Probability() {
		return probability == null || probability.isNull();
	}


	public void setNull_Probability() {
		probability = null;
	}


	public String getCategory() {
		if ( getNull_Category() ) {
			return DEFAULT_Category;
		}
		else {
			return category.stringValue();
		}
	}


	public void setCategory( String value ) {
		category = new SnapshotValue( value );
	}


	public boolean getNull_Category() {
		return category == null || category.isNull();
	}


	public void setNull_Category() {
		category = null;
	}


	public String getCategory2() {
		if ( getNull_Category2() ) {
			return DEFAULT_Category2;
		}
		else {
			return category2.stringValue();
		}
	}


	public void setCategory2( String value ) {
		category2 = new SnapshotValue( value );
	}


	public boolean getNull_Category2() {
		return category2 == null || category2.isNull();
	}


	public void setNull_Category2() {
		category2 = null;
	}


	public String getCategory3() {
		if ( getNull_Category3() ) {
			return DEFAULT_Category3;
		}
		else {
			return category3.stringValue();
		}
	}


	public void setCategory3( String value ) {
		category3 = new SnapshotValue( value );
	}


	public boolean getNull_Category3() {
		return category3 == null || category3.isNull();
	}


	public void setNull_Category3() {
		category3 = null;
	}


	public String getCategory4() {
		if ( getNull_Category4() ) {
			return DEFAULT_Category4;
		}
		else {
			return category4.stringValue();
		}
	}


	public void setCategory4( String value ) {
		category4 = new SnapshotValue( value );
	}


	public boolean getNull_Category4() {
		return category4 == null || category4.isNull();
	}


	public void setNull_Category4() {
		category4 = null;
	}


	public String getCategory5() {
		if ( getNull_Category5() ) {
			return DEFAULT_Category5;
		}
		else {
			return category5.stringValue();
		}
	}


	public void setCategory5( String value ) {
		category5 = new SnapshotValue( value );
	}


	public boolean getNull_Category5() {
		return category5 == null || category5.isNull();
	}


	public void setNull_Category5() {
		category5 = null;
	}


	public Entity getTopProject() throws DataNotFoundException {
		if ( getNull_TopProject() ) {
			return DEFAULT_TopProject;
		}
		else {
			return topProject.entityValue();
		}
	}


	public void setTopProject( Entity value ) {
		topProject = new SnapshotValue( value );
	}


	public boolean getNull_TopProject() {
		return topProject == null || topProject.isNull();
	}


	public void setNull_TopProject() {
		topProject = null;
	}


	public double getBilledTime() {
		if ( getNull_BilledTime() ) {
			return 0;
		}
		else {
			return billedTime.doubleValue();
		}
	}


	public void setBilledTime( double value ) {
		billedTime = new SnapshotValue( value );
	}


	public boolean getNull_BilledTime() {
		return billedTime == null || billedTime.isNull();
	}


	public void setNull_BilledTime() {
		billedTime = null;
	}


	public double getTimeToCompletion() {
		if ( getNull_TimeToCompletion() ) {
			return 0;
		}
		else {
			// Not derived from projectTimePlanning, actualTime or billedTime; it is only the
			// number last set or copied.
			return timeToCompletion.doubleValue();
		}
	}


	public void setTimeToCompletion( double value ) {
		timeToCompletion = new SnapshotValue( value );
	}


	public boolean getNull_TimeToCompletion() {
		return timeToCompletion == null || timeToCompletion.isNull();
	}


	public void setNull_TimeToCompletion() {
		timeToCompletion = null;
	}


	public Collection getLink() {
		if ( getNull_Link() ) {
			return DEFAULT_Link;
		}
		else {
			// link holds a Collection, not a single String, so the result is either DEFAULT_Link
			// or the stored collection.
			return link.collectionValue();
		}
	}


	public void setLink( Collection value ) {
		link = new SnapshotValue( value );
	}


	public boolean getNull_Link() {
		return link == null || link.isNull();
	}


	public void setNull_Link() {
		link = null;
	}


	public String getNote() {
		if ( getNull_Note() ) {
			return DEFAULT_Note;
		}
		else {
			return note.stringValue();
		}
	}


	public void setNote( String value ) {
		note = new SnapshotValue( value );
	}


	public boolean getNull_Note() {
		return note == null || note.isNull();
	}


	public void setNull_Note() {
		note = null;
	}


	public boolean getFixed() {
		if ( getNull_Fixed() ) {
			return false;
		}
		else {
			return fixed.booleanValue();
		}
	}


	public void setFixed( boolean value ) {
		fixed = new SnapshotValue( value );
	}


	public boolean getNull_Fixed() {
		return fixed == null || fixed.isNull();
	}


	public void setNull_Fixed() {
		fixed = null;
	}


	public String getMSProjectId() {
		if ( getNull_MSProjectId() ) {
			return DEFAULT_MSProjectId;
		}
		else {
			return mSProjectId.stringValue();
		}
	}


	public void setMSProjectId( String value ) {
		mSProjectId = new SnapshotValue( value );
	}


	public boolean getNull_MSProjectId() {
		return mSProjectId == null || mSProjectId.isNull();
	}


	public void setNull_MSProjectId() {
		mSProjectId = null;
	}


	public double getMSProjectDuration() {
		if ( getNull_MSProjectDuration() ) {
			return 0;
		}
		else {
			// A double, unlike mSProjectId, which is text. An unset duration reads as 0.
			return mSProjectDuration.doubleValue();
		}
	}


	public void setMSProjectDuration( double value ) {
		mSProjectDuration = new SnapshotValue( value );
	}


	public boolean getNull_MSProjectDuration() {
		return mSProjectDuration == null || mSProjectDuration.isNull();
	}


	public void setNull_MSProjectDuration() {
		mSProjectDuration = null;
	}


	public String getSortIndex() {
		if ( getNull_SortIndex() ) {
			return DEFAULT_SortIndex;
		}
		else {
			return sortIndex.stringValue();
		}
	}


	public void setSortIndex( String value ) {
		sortIndex = new SnapshotValue( value );
	}


	public boolean getNull_SortIndex() {
		return sortIndex == null || sortIndex.isNull();
	}


	public void setNull_SortIndex() {
		sortIndex = null;
	}


	public boolean getPreventProjectPlanning() {
		if ( getNull_PreventProjectPlanning() ) {
			return false;
		}
		else {
			// The flag is only stored and returned. No setter in this class, such as
			// setProjectBeginDatePlanning(), checks it before changing planning fields.
			return preventProjectPlanning.booleanValue();
		}
	}


	public void setPreventProjectPlanning( boolean value ) {
		preventProjectPlanning = new SnapshotValue( value );
	}


	public boolean getNull_PreventProjectPlanning() {
		return preventProjectPlanning == null || preventProjectPlanning.isNull();
	}


	public void setNull_PreventProjectPlanning() {
		preventProjectPlanning = null;
	}


	public boolean getFlatProjectAccess() {
		if ( getNull_FlatProjectAccess() ) {
			return false;
		}
		else {
			// Only stored and returned. getReadAllowed() returns true whatever this flag holds.
			return flatProjectAccess.booleanValue();
		}
	}


	public void setFlatProjectAccess( boolean value ) {
		flatProjectAccess = new SnapshotValue( value );
	}


	public boolean getNull_FlatProjectAccess() {
		return flatProjectAccess == null || flatProjectAccess.isNull();
	}


	public void setNull_FlatProjectAccess() {
		flatProjectAccess = null;
	}


	@Override
	public String getId() {
		// The id and the project field are one value. setId() overwrites project, and setProject()
		// changes the id. With project unset or cleared, the id is DEFAULT_Project.
		return getProject();
	}


	@Override
	public void setId( final String value ) {
		// Example: setId("P-1") stores a new SnapshotValue in project, so getProject() and getId()
		// both return "P-1" and has("project") is true.
		setProject( value );
	}


	@Override
	public boolean has( final String field ) {
		// Field names are matched exactly and case-sensitively against the member names, for
		// example "mSProjectId". Any other name yields false. The result depends only on whether
		// the member reference is null, not on SnapshotValue.isNull(). field must not be null, or
		// equals() throws NullPointerException.
		if ( field.equals( "project" ) ) {
			// Example: after setProject(null) this is true; after setNull_Project() it is false.
			return project != null;
		}
		else if ( field.equals( "number" ) ) {
			return number != null;
		}
		else if ( field.equals( "description" ) ) {
			return description != null;
		}
		else if ( field.equals( "parentProject" ) ) {
			return parentProject != null;
		}
		else if ( field.equals( "subprojects" ) ) {
			return subprojects != null;
		}
		else if ( field.equals( "external" ) ) {
			// After setExternal(false), this is true even though getExternal() returns false, the
			// same as for an unset flag.
			return external != null;
		}
		else if ( field.equals( "customer" ) ) {
			// False after the copy constructor when the original's getCustomer() threw
			// DataNotFoundException.
			return customer != null;
		}
		else if ( field.equals( "contact" ) ) {
			return contact != null;
		}
		else if ( field.equals( "projectManagers" ) ) {
			return projectManagers != null;
		}
		else if ( field.equals( "projectTeam" ) ) {
			return projectTeam != null;
		}
		else if ( field.equals( "responsible" ) ) {
			return responsible != null;
		}
		else if ( field.equals( "projectBeginDatePlanning" ) ) {
			return projectBeginDatePlanning != null;
		}
		else if ( field.equals( "projectEndDatePlanning" ) ) {
			return projectEndDatePlanning != null;
		}
		else if ( field.equals( "projectTimePlanning" ) ) {
			return projectTimePlanning != null;
		}
		else if ( field.equals( "actualTime" ) ) {
			return actualTime != null;
		}
		else if ( field.equals( "active" ) ) {
			return active != null;
		}
		else if ( field.equals( "lastActivityChange" ) ) {
			return lastActivityChange != null;
		}
		else if ( field.equals( "unit" ) ) {
			return unit != null;
		}
		else if ( field.equals( "priority" ) ) {
			return priority != null;
		}
		else if ( field.equals( "processes" ) ) {
			return processes != null;
		}
		else if ( field.equals( "jobs" ) ) {
			return jobs != null;
		}
		else if ( field.equals( "resources" ) ) {
			return resources != null;
		}
		else if ( field.equals( "milestones" ) ) {
			return milestones != null;
		}
		else if ( field.equals( "states" ) ) {
			return states != null;
		}
		else if ( field.equals( "currency" ) ) {
			return currency != null;
		}
		else if ( field.equals( "rate" ) ) {
			return rate != null;
		}
		else if ( field.equals( "hourlyPrice" ) ) {
			return hourlyPrice != null;
		}
		else if ( field.equals( "tradeDiscount" ) ) {
			return tradeDiscount != null;
		}
		else if ( field.equals( "budgets" ) ) {
			return budgets != null;
		}
		else if ( field.equals( "typeCommision" ) ) {
			return typeCommision != null;
		}
		else if ( field.equals( "budget" ) ) {
			return budget != null;
		}
		else if ( field.equals( "fixPriceShare" ) ) {
			return fixPriceShare != null;
		}
		else if ( field.equals( "projectBudget" ) ) {
			return projectBudget != null;
		}
		else if ( field.equals( "projectWorkCost" ) ) {
			return projectWorkCost != null;
		}
		else if ( field.equals( "projectMiscCost" ) ) {
			return projectMiscCost != null;
		}
		else if ( field.equals( "projectCostPlanning" ) ) {
			return projectCostPlanning != null;
		}
		else if ( field.equals( "currentOfferAmountNetto" ) ) {
			return currentOfferAmountNetto != null;
		}
		else if ( field.equals( "currentOfferAmountBrutto" ) ) {
			return currentOfferAmountBrutto != null;
		}
		else if ( field.equals( "currentInvoiceAmountNetto" ) ) {
			return currentInvoiceAmountNetto != null;
		}
		else if ( field.equals( "currentInvoiceAmountBrutto" ) ) {
			return currentInvoiceAmountBrutto != null;
		}
		else if ( field.equals( "actualCost" ) ) {
			return actualCost != null;
		}
		else if ( field.equals( "diffPlanActual" ) ) {
			return diffPlanActual != null;
		}
		else if ( field.equals( "costCenter" ) ) {
			return costCenter != null;
		}
		else if ( field.equals( "costUnit" ) ) {
			return costUnit != null;
		}
		else if ( field.equals( "orderNumber" ) ) {
			return orderNumber != null;
		}
		else if ( field.equals( "invoiceRecipients" ) ) {
			return invoiceRecipients != null;
		}
		else if ( field.equals( "probability" ) ) {
			return probability != null;
		}
		else if ( field.equals( "category" ) ) {
			return category != null;
		}
		else if ( field.equals( "category2" ) ) {
			return category2 != null;
		}
		else if ( field.equals( "category3" ) ) {
			return category3 != null;
		}
		else if ( field.equals( "category4" ) ) {
			return category4 != null;
		}
		else if ( field.equals( "category5" ) ) {
			return category5 != null;
		}
		else if ( field.equals( "topProject" ) ) {
			return topProject != null;
		}
		else if ( field.equals( "billedTime" ) ) {
			return billedTime != null;
		}
		else if ( field.equals( "timeToCompletion" ) ) {
			return timeToCompletion != null;
		}
		else if ( field.equals( "link" ) ) {
			return link != null;
		}
		else if ( field.equals( "note" ) ) {
			return note != null;
		}
		else if ( field.equals( "fixed" ) ) {
			return fixed != null;
		}
		else if ( field.equals( "mSProjectId" ) ) {
			// Only the exact key "mSProjectId" reaches this branch. has("MSProjectId") falls
			// through to the final else and returns false.
			return mSProjectId != null;
		}
		else if ( field.equals( "mSProjectDuration" ) ) {
			return mSProjectDuration != null;
		}
		else if ( field.equals( "sortIndex" ) ) {
			return sortIndex != null;
		}
		else if ( field.equals( "preventProjectPlanning" ) ) {
			return preventProjectPlanning != null;
		}
		else if ( field.equals( "flatProjectAccess" ) ) {
			return flatProjectAccess != null;
		}
		else {
			// Names matching no branch end here, for example "id" or "Project". has("id") is false
			// even though getId() always returns a value.
			return false;
		}
	}


	/**
	 * Callers get null here and from getRealm(). Code that handles snapshots alongside persistent
	 * entities has to check for it.
	 */
	public EntityType getEntityType() {
		// Snapshots don't have all those information entities have
		return null;
	}


	/**
	 * Returns null for the same reason as getEntityType(). Nothing in this class stores a realm.
	 */
	public EntityRealm getRealm() {
		// Snapshots don't have all those information entities have
		return null;
	}


	/**
	 * A snapshot carries no validity result, so null is returned rather than an empty
	 * DocumentValidity.
	 */
	public DocumentValidity checkValid() {
		// Since save() does nothing, there is no write for a validity check to guard.
		return null;
	}


	/**
	 * Values set on a snapshot live only in this object. save(), save(UpdateHints) and remove()
	 * never reach the datastore and never throw.
	 */
	public void save() throws ApplicationException, DatastoreException {
		// Snapshot changes are not saved
	}


	/**
	 * updateHints is ignored, and the call behaves exactly like save(): nothing is written.
	 */
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
		// Snapshot changes are not saved
	}


	/**
	 * Returns normally without doing anything, so a caller cannot tell from this call that nothing
	 * was removed. getRemoveAllowed() is the check to use.
	 */
	public void remove() throws ApplicationException, DatastoreException {
		// Snapshots are not removed
	}


	/**
	 * false matches remove() doing nothing. getUpdateAllowed() still returns true.
	 */
	public boolean getRemoveAllowed() {
		// Snapshots can never be removed
		return false;
	}


	/**
	 * Setters may be used freely, but see save(): nothing set here is persisted.
	 */
	public boolean getUpdateAllowed() {
		// Updates are allowed, although save() does nothing
		return true;
	}


	/**
	 * Get a caption for this snapshot
	 *
	 * @param includeType ignored
	 * @return always null
	 */
	@Override
	public String getCaption( final boolean includeType ) {
		// Null for every includeType. A caller that needs display text must handle null or read
		// getters such as getNumber() or getDescription().
		return null;
	}


	/**
	 * Nothing is re-read. Values set since construction stay, and the original project is not
	 * consulted again, so the snapshot keeps the state it had when it was copied, plus any later
	 * setter calls.
	 */
	@Override
	public void reload() throws DatastoreException {
		// No-op
	}


	/**
	 * This overloads equals with an Entity parameter and does not override equals(Object). Only a
	 * call whose static argument type is Entity gets false; equals(Object) keeps whatever the
	 * superclass defines.
	 */
	public boolean equals( Entity entity ) {
		// A snapshot is never equal to an entity
		return false;
	}


	/**
	 * Stays false however the snapshot was built, including through the copy constructor from a
	 * project that is itself persistent.
	 */
	public boolean isPersistent() {
		// No, this is not a persistent object
		return false;
	}


	@Override
	public boolean getReadAllowed() {
		// Reads are always allowed. A snapshot carries no access rights, and
		// getIndividualAccessRights() returns null.
		return true;
	}


	/**
	 * application is ignored and null is returned, so a caller asking for a view of a snapshot
	 * must handle null.
	 */
	@Override
	public View createView( final Application application ) {
		// A snapshot can not have a view
		return null;
	}


	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		// We don't have access rights
		return null;
	}


	/**
	 * The argument is dropped. getIndividualAccessRights() still returns null and
	 * rightsHaveChanged() still returns false after this call.
	 */
	@Override
	public void setIndividualAccessRights( final IndividualAccessRights individualAccessRights ) {
		// No access rights, no adjustments here
	}


	@Override
	public boolean rightsHaveChanged() {
		// No access rights, no changes here
		return false;
	}
}
