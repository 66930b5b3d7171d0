package de.norvovex.pmkernel.document;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.figures.FigureAgeDefinition;

/**
 * Interface for all document based entities.
 * This simply provides access to the encapsulated document.
 */
public interface DocumentBasedEntity {

    /**
     * The backing document. Every accessor of an implementing entity reads and writes its fields
     * directly.
     */
    public Document getDocument();

    /** Orders a recalculation of figures. */
    public boolean recalculateFigures(
            FigureAgeDefinition age, boolean onlyVisible,
            boolean recalculateOutdated );
}
