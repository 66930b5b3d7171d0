/*
 * Holds an in-memory copy of a budget's values behind the same Budget interface as the stored
 * entity. Each field lives in its own SnapshotValue reference, where a null reference means unset;
 * when getNull_ reports null, the getters return the matching DEFAULT_ constant, or 0.0 for
 * doubles. The copy constructor fills the fields from another Budget, and has() tells which fields
 * were set. The remaining Entity methods answer with fixed values: no realm or type, not
 * persistent, save, remove and reload do nothing, reads and updates are allowed and removal is
 * not.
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

import de.norvovex.pmkernel2.entities.Budget;
import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Item;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Date;

public class BudgetSnapshot extends AbstractSnapshotEntity implements Budget {

	/**
	 * Each field stays null until its setter runs and goes back to null through setNull_; has()
	 * reads exactly this state.
	 */
	private SnapshotValue budget;
	private SnapshotValue number;
	private SnapshotValue description;
	private SnapshotValue employee;
	private SnapshotValue cost;
	private SnapshotValue project;
	private SnapshotValue dateBegin;
	private SnapshotValue dateEnd;
	private SnapshotValue amount;
	private SnapshotValue item;
	private SnapshotValue budgetIntern;
	private SnapshotValue budgetExtern;
	private SnapshotValue note;

	/**
	 * Leaves every field unset, so each getter returns its default until a setter is called.
	 */
	public BudgetSnapshot() {
	}

	/**
	 * Copies each value through the original's getters; a double field always gets a wrapped
	 * number, so has() is true for it afterwards even when the original's field was null.
	 */
	public BudgetSnapshot( Budget original ) {
		setBudget( original.getBudget() );
		setNumber( original.getNumber() );
		setDescription( original.getDescription() );
		// If resolving the referenced entity throws DataNotFoundException, the exception is
		// swallowed and the field stays unset, so the snapshot is still built from the remaining
		// values.
		try { setEmployee( original.getEmployee() ); } catch ( DataNotFoundException ex ) {}
		try { setCost( original.getCost() ); } catch ( DataNotFoundException ex ) {}
		try { setProject( original.getProject() ); } catch ( DataNotFoundException ex ) {}
		setDateBegin( original.getDateBegin() );
		setDateEnd( original.getDateEnd() );
		setAmount( original.getAmount() );
		try { setItem( original.getItem() ); } catch ( DataNotFoundException ex ) {}
		setBudgetIntern( original.getBudgetIntern() );
		setBudgetExtern( original.getBudgetExtern() );
		setNote( original.getNote() );
	}


	/**
	 * getNull_Budget runs first, so budget.stringValue() is only called on a non-null reference.
	 */
	public String getBudget() {
		if ( getNull_Budget() )
			return DEFAULT_Budget;
		else
			return budget.stringValue();
	}

	/**
	 * Always wraps the argument, even a null one, so has("budget") becomes true; whether
	 * getNull_Budget then reports null depends on SnapshotValue.isNull().
	 */
	public void setBudget( String value ) {
		budget = new SnapshotValue( value );
	}

	/**
	 * True both when the field was never set and when the wrapped value reports itself null.
	 */
	public boolean getNull_Budget() {
		return budget == null || budget.isNull();
	}

	/**
	 * Drops the reference instead of storing a null value, so has("budget") also turns false.
	 */
	public void setNull_Budget() {
		budget = null;
	}

	public String getNumber() {
		if ( getNull_Number() )
			return DEFAULT_Number;
		else
			return number.stringValue();
	}

	public void setNumber( String value ) {
		number = new SnapshotValue( value );
	}

	public boolean getNull_Number() {
		return number == null || number.isNull();
	}

	public void setNull_Number() {
		number = null;
	}

	public String getDescription() {
		if ( getNull_Description() )
			return DEFAULT_Description;
		else
			return description.stringValue();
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

	/**
	 * An unset employee falls back to DEFAULT_Employee; otherwise the stored value is cast, which
	 * throws ClassCastException if it holds another entity type.
	 */
	public Employee getEmployee() throws DataNotFoundException {
		if ( getNull_Employee() )
			return DEFAULT_Employee;
		else
			return (Employee)employee.entityValue();
	}

	public void setEmployee( Employee value ) {
		employee = new SnapshotValue( value );
	}

	public boolean getNull_Employee() {
		return employee == null || employee.isNull();
	}

	public void setNull_Employee() {
		employee = null;
	}

	public Cost getCost() throws DataNotFoundException {
		if ( getNull_Cost() )
			return DEFAULT_Cost;
		else
			return (Cost)cost.entityValue();
	}

	public void setCost( Cost value ) {
		cost = new SnapshotValue( value );
	}

	public boolean getNull_Cost() {
		return cost == null || cost.isNull();
	}

	public void setNull_Cost() {
		cost = null;
	}

	public Project getProject() throws DataNotFoundException {
		if ( getNull_Project() )
			return DEFAULT_Project;
		else
			return (Project)project.entityValue();
	}

	public void setProject( Project value ) {
		project = new SnapshotValue( value );
	}

	public boolean getNull_Project() {
		return project == null || project.isNull();
	}

	public void setNull_Project() {
		project = null;
	}

	public Date getDateBegin() {
		if ( getNull_DateBegin() )
			return DEFAULT_DateBegin;
		else
			return dateBegin.dateValue();
	}

	public void setDateBegin( Date value ) {
		dateBegin = new SnapshotValue( value );
	}

	public boolean getNull_DateBegin() {
		return dateBegin == null || dateBegin.isNull();
	}

	public void setNull_DateBegin() {
		dateBegin = null;
	}

	public Date getDateEnd() {
		if ( getNull_DateEnd() )
			return DEFAULT_DateEnd;
		else
			return dateEnd.dateValue();
	}

	public void setDateEnd( Date value ) {
		dateEnd = new SnapshotValue( value );
	}

	public boolean getNull_DateEnd() {
		return dateEnd == null || dateEnd.isNull();
	}

	public void setNull_DateEnd() {
		dateEnd = null;
	}

	/**
	 * Falls back to the literal 0.0, not a DEFAULT_ constant, so a stored 0.0 and an unset amount
	 * differ only in getNull_Amount and has("amount").
	 */
	public double getAmount() {
		if ( getNull_Amount() )
			return 0.0;
		else
			return amount.doubleValue();
	}

	public void setAmount( double value ) {
		amount = new SnapshotValue( value );
	}

	public boolean getNull_Amount() {
		return amount == null || amount.isNull();
	}

	public void setNull_Amount() {
		amount = null;
	}

	public Item getItem() throws DataNotFoundException {
		if ( getNull_Item() )
			return DEFAULT_Item;
		else
			return (Item)item.entityValue();
	}

	public void setItem( Item value ) {
		item = new SnapshotValue( value );
	}

	public boolean getNull_Item() {
		return item == null || item.isNull();
	}

	public void setNull_Item() {
		item = null;
	}

	/**
	 * Same 0.0 fallback as getAmount; getBudgetExtern below works the same way.
	 */
	public double getBudgetIntern() {
		if ( getNull_BudgetIntern() )
			return 0.0;
		else
			return budgetIntern.doubleValue();
	}

	public void setBudgetIntern( double value ) {
		budgetIntern = new SnapshotValue( value );
	}

	public boolean getNull_BudgetIntern() {
		return budgetIntern == null || budgetIntern.isNull();
	}

	public void setNull_BudgetIntern() {
		budgetIntern = null;
	}

	public double getBudgetExtern() {
		if ( getNull_BudgetExtern() )
			return 0.0;
		else
			return budgetExtern.doubleValue();
	}

	public void setBudgetExtern( double value ) {
		budgetExtern = new SnapshotValue( value );
	}

	public boolean getNull_BudgetExtern() {
		return budgetExtern == null || budgetExtern.isNull();
	}

	public void setNull_BudgetExtern() {
		budgetExtern = null;
	}

	public String getNote() {
		if ( getNull_Note() )
			return DEFAULT_Note;
		else
			return note.stringValue();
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


    /**
     * The snapshot's id is its budget value, so setId and setBudget replace the same
     * SnapshotValue.
     */
    public String getId() {
        return getBudget();
    }

    public void setId( String value ) {
        setBudget( value );
    }



	/**
	 * Keys are the lower-camel field names, matched case-sensitively: "dateBegin", not
	 * "DateBegin". Any other name returns false, and a null name throws NullPointerException. The
	 * result is true exactly when the backing field is not a null reference, meaning it was set
	 * and not cleared by setNull_.
	 */
	public boolean has( String field ) {

		if ( field.equals( "budget" ) ) return budget != null;
		if ( field.equals( "number" ) ) return number != null;
		if ( field.equals( "description" ) ) return description != null;
		if ( field.equals( "employee" ) ) return employee != null;
		if ( field.equals( "cost" ) ) return cost != null;
		if ( field.equals( "project" ) ) return project != null;
		if ( field.equals( "dateBegin" ) ) return dateBegin != null;
		if ( field.equals( "dateEnd" ) ) return dateEnd != null;
		if ( field.equals( "amount" ) ) return amount != null;
		if ( field.equals( "item" ) ) return item != null;
		if ( field.equals( "budgetIntern" ) ) return budgetIntern != null;
		if ( field.equals( "budgetExtern" ) ) return budgetExtern != null;
		if ( field.equals( "note" ) ) return note != null;

		return false;
	}

	/**
	 * Returns null, as getRealm does below, so code that reads the type or realm gets null from a
	 * snapshot.
	 */
	public EntityType getEntityType() {
		return null;
	}

	public EntityRealm getRealm() {
		return null;
	}

	public DocumentValidity checkValid() {
		return null;
	}

	/**
	 * Both save overloads and remove are empty, so changes made to a snapshot never reach a
	 * datastore and neither declared exception is thrown.
	 */
	public void save() throws ApplicationException, DatastoreException {
	}

	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
	}

	public void remove() throws ApplicationException, DatastoreException {
	}

	/**
	 * Removal is refused while getUpdateAllowed and getReadAllowed report true, so the copy can be
	 * read and edited but not deleted.
	 */
	public boolean getRemoveAllowed() {
		return false;
	}

	public boolean getUpdateAllowed() {
		return true;
	}

	public String getCaption( boolean includeType ) {
		return null;
	}

	public void reload() throws DatastoreException {
	}

	/**
	 * This overload takes an Entity, not Object, so it does not override Object.equals; it returns
	 * false for every argument.
	 */
	public boolean equals( Entity entity ) {
		return false;
	}

	/**
	 * Reports not persistent, in line with save, remove and reload doing nothing.
	 */
	public boolean isPersistent() {
		return false;
	}

	public boolean getReadAllowed() {
		return true;
	}

	public View createView( Application application ) {
		return null;
	}

	/**
	 * Access rights are not kept: this getter returns null, the setter below discards its argument
	 * and rightsHaveChanged reports false.
	 */
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}

	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
	}

	public boolean rightsHaveChanged() {
		return false;
	}
}
