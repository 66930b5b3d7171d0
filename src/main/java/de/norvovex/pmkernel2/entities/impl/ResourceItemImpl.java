/*
 * Exposes a resource item's fields as typed getters and setters over a named-value data object
 * inherited from AbstractEntityImpl. Every field has four accessors that share one string key: the
 * getter converts the stored value to the field's type, the setter writes it, getNull_ asks
 * whether it is null and setNull_ clears it. The four constructors differ only in where the data
 * object comes from: an existing one, a wrapped Document, a new SimpleNamedDataSupport, or another
 * entity's getData(). The id is the Resource field itself.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ResourceItem;

import java.util.Collection;
import java.util.Date;

public class ResourceItemImpl extends AbstractEntityImpl implements ResourceItem {
	/**
	 * Uses the given data object as it is. The string "Resource" passed to the superclass is the
	 * same key that getId and setId read and write.
	 */
	public ResourceItemImpl( EntityRealm realm, NamedDataSupport data ){
		super( realm, PMKernelEntityRealmType.RESOURCE_ITEM, data, "Resource" );
	}
	
	/**
	 * The cast runs while the arguments are evaluated, before the superclass constructor. A realm
	 * that is not an AbstractEntityRealm therefore throws ClassCastException here.
	 */
	public ResourceItemImpl( EntityRealm realm, Document document ) {
		super( realm, PMKernelEntityRealmType.RESOURCE_ITEM, new DocumentNamedDataSupport((AbstractEntityRealm)realm, document), "Resource" );
	}
	
	/**
	 * Starts from a new SimpleNamedDataSupport instead of a document, so no stored values are
	 * loaded.
	 */
	public ResourceItemImpl( EntityRealm realm ){
		super( realm, PMKernelEntityRealmType.RESOURCE_ITEM, new SimpleNamedDataSupport(), "Resource" );
	}
	
	/**
	 * Takes its values from the other entity's getData(), so the result is typed as a resource
	 * item whatever the source entity's type was. A null entity throws NullPointerException.
	 */
	public ResourceItemImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, PMKernelEntityRealmType.RESOURCE_ITEM, entity.getData(), "Resource" );
	}
	
	/**
	 * The key must be spelled the same in the getter, setter, getNull_ and setNull_ of a field,
	 * because the string is all that links them.
	 */
	public String getResource() {
		return data.stringValue( "Resource" );
	}
	
	public void setResource( String value ){
		data.setValue( "Resource", value );
	}
	
	public boolean getNull_Resource(){
		return data.getNull( "Resource" );
	}
	
	public void setNull_Resource(){
		data.setNull( "Resource" );
	}
	
	public String getDescription() {
		return data.stringValue( "Description" );
	}
	
	public void setDescription( String value ){
		data.setValue( "Description", value );
	}
	
	public boolean getNull_Description(){
		return data.getNull( "Description" );
	}
	
	public void setNull_Description(){
		data.setNull( "Description" );
	}
	
	public double getAmount() {
		return data.doubleValue( "Amount" );
	}
	
	public void setAmount( double value ){
		data.setValue( "Amount", value );
	}
	
	public boolean getNull_Amount(){
		return data.getNull( "Amount" );
	}
	
	public void setNull_Amount(){
		data.setNull( "Amount" );
	}
	
	public String getEntity() {
		return data.stringValue( "Entity" );
	}
	
	public void setEntity( String value ){
		data.setValue( "Entity", value );
	}
	
	public boolean getNull_Entity(){
		return data.getNull( "Entity" );
	}
	
	public void setNull_Entity(){
		data.setNull( "Entity" );
	}
	
	public String getType() {
		return data.stringValue( "Type" );
	}
	
	public void setType( String value ){
		data.setValue( "Type", value );
	}
	
	public boolean getNull_Type(){
		return data.getNull( "Type" );
	}
	
	public void setNull_Type(){
		data.setNull( "Type" );
	}
	
	/**
	 * Occupation and Responsible hold entity references. Resolving them through entityValue can
	 * raise DataNotFoundException, which is why only their getters declare it.
	 */
	public Entity getOccupation() throws DataNotFoundException {
		return data.entityValue( "Occupation" );
	}
	
	public void setOccupation( Entity value ){
		data.setValue( "Occupation", value );
	}
	
	public boolean getNull_Occupation(){
		return data.getNull( "Occupation" );
	}
	
	public void setNull_Occupation(){
		data.setNull( "Occupation" );
	}
	
	public double getPriceInternal() {
		return data.doubleValue( "PriceInternal" );
	}
	
	public void setPriceInternal( double value ){
		data.setValue( "PriceInternal", value );
	}
	
	public boolean getNull_PriceInternal(){
		return data.getNull( "PriceInternal" );
	}
	
	public void setNull_PriceInternal(){
		data.setNull( "PriceInternal" );
	}
	
	public double getPriceExternal() {
		return data.doubleValue( "PriceExternal" );
	}
	
	public void setPriceExternal( double value ){
		data.setValue( "PriceExternal", value );
	}
	
	public boolean getNull_PriceExternal(){
		return data.getNull( "PriceExternal" );
	}
	
	public void setNull_PriceExternal(){
		data.setNull( "PriceExternal" );
	}
	
	public Date getStart() {
		return data.dateValue( "Start" );
	}
	
	public void setStart( Date value ){
		data.setValue( "Start", value );
	}
	
	public boolean getNull_Start(){
		return data.getNull( "Start" );
	}
	
	public void setNull_Start(){
		data.setNull( "Start" );
	}
	
	public Date getEnd() {
		return data.dateValue( "End" );
	}
	
	public void setEnd( Date value ){
		data.setValue( "End", value );
	}
	
	public boolean getNull_End(){
		return data.getNull( "End" );
	}
	
	public void setNull_End(){
		data.setNull( "End" );
	}
	
	public Entity getResponsible() throws DataNotFoundException {
		return data.entityValue( "Responsible" );
	}
	
	public void setResponsible( Entity value ){
		data.setValue( "Responsible", value );
	}
	
	public boolean getNull_Responsible(){
		return data.getNull( "Responsible" );
	}
	
	public void setNull_Responsible(){
		data.setNull( "Responsible" );
	}
	
	public String getFiliale() {
		return data.stringValue( "Filiale" );
	}
	
	public void setFiliale( String value ){
		data.setValue( "Filiale", value );
	}
	
	public boolean getNull_Filiale(){
		return data.getNull( "Filiale" );
	}
	
	public void setNull_Filiale(){
		data.setNull( "Filiale" );
	}
	
	/**
	 * Unit and Employees take and return a raw Collection, so the element type is not checked
	 * here.
	 */
	public Collection getUnit() {
		return data.collectionValue( "Unit" );
	}
	
	public void setUnit( Collection value ){
		data.setValue( "Unit", value );
	}
	
	public boolean getNull_Unit(){
		return data.getNull( "Unit" );
	}
	
	public void setNull_Unit(){
		data.setNull( "Unit" );
	}
	
	public Collection getEmployees() {
		return data.collectionValue( "Employees" );
	}
	
	public void setEmployees( Collection value ){
		data.setValue( "Employees", value );
	}
	
	public boolean getNull_Employees(){
		return data.getNull( "Employees" );
	}
	
	public void setNull_Employees(){
		data.setNull( "Employees" );
	}
	
	/**
	 * Returns a primitive, so callers need getNull_Overlap to tell a null field from a stored
	 * value.
	 */
	public boolean getOverlap() {
		return data.booleanValue( "Overlap" );
	}
	
	public void setOverlap( boolean value ){
		data.setValue( "Overlap", value );
	}
	
	public boolean getNull_Overlap(){
		return data.getNull( "Overlap" );
	}
	
	public void setNull_Overlap(){
		data.setNull( "Overlap" );
	}
	
	public String getNote() {
		return data.stringValue( "Note" );
	}
	
	public void setNote( String value ){
		data.setValue( "Note", value );
	}
	
	public boolean getNull_Note(){
		return data.getNull( "Note" );
	}
	
	public void setNull_Note(){
		data.setNull( "Note" );
	}
	
	/**
	 * Because the id is Resource, setId overwrites Resource and getId reflects any later
	 * setResource call.
	 */
	public String getId(){ return getResource(); }
	public void setId( String value ){ setResource( value ); }
}
