/*
 * Access key for one editable document field in the time tracker, placed under EDIT_ACTIONS and
 * localized under Document.
 */
package de.norvovex.tracking.access;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

public class TTEditActionKey extends SimpleKey implements TimeTrackerAcl {

    public TTEditActionKey( String field ) {
        super( TimeTrackerAcl.EDIT_ACTIONS, field, new LocalizedString( "Document", field ) );
    }


}
