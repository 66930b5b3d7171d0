package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.modules.appointments.Appointments;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Listener of the mini calendars in the menu: a click on a day ("select:<date>") opens the team
 * calendar from that day through the end of the following month. Other commands are ignored.
 */
public class CalendarTriggeredActions implements ExtendedActionListener {

  private Application application;

  public CalendarTriggeredActions( Application application ) {
    this.application = application;
  }

  public void actionPerformed( ActionEvent e ) throws Exception {
    String actionCommand = e.getActionCommand();
    if ( actionCommand.startsWith( "select:" ) ) {
      DateTime start = new DateTime( StringUtils.after( actionCommand, "select:" ) );
      // through the last day of the month after the day's month, as the older release's calendar
      DateTime end = new DateTime( start );
      end.add( Calendar.MONTH, 2 );
      end.set( Calendar.DAY_OF_MONTH, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
      Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
      Appointments.start( application, projectile, start, end );
    }
  }

}
