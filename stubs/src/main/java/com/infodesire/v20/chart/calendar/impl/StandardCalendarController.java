// Stand-in for the host framework's StandardCalendarController: the base of a calendar view's
// controller, holding the application.
package com.infodesire.v20.chart.calendar.impl;

import com.infodesire.v20.gui.cgi.ServletApplication;

public class StandardCalendarController {

  protected ServletApplication application;

  public StandardCalendarController( ServletApplication application ) {
    this.application = application;
  }

}
