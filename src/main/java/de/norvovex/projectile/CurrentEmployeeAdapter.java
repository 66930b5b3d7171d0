/*
 * Hands out the current employee by looking up the application's Projectile component on each
 * call, so the adapter itself never holds an employee.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;

import de.norvovex.pmkernel.Employee;

/**
 * Gives the views of a session the employee of the logged-in user.
 */
public class CurrentEmployeeAdapter implements ApplicationComponent {

    private Application application;


    public CurrentEmployeeAdapter( Application application ) {
        this.application = application;
    }


    public Employee getEmployee() {
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        // The result is whatever Projectile reports at call time.
        return projectile.getCurrentEmployee();
    }

}
