/*
 * Implements the ticket-import Module entity on top of a NamedDataSupport, keeping each setting
 * under a capitalized string key with the realm type fixed to MODULE. The settings fall into four
 * kinds: plain strings (name, class, cron schedule, delete action and references), flags read as
 * primitives, one referenced ConditionConfig resolved through entityValue, and raw collections.
 * The collections hold the ticket and job mappings, default and fixed values, duplicates and
 * renames. Each setting has a getter, a setter and two null accessors on the same key, and the Id
 * is simply the Name.
 */
package de.norvovex.projectile.modules.ticketImport.impl;

import com.infodesire.v20.condition.ConditionConfig;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectile.modules.ticketImport.Module;
import de.norvovex.projectile.modules.ticketImport.TicketImportConfigRealmType;

import java.util.Collection;

//----------------------------------------------------------------------------------------------------------------------
public class ModuleImpl
	extends  AbstractEntityImpl
	implements Module {

	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm, NamedDataSupport data ) {
		// The fourth argument is the key "Name", which the Name accessors and the Id alias below
		// also use.
		super( realm, TicketImportConfigRealmType.MODULE, data, "Name" );
	}
	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm, Document document ) {
		// A Document is wrapped for key-based access. The realm must be an AbstractEntityRealm,
		// otherwise the cast throws ClassCastException before the superclass constructor runs.
		super( realm, TicketImportConfigRealmType.MODULE, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Name" );
	}
	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm ) {
		// Gives the entity a new SimpleNamedDataSupport of its own, shared with no other entity.
		super( realm, TicketImportConfigRealmType.MODULE, new SimpleNamedDataSupport(), "Name" );
	}
	//------------------------------------------------------------------
	public ModuleImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		// Uses the store returned by the other entity's getData under this class's MODULE type,
		// whatever type that entity had.
		super( realm, TicketImportConfigRealmType.MODULE, entity.getData(), "Name" );
	}
	//------------------------------------------------------------------
	public String getName() {
		// getId delegates here, so this value is also the entity's Id.
		return data.stringValue( "Name" );
	}
	//------------------------------------------------------------------
	public void setName( String value ) {
		// Writing Name also changes what getId returns.
		data.setValue( "Name", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_Name() {
		// The four Name accessors must keep one key string; changing it in one place only would
		// make them address different keys.
		return data.getNull( "Name" );
	}
	//------------------------------------------------------------------
	public void setNull_Name() {
		data.setNull( "Name" );
	}
	//------------------------------------------------------------------
	public boolean getInServer() {
		// booleanValue gives a primitive, so this getter cannot show whether InServer is null;
		// call getNull_InServer first when that matters.
		return data.booleanValue( "InServer" );
	}
	//------------------------------------------------------------------
	public void setInServer( boolean value ) {
		// Stores the flag under the same key the getter reads; there is no way to store null
		// through this setter.
		data.setValue( "InServer", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_InServer() {
		return data.getNull( "InServer" );
	}
	//------------------------------------------------------------------
	public void setNull_InServer() {
		// Clearing is the only way to make the flag null again after a value has been set.
		data.setNull( "InServer" );
	}
	//------------------------------------------------------------------
	public boolean getInClient() {
		// As with InServer, only getNull_InClient tells a null flag apart from a stored one.
		return data.booleanValue( "InClient" );
	}
	//------------------------------------------------------------------
	public void setInClient( boolean value ) {
		data.setValue( "InClient", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_InClient() {
		return data.getNull( "InClient" );
	}
	//------------------------------------------------------------------
	public void setNull_InClient() {
		data.setNull( "InClient" );
	}
	//------------------------------------------------------------------
	public String getClassname() {
		// The class name is stored as text only; nothing in this class loads or checks it.
		return data.stringValue( "Classname" );
	}
	//------------------------------------------------------------------
	public void setClassname( String value ) {
		data.setValue( "Classname", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_Classname() {
		return data.getNull( "Classname" );
	}
	//------------------------------------------------------------------
	public void setNull_Classname() {
		data.setNull( "Classname" );
	}
	//------------------------------------------------------------------
	public String getCronExpression() {
		// The cron expression is kept as plain text. Its syntax is not parsed or checked here, so
		// a malformed value is stored as given.
		return data.stringValue( "CronExpression" );
	}
	//------------------------------------------------------------------
	public void setCronExpression( String value ) {
		data.setValue( "CronExpression", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_CronExpression() {
		// Tells whether a schedule is stored at all, separately from what text it holds.
		return data.getNull( "CronExpression" );
	}
	//------------------------------------------------------------------
	public void setNull_CronExpression() {
		data.setNull( "CronExpression" );
	}
	//------------------------------------------------------------------
	public ConditionConfig getStartCondition() throws DataNotFoundException {
		// Unlike the string references below, this resolves a referenced entity through
		// entityValue and casts it. It may throw DataNotFoundException, and an entity of another
		// class fails the cast with ClassCastException.
		return (ConditionConfig)data.entityValue( "StartCondition" );
	}
	//------------------------------------------------------------------
	public void setStartCondition( ConditionConfig value ) {
		// Stores the ConditionConfig object itself under StartCondition, the key the getter
		// resolves.
		data.setValue( "StartCondition", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_StartCondition() {
		// Declares no DataNotFoundException and skips the cast, unlike getStartCondition, so it
		// can test for a missing condition first.
		return data.getNull( "StartCondition" );
	}
	//------------------------------------------------------------------
	public void setNull_StartCondition() {
		data.setNull( "StartCondition" );
	}
	//------------------------------------------------------------------
	public String getDeleteAction() {
		// The delete action is a free string; this class enforces no set of allowed values.
		return data.stringValue( "DeleteAction" );
	}
	//------------------------------------------------------------------
	public void setDeleteAction( String value ) {
		data.setValue( "DeleteAction", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_DeleteAction() {
		return data.getNull( "DeleteAction" );
	}
	//------------------------------------------------------------------
	public void setNull_DeleteAction() {
		data.setNull( "DeleteAction" );
	}
	//------------------------------------------------------------------
	public String getEmployeeReference() {
		// The employee, module, customer and project references are kept as plain strings, not
		// resolved entities, so nothing here checks that the referenced record exists.
		return data.stringValue( "EmployeeReference" );
	}
	//------------------------------------------------------------------
	public void setEmployeeReference( String value ) {
		data.setValue( "EmployeeReference", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_EmployeeReference() {
		return data.getNull( "EmployeeReference" );
	}
	//------------------------------------------------------------------
	public void setNull_EmployeeReference() {
		data.setNull( "EmployeeReference" );
	}
	//------------------------------------------------------------------
	public String getModuleReference() {
		// Same string handling as EmployeeReference, under its own key.
		return data.stringValue( "ModuleReference" );
	}
	//------------------------------------------------------------------
	public void setModuleReference( String value ) {
		data.setValue( "ModuleReference", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_ModuleReference() {
		return data.getNull( "ModuleReference" );
	}
	//------------------------------------------------------------------
	public void setNull_ModuleReference() {
		data.setNull( "ModuleReference" );
	}
	//------------------------------------------------------------------
	public String getCustomerReference() {
		// Same string handling as the other references.
		return data.stringValue( "CustomerReference" );
	}
	//------------------------------------------------------------------
	public void setCustomerReference( String value ) {
		data.setValue( "CustomerReference", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_CustomerReference() {
		return data.getNull( "CustomerReference" );
	}
	//------------------------------------------------------------------
	public void setNull_CustomerReference() {
		data.setNull( "CustomerReference" );
	}
	//------------------------------------------------------------------
	public Collection getMappingType() {
		// Returns the raw Collection stored under MappingType. No element type is fixed here, so
		// callers must know what the entries hold.
		return data.collectionValue( "MappingType" );
	}
	//------------------------------------------------------------------
	public void setMappingType( Collection value ) {
		// Replaces the whole MappingType collection in one call; this class offers no per-entry
		// add or remove.
		data.setValue( "MappingType", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_MappingType() {
		// A null MappingType is distinct from an empty collection, and only this accessor reports
		// it.
		return data.getNull( "MappingType" );
	}
	//------------------------------------------------------------------
	public void setNull_MappingType() {
		data.setNull( "MappingType" );
	}
	//------------------------------------------------------------------
	public Collection getMappingSeverity() {
		// MappingSeverity and MappingStatus follow the same raw-collection pattern as MappingType,
		// each under its own key.
		return data.collectionValue( "MappingSeverity" );
	}
	//------------------------------------------------------------------
	public void setMappingSeverity( Collection value ) {
		data.setValue( "MappingSeverity", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_MappingSeverity() {
		return data.getNull( "MappingSeverity" );
	}
	//------------------------------------------------------------------
	public void setNull_MappingSeverity() {
		data.setNull( "MappingSeverity" );
	}
	//------------------------------------------------------------------
	public Collection getMappingStatus() {
		// Status mappings are kept apart from type and severity mappings, so updating one leaves
		// the others unchanged.
		return data.collectionValue( "MappingStatus" );
	}
	//------------------------------------------------------------------
	public void setMappingStatus( Collection value ) {
		data.setValue( "MappingStatus", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_MappingStatus() {
		return data.getNull( "MappingStatus" );
	}
	//------------------------------------------------------------------
	public void setNull_MappingStatus() {
		data.setNull( "MappingStatus" );
	}
	//------------------------------------------------------------------
	public Collection getDefaultTicketValues() {
		// Default ticket values and fixed ticket values use separate keys, so setting one leaves
		// the other as it was.
		return data.collectionValue( "DefaultTicketValues" );
	}
	//------------------------------------------------------------------
	public void setDefaultTicketValues( Collection value ) {
		data.setValue( "DefaultTicketValues", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_DefaultTicketValues() {
		return data.getNull( "DefaultTicketValues" );
	}
	//------------------------------------------------------------------
	public void setNull_DefaultTicketValues() {
		data.setNull( "DefaultTicketValues" );
	}
	//------------------------------------------------------------------
	public Collection getFixedTicketValues() {
		// Read as one raw collection like the default values; any merging of defaults and fixed
		// values is left to code outside this class.
		return data.collectionValue( "FixedTicketValues" );
	}
	//------------------------------------------------------------------
	public void setFixedTicketValues( Collection value ) {
		data.setValue( "FixedTicketValues", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_FixedTicketValues() {
		return data.getNull( "FixedTicketValues" );
	}
	//------------------------------------------------------------------
	public void setNull_FixedTicketValues() {
		data.setNull( "FixedTicketValues" );
	}
	//------------------------------------------------------------------
	public Collection getTicketFieldDuplicates() {
		// Each ticket field list, duplicates here and renames below, is read and written as one
		// whole collection under its own key.
		return data.collectionValue( "TicketFieldDuplicates" );
	}
	//------------------------------------------------------------------
	public void setTicketFieldDuplicates( Collection value ) {
		data.setValue( "TicketFieldDuplicates", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_TicketFieldDuplicates() {
		return data.getNull( "TicketFieldDuplicates" );
	}
	//------------------------------------------------------------------
	public void setNull_TicketFieldDuplicates() {
		data.setNull( "TicketFieldDuplicates" );
	}
	//------------------------------------------------------------------
	public Collection getTicketFieldRenames() {
		// TicketFieldRenames shares no storage with JobFieldRenames, even though both hold
		// renames.
		return data.collectionValue( "TicketFieldRenames" );
	}
	//------------------------------------------------------------------
	public void setTicketFieldRenames( Collection value ) {
		data.setValue( "TicketFieldRenames", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_TicketFieldRenames() {
		return data.getNull( "TicketFieldRenames" );
	}
	//------------------------------------------------------------------
	public void setNull_TicketFieldRenames() {
		data.setNull( "TicketFieldRenames" );
	}
	//------------------------------------------------------------------
	public boolean getAssignJobs() {
		// AssignJobs, like the other flags, comes back as a primitive; getNull_AssignJobs tells an
		// unset value apart.
		return data.booleanValue( "AssignJobs" );
	}
	//------------------------------------------------------------------
	public void setAssignJobs( boolean value ) {
		data.setValue( "AssignJobs", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_AssignJobs() {
		return data.getNull( "AssignJobs" );
	}
	//------------------------------------------------------------------
	public void setNull_AssignJobs() {
		data.setNull( "AssignJobs" );
	}
	//------------------------------------------------------------------
	public String getProjectReference() {
		// ProjectReference is a plain string like the other references and is not resolved to an
		// entity here.
		return data.stringValue( "ProjectReference" );
	}
	//------------------------------------------------------------------
	public void setProjectReference( String value ) {
		data.setValue( "ProjectReference", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_ProjectReference() {
		return data.getNull( "ProjectReference" );
	}
	//------------------------------------------------------------------
	public void setNull_ProjectReference() {
		data.setNull( "ProjectReference" );
	}
	//------------------------------------------------------------------
	public Collection getDefaultJobValues() {
		// The job-side collections, DefaultJobValues through JobFieldRenames, mirror the
		// ticket-side ones with their own keys, so changing a ticket setting never alters the
		// matching job setting.
		return data.collectionValue( "DefaultJobValues" );
	}
	//------------------------------------------------------------------
	public void setDefaultJobValues( Collection value ) {
		data.setValue( "DefaultJobValues", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_DefaultJobValues() {
		return data.getNull( "DefaultJobValues" );
	}
	//------------------------------------------------------------------
	public void setNull_DefaultJobValues() {
		data.setNull( "DefaultJobValues" );
	}
	//------------------------------------------------------------------
	public Collection getFixedJobValues() {
		// Fixed job values are stored apart from the default job values above.
		return data.collectionValue( "FixedJobValues" );
	}
	//------------------------------------------------------------------
	public void setFixedJobValues( Collection value ) {
		data.setValue( "FixedJobValues", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_FixedJobValues() {
		return data.getNull( "FixedJobValues" );
	}
	//------------------------------------------------------------------
	public void setNull_FixedJobValues() {
		data.setNull( "FixedJobValues" );
	}
	//------------------------------------------------------------------
	public Collection getJobFieldDuplicates() {
		// Job field duplicates use the same whole-collection pattern as TicketFieldDuplicates.
		return data.collectionValue( "JobFieldDuplicates" );
	}
	//------------------------------------------------------------------
	public void setJobFieldDuplicates( Collection value ) {
		data.setValue( "JobFieldDuplicates", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_JobFieldDuplicates() {
		return data.getNull( "JobFieldDuplicates" );
	}
	//------------------------------------------------------------------
	public void setNull_JobFieldDuplicates() {
		data.setNull( "JobFieldDuplicates" );
	}
	//------------------------------------------------------------------
	public Collection getJobFieldRenames() {
		return data.collectionValue( "JobFieldRenames" );
	}
	//------------------------------------------------------------------
	public void setJobFieldRenames( Collection value ) {
		data.setValue( "JobFieldRenames", value );
	}
	//------------------------------------------------------------------
	public boolean getNull_JobFieldRenames() {
		return data.getNull( "JobFieldRenames" );
	}
	//------------------------------------------------------------------
	public void setNull_JobFieldRenames() {
		// Clearing marks only JobFieldRenames as null and leaves TicketFieldRenames unchanged.
		data.setNull( "JobFieldRenames" );
	}
	//------------------------------------------------------------------
	public String getId() {
		// The Id has no key of its own: getId reads Name and setId writes Name, so changing the Id
		// renames the module.
		return getName();
	}
	//------------------------------------------------------------------
	public void setId( String value ) {
		setName( value );
	}
	//------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
