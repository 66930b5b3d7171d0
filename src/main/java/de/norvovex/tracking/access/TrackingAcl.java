/*
 * Root of the tracking key tree: TRACKING sits under the global root, with the working-times
 * dialog base and its presence base beneath it. A single key for general time account booking uses
 * the same id as the legacy action name that migration maps onto it.
 */
package de.norvovex.tracking.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.RootKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

public interface TrackingAcl {

    AccessControlKey TRACKING =
            new SimpleKey( RootKey.ROOT, "tracking", new LocalizedString( "ACL", "Base for tracking functionality" ) );

    AccessControlKey ENTER_WORKING_TIMES =
            new SimpleKey( TRACKING, "enterWorkingTimes", new LocalizedString( "ACL", "Base for working times dialog functionality" ) );

    AccessControlKey DIALOG_PRESENCE =
            new SimpleKey( ENTER_WORKING_TIMES, "presence", new LocalizedString( "ACL", "Base for allowed presences" ) );

    String ACTION_ALLOW_GENERAL_TIME_ACCOUNT_BOOKING = "AllowGeneralTimeAccountBooking";

    AccessControlKey ALLOW_GENERAL_TIME_ACCOUNT_BOOKING =
            new SimpleKey( TRACKING, ACTION_ALLOW_GENERAL_TIME_ACCOUNT_BOOKING, new LocalizedString( "ACL", "AllowGeneralTimeAccountBooking" ) );

}
