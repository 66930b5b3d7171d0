/*
 * Exposes a resource usage's fields as typed getters and setters over the inherited named-value
 * data object, using the same four accessors per field as ResourceItemImpl. A usage links to one
 * ResourceItem through Type and to one Project, and the getters cast the resolved entities to
 * those interfaces. It also carries a collection of employees, a start and end date-time, three
 * duration figures and free text. The constructors choose where the data object comes from, and
 * the id is the ResourceUsage field.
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

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.ResourceItem;
import de.norvovex.pmkernel2.entities.ResourceUsage;

import java.util.Collection;
import java.util.Date;

public class ResourceUsageImpl extends AbstractEntityImpl implements ResourceUsage {
	public ResourceUsageImpl( EntityRealm realm, NamedDataSupport data ){
		super( realm, PMKernelEntityRealmType.RESOURCE_USAGE, data, "ResourceUsage" );
	}
	
	/**
	 * The realm is cast to AbstractEntityRealm while the arguments are evaluated, so any other
	 * realm type throws ClassCastException before construction.
	 */
	public ResourceUsageImpl( EntityRealm realm, Document document ) {
		super( realm, PMKernelEntityRealmType.RESOURCE_USAGE, new DocumentNamedDataSupport((AbstractEntityRealm)realm, document), "ResourceUsage" );
	}
	
	public ResourceUsageImpl( EntityRealm realm ){
		super( realm, PMKernelEntityRealmType.RESOURCE_USAGE, new SimpleNamedDataSupport(), "ResourceUsage" );
	}
	
	/**
	 * Reads the other entity's getData(), so the result is typed as a resource usage whatever the
	 * source entity was. A null entity throws NullPointerException.
	 */
	public ResourceUsageImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, PMKernelEntityRealmType.RESOURCE_USAGE, entity.getData(), "ResourceUsage" );
	}
	
	/**
	 * "ResourceUsage" is both the type name passed to the superclass and the key of the id field
	 * that getId and setId delegate to.
	 */
	public String getResourceUsage() {
		return data.stringValue( "ResourceUsage" );
	}
	
	public void setResourceUsage( String value ){
		data.setValue( "ResourceUsage", value );
	}
	
	public boolean getNull_ResourceUsage(){
		return data.getNull( "ResourceUsage" );
	}
	
	public void setNull_ResourceUsage(){
		data.setNull( "ResourceUsage" );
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
	
	/**
	 * entityValue returns a plain Entity that is cast to ResourceItem. A stored reference of any
	 * other type throws ClassCastException, and a missing one raises DataNotFoundException.
	 */
	public ResourceItem getType() throws DataNotFoundException {
		return (ResourceItem)data.entityValue( "Type" );
	}
	
	public void setType( ResourceItem value ){
		data.setValue( "Type", value );
	}
	
	public boolean getNull_Type(){
		return data.getNull( "Type" );
	}
	
	public void setNull_Type(){
		data.setNull( "Type" );
	}
	
	public String getResourceStatus() {
		return data.stringValue( "ResourceStatus" );
	}
	
	public void setResourceStatus( String value ){
		data.setValue( "ResourceStatus", value );
	}
	
	public boolean getNull_ResourceStatus(){
		return data.getNull( "ResourceStatus" );
	}
	
	public void setNull_ResourceStatus(){
		data.setNull( "ResourceStatus" );
	}
	
	/**
	 * Cast in the same way as Type. The reference must resolve to a Project.
	 */
	public Project getProject() throws DataNotFoundException {
		return (Project)data.entityValue( "Project" );
	}
	
	public void setProject( Project value ){
		data.setValue( "Project", value );
	}
	
	public boolean getNull_Project(){
		return data.getNull( "Project" );
	}
	
	public void setNull_Project(){
		data.setNull( "Project" );
	}
	
	/**
	 * Takes and returns a raw Collection, so the element type is not checked here.
	 */
	public Collection getEmployee() {
		return data.collectionValue( "Employee" );
	}
	
	public void setEmployee( Collection value ){
		data.setValue( "Employee", value );
	}
	
	public boolean getNull_Employee(){
		return data.getNull( "Employee" );
	}
	
	public void setNull_Employee(){
		data.setNull( "Employee" );
	}
	
	/**
	 * Reads the value through dateTimeValue, whereas ResourceItemImpl reads Start and End through
	 * dateValue.
	 */
	public Date getDateStart() {
		return data.dateTimeValue( "DateStart" );
	}
	
	public void setDateStart( Date value ){
		data.setValue( "DateStart", value );
	}
	
	public boolean getNull_DateStart(){
		return data.getNull( "DateStart" );
	}
	
	public void setNull_DateStart(){
		data.setNull( "DateStart" );
	}
	
	public Date getDateEnd() {
		return data.dateTimeValue( "DateEnd" );
	}
	
	public void setDateEnd( Date value ){
		data.setValue( "DateEnd", value );
	}
	
	public boolean getNull_DateEnd(){
		return data.getNull( "DateEnd" );
	}
	
	public void setNull_DateEnd(){
		data.setNull( "DateEnd" );
	}
	
	/**
	 * DurationOfUse, ActualTime and BilledTime are independent doubles. Nothing here derives one
	 * from another or from the dates.
	 */
	public double getDurationOfUse() {
		return data.doubleValue( "DurationOfUse" );
	}
	
	public void setDurationOfUse( double value ){
		data.setValue( "DurationOfUse", value );
	}
	
	public boolean getNull_DurationOfUse(){
		return data.getNull( "DurationOfUse" );
	}
	
	public void setNull_DurationOfUse(){
		data.setNull( "DurationOfUse" );
	}
	
	public double getActualTime() {
		return data.doubleValue( "ActualTime" );
	}
	
	public void setActualTime( double value ){
		data.setValue( "ActualTime", value );
	}
	
	public boolean getNull_ActualTime(){
		return data.getNull( "ActualTime" );
	}
	
	public void setNull_ActualTime(){
		data.setNull( "ActualTime" );
	}
	
	public double getBilledTime() {
		return data.doubleValue( "BilledTime" );
	}
	
	public void setBilledTime( double value ){
		data.setValue( "BilledTime", value );
	}
	
	public boolean getNull_BilledTime(){
		return data.getNull( "BilledTime" );
	}
	
	public void setNull_BilledTime(){
		data.setNull( "BilledTime" );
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
	 * setId writes the ResourceUsage field, so changing the id and changing that field are the
	 * same operation.
	 */
	public String getId(){ return getResourceUsage(); }
	public void setId( String value ){ setResourceUsage( value ); }
}
