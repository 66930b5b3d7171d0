/*
 * Implements Currency as a thin view over the NamedDataSupport held in data, reading and writing
 * each field under its FIELD_ key, so all field state lives in that store rather than in this
 * object. The four constructors differ only in where the store comes from: one passed in, one
 * wrapping a Document, a fresh SimpleNamedDataSupport, or the store of another entity. getId and
 * setId go through the Currency field.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
 * Implementation class of  Currency
 */
public class CurrencyImpl extends AbstractEntityImpl implements Currency {
	
		/**
		 * Uses the given store as is. FIELD_CURRENCY is passed to the superclass along with the
		 * CURRENCY type; it is the same key that getId reads.
		 */
		public CurrencyImpl( EntityRealm realm, NamedDataSupport data ) {
			super( realm, PMKernelEntityRealmType.CURRENCY, data, FIELD_CURRENCY );
		}
	
	/**
	 * Wraps the document so that field reads and writes go to it. The realm must be an
	 * AbstractEntityRealm, or the cast throws ClassCastException.
	 */
	public CurrencyImpl( EntityRealm realm, Document document ) {
		super( realm, PMKernelEntityRealmType.CURRENCY, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), FIELD_CURRENCY );
	}
	
	/**
	 * Starts from a new SimpleNamedDataSupport, so no document stands behind this entity.
	 */
	public CurrencyImpl( EntityRealm realm ) {
		super( realm, PMKernelEntityRealmType.CURRENCY, new SimpleNamedDataSupport( ), FIELD_CURRENCY );
	}
	
	/**
	 * Uses the object returned by impl.getData() as its own store. Whether later changes show up
	 * in impl depends on whether that is the same object.
	 */
	public CurrencyImpl( EntityRealm realm, AbstractEntityImpl impl ) {
		super( realm, PMKernelEntityRealmType.CURRENCY, impl.getData(), FIELD_CURRENCY );
	}
	
	/**
	 * Each getter, setter and getNull_/setNull_ pair maps one-to-one to a key. What a getter
	 * returns for a null field is decided by data, not here.
	 */
	public String getCurrency() {
		return data.stringValue( FIELD_CURRENCY );
	}
	
	public void setCurrency( String value ) {
		data.setValue( FIELD_CURRENCY, value );
	}
	
	
	public boolean getNull_Currency() {
		return data.getNull( FIELD_CURRENCY );
	}
	
	public void setNull_Currency() {
		data.setNull( FIELD_CURRENCY );
	}
	
	public String getDescription() {
		return data.stringValue( FIELD_DESCRIPTION );
	}
	
	public void setDescription( String value ) {
		data.setValue( FIELD_DESCRIPTION, value );
	}
	
	
	public boolean getNull_Description() {
		return data.getNull( FIELD_DESCRIPTION );
	}
	
	public void setNull_Description() {
		data.setNull( FIELD_DESCRIPTION );
	}
	
	public String getCountry() {
		return data.stringValue( FIELD_COUNTRY );
	}
	
	public void setCountry( String value ) {
		data.setValue( FIELD_COUNTRY, value );
	}
	
	
	public boolean getNull_Country() {
		return data.getNull( FIELD_COUNTRY );
	}
	
	public void setNull_Country() {
		data.setNull( FIELD_COUNTRY );
	}
	
	public boolean getEuro() {
		return data.booleanValue( FIELD_EURO );
	}
	
	public void setEuro( boolean value ) {
		data.setValue( FIELD_EURO, value );
	}
	
	
	public boolean getNull_Euro() {
		return data.getNull( FIELD_EURO );
	}
	
	public void setNull_Euro() {
		data.setNull( FIELD_EURO );
	}
	
	/**
	 * Reads the precision through intValue, so the stored value must convert to an int.
	 */
	public int getCurrencyPrecision() {
		return data.intValue( FIELD_CURRENCY_PRECISION );
	}
	
	public void setCurrencyPrecision( int value ) {
		data.setValue( FIELD_CURRENCY_PRECISION, value );
	}
	
	
	public boolean getNull_CurrencyPrecision() {
		return data.getNull( FIELD_CURRENCY_PRECISION );
	}
	
	public void setNull_CurrencyPrecision() {
		data.setNull( FIELD_CURRENCY_PRECISION );
	}
	
	public String getPrintConstant() {
		return data.stringValue( FIELD_PRINT_CONSTANT );
	}
	
	public void setPrintConstant( String value ) {
		data.setValue( FIELD_PRINT_CONSTANT, value );
	}
	
	
	public boolean getNull_PrintConstant() {
		return data.getNull( FIELD_PRINT_CONSTANT );
	}
	
	public void setNull_PrintConstant() {
		data.setNull( FIELD_PRINT_CONSTANT );
	}
	
	/**
	 * The id is the Currency field, so setId overwrites the currency value.
	 */
	public String getId() {
		return getCurrency();
	}
	
	public void setId( String value ) {
		setCurrency( value );
	}
	}
