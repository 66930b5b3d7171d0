/*
 * A menu action that opens the project creation dialog in one of two modes, chosen by the option
 * byte given at construction. Caption and icon are derived from that byte: the template mode gets
 * the template caption and icon, and every other value gets the MS Project ones. perform looks up
 * the ProjectCreationConfig component, constructs a ProjectCreationView with it, and shows any
 * exception to the user.
 */
package de.norvovex.area.project;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.action.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.ProjectCreationView;

public class ProjectCreationAction 
implements Action {

    private AccessControlKey accessControlKey;
    /**
     * Compared only against ProjectCreationView.TEMPLATE by the caption and icon getters.
     */
    private byte option;

    public ProjectCreationAction( byte option
                                , AccessControlKey accessControlKey ) {

        this.accessControlKey = accessControlKey;
        this.option = option;
    }

    public AccessControlKey getAccessControlKey() {
        return accessControlKey;
    }

    public LocalizedString getCaption() {
        return ( option == ProjectCreationView.TEMPLATE ) 
            ? ProjectCreationView.CAPTION_TEMPLATE 
            : ProjectCreationView.CAPTION_MSPROJECT;
    }

    public String getIcon() {
        return ( option == ProjectCreationView.TEMPLATE ) 
            ? "projecttemplate" 
            : "importproject";      
    }

    public void perform( Application application ) {

        ProjectCreationConfig projectCreationConfig =
            (ProjectCreationConfig) application.getComponentOfType( ProjectCreationConfig.class );
        try {
            // The view is created only for what its constructor does; no reference to it is kept.
            new ProjectCreationView( application, projectCreationConfig, option );
        } catch ( Exception ex ) {
            // Errors, including a failing view constructor, go to application.show instead of
            // propagating to the caller.
            application.show( ex );
        }
    }

}
