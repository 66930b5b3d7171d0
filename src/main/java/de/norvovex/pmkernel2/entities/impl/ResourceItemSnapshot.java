/*
 * Holds a ResourceItem's field values in memory, one SnapshotValue per field, so they can be read
 * after they are copied out of an entity. The copy constructor pulls every field from any
 * ResourceItem through its getters. The no-argument constructor leaves every field unset for
 * setters to fill. A field reference of null means unset: getNull_ then reports true and the
 * getter returns a DEFAULT_ constant, or 0.0 or false for primitives. has() reports for each field
 * only whether a holder exists. Persistence and access methods are fixed results that touch no
 * store: save, remove and reload have empty bodies, and isPersistent returns false.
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

import de.norvovex.pmkernel2.entities.ResourceItem;

import java.util.Collection;
import java.util.Date;

public class ResourceItemSnapshot extends AbstractSnapshotEntity implements ResourceItem {
	/**
	 * Each field stays null until its setter runs. setNull_ puts it back to null, and has() tests
	 * exactly this reference.
	 */
	private SnapshotValue resource;
	private SnapshotValue description;
	private SnapshotValue amount;
	private SnapshotValue entity;
	private SnapshotValue type;
	private SnapshotValue occupation;
	private SnapshotValue priceInternal;
	private SnapshotValue priceExternal;
	private SnapshotValue start;
	private SnapshotValue end;
	private SnapshotValue responsible;
	private SnapshotValue filiale;
	private SnapshotValue unit;
	private SnapshotValue employees;
	private SnapshotValue overlap;
	private SnapshotValue note;
	
	/**
	 * Every field starts null, so each getter returns its default until a setter is called.
	 */
	public ResourceItemSnapshot(){
		super();
	}
	
	/**
	 * Copies every field through its setter without looking at the original's getNull_ flags. A
	 * primitive field that was unset in the original is stored as whatever its getter returned,
	 * for example 0.0 for Amount. After this, has() is true for every field except a reference
	 * that failed to resolve.
	 */
	public ResourceItemSnapshot( ResourceItem original ){
		setResource( original.getResource() );
		setDescription( original.getDescription() );
		setAmount( original.getAmount() );
		setEntity( original.getEntity() );
		setType( original.getType() );
		// If the Occupation reference cannot be resolved, the field is left unset. getOccupation
		// then returns DEFAULT_Occupation and has("occupation") returns false.
		try {
			setOccupation( original.getOccupation() );
		}catch( DataNotFoundException ex ) {}
		setPriceInternal( original.getPriceInternal() );
		setPriceExternal( original.getPriceExternal() );
		setStart( original.getStart() );
		setEnd( original.getEnd() );
		// Responsible is copied the same way. A failed lookup leaves only this field unset, and
		// the fields after it are still copied.
		try {
			setResponsible( original.getResponsible() );
		}catch( DataNotFoundException ex ) {}
		setFiliale( original.getFiliale() );
		setUnit( original.getUnit() );
		setEmployees( original.getEmployees() );
		setOverlap( original.getOverlap() );
		setNote( original.getNote() );
	}
	
	/**
	 * getNull_Resource is checked first, so an unset field never reaches resource.stringValue().
	 * Calling that on a null reference would throw NullPointerException.
	 */
	public String getResource() {
		if( getNull_Resource() ) return DEFAULT_Resource;
		return resource.stringValue();
	}
	
	/**
	 * Always replaces the holder, even for a null argument, so has("resource") becomes true.
	 * Whether getNull_Resource then reports true depends on SnapshotValue.isNull().
	 */
	public void setResource( String value ){
		this.resource = new SnapshotValue( value );
	}
	
	public boolean getNull_Resource(){
		return resource == null || resource.isNull();
	}
	
	/**
	 * Drops the holder instead of storing a null value, so has("resource") returns false again.
	 * This is where setNull_ differs from calling the setter with null.
	 */
	public void setNull_Resource(){
		this.resource = null;
	}
	
	public String getDescription() {
		if( getNull_Description() ) return DEFAULT_Description;
		return description.stringValue();
	}
	
	public void setDescription( String value ){
		this.description = new SnapshotValue( value );
	}
	
	public boolean getNull_Description(){
		return description == null || description.isNull();
	}
	
	public void setNull_Description(){
		this.description = null;
	}
	
	/**
	 * A primitive cannot carry a DEFAULT_ object, so an unset Amount reads as 0.0. Example: after
	 * setNull_Amount(), getAmount() is 0.0 and has("amount") is false. After setAmount(0.0),
	 * getAmount() is again 0.0 but has("amount") is true, so only getNull_Amount or has separates
	 * the two cases.
	 */
	public double getAmount() {
		if( getNull_Amount() ) return 0.0;
		return amount.doubleValue();
	}
	
	public void setAmount( double value ){
		this.amount = new SnapshotValue( value );
	}
	
	public boolean getNull_Amount(){
		return amount == null || amount.isNull();
	}
	
	public void setNull_Amount(){
		this.amount = null;
	}
	
	public String getEntity() {
		if( getNull_Entity() ) return DEFAULT_Entity;
		return entity.stringValue();
	}
	
	public void setEntity( String value ){
		this.entity = new SnapshotValue( value );
	}
	
	public boolean getNull_Entity(){
		return entity == null || entity.isNull();
	}
	
	public void setNull_Entity(){
		this.entity = null;
	}
	
	public String getType() {
		if( getNull_Type() ) return DEFAULT_Type;
		return type.stringValue();
	}
	
	public void setType( String value ){
		this.type = new SnapshotValue( value );
	}
	
	public boolean getNull_Type(){
		return type == null || type.isNull();
	}
	
	public void setNull_Type(){
		this.type = null;
	}
	
	/**
	 * An unset Occupation returns DEFAULT_Occupation without calling entityValue() at all. Only a
	 * set holder is resolved.
	 */
	public Entity getOccupation() throws DataNotFoundException {
		if( getNull_Occupation() ) return DEFAULT_Occupation;
		return occupation.entityValue();
	}
	
	public void setOccupation( Entity value ){
		this.occupation = new SnapshotValue( value );
	}
	
	public boolean getNull_Occupation(){
		return occupation == null || occupation.isNull();
	}
	
	public void setNull_Occupation(){
		this.occupation = null;
	}
	
	/**
	 * Uses the same 0.0 fallback as Amount, so an unset price and a zero price read alike.
	 */
	public double getPriceInternal() {
		if( getNull_PriceInternal() ) return 0.0;
		return priceInternal.doubleValue();
	}
	
	public void setPriceInternal( double value ){
		this.priceInternal = new SnapshotValue( value );
	}
	
	public boolean getNull_PriceInternal(){
		return priceInternal == null || priceInternal.isNull();
	}
	
	public void setNull_PriceInternal(){
		this.priceInternal = null;
	}
	
	public double getPriceExternal() {
		if( getNull_PriceExternal() ) return 0.0;
		return priceExternal.doubleValue();
	}
	
	public void setPriceExternal( double value ){
		this.priceExternal = new SnapshotValue( value );
	}
	
	public boolean getNull_PriceExternal(){
		return priceExternal == null || priceExternal.isNull();
	}
	
	public void setNull_PriceExternal(){
		this.priceExternal = null;
	}
	
	/**
	 * Date fields fall back to DEFAULT_Start and DEFAULT_End, not to null or the current time.
	 */
	public Date getStart() {
		if( getNull_Start() ) return DEFAULT_Start;
		return start.dateValue();
	}
	
	public void setStart( Date value ){
		this.start = new SnapshotValue( value );
	}
	
	public boolean getNull_Start(){
		return start == null || start.isNull();
	}
	
	public void setNull_Start(){
		this.start = null;
	}
	
	public Date getEnd() {
		if( getNull_End() ) return DEFAULT_End;
		return end.dateValue();
	}
	
	public void setEnd( Date value ){
		this.end = new SnapshotValue( value );
	}
	
	public boolean getNull_End(){
		return end == null || end.isNull();
	}
	
	public void setNull_End(){
		this.end = null;
	}
	
	/**
	 * Like Occupation, this returns DEFAULT_Responsible for an unset field before touching the
	 * holder.
	 */
	public Entity getResponsible() throws DataNotFoundException {
		if( getNull_Responsible() ) return DEFAULT_Responsible;
		return responsible.entityValue();
	}
	
	public void setResponsible( Entity value ){
		this.responsible = new SnapshotValue( value );
	}
	
	public boolean getNull_Responsible(){
		return responsible == null || responsible.isNull();
	}
	
	public void setNull_Responsible(){
		this.responsible = null;
	}
	
	public String getFiliale() {
		if( getNull_Filiale() ) return DEFAULT_Filiale;
		return filiale.stringValue();
	}
	
	public void setFiliale( String value ){
		this.filiale = new SnapshotValue( value );
	}
	
	public boolean getNull_Filiale(){
		return filiale == null || filiale.isNull();
	}
	
	public void setNull_Filiale(){
		this.filiale = null;
	}
	
	/**
	 * Returns the collection held in the SnapshotValue. An unset field returns DEFAULT_Unit
	 * instead.
	 */
	public Collection getUnit() {
		if( getNull_Unit() ) return DEFAULT_Unit;
		return unit.collectionValue();
	}
	
	public void setUnit( Collection value ){
		this.unit = new SnapshotValue( value );
	}
	
	public boolean getNull_Unit(){
		return unit == null || unit.isNull();
	}
	
	public void setNull_Unit(){
		this.unit = null;
	}
	
	public Collection getEmployees() {
		if( getNull_Employees() ) return DEFAULT_Employees;
		return employees.collectionValue();
	}
	
	public void setEmployees( Collection value ){
		this.employees = new SnapshotValue( value );
	}
	
	public boolean getNull_Employees(){
		return employees == null || employees.isNull();
	}
	
	public void setNull_Employees(){
		this.employees = null;
	}
	
	/**
	 * Falls back to false, so an unset flag and a stored false give the same result.
	 */
	public boolean getOverlap() {
		if( getNull_Overlap() ) return false;
		return overlap.booleanValue();
	}
	
	public void setOverlap( boolean value ){
		this.overlap = new SnapshotValue( value );
	}
	
	public boolean getNull_Overlap(){
		return overlap == null || overlap.isNull();
	}
	
	public void setNull_Overlap(){
		this.overlap = null;
	}
	
	public String getNote() {
		if( getNull_Note() ) return DEFAULT_Note;
		return note.stringValue();
	}
	
	public void setNote( String value ){
		this.note = new SnapshotValue( value );
	}
	
	public boolean getNull_Note(){
		return note == null || note.isNull();
	}
	
	public void setNull_Note(){
		this.note = null;
	}
	
	/**
	 * The id is the Resource field, so an unset id reads as DEFAULT_Resource.
	 */
	public String getId(){ return getResource(); }
	public void setId( String value ){ setResource( value ); }
	
	/**
	 * Matches lowerCamelCase names exactly and with case, unlike the capitalised keys of
	 * ResourceItemImpl. Any other name, "Resource" included, returns false. The result shows only
	 * whether a holder exists, not whether its value is null. A null argument throws
	 * NullPointerException at the first equals call.
	 */
	@Override
	public boolean has( String field ) {
		if( field.equals( "resource" ) ) return resource != null;
		if( field.equals( "description" ) ) return description != null;
		if( field.equals( "amount" ) ) return amount != null;
		if( field.equals( "entity" ) ) return entity != null;
		if( field.equals( "type" ) ) return type != null;
		if( field.equals( "occupation" ) ) return occupation != null;
		if( field.equals( "priceInternal" ) ) return priceInternal != null;
		if( field.equals( "priceExternal" ) ) return priceExternal != null;
		if( field.equals( "start" ) ) return start != null;
		if( field.equals( "end" ) ) return end != null;
		if( field.equals( "responsible" ) ) return responsible != null;
		if( field.equals( "filiale" ) ) return filiale != null;
		if( field.equals( "unit" ) ) return unit != null;
		if( field.equals( "employees" ) ) return employees != null;
		if( field.equals( "overlap" ) ) return overlap != null;
		if( field.equals( "note" ) ) return note != null;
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
	public String getCaption(boolean withType) {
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
	public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {

	}

	@Override
	public boolean rightsHaveChanged() {
		return false;
	}
}
