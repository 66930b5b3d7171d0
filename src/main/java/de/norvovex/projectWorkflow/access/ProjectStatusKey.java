package de.norvovex.projectWorkflow.access;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Key identifying the access control list for a certain project state 
 */
public class ProjectStatusKey
    extends SimpleKey
    implements ProjectWorkflowAcl        
{

    /**
     * 
     * @param activity
     *      Any string constant or a <code>PROJECT_STATUS_*</code>
     *      constant.
     */
    public ProjectStatusKey(String activity)
    {
        // One key per activity string, placed under SET_STATUS. The activity string doubles as the
        // label argument.
        super(SET_STATUS, activity, new LocalizedString("Value.Activity",
            activity));
    }
    
}
