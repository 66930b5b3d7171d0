package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ReleaseVersion;
import de.norvovex.pmkernel.data.ReleaseVersionData;

import java.util.ArrayList;
import java.util.List;

/**
 * A version of a release.
 */
public abstract class ReleaseVersionModel extends ReleaseVersionData implements Container {

	// module listing //////////////////////////////////////////////////////////

	/**
	 * The module versions of this release version and of the included versions, without those
	 * of the excluded versions. Each module version is listed once.
	 */
	public List createModuleListing() {
		List result = new ArrayList();
		EntityList moduleVersions = getModuleVersions();
		for( int i = 0; moduleVersions != null && i < moduleVersions.size(); i++ ) {
			if( !result.contains( moduleVersions.getEntity( i ) ) ) {
				result.add( moduleVersions.getEntity( i ) );
			}
		}
		EntityList include = getInclude();
		for( int i = 0; include != null && i < include.size(); i++ ) {
			addNew( result, ( (ReleaseVersion) include.getEntity( i ) ).createModuleListing() );
		}
		EntityList exclude = getExclude();
		for( int i = 0; exclude != null && i < exclude.size(); i++ ) {
			result.removeAll( ( (ReleaseVersion) exclude.getEntity( i ) ).createModuleListing() );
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
