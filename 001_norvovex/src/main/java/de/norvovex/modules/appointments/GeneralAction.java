/*
 * Opens the current user's appointment chart from midnight today to the day before the same day of
 * the next month.
 */
package de.norvovex.modules.appointments;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.util.Calendar;


public class GeneralAction extends com.infodesire.v20.application.GeneralAction {

    public void perform(Object o) {
        DateTime today= new DateTime();
        DateTime begin= new DateTime( today );
        begin.set( Calendar.HOUR_OF_DAY, 0 );
        begin.set( Calendar.MINUTE, 0 );
        begin.set( Calendar.SECOND, 0 );

        // A start on the 10th gives an end on the 9th of the following month, keeping the midnight
        // time.
        DateTime end= new DateTime( begin );
        end.add( Calendar.MONTH, 1 );
        end.add( Calendar.DAY_OF_MONTH, -1 );

        Projectile projectile= (Projectile)application.getData("Projectile");
        Document employee= projectile.getUser();
        Appointments.start( application, begin, end, employee );
    }

}
