package de.norvovex.project;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;

/**
 * A document that owns a collection of dependant lines.
 */
public interface Header {


    /**
     * Gets the collection document of the lines in this header
     */
    public CollectionDocument getLines();


    /**
     * Document of the BOB, not the header !
     */
    public Document getBobData();


}
