// Stand-in for the host framework's VelocityCalendarRenderer: renders a calendar model into its
// view through a template. It holds what it is given.
package com.infodesire.v20.chart.calendar.impl;

import com.infodesire.v20.chart.calendar.CalendarConfig;
import com.infodesire.v20.chart.calendar.CalendarListener;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.velocity.engine.TemplateManager;

public class VelocityCalendarRenderer {

  private final AbstractCalendarModel model;
  private final CalendarConfig config;
  private final CalendarListener listener;
  private final View view;

  public VelocityCalendarRenderer( TemplateManager templates, ServletApplication application,
                                   AbstractCalendarModel model, CalendarConfig config,
                                   CalendarListener listener, View view ) {
    this.model = model;
    this.config = config;
    this.listener = listener;
    this.view = view;
  }

  public AbstractCalendarModel getModel() {
    return model;
  }

}
