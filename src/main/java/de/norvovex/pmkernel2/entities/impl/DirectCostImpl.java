/*
 * Binds a DirectCost entity to the entity framework by keeping each attribute under a fixed string
 * key in the inherited data object and reading it back through typed accessors. The four
 * constructors choose the data source: a given data object, a wrapped document, a new
 * SimpleNamedDataSupport, or another entity's data. All of them register the DIRECT_COST realm
 * type. Every attribute has a getter, a setter, a null test and a null setter, and each of these
 * is a single call on data. The attributes are strings, a date, numbers, one flag and references
 * to other entities, and the DirectCost attribute doubles as the id.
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

import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.DirectCost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.ValueAddedTax;

import java.util.Date;

public class DirectCostImpl extends AbstractEntityImpl
                            implements DirectCost {
                              

    /**
     * Uses the given data object as the backing store for every accessor below.
     */
    public DirectCostImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.DIRECT_COST, data, "DirectCost" );
    }


    /**
     * Because of the realm cast, this constructor works only with an AbstractEntityRealm; any
     * other realm raises a ClassCastException.
     */
    public DirectCostImpl( EntityRealm realm, Document document ) {
        super( realm, PMKernelEntityRealmType.DIRECT_COST,
               new DocumentNamedDataSupport( ( AbstractEntityRealm ) realm, document ),
               "DirectCost" );
    }


    public DirectCostImpl( EntityRealm realm ) {
        // Builds over a new SimpleNamedDataSupport instead of reading a document or another
        // entity's data.
        super( realm, PMKernelEntityRealmType.DIRECT_COST,
               new SimpleNamedDataSupport(), "DirectCost" );
    }


    public DirectCostImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        // Takes its data from another entity of any type, so the keys below are read from and
        // written to that entity's data object.
        super( realm, PMKernelEntityRealmType.DIRECT_COST, entity.getData(), "DirectCost" );
    }


    // =========================================================================
    // ATTRIBUTE DirectCost
    // =========================================================================

    public String getDirectCost() {
        // The DirectCost key is shared by these four accessors and, through them, by getId and
        // setId.
        return data.stringValue( "DirectCost" );
    }
    
    
    public void setDirectCost( String value ) {
        data.setValue( "DirectCost", value );
    }


    public boolean getNull_DirectCost() {
        return data.getNull( "DirectCost" );
    }


    public void setNull_DirectCost() {
        data.setNull( "DirectCost" );
    }


    // =========================================================================
    // ATTRIBUTE Description
    // =========================================================================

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


    // =========================================================================
    // ATTRIBUTE Employee
    // =========================================================================

    public Employee getEmployee() throws DataNotFoundException {
        // Each reference getter casts what entityValue returns, so a stored entity of the wrong
        // type fails with a ClassCastException. A DataNotFoundException from the lookup is passed
        // on to the caller.
        return ( Employee ) data.entityValue( "Employee" );
    }
    
    
    public void setEmployee( Employee value ) {
        data.setValue( "Employee", value );
    }


    public boolean getNull_Employee() {
        return data.getNull( "Employee" );
    }


    public void setNull_Employee() {
        data.setNull( "Employee" );
    }


    // =========================================================================
    // ATTRIBUTE Project
    // =========================================================================

    public Project getProject() throws DataNotFoundException {
        return ( Project ) data.entityValue( "Project" );
    }
    
    
    public void setProject( Project value ) {
        data.setValue( "Project", value );
    }


    public boolean getNull_Project() {
        return data.getNull( "Project" );
    }


    public void setNull_Project() {
        data.setNull( "Project" );
    }


    // =========================================================================
    // ATTRIBUTE Date
    // =========================================================================

    public Date getDate() {
        // Stored under the key Date; the return type is java.util.Date, as imported.
        return data.dateValue( "Date" );
    }
    
    
    public void setDate( Date value ) {
        data.setValue( "Date", value );
    }


    public boolean getNull_Date() {
        return data.getNull( "Date" );
    }


    public void setNull_Date() {
        data.setNull( "Date" );
    }


    // =========================================================================
    // ATTRIBUTE Currency
    // =========================================================================

    public Currency getCurrency() throws DataNotFoundException {
        return ( Currency ) data.entityValue( "Currency" );
    }
    
    
    public void setCurrency( Currency value ) {
        data.setValue( "Currency", value );
    }


    public boolean getNull_Currency() {
        return data.getNull( "Currency" );
    }


    public void setNull_Currency() {
        data.setNull( "Currency" );
    }


    // =========================================================================
    // ATTRIBUTE Rate
    // =========================================================================

    public double getRate() {
        // The return is a primitive double, which cannot be null, so a caller that must tell an
        // unset Rate from a stored one has to ask getNull_Rate first.
        return data.doubleValue( "Rate" );
    }
    
    
    public void setRate( double value ) {
        data.setValue( "Rate", value );
    }


    public boolean getNull_Rate() {
        return data.getNull( "Rate" );
    }


    public void setNull_Rate() {
        data.setNull( "Rate" );
    }


    // =========================================================================
    // ATTRIBUTE Cost
    // =========================================================================

    public Cost getCost() throws DataNotFoundException {
        // Cost here is a reference to another entity, not a number; the monetary figures are
        // Amount and AmountTotal.
        return ( Cost ) data.entityValue( "Cost" );
    }
    
    
    public void setCost( Cost value ) {
        data.setValue( "Cost", value );
    }


    public boolean getNull_Cost() {
        return data.getNull( "Cost" );
    }


    public void setNull_Cost() {
        data.setNull( "Cost" );
    }


    // =========================================================================
    // ATTRIBUTE Amount
    // =========================================================================

    public double getAmount() {
        // As with Rate, use getNull_Amount to tell a missing amount from a stored one.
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


    // =========================================================================
    // ATTRIBUTE ValueAddedTax
    // =========================================================================

    public ValueAddedTax getValueAddedTax() throws DataNotFoundException {
        // The same cast rule applies: only a ValueAddedTax entity stored under this key can be
        // read back without an exception.
        return ( ValueAddedTax ) data.entityValue( "ValueAddedTax" );
    }
    
    
    public void setValueAddedTax( ValueAddedTax value ) {
        data.setValue( "ValueAddedTax", value );
    }


    public boolean getNull_ValueAddedTax() {
        return data.getNull( "ValueAddedTax" );
    }


    public void setNull_ValueAddedTax() {
        data.setNull( "ValueAddedTax" );
    }


    // =========================================================================
    // ATTRIBUTE AmountTotal
    // =========================================================================

    public double getAmountTotal() {
        // AmountTotal is stored and read under its own key. Nothing here computes it from Amount,
        // Rate or ValueAddedTax, so it holds whatever value was last passed to setAmountTotal.
        return data.doubleValue( "AmountTotal" );
    }
    
    
    public void setAmountTotal( double value ) {
        data.setValue( "AmountTotal", value );
    }


    public boolean getNull_AmountTotal() {
        return data.getNull( "AmountTotal" );
    }


    public void setNull_AmountTotal() {
        data.setNull( "AmountTotal" );
    }


    // =========================================================================
    // ATTRIBUTE Note
    // =========================================================================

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


    // =========================================================================
    // ATTRIBUTE CashUp
    // =========================================================================

    public boolean getCashUp() {
        // The primitive boolean cannot show null, so getNull_CashUp is the way to tell an unset
        // flag from one set to false.
        return data.booleanValue( "CashUp" );
    }
    
    
    public void setCashUp( boolean value ) {
        data.setValue( "CashUp", value );
    }


    public boolean getNull_CashUp() {
        return data.getNull( "CashUp" );
    }


    public void setNull_CashUp() {
        data.setNull( "CashUp" );
    }


    // =========================================================================
    // KEYS
    // =========================================================================

    @Override
    public String getId() {
        // The id is the DirectCost attribute, so setId and setDirectCost write the same key, and
        // getId returns whatever either one stored last.
        return getDirectCost();
    }


    @Override
    public void setId( String id ) {
        setDirectCost( id );
    }
}
