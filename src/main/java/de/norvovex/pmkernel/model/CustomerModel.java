package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ValueAddedTax;

/**
 * A customer and its relations, each loaded on first access by the subclass.
 */
public abstract class CustomerModel implements Customer, Container {

	private Employee employee;
	private EntityList employees;
	private Currency currency;
	private ValueAddedTax valueAddedTax;
	private EntityList bank;
	private EntityList addresses;
	private EntityList contacts;
	private EntityList marketingActions;
	private EntityAddress entityAddress;

	public Employee getEmployee() {
		// While the field stays null, every call loads again.
		if( employee == null ) {
			loadEmployee();
		}
		return employee;
	}

	public void setEmployee( Employee employee ) {
		this.employee = employee;
	}

	/**
	 * Load the relation 'Employee'.
	 */
	protected abstract void loadEmployee();

	public EntityList getEmployees() {
		// While the field stays null, every call loads again.
		if( employees == null ) {
			loadEmployees();
		}
		return employees;
	}

	public void setEmployees( EntityList employees ) {
		this.employees = employees;
	}

	/**
	 * Load the relation 'Employees'.
	 */
	protected abstract void loadEmployees();

	public Currency getCurrency() {
		// While the field stays null, every call loads again.
		if( currency == null ) {
			loadCurrency();
		}
		return currency;
	}

	public void setCurrency( Currency currency ) {
		this.currency = currency;
	}

	/**
	 * Load the relation 'Currency'.
	 */
	protected abstract void loadCurrency();

	public ValueAddedTax getValueAddedTax() {
		// While the field stays null, every call loads again.
		if( valueAddedTax == null ) {
			loadValueAddedTax();
		}
		return valueAddedTax;
	}

	public void setValueAddedTax( ValueAddedTax valueAddedTax ) {
		this.valueAddedTax = valueAddedTax;
	}

	/**
	 * Load the relation 'ValueAddedTax'.
	 */
	protected abstract void loadValueAddedTax();

	public EntityList getBank() {
		// While the field stays null, every call loads again.
		if( bank == null ) {
			loadBank();
		}
		return bank;
	}

	public void setBank( EntityList bank ) {
		this.bank = bank;
	}

	/**
	 * Load the relation 'Bank'.
	 */
	protected abstract void loadBank();

	public EntityList getAddresses() {
		// While the field stays null, every call loads again.
		if( addresses == null ) {
			loadAddresses();
		}
		return addresses;
	}

	public void setAddresses( EntityList addresses ) {
		this.addresses = addresses;
	}

	/**
	 * Load the relation 'Addresses'.
	 */
	protected abstract void loadAddresses();

	public EntityList getContacts() {
		// While the field stays null, every call loads again.
		if( contacts == null ) {
			loadContacts();
		}
		return contacts;
	}

	public void setContacts( EntityList contacts ) {
		this.contacts = contacts;
	}

	/**
	 * Load the relation 'Contacts'.
	 */
	protected abstract void loadContacts();

	public EntityList getMarketingActions() {
		// While the field stays null, every call loads again.
		if( marketingActions == null ) {
			loadMarketingActions();
		}
		return marketingActions;
	}

	public void setMarketingActions( EntityList marketingActions ) {
		this.marketingActions = marketingActions;
	}

	/**
	 * Load the relation 'MarketingActions'.
	 */
	protected abstract void loadMarketingActions();

	// entity identity ////////////////////////////////////////////////////////

	public EntityType getEntityType() {
		return EntityType.CUSTOMER;
	}

	/**
	 * Created on the first request; later calls return the same instance.
	 */
	public EntityAddress getEntityAddress() {
		if( entityAddress == null ) {
			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}

	public int hashCode() {
		return getEntityAddress().hashCode();
	}

	public boolean equals( Object obj ) {
		return obj instanceof Entity
			&& getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
	}

	public String toString() {
		return getCaption( true );
	}

	// event notification ///////////////////////////////////////////////////////

	public void notifyAdd( EntityList list, int pos, Entity entity ) {
	// processing when other entities are added to this entity
	}

	public void notifyRemove( EntityList list, int pos, Entity entity ) {
	// processing when the entity has been removed from this container
	}

	/**
	 * Performs domain logic validation.
	 */
	public DocumentValidity checkValid() {
	// No domain rules are checked; callers get null rather than a validity object.
	return null;
	}

}
