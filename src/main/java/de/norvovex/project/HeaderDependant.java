package de.norvovex.project;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;

/**
 * Common interface for BOB types which belong to a header,
 * i.e. may be contained in an {@link com.infodesire.v20.document.CollectionDocument
 * CollectionDocument} of a {@link de.norvovex.project.Header Header}.
 */
public interface HeaderDependant extends BusinessObject {


    /**
     * Retrieves the header.
     */
    public Header getHeader();


    /**
     * Returns the line's own document. HeaderUtils sets the header's rights on it and saves it.
     */
    public Document getDocument();


    /**
     * If there is a header, adopts the rights from the header.
     * If the parameter is true, saves this object.
     */
    public void adoptHeaderRights( boolean save )
        throws DatastoreException, ApplicationException;


}
