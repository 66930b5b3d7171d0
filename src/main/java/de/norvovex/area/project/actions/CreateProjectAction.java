/*
 * A New Project entry that is both an action and a menu entry, opening the project creation dialog
 * through a ProjectCreationViewStarter. Clicking the entry calls perform with the application
 * stored at construction, so a click and a direct perform share one path. Visibility and enabled
 * state come from the application's ACL for the SHOW_NEW_PROJECT key. The tree-node methods
 * describe a fixed leaf with no children, no selection and no expansion.
 */
package de.norvovex.area.project.actions;

import com.infodesire.v20.action.impl.AbstractAction;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.gui.MenuEntry;
import com.infodesire.v20.gui.MenuEntryRenderer;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.Scroller;
import com.infodesire.v20.util.tree.TreeNode;

import de.norvovex.intro.access.ClassicIntroAccessManager;
import de.norvovex.projectCreation.ProjectCreationViewStarter;

import java.util.Iterator;

public class CreateProjectAction 
extends AbstractAction 
implements MenuEntry
         , ApplicationComponent {

    /**
     * Kept for click and the ACL checks, which receive no application argument.
     */
    private Application application;

    
    public CreateProjectAction( Application application ) {

        super( "clock"
             , new LocalizedString( "Application", "New Project" )
             , ClassicIntroAccessManager.SHOW_NEW_PROJECT
             );
        this.application = application;

    }

    @Override
    public void perform( Application application ) {

        // Each call uses a new starter, so no starter state carries over from an earlier run.
        try {
            ProjectCreationViewStarter starter = 
                new ProjectCreationViewStarter();
            starter.init( application );
            starter.perform( null );       
        } catch ( Exception ex ) {
            // Failures are both logged and shown to the user.
            application.log( ex );
            application.show( ex );
        }
    }

    public void click() {
        perform( application );
    }

    public boolean getBold() {
        return false;
    }

    public boolean getChildrenResolved() {
        return true;
    }

    /**
     * The disabled image is the same file as the normal image.
     */
    public String getDisabledImage() {
        return "project_b1_lightgray_22.gif";
    }

    /**
     * Enabled and visible states are both read for the same access key, so one ACL entry controls
     * both.
     */
    public boolean getEnabled() {
        return application.getAcl().enabledOrNull( getAccessControlKey()
                                                 , true );
    }

    public boolean getExpandable() {
        return false;
    }

    public boolean getExpanded() {
        return false;
    }

    public String getImage() {
        return "project_b1_lightgray_22.gif";
    }

    public MenuEntryRenderer getRenderer() {
        return null;
    }

    public Scroller getScroller() {
        return null;
    }

    public String getSecondaryImage() {
        return null;
    }

    public boolean getSelectable() {
        return false;
    }

    public boolean getSelected() {
        return false;
    }

    public boolean getVisible() {
        return application.getAcl().visibleOrNull( getAccessControlKey()
                                                , true );
    }

    public boolean hasAction() {
        return true;
    }

    /**
     * Expansion and selection are fixed at false, so these setters ignore their argument.
     */
    public void setExpanded(boolean expanded) {
        // nothing to do
    }

    public void setSelected(boolean selected) {
        // nothing to do
    }

    public void add( TreeNode child ) {
        // nothing to do
    }

    public TreeNode find( String name ) {
        return null;
    }

    /**
     * The entry is named after its access key, ClassicIntroAccessManager.SHOW_NEW_PROJECT.
     */
    public String getName() {
       return getAccessControlKey().getName();
    }

    public boolean isLeaf() {
        return true;
    }

    /**
     * As a leaf with size 0 the entry has no children; this returns null instead of an empty
     * iterator.
     */
    public Iterator iterator() {
        return null;
    }

    public int size() {
        return 0;
    }

}
