package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

/**
 * Planned begin; every entity type has one (a milestone its date).
 */
public class BeginDatePlanningColumn extends SimpleFieldColumn {

    public final static String FIELD_NAME = "BeginDatePlanning";

    public BeginDatePlanningColumn() {
        super();
        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 10 );
    }

}
