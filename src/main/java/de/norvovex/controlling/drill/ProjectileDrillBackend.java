package de.norvovex.controlling.drill;

import com.infodesire.v20.application.Application;

/**
 * Application component behind the controlling drill-down of the application: its reports drill
 * by the Projectile drill dimensions (ProjectileDrillDimension: customer, employee, project, job,
 * project state).
 */
public class ProjectileDrillBackend {

    private final Application application;

    public ProjectileDrillBackend( Application application ) {
        this.application = application;
    }

}
