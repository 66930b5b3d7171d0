/*
 * Column for the Probability field, hidden for all but projects through the absence rule of
 * ProjectBasedColumn.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

/**
 * Probability, applies to project only.
 */

public class ProbabilityColumn extends ProjectBasedColumn {

    public ProbabilityColumn() {

        setCaption( new LocalizedString( "Document", "Probability" ) );
        setField( "Probability" );
    }


}
