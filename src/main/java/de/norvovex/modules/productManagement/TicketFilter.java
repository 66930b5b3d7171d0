package de.norvovex.modules.productManagement;

import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.document.CollectionDocument;

/**
 * A filter of the ticket list: it adds expressions to the ticket query and may narrow the loaded
 * tickets afterwards. The id is the key under which the filter manager keeps it.
 */
public interface TicketFilter {

	String getId();

	void reset();

	void applyQueryFilter( QueryIf query );

	CollectionDocument applyCollectionFilter( CollectionDocument tickets );

}
