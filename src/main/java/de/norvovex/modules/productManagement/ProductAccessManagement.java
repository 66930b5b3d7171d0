package de.norvovex.modules.productManagement;

import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityAddress;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.ObjectUtils;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.ModuleHead;
import de.norvovex.pmkernel2.entities.ModuleVersion;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Ticket;
import de.norvovex.projectile.modules.productManagement.Module;
import de.norvovex.projectile.modules.productManagement.ProductManagementConfigRealmType;

import java.util.Iterator;

/**
 * Class takes care of transfering access rights from parents (module heads)
 * to their belongings (versions, tickets, sub modules).
 * 
 * At the moment, the access rights of a parent are inherited by 
 * all of its belongings.
 */
public class ProductAccessManagement implements ApplicationComponent {

	/**
	 * The module configuration stored under the address "ProductManagement"; its inherit flag
	 * gates all work in this class.
	 */
	private Module config;
	private PMEntityRealm entityRealm;
	
	public ProductAccessManagement( ProductManagementConfigRealm configRealm, PMEntityRealm entityRealm ) {
		config = (Module)configRealm.find( new EntityAddress( ProductManagementConfigRealmType.MODULE, "ProductManagement" ) );
		this.entityRealm = entityRealm;		
	}
	
	/**
	 * Checks (and updates) the access rights of a module head and all its 
	 * belongings.
	 * 
	 * @param moduleHead - module to check access rights for
	 * @param parentAccess rights of the parent to inherit; if null, the parent is determined from the module head
	 * @param save true if the document should be saved if rights have been modified
	 */
	public void checkAccessRights( ModuleHead moduleHead, IndividualAccessRights parentAccess, boolean save ) {
		// With inheritance switched off, nothing is updated or saved, including children.
		if( !config.getInheritAccessRights() ) {
			return;
		}
		// Children are visited only when this head's rights changed. Each child is then forced to
		// take this head's relatives and friends and is always saved, whatever the save flag.
		// Sub-modules recurse down the whole tree.
		if(updateAccessRights( moduleHead, parentAccess ) ) { // do we need to save?
			if( save ) {
				try {
					moduleHead.save( UpdateHints.RIGHTS_ONLY );
				}
				catch( BaseException ex ) {
					BsmLogger.logger.error( "Error while setting access rights", ex );
				}
			}
			// sub document (versions, tickets, sub module heads) access rights are updated,
			// this module is a parent of the modules and informs them about the access rights,
			// so they can compare against their access rights
			Iterator versionIterator = moduleHead.getVersions().iterator();
			while( versionIterator.hasNext() ) {
				ModuleVersion moduleVersion = (ModuleVersion)versionIterator.next();
				checkAccessRights( moduleVersion, moduleHead.getIndividualAccessRights(), true  );
			}
			Iterator ticketIterator = moduleHead.getTickets().iterator();
			while( ticketIterator.hasNext() ) {
				Ticket ticket = (Ticket)ticketIterator.next();
				checkAccessRights( ticket, moduleHead.getIndividualAccessRights(), true );
			}
			Iterator subModuleIterator = moduleHead.getSubModules().iterator();
			while( subModuleIterator.hasNext() ) {
				ModuleHead subModule = (ModuleHead)subModuleIterator.next();
				checkAccessRights( subModule, moduleHead.getIndividualAccessRights(), true );
			}
		}
	}

	public void checkAccessRights( ModuleVersion moduleVersion, IndividualAccessRights parentAccess, boolean save) {
		if( !config.getInheritAccessRights() ) {
			return;
		}
		if(updateAccessRights( moduleVersion, parentAccess ) ) {
			if( save ) {
				try {
					moduleVersion.save( UpdateHints.RIGHTS_ONLY );
				}
				catch( BaseException ex ) {
					BsmLogger.logger.error( "Error while setting access rights", ex );
				}
			}
		}
	}
	
	public void checkAccessRights( Ticket ticket, IndividualAccessRights parentAccess, boolean save) {
		if( !config.getInheritAccessRights() ) {
			return;
		}
		if(updateAccessRights( ticket, parentAccess ) ) {
			if( save ) {
				try {
					ticket.save( UpdateHints.RIGHTS_ONLY );
				}
				catch( BaseException ex ) {
					BsmLogger.logger.error( "Error while setting access rights", ex );
				}
			}
		}
	}
	
