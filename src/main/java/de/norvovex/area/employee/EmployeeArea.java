/*
 * Creates the Employees area node, keyed by EMPLOYEE_AREA_KEY and guarded by
 * ProjectileAcl.EMPLOYEE_AREA. It holds one child that runs the injected AllEmployeesAction.
 */
package de.norvovex.area.employee;

import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.area.impl.AreaNode;
import com.infodesire.v20.build.impl.ActionBuildNode;
import com.infodesire.v20.build.impl.SimpleBuildKey;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.build.StandardProjectileBuilder;

/**
 * The Employees area, with the list of all employees.
 */
public class EmployeeArea extends AreaNode implements ApplicationComponent {

    public EmployeeArea( AllEmployeesAction allEmployeesAction ) {

        super( StandardProjectileBuilder.EMPLOYEE_AREA_KEY
             , "employee"
             , new LocalizedString( "Application", "Employees" )
             , ProjectileAcl.EMPLOYEE_AREA
             );

        // AllEmployeesAction looks up its browse view with EMPLOYEE_AREA_KEY, the key given to
        // super above, so the area and the action must agree on it.
        add( new ActionBuildNode( new SimpleBuildKey( StandardProjectileBuilder.EMPLOYEE_AREA_KEY, "allemployees" )
                                , allEmployeesAction ) );

    }
}
