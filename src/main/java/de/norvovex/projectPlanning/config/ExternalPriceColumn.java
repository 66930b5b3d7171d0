/*
 * Sets up a job-based column whose caption and bound field both come from one name.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

/**
 * External price of a job.
 */
public class ExternalPriceColumn extends JobBasedColumn {

    /**
     * Also the caption key under the Document category.
     */
    public final static String FIELD_NAME = "ExternalPrice";

    public ExternalPriceColumn() {
        super();
        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
        setTextColumns( 10 );
    }

}
