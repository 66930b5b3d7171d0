/*
 * Holds a detached, in-memory copy of a direct-cost record, with each of its thirteen properties
 * in its own SnapshotValue field, filled one by one through the setters or all at once by the
 * copying constructor. Every getter first calls the matching getNull_ check, which treats both an
 * unset field and a wrapper reporting isNull as empty. In that case the getter falls back to a
 * DEFAULT_ constant, or to 0.0 or false. has() asks a narrower question, whether a field holds a
 * wrapper at all, so it can disagree with getNull_. The directCost string doubles as the entity
 * id.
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

import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.DirectCost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.ValueAddedTax;

import java.util.Date;

/**
 * Every String, Date and entity getter returns one of the DEFAULT_ constants, which are not
 * declared in this class, when its property is empty.
 */
public class DirectCostSnapshot extends AbstractSnapshotEntity implements DirectCost {
    /**
     * A null field means the property was never assigned or was cleared by its setNull_ method. A
     * non-null field means it was assigned, even if the wrapped value itself is null, and all
     * thirteen fields follow this rule.
     */
    private SnapshotValue directCost;
    private SnapshotValue description;
    private SnapshotValue employee;
    private SnapshotValue project;
    private SnapshotValue date;
    private SnapshotValue currency;
    private SnapshotValue rate;
    private SnapshotValue cost;
    private SnapshotValue amount;
    private SnapshotValue valueAddedTax;
    private SnapshotValue amountTotal;
    private SnapshotValue note;
    private SnapshotValue cashUp;
    
    /**
     * Leaves all fields null, so every getter returns its default and has() is false for every
     * name until a setter runs.
     */
    public DirectCostSnapshot(){
    }

    /**
     * Copies each property of original by calling its getter and passing the result to the
     * matching setter, so each copied field gets a new SnapshotValue.
     */
    public DirectCostSnapshot( DirectCost original ){
        super();
        // Plain properties are copied whatever their state in original: whatever its getter
        // returns, default or not, is stored here as an assigned value, and has() reports it as
        // present.
        setDirectCost( original.getDirectCost() );
        setDescription( original.getDescription() );
        // For the five entity references, a DataNotFoundException from original's getter is
        // swallowed. The setter is then skipped and the field stays null, so the reference reads
        // as unset instead of failing the whole copy.
        try{setEmployee( original.getEmployee() );}catch ( DataNotFoundException ex ){}
        try{setProject( original.getProject() );}catch ( DataNotFoundException ex ){}
        setDate( original.getDate() );
        try{setCurrency( original.getCurrency() );}catch ( DataNotFoundException ex ){}
        setRate( original.getRate() );
        try{setCost( original.getCost() );}catch ( DataNotFoundException ex ){}
        setAmount( original.getAmount() );
        try{setValueAddedTax( original.getValueAddedTax() );}catch ( DataNotFoundException ex ){}
        setAmountTotal( original.getAmountTotal() );
        setNote( original.getNote() );
        setCashUp( original.getCashUp() );
    }
    public String getDirectCost(){
        if( getNull_DirectCost() ) return DEFAULT_DirectCost;
        return directCost.stringValue();
    }
    public void setDirectCost( String directCost ){
        // The argument is always wrapped in a fresh SnapshotValue, so even setDirectCost(null)
        // leaves the field non-null. has("directCost") then turns true, while emptiness is decided
        // by the wrapper's isNull.
        this.directCost = new SnapshotValue( directCost );
    }
    public boolean getNull_DirectCost(){
        // The null test comes first so that isNull is never called on a missing field.
        return (directCost==null) || (directCost.isNull());
    }
    public void setNull_DirectCost(){
        // Clearing drops the wrapper altogether, so has("directCost") turns false, unlike setting
        // a null value.
        this.directCost = null;
    }
    public String getDescription(){
        if( getNull_Description() ) return DEFAULT_Description;
        return description.stringValue();
    }
    public void setDescription( String description ){
        this.description = new SnapshotValue( description );
    }
    public boolean getNull_Description(){
        return (description==null) || (description.isNull());
    }
    public void setNull_Description(){
        this.description = null;
    }
    public Employee getEmployee() throws DataNotFoundException{
        if( getNull_Employee() ) return DEFAULT_Employee;
        // The cast assumes the wrapped entity is an Employee. The declared DataNotFoundException
        // can only come from entityValue and is passed on to the caller.
        return (Employee)employee.entityValue();
    }
    public void setEmployee( Employee employee ){
        this.employee = new SnapshotValue( employee );
    }
    public boolean getNull_Employee(){
        return (employee==null) || (employee.isNull());
    }
    public void setNull_Employee(){
        this.employee = null;
    }
    public Project getProject() throws DataNotFoundException{
        if( getNull_Project() ) return DEFAULT_Project;
        return (Project)project.entityValue();
    }
    public void setProject( Project project ){
        this.project = new SnapshotValue( project );
    }
    public boolean getNull_Project(){
        return (project==null) || (project.isNull());
    }
    public void setNull_Project(){
        this.project = null;
    }
    public Date getDate(){
        if( getNull_Date() ) return DEFAULT_Date;
        return date.dateValue();
    }
    public void setDate( Date date ){
        this.date = new SnapshotValue( date );
    }
    public boolean getNull_Date(){
        return (date==null) || (date.isNull());
    }
    public void setNull_Date(){
        this.date = null;
    }
    public Currency getCurrency() throws DataNotFoundException{
        if( getNull_Currency() ) return DEFAULT_Currency;
        return (Currency)currency.entityValue();
    }
    public void setCurrency( Currency currency ){
        this.currency = new SnapshotValue( currency );
    }
    public boolean getNull_Currency(){
        return (currency==null) || (currency.isNull());
    }
    public void setNull_Currency(){
        this.currency = null;
    }
    public double getRate(){
        // Numeric properties fall back to 0.0 instead of a DEFAULT_ constant. An empty rate,
        // amount or amountTotal therefore looks like a real zero unless getNull_ is checked.
        if( getNull_Rate() ) return 0.0;
        return rate.doubleValue();
    }
    public void setRate( double rate ){
        this.rate = new SnapshotValue( rate );
    }
    public boolean getNull_Rate(){
        return (rate==null) || (rate.isNull());
    }
    public void setNull_Rate(){
        this.rate = null;
    }
    public Cost getCost() throws DataNotFoundException{
        if( getNull_Cost() ) return DEFAULT_Cost;
        return (Cost)cost.entityValue();
    }
    public void setCost( Cost cost ){
        this.cost = new SnapshotValue( cost );
    }
    public boolean getNull_Cost(){
        return (cost==null) || (cost.isNull());
    }
    public void setNull_Cost(){
        this.cost = null;
    }
    public double getAmount(){
        if( getNull_Amount() ) return 0.0;
        return amount.doubleValue();
    }
    public void setAmount( double amount ){
        this.amount = new SnapshotValue( amount );
    }
    public boolean getNull_Amount(){
        return (amount==null) || (amount.isNull());
    }
    public void setNull_Amount(){
        this.amount = null;
    }
    public ValueAddedTax getValueAddedTax() throws DataNotFoundException{
        if( getNull_ValueAddedTax() ) return DEFAULT_ValueAddedTax;
        return (ValueAddedTax)valueAddedTax.entityValue();
    }
    public void setValueAddedTax( ValueAddedTax valueAddedTax ){
        this.valueAddedTax = new SnapshotValue( valueAddedTax );
    }
    public boolean getNull_ValueAddedTax(){
        return (valueAddedTax==null) || (valueAddedTax.isNull());
    }
    public void setNull_ValueAddedTax(){
        this.valueAddedTax = null;
    }
    public double getAmountTotal(){
        if( getNull_AmountTotal() ) return 0.0;
        return amountTotal.doubleValue();
    }
    public void setAmountTotal( double amountTotal ){
        this.amountTotal = new SnapshotValue( amountTotal );
    }
    public boolean getNull_AmountTotal(){
        return (amountTotal==null) || (amountTotal.isNull());
    }
    public void setNull_AmountTotal(){
        this.amountTotal = null;
    }
    public String getNote(){
        if( getNull_Note() ) return DEFAULT_Note;
        return note.stringValue();
    }
    public void setNote( String note ){
        this.note = new SnapshotValue( note );
    }
    public boolean getNull_Note(){
        return (note==null) || (note.isNull());
    }
    public void setNull_Note(){
        this.note = null;
    }
    public boolean getCashUp(){
        // An empty cashUp reads as false; getNull_CashUp tells it apart from an explicit false.
        if( getNull_CashUp() ) return false;
        return cashUp.booleanValue();
    }
    public void setCashUp( boolean cashUp ){
        this.cashUp = new SnapshotValue( cashUp );
    }
    public boolean getNull_CashUp(){
        return (cashUp==null) || (cashUp.isNull());
    }
    public void setNull_CashUp(){
        this.cashUp = null;
    }

