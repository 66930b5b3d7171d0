/*
 * Access key for one presence in the working-times dialog, placed under DIALOG_PRESENCE and
 * localized under TrackEmployeePresencesView.
 */
package de.norvovex.tracking.access;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

public class DialogPresenceKey extends SimpleKey {

    public DialogPresenceKey( String presence ) {
        super( TrackingAcl.DIALOG_PRESENCE, presence, new LocalizedString( "TrackEmployeePresencesView", presence ) );
    }
}
