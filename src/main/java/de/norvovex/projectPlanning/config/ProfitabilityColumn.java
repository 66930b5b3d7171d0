package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

/**
 * Profitability of a project in percent; the view shows it read-only.
 */
public class ProfitabilityColumn extends ProjectBasedColumn {

    public final static String FIELD_NAME = "Profitability";

    public ProfitabilityColumn() {
        super();
        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 8 );
    }

}
