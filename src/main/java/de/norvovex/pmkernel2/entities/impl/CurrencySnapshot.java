/*
 * Keeps an in-memory copy of a Currency's six fields in SnapshotValue wrappers and serves the
 * Currency interface from them, with no store behind it. The copy constructor reads each field
 * from a live Currency once. Afterwards a getter returns the stored value, or, when the field is
 * unset or its wrapper reports isNull, the interface's DEFAULT_ constant for strings, false for
 * euro and 0 for precision. The lifecycle and metadata methods are inert stubs that return null or
 * false, or do nothing.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Currency;

/**
 * Represents a snapshot of a  Currency
 */
public class CurrencySnapshot extends AbstractSnapshotEntity implements Currency {
	
	/**
	 * Null until setCurrency or setId runs; this field also serves as the id.
	 */
	private SnapshotValue currency;
	
	/**
	 * Description of Currency (e.g. "Dollar")
	 */
	private SnapshotValue description;
	
	/**
	 * Country which the Currency belongs to
	 */
	private SnapshotValue country;
	
	/**
	 * True if currency is Euro
	 */
	private SnapshotValue euro;
	
	/**
	 * Number of digits in the currency
	 */
	private SnapshotValue currencyPrecision;
	
	/**
	 * Abbreviation of the currency to print on forms
	 */
	private SnapshotValue printConstant;
	
		/**
		 * Leaves all six fields null, so every getter starts at its default.
		 */
		public CurrencySnapshot() {
		}
	
	/**
	 * Euro and precision are copied as primitives. If the original holds null there, whatever its
	 * getter returns is stored as a concrete value, and has("euro") or has("currencyPrecision")
	 * becomes true.
	 */
	public CurrencySnapshot( Currency original ) {
		setCurrency( original.getCurrency() );
		setDescription( original.getDescription() );
		setCountry( original.getCountry() );
		setEuro( original.getEuro() );
		setCurrencyPrecision( original.getCurrencyPrecision() );
		setPrintConstant( original.getPrintConstant() );
	}
	
	/**
	 * Returns DEFAULT_Currency when the field is unset or its wrapper reports isNull. The
	 * description, country and printConstant getters follow the same pattern.
	 */
	public String getCurrency() {
		if( getNull_Currency() )
			return DEFAULT_Currency;
		else
			return currency.stringValue();
	}
	
	public void setCurrency( String value ) {
		this.currency = new SnapshotValue(value);
	}
	
	
	/**
	 * True for a never-set field and also for a stored wrapper whose isNull is true.
	 */
	public boolean getNull_Currency() {
		return currency == null || currency.isNull();
	}
	
	public void setNull_Currency() {
		this.currency = null;
	}
	
	public String getDescription() {
		if( getNull_Description() )
			return DEFAULT_Description;
		else
			return description.stringValue();
	}
	
	public void setDescription( String value ) {
		this.description = new SnapshotValue(value);
	}
	
	
	public boolean getNull_Description() {
		return description == null || description.isNull();
	}
	
	public void setNull_Description() {
		this.description = null;
	}
	
	public String getCountry() {
		if( getNull_Country() )
			return DEFAULT_Country;
		else
			return country.stringValue();
	}
	
	public void setCountry( String value ) {
		this.country = new SnapshotValue(value);
	}
	
	
	public boolean getNull_Country() {
		return country == null || country.isNull();
	}
	
	public void setNull_Country() {
		this.country = null;
	}
	
	/**
	 * Returns false when unset, so a stored false cannot be told apart from a missing flag except
	 * through getNull_Euro.
	 */
	public boolean getEuro() {
		if( getNull_Euro() )
			return false;
		else
			return euro.booleanValue();
	}
	
	public void setEuro( boolean value ) {
		this.euro = new SnapshotValue(value);
	}
	
	
	public boolean getNull_Euro() {
		return euro == null || euro.isNull();
	}
	
	public void setNull_Euro() {
		this.euro = null;
	}
	
	/**
	 * Returns 0 when unset: new CurrencySnapshot().getCurrencyPrecision() gives 0, the same as a
	 * stored 0. Only getNull_CurrencyPrecision tells the two apart.
	 */
	public int getCurrencyPrecision() {
		if( getNull_CurrencyPrecision() )
			return 0;
		else
			return currencyPrecision.intValue();
	}
	
	public void setCurrencyPrecision( int value ) {
		this.currencyPrecision = new SnapshotValue(value);
	}
	
	
	public boolean getNull_CurrencyPrecision() {
		return currencyPrecision == null || currencyPrecision.isNull();
	}
	
	public void setNull_CurrencyPrecision() {
		this.currencyPrecision = null;
	}
	
	public String getPrintConstant() {
		if( getNull_PrintConstant() )
			return DEFAULT_PrintConstant;
		else
			return printConstant.stringValue();
	}
	
	public void setPrintConstant( String value ) {
		this.printConstant = new SnapshotValue(value);
	}
	
	
	public boolean getNull_PrintConstant() {
		return printConstant == null || printConstant.isNull();
	}
	
	public void setNull_PrintConstant() {
		this.printConstant = null;
	}
	
	/**
	 * getId and setId read and write the currency field directly.
	 */
	public String getId() {
		return getCurrency();
	}
	
	public void setId( String value ) {
		setCurrency( value );
	}
	
	/**
	 * Matches names case-sensitively against the lower-camel field names. For example,
	 * has("currencyPrecision") checks the field, while the CurrencyFields key "CurrencyPrecision"
	 * gives false, like any unknown name. The result says whether a setter ran since the last
	 * setNull_, not whether the value is null.
	 */
	public boolean has( String field ) {
		if( field.equals("currency") ) {
			return currency != null;
		}
		if( field.equals("description") ) {
			return description != null;
		}
		if( field.equals("country") ) {
			return country != null;
		}
		if( field.equals("euro") ) {
			return euro != null;
		}
		if( field.equals("currencyPrecision") ) {
			return currencyPrecision != null;
		}
		if( field.equals("printConstant") ) {
			return printConstant != null;
		}
		return false;
	}
	
	/**
	 * Returns null, as do getRealm and checkValid, so a snapshot exposes no type, realm or
	 * validity.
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
	 * save, save(hints), remove and reload return at once; nothing is stored, deleted or
	 * refreshed.
	 */
	public void save() throws ApplicationException, DatastoreException {
		return;
	}
	
	public void save( UpdateHints hints ) throws ApplicationException, DatastoreException {
		return;
	}
	
	public void remove() throws ApplicationException, DatastoreException {
		return;
	}
	
	/**
	 * Reports removal as not allowed and update and read as allowed.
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
		return;
	}
	
	/**
	 * Overloads equals with an Entity parameter instead of overriding Object.equals, and returns
	 * false for every argument, including itself.
	 */
	public boolean equals( Entity other ) {
		return false;
	}
	
	public boolean isPersistent() {
		return false;
	}
	
	public boolean getReadAllowed() {
		return true;
	}
	
	public View createView( Application application ) {
		return null;
	}
	
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}
	
	/**
	 * Ignores the rights passed in, so getIndividualAccessRights keeps returning null and
	 * rightsHaveChanged keeps returning false.
	 */
	public void setIndividualAccessRights( IndividualAccessRights rights ) {
		return;
	}
	
	public boolean rightsHaveChanged() {
		return false;
	}
	}
