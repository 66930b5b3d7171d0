/*
 * Exposes a budget record as typed properties over the NamedDataSupport store held in the
 * inherited data field. Each of the thirteen fields has a getter, a setter, a null test and a null
 * setter, and each passes a fixed string key such as "Amount" straight to data, so changing a key
 * here changes which stored field is read or written. The four constructors differ only in where
 * that store comes from. getId and setId reuse the "Budget" field as the identifier.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Budget;
import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Item;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Date;

public class BudgetImpl extends AbstractEntityImpl implements Budget {

    /**
     * Uses the given store directly; the last super argument is "Budget", the same key that getId
     * and setId route through.
     */
    public BudgetImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.BUDGET, data, "Budget" );
    }

    /**
     * realm must be an AbstractEntityRealm, otherwise the cast throws ClassCastException while the
     * super arguments are evaluated, before the superclass constructor runs.
     */
    public BudgetImpl( EntityRealm realm, Document document ) {

        super(
                realm,
                PMKernelEntityRealmType.BUDGET,
                new DocumentNamedDataSupport(
                        (AbstractEntityRealm)realm,
                        document ),
                "Budget" );

    }

    /**
     * Starts from an empty SimpleNamedDataSupport, so every field begins unset.
     */
    public BudgetImpl( EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.BUDGET, new SimpleNamedDataSupport(), "Budget" );
    }

    /**
     * Takes its store from the other entity's getData(), so the new instance reads and writes
     * whatever that store holds, now under the BUDGET type.
     */
    public BudgetImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        super( realm, PMKernelEntityRealmType.BUDGET, entity.getData(), "Budget" );
    }


	/**
	 * Identifier field: getId and setId below delegate here, so setBudget also changes the id.
	 */
	public String getBudget() {
		return data.stringValue( "Budget" );
	}

	public void setBudget( String value ) {
		data.setValue( "Budget", value );
	}

	public boolean getNull_Budget() {
		return data.getNull( "Budget" );
	}

	public void setNull_Budget() {
		data.setNull( "Budget" );
	}

	/**
	 * Number and Description are plain strings with no format or length check on this side.
	 */
	public String getNumber() {
		return data.stringValue( "Number" );
	}

	public void setNumber( String value ) {
		data.setValue( "Number", value );
	}

	public boolean getNull_Number() {
		return data.getNull( "Number" );
	}

	public void setNull_Number() {
		data.setNull( "Number" );
	}

	public String getDescription() {
		return data.stringValue( "Description" );
	}

	public void setDescription( String value ) {
		data.setValue( "Description", value );
	}

	public boolean getNull_Description() {
		return data.getNull( "Description" );
	}

	public void setNull_Description() {
		data.setNull( "Description" );
	}

	/**
	 * The stored reference is resolved by data.entityValue, which may throw DataNotFoundException;
	 * the cast throws ClassCastException if the resolved entity is not an Employee.
	 */
	public Employee getEmployee() throws DataNotFoundException {
		return (Employee)data.entityValue( "Employee" );
	}

	public void setEmployee( Employee value ) {
		data.setValue( "Employee" , value );
	}

	public boolean getNull_Employee() {
		return data.getNull( "Employee" );
	}

	public void setNull_Employee() {
		data.setNull( "Employee" );
	}

	/**
	 * Resolved the same way as getEmployee; the cast requires a Cost, as getProject and getItem
	 * below require their own types.
	 */
	public Cost getCost() throws DataNotFoundException {
		return (Cost)data.entityValue( "Cost" );
	}

	public void setCost( Cost value ) {
		data.setValue( "Cost" , value );
	}

	public boolean getNull_Cost() {
		return data.getNull( "Cost" );
	}

	public void setNull_Cost() {
		data.setNull( "Cost" );
	}

	public Project getProject() throws DataNotFoundException {
		return (Project)data.entityValue( "Project" );
	}

	public void setProject( Project value ) {
		data.setValue( "Project" , value );
	}

	public boolean getNull_Project() {
		return data.getNull( "Project" );
	}

	public void setNull_Project() {
		data.setNull( "Project" );
	}

	/**
	 * DateBegin and DateEnd are stored independently, with no check here that the begin date comes
	 * before the end date.
	 */
	public Date getDateBegin() {
		return data.dateValue( "DateBegin" );
	}

	public void setDateBegin( Date value ) {
		data.setValue( "DateBegin", value );
	}

	public boolean getNull_DateBegin() {
		return data.getNull( "DateBegin" );
	}

	public void setNull_DateBegin() {
		data.setNull( "DateBegin" );
	}

	public Date getDateEnd() {
		return data.dateValue( "DateEnd" );
	}

	public void setDateEnd( Date value ) {
		data.setValue( "DateEnd", value );
	}

	public boolean getNull_DateEnd() {
		return data.getNull( "DateEnd" );
	}

	public void setNull_DateEnd() {
		data.setNull( "DateEnd" );
	}

	/**
	 * A primitive double cannot carry null, so callers need getNull_Amount to tell an unset amount
	 * from a stored number.
	 */
	public double getAmount() {
		return data.doubleValue( "Amount" );
	}

	public void setAmount( double value ) {
		data.setValue( "Amount", value );
	}

	public boolean getNull_Amount() {
		return data.getNull( "Amount" );
	}

	public void setNull_Amount() {
		data.setNull( "Amount" );
	}

	public Item getItem() throws DataNotFoundException {
		return (Item)data.entityValue( "Item" );
	}

	public void setItem( Item value ) {
		data.setValue( "Item" , value );
	}

	public boolean getNull_Item() {
		return data.getNull( "Item" );
	}

	public void setNull_Item() {
		data.setNull( "Item" );
	}

	/**
	 * BudgetIntern and BudgetExtern are separate double fields; nothing here sums them or relates
	 * them to Amount.
	 */
	public double getBudgetIntern() {
		return data.doubleValue( "BudgetIntern" );
	}

	public void setBudgetIntern( double value ) {
		data.setValue( "BudgetIntern", value );
	}

	public boolean getNull_BudgetIntern() {
		return data.getNull( "BudgetIntern" );
	}

	public void setNull_BudgetIntern() {
		data.setNull( "BudgetIntern" );
	}

	public double getBudgetExtern() {
		return data.doubleValue( "BudgetExtern" );
	}

	public void setBudgetExtern( double value ) {
		data.setValue( "BudgetExtern", value );
	}

	public boolean getNull_BudgetExtern() {
		return data.getNull( "BudgetExtern" );
	}

	public void setNull_BudgetExtern() {
		data.setNull( "BudgetExtern" );
	}

	public String getNote() {
		return data.stringValue( "Note" );
	}

	public void setNote( String value ) {
		data.setValue( "Note", value );
	}

	public boolean getNull_Note() {
		return data.getNull( "Note" );
	}

	public void setNull_Note() {
		data.setNull( "Note" );
	}


    /**
     * The identifier is the "Budget" field itself, so getId and getBudget always return the same
     * value.
     */
    public String getId() {
        return getBudget();
    }

    public void setId( String value ) {
        setBudget( value );
    }

}
