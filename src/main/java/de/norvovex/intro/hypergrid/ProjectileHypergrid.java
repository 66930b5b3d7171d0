package de.norvovex.intro.hypergrid;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.gui.cgi.hypergrid.config.SimpleHypergridConfig;

/**
 * The default hypergrid setup, used when no script scripts/ProjectileHypergrid.java replaces it:
 * the host's simple configuration is kept as it is.
 */
public class ProjectileHypergrid {

    public ProjectileHypergrid( Application application, SimpleHypergridConfig config ) {
    }

}
