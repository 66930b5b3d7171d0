/*
 * Registers the MyProjects and MySchedule intro plugins at construction, each only if the intro
 * access manager allows it.
 */
package de.norvovex.intro.plugins;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.intro.access.IntroAccessManager;
import com.infodesire.v20.intro.my.PluginRegistry;

public class ProjectileIntroPlugins implements ApplicationComponent {
    
    
    public ProjectileIntroPlugins( Application application, PluginRegistry pluginRegistry, IntroAccessManager introAccessManager ) {
        
        add( application, pluginRegistry, MyProjects.class, introAccessManager );
        add( application, pluginRegistry, MySchedule.class, introAccessManager );
        
    }
    
    
    private void add( Application application, PluginRegistry pluginRegistry, Class pluginClass, IntroAccessManager introAccessManager ) {
        
        if( introAccessManager.getPluginAllowed( pluginClass ) ) {
            // An allowed class is registered both as an application component and in the plugin
            // registry; a denied class is skipped in both places.
            application.registerComponentClass( pluginClass );
            pluginRegistry.add( pluginClass );
        }
        
    }
    

}
