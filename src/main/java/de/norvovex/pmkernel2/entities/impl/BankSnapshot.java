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

import de.norvovex.pmkernel2.entities.Bank;

/**
 * This is a snapshot implementation of the bean interface {@link Bank}.
 * All this does is to return the snapshot values.
 */
public class BankSnapshot
    extends AbstractSnapshotEntity
    implements Bank
{

    /**
     * Bank' values are stored here
     */
    private SnapshotValue bank;

    /**
     * Bank' values are stored here
     */
    private SnapshotValue number;

    /**
     * Bank' values are stored here
     */
    private SnapshotValue bankNumber;

    /**
     * Bank' values are stored here
     */
    private SnapshotValue bankName;

    /**
     * Bank' values are stored here
     */
    private SnapshotValue note;


    /**
     * Empty snapshot
     */
    public BankSnapshot()
    {
    }


    /**
     * No getter of Bank declares a checked exception, so all five values are copied without a
     * guard. Each goes through its setter even when the original's value is null. As a result,
     * has() gives true for all five fields right after this constructor.
     */
    public BankSnapshot( Bank original )
    {
        setBank( original.getBank() );
        setNumber( original.getNumber() );
        setBankNumber( original.getBankNumber() );
        setBankName( original.getBankName() );
        setNote( original.getNote() );
    }


    public String getBank()
    {
        // Never-set, cleared and null-valued fields all return the Bank default rather than
        // failing.
        if( getNull_Bank() )
        {
            return Bank.DEFAULT_Bank;
        }

        return bank.stringValue();
    }


    public void setBank( String value )
    {
        this.bank = new SnapshotValue( value );
    }


    public boolean getNull_Bank()
    {
        // The reference check comes first so that isNull is never called on null.
        return bank == null || bank.isNull();
    }


    public void setNull_Bank()
    {
        // Clearing removes the holder instead of wrapping null. getNull_Bank reads both forms as
        // null.
        this.bank = null;
    }


    public String getNumber()
    {
        if( getNull_Number() )
        {
            return Bank.DEFAULT_Number;
        }

        return number.stringValue();
    }


    public void setNumber( String value )
    {
        this.number = new SnapshotValue( value );
    }


    public boolean getNull_Number()
    {
        return number == null || number.isNull();
    }


    public void setNull_Number()
    {
        this.number = null;
    }


    public String getBankNumber()
    {
        if( getNull_BankNumber() )
        {
            return Bank.DEFAULT_BankNumber;
        }

        return bankNumber.stringValue();
    }


    public void setBankNumber( String value )
    {
        this.bankNumber = new SnapshotValue( value );
    }


    public boolean getNull_BankNumber()
    {
        return bankNumber == null || bankNumber.isNull();
    }


    public void setNull_BankNumber()
    {
        this.bankNumber = null;
    }


    public String getBankName()
    {
        if( getNull_BankName() )
        {
            return Bank.DEFAULT_BankName;
        }

        return bankName.stringValue();
    }


    public void setBankName( String value )
    {
        this.bankName = new SnapshotValue( value );
    }


    public boolean getNull_BankName()
    {
        return bankName == null || bankName.isNull();
    }


    public void setNull_BankName()
    {
        this.bankName = null;
    }


    public String getNote()
    {
        if( getNull_Note() )
        {
            return Bank.DEFAULT_Note;
        }

        return note.stringValue();
    }


    public void setNote( String value )
    {
        this.note = new SnapshotValue( value );
    }


    public boolean getNull_Note()
    {
        return note == null || note.isNull();
    }


    public void setNull_Note()
    {
        this.note = null;
    }


    public String getId()
    {
        // The Bank field is the id, matching BankImpl.
        return getBank();
    }


    public void setId( String id )
    {
        setBank( id );
    }


    public boolean has( String field )
    {
        // Names are the private field names, such as "bank" or "bankNumber", not the datastore
        // names in BankFields. Unknown names give false, and a null argument throws
        // NullPointerException. True means the holder reference is not null.
        if( field.equals( "bank" ) )
        {
            return bank != null;
        }

        if( field.equals( "number" ) )
        {
            return number != null;
        }

        if( field.equals( "bankNumber" ) )
        {
            return bankNumber != null;
        }

        if( field.equals( "bankName" ) )
        {
            return bankName != null;
        }

        if( field.equals( "note" ) )
        {
            return note != null;
        }


        return false;
    }


    public EntityType getEntityType()
    {
        // This snapshot has no entity type, realm, validity or view. save, remove and reload do
        // nothing, so changes made here never reach a datastore.
        return null;
    }


    public EntityRealm getRealm()
    {
        return null;
    }


    public DocumentValidity checkValid()
    {

        return null;
    }


    public void save() throws ApplicationException, DatastoreException
    {
    }


    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException
    {
    }


    public void remove() throws ApplicationException, DatastoreException
    {
    }


    public boolean getRemoveAllowed()
    {
        return false;
    }


    public boolean getUpdateAllowed()
    {
        return true;
    }


    public String getCaption( boolean includeType )
    {
        return null;
    }


    public void reload() throws DatastoreException
    {
    }


    public boolean equals( Entity other )
    {
        return false;
    }


    public boolean isPersistent()
    {
        return false;
    }


    public boolean getReadAllowed()
    {
        return true;
    }


    public View createView( Application application )
    {
        return null;
    }


    public IndividualAccessRights getIndividualAccessRights()
    {
        return null;
    }


    public void setIndividualAccessRights( IndividualAccessRights irule )
    {

    }


    public boolean rightsHaveChanged()
    {
        return false;
    }


}
