package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

/**
 * Whether a job is released for time tracking automatically.
 */
public class AutoReleaseForTTColumn extends JobBasedColumn {

    public final static String FIELD_NAME = "AutomatedReleaseForTimeTracker";

    public AutoReleaseForTTColumn() {
        super();
        setCaption( new LocalizedString( "Document", FIELD_NAME ) );
        setField( FIELD_NAME );
    }

}
