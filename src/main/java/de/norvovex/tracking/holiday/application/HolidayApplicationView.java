/*
 * Holiday variant of the absence application view that adds no behaviour of its own; its two
 * constructors hand their arguments straight to the matching AbsenceApplicationView constructors,
 * one for the current employee alone and one that also takes an explicit Employee.
 */
package de.norvovex.tracking.holiday.application;

import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.BaseIOException;

import de.norvovex.pmkernel.Employee;
import de.norvovex.projectile.CurrentEmployeeAdapter;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;

public class HolidayApplicationView extends AbsenceApplicationView {

    public HolidayApplicationView( ServletApplication application, CurrentEmployeeAdapter currentEmployeeAdapter )
        throws BaseIOException {

        super( application, currentEmployeeAdapter );

    }


    public HolidayApplicationView( ServletApplication application, CurrentEmployeeAdapter currentEmployeeAdapter,
        Employee employee )
        throws BaseIOException {

        super( application, currentEmployeeAdapter, employee );
        
    }  


}
