package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Bank;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
 * This is the implementation of the bean interface {@link Bank}
 *
 */
public class BankImpl
    extends AbstractEntityImpl
    implements Bank
{

    /**
     * Generic constructor
     *
     * @param datastore
     *          The datastore within which the new bank should be created.
     * @param data
     *            Data source from which to create the bank.
     */
    public BankImpl(
        EntityRealm datastore,
        NamedDataSupport data )
    {
        // This is the same pattern as AddressImpl: realm type BANK and the name "Bank" are fixed,
        // and only the data source varies.
        super( datastore, PMKernelEntityRealmType.BANK, data, "Bank" );
    }


    /**
     * Constructor from document.
     *
     * @param datastore
     *          The datastore within which the new bank should be created.
     * @param document
     *            Document from which to create the bank.
     */
    public BankImpl(
        EntityRealm datastore,
        Document document )
    {
        // The realm must be an AbstractEntityRealm, otherwise this cast throws ClassCastException.
        super( datastore, PMKernelEntityRealmType.BANK,
               new DocumentNamedDataSupport( (AbstractEntityRealm)datastore, document ),
               "Bank" );
    }


    /**
     * Constructor with default values.
     *
     * @param datastore
     *          The datastore within which the new bank should be created.
     */
    public BankImpl(
        EntityRealm datastore )
    {
        // All fields start unset in a fresh SimpleNamedDataSupport.
        super( datastore, PMKernelEntityRealmType.BANK,
               new SimpleNamedDataSupport(), "Bank" );
    }


    /**
     * Constructor that sources from another entity of the same type. The other entity's
     * data source will be used.
     *
     * @param datastore
     *          The datastore within which the new bank should be created.
     * @param other
     *            The other entity that shares the same bean interface.
     */
    public BankImpl(
        EntityRealm datastore,
        AbstractEntityImpl other )
    {
        // The type of other is not checked. Its data is read through the BankFields names whatever
        // entity other is.
        super( datastore, PMKernelEntityRealmType.BANK,
               other.getData(), "Bank" );
    }


    public String getBank(
        )
    {
        // The datastore names come from BankFields, so a rename is made in one place.
        // BankFields.FIELD_NUMBER and BudgetFields.FIELD_NUMBER both hold "Number", but they name
        // fields of different entities.
        return data.stringValue( BankFields.FIELD_BANK );
    }


    public void setBank(
        String value )
    {
        data.setValue( BankFields.FIELD_BANK, value );
    }


    public boolean getNull_Bank()
    {
        return data.getNull( BankFields.FIELD_BANK );
    }


    public void setNull_Bank()
    {
        data.setNull( BankFields.FIELD_BANK );
    }


    public String getNumber(
        )
    {
        return data.stringValue( BankFields.FIELD_NUMBER );
    }


    public void setNumber(
        String value )
    {
        data.setValue( BankFields.FIELD_NUMBER, value );
    }


    public boolean getNull_Number()
    {
        return data.getNull( BankFields.FIELD_NUMBER );
    }


    public void setNull_Number()
    {
        data.setNull( BankFields.FIELD_NUMBER );
    }


    public String getBankNumber(
        )
    {
        return data.stringValue( BankFields.FIELD_BANK_NUMBER );
    }


    public void setBankNumber(
        String value )
    {
        data.setValue( BankFields.FIELD_BANK_NUMBER, value );
    }


    public boolean getNull_BankNumber()
    {
        return data.getNull( BankFields.FIELD_BANK_NUMBER );
    }


    public void setNull_BankNumber()
    {
        data.setNull( BankFields.FIELD_BANK_NUMBER );
    }


    public String getBankName(
        )
    {
        return data.stringValue( BankFields.FIELD_BANK_NAME );
    }


    public void setBankName(
        String value )
    {
        data.setValue( BankFields.FIELD_BANK_NAME, value );
    }


    public boolean getNull_BankName()
    {
        return data.getNull( BankFields.FIELD_BANK_NAME );
    }


    public void setNull_BankName()
    {
        data.setNull( BankFields.FIELD_BANK_NAME );
    }


    public String getNote(
        )
    {
        return data.stringValue( BankFields.FIELD_NOTE );
    }


    public void setNote(
        String value )
    {
        data.setValue( BankFields.FIELD_NOTE, value );
    }


    public boolean getNull_Note()
    {
        return data.getNull( BankFields.FIELD_NOTE );
    }


    public void setNull_Note()
    {
        data.setNull( BankFields.FIELD_NOTE );
    }


    /**
     * This default implementation uses the field Bank as id.
     *
     * @return That field
     */
    public String getId()
    {
        // The Bank field doubles as the id, so setId overwrites it.
        return getBank();
    }


    public void setId( String id )
    {
        setBank( id );
    }


}