	/**
	 * Updates the access rights of an entity (module head, ticket and module version)
	 * @param entity The entity updating the rights for
	 * @param forceParentAccess Access known by the parent; if null, the parent will be determined from the entity
	 * @return true if the access rights have been updated
	 */
	private boolean updateAccessRights( Entity entity, IndividualAccessRights forceParentAccess ) {
		// Rights already changed on the entity count as an update without copying the parent's
		// rights, so the caller still saves and propagates them.
		if( entity.rightsHaveChanged() ) {
			return true;
		}
		IndividualAccessRights localRights = entity.getIndividualAccessRights();
		IndividualAccessRights parentRights = null;
		boolean needUpdate = false;

		// A rights set handed in by the parent is always applied, even if it equals the local
		// rights.
		if( forceParentAccess != null ) {
			parentRights = forceParentAccess;
			needUpdate = true;
		}
		else {
			EntityAddress parentAddress = null;
			EntityAddress oldParentAddress = null;
			
			if( parentRights == null ) {
				ModuleHead parent = getParent( entity );
				if( parent != null ) {
					parentRights = parent.getIndividualAccessRights();
					parentAddress = new EntityAddress( parent );
				}
				// The stored version of the entity gives its previous parent. For a new entity
				// this is null, so any current parent counts as changed.
				Entity oldVersion = entity.getRealm().find( new EntityAddress( entity ) );
				if( oldVersion != null ) {
					ModuleHead oldParent = getParent( oldVersion );
					if( oldVersion != null ) {
						oldParent = getParent( oldVersion );				
					}
					if( oldParent != null ) {
						oldParentAddress = new EntityAddress( oldParent ); 
					}
				}
			}
			// inherit the parent's rights only if the parent has changed
			// and the rights are not already inherited
			needUpdate = (	parentRights != null &&
					(!ObjectUtils.equal( parentAddress, oldParentAddress, true )) &&
					!AccessUtils.equalRelativesAndFriends( localRights, parentRights ) ); 
		}
		if( needUpdate ) {
			// Working on a copy keeps the other local settings; only relatives and friends come
			// from the parent.
			IndividualAccessRights newLocalRights = new IndividualAccessRights( localRights );
			newLocalRights.setRelatives( parentRights.getRelatives() );
			newLocalRights.setFriends( parentRights.getFriends() );
			entity.setIndividualAccessRights( newLocalRights );
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for other entity types, for entities without a parent, and when the parent
	 * cannot be found.
	 */
	public static ModuleHead getParent( Entity entity ) {		
		ModuleHead parent = null;
		try {
			if( entity.getEntityType() == PMKernelEntityRealmType.MODULE_HEAD ) {
				parent = ((ModuleHead)entity).getParent();
			}
			else if( entity.getEntityType() == PMKernelEntityRealmType.MODULE_VERSION ) {
				parent = (ModuleHead)((ModuleVersion)entity).getModuleHead();
			}
			else if( entity.getEntityType() == PMKernelEntityRealmType.TICKET ) {
				parent = (ModuleHead)((Ticket)entity).getModuleHead();
			}
		}
		catch( DataNotFoundException ex ) { }
		return parent;
	}
	
	/**
	 * Wraps the document as an entity and determines its parent itself. Other entity types are
	 * ignored.
	 */
	public void checkAccess( Document document, boolean save ) {
		Entity entity = entityRealm.create( document );
		if( entity.getEntityType() == PMKernelEntityRealmType.MODULE_HEAD ) {
			checkAccessRights( (ModuleHead) entity, null, save ); 
		}
		else if( entity.getEntityType() == PMKernelEntityRealmType.MODULE_VERSION ) {
			checkAccessRights( (ModuleVersion) entity, null, save );
		}
		else if( entity.getEntityType() == PMKernelEntityRealmType.TICKET ) {
			checkAccessRights( (Ticket) entity, null, save );
		}
	}
}
