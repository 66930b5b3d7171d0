/*
 * Implements the ModuleHead entity by storing every property as a named field in the inherited
 * data holder. Each accessor forwards to it under a fixed field name: stringValue,
 * collectionValue, entityValue and intValue read, setValue writes, and getNull/setNull test and
 * clear. The four constructors differ only in where that data holder comes from. Each one hands
 * the realm type MODULE_HEAD and the key field name "Id" to the base class. Because each getter,
 * setter and null pair shares one literal field name, renaming a field means changing all four
 * strings together.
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

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.ModuleHead;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/**
 * Implementierung für ModuleHead. The key field is Id.
 */
public class ModuleHeadImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.ModuleHead {

	/**
	 * Wraps an existing data holder supplied by the caller.
	 */
	public ModuleHeadImpl( EntityRealm realm, NamedDataSupport data ) {

		super( realm, PMKernelEntityRealmType.MODULE_HEAD, data, "Id" );

	}


	/**
	 * Builds the field data from a document. The realm must be an AbstractEntityRealm.
	 */
	public ModuleHeadImpl( EntityRealm realm, Document document ) {

		// The cast to AbstractEntityRealm throws ClassCastException when any other EntityRealm is
		// passed. This happens before the base constructor runs, so no entity is built.
		super( realm, PMKernelEntityRealmType.MODULE_HEAD,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Id" );

	}


	/**
	 * Starts from a fresh SimpleNamedDataSupport, which gives a new, unsaved module head with no
	 * fields filled.
	 */
	public ModuleHeadImpl( EntityRealm realm ) {

		super( realm, PMKernelEntityRealmType.MODULE_HEAD, new SimpleNamedDataSupport(), "Id" );

	}


	/**
	 * Takes its field data from another entity's getData(), so the new instance reads the same
	 * named fields the given entity exposes.
	 */
	public ModuleHeadImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		super( realm, PMKernelEntityRealmType.MODULE_HEAD, entity.getData(), "Id" );

	}


	/**
	 * Id is the field name given as the key to the base constructor. Changes made through setId or
	 * setNull_Id therefore change the key value the base class is told about.
	 */
	public String getId() {

		return data.stringValue( "Id" );

	}


	public void setId( String value ) {

		data.setValue( "Id", value );

	}


	public boolean getNull_Id() {

		return data.getNull( "Id" );

	}


	public void setNull_Id() {

		data.setNull( "Id" );

	}


	public String getName() {

		return data.stringValue( "Name" );

	}


	public void setName( String value ) {

		data.setValue( "Name", value );

	}


	public boolean getNull_Name() {

		return data.getNull( "Name" );

	}


	public void setNull_Name() {

		data.setNull( "Name" );

	}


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


	public String getType() {

		return data.stringValue( "Type" );

	}


	public void setType( String value ) {

		data.setValue( "Type", value );

	}


	public boolean getNull_Type() {

		return data.getNull( "Type" );

	}


	public void setNull_Type() {

		data.setNull( "Type" );

	}


	/**
	 * Collection getters return whatever collectionValue yields for the field. No element type is
	 * enforced here, because the collection is raw.
	 */
	public Collection getKeywords() {

		return data.collectionValue( "Keywords" );

	}


	public void setKeywords( Collection value ) {

		data.setValue( "Keywords", value );

	}


	public boolean getNull_Keywords() {

		return data.getNull( "Keywords" );

	}


	public void setNull_Keywords() {

		data.setNull( "Keywords" );

	}


	/**
	 * The result of entityValue is cast to ModuleHead. If the stored reference resolves to a
	 * different entity type, the cast throws ClassCastException. A missing target surfaces as
	 * DataNotFoundException.
	 */
	public ModuleHead getParent() throws DataNotFoundException {

		return (ModuleHead) data.entityValue( "Parent" );

	}


	/**
	 * Stores the reference under "Parent" and does not update SubModules on the other side.
	 * Keeping the two directions consistent is up to the caller.
	 */
	public void setParent( ModuleHead value ) {

		data.setValue( "Parent", value );

	}


	public boolean getNull_Parent() {

		return data.getNull( "Parent" );

	}


	public void setNull_Parent() {

		data.setNull( "Parent" );

	}


	public Collection getSubModules() {

		return data.collectionValue( "SubModules" );

	}


	public void setSubModules( Collection value ) {

		data.setValue( "SubModules", value );

	}


	public boolean getNull_SubModules() {

		return data.getNull( "SubModules" );

	}


	public void setNull_SubModules() {

		data.setNull( "SubModules" );

	}


	public Collection getInformed() {

		return data.collectionValue( "Informed" );

	}


	public void setInformed( Collection value ) {

		data.setValue( "Informed", value );

	}


	public boolean getNull_Informed() {

		return data.getNull( "Informed" );

	}


	public void setNull_Informed() {

		data.setNull( "Informed" );

	}


	public Collection getDevelopers() {

		return data.collectionValue( "Developers" );

	}


