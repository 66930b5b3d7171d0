/*
 * Hooks the product's areas and the legacy tracking menu into the application's build tree, once,
 * from the constructor. Only a ServletApplication is handled: the root's main menu and areas nodes
 * are looked up. If the main menu has an areas menu, the project, employee and CRM area nodes are
 * added both as areas and as areas-menu entries, with the legacy Produktmanagement menu wrapped
 * and added after the project area when present. Separately, a legacy Erfassung menu, if found, is
 * wrapped as the tracking menu after the view menu and gets the time tracker action as its first
 * entry. Any failure is logged as fatal and swallowed.
 */
package de.norvovex.build;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.build.ApplicationBuilding;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.build.impl.AbstractBuildNode;
import com.infodesire.v20.build.impl.ActionBuildNode;
import com.infodesire.v20.build.impl.LegacyMenuEntryBuildNode;
import com.infodesire.v20.build.impl.RootBuildNode;
import com.infodesire.v20.build.impl.SimpleBuildKey;
import com.infodesire.v20.build.standard.StandardApplicationBuilder;
import com.infodesire.v20.gui.MenuEntry;
import com.infodesire.v20.gui.access.MenuAccessManager;
import com.infodesire.v20.gui.cgi.ServletApplication;

import de.norvovex.area.crm.CrmArea;
import de.norvovex.area.employee.EmployeeArea;
import de.norvovex.area.project.ProjectArea;
import de.norvovex.tracking_2.TimeTrackerAction;

public class StandardProjectileBuilder 
implements ApplicationComponent {

	public static final BuildKey EMPLOYEE_AREA_KEY 
        = new SimpleBuildKey(StandardApplicationBuilder.AREAS_KEY, "employeearea");

	public static final BuildKey CRM_AREA_KEY
		= new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, "crmarea");

    /**
     * area id for the area in which the legacy product management menu is hooked up.
     */
    public static final BuildKey PRODUCTMANAGEMENT_AREA_KEY 
        = new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY
                            , "Produktmanagement" );

    /**
     * Name the legacy menu tree is searched for; the entry found becomes the tracking menu.
     */
    public static final String TRACKING_MENU_NAME = "Erfassung";

	public static final BuildKey TRACKING_MENU_KEY
		= new SimpleBuildKey( StandardApplicationBuilder.MAIN_MENU_KEY, "trackingmenu" );

    /**
     * Nested under TRACKING_MENU_KEY, matching the tracking menu node the time tracker is added to
     * in build.
     */
    public static final BuildKey TIME_TRACKER_KEY
        = new SimpleBuildKey( TRACKING_MENU_KEY, "timetracker" );

    public StandardProjectileBuilder( Application application, 
                                      ApplicationBuilding applicationBuilding,
                                      MenuAccessManager menuAccessManager ) {

        // All wiring happens here once; reload below does nothing, so these nodes are not rebuilt
        // on reload.
        build( application, applicationBuilding, menuAccessManager );
    }


    public void reload() {
    }


	private void build( Application application, ApplicationBuilding applicationBuilding, MenuAccessManager menuAccessManager ) {

        try {

            // Any other application type is left unchanged.
            if ( application instanceof ServletApplication ) {

                RootBuildNode root = applicationBuilding.getRoot();

                // The lookups below assume these children exist; if mainMenu is null, the next
                // call throws and the catch at the end logs it.
                AbstractBuildNode mainMenu = (AbstractBuildNode) root.getChild( 
                        StandardApplicationBuilder.MAIN_MENU_KEY.getName() 
                );

                AbstractBuildNode areas = (AbstractBuildNode) root.getChild( 
                        StandardApplicationBuilder.AREAS_KEY.getName()
                );

                AbstractBuildNode areasMenu = (AbstractBuildNode) mainMenu.getChild( 
                        StandardApplicationBuilder.AREAS_MENU_KEY.getName()
                );

                // Without an areas menu, none of the areas are registered, but the tracking menu
                // below is still set up.
                if ( areasMenu != null ) {

                    ProjectArea projectArea = (ProjectArea) application.getComponentOfType( ProjectArea.class );

                    // The same build node is added to two parents: the areas node and the areas
                    // menu.
                    areas.add( projectArea.getBuildNode() );
                    areasMenu.add( projectArea.getBuildNode() );

                    // The legacy menu is looked up by its display name in the old menu tree; if it
                    // is absent, only the three component areas are added.
                    MenuEntry legacyDevelopmentMenu
                        = (MenuEntry) application.getMenu().getRoot().find( "Produktmanagement" );
                    if ( legacyDevelopmentMenu != null ) {
                        LegacyMenuEntryBuildNode developmentArea 
                            = new LegacyMenuEntryBuildNode( PRODUCTMANAGEMENT_AREA_KEY
                                                          , legacyDevelopmentMenu
                                                          , "properties" );
                        areas.add( developmentArea );
                        areasMenu.add( developmentArea );
                    }

                    // Added after the project area and the optional legacy area, with the CRM area
                    // last.
                    EmployeeArea employeeArea = (EmployeeArea) application.getComponentOfType( EmployeeArea.class );
                    areas.add( employeeArea.getBuildNode() );
                    areasMenu.add( employeeArea.getBuildNode() );

                    CrmArea crmArea = (CrmArea) application.getComponentOfType( CrmArea.class );
                    areas.add( crmArea.getBuildNode() );
                    areasMenu.add( crmArea.getBuildNode() );
                }

                MenuEntry menuEntry
                    = (MenuEntry) application.getMenu().getRoot().find( TRACKING_MENU_NAME );

                if ( menuEntry != null ) {
                    LegacyMenuEntryBuildNode trackingMenu
                        = new LegacyMenuEntryBuildNode( TRACKING_MENU_KEY
                                                      , menuEntry
                                                      , null );
                    // Inserted after the child named by VIEW_MENU_KEY instead of appended at the
                    // end.
                    mainMenu.addAfter( trackingMenu, StandardApplicationBuilder.VIEW_MENU_KEY.getName() );

                    TimeTrackerAction timeTrackerAction 
                        = (TimeTrackerAction) application.getComponentOfType( TimeTrackerAction.class );
                    ActionBuildNode timeTrackerNode 
                        = new ActionBuildNode( TIME_TRACKER_KEY, timeTrackerAction );

                    // Index 0 makes the time tracker the first child of the tracking menu node.
                    trackingMenu.add( timeTrackerNode, 0 );
                }
            }
        } catch ( Throwable ex ) {

            // Catching Throwable keeps any failure here, even an Error, from stopping
            // construction; nodes added before the failure stay in place.
            BsmLogger.logger.fatal( "Error setting up projectile building", ex );

        }

	}
}