    @Override
    public String getId(){
        // The id is the directCost string, so getId returns DEFAULT_DirectCost when that is empty,
        // and setId(x) behaves exactly like setDirectCost(x).
        return getDirectCost();
    }

    @Override
    public void setId( String id ){
        setDirectCost( id );
    }

    @Override
    public boolean has( String fieldName ){
        if( fieldName.equals( "directCost" ) ) return directCost != null;
        if( fieldName.equals( "description" ) ) return description != null;
        if( fieldName.equals( "employee" ) ) return employee != null;
        if( fieldName.equals( "project" ) ) return project != null;
        if( fieldName.equals( "date" ) ) return date != null;
        if( fieldName.equals( "currency" ) ) return currency != null;
        if( fieldName.equals( "rate" ) ) return rate != null;
        if( fieldName.equals( "cost" ) ) return cost != null;
        if( fieldName.equals( "amount" ) ) return amount != null;
        if( fieldName.equals( "valueAddedTax" ) ) return valueAddedTax != null;
        if( fieldName.equals( "amountTotal" ) ) return amountTotal != null;
        if( fieldName.equals( "note" ) ) return note != null;
        if( fieldName.equals( "cashUp" ) ) return cashUp != null;
        return false;
    }

    @Override
    public EntityType getEntityType() {
        return null;
    }

    @Override
    public EntityRealm getRealm() {
        return null;
    }

    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    @Override
    public void save() throws ApplicationException, DatastoreException {
    }

    @Override
    public void save(UpdateHints hints) throws ApplicationException, DatastoreException {
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }

    @Override
    public boolean getRemoveAllowed() {
        return false;
    }

    @Override
    public boolean getUpdateAllowed() {
        return true;
    }

    @Override
    public String getCaption(boolean deep) {
        return null;
    }

    @Override
    public void reload() throws DatastoreException {
    }

    @Override
    public boolean equals(Entity entity) {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean getReadAllowed() {
        return true;
    }

    @Override
    public View createView(Application application) {
        return null;
    }

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    @Override
    public void setIndividualAccessRights(IndividualAccessRights rights) {
    }

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }
}
