package de.norvovex.workflow.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.RootKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Key tree: workflow > removeHoliday, applyRemovalHoliday. A user who may apply for the removal of
 * a holiday but may not remove it goes through the removal workflow.
 */
public interface ProjectileWorkflowAcl {

    AccessControlKey WORKFLOW =
            new SimpleKey( RootKey.ROOT, "workflow", new LocalizedString( "ACL", "Base for workflow functionality" ) );

    /**
     * The old action names double as key names; migration matches them exactly.
     */
    String ACTION_REMOVE_HOLIDAY = "RemoveHoliday";
    String ACTION_APPLY_REMOVAL_HOLIDAY = "ApplyRemovalHoliday";

    AccessControlKey REMOVE_HOLIDAY =
            new SimpleKey( WORKFLOW, ACTION_REMOVE_HOLIDAY, new LocalizedString( "ACL", "Remove holiday" ) );

    AccessControlKey APPLY_REMOVAL_HOLIDAY =
            new SimpleKey( WORKFLOW, ACTION_APPLY_REMOVAL_HOLIDAY, new LocalizedString( "ACL", "Apply for removal of holiday" ) );

}
