package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ReleaseHead;
import de.norvovex.pmkernel.ReleaseVersion;
import de.norvovex.pmkernel.data.ReleaseHeadData;

import java.util.ArrayList;
import java.util.List;

/**
 * A release of a product.
 */
public abstract class ReleaseHeadModel extends ReleaseHeadData implements Container {

	// module listing //////////////////////////////////////////////////////////

	/**
	 * The module versions of this release: those of all its versions and of the included
	 * releases, without those of the excluded releases. Each module version is listed once.
	 */
	public List createModuleListing() {
		List result = new ArrayList();
		EntityList versions = getVersions();
		for( int i = 0; versions != null && i < versions.size(); i++ ) {
			addNew( result, ( (ReleaseVersion) versions.getEntity( i ) ).createModuleListing() );
		}
		EntityList include = getInclude();
		for( int i = 0; include != null && i < include.size(); i++ ) {
			addNew( result, ( (ReleaseHead) include.getEntity( i ) ).createModuleListing() );
		}
		EntityList exclude = getExclude();
		for( int i = 0; exclude != null && i < exclude.size(); i++ ) {
			result.removeAll( ( (ReleaseHead) exclude.getEntity( i ) ).createModuleListing() );
		}
		return result;
	}

	private static void addNew( List result, List entries ) {
		for( int i = 0; i < entries.size(); i++ ) {
			if( !result.contains( entries.get( i ) ) ) {
				result.add( entries.get( i ) );
			}
		}
	}

	// event notification ///////////////////////////////////////////////////////

	public void notifyAdd( EntityList list, int pos, Entity entity ) {
	// processing when other entities are added to this entity
	}

	public void notifyRemove( EntityList list, int pos, Entity entity ) {
	// processing when the entity has been removed from this container
	}

	/**
	 * Performs domain logic validation.
	 */
	public DocumentValidity checkValid() {
	// No domain rules are checked; callers get null rather than a validity object.
	return null;
	}

}
