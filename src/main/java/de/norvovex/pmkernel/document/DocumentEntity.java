package de.norvovex.pmkernel.document;

import java.util.List;

/**
 * Interface for entities which are based on a set of documents.
 */
public interface DocumentEntity {

    /** Returns the documents this entity is based on. */
    public List getDocuments();

}
