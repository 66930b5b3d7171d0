/*
 * Binds the column to the "Description" field, with its caption taken from the "Document" bundle
 * and 30 text columns wide.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

/**
 * Description column; shown once per process.
 */
public class DescriptionColumn extends ProcessBasedColumn {

    public final static String FIELD_NAME = "Description";

    public DescriptionColumn() {
        super();
        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 30 );
    }

}