	public void setDevelopers( Collection value ) {

		data.setValue( "Developers", value );

	}


	public boolean getNull_Developers() {

		return data.getNull( "Developers" );

	}


	public void setNull_Developers() {

		data.setNull( "Developers" );

	}


	public Collection getTesters() {

		return data.collectionValue( "Testers" );

	}


	public void setTesters( Collection value ) {

		data.setValue( "Testers", value );

	}


	public boolean getNull_Testers() {

		return data.getNull( "Testers" );

	}


	public void setNull_Testers() {

		data.setNull( "Testers" );

	}


	public Collection getApprovers() {

		return data.collectionValue( "Approvers" );

	}


	public void setApprovers( Collection value ) {

		data.setValue( "Approvers", value );

	}


	public boolean getNull_Approvers() {

		return data.getNull( "Approvers" );

	}


	public void setNull_Approvers() {

		data.setNull( "Approvers" );

	}


	public Collection getProjects() {

		return data.collectionValue( "Projects" );

	}


	public void setProjects( Collection value ) {

		data.setValue( "Projects", value );

	}


	public boolean getNull_Projects() {

		return data.getNull( "Projects" );

	}


	public void setNull_Projects() {

		data.setNull( "Projects" );

	}


	/**
	 * DependentModuleHeads and DependsOnModuleHeads are stored as two independent fields. Adding a
	 * dependency in one does not add the inverse entry in the other.
	 */
	public Collection getDependentModuleHeads() {

		return data.collectionValue( "DependentModuleHeads" );

	}


	public void setDependentModuleHeads( Collection value ) {

		data.setValue( "DependentModuleHeads", value );

	}


	public boolean getNull_DependentModuleHeads() {

		return data.getNull( "DependentModuleHeads" );

	}


	public void setNull_DependentModuleHeads() {

		data.setNull( "DependentModuleHeads" );

	}


	public Collection getDependsOnModuleHeads() {

		return data.collectionValue( "DependsOnModuleHeads" );

	}


	public void setDependsOnModuleHeads( Collection value ) {

		data.setValue( "DependsOnModuleHeads", value );

	}


	public boolean getNull_DependsOnModuleHeads() {

		return data.getNull( "DependsOnModuleHeads" );

	}


	public void setNull_DependsOnModuleHeads() {

		data.setNull( "DependsOnModuleHeads" );

	}


	public Collection getJobs() {

		return data.collectionValue( "Jobs" );

	}


	public void setJobs( Collection value ) {

		data.setValue( "Jobs", value );

	}


	public boolean getNull_Jobs() {

		return data.getNull( "Jobs" );

	}


	public void setNull_Jobs() {

		data.setNull( "Jobs" );

	}


	public Collection getTickets() {

		return data.collectionValue( "Tickets" );

	}


	public void setTickets( Collection value ) {

		data.setValue( "Tickets", value );

	}


	public boolean getNull_Tickets() {

		return data.getNull( "Tickets" );

	}


	public void setNull_Tickets() {

		data.setNull( "Tickets" );

	}


	public String getObtainingMode() {

		return data.stringValue( "ObtainingMode" );

	}


	public void setObtainingMode( String value ) {

		data.setValue( "ObtainingMode", value );

	}


	public boolean getNull_ObtainingMode() {

		return data.getNull( "ObtainingMode" );

	}


	public void setNull_ObtainingMode() {

		data.setNull( "ObtainingMode" );

	}


	/**
	 * Supplier is stored as a reference and cast to Customer on read. As with Parent, a mismatched
	 * stored type fails with ClassCastException.
	 */
	public Customer getSupplier() throws DataNotFoundException {

		return (Customer) data.entityValue( "Supplier" );

	}


	public void setSupplier( Customer value ) {

		data.setValue( "Supplier", value );

	}


	public boolean getNull_Supplier() {

		return data.getNull( "Supplier" );

	}


	public void setNull_Supplier() {

		data.setNull( "Supplier" );

	}


	/**
	 * Returns a primitive int, so an unset version number cannot be told apart from a number
	 * through this getter alone. Check getNull_CurrentVersionNumber first.
	 */
	public int getCurrentVersionNumber() {

		return data.intValue( "CurrentVersionNumber" );

	}


	public void setCurrentVersionNumber( int value ) {

		data.setValue( "CurrentVersionNumber", value );

	}


	public boolean getNull_CurrentVersionNumber() {

		return data.getNull( "CurrentVersionNumber" );

	}


	public void setNull_CurrentVersionNumber() {

		data.setNull( "CurrentVersionNumber" );

	}


	/**
	 * Versions is kept separate from CurrentVersionNumber. Neither setter updates the other.
	 */
	public Collection getVersions() {

		return data.collectionValue( "Versions" );

	}


	public void setVersions( Collection value ) {

		data.setValue( "Versions", value );

	}


	public boolean getNull_Versions() {

		return data.getNull( "Versions" );

	}


	public void setNull_Versions() {

		data.setNull( "Versions" );

	}

}
