package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;

/**
 * ModuleVersionData: the module head of a version, loaded on first access by the subclass. The
 * subclass reads and writes the plain fields through its document.
 */
public abstract class ModuleVersionData implements ModuleVersion {

	private ModuleHead moduleHead;
	private EntityAddress entityAddress;

	/**
	 * Constructor
	 */
	public ModuleVersionData () {
	// Implementation of abstract class

	}

	/**
	 * Implementation
	 */
	public ModuleHead getModuleHead () {

		// While the field stays null, every call loads again.
		if ( moduleHead == null ) {
			loadModuleHead();
		}
		return moduleHead;
	}

	/**
	 * Implementation
	 */
	public void setModuleHead ( ModuleHead moduleHead ) {

		this.moduleHead = moduleHead;
	}

	/**
	 * Load the relation 'ModuleHead'.
	 */
	protected abstract void loadModuleHead ();

	/**
	 * Implementation
	 */
	public EntityType getEntityType () {

		return EntityType.MODULE_VERSION;
	}

	/**
	 * Implementation
	 *
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {

		return getEntityAddress().hashCode();
	}

	/**
	 * Implementation
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals ( Object obj ) {

		return obj instanceof Entity && getEntityAddress().equals(
			( ( Entity )obj ).getEntityAddress() );
	}

	/**
	 * Implementation
	 */
	public EntityAddress getEntityAddress () {

		// The address is created on the first request, and later calls return that same instance.
		if ( entityAddress == null ) {

			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}

	/**
	 * Implementation
	 */
	public String toString () {

		return getCaption( true );
	}
}
