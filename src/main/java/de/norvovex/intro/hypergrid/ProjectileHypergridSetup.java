/*
 * Configures this hypergrid setup either by running the BeanShell script
 * scripts/ProjectileHypergrid.java, when it exists, or by applying the default ProjectileHypergrid
 * directly.
 */
package de.norvovex.intro.hypergrid;

import bsh.Interpreter;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.gui.cgi.hypergrid.config.SimpleHypergridConfig;

import java.io.File;

public class ProjectileHypergridSetup extends SimpleHypergridConfig {
    
    
    public ProjectileHypergridSetup( Application application ) throws Exception {
        
        //  Execute script 'ProjectileHypergrid', if any
        File configScript = new File( application.fullname( "scripts/ProjectileHypergrid.java" ) );
        if( configScript.exists() ) {
            Interpreter interpreter = new Interpreter();
            interpreter.set( "application", application );
            interpreter.set( "config", this );
            interpreter.source( configScript.getAbsolutePath() );
            // The script must define a ProjectileHypergrid class whose constructor takes the bound
            // application and config; clearing the namespace afterwards drops the bindings and
            // script definitions from the interpreter.
            interpreter.eval( "new ProjectileHypergrid( application, config );" );
            interpreter.getNameSpace().clear();
        }

        //  Default configuration
        else
            new ProjectileHypergrid( application, this );

    }
    

}
