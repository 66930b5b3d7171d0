package de.norvovex.pmkernel;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.DocumentValidity;

/**
 * Base of every kernel entity. Type and id together form its address; two entities with the same
 * address stand for the same record.
 */
public interface Entity {

	public EntityType getEntityType();

	public String getId();

	public EntityAddress getEntityAddress();

	public String getCaption(boolean includeType);

	/**
	 * Looks up another entity of the same type by its id; null if there is none.
	 */
	public Entity find(String id);

	public void save() throws ApplicationException, DatastoreException;

	public void remove() throws ApplicationException, DatastoreException;

	public void reload() throws DatastoreException;

	/**
	 * Performs domain logic validation; null when there is nothing to report.
	 */
	public DocumentValidity checkValid();

}
